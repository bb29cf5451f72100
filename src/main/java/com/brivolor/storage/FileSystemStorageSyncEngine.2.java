package com.brivolor.storage;

import com.brivolor.data.IntValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.SerialUtility;
import com.brivolor.io.xml.XMLUtility;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Synchronizes local file system folders with remote storage.
 */
public class FileSystemStorageSyncEngine extends DistributedEngine implements
        ActionListener, MouseListener {

    /**
     * Using this to synchronize the usage of the local file id map.
     */
    private Object criticalSection = new Object();

    FileSystemStorageSyncThread cmt;
    private ArrayList lastFilesSynced = new ArrayList();
    private boolean stopped = false;
    public void setSleepTime(long value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).setSleepTime(value);
    }
    public long getSleepTime() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).getSleepTime();
    }
    public void setProcessOnStartup(boolean value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).setProcessOnStartup(value);
    }
    public boolean getProcessOnStartup() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).getProcessOnStartup();
    }
    public void setCheckForUpdates(boolean value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).setCheckForUpdates(value);
    }
    public boolean getCheckForUpdates() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).getCheckForUpdates();
    }
    public void setRemoteVersionFileURL(String value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).
                setRemoteVersionFileURL(value);
    }
    public String getRemoteVersionFileURL() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).
                getRemoteVersionFileURL();
    }
    public void setRemoteInstallerFileURL(String value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).
                setRemoteInstallerFileURL(value);
    }
    public String getRemoteInstallerFileURL() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).
                getRemoteInstallerFileURL();
    }
    public void setLastUpdateCheck(long value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).
                setLastUpdateCheck(value);
    }
    public long getLastUpdateCheck() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).
                getLastUpdateCheck();
    }
    public void setQuitAfterProcess(boolean value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).
                setQuitAfterProcess(value);
    }
    public boolean getQuitAfterProcess() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).
                getQuitAfterProcess();
    }
    public void setShowSystemTrayIcon(boolean value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).
                setShowSystemTrayIcon(value);
    }
    public boolean getShowSystemTrayIcon() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).
                getShowSystemTrayIcon();
    }
    public void setUpdateCheckFrequency(long value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).
                setUpdateCheckFrequency(value);
    }
    public long getUpdateCheckFrequency() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).
                getUpdateCheckFrequency();
    }
    public boolean getSyncFileIds() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).
                getSyncFileIds();
    }
    public void setSyncFileIds(boolean value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).
                setSyncFileIds(value);
    }
    /**
     * Start the thread for the FileSystemStorageSync.
     */
    public void startFileSystemStorageSync(boolean synchronous)
    throws DataResourceException {
        startFileSystemStorageSync(synchronous, true);
    }
    /**
     * Start the thread for the FileSystemStorageSync.
     * @param synchronous Whether to run synchronously.
     * @param loop Whether to process as a loop.
     * @exception DataResourceException If there is a problem starting the
     * sync.
     */
    public void startFileSystemStorageSync(boolean synchronous, boolean loop)
    throws DataResourceException {
        boolean startImmediately = true;
        if(loop && !getProcessOnStartup()) {
            startImmediately = false;
        }
        cmt = new FileSystemStorageSyncThread(this, getSleepTime(),
        startImmediately);
        if(synchronous) {
            cmt.run(loop);
        }
        else {
            cmt.start();
        }
    }
    private String detectOpenFileCopyAppPath() throws DataResourceException {
        String op = getOpenFileCopyAppPath();
        if(op == null || op.length() <= 0) {
            op = null;
            if(getAutoFindFileCopyApp()) {
                try {
                    String os = System.getProperty("os.name");
                    if(os != null && os.toLowerCase().indexOf("windows ") >= 0) {
                        String wd = getWorkingDirectory();
                        File f2 = null;
                        File f3 = null;
                        if(wd != null) {
                            f2 = new File(wd + File.separator +
                                            "es_hobocopy32.exe");
                            f3 = new File(wd + File.separator +
                                            "es_hobocopy.exe");
                            if (f2.exists() || f3.exists()) {
                                if (f2.exists()) {
                                    op = f2.getCanonicalPath();
                                } else if (f3.exists()) {
                                    op = f3.getCanonicalPath();
                                }
                                if (op != null) {
                                    setOpenFileCopyAppPath(op);
                                    saveProperties();
                                }
                            }
                        }
                        if(op == null && wd != null) {
                            File p = new File(wd).getParentFile();
                            if(p != null) {
                                f2 = new File(p.getCanonicalPath() +
                                              File.separator + "es_hobocopy32.exe");
                                f3 = new File(p.getCanonicalPath() +
                                              File.separator + "es_hobocopy.exe");
                                if(f2.exists() || f3.exists()) {
                                    if(f2.exists()) {
                                        op = f2.getCanonicalPath();
                                    }
                                    else if(f3.exists()) {
                                        op = f3.getCanonicalPath();
                                    }
                                    if(op != null) {
                                        setOpenFileCopyAppPath(op);
                                        saveProperties();
                                    }
                                }
                            }
                        }
                        if(op == null) {
                            f2 = new File("es_hobocopy32.exe");
                            f3 = new File("es_hobocopy.exe");
                            if (f2.exists() || f3.exists()) {
                                if (f2.exists()) {
                                    op = f2.getCanonicalPath();
                                } else if (f3.exists()) {
                                    op = f3.getCanonicalPath();
                                }
                                if (op != null) {
                                    setOpenFileCopyAppPath(op);
                                    saveProperties();
                                }
                            }
                        }
                    }
                }
                catch(IOException io) {
                    throw new DataResourceException(io.getMessage(), io);
                }
            }
        }
        return op;
    }
    public void monitor() throws DataResourceException {
        while(!stopped) {
            String op = detectOpenFileCopyAppPath();
            FileUtility.setOpenFileCopyAppPath(op);
            String wd = getWorkingDirectory();
            if(wd != null) {
                File file = new File(wd);
                if (file.exists() && file.isDirectory()) {
                    try {
                        File[] fs = FileUtility.getFiles(file,
                                        (byte) 1);
                        if (fs != null) {
                            int count = 20;
                            if(fs.length > count) {
                                for (int z = 0; z < fs.length - count; z++) {
                                    try {
                                        if (fs[z] != null) {
                                            try {
                                                fs[z].delete();
                                                fs[z] = null;
                                            } catch (ThreadDeath td) {
                                                throw td;
                                            } catch (Throwable err2) {
                                            }
                                        }
                                    } catch (ThreadDeath td) {
                                        throw td;
                                    } catch (Throwable err) {
                                    }
                                }
                                fs = FileUtility.getFiles(file,
                                                (byte) 1);
                            }
                            for (int x = 0; x < fs.length; x++) {
                                if(stopped) {
                                    return;
                                }
                                if(fs[x].isFile() && fs[x].canRead()) {
                                    String fn = fs[x].getName();
                                    if (fn != null &&
                                            fn.toLowerCase().endsWith("_monitor.estmp")) {
                                        try {
                                            byte[] bs = FileUtility.read(fs[
                                                        x]);
                                            if (bs != null && bs.length > 0) {
                                                try {
                                                    FileSystemStorageSyncMonitorItem fm = (
                                                            FileSystemStorageSyncMonitorItem) XMLUtility.decode(bs);
                                                    if (fm != null) {
                                                        if (fm.getCaption() !=
                                                                null) {
                                                            updateSystemTray(fm.
                                                                    getCaption(),
                                                                    fm.
                                                                    getText(),
                                                                    false);
                                                        } else if (fm.getText() !=
                                                                null) {
                                                            updateSystemTrayToolTip(
                                                                    fm.
                                                                    getText());
                                                        } else {
                                                            lastFilesSynced.
                                                                    clear();
                                                            String[] sl = fm.
                                                                    getFilesSynced();
                                                            if (sl != null) {
                                                                for (int z = 0;
                                                                        z <
                                                                        sl.length;
                                                                        z++) {
                                                                    lastFilesSynced.
                                                                            add(sl[
                                                                            z]);
                                                                }
                                                            }
                                                        }
                                                    }

                                                } catch (ThreadDeath td) {
                                                    throw td;
                                                } catch (Throwable err) {
                                                    try {
                                                        fs[x].delete();
                                                        fs[x] = null;
                                                    } catch (ThreadDeath td) {
                                                        throw td;
                                                    } catch (Throwable err2) {
                                                    }
                                                }
                                            }
                                        } finally {
                                            if (fs[x] != null) {
                                                try {
                                                    fs[x].delete();
                                                    fs[x] = null;
                                                }
                                                catch (ThreadDeath td) {
                                                    throw td;
                                                } catch (Throwable err2) {

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IOException ioe) {
                        updateSystemTray("ES File Sync Monitor Error", ioe.getMessage(), false);
                    }
                }
            }
            try {
                Thread.sleep(5000);
            }
            catch (ThreadDeath td) {
                throw td;
            } catch (Throwable err) {
                updateSystemTray("ES File Sync Monitor Error", err.getMessage(), false);
            }
        }
    }
    private boolean sizeCheck(FileSystemStorageSyncSourceItem item, File f)
    throws DataResourceException {
        long limit = item.getFileSizeLimit();
        //*** A limit of zero or less means no limit.
        if(limit <= 0) {
            return true;
        }
        if(f.length() > limit) {
            return false;
        }
        return true;
    }
    private boolean pushIfLocalNewer(RemoteStorageEngine re,
            FileSystemStorageSyncSourceItem item, String folderId,
            File f, String fileId, boolean localAlwaysPushed,
            String startTag, IntValue counter, boolean checkRemoteLastModified,
            long localCacheLastModified, long localCacheSize)
                throws DataResourceException {
        //*** Cancel if unavailable.
        if(!isAvailable()) {
            debug(this, getName() + " is not available.  Process aborted.");
            return false;
        }
        if(ignoreFile(item, f)) {
            return false;
        }
        pauseCheck();
        //*** Write debug information here.
        try {
            debug(this, "Checking for push of local file '" +
                    f.getCanonicalPath() + "'...");
        }
        catch(IOException ioe) {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
        TimestampValue tv = null;
        if(checkRemoteLastModified) {
            tv = re.getRemoteFileLastModifiedDate(fileId);
        }
        else {
            tv = new TimestampValue(new Timestamp(localCacheLastModified));
        }
        boolean push = false;
        HierarchyFolder fold = null;
        long localtime = f.lastModified();
        if(tv == null) {
            if(folderId == null) {
                String rf = item.getRemoteFolder();
                if(rf != null) {
                    rf = StringValue.expandString(rf, true, null, null);
                }
                fold = re.getRemoteFolder(rf);
            }
            else {
                fold = re.getRemoteFolder(folderId);
            }
            String md5 = null;
            //*** Check whether the file has been moved and matches the MD5.
            if(getSyncFileIds()) {
                md5 = getMD5Sum(f);
                String fileId2 = re.getRemoteFileIdByByteHash(md5);
                if(fileId2 != null && fileId2.length() > 0) {
                    if(!fileId2.equals(fileId)) {
                        putLocalFileId(f, fileId2);
                    }
                    return false;
                }
            }
            try {
                debug(this, "Pushing local file '" + f.getCanonicalPath() +
                        "'...");
            }
            catch (IOException ioe) {
                throw new DataResourceException(ioe.getMessage(), ioe);
            }
            push = true;
        }
        else {
            long remotetime = tv.getValue().getTime();
            if(remotetime >= localtime) {
                push = false;
                try {
                    debug(this, "Not pushing local file '" +
                            f.getCanonicalPath() +
                            "' because the remote time is newer than " +
                            "the local time...");
                }
                catch(IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
            }
            else {
                String md5 = null;
                //*** Check whether the file has been moved and matches the MD5.
                if(getSyncFileIds()) {
                    md5 = getMD5Sum(f);
                    String fileId2 = re.getRemoteFileIdByByteHash(md5);
                    if(fileId2 != null && fileId2.length() > 0) {
                        if(!fileId2.equals(fileId)) {
                            putLocalFileId(f, fileId2);
                        }
                        return false;
                    }
                }
                push = true;
                try {
                    debug(this, "Pushing local file '" +
                            f.getCanonicalPath()
                            + "' because it is newer than the remote file...");
                }
                catch(IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
            }
        }
        if(!push && localAlwaysPushed) {
            long remotesize = 0;
            if(checkRemoteLastModified) {
                remotesize = re.getRemoteFileSize(fileId);
            }
            else {
                remotesize = localCacheSize;
            }
            long localsize = f.length();
            if(remotesize != localsize) {
                push = true;
                try {
                    debug(this, "Pushing local file '" +
                            f.getCanonicalPath()
                            + "' because the size is different and " +
                            "local is always pushed...");
                }
                catch(IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
            }
        }
        if(!isAvailable()) {
            debug(this, getName() + " is not available.  Process aborted.");
            return false;
        }
        pauseCheck();
        if(push) {
            boolean ok = sizeCheck(item, f);
            if(ok) {
                try {
                    debug(this, "Pushing local file '" +
                            f.getCanonicalPath() + "'...");
                }
                catch(IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
                try {
                    if(fold != null) {
                        removeLocalFileId(f, fileId);
                        fileId = pushLocalFile(re, f,
                                fold.getId().toString(), startTag, counter, item);
                    }
                    else {
                        String st = startTag + ": " + counter.getValue() + " files processed.  Uploading '" +
                                f.getName() + "'...";
                        updateSystemTrayToolTip(st);
                        String n = f.getName();
                        try {
                            boolean compression = false;
                            if(f.length() >= 8192) {
                                compression = true;
                            }
                            re.streamSaveFile(fileId, n,
                                    f.getCanonicalPath(), compression);
                        }
                        catch(DataResourceException ex) {
                            String m = ex.getMessage();
                            boolean resave = false;
                            if(m != null) {
                                m = m.toLowerCase();
                                if(m.indexOf(
                                        "in order to save the bytes.") >= 0) {
                                    if(m.indexOf("could not obtain file") >=
                                            0) {
                                        resave = true;
                                    }
                                }
                            }
                            if(!resave) {
                                throw ex;
                            }
                            if(fold == null) {
                                if(folderId == null) {
                                    String rf = item.getRemoteFolder();
                                    if(rf != null) {
                                        rf = StringValue.expandString(rf,
                                                true, null, null);
                                    }
                                    fold = re.getRemoteFolder(rf);
                                }
                                else {
                                    fold = re.getRemoteFolder(folderId);
                                }
                            }
                            if(fold == null) {
                                throw new DataResourceException(
                                        "Could not obtain the remote folder with id '" +
                                        folderId + "'.");
                            }
                            removeLocalFileId(f, fileId);
                            fileId = pushLocalFile(re, f,
                                    fold.getId().toString(), startTag,
                                    counter, item);

                        }
                    }
                    lastFilesSynced.add(f.getCanonicalPath() + " uploaded.");
                    notifyFilesSynced();
                    counter.setValue(counter.getValue() + 1);
                    updateSystemTrayToolTip
                    (startTag + ": " + counter.getValue()
                    + " files processed.");
                    TimestampValue tv2 = re.getRemoteFileLastModifiedDate
                    (fileId);
                    if(tv2 != null) {
                        f.setLastModified(tv2.getValue().getTime());
                    }
                    if(fold == null) {
                        putLocalFileId(f, fileId);
                    }
                    return true;
                }
                catch(IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
            }
            else {
                try {
                    debug(this, "Skipping local file '" + f.getCanonicalPath() +
                            "' because it exceeded the size limit...");
                }
                catch(IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
            }
        }
        return false;
    }
    private HashMap localids;
    private String lastlocalidslocation;
    private String removeLocalFileId(File f, String fileId)
    throws DataResourceException {
        String par = null;
        try {
            par = f.getParent() + File.separator + "ids.essync";
        }
        catch(Exception ex) {
            throw new DataResourceException(ex.getMessage(), ex);
        }
        String remId = removeLocalFileId(f, fileId, par);
        if(remId == null) {
            par = getWorkingDirectory() + File.separator + "ids.essync";
            remId = removeLocalFileId(f, fileId, par);
        }
        return remId;
    }
    /**
     * Remove a local file's ID (for the byte hash).
     * @param f The file to remove.
     * @param fileId ID to remove.
     * @param destFile The ids file to update.
     * @return The given file ID once the ids file was updated, otherwise null.
     * @throws DataResourceException if the ids file couldn't be read or written.
     */
    private String removeLocalFileId(File f, String fileId, String destFile)
    throws DataResourceException {
        boolean removed = false;
        try {
            String par = destFile;
            String lp = f.getCanonicalPath();
            synchronized(criticalSection) {
                SyncItem[] cp = null;
                if(!par.equals(lastlocalidslocation)) {
                    lastlocalidslocation = par;
                    localids = new HashMap();
                    if(FileUtility.exists(par)) {
                        byte[] bs = FileUtility.read(par);
                        cp = (SyncItem[])XMLUtility.decode(bs);
                        if(cp != null) {
                            for(int x = 0; x < cp.length; x++) {
                                localids.put(cp[x].getFileName(), cp[x]);
                                String oldmd5 = cp[x].getMD5Sum();
                                if(oldmd5 != null && oldmd5.length() > 0) {
                                    localids.put(oldmd5, cp[x]);
                                }
                            }
                        }
                    }
                }
                if(par.equals(lastlocalidslocation)) {
                    SyncItem cv = (SyncItem)localids.get(lp);
                    if(cv == null) {
                        String conv = new String(lp.getBytes("UTF-8"));
                        cv = (SyncItem)localids.get(conv);
                    }
                    if(cv == null && cp == null) {
                        cp = new SyncItem[localids.size()];
                    }
                    cp = new SyncItem[localids.size()];
                    Set keys = localids.keySet();
                    String[] ks = (String[])keys.toArray(new String[0]);
                    for(int y = 0; y < ks.length; y++) {
                        SyncItem old = (SyncItem)localids.get(ks[y]);
                        cp[y] = old;
                    }
                    if(cp != null) {
                        for(int y = 0; y < cp.length; y++) {
                            if(cp[y] != null) {
                                String id = cp[y].getId();
                                if(id.equals(fileId)) {
                                    cv = cp[y];
                                    lp = cp[y].getFileName();
                                    cp = (SyncItem[])ArrayUtility.removeFromArray(
                                            cp, y);
                                    y--;
                                    localids.remove(lp);
                                }
                            }
                        }
                    }
                    SyncItem[] cloned = (SyncItem[])SerialUtility.copy(cp);
                    if(cloned != null) {
                        for(int z = 0; z < cloned.length; z++) {
                            String fn = cloned[z].getFileName();
                            fn = XMLUtility.encodeString(fn);
                            cloned[z].setFileName(fn);
                        }
                    }
                    //*** Save the remaining ids to the file...
                    //*** Otherwise, the ids file is deleted.
                    if((cloned != null && cloned.length > 0) ||
                            !FileUtility.exists(par)) {
                        String res = XMLUtility.encodeUnicodeUTF8(cloned);
                        FileUtility.write(par, res.getBytes("UTF-8"));
                    }
                    else {
                        FileUtility.delete(par);
                    }
                    removed = true;
                }
            }
        }
        catch(IOException ioe) {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
        if(removed) {
            return fileId;
        }
        return null;
    }
}
