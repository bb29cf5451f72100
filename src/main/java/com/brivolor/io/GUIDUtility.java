package com.brivolor.io;

import java.util.UUID;

/**
 * Generates globally unique ids.
 */
public class GUIDUtility
{
    /**
     * @return A new 36-character GUID.
     */
    public static String generateGUIDString()
    {
        return UUID.randomUUID().toString().toUpperCase();
    }
}
