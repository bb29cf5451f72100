package com.brivolor.storage;
import com.brivolor.data.IntValue;
import com.brivolor.data.StringValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.security.EncryptionUtility;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;

public class FileSystemStorageSyncEngine extends DistributedEngine 
				implements ActionListener, MouseListener
{
    private boolean running;
    /**
     * Read only when an item enables encryption without its own password. It is passed through
     * EncryptionUtility.decryptString before use.
     */
    private String ep;
    private Object criticalSection = new Object();
    /**
     * Files synced during the current pass; cleared at the start of each pass under
     * criticalSection.
     */
    private ArrayList lastFilesSynced = new ArrayList();


    /**
     * Runs one synchronization pass over all configured sync items. Returns false at once if the
     * engine is unavailable. Otherwise it returns the result of the last transfer check performed.
     * Item errors are logged, or abort the pass when the item requests it. The only
     * DataResourceException that can escape is one thrown outside the item loop.
     */
    public boolean checkFileSystem() throws com.brivolor.exception.DataResourceException {

        try {
            try {
                // The main log file is reinitialised at <XML directory>/logs/main.log on every
                // pass. A failure there is only logged.
                String lftmp = com.brivolor.engine.XMLEngine.getXMLDirectory() + java.io.File.separator +
                        "logs" + java.io.File.separator + "main" + ".log";
                com.brivolor.io.Log.initialize(lftmp);
            }
            catch(java.io.IOException ioe)
            {
                log(ioe);
            }

            boolean processed = false;

            // Checked before taking the lock, and again before each item and each remote
            // operation, so an engine that becomes unavailable ends the pass with false.
            if(isAvailable()==false)
            {
                debug(this, getName() + " is not available.  Process aborted.");
                return false;
            }

            pauseCheck();

            boolean showQuota = true;

            java.util.HashMap logFolders = new java.util.HashMap();
            final String startTag = "ES File Sync - Synchronization Started at " + 
                        new com.brivolor.data.TimestampValue(new Timestamp(System.currentTimeMillis()));

            String openPath = detectOpenFileCopyAppPath();
            com.brivolor.io.FileUtility.setOpenFileCopyAppPath(openPath);

            // Final alias so the anonymous status thread can reach this engine.
            final FileSystemStorageSyncEngine engine = this;
            try
            {
            // Only one pass runs at a time on this engine. lastFilesSynced and running are set
            // only inside this lock.
            synchronized(criticalSection)
            {

            // Listeners are told about the emptied list before any new file is synced.
            lastFilesSynced.clear();
            notifyFilesSynced();

            running = true;

            // Mutable holders, because the status thread can only capture final variables. The
            // thread reads the count and current item while the loop updates them.
            final IntValue counter = new IntValue(0);
            final StringValue lastExamined = new StringValue("");
            try
            {
                final long start = System.currentTimeMillis();
                try
                {
                updateSystemTrayToolTip(startTag);

                // Reports progress every 5 seconds while the pass runs. It exits within one sleep
                // after running is cleared. Being a daemon, it never keeps the JVM alive.
                Thread statusUpdate = new Thread()
                {
                    public void run()
                    {
                        while(engine.isRunning())
                        {
                            try
                            {
                                Thread.sleep(5000);
                                if(engine.isRunning())
                                {
                                    String tip = engine.getSystemTrayToolTip();
                                    boolean ok = true;
                                    if(tip!=null)
                                    {
                                        tip = tip.toLowerCase();
                                        // While the tooltip shows an upload or download message,
                                        // the periodic status is held back so that message is not
                                        // overwritten.
                                        if(tip.indexOf("uploading")>=0 ||
                                            tip.indexOf("downloading")>=0)
                                        {
                                            ok = false;
                                        }
                                    }
                                    if(ok)
                                    {
                                        // Elapsed whole seconds, truncated: 12,345 ms since start
                                        // shows as 12.
                                        long now = (int)((System.currentTimeMillis() - start)/1000.0);
                                        engine.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed. " + now + " seconds passed. " + 
                                            "Examining: " + lastExamined.toString() + ".", true);
                                    }
                                }
                            }catch(Exception eee){}
                            catch (ThreadDeath tdd) { throw tdd; }
                        }
                    }
                };
                statusUpdate.setName("Status Update");
                statusUpdate.setDaemon(true);
                statusUpdate.start();

                // A null or empty list skips all processing. The finally below still writes the
                // completion tooltip.
                FileSystemStorageSyncSourceItem[] items = getSyncItems();
                java.util.HashMap processedMap = new java.util.HashMap();
                java.util.HashMap pulledFolders = new java.util.HashMap();

                if(items!=null && items.length > 0)
                {
                    debug(this, "Ready to process " + items.length + " Sync Source Items...");
                    String pwd = null;

                    try {
                        // Everything below works on the array returned by SerialUtility.copy.
                        // Passwords and path swaps are applied to it, and setSyncItems later
                        // receives this same array.
                        items = (FileSystemStorageSyncSourceItem[])com.brivolor.io.SerialUtility.copy(items);
                    }catch(java.io.IOException ioe){
                        throw new com.brivolor.exception.DataResourceException(ioe.getMessage(), ioe);
                    }

                    for(int i=0;i<items.length;i++)
                    {
                        // The stored ep is consulted only for an encryption-enabled item without
                        // its own password, and only while no password has been found yet.
                        if(items[i].getEncryptionEnabled() && pwd==null && items[i].getEncryptionPassword()==null)
                        {
                            if(ep!=null && ep.length()>0)
                            {
                                pwd = EncryptionUtility.decryptString(ep, "ENCRYPTION_KEY_PLACEHOLDER");
                                items[i].setEncryptionPassword(ep);
                            }
                        }

                        // While no password has been found, the prompt is offered for every item,
                        // encrypted or not. Once pwd is set, it is reused for every later
                        // encryption-enabled item.
                        if(pwd==null)
                        {
                            pwd = promptForEncryptionPassword(items[i]);
                        }

                        if(pwd!=null && items[i].getEncryptionEnabled())
                        {
                            debug(this, "Setting encryption password for '" + items[i].toString() + "'.");
                            items[i].setEncryptionPassword(pwd);
                        }
                    }


                    for(int i=0;i<items.length;i++)
                    {

                        // need to determine if time has elapsed to run again yet??
                        boolean runIt = exceededLastRunSetting(items, i);
                        if(!runIt)
                        {
                            debug(this, "Skipping '" + items[i].toString() + "' because the run frequency has been exceeded yet.");
                            continue;
                        }

                        lastExamined.setValue(items[i].toString());


                        debug(this, "Getting ready to process '" + items[i].toString() + "'...");

                        // Reset for each item, so in GUI mode the quota dialog appears at most
                        // once per item. In service mode the flag is never cleared, and every
                        // quota error updates the tray.
                        showQuota = true;
              
                        if(isAvailable()==false)
                        {
                            debug(this, getName() + " is not available.  Process aborted.");
                            return false;
                        }

                        try
                        {

                        pauseCheck();

                        boolean skipPush = false;
                        String filePath = items[i].getFilePath();

                        if(filePath != null)
                        {
                            filePath = StringValue.expandString(filePath, true, null, null);
                        }

                        String mode = items[i].getMode();

                        // An item without a mode is skipped without saving its last run. An
                        // unrecognised mode sets no flags, so the item reaches the remote branch
                        // but performs no transfer.
                        if(mode==null || mode.equalsIgnoreCase(""))
                        {
                            continue;
                        }
                        else
                        {
                            boolean pull = false;
                            boolean smartPull = false;
                            boolean push = false;
                            boolean synchronize = false;
                            
                            debug(this, "Using mode '" + mode + "' for '" + items[i].toString() + "'...");
                            
                            if(mode.equalsIgnoreCase("pull"))
                            {
                                pull = true;
                            }
                            else if(mode.equalsIgnoreCase("smart pull"))
                            {
                                smartPull = true;
                            }
                            else if(mode.equalsIgnoreCase("push"))
                            {
                                push = true;
                            }
                            else if(mode.equalsIgnoreCase("push and pull")||
                                    mode.equalsIgnoreCase("pull and push"))
                            {
                                push = true;
                                pull = true;
                            }
                            else if(mode.equalsIgnoreCase("push and smart pull")||
                                    mode.equalsIgnoreCase("smart pull and push"))
                            {
                                push = true;
                                smartPull = true;
                            }
                            else if(mode.equalsIgnoreCase("synchronize"))
                            {
                                synchronize = true;
                            }

                            // A null file path makes this constructor throw NullPointerException.
                            // That error is handled like any other item failure below.
                            java.io.File file = new java.io.File(filePath);
                            
                            if(file.exists())
                            {
                                debug(this, "Found '" + filePath + "' on file system.  Ready to process.");
                            }
                            else
                            {
                                debug(this, "Did not find '" + filePath + "' on file system.  Skipping push.");
                                skipPush = true;
                            }


                            // A missing local path only rules out pushing. Pull, smart pull and
                            // synchronize may still create it, so only a push-only item is dropped
                            // here.
                            if(skipPush && pull==false && synchronize==false && smartPull==false)
                            {
                                continue;
                            }

                            String pe = items[i].getRemoteStorageEngineName();

                            // With no remote engine name, remoteEngine stays null, and every check
                            // method copies between two file-system paths.
                            if(pe==null || pe.length()<=0)
                            {
                                // null or undefined, performing file system to file system copy.
                                debug(this, "No Remote Storage Engine name specified for '" + items[i].toString() + "'.  Using file system processing.");

                                String fullpath = null;

                                try {
                                    fullpath = file.getCanonicalPath();
                                }
                                catch(java.io.IOException ioe)
                                {
                                    throw new DataResourceException(ioe.getMessage(), ioe);
                                }

                                if(isAvailable()==false)
                                {
                                    return false;
                                }

                                pauseCheck();

                                RemoteStorageEngine remoteEngine = null;

                                if(push)
                                {
                                    if(file.isFile())
                                    {
                                        // A single file that reports processed ends the item at
                                        // once, so pull and synchronize are not tried. A directory
                                        // push always saves the last run and continues to the
                                        // other modes.
                                        processed = checkForFilePush(processedMap, remoteEngine, items[i], fullpath, file, startTag, counter);

                                        if(processed)
                                        {
                                            saveLastRun(items, i);
                                            continue;
                                        }
                                    }
                                    else
                                    {
                                        processed = checkDirectoryForFilePush(processedMap, remoteEngine, items[i], null, fullpath, file, startTag, counter, pulledFolders);

                                        saveLastRun(items, i);
                                    }
                                }


                                // In file-system mode a pull reverses the roles. The item's file
                                // path and remote folder are replaced with canonical paths, and
                                // the push routine is called with the remote folder as its source.
                                // The finally block restores both values, so the item keeps its
                                // configured paths. This block always ends with continue, so
                                // synchronize never runs for the item after a pull here.
                                if(pull || smartPull)
                                {
                                    String oldrf = items[i].getRemoteFolder();
                                    String oldfp = items[i].getFilePath();

                                    try
                                    {
                                        String rf = items[i].getRemoteFolder();
                                        if(rf == null || rf.length() <= 0)
                                        {
                                            throw new com.brivolor.exception.DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
                                        }

                                        if(rf != null)
                                        {
                                            rf = StringValue.expandString(rf, true, null, null);
                                        }

                                        String source = file.getCanonicalPath();
                                        items[i].setFilePath(source);                                        

                                        java.io.File newFile = new java.io.File(rf);
                                        try {
                                            items[i].setRemoteFolder(newFile.getCanonicalPath());
                                        }catch(java.io.IOException ioe){
                                            throw new DataResourceException(ioe.getMessage(), ioe);
                                        }

                                        // local file becomes remote file!
                                        if(file.isFile())
                                        {
                                            processed = checkForFilePush(processedMap, remoteEngine, items[i], rf, newFile, startTag, counter);
                                            if(processed)
                                            {
                                                saveLastRun(items, i);
                                                continue;
                                            }
                                        }
                                        else
                                        {
                                            processed = checkDirectoryForFilePull(processedMap, remoteEngine, items[i], null, rf, newFile, startTag, counter, pulledFolders);
                                            saveLastRun(items, i);
                                        }


                                        continue;
                                    }
                                    finally
                                    {
                                        items[i].setRemoteFolder(oldrf);
                                        items[i].setFilePath(oldfp);
                                    }
                                }

                                try
                                {
                                // With synchronizeUsingLocal set, the roles are swapped. The
                                // remote folder is overwritten with the local path and the
                                // configured remote path is treated as the local file. Unlike the
                                // pull branch, the changed remote folder is not restored
                                // afterwards.
                                if(synchronize && file.exists())
                                {
                                    if(file.isFile())
                                    {
                                        if(items[i].getSynchronizeUsingLocal()==false)
                                        {
                                            processed = checkForLocalFileSynchronizePull(processedMap, remoteEngine, items[i], fullpath, file, startTag, counter);
                                        }
                                        else // means use the remote folder as the local file for syncing.
                                        {
                                            String rf = items[i].getRemoteFolder();
                                            if(rf == null || rf.length() <= 0)
                                            {
                                                throw new com.brivolor.exception.DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
                                            }

                                            if(rf != null)
                                            {
                                                rf = StringValue.expandString(rf, true, null, null);
                                            }

                                            File remoteFile = new File(rf);

                                            items[i].setRemoteFolder(file.getCanonicalPath());

                                            processed = checkForLocalFileSynchronizePull(processedMap, remoteEngine, items[i], remoteFile.getCanonicalPath(), remoteFile, startTag, counter);
                                        }

                                        saveLastRun(items, i);
                                    }
                                    else
                                    {
                                        if(items[i].getSynchronizeUsingLocal()==false)
                                        {
                                            processed = checkForLocalFileSynchronizePull(processedMap, remoteEngine, items[i], fullpath, file, startTag, counter);
                                            saveLastRun(items, i);
                                        }
                                        else
                                        {
                                            String rf = items[i].getRemoteFolder();
                                            if(rf == null || rf.length() <= 0)
                                            {
                                                throw new com.brivolor.exception.DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
                                            }

                                            if(rf != null)
                                            {
                                                rf = StringValue.expandString(rf, true, null, null);
                                            }

                                            File remoteFile = new File(rf);
                                            items[i].setRemoteFolder(file.getCanonicalPath());

                                            processed = checkForLocalFileSynchronizePull(processedMap, remoteEngine, items[i], remoteFile.getCanonicalPath(), remoteFile, startTag, counter);
                                            saveLastRun(items, i);
                                        }
                                    }
                                }
                                }catch(java.io.IOException ioe)
                                {
                                    throw new DataResourceException(ioe.getMessage(), ioe);
                                }
                            }
                            else
                            {
                                if(pe != null)
                                {
                                    pe = StringValue.expandString(pe, true, null, null);
                                }

                                // A name like "backup.xml" becomes "backup" before the registry
                                // lookup.
                                if(pe.toLowerCase().endsWith(".xml"))
                                {
                                    // for some reason, the name has ".xml" tagged on the end, and that is no good...
                                    pe = pe.substring(0, pe.length() - 4);
                                }

                                debug(this, "'" + pe + "' being used for Remote Storage Engine.  Preparing to process '" + items[i].toString() + "'...");

                                String fullpath = null;

                                try {
                                    fullpath = file.getCanonicalPath();
                                }
                                catch(java.io.IOException ioe)
                                {
                                    throw new DataResourceException(ioe.getMessage(), ioe);
                                }

                                if(isAvailable()==false)
                                {
                                    debug(this, getName() + " is not available.  Process aborted.");
                                    return false;
                                }

                                pauseCheck();

                                // A registered engine is reused. Otherwise one is created with an
                                // automatic licence that exists only during construction; the
                                // finally removes it even if the constructor throws.
                                com.brivolor.engine.Engine en = EngineRegistry.getEngine(pe);
                                RemoteStorageEngine remoteEngine = null;
                                if(en==null)
                                {
                                    debug(this, pe + " is not currently registered in the Engine Registry.  Starting Remote Storage Engine...");
                              
                                    try
                                    {
                                        com.brivolor.security.LicenseEngine.addAutoLicense(pe);

                                        try
                                        {
                                            en = new RemoteStorageEngine(pe);
                                            remoteEngine = (RemoteStorageEngine)en;
                                            debug(this, pe + " has been started.");
                                        }
                                        finally
                                        {
                                            com.brivolor.security.LicenseEngine.removeAutoLicense(pe);
                                        }
                                    }catch(com.brivolor.exception.InitializeException ie){
                                        throw new DataResourceException(ie.getMessage(), ie);
                                    }
                                }
                                else
                                {
                                    // An engine registered under this name must be a
                                    // RemoteStorageEngine. Otherwise the cast throws, and the item
                                    // is handled by the error logic below.
                                    remoteEngine = (RemoteStorageEngine)en;
                                }

                                String remoteLogFolder = null;
                                boolean uploadLogs = false;

                                // Problems scanning the log directory are only logged and never
                                // stop the item's sync.
                                try
                                {
                                    // first scan for any pending log entries...
                                    String lfpath = com.brivolor.io.Log.getLogDirectory();
                                    if(lfpath!=null && lfpath.length()>0)
                                    {
                                        // ok, we got one, so lets upload any existing logs...
                                        debug(this, "Examining '" + lfpath + "' for log files to upload...");

                                        java.io.File[] logFiles = com.brivolor.io.FileUtility.getFiles(lfpath);

                                        if(logFiles!=null && logFiles.length>0)
                                        {
                                            // yes, we have some log files...so use the log folder.
                                            uploadLogs = true;
                                            debug(this, logFiles.length + " potential log files found for processing...");
                                        }
                                        else
                                        {
                                            debug(this, "No log files found.");
                                        }
                                    }
                                }
                                catch(Exception ex)
                                {
                                    log(ex, "error", remoteEngine);
                                }

                                if(uploadLogs)
                                {
                                    String key = items[i].toString();
                                    // Expanded log folders are cached per item name for this pass.
                                    // Only usable expansions are cached, so a failed one is
                                    // retried for the next item with the same name.
                                    remoteLogFolder = (String)logFolders.get(key);
                                    if(remoteLogFolder == null)
                                    {
                                        String lf = items[i].getRemoteLogFolder();
                                        if(lf!=null && lf.length()>0)
                                        {
                                            // let the remote engine expand the configured log folder name
                                            String before = lf;
                                            remoteLogFolder = remoteEngine.getRemoteExpandedString(lf, "~");

                                            // The remote side can return the text "null" for an
                                            // unknown name, which is treated the same as no
                                            // folder.
                                            if(remoteLogFolder!= null && remoteLogFolder.equalsIgnoreCase("null")==false &&
                                                remoteLogFolder.length()>0)
                                            {
                                                debug(this, "Using remote log file '" + remoteLogFolder + "' for log uploads for '" + items[i].toString() + "'.");

                                                boolean ok = true;

                                                // an unexpanded %...% specification is not a usable folder
                                                if(remoteLogFolder.equals(before) &&
                                                        remoteLogFolder.charAt(0)=='%' &&
                                                        remoteLogFolder.charAt(remoteLogFolder.length() - 1)=='%')
                                                {
                                                    ok = false;
                                                }

                                                if(ok)
                                                {
                                                    logFolders.put(key, remoteLogFolder);
                                                }
                                                else
                                                {
                                                    remoteLogFolder = null;
                                                }
                                            }
                                        }
                                    }
                                }

                                try
                                {
                                // In the remote branch the order is smart pull, push, pull, then
                                // synchronize. A single-file check that reports processed ends the
                                // item before the later modes.
                                if(smartPull)
                                {
                                    if(file.isFile())
                                    {
                                        debug(this, "Performing Smart Pull for local file '" + file.getCanonicalPath() + "'...");
                                        processed = checkForFilePull(processedMap, remoteEngine, items[i], fullpath, file, startTag, counter);
                                        if(processed)
                                        {
                                            saveLastRun(items, i);
                                            continue;
                                        }
                                    }
                                    else
                                    {
                                        debug(this, "Performing Smart Pull for local directory '" + file.getCanonicalPath() + "'...");
                                        String rf = items[i].getRemoteFolder();
                                        if(rf == null || rf.length() <= 0)
                                        {
                                            throw new com.brivolor.exception.DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
                                        }

                                        if(rf != null)
                                        {
                                            rf = StringValue.expandString(rf, true, null, null);
                                        }

                                        processed = checkDirectoryForFileSmartPull(processedMap, remoteEngine, items[i], rf, fullpath, file, 0, startTag, counter);

                                        // A processed smart-pull directory persists the item list
                                        // immediately, not only at the end of the pass.
                                        if(processed)
                                        {
                                            saveLastRun(items, i);
                                            setSyncItems(items);
                                            saveProperties();
                                        }
                                    }
                                }

                                if(push)
                                {
                                    if(file.isFile())
                                    {
                                        debug(this, "Performing Push for local file '" + file.getCanonicalPath() + "'...");
                                        processed = checkForFilePush(processedMap, remoteEngine, items[i], fullpath, file, startTag, counter);
                                        if(processed)
                                        {
                                            saveLastRun(items, i);
                                            continue;
                                        }
                                    }
                                    else
                                    {
                                        String rf = items[i].getRemoteFolder();
                                        if(rf == null || rf.length() <= 0)
                                        {
                                            throw new com.brivolor.exception.DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
                                        }

                                        if(rf != null)
                                        {
                                            rf = StringValue.expandString(rf, true, null, null);
                                        }

                                        debug(this, "Performing Push for local directory '" + file.getCanonicalPath() + "'...");
                                        processed = checkDirectoryForFilePush(processedMap, remoteEngine, items[i], rf, fullpath, file, startTag, counter, pulledFolders);

                                        saveLastRun(items, i);
                                    }
                                }

                                if(pull)
                                {
                                    if(file.isFile())
                                    {
                                        debug(this, "Performing Pull for local file '" + file.getCanonicalPath() + "'...");
                                        processed = checkForFilePull(processedMap, remoteEngine, items[i], fullpath, file, startTag, counter);
                                        if(processed)
                                        {
                                            saveLastRun(items, i);
                                            continue;
                                        }
                                    }
                                    else
                                    {
                                        String rf = items[i].getRemoteFolder();
                                        if(rf == null || rf.length() <= 0)
                                        {
                                            throw new com.brivolor.exception.DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
                                        }

                                        if(rf != null)
                                        {
                                            rf = StringValue.expandString(rf, true, null, null);
                                        }

                                        debug(this, "Performing Pull for local directory '" + file.getCanonicalPath() + "'...");
                                        processed = checkDirectoryForFilePull(processedMap, remoteEngine, items[i], rf, fullpath, file, 0, startTag, counter);
                                        saveLastRun(items, i);
                                    }
                                }

                                // Synchronize needs an existing local path. A missing one was not
                                // skipped above, but nothing is done for it here.
                                if(synchronize && file.exists())
                                {
                                    if(file.isFile())
                                    {
                                        debug(this, "Performing Synchronize for local file '" + file.getCanonicalPath() + "'...");
                                        if(items[i].getSynchronizeUsingLocal()==false)
                                        {
                                            processed = checkForFileSynchronizePull(processedMap, remoteEngine, items[i], fullpath, file, startTag, counter);
                                        }
                                        else
                                        {
                                            // lets use the local file system as the remote origin
                                            processed = checkForFileSynchronizePush(processedMap, remoteEngine, items[i], fullpath, file, startTag, counter);
                                        }

                                        saveLastRun(items, i);
                                    }
                                    else
                                    {
                                        debug(this, "Performing Synchronize for local directory '" + file.getCanonicalPath() + "'...");
                                        String rf = items[i].getRemoteFolder();
                                        if(rf == null || rf.length() <= 0)
                                        {
                                            throw new com.brivolor.exception.DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
                                        }

                                        if(rf != null)
                                        {
                                            rf = StringValue.expandString(rf, true, null, null);
                                        }

                                        if(items[i].getSynchronizeUsingLocal()==false)
                                        {
                                            processed = checkDirectoryForFileSynchronizePull(processedMap, remoteEngine, items[i], rf, fullpath, file, 0, startTag, counter);
                                        }
                                        else
                                        {
                                            // local directory gets synchronized with the remote one!
                                            processed = checkDirectoryForFileSynchronizePush(processedMap, remoteEngine, items[i], rf, fullpath, file, startTag, counter);
                                        }
                                        saveLastRun(items, i);
                                    }
                                }
                                }finally
                                {
                                    if(remoteLogFolder!=null && remoteLogFolder.length()>0 && remoteEngine!=null)
                                    {
                                        // make sure the remote log folder exists
                                        HierarchyFolder hf = null;
                                        try
                                        {
                                            hf = remoteEngine.getRemoteFolder(remoteLogFolder);
                                        } 
                                        catch(DataResourceException dre)
                                        {
                                            String message = dre.getMessage();
                                            if(message==null ||
                                                message.toLowerCase().indexOf("is not a folder or cannot be found.".toLowerCase())<0)
                                            {
                                                throw dre;
                                            }
                                        }

                                        if(hf!=null)
                                        {
                                            String folderId = hf.getId().toString();

                                            // remote folder exists, so lets upload the local log files...
                                            String lfpath = com.brivolor.io.Log.getLogDirectory();
                                            if(lfpath!=null)
                                            {
                                                final int MAX_FILES = 10;
                                                // keep at most MAX_FILES log files and delete the rest
                                                File[] logFiles = com.brivolor.io.FileUtility.getFiles(lfpath, (byte)1);
                                                if(logFiles!=null && logFiles.length>0)
                                                {
                                                    if(logFiles.length > MAX_FILES)
                                                    {
                                                        debug(this, "Removing extra log files...");

                                                        // Deletes entries from index MAX_FILES onward in the
                                                        // order getFiles returned them. With 14 files, the
                                                        // last 4 of that order are removed. Delete failures
                                                        // are ignored.
                                                        for(int k=MAX_FILES;k<logFiles.length;k++)
                                                        {
                                                            try
                                                            {
                                                                com.brivolor.io.FileUtility.delete(logFiles[k]);
                                                            }
                                                            catch (ThreadDeath tdd) { throw tdd; }
                                                            catch(Throwable t){
                                                            }
                                                        }

                                                        // The directory is listed again, this time without
                                                        // the byte argument, so the upload loop works on
                                                        // whatever is left on disk.
                                                        logFiles = com.brivolor.io.FileUtility.getFiles(lfpath);
                                                    }

                                                    // upload the remaining log files to the target folder...
                                                    if(logFiles!=null)
                                                    {
                                                        for(int k=0;k<logFiles.length;k++)
                                                        {
                                                        try
                                                        {
                                                            if(logFiles[k].isFile() && logFiles[k].canRead())
                                                            {
                                                                    debug(this, "Processing log file '" + logFiles[k].getCanonicalPath() + "'...");

                                                                    byte[] bs = com.brivolor.io.FileUtility.read(logFiles[k]);
                                                                    String msg = new String(bs);

                                                                    boolean skip = false;

                                                                    msg = msg.toLowerCase();

                                                                    // A log consisting of these routine failures is not
                                                                    // uploaded, but it still counts as handled and is
                                                                    // deleted below.
                                                                    if(msg.indexOf("connection timed out: connect")>=0 ||
                                                                        msg.indexOf("another process has locked a portion of the file")>=0)
                                                                    {
                                                                        skip = true;
                                                                        debug(this, "Skipping log file '" + logFiles[k].getCanonicalPath() + "' because it contains normal log messages.");
                                                                    }

                                                                    String fileId = null;

                                                                    if(!skip)
                                                                    {
                                                                        debug(this, "Uploading log file '" + logFiles[k].getCanonicalPath() + "'...");

                                                                        boolean compression = true;

                                                                        // upload the log file into the remote log folder
                                                                        fileId = remoteEngine.streamSaveNewFile(folderId, null, logFiles[k].getName(), logFiles[k].getCanonicalPath(), false, null, compression);
                                                                    }

                                                                    // The log file is deleted if it was skipped as
                                                                    // routine, or if the upload returned an id exactly
                                                                    // 36 characters long. Any other result leaves the
                                                                    // file in place for the next pass.
                                                                    if(skip || (fileId!=null && fileId.length()==36))
                                                                    {
                                                                        // and delete it if we are successful!
                                                                        try
                                                                        {
                                                                            logFiles[k].delete();
                                                                        }catch(Exception ex){
                                                                        }
                                                                    }
                                                                }
                                                        }catch(Exception ex){
                                                        }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }

                        }catch(ThreadDeath tdd) { throw tdd; }
                        catch(Throwable t){
                            // A quota message gets a user notice, then falls through to the normal
                            // abort-or-continue handling.
                            String msg = t.getMessage();

                            if(msg!=null && msg.toLowerCase().indexOf("maximum space quota")>=0)
                            {
                                debug(this, "Maximum quota has been hit on server.");

                                if(showQuota)
                                {
                                    if(getServiceMode())
                                    {
                                        updateSystemTray("ES File Sync Error", "The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", getServiceMode());
                                    }
                                    else
                                    {
                                        com.brivolor.gui.swing.GUIEngine.showMessageDialog("The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", "ES File Sync Failure", null, 300, 100, false);
                                        showQuota = false;
                                    }
                                }
                            }

                            // With abortOnError the throwable goes to the outer handler, which
                            // logs it and stops all remaining items. The method then still returns
                            // normally. Otherwise the error is logged under the item's name and
                            // the next item runs.
                            if(items[i].getAbortOnError())
                            {
                                throw t;
                            }
                            else
                            {
                                // The wrapper adds the item's name so the log shows which source
                                // failed.
                                DataResourceException nr = new DataResourceException("An error occurred for '" + items[i].toString() + "', but sync is continuing: " + t.getMessage(), t);
                                log(nr, "error", (RemoteStorageEngine)null);
                            }
                        }
                    }

                    // refreshLocalDatesFromServer is a one-shot flag, cleared after the pass. The
                    // list is saved only if some item had it set. An early return or an abort
                    // skips this step.
                    boolean changed = false;

                    for(int i=0;i<items.length;i++)
                    {
                        if(items[i].getRefreshLocalDatesFromServer())
                        {
                            items[i].setRefreshLocalDatesFromServer(false);
                            changed = true;
                        }
                    }

                    if(changed)
                    {
                        setSyncItems(items);
                        saveProperties();
                    }
                }
                }
                finally
                {
                // Runs even after an early return. For example, 83,500 ms between start and end is
                // reported as 83.5 seconds.
                long end = System.currentTimeMillis();

                updateSystemTrayToolTip("ES File Sync - Last synchronization was at " + 
                    new com.brivolor.data.TimestampValue(new Timestamp(end)) + " and took " +
                    String.valueOf((end - start)/1000.0) + " seconds to complete.  " + counter.getValue() + " files processed.");

                }
            }
            catch (ThreadDeath tdd) {
                // running is cleared before the rethrow so the status thread stops. ThreadDeath is
                // always rethrown so a stopped thread really ends.
                running = false;
                updateSystemTray("ES File Sync Error", tdd.getMessage(), getServiceMode());
                throw tdd;
            }
            catch(Throwable t){
                // Errors that escape the item loop are logged here and not rethrown, so the method
                // still returns processed.
                running = false;
                String msg = t.getMessage();

                if(msg!=null && msg.toLowerCase().indexOf("maximum space quota")>=0)
                {
                    debug(this, "Maximum quota has been hit on server.");

                    if(showQuota)
                    {
                        if(getServiceMode())
                        {
                            updateSystemTray("ES File Sync Error", "The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", getServiceMode());
                        }
                        else
                        {
                            com.brivolor.gui.swing.GUIEngine.showMessageDialog("The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", "ES File Sync Failure", null, 300, 100, false);
                            showQuota = false;
                        }
                    }
                }

                log(t, "error", (RemoteStorageEngine)null);
            }

            }// end synchronized
            }
            finally
            {
                // Cleared on every exit, including early returns, so isRunning turns false and the
                // status thread ends.
                running = false;
            }

            // Holds only the result of the last check call that ran, not whether anything was
            // processed in the pass. If the first item reports true and a later one false, the
            // method returns false.
            return processed;
        }
        finally
        {
            debug(this, "The processing function is done.");

            if(isAvailable()==false)
            {
            }
        }
    }
    

}
