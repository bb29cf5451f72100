package com.brivolor.nativeos.windows;

import com.brivolor.exception.DataResourceException;
import com.brivolor.nativeos.NativeProcess;

import java.io.File;
import java.util.Optional;
import java.util.stream.Stream;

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
        Optional first = matching(name).findFirst();
        if (!first.isPresent())
            return null;
        ProcessHandle ph = (ProcessHandle) first.get();
        return new NativeProcess(executableName(ph));
    }

    /**
     * Kills every running process of that name.
     * @throws DataResourceException if one of them cannot be killed.
     */
    public static void killProcess(String name) throws DataResourceException
    {
        Object[] phs = matching(name).toArray();
        for (int i = 0; i < phs.length; i++)
        {
            ProcessHandle ph = (ProcessHandle) phs[i];
            if (!ph.destroyForcibly() && ph.isAlive())
                throw new DataResourceException("The process '" + name + "' (" + ph.pid() + ") cannot be killed.");
        }
    }

    private static Stream matching(String name)
    {
        String n = stripExe(name);
        return ProcessHandle.allProcesses().filter(ph -> ph.isAlive() && n.equalsIgnoreCase(stripExe(executableName(ph))));
    }

    private static String executableName(ProcessHandle ph)
    {
        Optional cmd = ph.info().command();
        return cmd.isPresent() ? new File((String) cmd.get()).getName() : "";
    }

    private static String stripExe(String name)
    {
        return name.toLowerCase().endsWith(".exe") ? name.substring(0, name.length() - 4) : name;
    }
}
