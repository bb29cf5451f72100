package com.brivolor.storage;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.ImageException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.awt.SystemTrayUtility;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.ResourceReader;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.EncryptionUtility;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Engine that synchronizes file system folders, with a system tray menu
 * and monitor files for service mode.
 */
public class FileSystemStorageSyncEngine extends DistributedEngine implements ActionListener, MouseListener {

    /**
     * The same engine is the tray's ActionListener. Command strings set on the menu items must
     * match those tested in actionPerformed, compared case-insensitively.
     */
    boolean owner = false;
    FileSystemStorageSyncThread cmt;
    private boolean paused = false;

    private int systemTrayIcon = 0;
    private boolean running;
    private String ep;
    private static final String eps = "ENCRYPTION_KEY_PLACEHOLDER";
    private HashMap localids;
    private String lastlocalidslocation;

    private Object criticalSection = new Object();
    private ArrayList lastFilesSynced = new ArrayList();

    private Thread updateCheckThread;

    private boolean stopped = false;
    private long lastSystemMessageSend = 0;

    public FileSystemStorageSyncEngine() {
    }

    public FileSystemStorageSyncEngine(String name) throws com.brivolor.exception.InitializeException {
        super(name);
    }

    public FileSystemStorageSyncEngine(String name, String xmlString) throws com.brivolor.exception.InitializeException {
        super(name, xmlString);
    }

    public FileSystemStorageSyncEngine(String name, DistributedEngineInitializer dei) throws com.brivolor.exception.InitializeException {
        super(name, dei);
    }

