package com.brivolor.io;

import java.io.InputStream;

/**
 * Reads a resource from the class path.
 */
public class ResourceReader
{
    private String resourcePath;

    public ResourceReader(String resourcePath)
    {
        this.resourcePath = resourcePath;
    }

    /**
     * @return The bytes of the resource, or null when it is absent or cannot be read.
     */
    public byte[] getBytes()
    {
        InputStream in = ResourceReader.class.getResourceAsStream(resourcePath);
        if (in == null)
            return null;
        try
        {
            try
            {
                return in.readAllBytes();
            }
            finally
            {
                in.close();
            }
        }
        catch (java.io.IOException ioe)
        {
            return null;
        }
    }
}
