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
import java.util.ArrayList;
import java.util.HashMap;

public class FileSystemStorageSyncEngine
    extends DistributedEngine implements ActionListener, MouseListener {

  private ArrayList lastFilesSynced = new ArrayList<>();
  private long lastSystemMessageSend = 0L;

  public void log(Object value, String logLevel, RemoteStorageEngine rse) {
    // The version and class name are attached to every logged entry.
    super.log(value, logLevel, "in version " + getVersion() + " of " +
              getClass().getName());
    if (value != null) {
      // Update the tray text if it is an error etc.  Someone needs to know about it.
      String title = "ES File Sync";
      if (logLevel != null && logLevel.equalsIgnoreCase("error")) {
        title = "ES File Sync Error";
      }
      String vs = value.toString();
      String vl = vs.toLowerCase();
      boolean systray = true;
      // Connection and access problems are not shown in the tray.
      if (vl.indexOf("socket write error") >= 0 ||
          vl.indexOf("java.net.UnknownHostException".toLowerCase()) >= 0 ||
          vl.indexOf("connection reset") >= 0 || vl.indexOf("access is denied") >= 0) {
        systray = false;
      }
      else {
        // Don't send out more than one email about this every eight hours.
        if (rse != null && vl.indexOf("has been locked out") >= 0) {
          try {
            long now = System.currentTimeMillis();
            // 60 * 1000 * 60 * 8 is 28,800,000 ms, or eight hours, and fits in an int. A zero or
            // negative timestamp means no lock-out message has been sent yet.
            if (lastSystemMessageSend <= 0 ||
                (now - lastSystemMessageSend) >= (60 * 1000 * 60 * 8)) {
              // The timestamp is set before sending, so a send that throws still starts a new
              // eight-hour quiet period.
              lastSystemMessageSend = now;
              rse.sendSystemMessage("ES File Sync Account Lock Out", vs);
            }
          }
          catch (DataResourceException dre) {
            // Ignore failures to send the message.
          }
        }
      }
      if (systray) {
        updateSystemTray(title, vs, getServiceMode());
      }
    }
  }


  /**
   * x must be a valid index into items.
   */
  public boolean exceededLastRunSetting(FileSystemStorageSyncSourceItem[] items, int x) throws DataResourceException {
    long rf = items[x].getRunFrequency();
    // A frequency of zero or less means the item is due on every pass.
    if (rf <= 0) {
      return true; // Always sync.
    }
    long lastRun = items[x].getLastRun();
    long now = System.currentTimeMillis();
    // The interval must be strictly exceeded. With lastRun 1000 and rf 500, the run is due only
    // once now is past 1500.
    if ( (lastRun + rf) < now) {
      return true;
    }
    return false;
  }

  private void saveLastRun(FileSystemStorageSyncSourceItem [] items, int x) throws DataResourceException {
    items[x].getRunFrequency();
    // The whole item array is saved, so the new last run time persists with the other settings.
    items[x].setLastRun(System.currentTimeMillis());
    setSyncItems(items);
    saveProperties();
  }

  private boolean ignoreFile(FileSystemStorageSyncSourceItem item, File f) {
    String names[] = item.getFileNamesToIgnore();
    // Always ignore temporary files from ES File Sync.
    if (f.getName().toLowerCase().endsWith(".estmp")) {
      return true;
    }
    if (names != null) {
      for (int i = 0; i < names.length; i++) {
        if (names[i] != null) {
          String rf = names[i];
          if (rf != null) {
            // Configured names are expanded first, then compared to the bare file name ignoring
            // case, not to the path.
            rf = StringValue.expandString(rf, true, null, null);
          }
          if (rf.equalsIgnoreCase(f.getName())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private String getMD5Sum(File f) throws DataResourceException {
    // Get the MD5 hash of the file contents.
    String md5 = null;
    try {
      FileInputStream fis = new FileInputStream(f);
      BufferedInputStream bs = new BufferedInputStream(fis);
      try {
        md5 = MD5SumUtility.getSum(bs);
      }
      finally {
        // Errors on close are swallowed so they cannot replace a computed sum or the original
        // error. ThreadDeath is still rethrown.
        try { bs.close(); } catch (ThreadDeath tdd) { throw tdd; } catch (Throwable t){}
        try { fis.close(); } catch (ThreadDeath tdd) { throw tdd; } catch (Throwable t){}
      }
    }
    catch (Exception ex) {
      // Any failure, such as a missing or unreadable file, surfaces as a DataResourceException.
      throw new DataResourceException(ex.getMessage(), ex);
    }
    return md5;
  }

  private boolean checkForFilePush(HashMap hm,
                                   RemoteStorageEngine re,
                                   FileSystemStorageSyncSourceItem item,
                                   String fullpath,
                                   File f,
                                   String startTag,
                                   IntValue counter) throws DataResourceException {
    // Each check of isAvailable and call to pauseCheck lets the sync stop or wait between steps.
    // An unavailable engine counts as nothing pushed.
    if (!isAvailable()) {
      return false;
    }
    // Skip this file if it is okay to do so.
    if (ignoreFile(item, f)) {
      return false;
    }
    pauseCheck();
    boolean found = false;

    // Without a remote engine, the item's remote folder is treated as a local file system path.
    if (re == null) {
      // No remote storage engine.  Standard File compare and copy.
      String rf = item.getRemoteFolder();
      if (rf != null) {
        rf = StringValue.expandString(rf, true, null, null);
      }
      File dest = new File(rf);
      try {
        // A missing destination folder is only created here when new items may be pushed.
        if (!dest.exists() && f.isDirectory()) {
          if (item.getPushNew()) {
            FileUtility.createDirectory(dest);
          }
        }
        else if (!dest.exists() && f.isFile()) {
          // A missing destination file is not created unless new items may be pushed.
          if (!item.getPushNew()) {
            return false;
          }
          String st = startTag + ": " + counter.getValue() +
              " files processed.  Copying '" + f.getName() + "'...";
          updateSystemTrayToolTip(st);
          FileUtility.copy(f, dest);
          lastFilesSynced.add(f.getCanonicalPath() + " copied to " +
                              dest.getCanonicalPath());
          notifyFilesSynced();
          counter.setValue(counter.getValue() + 1);
          updateSystemTrayToolTip(startTag + ": " + counter.getValue() +
                                  " files processed.");
          // Just in case... sync the lastModified date.
          dest.setLastModified(f.lastModified());
          return true;
        }
      }
      catch (IOException ioe) {
        throw new DataResourceException(ioe.getMessage(), ioe);
      }
      if (!isAvailable()) {
        return false;
      }
      pauseCheck();
      // At this point both the file/folder exist so check.
      if (dest.exists() && dest.isFile()) {
        // A destination that is a single file can only be matched with a single source file.
        if (!f.isFile()) {
          throw new DataResourceException(
              "A source directory cannot point to a single file for a destination.  The destination must be a directory.");
        }
        // Push if the local file is newer.
        if (item.getPushUpdates()) {
          boolean skip = false;
          if (item.getConfirmFileSystemCapture()) {
            // promptForSave returning true means the file is skipped.
            skip = promptForSave(fullpath);
          }
          if (skip) {
            return false;
          }
          boolean localAlwaysPushed = item.getPushLocalAlways();
          if (localAlwaysPushed || item.getPushByDate()) {
            return pushFileSystemIfLocalNewer(f, dest, localAlwaysPushed,
                                              item.getUseSubDirectories(),
                                              startTag, counter);
          }
        }
      }
      else {
        // Same if they are both folders.
        if (!dest.exists()) {
          try {
            FileUtility.createDirectory(dest);
          }
          catch (ThreadDeath tdd) {
            throw tdd;
          }
          catch (Throwable t2) {
            throw new DataResourceException(t2.getMessage(), t2);
          }
          dest.mkdirs();
        }
        File[] children = dest.listFiles();
        if (!isAvailable()) {
          return false;
        }
        pauseCheck();
        // A source directory is walked child by child. This returns true whatever the recursive
        // calls did, and their results are not checked.
        if (!f.isFile()) {
          // One folder = starting point.  See if the other files are OK to transfer.
          File schildren[] = f.listFiles();
          if (schildren != null) {
            for (int y = 0; y < schildren.length; y++) {
              if (schildren[y] != null) {
                try {
                  fullpath = schildren[y].getCanonicalPath();
                }
                catch (IOException ioe) {
                  throw new DataResourceException(ioe.getMessage(), ioe);
                }
                checkForFilePush(hm, re, item, fullpath, schildren[y], startTag,
                                 counter);
              }
            }
          }
          return true;
        }
        if (children != null) {
          for (int y = 0; y < children.length; y++) {
            if (children[y] != null) {
              String nm = children[y].getName();
              // The match is by bare name, ignoring case. found only means an entry of that name
              // exists in the destination folder.
              if (nm.equalsIgnoreCase(f.getName())) {
                found = true;
                break;
              }
            }
          }
        }
        boolean skip = false;
        if (!found) {
          if (item.getConfirmFileSystemCapture()) {
            skip = promptForSave(fullpath);
          }
          if (skip) {
            return false;
          }
          if (!isAvailable()) {
            return false;
          }
          pauseCheck();
          try {
            if (!item.getPushNew()) {
              return false;
            }
            if (f.isFile()) {
              File out = new File(dest.getCanonicalPath() + File.separator +
                                  f.getName());
              String st = startTag + ": " + counter.getValue() +
                  " files processed.  Copying '" + f.getName() + "'...";
              updateSystemTrayToolTip(st);
              FileUtility.copy(f, out);
              lastFilesSynced.add(f.getCanonicalPath() + " copied to " +
                                  out.getCanonicalPath());
              notifyFilesSynced();
              counter.setValue(counter.getValue() + 1);
              updateSystemTrayToolTip(startTag + ": " + counter.getValue() +
                                      " files processed.");
              // Just in case... sync the lastModified date.
              out.setLastModified(f.lastModified());
              return true;
            }
            else if (f.isDirectory()) {
              String st = startTag + ": " + counter.getValue() +
                  " files processed.  Copying directory '"+f.getName()+"'...";
              updateSystemTrayToolTip(st);
              // copied folder
              int count = FileUtility.copyDirectoryReturnCount(f, dest.getCanonicalPath(),
                item.getUseSubDirectories(), true);
              lastFilesSynced.add(f.getCanonicalPath() + " copied to " +
                  dest.getCanonicalPath());
              notifyFilesSynced();
              // A directory copy adds the number of files it copied, not just one.
              counter.setValue(counter.getValue() + count);
              updateSystemTrayToolTip(startTag + ": " + counter.getValue() +
                  " files processed.");
              return true;
            }
          }
          catch (IOException ioe) {
            throw new DataResourceException(ioe.getMessage(), ioe);
          }
        }
        else {
          if (item.getConfirmFileSystemCapture()) {
            skip = promptForSave(fullpath);
          }
          if (skip) {
            return false;
          }
          boolean localAlwaysPushed = item.getPushLocalAlways();
          if (localAlwaysPushed || item.getPushByDate()) {
            if (item.getPushUpdates()) {
              return pushFileSystemIfLocalNewer(f, dest, localAlwaysPushed,
                  item.getUseSubDirectories(),
                  startTag, counter);
            }
          }
        }
      }
    } // if (re == null)
    else {
      // Remote storage engine.
      HierarchyFolder fold = null;
      HierarchyObject foundFile = null;
      TimestampValue cacheTS = new TimestampValue();
      LongValue cacheSize = new LongValue(0);
      long localCacheSize = 0;
      long localCacheLastModified = 0;

      // The local cache is consulted first. cacheTS and cacheSize are filled as out values and
      // later passed to pushIfLocalNewer for the comparison.
      String oldFileId = getLocalFileId(re, f, false, cacheTS, cacheSize);
      if (oldFileId != null) {
        foundFile = new HierarchyFile(new GUIDId(oldFileId));
        localCacheLastModified = cacheTS.getValue().getTime();
        localCacheSize = cacheSize.getValue();
        found = true;
      }
      else {
        String rf = item.getRemoteFolder();
        if (rf != null) {
          rf = StringValue.expandString(rf, true, null, null);
        }
        fold = re.getRemoteFolder(rf);
      }
      // Only fails when the local cache had no entry and the remote folder lookup also returned
      // null. On a cache hit fold stays null, which is why folderId below may be null.
      if (fold == null && !found) {
        String rf = item.getRemoteFolder();
        if (rf != null) {
          rf = StringValue.expandString(rf, true, null, null);
        }
        throw new DataResourceException("There is no remote folder '" + rf + "'");
      }
      if (!isAvailable()) {
        return false;
      }
      pauseCheck();
      if (!found) {
        // fold is non-null here, because found is false only when the cache missed and the check
        // above passed.
        foundFile = re.getRemoteMostRecentFileChildByName(
            fold.getId().toString(), f.getName());
        if (foundFile != null) {
          found = true;
        }
      }
      String md5 = null;
      boolean skip = false;
      // A matching content hash means the file is already stored. The mapping is cached locally
      // and nothing is uploaded, so this returns false.
      if (!found && getSyncFileIds()) {
        md5 = getMD5Sum(f);
        String fileId = re.getRemoteFileIdByByteHash(md5);
        if (fileId != null && fileId.length() > 0) {
          foundFile = re.getRemoteFile(fileId);
          if (foundFile != null) {
            found = true;
            // Add it on to the local hash map.
            putLocalFileId(f, fileId);
            // The file is the same and already in ES Storage.
            return false;
          }
        }
      }
      if (!found) {
        if (item.getPushNew()) {
          // No file duplicate was found so store.
          // Check to see if the MD5 already exists as long as the user wants to do this.
          // If the user does not push new files then this check will not be done.
          // First check whether the file should be captured at all.
          if (item.getConfirmFileSystemCapture()) {
            skip = promptForSave(fullpath);
          }
          if (!skip) { // User wants the file.
            // Check to see if there are duplicates or not if the user wants
            // this enabled.
            if (item.getDuplicateDetection()) {
              try {
                // Reuses the sum from the hash lookup above when it was already computed.
                if (md5 == null) {
                  md5 = getMD5Sum(f);
                }
                if (md5 != null) {
                  SyncItem si = doesMD5Exist(re, f, false, cacheTS, cacheSize, md5);
                  boolean exists = false;
                  if (si != null) {
                    exists = true;
                  }
                  if (exists) {
                    skip = true; // Don't upload another file.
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
                catch (IOException ioe2) {
                  // Shouldn't make it here.
                }
              }
            }
            if (!skip) { // Assume after this check that it is okay if the file is not found.
              // Get the folder type.
              String folderType = item.getFolderType();
              if (folderType != null) {
                folderType = StringValue.expandString(folderType, true, null, null);
              }
              HierarchyFolderType hft = re.getRemoteFolderType(folderType);
              if (hft != null) {
                // Get the root folder first.
                HierarchyFolder[] roots = re.getRemoteRootFolders();
                if (roots != null && roots.length > 0) {
                  String rootId = null;
                  // Only use the first root folder.
                  rootId = roots[0].getId().toString();
                  if (!isAvailable()) {
                    return false;
                  }
                  pauseCheck();
                  String folderId = null;
                  if (fold == null) {
                    // The folder does not exist so create it.
                    String rf = item.getRemoteFolder();
                    if (rf != null) {
                      rf = StringValue.expandString(rf, true, null, null);
                    }
                    folderId = re.saveNewFolder(rf, rootId, hft.getId().toString());
                    fold = re.getRemoteFolder(folderId);
                  }
                  else {
                    folderId = fold.getId().toString();
                  }
                  // A null id from the push falls through to the final false.
                  String fileId = pushLocalFile(re, f, folderId, startTag, counter, item);
                  if (fileId != null) { // Good.
                    return true;
                  }
                }
                else {
                  throw new DataResourceException("No root folders could be found.");
                }
              }
              else {
                throw new DataResourceException("There is no folder type '" + folderType + "'");
              }
            }
          }
        }
      } // since the file was not found.
      else {
        if (item.getPushUpdates()) {
          if (item.getConfirmFileSystemCapture()) {
            skip = promptForSave(fullpath);
          }
          if (skip) {
            return false;
          }
          boolean localAlwaysPushed = item.getPushLocalAlways();
          if (localAlwaysPushed || item.getPushByDate()) {
            //Checking to see if the local file should be used to
            // override the remote or vice-versa.
            String folderId = null;
            if (fold != null) {
              folderId = fold.getId().toString();
            }
            // foundFile is non-null here because found is true.
            return pushIfLocalNewer(re, item, folderId, f,
                                    foundFile.getId().toString(),
                                    localAlwaysPushed, startTag, counter,
                                    item.getPushUsingRemoteDataCheck(),
                                    localCacheLastModified, localCacheSize);
          }
        }
      }
    }
    // false means nothing was copied or pushed for this entry.
    return false;
  }

}
