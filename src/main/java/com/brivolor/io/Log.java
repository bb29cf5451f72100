package com.brivolor.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The process-wide log file.
 */
public class Log
{
    private static PrintStream out = null;
    private static String logFile = null;

    /**
     * Opens the log file, creating it and its folders, and closes the one before.
     * @param logFile The path of the log file.
     * @throws IOException if it cannot be created.
     */
    public static synchronized void initialize(String logFile) throws IOException
    {
        File f = new File(logFile).getAbsoluteFile();
        FileUtility.createDirectory(f.getParentFile());
        PrintStream ps = new PrintStream(new FileOutputStream(f, true), true, "UTF-8");
        if (out != null)
            out.close();
        out = ps;
        Log.logFile = f.getPath();
    }

    /**
     * @return The directory of the current log file, or null before initialize.
     */
    public static String getLogDirectory()
    {
        if (logFile == null)
            return null;
        return new File(logFile).getParent();
    }

    /**
     * Writes a line to the log file, or to the standard error stream before initialize. A log
     * file that was deleted meanwhile is opened again.
     */
    public static synchronized void write(String text)
    {
        String line = new java.sql.Timestamp(System.currentTimeMillis()) + " " + text;
        if (logFile != null && !new File(logFile).exists())
        {
            try
            {
                initialize(logFile);
            }
            catch (IOException ioe)
            {
            }
        }
        if (out != null)
            out.println(line);
        else
            System.err.println(line);
    }
}
