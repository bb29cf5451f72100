package com.brivolor.storage;

import com.brivolor.data.GUIDId;
import com.brivolor.data.IntValue;
import com.brivolor.data.LongValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyObject;
import java.io.File;
import java.util.HashMap;

public class FileSystemStorageSyncEngine
extends DistributedEngine
implements java.awt.event.ActionListener, java.awt.event.MouseListener {

    /**
     * Pushes the files of one local directory to the matching remote folder and then recurses into
     * its subdirectories through checkDirectoryForFilePush. The result is false whenever nothing
     * was pushed or the run was aborted. hm marks directories in progress, and pulledFolders
     * caches remote folders by id for the whole recursion.
     */
    private boolean checkDirectoryForFilePull(
        HashMap hm,
        RemoteStorageEngine re,
        FileSystemStorageSyncSourceItem item,
        String parentId,
        String fullpath,
        File directory,
        String startTag,
        IntValue counter,
        HashMap pulledFolders) throws DataResourceException {

        // Availability is checked again before each remote call, so a stopped engine ends the pass
        // quickly with false. pauseCheck is called at the same points.
        if (!isAvailable()) {
            debug(this, getName() + " is not available.  Process aborted.");
            return false;
        }
        pauseCheck();

        boolean processed = false;
        // A directory still marked in hm is skipped, so a directory reached twice during one pass
        // is handled only once.
        if (alreadyProcessed(hm,directory)){
            return false;
        }
        if (ignoreFile(item, directory)) {
            return false;
        }
        try {
            setProcessing(hm, directory);
            File[] fs = null;
            try {
                fs = com.brivolor.io.FileUtility.getFiles(directory);
            } catch (java.io.IOException ioe) {
                throw new DataResourceException(ioe.getMessage(), ioe);
            }
            File[] subs = null;
            if (item.getUseSubDirectories()) {
                try {
                    subs = com.brivolor.io.FileUtility.getDirectories(directory, false);
                } catch (java.io.IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
            }
            // An empty directory, or one with only subdirectories while subdirectories are off,
            // does nothing and returns false.
            if ((fs != null && fs.length > 0) || (subs != null && subs.length > 0)) {

                // A directory that contains the ignore marker is skipped together with all of its
                // subdirectories.
                boolean ignore = hasIgnoreFile(fs);
                if (ignore) {
                    return false;
                }
                if (!isAvailable()) {
                    debug(this, getName() + " is not available.  Process aborted.");
                    return false;
                }
                pauseCheck();

                boolean found = false;
                int cnt = 0;
                com.brivolor.hierarchy.HierarchyFolder fold = null;
                HierarchyObject fold2 = null;
                // Without a remote engine, fullpath is replaced by the item's configured path and
                // the work is handed to checkForFilePull, which returns from here.
                if (re == null) {
                    fullpath = item.getFilePath();
                    return checkForFilePull(hm,
                        re,
                        item,
                        fullpath,
                        directory,
                        startTag,
                        counter);
                }
                if (!isAvailable()) {
                    debug(this, getName() + " is not available.  Process aborted.");
                    return false;
                }

                // get list of local folders and files that have changed or have been created --- for the purposes of the remote data check option,
                // all local items are treated as changed.
                boolean newOrChangedLocal = false;
                // The unchanged-subfolder skip below applies only when changes were computed per
                // entry, meaning subdirectories are on and the remote data check is off.
                boolean subCheck = false;
                HashMap changedFolders = new HashMap();
                HashMap changedFiles = new HashMap();
                if (!item.getPushUsingRemoteDataCheck()) {
                    if (item.getUseSubDirectories()) {
                        subCheck = true;
                        if (subs != null && subs.length > 0) {
                            for (int x = 0; x < subs.length; x++) {
                                // Each entry is checked on its own in a one-element array, so
                                // every file and folder gets its own changed verdict.
                                File[] fm = new File[1];
                                fm[0] = subs[x];
                                newOrChangedLocal = hasChangedOrNewFile(re, item, fm);
                                if (newOrChangedLocal) {
                                    // Keys are lower-cased, so local names that differ only in
                                    // case share one entry, and a change in either one marks both.
                                    changedFolders.put(subs[x].getName().toLowerCase(), subs[x]);
                                }
                            }
                        }
                    }
                    if (fs != null) {
                        for (int x = 0; x < fs.length; x++) {
                            File[] fm = new File[1];
                            fm[0] = fs[x];
                            newOrChangedLocal = hasChangedOrNewFile(re, item, fm);
                            if (newOrChangedLocal) {
                                changedFiles.put(fs[x].getName().toLowerCase(), fs[x]);
                            }
                        }
                    }
                } else {
                    newOrChangedLocal=true;
                }
                // Without a changed file or folder, the remote side is not contacted and the
                // result stays false.
                if (changedFiles.size() > 0 || changedFolders.size() > 0) {
                    if (fold==null) {
                        // pulledFolders is shared across the recursion so each parent folder is
                        // fetched only once. A null result is stored too, but get returns null
                        // either way, so it is fetched again next time.
                        fold=(com.brivolor.hierarchy.HierarchyFolder)pulledFolders.get(parentId);
                    }
                    if (fold==null) {
                        fold = re.getRemoteFolder(parentId);
                        pulledFolders.put(parentId, fold);
                    }
                    if (fold != null) {
                        // Only the most recent child with this directory's name is considered, and
                        // it is used only if it is a folder. Otherwise a new folder is created
                        // below.
                        fold2 = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), directory.getName());
                        if (fold2 != null && fold2 instanceof com.brivolor.hierarchy.HierarchyFolder) {
                            fold = (com.brivolor.hierarchy.HierarchyFolder) fold2;
                            found = true;
                        }
                        com.brivolor.hierarchy.HierarchyObject[] children = null;

                        if (!isAvailable()) {
                            debug(this, getName() + " is not available.  Process aborted.");
                            return false;
                        }
                        pauseCheck();
                        // A newly created folder has no children yet, so children stays null.
                        // Every file then goes through the new-file path unless the local cache
                        // already holds an id for it.
                        if (!found) {
                    		String folderType = item.getFolderType();
                    		if (folderType != null) {
                    			// The configured folder type is expanded before lookup, and an
                    			// unknown type fails the whole directory.
                    			folderType = com.brivolor.data.StringValue.expandString(folderType, true, null, null);
                    		}
                            com.brivolor.hierarchy.HierarchyFolderType hft = re.getRemoteFolderType(folderType);
                            if (hft == null) {
                                throw new DataResourceException("There is no folder type '" + folderType + "'");
                            }
                            String dirName = directory.getName();
                            String folderId = re.saveNewFolder(dirName, fold.getId().toString(), hft.getId().toString());
                            if (!isAvailable()) {
                                debug(this, getName() + " is not available.  Process aborted.");
                                return false;
                            }
                            pauseCheck();
                            fold = re.getRemoteFolder(folderId);
                            com.brivolor.hierarchy.HierarchyObject[] flds = new com.brivolor.hierarchy.HierarchyObject[1];
                            flds[0] = fold;
                            children = null;
                            if (!isAvailable()) {
                                debug(this, getName() + " is not available.  Process aborted.");
                                return false;
                            }
                            pauseCheck();
                        } else {
                            children = re.getRemoteFolderChildren(fold.getId().toString());
                        }

                        // push files to remote system
                        for (int w = 0; w < fs.length; w++) {

                            if (!isAvailable()) {
                                debug(this, getName() + " is not available.  Process aborted.");
                                return false;
                            }
                            // With the remote data check every file is considered. Otherwise only
                            // files recorded as changed are, looked up by lower-cased name.
                            if (item.getPushUsingRemoteDataCheck()
                                    || changedFiles.containsKey(fs[w].getName().toLowerCase())) {

                                pauseCheck();

                                try {
                                    boolean skip = false;
                                    found = false;
                                    File f = fs[w];

                                    try {
                                        fullpath = f.getCanonicalPath();
                                    } catch (java.io.IOException ioe) {
                                        throw new DataResourceException(ioe.getMessage(), ioe);
                                    }

                                    cnt = 0;
                                    HierarchyObject foundFile = null;
                                    if (children != null) {
                                        // look for a remote file with the same name in the folder
                                        for (int y = 0; y < children.length; y++) {
                                            if (children[y] == null) {
                                                continue;
                                            }
                                            String nm = children[y].getName();
                                            if (nm.equalsIgnoreCase(f.getName()) &&
                                                children[y] instanceof com.brivolor.hierarchy.HierarchyFile) {

                                                found = true;
                                                foundFile = children[y];
                                                cnt += 1;
                                            }
                                        }
                                    }
                                    // Two remote files sharing this name case-insensitively leave
                                    // no single target. The error is handled per file below, so
                                    // only this file fails unless abort-on-error is set.
                                    if (cnt > 1) {
                                        throw new DataResourceException(
                                            "Push failed: There is more than one child named '"
                                            + foundFile.getName() + "' in '" +
                                            fold.getId() + "'");
                                    }

                                    TimestampValue cacheLastModified = new TimestampValue();
                                    long localCacheLastModified = 0;
                                    // Filled by getLocalFileId from the local cache. The timestamp
                                    // is converted to epoch milliseconds below, and both stay 0
                                    // when the cache has no entry for the file.
                                    LongValue cacheSize = new LongValue(0);
                                    long localCacheSize = 0;

                                    // find remote file to get last modified, check cache for time
                                    String oldFileId = getLocalFileId(re, f, false, cacheLastModified, cacheSize);
                                    // A cached local-to-remote id counts as a match even when no
                                    // child with this name was found in the remote folder, so the
                                    // file is treated as an update rather than a new push.
                                    if (oldFileId != null) {
                                        foundFile = new com.brivolor.hierarchy.HierarchyFile(new GUIDId(oldFileId));
                                        localCacheLastModified = cacheLastModified.getValue().getTime();
                                        localCacheSize = cacheSize.getValue();
                                        found = true;
                                    }

                                    if (!found) {

                                        // does not exist on remote system
                                        if (item.getPushNew()) {

                                            // skip temporary file extensions
                                            boolean ok = true;

                                            String ext = com.brivolor.io.FileUtility.getSuffix(f);
                                            if (ext != null) {

                                                // These suffixes are never pushed as new files. The
                                                // check does not apply to files that already exist
                                                // remotely.
                                                if (ext.equalsIgnoreCase("estmp") ||
                                                    ext.equalsIgnoreCase("esold") ||
                                                    ext.equalsIgnoreCase("writing") ||
                                                    ext.equalsIgnoreCase("essync") ||
                                                    ext.equalsIgnoreCase("tmp")) {

                                                    ok = false;

                                                }
                                            }

                                            if (ok) {

                                                // push file
                                                String folderId = fold.getId().toString();
                                                if (item.getConfirmFileSystemCapture()) {
                                                    // A true result from the prompt means the file is
                                                    // not pushed.
                                                    skip = promptForSave(fullpath);
                                                }
                                                if (!skip) {
                                                    String fileId = pushLocalFile(re, f, folderId, startTag, counter, item);
                                                    if (fileId != null) {
                                                        processed = true;
                                                    }
                                                }
                                            }
                                        }
                                    } else {

                                        // file already exists on remote data store

                                        // set by the local date refresh when no push is needed
                                        boolean skippush = false;

                                        item.getPullRemoteAlways();
                                        // update the local last modified date to be the remote date
                                        if (item.getRefreshLocalDatesFromServer()) {
                                            // When the local date is refreshed from the server, a
                                            // true result means no push is needed for this file.
                                            skippush = updateLocalDateFromRemote(re, f, foundFile.getId().toString(), startTag, counter);
                                        }

                                        // push local file if not skipping pushes and remote push is enabled
                                        if (!skippush && item.getPushUpdates()) {

                                            // check if pushing necessary
                                            if (item.getConfirmFileSystemCapture()) {
                                                skip = promptForSave(fullpath);
                                            }
                                            if (!skip) {
                                                boolean localAlwaysPushed = item.getPushLocalAlways();
                                                // A push is attempted only when local-always or
                                                // push-by-date is set. pushIfLocalNewer receives the
                                                // cached time and size, which are 0 when the cache
                                                // had none.
                                                if (localAlwaysPushed || item.getPushByDate()) {
                                                    String folderId = null;
                                                    if (fold != null) {
                                                        folderId = fold.getId().toString();
                                                    } else {
                                                        folderId = parentId;
                                                    }
                                                    // processed takes the result of the last update
                                                    // attempt, so a later file that is not pushed
                                                    // replaces an earlier true.
                                                    processed = pushIfLocalNewer(re,
                                                        item,
                                                        folderId,
                                                        f,
                                                        foundFile.getId().toString(),
                                                        localAlwaysPushed,
                                                        startTag,
                                                        counter,
                                                        item.getPushUsingRemoteDataCheck(),
                                                        localCacheLastModified,
                                                        localCacheSize);
                                                }
                                            }
                                        }
                                    }
                                } catch (java.lang.ThreadDeath tdd) {
                                    // let thread shutdown pass through
                                    throw tdd;
                                } catch (DataResourceException dre) {
                                    if (item.getAbortOnError()) {
                                        throw dre;
                                    }
                                    String msg = dre.getMessage();
                                    // A quota error is rethrown rather than logged, so it ends
                                    // this directory and reaches the caller even when
                                    // abort-on-error is off, and no more files here are attempted.
                                    // Any other error is logged and the loop goes on to the next
                                    // file.
                                    if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
                                        throw new DataResourceException("An error occurred for '"
                                            + fs[w].getCanonicalPath()
                                            + "', but sync is continuing: " + dre.getMessage(),
                                            dre);
                                    } else {
                                        DataResourceException nr = new DataResourceException("An error occurred for '"
                                            + fs[w].getCanonicalPath()
                                            + "', but sync is continuing: " + dre.getMessage(),
                                            dre);
                                        log(nr, "error", re);
                                    }
                                } catch (java.lang.Throwable t) {
                                    if (item.getAbortOnError()) {
                                        throw new DataResourceException(t.getMessage(), t);
                                    }
                                    String msg = t.getMessage();
                                    if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
                                        throw new DataResourceException("An error occurred for '"
                                            + fs[w].getCanonicalPath()
                                            + "', but sync is continuing: " + t.getMessage(),
                                            t);
                                    } else {
                                        DataResourceException nr = new DataResourceException("An error occurred for '"
                                            + fs[w].getCanonicalPath()
                                            + "', but sync is continuing: " + t.getMessage(),
                                            t);
                                        log(nr, "error", re);
                                    }
                                }
                            }
                        }

                        // push subdirectories to remote system
                        if (item.getUseSubDirectories()) {
                            if (fold==null) {
                                fold=(com.brivolor.hierarchy.HierarchyFolder)pulledFolders.get(parentId);
                            }
                            if (fold==null) {
                                fold = re.getRemoteFolder(parentId);
                                pulledFolders.put(parentId, fold);
                            }
                            if (fold != null) {
                                if (subs != null && subs.length > 0) {
                                    for (int z = 0; z < subs.length; z++) {
                                        String nfp = null;
                                        try {
                                            try {
                                                nfp = subs[z].getCanonicalPath();
                                            } catch (java.io.IOException ioe) {
                                                throw new DataResourceException(ioe.getMessage(), ioe);
                                            }
                                            boolean foundsub = false;
                                            boolean skipSub = false;
                                            if (children != null) {
                                                for (int i = 0; i < children.length; i++) {
                                                    if ((children[i] instanceof com.brivolor.hierarchy.HierarchyFolder)
                                                        && children[i].getName().
                                                           equalsIgnoreCase(subs[z].getName())) {
                                                        // A subdirectory that already has a remote folder
                                                        // and showed no local change is skipped. The first
                                                        // folder with a matching name ends the search.
                                                        if (subCheck && changedFolders.get(subs[z].getName().toLowerCase()) == null) {
                                                            skipSub = true;
                                                        }
                                                        if (!skipSub) {
                                                            processed = checkDirectoryForFilePush(hm,
                                                                re,
                                                                item,
                                                                fold.getId().toString(),
                                                                nfp,
                                                                subs[z],
                                                                startTag,
                                                                counter,
                                                                pulledFolders
                                                                );
                                                            foundsub = true;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                            // Subdirectories with no remote folder of the same
                                            // name are always recursed into, even if unchanged,
                                            // and the recursive call creates the folder. The same
                                            // happens for all subdirectories when children is
                                            // null.
                                            if (!foundsub && !skipSub) {
                                                processed = checkDirectoryForFilePush(hm,
                                                    re,
                                                    item,
                                                    fold.getId().toString(),
                                                    nfp,
                                                    subs[z],
                                                    startTag,
                                                    counter,
                                                    pulledFolders
                                                    );
                                            }
                                        } catch (java.lang.ThreadDeath tdd) {
                                            // let thread shutdown pass through
                                            throw tdd;
                                        } catch (DataResourceException dre) {
                                            // Same error policy as for files: abort-on-error
                                            // rethrows, a quota error rethrows wrapped, and
                                            // anything else is logged so the next subdirectory is
                                            // still tried.
                                            if (item.getAbortOnError()) {
                                                throw dre;
                                            }
                                            String msg = dre.getMessage();
                                            if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
                                                throw new DataResourceException("An error occurred for '"
                                                    + subs[z].getCanonicalPath()
                                                    + "', but sync is continuing: " + dre.getMessage(),
                                                    dre);
                                            } else {
                                                DataResourceException nr = new DataResourceException("An error occurred for '"
                                                    + subs[z].getCanonicalPath()
                                                    + "', but sync is continuing: " + dre.getMessage(),
                                                    dre);
                                                log(nr, "error", re);
                                            }
                                        } catch (java.lang.Throwable t) {
                                            if (item.getAbortOnError()) {
                                                throw new DataResourceException(t.getMessage(), t);
                                            }
                                            String msg = t.getMessage();
                                            if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
                                                throw new DataResourceException("An error occurred for '" +
                                                    subs[z].getCanonicalPath()
                                                    + "', but sync is continuing: " + t.getMessage(),
                                                    t);
                                            } else {
                                                DataResourceException nr = new DataResourceException("An error occurred for '"
                                                    + subs[z].getCanonicalPath()
                                                    + "', but sync is continuing: " + t.getMessage(),
                                                    t);
                                                log(nr, "error", re);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // remote folder does not exist
                        String rf = item.getRemoteFolder();
                    	if (rf != null) {
                    		rf = com.brivolor.data.StringValue.expandString(rf, true, null, null);
                    	}
                        throw new DataResourceException("There is no remote folder '" + rf + "'");
                    }
                }
            }

        } catch (java.io.IOException ioe) {
            throw new DataResourceException(ioe.getMessage(), ioe);
        } finally {
            // Runs on every exit, including the early returns and exceptions, so the in-progress
            // mark set above never outlives this call.
            removeProcessing(hm, directory);
        }
        return processed;
    }
}
