package com.brivolor.nativeos;

/**
 * A process of the operating system.
 */
public class NativeProcess
{
    private long pid;
    private String name;

    public NativeProcess(long pid, String name)
    {
        this.pid = pid;
        this.name = name;
    }

    /**
     * @return The file name of the process's executable.
     */
    public String getName()
    {
        return name;
    }
}
