package com.brivolor.nativeos.windows;

/**
 * Operating system helpers.
 */
public class WindowsUtility
{
    /**
     * @return The temp directory of the system.
     */
    public static String getTempDirectory()
    {
        return System.getProperty("java.io.tmpdir");
    }
}
