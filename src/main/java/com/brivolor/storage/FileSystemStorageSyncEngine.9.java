package com.brivolor.storage;

import com.brivolor.data.GUIDId;
import com.brivolor.data.IntValue;
import com.brivolor.data.LongValue;
import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyFolderType;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.FileUtility;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Walks local directories and pushes new or changed files into matching folders of a
 * RemoteStorageEngine, creating remote folders as needed.
 */
public class FileSystemStorageSyncEngine extends DistributedEngine
    implements ActionListener, MouseListener {

  /**
   * Returns true at the first file that is new or changed, recursing into directories. For a file
   * with a cached local id, only the enabled checks count: push-by-date compares the cached
   * timestamp with lastModified, and push-local-always compares the cached size with length. With
   * neither flag set, a cached file never counts as changed.
   */
  private boolean hasChangedOrNewFile(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, File[] fs) throws
      DataResourceException {
    for (int w = 0; w < fs.length; w++) {
      File f = fs[w];
      if (f.isFile()) {
        TimestampValue cacheTS = new TimestampValue();
        long localCacheLastModified = 0;
        LongValue cacheSize = new LongValue(0);
        long localCacheSize = 0;
        String oldFileId = getLocalFileId(re, f, false, cacheTS, cacheSize);
        if (oldFileId != null) {
          localCacheLastModified = cacheTS.getValue().getTime();
          localCacheSize = cacheSize.getValue();
          if (item.getPushByDate()) {
            long localtime = f.lastModified();
            if (localCacheLastModified < localtime) {
              return true;
            }
          }
          if (item.getPushLocalAlways()) {
            long remotesize = 0;
            remotesize = localCacheSize;
            long localsize = f.length();
            if (remotesize != localsize) {
              return true;
            }
          }
        }
        else {
          // A file with no cached id counts as new unless it has one of the temporary or sync
          // suffixes. The same list is applied again before pushing.
          String nl = f.getName().toLowerCase();
          if (!nl.endsWith(".estmp") && !nl.endsWith(".essync") && !nl.endsWith(".tmp") && !nl.endsWith(".esold") &&
              !nl.endsWith(".writing")) {
            return true;
          }
        }
      }
      else {
        // listFiles returns null when the directory cannot be read. It is skipped, not treated as
        // changed.
        File[] more = f.listFiles();
        if (more != null && more.length > 0) {
          boolean res = hasChangedOrNewFile(re, item, more);
          if (res) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Case-insensitive match on the marker name. A null listing means no marker.
   */
  private boolean hasIgnoreFile(File[] fs) throws IOException {
    if (fs != null) {
      for (int i = 0; i < fs.length; i++) {
        if (fs[i].getName().equalsIgnoreCase("exclude.essync")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Pushes one local directory into the remote folder under parentId and recurses into
   * sub-directories when enabled. isAvailable() is rechecked before each remote step so a stop
   * request ends the walk by returning false.
   */
  private boolean checkDirectoryForFilePush(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item,
                                            String parentId,
                                            String fullpath, File directory, String startTag, IntValue counter,
                                            HashMap pulledFolders) throws
      DataResourceException {

    if (!this.isAvailable()) {
      debug(this, this.getName() + " is not available.  Process aborted.");
      return false;
    }
    try {
      debug(this, "Checking for push of local directory '" + directory.getCanonicalPath() + "'...");
    }
    catch (IOException ioe) {
      throw new DataResourceException(ioe.getMessage(), ioe);
    }
    pauseCheck();
    boolean processed = false;
    // Checked before the try, so an early return here leaves the processing marker of the earlier
    // visit in place.
    if (alreadyProcessed(hm, directory)) {
      return false;
    }
    if (ignoreFile(item, directory)) {
      return false;
    }
    try {
      // The marker is removed in the finally block, so every return or exception after this point
      // clears it.
      setProcessing(hm, directory);

      File[] fs = null;
      try {
        fs = FileUtility.getFiles(directory);
      }
      catch (IOException ioe) {
        throw new DataResourceException(ioe.getMessage(), ioe);
      }

      File[] subs = null;
      if (item.getUseSubDirectories()) {
        try {
          subs = FileUtility.getDirectories(directory, false);
        }
        catch (IOException ioe) {
          throw new DataResourceException(ioe.getMessage(), ioe);
        }
      }

      // Empty directories return before any remote call, so they are never created remotely.
      if ( (fs == null || fs.length <= 0) && (subs == null || subs.length <= 0)) {
        debug(this, "No files or sub-directories found to process for '" + directory.getCanonicalPath() + "'");
        return false;
      }

      // An exclude.essync file in this directory excludes it and, since this returns before the
      // sub-directory pass, everything beneath it.
      boolean ignore = hasIgnoreFile(fs);
      if (ignore) {
        return false;
      }

      if (!this.isAvailable()) {
        debug(this, this.getName() + " is not available.  Process aborted.");
        return false;
      }
      pauseCheck();
      boolean found = false;
      HierarchyFolder fold = null;

      // Without a remote engine the work goes to checkForFilePush. The processing marker is still
      // cleared by the finally block.
      if (re == null) {
        return checkForFilePush(hm, re, item, fullpath, directory, startTag, counter);
      }
      else {
        if (!this.isAvailable()) {
          debug(this, this.getName() + " is not available.  Process aborted.");
          return false;
        }
        boolean newOrChangedLocal = false;
        boolean subCheck = false;
        // Keys are lower-cased names, so "A.txt" and "a.txt" share a slot and matching stays
        // case-insensitive.
        HashMap changedFolders = new HashMap();
        HashMap changedFiles = new HashMap();
        if (item.getPushUsingRemoteDataCheck() == false) {
          if (item.getUseSubDirectories()) {
            subCheck = true;
            if (subs != null) {
              if (subs.length > 0) {
                debug(this,
                      "Checking '" + subs.length + " sub-directories for '" + directory.getCanonicalPath() + "'");
                for (int x = 0; x < subs.length; x++) {
                  File[] fm = new File[] {
                      subs[x]};
                  newOrChangedLocal = hasChangedOrNewFile(re, item, fm);
                  if (newOrChangedLocal) {
                    changedFolders.put(subs[x].getName().toLowerCase(), subs[x]);
                  }
                }
              }
            }
          }
          if (fs != null) {
            debug(this, "Checking '" + fs.length + " files for '" + directory.getCanonicalPath() + "'");
            for (int x = 0; x < fs.length; x++) {
              File[] fm = new File[] {
                  fs[x]};
              newOrChangedLocal = hasChangedOrNewFile(re, item, fm);
              if (newOrChangedLocal) {
                changedFiles.put(fs[x].getName().toLowerCase(), fs[x]);
              }
            }
          }
        }
        else {
          // In remote-data-check mode sub-directories are not pre-checked. subCheck stays false
          // and changedFolders stays empty, so any sub-directory reached later is recursed into
          // without filtering.
          newOrChangedLocal = true;
          if (fs != null) {
            debug(this, "Checking '" + fs.length + " files for '" + directory.getCanonicalPath() + "'");
            for (int x = 0; x < fs.length; x++) {
              File[] fm = new File[] {
                  fs[x]};
              newOrChangedLocal = hasChangedOrNewFile(re, item, fm);
              if (newOrChangedLocal) {
                changedFiles.put(fs[x].getName().toLowerCase(), fs[x]);
              }
            }
          }
        }
        // Nothing below runs unless at least one file or sub-directory was flagged. That includes
        // the remote folder lookup, folder creation and the whole sub-directory walk.
        if (changedFiles.size() > 0 || changedFolders.size() > 0) {
          if (fold == null) {
            // pulledFolders caches remote folders by id across the recursion. A null result is
            // stored too but is looked up again next time.
            fold = (HierarchyFolder) pulledFolders.get(parentId);
          }
          if (fold == null) {
            fold = re.getRemoteFolder(parentId);
            pulledFolders.put(parentId, fold);
          }

          if (fold != null) {
            debug(this, "Found remote folder with name '" + fold.getName() + ".");
            // Only a folder child continues the match. A file with the directory's name leads to a
            // new folder being created.
            HierarchyObject fold2 = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), directory.getName());
            if (fold2 != null) {
              if (fold2 instanceof HierarchyFolder) {
                fold = (HierarchyFolder) fold2;
                found = true;
                debug(this, "Found remote child with name '" + directory.getName() + " inside folder '" +
                      fold.getId().toString() + "'.");
              }
            }
            HierarchyObject[] children;

            if (!this.isAvailable()) {
              debug(this, this.getName() + " is not available.  Process aborted.");
              return false;
            }
            pauseCheck();
            if (!found) {
              String folderType = item.getFolderType();
              if (folderType != null) {
                folderType = StringValue.expandString(folderType, true, null, null);
              }
              // The folder type name is expanded first. An unknown type throws before anything is
              // created.
              HierarchyFolderType hft = re.getRemoteFolderType(folderType);
              if (hft == null) {
                throw new DataResourceException("There is no folder type '" + folderType + "'");
              }
              String dirName = directory.getName();
              String fid = re.saveNewFolder(dirName, fold.getId().toString(), hft.getId().toString());
              if (!this.isAvailable()) {
                debug(this, this.getName() + " is not available.  Process aborted.");
                return false;
              }
              pauseCheck();
              fold = re.getRemoteFolder(fid);
              HierarchyObject[] flds = new HierarchyObject[] {
                  fold};
              // A freshly created remote folder has no children, so every file here is treated as
              // new unless it has a cached id or an MD5 match.
              children = null;
              if (!this.isAvailable()) {
                debug(this, this.getName() + " is not available.  Process aborted.");
                return false;
              }
              pauseCheck();
            }
            else {
              children = re.getRemoteFolderChildren(fold.getId().toString());
            }
            for (int w = 0; w < fs.length; w++) {
              if (!this.isAvailable()) {
                debug(this, this.getName() + " is not available.  Process aborted.");
                return false;
              }
              debug(this, "Examining '" + fs[w].getCanonicalPath() + "'...");
              // In remote-data-check mode every file is examined. Otherwise only files flagged by
              // the pre-check are, matched by lower-cased name.
              if (item.getPushUsingRemoteDataCheck() || changedFiles.containsKey(fs[w].getName().toLowerCase())) {
                pauseCheck();
                try {
                  boolean skip = false;
                  found = false;
                  File f = fs[w];
                  try {
                    fullpath = f.getCanonicalPath();
                  }
                  catch (IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                  }
                  //now look for a match in the remote folder
                  int cnt = 0;
                  HierarchyObject foundFile = null;
                  if (children != null) {
                    for (int y = 0; y < children.length; y++) {
                      if (children[y] != null) {
                        String nm = children[y].getName();
                        if (nm.equalsIgnoreCase(f.getName())) {
                          if (children[y] instanceof HierarchyFile) {
                            found = true;
                            foundFile = children[y];
                            cnt++;
                          }
                        }
                      }
                    }
                  }
                  // Ambiguous remote names abort this file rather than picking one. foundFile is
                  // non-null here because cnt > 1 implies at least one match.
                  if (cnt > 1) {
                    throw new DataResourceException("Push failed: There is more than one child named '" +
                        foundFile.getName() + "' in '" + fold.getId() + "'");
                  }

                  TimestampValue cacheTS = new TimestampValue();
                  long localCacheLastModified = 0;
                  LongValue cacheSize = new LongValue(0);
                  long localCacheSize = 0;
                  String oldFileId = getLocalFileId(re, f, false, cacheTS, cacheSize);
                  // A locally cached file id wins over the name match. Its cached timestamp and
                  // size are what pushIfLocalNewer later compares against.
                  if (oldFileId != null) {
                    foundFile = new HierarchyFile(new GUIDId(oldFileId));
                    localCacheLastModified = cacheTS.getValue().getTime();
                    localCacheSize = cacheSize.getValue();
                    found = true;
                  }

                  String md5 = null;
                  if (!found) {
                    // With file-id sync enabled, the MD5 is computed here and kept, so duplicate
                    // detection below does not hash the file twice.
                    if (getSyncFileIds()) {
                      // look up the remote file by the local file's MD5 sum
                      md5 = getMD5Sum(f);
                      String fileId = re.getRemoteFileIdByByteHash(md5);
                      if (fileId != null && fileId.length() > 0) {
                        foundFile = re.getRemoteFile(fileId);
                        if (foundFile != null) {
                          found = true;
                          putLocalFileId(f, fileId);
                          // A file found by MD5 is recorded locally and counted as synced. It is
                          // neither pushed nor refreshed in this pass.
                          continue;
                        }
                      }
                    }
                  }

                  if (found == false) {
                    //check if it is a file we should not push
                    if (item.getPushNew() == false) {
                      debug(this,
                            "Skipping push of local file '" + fs[w].getCanonicalPath() +
                            "' because getPushNew=false.");
                      continue;
                    }
                    String ext = FileUtility.getSuffix(f);
                    boolean ok = true;
                    if (ext != null) {
                      if (ext.equalsIgnoreCase("estmp") ||
                          ext.equalsIgnoreCase("esold") ||
                          ext.equalsIgnoreCase("writing") ||
                          ext.equalsIgnoreCase("essync") ||
                          ext.equalsIgnoreCase("tmp")) {
                        ok = false;
                      }
                    }
                    if (ok) {
                      String folderId = fold.getId().toString();
                      if (item.getConfirmFileSystemCapture()) {
                        // A true result from the prompt means the file is skipped.
                        skip = promptForSave(fullpath);
                      }
                      if (!skip) {
                        if (item.getDuplicateDetection()) {
                          try {
                            if (md5 == null) {
                              FileInputStream fis = new FileInputStream(f);
                              BufferedInputStream bs = new BufferedInputStream(fis);
                              try {
                                md5 = MD5SumUtility.getSum(bs);
                              }
                              finally {
                                try {
                                  bs.close();
                                }
                                catch (ThreadDeath tdd) {
                                  throw tdd;
                                }
                                catch (Throwable t) {}
                                try {
                                  fis.close();
                                }
                                catch (ThreadDeath tdd) {
                                  throw tdd;
                                }
                                catch (Throwable t) {}
                              }
                            }
                            if (md5 != null) {
                              // A file whose MD5 is already known to doesMD5Exist is skipped as a
                              // duplicate.
                              SyncItem si = doesMD5Exist(re, f, false, cacheTS, cacheSize, md5);
                              boolean exists = false;
                              if (si != null) {
                                exists = true;
                              }
                              if (exists) {
                                skip = true;
                              }
                            }
                          }
                          catch (Exception ioe) {
                            try {
                              DataResourceException dr = new DataResourceException(
                                  "Could not determine the MD5 sum for '" +
                                  f.getCanonicalPath() + "'.  Continuing...", ioe);
                              log(dr, "Error");
                            }
                            catch (IOException ioe2) {}
                          }
                        }
                        if (!skip) {
                          //We should create a new remote file for this local file since we didnt find one remotely
                          String fileId = pushLocalFile(re, f, folderId, startTag, counter, item);
                          // processed turns true only when the push returned an id.
                          if (fileId != null) {
                            processed = true;
                          }
                        }
                      }
                    }
                  }
                  else {
                    // found remote file with matching name
                    boolean skippush = false;
                    if (item.getPullRemoteAlways()) {
                    }
                    // A true result from the date refresh suppresses any push of this file.
                    if (item.getRefreshLocalDatesFromServer()) {
                      debug(this, "Refreshing local date from server for file '" + f.getCanonicalPath() + "'.");
                      skippush = updateLocalDateFromRemote(re, f, foundFile.getId().toString(), startTag, counter);
                    }
                    if (skippush == false) {
                      if (item.getPushUpdates()) {
                        // Check if we need to push at all
                        if (item.getConfirmFileSystemCapture()) {
                          skip = promptForSave(fullpath);
                        }
                        if (!skip) {
                          boolean localAlwaysPushed = item.getPushLocalAlways();
                          // Updates are pushed only when push-local-always or push-by-date is
                          // enabled. The cached time and size let pushIfLocalNewer decide.
                          if (localAlwaysPushed || item.getPushByDate()) {
                            String folderId = null;
                            if (fold != null) {
                              folderId = fold.getId().toString();
                            }
                            else {
                              folderId = parentId;
                            }
                            processed = pushIfLocalNewer(re,
                                                         item, folderId, f, foundFile.getId().toString(),
                                                         localAlwaysPushed, startTag, counter,
                                                         item.getPushUsingRemoteDataCheck(), localCacheLastModified,
                                                         localCacheSize);
                          }
                          else {
                            debug(this,
                                  "Skipping push of local file '" + fs[w].getCanonicalPath() +
                                  "' because getPushByDate=false and getPushLocalAlways=false.");
                          }
                        }
                      }
                      else {
                        debug(this,
                              "Skipping push of local file '" + fs[w].getCanonicalPath() +
                              "' because getPushUpdates=false.");
                        continue;
                      }
                    }
                    else {
                      continue;
                    }
                  }
                }
                catch (ThreadDeath tdd) {
                  throw tdd;
                }
                catch (DataResourceException dre) {
                  // Error policy per file: ThreadDeath always propagates. With getAbortOnError()
                  // any error ends the walk. Otherwise it is wrapped with the file's path, logged
                  // through re, and the loop moves on to the next file.
                  if (item.getAbortOnError()) {
                    throw dre;
                  }
                  else {
                    String msg = dre.getMessage();
                    // A message containing "maximum space quota" (any case) is always rethrown,
                    // even when getAbortOnError() is false, so a quota error ends this directory
                    // walk instead of being logged per file.
                    if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
                      throw new DataResourceException(
                          "An error occurred for '" + fs[w].getCanonicalPath() + "', but sync is continuing: " +
                          dre.getMessage(), dre);
                    }
                    else {
                      DataResourceException nr = new DataResourceException(
                          "An error occurred for '" + fs[w].getCanonicalPath() + "', but sync is continuing: " +
                          dre.getMessage(), dre);
                      log(nr, "error", re);
                    }
                  }
                }
                catch (Throwable t) {
                  if (item.getAbortOnError()) {
                    throw new DataResourceException(t.getMessage(), t);
                  }
                  else {
                    String msg = t.getMessage();
                    if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
                      throw new DataResourceException(
                          "An error occurred for '" + fs[w].getCanonicalPath() + "', but sync is continuing: " +
                          t.getMessage(), t);
                    }
                    else {
                      DataResourceException nr = new DataResourceException(
                          "An error occurred for '" + fs[w].getCanonicalPath() + "', but sync is continuing: " +
                          t.getMessage(), t);
                      log(nr, "error", re);
                    }
                  }
                }
              }
            }
            // fold now holds this directory's remote folder, found or created, so sub-directories
            // are created under it.
            if (item.getUseSubDirectories()) {
              if (fold == null) {
                fold = (HierarchyFolder) pulledFolders.get(parentId);
              }
              if (fold == null) {
                fold = re.getRemoteFolder(parentId);
                pulledFolders.put(parentId, fold);
              }
              if (fold != null) {
                if (subs != null && subs.length > 0) {
                  for (int z = 0; z < subs.length; z++) {
                    //Check if the sub-directory exists in the remote folder
                    String nfp = null;
                    try {
                      try {
                        nfp = subs[z].getCanonicalPath();
                      }
                      catch (IOException ioe) {
                        throw new DataResourceException(ioe.getMessage(), ioe);
                      }
                      boolean foundsub = false;
                      boolean skipSub = false;
                      if (children != null) {
                        for (int i = 0; i < children.length; i++) {
                          if (children[i] instanceof HierarchyFolder) {
                            if (children[i].getName().equalsIgnoreCase(subs[z].getName())) {
                              // With the pre-check active, a remote sub-folder with no flagged
                              // local changes is skipped. Only sub-folders that already exist
                              // remotely can be skipped this way.
                              if (subCheck) {
                                if (changedFolders.get(subs[z].getName().toLowerCase()) == null) {
                                  //folder has no local changed or new files, skip processing
                                  skipSub = true;
                                }
                              }
                              if (!skipSub) {
                                processed = checkDirectoryForFilePush(hm, re, item, fold.getId().toString(), nfp, subs[z],
                                    startTag, counter, pulledFolders);
                                foundsub = true;
                              }
                              break;
                            }
                          }
                        }
                      }
                      // A local sub-directory with no remote counterpart is always recursed into.
                      // The recursive call creates the remote folder once it finds something to
                      // push.
                      if (!foundsub) {
                        if (!skipSub) {
                          // local folder is not found remotely so we need to create it
                          processed = checkDirectoryForFilePush(hm, re, item, fold.getId().toString(), nfp, subs[z],
                              startTag, counter, pulledFolders);
                        }
                      }
                    }
                    catch (ThreadDeath tdd) {
                      throw tdd;
                    }
                    catch (DataResourceException dre) {
                      if (item.getAbortOnError()) {
                        throw dre;
                      }
                      else {
                        String msg = dre.getMessage();
                        if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
                          throw new DataResourceException(
                              "An error occurred for '" + subs[z].getCanonicalPath() + "', but sync is continuing: " +
                              dre.getMessage(), dre);
                        }
                        else {
                          DataResourceException nr = new DataResourceException(
                              "An error occurred for '" + subs[z].getCanonicalPath() + "', but sync is continuing: " +
                              dre.getMessage(), dre);
                          log(nr, "error", re);
                        }
                      }
                    }
                    catch (Throwable t) {
                      if (item.getAbortOnError()) {
                        throw new DataResourceException(t.getMessage(), t);
                      }
                      else {
                        String msg = t.getMessage();
                        if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
                          throw new DataResourceException("An error occurred for '" + subs[z].getCanonicalPath() +
                                                          "', but sync is continuing: " + t.getMessage(), t);
                        }
                        else {
                          DataResourceException nr = new DataResourceException("An error occurred for '" +
                              subs[z].getCanonicalPath() +
                              "', but sync is continuing: " + t.getMessage(), t);
                          log(nr, "error", re);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
          else {
            // The parent remote folder could not be resolved. The error names the item's expanded
            // remote folder setting.
            String rf = item.getRemoteFolder();
            if (rf != null) {
              rf = StringValue.expandString(rf, true, null, null);
            }
            throw new DataResourceException("There is no remote folder '" + rf + "'");
          }
        }
      }
      return processed;
    }
    catch (IOException ioe) {
      throw new DataResourceException(ioe.getMessage(), ioe);
    }
    finally {
      removeProcessing(hm, directory);
    }
  }

}
