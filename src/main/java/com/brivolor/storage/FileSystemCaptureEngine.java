/*
 * Polls a scan directory for subdirectories and passes each selected subdirectory's files to a
 * PrinterDriverEngine, which is looked up in the EngineRegistry by the configured capture engine
 * name or created under it. Every setting is read through getProperties() cast to
 * FileSystemCaptureEngineInitializer, so the engine must carry that initializer type.
 * startFileSystemCapture wraps the engine in a FileSystemCaptureThread whose endless loop calls
 * checkFileSystem and then sleeps. checkFileSystem selects a subdirectory either when it holds any
 * entry or when its index file's content equals the process string, may ask the user to confirm,
 * and then calls capture. main sets up XML, logging and look-and-feel from its first argument and
 * runs that loop on the main thread.
 */
package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.Log;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.nativeos.windows.WindowsUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.splash.Splash;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class FileSystemCaptureEngine extends DistributedEngine implements CaptureEngineInterface
{
    boolean owner = false;

    public FileSystemCaptureEngine()
    {
        super();

    }

    public FileSystemCaptureEngine(String name) throws InitializeException
    {
        super(name);
    }

    public FileSystemCaptureEngine(String name, String xml) throws InitializeException
    {
        super(name, xml);
    }

    public FileSystemCaptureEngine(String name, DistributedEngineInitializer initializer) throws InitializeException
    {
        super(name, initializer);
    }

    /**
     * Supplies the settings object that every accessor below casts to, with the capture defaults
     * from FileSystemCaptureEngineInitializer; the static helpers rely on it to produce the
     * default configuration.
     */
    @Override
    protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException
    {
        FileSystemCaptureEngineInitializer fi = new FileSystemCaptureEngineInitializer(name);
        fi.setGUIClassName(null); //no GUI for this engine.

        return fi;
    }

    /**
     * No engine-specific setup is done after base initialization; polling only begins with
     * startFileSystemCapture.
     */
    @Override
    protected void initializeCallback() throws InitializeException
    {
        //empty
    }

    /**
     * The directory that is scanned for files to capture.
     * Uses DocumentIndexFilePath if specified, otherwise the DocumentIndexSubDir in the temp directory.
     */
    public String getDocumentIndexDirectory()
    {
        // An empty path or the literal %temp%, in any case, counts as unset. With the default
        // empty path, a temp directory T and the initializer's default subdirectory give T +
        // separator + es_capture_engine.
        String indexFilePath = getDocumentIndexFilePath();
        if ((indexFilePath != null) && (indexFilePath.length() > 0) && (!indexFilePath.equalsIgnoreCase("%temp%")))
            return indexFilePath;

        String s = getDocumentIndexSubDir();
        // A null subdirectory falls back to a fixed name, so the result never ends in the text
        // null.
        if (s == null)
            s = "es_image_printer_driver";

        //default to temp directory.
        String tmpDir = WindowsUtility.getTempDirectory();

        s = tmpDir + File.separator + s;

        return s;
    }

    /**
     * Each accessor writes to or reads from the initializer held by the engine, and
     * checkFileSystem reads the values again on every poll, so a change takes effect from the next
     * scan.
     */
    public void setDocumentIndexSubDir(String value)
    {
        ((FileSystemCaptureEngineInitializer) getProperties()).setDocumentIndexSubDir(value);
    }

    public String getDocumentIndexSubDir()
    {
        String s = ((FileSystemCaptureEngineInitializer) getProperties()).getDocumentIndexSubDir();
        return s;
    }

    /**
     * The process string contained in the index file to verify ownership.
     */
    public void setProcessString(String value)
    {
        ((FileSystemCaptureEngineInitializer) getProperties()).setProcessString(value);
    }

    /**
     * The process string contained in the index file to verify ownership.
     */
    public String getProcessString()
    {
        String s = ((FileSystemCaptureEngineInitializer) getProperties()).getProcessString();
        return s;
    }

    /**
     * The name of the index file that marks a directory for processing.
     */
    public void setDocumentIndexFileName(String value)
    {
        ((FileSystemCaptureEngineInitializer) getProperties()).setDocumentIndexFileName(value);
    }

    /**
     * The name of the index file that marks a directory for processing.
     */
    public String getDocumentIndexFileName()
    {
        String s = ((FileSystemCaptureEngineInitializer) getProperties()).getDocumentIndexFileName();
        return s;
    }

    /**
     * When true, which is the initializer default, checkFileSystem selects any subdirectory with
     * at least one entry and never consults the index file name or the process string.
     */
    public boolean getIgnoreDocumentIndexFile()
    {
        return ((FileSystemCaptureEngineInitializer) getProperties()).getIgnoreDocumentIndexFile();
    }

    public void setDocumentIndexFilePath(String value)
    {
        ((FileSystemCaptureEngineInitializer) getProperties()).setDocumentIndexFilePath(value);
    }

    /**
     * When non-empty and not %temp%, getDocumentIndexDirectory uses this value as the scan
     * directory itself.
     */
    public String getDocumentIndexFilePath()
    {
        return ((FileSystemCaptureEngineInitializer) getProperties()).getDocumentIndexFilePath();
    }

    /**
     * The engine name used to capture the files.
     */
    public void setCaptureEngineName(String value)
    {
        ((FileSystemCaptureEngineInitializer) getProperties()).setCaptureEngineName(value);
    }

    /**
     * The engine name used to capture the files.
     */
    public String getCaptureEngineName()
    {
        String s = ((FileSystemCaptureEngineInitializer) getProperties()).getCaptureEngineName();
        return s;
    }

    /**
     * Whether to confirm the file system capture before running the capture. Default is false.
     */
    public void setConfirmFileSystemCapture(boolean value)
    {
        ((FileSystemCaptureEngineInitializer) getProperties()).setConfirmFileSystemCapture(value);
    }

    /**
     * Whether to confirm the file system capture before running the capture. Default is false.
     */
    public boolean getConfirmFileSystemCapture()
    {
        boolean b = ((FileSystemCaptureEngineInitializer) getProperties()).getConfirmFileSystemCapture();
        return b;
    }

    /**
     * Sets the time to sleep in the file capture loops.
     */
    public void setSleepTime(long value)
    {
        ((FileSystemCaptureEngineInitializer) getProperties()).setSleepTime(value);
    }

    /**
     * Returns the time to sleep in the file capture loops.
     */
    public long getSleepTime()
    {
        // The polling thread raises any value below 100 ms to 100, so the initializer default of
        // 20 ms gives a poll every 100 ms.
        long l = ((FileSystemCaptureEngineInitializer) getProperties()).getSleepTime();
        return l;
    }

    public void setDeleteParentDirectory(boolean value)
    {
        ((FileSystemCaptureEngineInitializer) getProperties()).setDeleteParentDirectory(value);
    }

    public boolean getDeleteParentDirectory()
    {
        boolean b = ((FileSystemCaptureEngineInitializer) getProperties()).getDeleteParentDirectory();
        return b;
    }

    /**
     * With synchronous true the polling loop runs on the caller's thread.
     * FileSystemCaptureThread.run loops forever and catches every Throwable, so that call does not
     * return. With false, a new thread is started and the method returns at once. Each call
     * creates another poller, and the pollers then take turns on the engine's monitor.
     */
    public void startFileSystemCapture(boolean synchronous) throws DataResourceException
    {
        FileSystemCaptureThread t = new FileSystemCaptureThread(this, getSleepTime());

        if (synchronous)
            t.run();
        else
            t.start();
    }

    /**
     * Starts the PrinterDriverEngine, or restarts it if it is already registered, and hands it the
     * items to capture.
     */
    public void capture(CaptureItem[] ci) throws DataResourceException
    {
        // A null capture engine name makes the call a silent no-op, so the items are dropped
        // without any error.
        String ename = getCaptureEngineName();
        if (ename == null)
            return;

        // Anything registered under that name that is not a PrinterDriverEngine, including no
        // engine at all, leads to a new PrinterDriverEngine built with the same name. An engine
        // that is already registered is restarted before it is handed the items.
        Engine e = EngineRegistry.getEngine(ename);
        if (!(e instanceof PrinterDriverEngine))
        {
            try
            {
                e = new PrinterDriverEngine(ename);
            }
            catch (InitializeException ie)
            {
                // A construction failure is rethrown as DataResourceException, which is the only
                // checked exception that capture declares.
                throw new DataResourceException(ie.getMessage(), ie);
            }
        }
        else if (e instanceof PrinterDriverEngine)
        {
            PrinterDriverEngine pe = (PrinterDriverEngine) e;
            pe.restart();
        }
        ((PrinterDriverEngine) e).capture(ci);
    }

    /**
     * Processes the files in the document index directory.
     */
    public void checkFileSystem() throws DataResourceException
    {
        // The whole scan and capture run while holding the engine's monitor, so several pollers
        // never scan or capture at the same time.
        synchronized (this)
        {
            String direc = getDocumentIndexDirectory();

            //check for the directory existence. If it is not there then just return.
            File f = new File(direc);
            boolean exists = false;
            if (f.exists() && f.isDirectory())
                exists = true;

            boolean ignoreIndex = getIgnoreDocumentIndexFile();

            String fname = null;
            if (!ignoreIndex)
            {
                //the index file name is required unless the index file is ignored.
                fname = getDocumentIndexFileName();
                if (fname == null)
                    return;
            }

            // The index file name is checked before the directory, so a missing name returns even
            // when the directory exists. A missing scan path, or one that is not a directory, is
            // not an error: the poll finds nothing and the thread tries again after its sleep.
            if (!exists)
                return;

            // This value is compared with equalsIgnoreCase against the whole decoded index file
            // content. A null process string therefore never matches, and content of 'process'
            // followed by a newline fails against 'process'.
            String ps = getProcessString();
            String[] dirsToProcess = null;

            //list the directories and map the files in each one for processing.
            File[] dirs = f.listFiles();
            // Maps each selected subdirectory's canonical path to the canonical paths of its
            // files. The second phase looks the lists up by the same canonical strings taken from
            // dirsToProcess.
            HashMap filesMap = new HashMap();

            try
            {
                if ((dirs != null) && (dirs.length > 0))
                {
                    // The array is sized for the case where every entry is selected, and cnt
                    // counts the filled slots. For example, 5 entries with 2 selected are trimmed
                    // to a 2-element array at the end.
                    dirsToProcess = new String[dirs.length];
                    int cnt = 0;

                    for (int i = 0; i < dirs.length; i++)
                    {
                        boolean do_process = false;

                        // Plain files lying directly in the scan directory are skipped. Only
                        // subdirectories are candidates, and the index check looks at their direct
                        // entries only.
                        if ((dirs[i] != null) && (dirs[i].isDirectory()))
                        {
                            File[] files = dirs[i].listFiles();
                            if (files != null)
                            {
                                String fname2 = null;

                                for (int j = 0; j < files.length; j++)
                                {
                                    if (files[j] != null)
                                    {
                                        fname2 = files[j].getName();
                                        if (fname2 == null)
                                            continue;

                                        // In ignore mode the first named entry, whether file or
                                        // subdirectory, is enough to select the directory.
                                        if (ignoreIndex)
                                        {
                                            do_process = true;
                                            break;
                                        }

                                        // fname is non-null here, because a null name returned
                                        // early when the index is used. The loop breaks on the
                                        // first readable entry with that name whether or not its
                                        // content matches, and an unreadable index file leaves the
                                        // directory unselected.
                                        if (fname.equalsIgnoreCase(fname2) && (files[j].canRead()))
                                        {
                                            byte[] d = FileUtility.read(files[j]);
                                            if (d != null)
                                            {
                                                // The bytes are decoded with the platform default
                                                // charset before the comparison.
                                                String ds = new String(d);
                                                if (ds.equalsIgnoreCase(ps))
                                                    do_process = true;
                                            }

                                            break;
                                        }
                                    }
                                }
                            }

                            if (do_process)
                            {
                                //get a list of the files and map them to the directory, excluding the index file.
                                File[] printFiles = FileUtility.getFiles(dirs[i], (byte) 1);
                                if (printFiles != null)
                                {
                                    for (int p = 0; p < printFiles.length; p++)
                                    {
                                        if (printFiles[p] == null)
                                            continue;

                                        String pfname = printFiles[p].getName();
                                        if (pfname == null)
                                            continue;

                                        // The index file is excluded by name, ignoring case. In
                                        // ignore mode fname is null, so every listed file is kept.
                                        if ((fname == null) || (!fname.equalsIgnoreCase(pfname)))
                                        {
                                            ArrayList al = (ArrayList) filesMap.get(dirs[i].getCanonicalPath());
                                            if (al == null)
                                            {
                                                al = new ArrayList();
                                                filesMap.put(dirs[i].getCanonicalPath(), al);
                                            }

                                            al.add(printFiles[p].getCanonicalPath());
                                        }
                                    }
                                }

                                // The directory is recorded even when no file was mapped for it.
                                // The second phase skips such an entry because the map holds no
                                // list for it.
                                dirsToProcess[cnt++] = dirs[i].getCanonicalPath();
                            }
                        }
                    }

                    if (cnt < dirsToProcess.length)
                    {
                        dirsToProcess = (String[]) ArrayUtility.changeArraySizeTo(dirsToProcess, cnt);
                    }
                }
            }
            catch (IOException ioe)
            {
                // Failing to resolve a canonical path aborts the whole scan before any directory
                // is captured.
                throw new DataResourceException(ioe.getMessage(), ioe);
            }

            //dirsToProcess is either null or contains a number of items not including a possible null item.
            if ((dirsToProcess != null) && (dirsToProcess.length > 0))
            {
                for (int i = 0; i < dirsToProcess.length; i++)
                {
                    boolean do_process = false;

                    String dirStr = null;

                    // A directory whose only file was the index file has no list, so it is skipped
                    // without a prompt.
                    ArrayList flist = (ArrayList) filesMap.get(dirsToProcess[i]);
                    if (flist != null)
                    {
                        do_process = true;
                        dirStr = dirsToProcess[i];
                    }

                    if (do_process)
                    {
                        // The dialog is modal, so this thread waits until the user answers, still
                        // holding the monitor.
                        if (getConfirmFileSystemCapture())
                        {
                            Object[] options = { "OK", "CANCEL" };

                            JLabel jl = new JLabel("Do you want to process the files written to '"+dirStr+"'?");
                            JOptionPane pane = new JOptionPane(jl);

                            pane.setMessageType(JOptionPane.PLAIN_MESSAGE);
                            pane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
                            pane.setOptions(options);
                            pane.setInitialValue(options[0]);

                            JDialog dlg = pane.createDialog(null, "ES File System Capture Engine");
                            GUIUtility.setAlwaysOnTop(dlg, true);

                            dlg.setVisible(true);

                            // Closing the dialog leaves a null or non-option value, which is
                            // treated like the CANCEL button.
                            Object o = pane.getValue();
                            int choice = JOptionPane.NO_OPTION;
                            if ((o != null) && (o.equals(options[0])))
                                choice = JOptionPane.OK_OPTION;

                            if (choice != JOptionPane.OK_OPTION)
                            {
                                do_process = false;

                                //overwrite the index file so the process string no longer matches.
                                String idxName = dirStr + File.separator + fname;
                                // A failed write is only logged, so the same directory may be
                                // offered again on the next poll.
                                try
                                {
                                    FileUtility.write(idxName, "ignore".getBytes());
                                }
                                catch (IOException ioe)
                                {
                                    log(ioe, "error");
                                }
                            }
                        }

                        if (do_process)
                        {
                            // The monitor taken at the start of the method is already held here.
                            // Java monitors are reentrant, so this block does not wait.
                            synchronized (this)
                            {
                                try
                                {
                                    Object[] printFiles = flist.toArray();
                                    if ((printFiles != null) && (printFiles.length > 0))
                                    {
                                        //need to sort them first.
                                        printFiles = ArrayUtility.sortArray(printFiles);

                                        // One FileCaptureItem is made per path, in sorted order. A
                                        // capture failure propagates out of checkFileSystem and
                                        // skips the remaining directories of this poll.
                                        FileCaptureItem[] fci = new FileCaptureItem[printFiles.length];
                                        for (int j = 0; j < printFiles.length; j++)
                                            fci[j] = new FileCaptureItem((String) printFiles[j]);

                                        capture(fci);
                                    }
                                }
                                catch (Throwable t)
                                {
                                    throw t;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes each non-null path that exists, logging any failure and moving on, so one bad file
     * does not stop the rest. The array itself must not be null.
     */
    private void removeFilesSafely(String[] files)
    {
        for (int i = 0; i < files.length; i++)
        {
            if (files[i] == null)
                continue;

            if (FileUtility.exists(files[i]))
            {
                try
                {
                    FileUtility.delete(files[i]);
                }
                catch (Throwable t)
                {
                    log(t);
                }
            }
        }
    }

    /**
     * Returns the default XML instance string used for the server, or null on failure.
     */
    public static String getStaticInitializerString()
    {
        // Builds a throwaway engine with the no-argument constructor only to obtain its default
        // initializer, then encodes that initializer to XML. Any BaseException gives null.
        try
        {
            EngineInitializer ri = new FileSystemCaptureEngine().getDefaultEngineInitializer();

            return XMLUtility.encode(ri);
        }
        catch (BaseException ie)
        {
            return null;
        }
    }

    /**
     * @return EngineInitializer, or null on failure.
     */
    public static EngineInitializer getStaticInitializer()
    {
        try
        {
            // Returns the same default initializer as getStaticInitializerString, but as an object
            // rather than XML.
            EngineInitializer ri = new FileSystemCaptureEngine().getDefaultEngineInitializer();

            return ri;
        }
        catch (BaseException ie)
        {
            return null;
        }
    }

    /**
     * Provides a visual indication of the version.
     */
    public static String getVersion()
    {
        return "1.1.7";
    }

    public static void main(String args[])
    {
        try
        {
            //check args length
            if ((args == null) || (args.length < 1))
                return;

            LicenseEngine.mp = "pde";

            // The first argument serves as the engine name, and its resolved XML path sets the
            // directory under which the logs are placed.
            String np = XMLEngine.getEngineXMLFullPathName(args[0]);
            XMLEngine.setXMLDirectory(np);

            //now the log name is dependent on the XML directory.
            String lftmp = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + "main" + ".log";
            // A provisional main.log collects the output until the engine exists and its name is
            // known.
            Log.initialize(lftmp);

            SkinLookAndFeelObject.init();

            //make sure there is no splash screen because this could be running
            // like a service.
            try
            {
                // Any failure while hiding the splash screen is ignored so that startup continues.
                Splash.hide();
            }
            catch (Throwable e)
            {
            }

            //Create the engine. Registers itself in the EngineRegistry.
            FileSystemCaptureEngine e = new FileSystemCaptureEngine(args[0]);

            //re-initialize the log.
            String lf = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + e.getName() + ".log";
            // Logging switches to logs/<engine name>.log now that the constructed engine supplies
            // its name.
            Log.initialize(lf);

            // Polling runs on the main thread from here on, and main stays in that loop.
            e.startFileSystemCapture(true);
        }
        catch (Throwable t)
        {
            // A startup failure is logged and shown in a dialog, after which main returns.
            Engine.log(t);
            GUIEngine.showFriendlyErrorDialog(t, "the ES File System Capture Engine");
        }
    }  //end, main method
}
