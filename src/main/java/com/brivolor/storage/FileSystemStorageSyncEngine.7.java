package com.brivolor.storage;

import com.brivolor.data.GUIDId;
import com.brivolor.data.IntValue;
import com.brivolor.data.LongValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyFolderType;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.FileUtility;
import com.brivolor.io.xml.XMLUtility;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.HashMap;
import java.util.Set;

public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener
{
    private HashMap localids;

    private String lastlocalidslocation;
    private Object criticalSection = new Object();

    private String putLocalFileId(File f,String fileId) throws DataResourceException
    {
        String wd = getWorkingDirectory();

        String par = wd+File.separator+"ids.essync";
        try
        {
            String lp = f.getCanonicalPath();
            synchronized(criticalSection)
            {
                boolean exists = false;
                try
                {
                    exists = FileUtility.exists(par);
                } catch (SecurityException se)
                {
                    throw se;
                }
                if (par.equals(lastlocalidslocation) == false)
                {
                    //need to load a file
                    lastlocalidslocation = par;
                    localids = new HashMap();
                    if (exists == true)
                    {
                        byte[] bs = FileUtility.read(par);

                        SyncItem [] cp = (SyncItem [])
                            (SyncItem[])com.brivolor.io.xml.XMLUtility.decode(bs);
                        if (cp != null)
                        for (int x=0;x<cp.length;x++)
                        {
                            localids.put(cp[x].getFileName(), cp[x]);
                            String oldmd5 = cp[x].getMD5Sum();
                            if (oldmd5 != null && oldmd5.length() > 0)
                                localids.put(oldmd5, cp[x]);
                        }
                    }
                }
                if (par.equals(lastlocalidslocation))
                {
                    SyncItem cv = (SyncItem)localids.get(lp);
                    if (cv == null)
                    {
                        String conv = new String(lp.getBytes("UTF-8"));
                        cv = (SyncItem)localids.get(conv);
                    }
                    if (cv == null || cv.getId().equals(fileId) == false)
                    {
                        SyncItem [] cp = new SyncItem[localids.size()+1];

                        Set keys = localids.keySet();
                        String [] ks = (String[])keys.toArray(new String[0]);
                        for (int y=0;y<ks.length;y++)
                        {
                            SyncItem old = (SyncItem)localids.get(ks[y]);
                            cp[y] = old;
                        }

                        cp[cp.length-1] = new SyncItem(lp, fileId, 
                            String.valueOf(f.lastModified()), f.length());

                        localids.put(lp,cp[cp.length-1]);
                        String oldmd5 = cp[cp.length-1].getMD5Sum();
                        if (oldmd5 == null || oldmd5.length() <= 0)
                        {
                            try
                            {
                                java.io.FileInputStream fis = new java.io.FileInputStream(f);
                                java.io.BufferedInputStream bs = new java.io.BufferedInputStream(fis);
                                try
                                {
                                     oldmd5 = com.brivolor.data.MD5SumUtility.getSum(bs);
                                     cp[cp.length-1].setMD5Sum(oldmd5);
                                } finally
                                {
                                    try {bs.close();} catch (ThreadDeath tdd) {throw tdd;} 
                                        catch (Throwable t) {}
                                    try {fis.close();} catch (ThreadDeath tdd) {throw tdd;} 
                                        catch (Throwable t) {}
                                }
                            } catch (Exception ioe)
                            {
                                throw new DataResourceException(ioe.getMessage(), ioe);
                            }
                        }
                        if (oldmd5 != null && oldmd5.length() > 0)
                            localids.put(oldmd5,cp[cp.length-1]);

                        SyncItem [] cloned = (SyncItem [])
                            (SyncItem[])com.brivolor.io.SerialUtility.copy(cp);

                        if (cloned != null)
                        for (int z=0;z<cloned.length;z++)
                        {
                            String fn = cloned[z].getFileName();
                            fn = XMLUtility.encodeString(fn);
                            cloned[z].setFileName(fn);
                        }
                        String res = XMLUtility.encodeUnicodeUTF8(cloned);
                        int count = 0;
                        //retry while access to the file is denied
                        while (true)
                        {
                            try
                            {
                                FileUtility.write(par,res.getBytes("UTF-8"));
                                break;
                            } catch (java.io.FileNotFoundException ioe)
                            {
                                String m = ioe.getMessage();
                                if (m == null || m.toLowerCase().indexOf("access is denied") < 0)
                                    throw ioe;
                                else
                                {
                                    count++;
                                    if (count < 10)
                                    {
                                        try
                                        {
                                            Thread.sleep(500);
                                        } catch (ThreadDeath tdd){throw tdd;}
                                            catch (Exception ex) {}
                                    }
                                    else
                                        break;
                                }
                            }
                        }
                    }
                    else
                    {
                        SyncItem [] cp = new SyncItem[localids.size()];
                        //the element exists
                        //verify that the last modified and size match

                        String om = cv.getLastModified();

                        String newm = String.valueOf(f.lastModified());
                        boolean update = false;
                        if (om != null && newm != null && newm.equals(om) == false)
                            update = true;
                        else
                        {
                            long oldsize = cv.getSize();
                            long newsize = f.length();
                            if (oldsize != newsize)
                                update = true;
                        }
                        
                        if (update == true)
                        {
                            cv.setLastModified(newm);
                            cv.setSize(f.length());
                            //we need to verify the md5 sum
                            try
                            {
                                java.io.FileInputStream fis = new java.io.FileInputStream(f);
                                java.io.BufferedInputStream bs = new java.io.BufferedInputStream(fis);
                                try
                                {
                                    String newmd5 = com.brivolor.data.MD5SumUtility.getSum(bs);
                                    cv.setMD5Sum(newmd5);
                                } finally
                                {
                                    try {bs.close();} catch (ThreadDeath tdd) {throw tdd;} 
                                        catch (Throwable t) {}
                                    try {fis.close();} catch (ThreadDeath tdd) {throw tdd;} 
                                        catch (Throwable t) {}
                                }
                            } catch (Exception ioe)
                            {
                                DataResourceException dr = new DataResourceException("Could not determine the MD5 sum for '"+
                                    f.getCanonicalPath()+"'.  Continuing...",ioe);
                                log(dr, "Error");
                            }
                            //force the rewrite of the item
                            Set keys = localids.keySet();
                            String [] ks = (String[])keys.toArray(new String[0]);
                            for (int y=0;y<ks.length;y++)
                            {
                                SyncItem old = (SyncItem)localids.get(ks[y]);
                                cp[y] = old;
                            }

                            SyncItem [] cloned = (SyncItem [])
                                (SyncItem[])com.brivolor.io.SerialUtility.copy(cp);

                            if (cloned != null)
                            for (int z=0;z<cloned.length;z++)
                            {
                                String fn = cloned[z].getFileName();
                                fn = XMLUtility.encodeString(fn);
                                cloned[z].setFileName(fn);
                            }
                            String res = XMLUtility.encodeUnicodeUTF8(cloned);
                            FileUtility.write(par,res.getBytes("UTF-8"));
                        }
                    }
                }
            }
            return fileId;
        } catch (java.io.IOException ioe)
        {
            throw new DataResourceException(ioe.getMessage(),ioe);
        }
    }

    private String getLocalFileIdFromGlobalCache(RemoteStorageEngine re, File f, 
        boolean checkRemoteLastModified, TimestampValue cacheTS, LongValue cacheSize)
        throws DataResourceException
    {
        String wd = getWorkingDirectory();

        String par = wd+File.separator+"ids.essync";
        return getLocalFileIdFromCacheFile(re,f,checkRemoteLastModified,
            cacheTS,cacheSize,par);
    }

    private String getLocalFileIdFromCacheFile(RemoteStorageEngine re, File f, 
        boolean checkRemoteLastModified, TimestampValue cacheTS, LongValue cacheSize,
        String file) throws DataResourceException
    {
        String par = file;
        String fileId = null;
        synchronized(criticalSection)
        {
            try
            {
                if (par.equals(lastlocalidslocation) == false)
                {
                    boolean exists = FileUtility.exists(par);
                    if (exists == true)
                    {
                        lastlocalidslocation = par;
                        localids = new HashMap();

                        byte[] bs = FileUtility.read(par);
                        SyncItem [] cp = (SyncItem [])
                            (SyncItem[])com.brivolor.io.xml.XMLUtility.decode(bs);
                        if (cp != null)
                        for (int x=0;x<cp.length;x++)
                        {
                            String cpfn = cp[x].getFileName();
                            try
                            {
                                cpfn = XMLUtility.decodeString(cpfn);
                                cp[x].setFileName(cpfn);
                            } catch (Exception ex) {}
                            localids.put(cpfn, cp[x]);
                            String oldmd5 = cp[x].getMD5Sum();
                            if (oldmd5 != null && oldmd5.length() > 0)
                                localids.put(oldmd5, cp[x]);
                        }
                    }
                }
                if (par.equals(lastlocalidslocation))
                {
                    String conpath = f.getCanonicalPath();
                    SyncItem si = (SyncItem)localids.get(conpath);
                    if (si == null)
                    {
                        String conv = new String(conpath.getBytes("UTF-8"));
                        si = (SyncItem)localids.get(conv);
                    }

                if (si != null)
                {
                    fileId = si.getId();
                    if (si.getLastModified() != null)
                    {
                        cacheTS.setValue(new java.sql.Timestamp(
                            Long.parseLong(si.getLastModified())));
                        cacheSize.setValue(si.getSize());
                    }
                }
                }
            } catch (java.io.IOException ioe)
            {
                throw new DataResourceException(ioe.getMessage(),ioe);
            }
        }
        if (fileId != null && checkRemoteLastModified == true)
        {
            TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
            if (tv == null)
            {
                fileId = null;
                cacheTS.setValue(new java.sql.Timestamp(0));
                cacheSize.setValue(0);
            }
        }
        return fileId;
    }

    private SyncItem doesMD5Exist(RemoteStorageEngine re, File f, 
        boolean checkRemoteLastModified, TimestampValue cacheTS, LongValue cacheSize,
        String md5) throws DataResourceException
    {
        String wd = getWorkingDirectory();

        String par = wd+File.separator+"ids.essync";
        return doesMD5Exist(re,f,checkRemoteLastModified,
            cacheTS,cacheSize,md5,par);
    }

    private SyncItem doesMD5Exist(RemoteStorageEngine re, File f, 
            boolean checkRemoteLastModified, TimestampValue cacheTS, LongValue cacheSize,
            String md5, String file) throws DataResourceException
    {
        String par = file;
        synchronized(criticalSection)
        {
            try
            {
                if (par.equals(lastlocalidslocation) == false)
                {
                    boolean exists = FileUtility.exists(par);
                    if (exists == true)
                    {
                        lastlocalidslocation = par;
                        localids = new HashMap();

                        byte[] bs = FileUtility.read(par);

                        SyncItem [] cp = (SyncItem [])
                            (SyncItem[])com.brivolor.io.xml.XMLUtility.decode(bs);
                        if (cp != null)
                        for (int x=0;x<cp.length;x++)
                        {
                            String cpfn = cp[x].getFileName();
                            try
                            {
                                cpfn = XMLUtility.decodeString(cpfn);
                                cp[x].setFileName(cpfn);
                            } catch (Exception ex) {}
                            localids.put(cpfn, cp[x]);
                            String oldmd5 = cp[x].getMD5Sum();
                            if (oldmd5 != null && oldmd5.length() > 0)
                                localids.put(oldmd5, cp[x]);
                        }
                    }
                }
                if (par.equals(lastlocalidslocation))
                {
                    SyncItem si = (SyncItem)localids.get(md5);

                return si;
                }
            } catch (java.io.IOException ioe)
            {
                throw new DataResourceException(ioe.getMessage(),ioe);
            }
        }
        return null;
    }

    private String getLocalFileId(RemoteStorageEngine re, File f, 
        boolean checkRemoteLastModified, TimestampValue cacheTS, LongValue cacheSize)
        throws DataResourceException
    {
        //check the global cache
        String fileId = null;

        fileId = getLocalFileIdFromGlobalCache(re,f,checkRemoteLastModified,cacheTS,cacheSize);
        if (fileId != null) 
            return fileId;

        String par = f.getParent()+File.separator+"ids.essync";
        synchronized(criticalSection)
        {
        fileId = getLocalFileIdFromCacheFile(re,f,checkRemoteLastModified,
            cacheTS,cacheSize,par);
        }

        if (fileId != null)
        {
            removeLocalFileId(f,fileId,par);
            //now push to the global cache
            putLocalFileId(f,fileId);
        }
        return fileId;
    }
    
    private boolean checkForFileSynchronizePush(HashMap hm, 
        RemoteStorageEngine re, FileSystemStorageSyncSourceItem item,
        String fullpath, File f, String startTag, IntValue counter)
        throws DataResourceException
    {
        if (isAvailable() == false)
            return false;
        pauseCheck();
        boolean found = false;
        HierarchyObject foundFile = null;
        HierarchyFolder fold = null;
        
        if (ignoreFile(item,f) == true)
            return false;

        TimestampValue cacheTS = new TimestampValue();
        long localCacheLastModified = 0;
        LongValue cacheSize = new LongValue(0);
        long localCacheSize = 0;
        
        String oldFileId = getLocalFileId(re,f,true,cacheTS,cacheSize);
        if (oldFileId != null)
        {
            //we had an old id and it's at this current location
            foundFile = new HierarchyFile(new GUIDId(oldFileId));
            found = true;
        }
        else
        {
            //get the remote folder for further use
            {
                String rf = item.getRemoteFolder();
                if (rf != null)
                    rf = StringValue.expandString(rf,true,null,null);
                fold = re.getRemoteFolder(rf);
            }
        }
        if (fold == null && found == false)
        {
            String rf = item.getRemoteFolder();
            if (rf != null)
                rf = StringValue.expandString(rf,true,null,null);
            throw new DataResourceException("There is no remote folder '"+
                rf+"'");
        }
        //search the folder for a file of the same name
        if (found == false)
        {
                foundFile = re.getRemoteMostRecentFileChildByName(
                    fold.getId().toString(),f.getName());
            if (foundFile != null)
            {
                found = true;
            }
        }
        if (isAvailable() == false)
            return false;
        pauseCheck();

        if (found == false)
        {
            //create a new file in the remote store
            boolean skip = false;

            if (item.getConfirmFileSystemCapture() == true)
            {
                skip = promptForSave(fullpath);
            }

            if (skip == true)
                return false;
            
            {
            String folderType = item.getFolderType();
            if (folderType != null)
                folderType = StringValue.expandString(folderType,true,null,null);
            HierarchyFolderType hft = re.getRemoteFolderType(folderType);
            if (hft == null)
                throw new DataResourceException("There is no folder type '"+
                    folderType+"'");
            HierarchyFolder [] roots = re.getRemoteRootFolders();
            if (roots != null && roots.length > 0)
            {
                String rootId = null;
                rootId = roots[0].getId().toString();
                String rf = item.getRemoteFolder();
                if (rf != null)
                    rf = StringValue.expandString(rf,true,null,null);
                String folderId = re.saveNewFolder(
                    rf,rootId,hft.getId().toString());
                if (isAvailable() == false)
                    return false;
                pauseCheck();
                fold = re.getRemoteFolder(folderId);

                //create the file
                String fileId = pushLocalFile(re,f,folderId,startTag,counter,item);
                if (fileId == null)
                    return false;
                return true;
            } else
                throw new DataResourceException("No root folders could be found.");
            }
        }
        //push the local file if it is newer than, or differs from, the remote one
        String folderId = null;
        if (fold != null)
            folderId = fold.getId().toString();
        if (item.getSynchronizeUpdatesByDate() == true)
        {
            return pushIfLocalNewer(re,item,folderId,f,foundFile.getId().toString(),true,startTag,
                counter,true,0,0);
        }
        else
        {
            return pushIfLocalDifferent(re,item,folderId,f,foundFile.getId().toString(),
                     true,startTag,counter);
        }
    }
}
