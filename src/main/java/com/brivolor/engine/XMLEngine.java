package com.brivolor.engine;

import com.brivolor.io.FileUtility;

import java.io.File;

/**
 * Holds the XML directory: engine settings are kept there as [engine name].xml and logs under logs/.
 */
public class XMLEngine
{
    private static String xmlDirectory = FileUtility.getWorkingDirectory();

    public static String getXMLDirectory()
    {
        return xmlDirectory;
    }

    public static void setXMLDirectory(String value)
    {
        xmlDirectory = value;
    }

    /**
     * @return The full path name of the directory that holds the XML of the engine.
     */
    public static String getEngineXMLFullPathName(String engineName)
    {
        return getEngineXMLFile(engineName).getParentFile().getAbsolutePath();
    }

    static File getEngineXMLFile(String engineName)
    {
        return new File(xmlDirectory, engineName + ".xml").getAbsoluteFile();
    }
}
