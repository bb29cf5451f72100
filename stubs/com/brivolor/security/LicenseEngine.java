/*
 * Stand-in for the maker's licence service, which cannot be had here. It holds no key and grants
 * no licence: the programs always run as demo, and an engine that needs a licence starts only
 * while the program that builds it holds an automatic licence for its name.
 */
package com.brivolor.security;

import java.util.HashSet;

public class LicenseEngine
{
    /** The product code of the running program. */
    public static String mp = null;
    /** The version of the running program. */
    public static String productVersion = null;

    private static HashSet autoLicenses = new HashSet();

    /**
     * Lets an engine of this name start while it is being built.
     */
    public static synchronized void addAutoLicense(String engineName)
    {
        autoLicenses.add(engineName);
    }

    public static synchronized void removeAutoLicense(String engineName)
    {
        autoLicenses.remove(engineName);
    }

    /**
     * @return true while an automatic licence is held for the engine name.
     */
    public static synchronized boolean hasAutoLicense(String engineName)
    {
        return autoLicenses.contains(engineName);
    }

    /**
     * @return Always true: no licence is granted here.
     */
    public static boolean isDemoLicensedStatic()
    {
        return true;
    }
}
