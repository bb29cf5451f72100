/*
 * Settings of the RemoteStorageEngine stand-in (see there): the local folder that holds the store
 * and the names of the folder types it offers.
 */
package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

public class RemoteStorageEngineInitializer extends DistributedEngineInitializer
{
    static final long serialVersionUID = 1L;

    private String storeDirectory = null;
    private String[] folderTypes = new String[] { "Folder" };

    public RemoteStorageEngineInitializer()
    {
        super();
    }

    public RemoteStorageEngineInitializer(String name)
    {
        super(name);
    }

    /**
     * @return The folder that holds the store; null or empty for [working directory]/store.
     */
    public String getStoreDirectory()
    {
        return storeDirectory;
    }

    public void setStoreDirectory(String value)
    {
        storeDirectory = value;
    }

    public String[] getFolderTypes()
    {
        return folderTypes;
    }

    public void setFolderTypes(String[] values)
    {
        folderTypes = values;
    }
}
