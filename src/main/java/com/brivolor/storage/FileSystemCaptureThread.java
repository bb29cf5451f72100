package com.brivolor.storage;

import com.brivolor.gui.swing.GUIEngine;

/**
 * FileSystemCaptureThread is the class that runs on a separate thread
 * polling the file system for the capture engine.
 */

public class FileSystemCaptureThread extends Thread
{
    FileSystemCaptureEngine engine = null;
    long SLEEP_TIME = 100L;

    public FileSystemCaptureThread(FileSystemCaptureEngine fe, long sl)
    {
        engine = fe;
        // The 100 ms floor keeps a tiny, zero or negative sleep time from turning the scan into a
        // busy loop.
        if (sl < 100L)
        	sl = 100L;
        SLEEP_TIME = sl;
    }

    public void run()
    {
        // Never exits. A failed scan is logged and shown, and polling continues.
        while (true)
        {
            try
            {
                engine.checkFileSystem();
            }
            catch (Throwable t)
            {
            	engine.log(t, "error");
                GUIEngine.showFriendlyErrorDialog(t, "the ES File System Capture Thread");
            }

            //wait between polls of the file system.
            try
            {
                Thread.sleep(SLEEP_TIME);
            }
            catch (Throwable t) { }
        }
    }
}
