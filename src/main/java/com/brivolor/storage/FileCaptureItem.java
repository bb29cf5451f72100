package com.brivolor.storage;

/**
 * A file to capture.
 */
public class FileCaptureItem extends CaptureItem
{
    static final long serialVersionUID = 1L;

    private String fileName;

    /**
     * @param fileName The path of the file.
     */
    public FileCaptureItem(String fileName)
    {
        this.fileName = fileName;
    }

    public String toString()
    {
        return fileName;
    }
}
