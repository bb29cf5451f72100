/*
 * Makes a deep copy of an object by serializing it into an in-memory byte buffer and then reading
 * a new object graph back from those bytes.
 */
package com.brivolor.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization helpers.
 */
public class SerialUtility
{
    /**
     * @return A deep copy of a serializable object.
     * @throws IOException if the object cannot be serialized.
     */
    public static Object copy(Object value) throws IOException
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ObjectOutputStream oo = new ObjectOutputStream(bo);
        try
        {
            oo.writeObject(value);
        }
        finally
        {
            // Closing flushes the stream's buffered data, so it must happen before toByteArray
            // reads the buffer; without it the copy could be cut short.
            oo.close();
        }
        ObjectInputStream oi = new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray()));
        try
        {
            return oi.readObject();
        }
        catch (ClassNotFoundException cnfe)
        {
            // A class that cannot be found while reading is raised as IOException, so callers
            // handle only one exception type.
            throw new IOException(cnfe.getMessage(), cnfe);
        }
        finally
        {
            oi.close();
        }
    }
}
