package com.brivolor.storage;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;

/**
 * Told of each file that FileEngine.findFiles finds.
 */
public interface FileListener
{
    /**
     * @param parentDirectory The directory the file is in.
     * @param fileName The full path of the file.
     * @throws VetoException to stop the search.
     */
    void fileFound(String parentDirectory, String fileName) throws DataResourceException, VetoException;
}
