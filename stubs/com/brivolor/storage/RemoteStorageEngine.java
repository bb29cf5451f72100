/*
 * Stand-in for the remote ES storage server, which cannot be had here. It keeps the store in a
 * local folder named in its settings ([name].xml, RemoteStorageEngineInitializer): index.ser holds
 * the folders and files (GUID ids, names, parents, sizes, dates, MD5 sums, folder types), and each
 * file's content is the file [id] beside it. Every member the sync engine calls is answered from
 * that store.
 */
package com.brivolor.storage;

import com.brivolor.data.GUIDId;
import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyFolderType;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.security.EncryptionUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

/**
 * Keeps a folder and file tree in a map of serializable Entry records keyed by GUID id; index.ser
 * holds that map, and each file's content sits beside it in the store folder as a file named by
 * its id. initializeCallback must run before any other member, because it sets the store folder,
 * loads or creates the map, and picks as root the folder that has no parent. The synchronized
 * members share that map. Each member that adds, renames or deletes entries writes the whole map
 * back through save, which writes a temporary file and then moves it over index.ser. Children are
 * sorted by name, and names are matched ignoring case.
 */
public class RemoteStorageEngine extends DistributedEngine
{
    /**
     * A folder or file of the store.
     */
    static class Entry implements Serializable
    {
        static final long serialVersionUID = 1L;
        String id;
        String name;
        String parentId;
        boolean folder;
        String folderTypeId;
        long size;
        long created;
        long modified;
        String md5;
        boolean encrypted;
    }

    private HashMap entries;
    private String rootId;
    private File store;

    public RemoteStorageEngine(String name) throws InitializeException
    {
        super(name);
    }

    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
    {
        return new RemoteStorageEngineInitializer(name);
    }

    /**
     * Opens the store, creating it with an empty root folder the first time.
     */
    protected void initializeCallback() throws InitializeException
    {
        String dir = ((RemoteStorageEngineInitializer) getProperties()).getStoreDirectory();
        store = ((dir == null) || (dir.length() == 0)) ? new File(getWorkingDirectory(), "store") : new File(dir);
        File index = new File(store, "index.ser");
        try
        {
            FileUtility.createDirectory(store);
            if (index.exists())
            {
                java.io.ObjectInputStream in = new java.io.ObjectInputStream(new FileInputStream(index));
                try
                {
                    entries = (HashMap) in.readObject();
                }
                finally
                {
                    in.close();
                }
            }
            else
            {
                entries = new HashMap();
                Entry root = new Entry();
                root.id = GUIDUtility.generateGUIDString();
                root.name = "Root";
                root.folder = true;
                root.created = root.modified = System.currentTimeMillis();
                entries.put(root.id, root);
                save();
            }
        }
        catch (IOException | ClassNotFoundException | DataResourceException e)
        {
            throw new InitializeException("The store of '" + getName() + "' cannot be opened: " + e.getMessage(), e);
        }
        for (Iterator it = entries.values().iterator(); it.hasNext();)
        {
            Entry e = (Entry) it.next();
            if (e.folder && (e.parentId == null))
                rootId = e.id;
        }
    }

    private void save() throws DataResourceException
    {
        try
        {
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            java.io.ObjectOutputStream oo = new java.io.ObjectOutputStream(bo);
            try
            {
                oo.writeObject(entries);
            }
            finally
            {
                oo.close();
            }
            File tmp = new File(store, "index.ser.tmp");
            FileUtility.write(tmp, bo.toByteArray());
            FileUtility.move(tmp, new File(store, "index.ser"), true);
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("The store of '" + getName() + "' cannot be saved: " + ioe.getMessage(), ioe);
        }
    }

    private Entry entry(String id)
    {
        return (id == null) ? null : (Entry) entries.get(id);
    }

    private Entry file(String fileId) throws DataResourceException
    {
        Entry e = entry(fileId);
        if ((e == null) || e.folder)
            throw new DataResourceException("The file with id '" + fileId + "' cannot be found.");
        return e;
    }

