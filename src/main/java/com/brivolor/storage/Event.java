package com.brivolor.storage;

import com.brivolor.data.EmptyId;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.VetoException;
import com.brivolor.hierarchy.HierarchyActionEvent;
import com.brivolor.hierarchy.HierarchyObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * An event that a storage engine runs on its hierarchy actions, with its settings kept as the
 * bytes of a serialized settings object.
 */
public abstract class Event
{
    private byte[] settings = null;

    /**
     * @return The settings of a new event of this kind.
     */
    public abstract byte[] getEmptySettings() throws DataResourceException;

    /**
     * Checks, and may change, the settings before they are saved.
     */
    public abstract byte[] updateSettingsBeforeSave(StorageEngine se, byte[] settings) throws DataResourceException;

    /**
     * @return Whether the event applies to the source, an object or an action name.
     */
    public abstract boolean isSupported(StorageEngine se, Object source);

    /**
     * Runs the event.
     * @return The result, such as a message.
     */
    public abstract Object execute(StorageEngine se, HierarchyActionEvent act, String action, String event, boolean before,
        Object source, Object oldSource, Object[] previousResults, ArrayList previousEvents)
        throws DataResourceException, FriendlyException, VetoException;

    public byte[] getSettings()
    {
        return settings;
    }

    public void setSettings(byte[] value)
    {
        settings = value;
    }

    /**
     * @return The object serialized as bytes.
     */
    public static byte[] getSettingsFromObject(Object settings) throws DataResourceException
    {
        try
        {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(bo);
            try
            {
                oo.writeObject(settings);
            }
            finally
            {
                oo.close();
            }
            return bo.toByteArray();
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("The event settings could not be written: " + ioe.getMessage(), ioe);
        }
    }

    /**
     * @return The object read back from the bytes of getSettingsFromObject.
     */
    public static Object getObjectFromSettings(byte[] settings) throws DataResourceException
    {
        try
        {
            ObjectInputStream oi = new ObjectInputStream(new ByteArrayInputStream(settings));
            try
            {
                return oi.readObject();
            }
            finally
            {
                oi.close();
            }
        }
        catch (IOException | ClassNotFoundException | RuntimeException e)
        {
            throw new DataResourceException("The event settings could not be read: " + e.getMessage(), e);
        }
    }

    /**
     * @return true when the source is a hierarchy object that has not been saved yet: its id is an EmptyId.
     */
    public static boolean isNewObject(Object source)
    {
        return (source instanceof HierarchyObject) && (((HierarchyObject) source).getId() instanceof EmptyId);
    }
}
