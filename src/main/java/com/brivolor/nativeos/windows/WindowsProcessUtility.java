package com.brivolor.nativeos.windows;

import com.brivolor.exception.DataResourceException;
import com.brivolor.nativeos.NativeProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Finds and kills processes by the file name of their executable, ignoring case, with or
 * without ".exe"; it works through java.lang.ProcessHandle on any operating system.
 */
public class WindowsProcessUtility
{
    /**
     * @return A running process of that name, or null.
     */
    public static NativeProcess getProcess(String name)
    {
        ProcessHandle[] phs = matching(name);
        if (phs.length == 0)
            return null;
        return new NativeProcess(executableName(phs[0]));
    }

    /**
     * Kills every running process of that name.
     * @throws DataResourceException if one of them cannot be killed.
     */
    public static void killProcess(String name) throws DataResourceException
    {
        ProcessHandle[] phs = matching(name);
        for (int i = 0; i < phs.length; i++)
        {
            ProcessHandle ph = phs[i];
            if (!ph.destroyForcibly() && ph.isAlive())
                throw new DataResourceException("The process '" + name + "' (" + ph.pid() + ") cannot be killed.");
        }
    }

    private static ProcessHandle[] matching(String name)
    {
        String n = stripExe(name);
        ArrayList al = new ArrayList();
        Iterator it = ProcessHandle.allProcesses().iterator();
        while (it.hasNext())
        {
            ProcessHandle ph = (ProcessHandle) it.next();
            if (ph.isAlive() && n.equalsIgnoreCase(stripExe(executableName(ph))))
                al.add(ph);
        }
        return (ProcessHandle[]) al.toArray(new ProcessHandle[al.size()]);
    }

    private static String executableName(ProcessHandle ph)
    {
        return new File(ph.info().command().orElse("")).getName();
    }

    private static String stripExe(String name)
    {
        return name.toLowerCase().endsWith(".exe") ? name.substring(0, name.length() - 4) : name;
    }
}