    protected EngineInitializer getDefaultEngineInitializer(String name) throws com.brivolor.exception.InitializeException {
        FileSystemStorageSyncEngineInitializer nei = new FileSystemStorageSyncEngineInitializer(name);
        // The default initializer carries no GUI class name.
        nei.setGUIClassName(null);
        return nei;
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void actionPerformed(final ActionEvent e) {
        final String com1 = e.getActionCommand();
        final FileSystemStorageSyncEngine me = this;
        if (com1 != null && com1.equalsIgnoreCase("settings")) {
            try {
                me.showPropertiesDialog();
            } catch (Throwable t) {
                log(t, "error", (RemoteStorageEngine)null);
            }

        } else if (com1 != null && com1.equalsIgnoreCase("show last files processed")) {
            String msg = null;
            StringBuffer sb = new StringBuffer("Details for the last items processed:\n\n");
            // An empty or null list shows a fixed message instead of the built-up header.
            if (lastFilesSynced != null && lastFilesSynced.size() > 0) {
                for (int i=0;i<lastFilesSynced.size();i++) {
                    if (i > 0) {
                        sb.append("\n");
                    }
                    sb.append(lastFilesSynced.get(i).toString());
                }
                msg = sb.toString();
                GUIEngine.showMessageDialog(msg, "Last Files Processed", null, 600, 500, false);
            } else {
                msg = sb.toString();
                GUIEngine.showMessageDialog("No files have been processed since last startup.", "Last Files Processed", null, 600, 500, false);
            }
        } else {
            // These commands run on a new thread so shutdown, sync, password prompts and dialogs
            // do not block the AWT event thread. "settings" and "show last files processed" above
            // run directly on the calling thread.
            Thread td = new Thread() {
                public void run() {
                    if (com1 != null) {
                        if (com1.equalsIgnoreCase("shutdown")) {
                            try {
                                // The engine is paused and the item relabelled before shutDown.
                                // The same menu item then offers Resume, routing the next click to
                                // the resume branch.
                                me.setPaused(true);
                                Object source = e.getSource();
                                if (source instanceof MenuItem) {
                                    MenuItem mi = (MenuItem) source;
                                    mi.setActionCommand("resume");
                                    mi.setLabel("Resume");
                                }
                                me.shutDown();
                            } catch (DataResourceException des) {
                                log(des, "error", (RemoteStorageEngine)null);
                            }
                        } else if (com1.equalsIgnoreCase("sync now")) {
                            // A sync request is ignored while a check is already running.
                            if (me.isRunning()) {
                                return ;
                            }
                            try {
                                me.checkFileSystem();
                            } catch (DataResourceException des) {
                                log(des, "error", (RemoteStorageEngine)null);
                            }
                        } else if (com1.equalsIgnoreCase("about")) {
                            try {
                                me.showAboutDialog();
                            } catch (Exception ex) {
                                // currently showAboutDialog does not throw an exception.
                                // this catch is here if this ever changes.
                            }
                        } else if (com1.equalsIgnoreCase("set password")) {
                            try {
                                FileSystemStorageSyncSourceItem item = new FileSystemStorageSyncSourceItem();
                                item.setEncryptionEnabled(true);
                                item.setPromptForEncryptionPassword(true);
                                String s = FileSystemStorageSyncEngine.this.promptForEncryptionPassword(item);
                                // Only the encrypted form, under eps, is kept in ep. A
                                // DataResourceException or VetoException from the prompt leaves ep
                                // unchanged.
                                ep = EncryptionUtility.encryptString(s, eps);
                            } catch (DataResourceException des) {
                                log(des, "error");
                            } catch (VetoException des) {
                                // ignore
                            }
                        } else if (com1.equalsIgnoreCase("pause")) {
                            me.setPaused(true);
                            Object source = e.getSource();
                            if (source instanceof MenuItem) {
                                MenuItem mi = (MenuItem) source;
                                // Swapping the action command makes this single menu item toggle
                                // between pause and resume.
                                mi.setActionCommand("resume");
                                mi.setLabel("Resume");
                            }
                        } else if (com1.equalsIgnoreCase("resume")) {
                            me.setPaused(false);
                            Object source = e.getSource();
                            if (source instanceof MenuItem) {
                                MenuItem mi = (MenuItem) source;
                                mi.setActionCommand("pause");
                                mi.setLabel("Pause");
                            }
                        }
                    }
                }
            };
            td.start();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setPaused(boolean value) {
        paused = value;
    }

    /**
     * Adds the system tray icon and starts the update check thread.
     */
    protected void initializeCallback() throws com.brivolor.exception.InitializeException {
        systemTrayIcon = addToSystemTray();

        final FileSystemStorageSyncEngine me = this;

        // Created only once, so a second initialization does not start another update thread.
        if (updateCheckThread == null) {
            updateCheckThread = new Thread() {
                public void run() {
                    long lastTime = 0;
                    long delay = 0;
                    try {
                        delay = me.getUpdateCheckFrequency();
                    } catch (Exception ex) {
                        // ignore
                    }

                    // once a day minimum
                    long min = 24 * 60 * 60 * 1000;
                    if (delay < min) {
                        delay = min;
                    }

                    for (;;) {
                        long now = System.currentTimeMillis();
                        // lastTime starts at 0, so the first pass checks for a new version at
                        // once. After that, checks are at least delay apart, to within the
                        // one-minute sleep.
                        if (now >= (lastTime + delay)) {
                            try {
                                lastTime = now;
                                me.checkForNewVersion();
                            } catch (Exception ex) {
                                log(ex, "error", (RemoteStorageEngine)null);
                            }
                        }

                        // sleep for 1 minute
                        try {
                            Thread.sleep(1 * 60 * 1000);
                        } catch (InterruptedException ie) {
                            // quit the thread
                            return;
                        }
                    }
                }
            };
            // Daemon, so this endless loop does not keep the JVM alive. An interrupt during the
            // sleep is the only way it ends.
            updateCheckThread.setDaemon(true);
            updateCheckThread.start();
        }

    }

    /**
     * Applies the new sleep time to the sync thread.
     */
    protected void reinitializePropertiesCallback(EngineInitializer oldInitializer) throws DataResourceException {
        // The new sleep time is pushed into the running sync thread without restarting it. Nothing
        // happens if no thread exists yet.
        long st = getSleepTime();
        if (cmt != null) {
            cmt.setSleepTime(st);
        }
    }

    /**
     * Sets a flag for closing the thread and running super.shutDownCallback()
     */
    protected void shutDownCallback() throws DataResourceException {
        // Both the engine flag and the sync thread are told to stop before the tray is cleared and
        // the parent shutdown runs. Tray failures cannot prevent super.shutDownCallback.
        stopped = true;
        if (cmt != null) {
            cmt.setStopped();
        }
        try {
            clearSystemTray();
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            // ignore
        }
        super.shutDownCallback();
    }

    public final void updateSystemTray(String caption, String text, boolean serviceMode) {
        // A tray id of 0 or less means no icon. It is 0 after clearSystemTray and -1 when
        // addToSystemTray did not add one.
        if (systemTrayIcon > 0) {
            updateSystemTray(systemTrayIcon, caption, text, serviceMode);
        } else {
            // Without a tray icon, the message is reported only in service mode, through a monitor
            // file. Otherwise it is dropped.
            if (serviceMode) {
                try {
                    notifyMonitor(caption, text);
                } catch (ThreadDeath tdd) {
                    throw tdd;
                } catch (Throwable t2) {
                    // ignore
                }
            }
        }
    }

    private void notifyFilesSynced() throws DataResourceException {
        // Monitor files are written only in service mode. Otherwise the call does nothing.
        if (!getServiceMode()) {
            return;
        }

        FileSystemStorageSyncMonitorItem fm = new FileSystemStorageSyncMonitorItem();
        String[] fsz = null;
        // The list is copied under criticalSection so the snapshot is taken while other holders of
        // that lock are excluded. toArray into String[] requires every element to be a String, or
        // it throws ArrayStoreException.
        synchronized(criticalSection) {
            fsz = (String[])lastFilesSynced.toArray(new String[0]);
        }
        fm.setFilesSynced(fsz);
        String xml = XMLUtility.encode(fm);

        File file = null;
        // A fresh GUID per notification means each message gets its own file rather than
        // overwriting one that may not have been read yet.
        String wd = getWorkingDirectory() + File.separator + GUIDUtility.generateGUIDString() + "_monitor.estmp";
        file = new File(wd);

        int limit = 20;
        int threshhold = 10;
        try {
            // delete old monitor files
            // to prevent these from accumulating...
            File[] fs = com.brivolor.io.FileUtility.getFiles(getWorkingDirectory(), (byte) 1);
            // if the total is over 20
            if ((fs != null) && (fs.length > limit)) {

                // Only names ending in _monitor.estmp are deleted and counted, but fs.length
                // counts every file returned. For example, 25 files gives 25 - 20 + 10 = 15
                // deletions at most. countleft drops even when a delete does not remove the file.
                int countleft = ((fs.length - limit) + threshhold);

                for (int i=0;i<fs.length;i++) {
                    try {
                        String n = fs[i].getName();
                        if (n.endsWith("_monitor.estmp")) {
                            try {
                                fs[i].delete();
                            } catch (Exception ex) {
                                try {
                                    fs[i].deleteOnExit();
                                } catch (Exception ex2) {
                                    // ignore
                                }
                            }
                            countleft--;
                            if (countleft <= 0) {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
            // Written after the cleanup, so the new file is never among the deletion candidates.
            FileUtility.write(file, xml.getBytes("UTF-8"));
        } catch (java.io.IOException ioe) {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
    }

    private void notifyMonitor(String caption, String text) throws com.brivolor.exception.DataResourceException {
        FileSystemStorageSyncMonitorItem fm = new FileSystemStorageSyncMonitorItem();
        fm.setCaption(caption);
        fm.setText(text);
        String xml = XMLUtility.encode(fm);

        File file = null;
        String wd = getWorkingDirectory() + File.separator + GUIDUtility.generateGUIDString() + "_monitor.estmp";
        file = new File(wd);

        int limit = 20;
        int threshhold = 10;


        try {
            // delete old monitor files
            // to prevent these from accumulating...
            File[] fs = com.brivolor.io.FileUtility.getFiles(getWorkingDirectory(), (byte) 1);
            // if the total is over 20
            if ((fs != null) && (fs.length > limit)) {

                int countleft = ((fs.length - limit) + threshhold);

                for (int i=0;i<fs.length;i++) {
                    try {
                        String n = fs[i].getName();
                        if (n.endsWith("_monitor.estmp")) {
                            try {
                                fs[i].delete();
                            } catch (Exception ex) {
                                try {
                                    fs[i].deleteOnExit();
                                } catch (Exception ex2) {
                                    // ignore
                                }
                            }
                            countleft--;
                            if (countleft <= 0) {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
            FileUtility.write(file, xml.getBytes("UTF-8"));
        } catch (java.io.IOException ioe) {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
    }

    private void notifyMonitorTooltip(String text) throws com.brivolor.exception.DataResourceException {
        FileSystemStorageSyncMonitorItem fm = new FileSystemStorageSyncMonitorItem();
        fm.setText(text);
        String xml = XMLUtility.encode(fm);

        File file = null;
        String wd = getWorkingDirectory() + File.separator + GUIDUtility.generateGUIDString() + "_monitor.estmp";
        file = new File(wd);

        int limit = 20;
        int threshhold = 10;


        try {
            // delete old monitor files
            // to prevent these from accumulating...
            File[] fs = com.brivolor.io.FileUtility.getFiles(getWorkingDirectory(), (byte) 1);
            // if the total is over 20
            if ((fs != null) && (fs.length > limit)) {

                int countleft = ((fs.length - limit) + threshhold);

                for (int i=0;i<fs.length;i++) {
                    try {
                        String n = fs[i].getName();
                        if (n.endsWith("_monitor.estmp")) {
                            try {
                                fs[i].delete();
                            } catch (Exception ex) {
                                try {
                                    fs[i].deleteOnExit();
                                } catch (Exception ex2) {
                                    // ignore
                                }
                            }
                            countleft--;
                            if (countleft <= 0) {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
            FileUtility.write(file, xml.getBytes("UTF-8"));
        } catch (java.io.IOException ioe) {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
    }

    public final void updateSystemTrayToolTip(String text) {
        updateSystemTrayToolTip(text, false);
    }

    public final void updateSystemTrayToolTip(String text, boolean timer) {
        // Timer-driven updates skip the debug log and the monitor file, touching only the tray
        // tooltip.
        if (!timer) {
            debug(this, text);
        }

        if ((getServiceMode()) && (!timer)) {
            try {
                notifyMonitorTooltip(text);
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t2) {
                // ignore
            }
        }

        if (systemTrayIcon > 0) {
            try {
                SystemTrayUtility.setToolTip(systemTrayIcon, text);
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t2) {
                // ignore
            }
        }
    }

    public final String getSystemTrayToolTip() {
        if (systemTrayIcon > 0) {
            try {
                return SystemTrayUtility.getToolTip(systemTrayIcon);
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t2) {
                // ignore
            }
        }
        return null;
    }

    public final void updateSystemTray(int trayId, String caption, String text, boolean serviceMode) {
        // In service mode the monitor file is written as well as the tray message, independent of
        // whether a tray icon is shown.
        if (serviceMode) {
            try {
                notifyMonitor(caption, text);
            } catch (ThreadDeath tdd) {
                throw tdd;
            } catch (Throwable t2) {
                // ignore
            }
        }

        try {
            // The tray message is sent only when the settings ask for a tray icon.
            if (getShowSystemTrayIcon()) {
                SystemTrayUtility.setMessage(trayId, caption, text, 1);
            }
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            // ignore
        }
    }

    public boolean isPaused() {
        return paused;
    }

    private static final int addToSystemTrayStatic(FileSystemStorageSyncEngine engine) {
        try {
            // Returns -1, and adds no icon, when the platform has no system tray.
            if (!SystemTray.isSupported()) {
                return -1;
            }
            Image img = null;

            PopupMenu pm = new PopupMenu();

            MenuItem settings = new MenuItem();
            settings.setActionCommand("settings");
            settings.addActionListener(engine);
            settings.setLabel("Settings");
            pm.add(settings);

            MenuItem stop = null;

            stop = new MenuItem();
            stop.setActionCommand("sync now");
            stop.addActionListener(engine);
            stop.setLabel("Sync Now");
            pm.add(stop);

            stop = new MenuItem();
            stop.setActionCommand("set password");
            stop.addActionListener(engine);
            stop.setLabel("Set Encryption Session Password");
            pm.add(stop);

            stop = new MenuItem();
            stop.setActionCommand("show last files processed");
            stop.addActionListener(engine);
            stop.setLabel("Show Last Processed");
            pm.add(stop);

            stop = new MenuItem();
            stop.setActionCommand("pause");
            stop.addActionListener(engine);
            stop.setLabel("Pause");
            pm.add(stop);

            stop = new MenuItem();
            stop.setActionCommand("about");
            stop.addActionListener(engine);
            stop.setLabel("About");
            pm.add(stop);

            stop = new MenuItem();
            stop.setActionCommand("shutdown");
            stop.addActionListener(engine);
            stop.setLabel("Shutdown");
            pm.add(stop);


            ResourceReader rr = new ResourceReader("/images/storage.png");
            byte[] bs = rr.getBytes();
            // A missing icon resource also yields -1 with no icon added.
            if (bs == null) {
                return -1;
            }

            img = decodeAsBuffered(bs);

            // The engine is passed as the tray's listener as well as the menu's.
            int trayId = SystemTrayUtility.addToSystemTray(img, "ES File Sync", pm, engine);
            SystemTrayUtility.setToolTip(trayId, "ES File Sync");
            return trayId;
        } catch (Throwable t) {
            Engine.log(t);
            return -1;
        }
    }

    private static final BufferedImage decodeAsBuffered(byte[] bs) throws ImageException {
        try {
            InputStream is = ArrayUtility.byteArrayToInputStream(bs);
            // ImageIO.read returns null when no registered reader recognizes the bytes. Other
            // failures are wrapped in ImageException.
            return ImageIO.read(is);
        } catch (Exception e) {
            throw new ImageException(e.getMessage(), e);
        }
    }


    /**
     * -1 when the settings turn the tray icon off. Otherwise it is the tray id, or -1 on failure.
     */
    public final int addToSystemTray() {
        if (getShowSystemTrayIcon()) {
            return addToSystemTrayStatic(this);
        } else {
            return -1;
        }
    }

    public final void clearSystemTray() {
        // Reset first so later tray updates skip SystemTrayUtility calls even if clearing fails.
        systemTrayIcon = 0;
        if (getShowSystemTrayIcon()) {
            clearSystemTrayStatic();
        }
    }

    private static final void clearSystemTrayStatic() {
        try {
            SystemTrayUtility.clear();
        } catch (ThreadDeath tdd) {
            throw tdd;
        } catch (Throwable t) {
            // ignore
        }
    }

    public void showPropertiesDialog() throws DataResourceException {
        FileSystemStorageSyncEngineInitializer ii = (FileSystemStorageSyncEngineInitializer)getProperties();
        new FileSystemStorageSyncEnginePanel();
        EngineInitializer res = FileSystemStorageSyncEnginePanel.showDialog(null, ii);
        // The dialog's result replaces the current properties and is saved right away.
        setProperties(res);
        saveProperties();
    }

    public void showAboutDialog() {
        Object[] options = {"OK"};

        JLabel ip = new JLabel("ES File Sync version "+FileSystemStorageSyncEngine.getVersion()+".");
        JOptionPane jpz = new JOptionPane(ip);
        jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
        // The YES_NO option type is overridden by the single OK option set next.
        jpz.setOptionType(JOptionPane.YES_NO_OPTION);
        jpz.setOptions(options);
        jpz.setInitialValue(options[0]);
        JDialog jd = jpz.createDialog(null, "ES File Sync About");
        // Kept on top so an About dialog opened from the tray is not hidden behind other windows.
        GUIUtility.setAlwaysOnTop(jd, true);
        jd.setVisible(true);
    }

    public void setSyncItems(FileSystemStorageSyncSourceItem[] values) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).setSyncItems(values);
    }

    public FileSystemStorageSyncSourceItem[] getSyncItems() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).getSyncItems();
    }

    public boolean getResolveTimeDifference() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).getResolveTimeDifference();
    }

    public void setResolveTimeDifference(boolean value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).setResolveTimeDifference(value);
    }

    public void setOpenFileCopyAppPath(String value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).setOpenFileCopyAppPath(value);
    }

    public String getOpenFileCopyAppPath() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).getOpenFileCopyAppPath();
    }

    public boolean getServiceMode() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).getServiceMode();
    }

    public void setServiceMode(boolean value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).setServiceMode(value);
    }

    public boolean getAutoFindFileCopyApp() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).getAutoFindFileCopyApp();
    }

    public void setAutoFindFileCopyApp(boolean value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).setAutoFindFileCopyApp(value);
    }

    public boolean getDebugMode() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).getDebugMode();
    }

    public void setDebugMode(boolean value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).setDebugMode(value);
    }
}