    private ArrayList children(String folderId)
    {
        ArrayList al = new ArrayList();
        for (Iterator it = entries.values().iterator(); it.hasNext();)
        {
            Entry e = (Entry) it.next();
            if ((e.parentId != null) && e.parentId.equals(folderId))
                al.add(e);
        }
        al.sort(new Comparator()
        {
            public int compare(Object a, Object b)
            {
                return ((Entry) a).name.compareToIgnoreCase(((Entry) b).name);
            }
        });
        return al;
    }

    private HierarchyObject object(Entry e)
    {
        if (e.folder)
            return new HierarchyFolder(new GUIDId(e.id), e.name);
        return new HierarchyFile(new GUIDId(e.id), e.name, new Timestamp(e.created).toString(), new Timestamp(e.modified).toString());
    }

    /**
     * @param folderIdOrPath A folder id, or a path of folder names under the root folder.
     * @throws DataResourceException when there is no such folder.
     */
    public synchronized HierarchyFolder getRemoteFolder(String folderIdOrPath) throws DataResourceException
    {
        Entry e = entry(folderIdOrPath);
        if (e == null)
            e = folderByPath(folderIdOrPath);
        if ((e == null) || !e.folder)
            throw new DataResourceException("'" + folderIdOrPath + "' is not a folder or cannot be found.");
        return (HierarchyFolder) object(e);
    }

    private Entry folderByPath(String path)
    {
        if (path == null)
            return null;
        Entry cur = entry(rootId);
        String[] parts = path.split("[/\\\\]+");
        for (int i = 0; (cur != null) && (i < parts.length); i++)
        {
            if (parts[i].length() == 0)
                continue;
            Entry next = null;
            ArrayList al = children(cur.id);
            for (int j = 0; j < al.size(); j++)
            {
                Entry c = (Entry) al.get(j);
                if (c.folder && c.name.equalsIgnoreCase(parts[i]))
                    next = c;
            }
            cur = next;
        }
        return cur;
    }

    public synchronized HierarchyObject[] getRemoteFolderChildren(String folderId) throws DataResourceException
    {
        ArrayList al = children(folderId);
        HierarchyObject[] res = new HierarchyObject[al.size()];
        for (int i = 0; i < res.length; i++)
            res[i] = object((Entry) al.get(i));
        return res;
    }

    private HierarchyObject mostRecentChild(String folderId, String name, boolean folder)
    {
        Entry best = null;
        ArrayList al = children(folderId);
        for (int i = 0; i < al.size(); i++)
        {
            Entry c = (Entry) al.get(i);
            if ((c.folder == folder) && c.name.equalsIgnoreCase(name) && ((best == null) || (c.modified > best.modified)))
                best = c;
        }
        return (best == null) ? null : object(best);
    }

    /**
     * @return The newest file of that name, ignoring case, in the folder, or null.
     */
    public synchronized HierarchyObject getRemoteMostRecentFileChildByName(String folderId, String name) throws DataResourceException
    {
        return mostRecentChild(folderId, name, false);
    }

    /**
     * @return The newest folder of that name, ignoring case, in the folder, or null.
     */
    public synchronized HierarchyObject getRemoteMostRecentFolderChildByName(String folderId, String name) throws DataResourceException
    {
        return mostRecentChild(folderId, name, true);
    }

    public synchronized HierarchyFile getRemoteFile(String fileId) throws DataResourceException
    {
        return (HierarchyFile) object(file(fileId));
    }

    /**
     * @return The id of a file with this MD5 sum, or null.
     */
    public synchronized String getRemoteFileIdByByteHash(String md5) throws DataResourceException
    {
        for (Iterator it = entries.values().iterator(); it.hasNext();)
        {
            Entry e = (Entry) it.next();
            if (!e.folder && (e.md5 != null) && e.md5.equalsIgnoreCase(md5))
                return e.id;
        }
        return null;
    }

