package com.brivolor.engine;

import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.Log;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.LicenseEngine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A named service of the process. Built by name, it reads its EngineInitializer from
 * [XML directory]/[name].xml, or saves the default one there, registers itself in the
 * EngineRegistry and runs initializeCallback.
 */
public class Engine
{
    private String name = null;
    private EngineInitializer properties = null;
    private boolean available = false;
    private String[] logLevels = new String[] { "error", "warning", "info" };

    public Engine()
    {
    }

    public Engine(String name) throws InitializeException
    {
        initialize(name, null);
    }

    /**
     * @param xmlString The initializer encoded as XML.
     */
    public Engine(String name, String xmlString) throws InitializeException
    {
        try
        {
            initialize(name, (EngineInitializer) XMLUtility.decode(xmlString.getBytes(StandardCharsets.UTF_8)));
        }
        catch (DataResourceException dre)
        {
            throw new InitializeException(dre.getMessage(), dre);
        }
    }

    public Engine(String name, EngineInitializer initializer) throws InitializeException
    {
        initialize(name, initializer);
    }

    private void initialize(String name, EngineInitializer initializer) throws InitializeException
    {
        this.name = name;
        if ((getLicenseName() != null) && !LicenseEngine.hasAutoLicense(name))
            throw new InitializeException("'" + name + "' is not licensed to run '" + getLicenseName() + "'.", null);
        try
        {
            File xml = XMLEngine.getEngineXMLFile(name);
            if (initializer == null && xml.exists())
                initializer = (EngineInitializer) XMLUtility.decode(FileUtility.read(xml));
            if (initializer == null)
            {
                properties = getDefaultEngineInitializer(name);
                saveProperties();
            }
            else
                properties = initializer;
        }
        catch (IOException | DataResourceException | ClassCastException e)
        {
            throw new InitializeException("The settings of '" + name + "' could not be read: " + e.getMessage(), e);
        }
        available = true;
        EngineRegistry.register(this);
        initializeCallback();
    }

    /**
     * @return The default initializer for an engine of this class with this engine's name.
     */
    public EngineInitializer getDefaultEngineInitializer() throws InitializeException
    {
        return getDefaultEngineInitializer(name);
    }

    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
    {
        return new EngineInitializer(name);
    }

    protected void initializeCallback() throws InitializeException
    {
    }

    protected void reinitializePropertiesCallback(EngineInitializer oldInitializer) throws DataResourceException
    {
    }

    protected void shutDownCallback() throws DataResourceException
    {
    }

    /**
     * @return The name of the licence this engine needs, or null when it needs none.
     */
    public String getLicenseName()
    {
        return null;
    }

    public String getName()
    {
        return name;
    }

    public EngineInitializer getProperties()
    {
        return properties;
    }

    /**
     * Replaces the settings, then runs reinitializePropertiesCallback with the old ones.
     */
    public void setProperties(EngineInitializer value) throws DataResourceException
    {
        EngineInitializer old = properties;
        properties = value;
        reinitializePropertiesCallback(old);
    }

    /**
     * Writes the settings to [XML directory]/[name].xml.
     */
    public void saveProperties() throws DataResourceException
    {
        try
        {
            File xml = XMLEngine.getEngineXMLFile(name);
            FileUtility.createDirectory(xml.getParentFile());
            FileUtility.write(xml, XMLUtility.encode(properties).getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("The settings of '" + name + "' could not be saved: " + ioe.getMessage(), ioe);
        }
    }

    /**
     * @return [XML directory]/[name], the same folder for every process that starts this engine name.
     */
    public String getWorkingDirectory()
    {
        File f = new File(XMLEngine.getXMLDirectory(), name).getAbsoluteFile();
        f.mkdirs();
        return f.getPath();
    }

    /**
     * @return false once the engine is shut down.
     */
    public boolean isAvailable()
    {
        return available;
    }

    /**
     * Stops the engine: it is no longer available or registered, and shutDownCallback runs.
     */
    public void shutDown() throws DataResourceException
    {
        available = false;
        EngineRegistry.unregister(this);
        shutDownCallback();
    }

    public String[] getLogLevels()
    {
        return logLevels;
    }

    public void setLogLevels(String[] values)
    {
        logLevels = values;
    }

    /**
     * Logs a text or a throwable when its level is one of the log levels, ignoring case.
     */
    public void log(Object value, String logLevel)
    {
        log(value, logLevel, null);
    }

    /**
     * @param detail Extra text appended to the entry, or null.
     */
    public void log(Object value, String logLevel, String detail)
    {
        String[] levels = logLevels;
        for (int i = 0; (levels != null) && (i < levels.length); i++)
        {
            if ((levels[i] != null) && levels[i].equalsIgnoreCase(logLevel))
            {
                log("[" + logLevel + "] " + name + ": " + text(value) + ((detail == null) ? "" : " (" + detail + ")"));
                return;
            }
        }
    }

    /**
     * Writes a text or a throwable to the process log.
     */
    public static void log(Object value)
    {
        Log.write(text(value));
    }

    private static String text(Object value)
    {
        if (value instanceof Throwable)
            return BaseException.getStringFromThrowable((Throwable) value);
        return String.valueOf(value);
    }
}
