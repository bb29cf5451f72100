package com.brivolor.nativeos;

/**
 * A process of the operating system.
 */
public class NativeProcess
{
    private String name;

    public NativeProcess(String name)
    {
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
