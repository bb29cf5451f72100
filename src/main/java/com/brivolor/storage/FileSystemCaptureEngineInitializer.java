/*
 * Holds the capture engine's settings and their defaults as plain fields behind unvalidated
 * getters and setters. FileSystemCaptureEngine reads them through getProperties() on every poll.
 */
package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

public class FileSystemCaptureEngineInitializer extends DistributedEngineInitializer
{
    /**
     * A fixed serialization ID keeps serialized settings readable across compatible changes to the
     * class.
     */
    static final long serialVersionUID = 1445637483308582945L;

    private String captureEngineName = "Capture Engine";
    private boolean confirmFileSystemCapture = false;
    private String documentIndexSubDir = "es_capture_engine";
    private String documentIndexFileName = "es_capture_engine.dat";
    /**
     * When the index file is used, its whole content must equal this value, ignoring case, for a
     * directory to be selected.
     */
    private String processString = "process";
    /**
     * The value is in milliseconds. The polling thread raises anything below 100 to 100, so this
     * default polls every 100 ms.
     */
    private long sleepTime = 20L;
    private boolean deleteParentDirectory = false;

    /**
     * Empty means unset, so by default the scan directory is the subdirectory placed under the
     * temp directory.
     */
    private String documentIndexFilePath = "";

    /**
     * True by default, so any subdirectory that contains an entry is captured and the index file
     * name and process string go unused.
     */
    private boolean ignoreDocumentIndexFile = true;

    public FileSystemCaptureEngineInitializer()
    {
        super();
    }

    public FileSystemCaptureEngineInitializer(String name)
    {
        super(name);
    }

    public String getProcessString()
    {
        return processString;
    }

    public void setProcessString(String value)
    {
        processString = value;
    }

    public String getDocumentIndexFileName()
    {
        return documentIndexFileName;
    }

    public void setDocumentIndexSubDir(String value)
    {
        documentIndexSubDir = value;
    }

    public String getDocumentIndexSubDir()
    {
        return documentIndexSubDir;
    }

    public void setDocumentIndexFileName(String value)
    {
        documentIndexFileName = value;
    }

    public String getCaptureEngineName()
    {
        return captureEngineName;
    }

    public void setCaptureEngineName(String value)
    {
        captureEngineName = value;
    }

    public boolean getConfirmFileSystemCapture()
    {
        return confirmFileSystemCapture;
    }

    public void setConfirmFileSystemCapture(boolean value)
    {
        confirmFileSystemCapture = value;
    }

    public long getSleepTime()
    {
        return sleepTime;
    }

    public void setSleepTime(long value)
    {
        sleepTime = value;
    }

    public boolean getDeleteParentDirectory()
    {
        return deleteParentDirectory;
    }

    public void setDeleteParentDirectory(boolean value)
    {
        deleteParentDirectory = value;
    }

    public String getDocumentIndexFilePath()
    {
        return documentIndexFilePath;
    }

    public void setDocumentIndexFilePath(String value)
    {
        documentIndexFilePath = value;
    }

    public boolean getIgnoreDocumentIndexFile()
    {
        return ignoreDocumentIndexFile;
    }

    public void setIgnoreDocumentIndexFile(boolean value)
    {
        ignoreDocumentIndexFile = value;
    }
}