    /**
     * @return The folder type of that name, ignoring case, or null.
     */
    public HierarchyFolderType getRemoteFolderType(String folderTypeName) throws DataResourceException
    {
        String[] types = ((RemoteStorageEngineInitializer) getProperties()).getFolderTypes();
        for (int i = 0; (types != null) && (folderTypeName != null) && (i < types.length); i++)
        {
            if (types[i].equalsIgnoreCase(folderTypeName))
                return new HierarchyFolderType(new GUIDId(typeId(types[i])), types[i]);
        }
        return null;
    }

    private static String typeId(String typeName)
    {
        return UUID.nameUUIDFromBytes(typeName.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }

    public synchronized HierarchyFolder[] getRemoteRootFolders() throws DataResourceException
    {
        return new HierarchyFolder[] { (HierarchyFolder) object(entry(rootId)) };
    }

    /**
     * Creates a folder; a name holding separators creates each folder of that path that is missing.
     * @return The id of the (last) folder.
     */
    public synchronized String saveNewFolder(String name, String parentFolderId, String folderTypeId) throws DataResourceException
    {
        Entry parent = entry(parentFolderId);
        if ((parent == null) || !parent.folder)
            throw new DataResourceException("'" + parentFolderId + "' is not a folder or cannot be found.");
        String[] parts = name.split("[/\\\\]+");
        for (int i = 0; i < parts.length; i++)
        {
            if (parts[i].length() == 0)
                continue;
            HierarchyObject ho = mostRecentChild(parent.id, parts[i], true);
            if ((ho != null) && (i < parts.length - 1))
            {
                parent = entry(ho.getId().toString());
                continue;
            }
            Entry e = new Entry();
            e.id = GUIDUtility.generateGUIDString();
            e.name = parts[i];
            e.parentId = parent.id;
            e.folder = true;
            e.folderTypeId = folderTypeId;
            e.created = e.modified = System.currentTimeMillis();
            entries.put(e.id, e);
            parent = e;
        }
        save();
        return parent.id;
    }

    /**
     * Uploads a new file into a folder.
     * @return The id of the new file.
     */
    public synchronized String streamSaveNewFile(String folderId, Object owner, String name, String localPath, boolean checkedOut, Object properties, boolean compression) throws DataResourceException
    {
        Entry parent = entry(folderId);
        if ((parent == null) || !parent.folder)
            throw new DataResourceException("'" + folderId + "' is not a folder or cannot be found.");
        Entry e = new Entry();
        e.id = GUIDUtility.generateGUIDString();
        e.name = name;
        e.parentId = folderId;
        e.created = System.currentTimeMillis();
        store(e, localPath);
        entries.put(e.id, e);
        save();
        return e.id;
    }

    /**
     * Uploads new content for an existing file.
     * @throws DataResourceException when the file no longer exists.
     */
    public synchronized void streamSaveFile(String fileId, String name, String localPath, boolean compression) throws DataResourceException
    {
        Entry e = entry(fileId);
        if ((e == null) || e.folder)
            throw new DataResourceException("A file is needed in order to save the bytes.  The store could not obtain file '" + fileId + "'.");
        e.name = name;
        store(e, localPath);
        save();
    }

    private void store(Entry e, String localPath) throws DataResourceException
    {
        File src = new File(localPath);
        try
        {
            InputStream in = new FileInputStream(src);
            try
            {
                FileUtility.copy(src, new File(store, e.id));
                e.md5 = MD5SumUtility.getSum(in);
                e.size = src.length();
                e.encrypted = EncryptionUtility.isESEncrypted(src);
                e.modified = System.currentTimeMillis();
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("'" + localPath + "' cannot be uploaded: " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Downloads the content of a file into the target file, creating its folder when needed.
     */
    public synchronized void getRemoteFileBytesInPieces(File target, String fileId) throws DataResourceException
    {
        file(fileId);
        try
        {
            FileUtility.createDirectory(target.getAbsoluteFile().getParentFile());
            FileUtility.copy(new File(store, fileId), target);
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("The file with id '" + fileId + "' cannot be downloaded: " + ioe.getMessage(), ioe);
        }
    }

    /**
     * @return When the file was last uploaded, or null when it no longer exists.
     */
    public synchronized TimestampValue getRemoteFileLastModifiedDate(String fileId) throws DataResourceException
    {
        Entry e = entry(fileId);
        if ((e == null) || e.folder)
            return null;
        return new TimestampValue(new Timestamp(e.modified));
    }

    public synchronized long getRemoteFileSize(String fileId) throws DataResourceException
    {
        return file(fileId).size;
    }

    public synchronized boolean isEncrypted(String fileId) throws DataResourceException
    {
        return file(fileId).encrypted;
    }

    private void filesUnder(String folderId, boolean recursive, ArrayList result)
    {
        ArrayList al = children(folderId);
        for (int i = 0; i < al.size(); i++)
        {
            Entry c = (Entry) al.get(i);
            if (!c.folder)
                result.add(c);
            else if (recursive)
                filesUnder(c.id, true, result);
        }
    }

    /**
     * @return Pairs of a file id and its modification time in milliseconds, for the files of the
     * folder changed after the time.
     */
    public synchronized String[] getRemoteFileIdsAndDatesModifiedAfter(String folderId, Timestamp after, boolean recursive) throws DataResourceException
    {
        ArrayList files = new ArrayList();
        filesUnder(folderId, recursive, files);
        ArrayList res = new ArrayList();
        for (int i = 0; i < files.size(); i++)
        {
            Entry e = (Entry) files.get(i);
            if ((after == null) || (e.modified > after.getTime()))
            {
                res.add(e.id);
                res.add(String.valueOf(e.modified));
            }
        }
        return (String[]) res.toArray(new String[res.size()]);
    }

    /**
     * @return The ids of the files of the folder that are not in the comma separated list, changed
     * after the time; a null time puts no limit.
     */
    public synchronized String[] getRemoteMissingFileIdsModifiedAfter(String folderId, String commaSeparatedIds, Timestamp after, boolean recursive) throws DataResourceException
    {
        HashSet known = new HashSet(Arrays.asList((commaSeparatedIds == null) ? new String[0] : commaSeparatedIds.split(",")));
        ArrayList files = new ArrayList();
        filesUnder(folderId, recursive, files);
        ArrayList res = new ArrayList();
        for (int i = 0; i < files.size(); i++)
        {
            Entry e = (Entry) files.get(i);
            if (!known.contains(e.id) && ((after == null) || (e.modified > after.getTime())))
                res.add(e.id);
        }
        return (String[]) res.toArray(new String[res.size()]);
    }

    /**
     * @return The path of the folder that holds the file, such as "/Docs/sub"; the root folder is left out.
     */
    public synchronized String getRemoteFilePath(String fileId) throws DataResourceException
    {
        String path = "";
        for (Entry e = entry(file(fileId).parentId); (e != null) && (e.parentId != null); e = entry(e.parentId))
            path = "/" + e.name + path;
        return path;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public synchronized void deleteRemoteObject(String id) throws DataResourceException
    {
        Entry e = entry(id);
        if (e == null)
            throw new DataResourceException("The object with id '" + id + "' cannot be found.");
        remove(e);
        save();
    }

    private void remove(Entry e)
    {
        if (e.folder)
        {
            ArrayList al = children(e.id);
            for (int i = 0; i < al.size(); i++)
                remove((Entry) al.get(i));
        }
        else
            new File(store, e.id).delete();
        entries.remove(e.id);
    }

    /**
     * @return The text with its %variables% expanded.
     */
    public String getRemoteExpandedString(String value, String separator) throws DataResourceException
    {
        return StringValue.expandString(value, true, null, null);
    }

    /**
     * Logs a message meant for the administrators.
     */
    public void sendSystemMessage(String subject, String message) throws DataResourceException
    {
        log("System message '" + subject + "': " + message, "warning");
    }
}
