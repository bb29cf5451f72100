/*
 * Stand-in for the document storage server, which cannot be had here. It only does what the
 * events call: it expands the %variables% of a folder's name and keeps the folders it saves.
 */
package com.brivolor.storage;

import com.brivolor.data.StringValue;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFolder;

import java.util.HashMap;

public class StorageEngine
{
    private HashMap folders = new HashMap();

    /**
     * @return The folder, its name with its %variables% expanded.
     */
    public HierarchyFolder processDynamicName(HierarchyFolder folder) throws DataResourceException
    {
        folder.setName(StringValue.expandString(folder.getName(), true, null, null));
        return folder;
    }

    /**
     * Keeps the folder under its id.
     * @return The folder saved.
     */
    public HierarchyFolder saveFolder(HierarchyFolder folder) throws DataResourceException
    {
        folders.put(folder.getId().toString(), folder);
        return folder;
    }

    /**
     * @return The folder saved under the id, or null.
     */
    public HierarchyFolder getFolder(String id)
    {
        return (HierarchyFolder) folders.get(id);
    }
}
