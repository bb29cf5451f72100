package com.brivolor.storage;
import com.brivolor.data.GUIDId;
import com.brivolor.data.IntValue;
import com.brivolor.data.LongValue;
import com.brivolor.data.MD5SumUtility;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.distributed.DistributedEngine;
import com.brivolor.distributed.DistributedEngineInitializer;
import com.brivolor.distributed.HyperTextTransferProtocol;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.ImageException;
import com.brivolor.exception.VetoException;
import com.brivolor.gui.awt.SystemTrayUtility;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SkinLookAndFeelObject;
import com.brivolor.gui.swing.WindowlessWindow;
import com.brivolor.hierarchy.HierarchyFile;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyFolderType;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.Log;
import com.brivolor.io.ResourceReader;
import com.brivolor.io.SerialUtility;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.splash.Splash;
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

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

    // Set by initializeCallback while the super constructor runs, so it has no initializer.
    private int systemTrayIcon;
    private boolean running;
    /**
     * Read only when an item enables encryption without its own password. It is passed through
     * EncryptionUtility.decryptString before use.
     */
    private String encryptedPassword;
    private static final String passwordKey = "ENCRYPTION_KEY_PLACEHOLDER";
    private HashMap localids;
    private String lastlocalidslocation;

    /**
     * Using this to synchronize the usage of the local file id map.
     */
    private Object criticalSection = new Object();
    /**
     * Files synced during the current pass; cleared at the start of each pass under
     * criticalSection.
     */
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
        final String command = e.getActionCommand();
        final FileSystemStorageSyncEngine me = this;
        if (command != null && command.equalsIgnoreCase("settings")) {
            try {
                me.showPropertiesDialog();
            } catch (Throwable t) {
                log(t, "error", (RemoteStorageEngine)null);
            }

        } else if (command != null && command.equalsIgnoreCase("show last files processed")) {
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
                    if (command != null) {
                        if (command.equalsIgnoreCase("shutdown")) {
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
                        } else if (command.equalsIgnoreCase("sync now")) {
                            // A sync request is ignored while a check is already running.
                            if (me.isRunning()) {
                                return ;
                            }
                            try {
                                me.checkFileSystem();
                            } catch (DataResourceException des) {
                                log(des, "error", (RemoteStorageEngine)null);
                            }
                        } else if (command.equalsIgnoreCase("about")) {
                            try {
                                me.showAboutDialog();
                            } catch (Exception ex) {
                                // currently showAboutDialog does not throw an exception.
                                // this catch is here if this ever changes.
                            }
                        } else if (command.equalsIgnoreCase("set password")) {
                            try {
                                FileSystemStorageSyncSourceItem item = new FileSystemStorageSyncSourceItem();
                                item.setEncryptionEnabled(true);
                                item.setPromptForEncryptionPassword(true);
                                String s = FileSystemStorageSyncEngine.this.promptForEncryptionPassword(item);
                                // Only the encrypted form, under passwordKey, is kept. A
                                // DataResourceException or VetoException from the prompt leaves
                                // encryptedPassword unchanged.
                                encryptedPassword = EncryptionUtility.encryptString(s, passwordKey);
                            } catch (DataResourceException des) {
                                log(des, "error");
                            } catch (VetoException des) {
                                // ignore
                            }
                        } else if (command.equalsIgnoreCase("pause")) {
                            me.setPaused(true);
                            Object source = e.getSource();
                            if (source instanceof MenuItem) {
                                MenuItem mi = (MenuItem) source;
                                // Swapping the action command makes this single menu item toggle
                                // between pause and resume.
                                mi.setActionCommand("resume");
                                mi.setLabel("Resume");
                            }
                        } else if (command.equalsIgnoreCase("resume")) {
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

            MenuItem item = new MenuItem();
            item.setActionCommand("sync now");
            item.addActionListener(engine);
            item.setLabel("Sync Now");
            pm.add(item);

            item = new MenuItem();
            item.setActionCommand("set password");
            item.addActionListener(engine);
            item.setLabel("Set Encryption Session Password");
            pm.add(item);

            item = new MenuItem();
            item.setActionCommand("show last files processed");
            item.addActionListener(engine);
            item.setLabel("Show Last Processed");
            pm.add(item);

            item = new MenuItem();
            item.setActionCommand("pause");
            item.addActionListener(engine);
            item.setLabel("Pause");
            pm.add(item);

            item = new MenuItem();
            item.setActionCommand("about");
            item.addActionListener(engine);
            item.setLabel("About");
            pm.add(item);

            item = new MenuItem();
            item.setActionCommand("shutdown");
            item.addActionListener(engine);
            item.setLabel("Shutdown");
            pm.add(item);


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


    public void setSleepTime(long value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).setSleepTime(value);
    }
    public long getSleepTime() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).getSleepTime();
    }
    public void setProcessOnStartup(boolean value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).setProcessOnStartup(value);
    }
    public boolean getProcessOnStartup() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).getProcessOnStartup();
    }
    public void setCheckForUpdates(boolean value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).setCheckForUpdates(value);
    }
    public boolean getCheckForUpdates() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).getCheckForUpdates();
    }
    public void setRemoteVersionFileURL(String value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).
                setRemoteVersionFileURL(value);
    }
    public String getRemoteVersionFileURL() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).
                getRemoteVersionFileURL();
    }
    public void setRemoteInstallerFileURL(String value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).
                setRemoteInstallerFileURL(value);
    }
    public String getRemoteInstallerFileURL() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).
                getRemoteInstallerFileURL();
    }
    public void setLastUpdateCheck(long value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).
                setLastUpdateCheck(value);
    }
    public long getLastUpdateCheck() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).
                getLastUpdateCheck();
    }
    public void setQuitAfterProcess(boolean value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).
                setQuitAfterProcess(value);
    }
    public boolean getQuitAfterProcess() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).
                getQuitAfterProcess();
    }
    public void setShowSystemTrayIcon(boolean value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).
                setShowSystemTrayIcon(value);
    }
    public boolean getShowSystemTrayIcon() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).
                getShowSystemTrayIcon();
    }
    public void setUpdateCheckFrequency(long value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).
                setUpdateCheckFrequency(value);
    }
    public long getUpdateCheckFrequency() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).
                getUpdateCheckFrequency();
    }
    public boolean getSyncFileIds() {
        return ((FileSystemStorageSyncEngineInitializer)getProperties()).
                getSyncFileIds();
    }
    public void setSyncFileIds(boolean value) {
        ((FileSystemStorageSyncEngineInitializer)getProperties()).
                setSyncFileIds(value);
    }
    /**
     * Start the thread for the FileSystemStorageSync.
     */
    public void startFileSystemStorageSync(boolean synchronous)
    throws DataResourceException {
        startFileSystemStorageSync(synchronous, true);
    }
    /**
     * Start the thread for the FileSystemStorageSync.
     * @param synchronous Whether to run synchronously.
     * @param loop Whether to process as a loop.
     * @exception DataResourceException If there is a problem starting the
     * sync.
     */
    public void startFileSystemStorageSync(boolean synchronous, boolean loop)
    throws DataResourceException {
        boolean startImmediately = true;
        if(loop && !getProcessOnStartup()) {
            startImmediately = false;
        }
        cmt = new FileSystemStorageSyncThread(this, getSleepTime(),
        startImmediately);
        if(synchronous) {
            cmt.run(loop);
        }
        else {
            cmt.start();
        }
    }
    private String detectOpenFileCopyAppPath() throws DataResourceException {
        String op = getOpenFileCopyAppPath();
        if(op == null || op.length() <= 0) {
            op = null;
            if(getAutoFindFileCopyApp()) {
                try {
                    String os = System.getProperty("os.name");
                    if(os != null && os.toLowerCase().indexOf("windows ") >= 0) {
                        String wd = getWorkingDirectory();
                        File f2 = null;
                        File f3 = null;
                        if(wd != null) {
                            f2 = new File(wd + File.separator +
                                            "es_hobocopy32.exe");
                            f3 = new File(wd + File.separator +
                                            "es_hobocopy.exe");
                            if (f2.exists() || f3.exists()) {
                                if (f2.exists()) {
                                    op = f2.getCanonicalPath();
                                } else if (f3.exists()) {
                                    op = f3.getCanonicalPath();
                                }
                                if (op != null) {
                                    setOpenFileCopyAppPath(op);
                                    saveProperties();
                                }
                            }
                        }
                        if(op == null && wd != null) {
                            File p = new File(wd).getParentFile();
                            if(p != null) {
                                f2 = new File(p.getCanonicalPath() +
                                              File.separator + "es_hobocopy32.exe");
                                f3 = new File(p.getCanonicalPath() +
                                              File.separator + "es_hobocopy.exe");
                                if(f2.exists() || f3.exists()) {
                                    if(f2.exists()) {
                                        op = f2.getCanonicalPath();
                                    }
                                    else if(f3.exists()) {
                                        op = f3.getCanonicalPath();
                                    }
                                    if(op != null) {
                                        setOpenFileCopyAppPath(op);
                                        saveProperties();
                                    }
                                }
                            }
                        }
                        if(op == null) {
                            f2 = new File("es_hobocopy32.exe");
                            f3 = new File("es_hobocopy.exe");
                            if (f2.exists() || f3.exists()) {
                                if (f2.exists()) {
                                    op = f2.getCanonicalPath();
                                } else if (f3.exists()) {
                                    op = f3.getCanonicalPath();
                                }
                                if (op != null) {
                                    setOpenFileCopyAppPath(op);
                                    saveProperties();
                                }
                            }
                        }
                    }
                }
                catch(IOException io) {
                    throw new DataResourceException(io.getMessage(), io);
                }
            }
        }
        return op;
    }
    public void monitor() throws DataResourceException {
        while(!stopped) {
            String op = detectOpenFileCopyAppPath();
            FileUtility.setOpenFileCopyAppPath(op);
            String wd = getWorkingDirectory();
            if(wd != null) {
                File file = new File(wd);
                if (file.exists() && file.isDirectory()) {
                    try {
                        File[] fs = FileUtility.getFiles(file,
                                        (byte) 1);
                        if (fs != null) {
                            int count = 20;
                            if(fs.length > count) {
                                for (int z = 0; z < fs.length - count; z++) {
                                    try {
                                        if (fs[z] != null && fs[z].getName().toLowerCase().endsWith("_monitor.estmp")) {
                                            try {
                                                fs[z].delete();
                                                fs[z] = null;
                                            } catch (ThreadDeath td) {
                                                throw td;
                                            } catch (Throwable err2) {
                                            }
                                        }
                                    } catch (ThreadDeath td) {
                                        throw td;
                                    } catch (Throwable err) {
                                    }
                                }
                                fs = FileUtility.getFiles(file,
                                                (byte) 1);
                            }
                            for (int x = 0; x < fs.length; x++) {
                                if(stopped) {
                                    return;
                                }
                                if(fs[x].isFile() && fs[x].canRead()) {
                                    String fn = fs[x].getName();
                                    if (fn != null &&
                                            fn.toLowerCase().endsWith("_monitor.estmp")) {
                                        try {
                                            byte[] bs = FileUtility.read(fs[
                                                        x]);
                                            if (bs != null && bs.length > 0) {
                                                try {
                                                    FileSystemStorageSyncMonitorItem fm = (
                                                            FileSystemStorageSyncMonitorItem) XMLUtility.decode(bs);
                                                    if (fm != null) {
                                                        if (fm.getCaption() !=
                                                                null) {
                                                            updateSystemTray(fm.
                                                                    getCaption(),
                                                                    fm.
                                                                    getText(),
                                                                    false);
                                                        } else if (fm.getText() !=
                                                                null) {
                                                            updateSystemTrayToolTip(
                                                                    fm.
                                                                    getText(), true);
                                                        } else {
                                                            lastFilesSynced.
                                                                    clear();
                                                            String[] sl = fm.
                                                                    getFilesSynced();
                                                            if (sl != null) {
                                                                for (int z = 0;
                                                                        z <
                                                                        sl.length;
                                                                        z++) {
                                                                    lastFilesSynced.
                                                                            add(sl[
                                                                            z]);
                                                                }
                                                            }
                                                        }
                                                    }

                                                } catch (ThreadDeath td) {
                                                    throw td;
                                                } catch (Throwable err) {
                                                    try {
                                                        fs[x].delete();
                                                        fs[x] = null;
                                                    } catch (ThreadDeath td) {
                                                        throw td;
                                                    } catch (Throwable err2) {
                                                    }
                                                }
                                            }
                                        } finally {
                                            if (fs[x] != null) {
                                                try {
                                                    fs[x].delete();
                                                    fs[x] = null;
                                                }
                                                catch (ThreadDeath td) {
                                                    throw td;
                                                } catch (Throwable err2) {

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IOException ioe) {
                        updateSystemTray("ES File Sync Monitor Error", ioe.getMessage(), false);
                    }
                }
            }
            try {
                Thread.sleep(5000);
            }
            catch (ThreadDeath td) {
                throw td;
            } catch (Throwable err) {
                updateSystemTray("ES File Sync Monitor Error", err.getMessage(), false);
            }
        }
    }
    private boolean sizeCheck(FileSystemStorageSyncSourceItem item, File f)
    throws DataResourceException {
        long limit = item.getFileSizeLimit();
        //*** A limit of zero or less means no limit.
        if(limit <= 0) {
            return true;
        }
        if(f.length() > limit) {
            return false;
        }
        return true;
    }
    private boolean pushIfLocalNewer(RemoteStorageEngine re,
            FileSystemStorageSyncSourceItem item, String folderId,
            File f, String fileId, boolean localAlwaysPushed,
            String startTag, IntValue counter, boolean checkRemoteLastModified,
            long localCacheLastModified, long localCacheSize)
                throws DataResourceException {
        //*** Cancel if unavailable.
        if(!isAvailable()) {
            debug(this, getName() + " is not available.  Process aborted.");
            return false;
        }
        if(ignoreFile(item, f)) {
            return false;
        }
        pauseCheck();
        //*** Write debug information here.
        try {
            debug(this, "Checking for push of local file '" +
                    f.getCanonicalPath() + "'...");
        }
        catch(IOException ioe) {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
        TimestampValue tv = null;
        if(checkRemoteLastModified) {
            tv = re.getRemoteFileLastModifiedDate(fileId);
        }
        else {
            tv = new TimestampValue(new Timestamp(localCacheLastModified));
        }
        boolean push = false;
        HierarchyFolder fold = null;
        long localtime = f.lastModified();
        if(tv == null) {
            if(folderId == null) {
                String rf = item.getRemoteFolder();
                if(rf != null) {
                    rf = StringValue.expandString(rf, true, null, null);
                }
                fold = re.getRemoteFolder(rf);
            }
            else {
                fold = re.getRemoteFolder(folderId);
            }
            String md5 = null;
            //*** Check whether the file has been moved and matches the MD5.
            if(getSyncFileIds()) {
                md5 = getMD5Sum(f);
                String fileId2 = re.getRemoteFileIdByByteHash(md5);
                if(fileId2 != null && fileId2.length() > 0) {
                    if(!fileId2.equals(fileId)) {
                        putLocalFileId(f, fileId2);
                    }
                    return false;
                }
            }
            try {
                debug(this, "Pushing local file '" + f.getCanonicalPath() +
                        "'...");
            }
            catch (IOException ioe) {
                throw new DataResourceException(ioe.getMessage(), ioe);
            }
            push = true;
        }
        else {
            long remotetime = tv.getValue().getTime();
            if(remotetime >= localtime) {
                push = false;
                try {
                    debug(this, "Not pushing local file '" +
                            f.getCanonicalPath() +
                            "' because the remote time is newer than " +
                            "the local time...");
                }
                catch(IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
            }
            else {
                String md5 = null;
                //*** Check whether the file has been moved and matches the MD5.
                if(getSyncFileIds()) {
                    md5 = getMD5Sum(f);
                    String fileId2 = re.getRemoteFileIdByByteHash(md5);
                    if(fileId2 != null && fileId2.length() > 0) {
                        if(!fileId2.equals(fileId)) {
                            putLocalFileId(f, fileId2);
                        }
                        return false;
                    }
                }
                push = true;
                try {
                    debug(this, "Pushing local file '" +
                            f.getCanonicalPath()
                            + "' because it is newer than the remote file...");
                }
                catch(IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
            }
        }
        if(!push && localAlwaysPushed) {
            long remotesize = 0;
            if(checkRemoteLastModified) {
                remotesize = re.getRemoteFileSize(fileId);
            }
            else {
                remotesize = localCacheSize;
            }
            long localsize = f.length();
            if(remotesize != localsize) {
                push = true;
                try {
                    debug(this, "Pushing local file '" +
                            f.getCanonicalPath()
                            + "' because the size is different and " +
                            "local is always pushed...");
                }
                catch(IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
            }
        }
        if(!isAvailable()) {
            debug(this, getName() + " is not available.  Process aborted.");
            return false;
        }
        pauseCheck();
        if(push) {
            boolean ok = sizeCheck(item, f);
            if(ok) {
                try {
                    debug(this, "Pushing local file '" +
                            f.getCanonicalPath() + "'...");
                }
                catch(IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
                try {
                    if(fold != null) {
                        removeLocalFileId(f, fileId);
                        fileId = pushLocalFile(re, f,
                                fold.getId().toString(), startTag, counter, item);
                    }
                    else {
                        String st = startTag + ": " + counter.getValue() + " files processed.  Uploading '" +
                                f.getName() + "'...";
                        updateSystemTrayToolTip(st);
                        String n = f.getName();
                        try {
                            boolean compression = false;
                            if(f.length() >= 8192) {
                                compression = true;
                            }
                            re.streamSaveFile(fileId, n,
                                    f.getCanonicalPath(), compression);
                        }
                        catch(DataResourceException ex) {
                            String m = ex.getMessage();
                            boolean resave = false;
                            if(m != null) {
                                m = m.toLowerCase();
                                if(m.indexOf(
                                        "in order to save the bytes.") >= 0) {
                                    if(m.indexOf("could not obtain file") >=
                                            0) {
                                        resave = true;
                                    }
                                }
                            }
                            if(!resave) {
                                throw ex;
                            }
                            if(fold == null) {
                                if(folderId == null) {
                                    String rf = item.getRemoteFolder();
                                    if(rf != null) {
                                        rf = StringValue.expandString(rf,
                                                true, null, null);
                                    }
                                    fold = re.getRemoteFolder(rf);
                                }
                                else {
                                    fold = re.getRemoteFolder(folderId);
                                }
                            }
                            if(fold == null) {
                                throw new DataResourceException(
                                        "Could not obtain the remote folder with id '" +
                                        folderId + "'.");
                            }
                            removeLocalFileId(f, fileId);
                            fileId = pushLocalFile(re, f,
                                    fold.getId().toString(), startTag,
                                    counter, item);

                        }
                    }
                    lastFilesSynced.add(f.getCanonicalPath() + " uploaded.");
                    notifyFilesSynced();
                    counter.setValue(counter.getValue() + 1);
                    updateSystemTrayToolTip
                    (startTag + ": " + counter.getValue()
                    + " files processed.");
                    TimestampValue tv2 = re.getRemoteFileLastModifiedDate
                    (fileId);
                    if(tv2 != null) {
                        f.setLastModified(tv2.getValue().getTime());
                    }
                    if(fold == null) {
                        putLocalFileId(f, fileId);
                    }
                    return true;
                }
                catch(IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
            }
            else {
                try {
                    debug(this, "Skipping local file '" + f.getCanonicalPath() +
                            "' because it exceeded the size limit...");
                }
                catch(IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
            }
        }
        return false;
    }
    private String removeLocalFileId(File f, String fileId)
    throws DataResourceException {
        String par = null;
        try {
            par = f.getParent() + File.separator + "ids.essync";
        }
        catch(Exception ex) {
            throw new DataResourceException(ex.getMessage(), ex);
        }
        String remId = removeLocalFileId(f, fileId, par);
        if(remId == null) {
            par = getWorkingDirectory() + File.separator + "ids.essync";
            remId = removeLocalFileId(f, fileId, par);
        }
        return remId;
    }
    /**
     * Remove a local file's ID (for the byte hash).
     * @param f The file to remove.
     * @param fileId ID to remove.
     * @param destFile The ids file to update.
     * @return The given file ID once the ids file was updated, otherwise null.
     * @throws DataResourceException if the ids file couldn't be read or written.
     */
    private String removeLocalFileId(File f, String fileId, String destFile)
    throws DataResourceException {
        boolean removed = false;
        try {
            String par = destFile;
            String lp = f.getCanonicalPath();
            synchronized(criticalSection) {
                SyncItem[] cp = null;
                if(!par.equals(lastlocalidslocation)) {
                    lastlocalidslocation = par;
                    localids = new HashMap();
                    if(FileUtility.exists(par)) {
                        byte[] bs = FileUtility.read(par);
                        cp = (SyncItem[])XMLUtility.decode(bs);
                        if(cp != null) {
                            for(int x = 0; x < cp.length; x++) {
                                cp[x].setFileName(XMLUtility.decodeString(cp[x].getFileName()));
                                localids.put(cp[x].getFileName(), cp[x]);
                                String oldmd5 = cp[x].getMD5Sum();
                                if(oldmd5 != null && oldmd5.length() > 0) {
                                    localids.put(oldmd5, cp[x]);
                                }
                            }
                        }
                    }
                }
                if(par.equals(lastlocalidslocation)) {
                    cp = new SyncItem[localids.size()];
                    Set keys = localids.keySet();
                    String[] ks = (String[])keys.toArray(new String[0]);
                    for(int y = 0; y < ks.length; y++) {
                        SyncItem old = (SyncItem)localids.get(ks[y]);
                        cp[y] = old;
                    }
                    if(cp != null) {
                        for(int y = 0; y < cp.length; y++) {
                            if(cp[y] != null) {
                                String id = cp[y].getId();
                                if(id.equals(fileId)) {
                                    SyncItem cv = cp[y];
                                    removed = true;
                                    localids.remove(cv.getMD5Sum(), cv);
                                    lp = cp[y].getFileName();
                                    cp = (SyncItem[])ArrayUtility.removeFromArray(
                                            cp, y);
                                    y--;
                                    localids.remove(lp);
                                }
                            }
                        }
                    }
                    SyncItem[] cloned = (SyncItem[])SerialUtility.copy(cp);
                    if(cloned != null) {
                        for(int z = 0; z < cloned.length; z++) {
                            String fn = cp[z].getFileName();
                            fn = XMLUtility.encodeString(fn);
                            cloned[z].setFileName(fn);
                        }
                    }
                    //*** Save the remaining ids to the file...
                    //*** Otherwise, the ids file is deleted.
                    if((cloned != null && cloned.length > 0) ||
                            !FileUtility.exists(par)) {
                        String res = XMLUtility.encodeUnicodeUTF8(cloned);
                        FileUtility.write(par, res.getBytes("UTF-8"));
                    }
                    else {
                        FileUtility.delete(par);
                    }
                }
            }
        }
        catch(IOException ioe) {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
        if(removed) {
            return fileId;
        }
        return null;
    }


	/**
	 * Mirrors f into dest. Files are handled first, then subdirectories when recursive. The shared
	 * counter rises once per file actually copied, across the whole recursion.
	 */
	private boolean pushFileSystemIfLocalNewer(File f, File dest, boolean localAlwaysPushed, boolean recursive, String startTag, IntValue counter) throws DataResourceException {
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();
		if (dest.isDirectory() && f.isDirectory())
		{
			File[] sources = null;
			try {
				sources = FileUtility.getFiles(f);
				if (sources == null)
					return false;
			} catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }

			for (int x = 0; x < sources.length; x++)
			{
				File nd = null;
				try {
					// The target is dest plus the source name, so the folder layout is reproduced
					// below dest.
					nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				// The result of each child is ignored; only the counter and lastFilesSynced record
				// what was copied.
				pushFileSystemIfLocalNewer(sources[x], nd, localAlwaysPushed, recursive, startTag, counter);
			}

			if (recursive) {
				try {
					sources = FileUtility.getDirectories(f);
					if (sources == null || sources.length <= 0)
						return false;
				}catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }

				for (int x = 0; x < sources.length; x++)
				{
					File nd = null;
					try {
						nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
					} catch (IOException ioe) {
						throw new DataResourceException(ioe.getMessage(), ioe);
					}
					pushFileSystemIfLocalNewer(sources[x], nd, localAlwaysPushed, recursive, startTag, counter);
				}
				return true;
			}
			else
				return true;

		}
		else if (dest.isDirectory() && f.isFile())
		{
			// A single file copied into a folder is resolved to dest/name and recursed, so the
			// file-to-file branch below does the comparison.
			File sources[] = new File[1];
			sources[0] = f;

			for (int x = 0; x < sources.length; x++)
			{
				File nd = null;
				try {
					nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
				} catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
				pushFileSystemIfLocalNewer(sources[x], nd, localAlwaysPushed, recursive, startTag, counter);
			}

			return true;
		}
		else if (dest.isFile() && f.isDirectory())
		{
			try {
				// The throw sits inside the try only because getCanonicalPath() can throw; either
				// way a DataResourceException leaves the method.
				throw new DataResourceException("The source '" + f.getCanonicalPath() + "' cannot be a directory while the destination '" + dest.getCanonicalPath() + "' is a file.");
			} catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		}

		// Copies only when the local file is strictly newer. Equal times are skipped: local 5000
		// and dest 5000 means no copy. A missing dest reports 0, so any dated local file is
		// copied.
		TimestampValue tv = new TimestampValue(new Timestamp(dest.lastModified()));
		boolean push = false;
		long localtime = f.lastModified();

		if (tv == null) { push = true; }
		else {
			long remotetime = tv.getValue().getTime();
			if (remotetime >= localtime) push = false;
			else push = true;
		}

		// Also push when the sizes differ.
		if (!push && localAlwaysPushed)
		{
			long remotesize = dest.length();
			long localsize = f.length();
			if (remotesize != localsize) push = true;
		}

		// Checked again just before writing, so a stop requested during the comparison aborts
		// without copying.
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		if (push) {
			try {

				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + f.getName() + "'...";
				this.updateSystemTrayToolTip(st);
				FileUtility.copy(f, dest);
				this.lastFilesSynced.add(f.getCanonicalPath() + " copied to " + dest.getCanonicalPath());
				this.notifyFilesSynced();
				counter.setValue(counter.getValue() + 1);
				this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				// Gives dest the source's time, so on the next pass the times match and the file
				// is skipped unless the sizes differ.
				dest.setLastModified(f.lastModified());

				return true;
			} catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		}
		return false;

	}

	/**
	 * Walks f into dest with the same layout rules as pushFileSystemIfLocalNewer. Here the time of
	 * f is compared with the time of dest.
	 */
	private boolean pullFileSystemIfRemoteNewer(File f, File dest, boolean remoteAlwaysPushed, boolean recursive, String startTag, IntValue counter) throws DataResourceException {
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		if (dest.isDirectory() && f.isDirectory())
		{
			File[] sources = null;
			try {
				sources = FileUtility.getFiles(f);
				if (sources == null)
					return false;
			}catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }

			for (int x = 0; x < sources.length; x++)
			{
				File nd = null;
				try {
					nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
				} catch(IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				pullFileSystemIfRemoteNewer(sources[x], nd, remoteAlwaysPushed, recursive, startTag, counter);
			}

			if (recursive) {
				try {
					sources = FileUtility.getDirectories(f);
					if (sources == null || sources.length <= 0)
						return false;
				}catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }

				for (int x = 0; x < sources.length; x++)
				{
					File nd = null;
					try {
						nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
					} catch(IOException ioe) {
						throw new DataResourceException(ioe.getMessage(), ioe);
					}
					pullFileSystemIfRemoteNewer(sources[x], nd, remoteAlwaysPushed, recursive, startTag, counter);
				}
				return true;
			}
			else
				return true;
		}
		else if (dest.isDirectory() && f.isFile())
		{
			File sources[] = new File[1];
			sources[0] = f;

			for (int x = 0; x < sources.length; x++)
			{
				File nd = null;
				try {
					nd = new File(dest.getCanonicalPath() + File.separator + sources[x].getName());
				} catch(IOException ioe) {
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
				pullFileSystemIfRemoteNewer(sources[x], nd, remoteAlwaysPushed, recursive, startTag, counter);
			}

			return true;
		}
		else if (dest.isFile() && f.isDirectory())
		{
			try {
				throw new DataResourceException("The source '" + f.getCanonicalPath() + "' cannot be a directory while the destination '" + dest.getCanonicalPath() + "' is a file.");
			} catch(IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		}

		TimestampValue tv = new TimestampValue(new Timestamp(f.lastModified()));
		boolean push = false;
		long localtime = dest.lastModified();

		if (tv == null) { push = true; }
		else {
			long remotetime = tv.getValue().getTime();
			if (remotetime <= localtime) push = false;
			else push = true;
		}

		// Also copy when the sizes differ.
		if (!push && remoteAlwaysPushed)
		{
			long remotesize = dest.length();
			long localsize = f.length();
			if (remotesize != localsize) push = true;
		}

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		if (push) {
			try {

				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + f.getName() + "'...";
				this.updateSystemTrayToolTip(st);
				FileUtility.copy(f, dest);
				this.lastFilesSynced.add(f.getCanonicalPath() + " copied to " + dest.getCanonicalPath());
				this.notifyFilesSynced();
				counter.setValue(counter.getValue() + 1);
				this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				// Matching the times lets the next pass skip this file unless the sizes differ.
				dest.setLastModified(f.lastModified());
				return true;
			} catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		}
		return false;

	}
	/**
	 * Prompts only when encryption is on, prompting is enabled and the item has no password yet.
	 * In every other case it returns null. A verified password is stored on the item, so later
	 * calls do not prompt.
	 */
	private String promptForEncryptionPassword(FileSystemStorageSyncSourceItem item) throws VetoException, DataResourceException {
		String pwd = null;
		if (item.getEncryptionEnabled() && item.getPromptForEncryptionPassword() && item.getEncryptionPassword() == null) {
			debug(this, "Prompting for encryption password...");

			while (true) {

				JPanel msg = new JPanel();
				msg.setLayout(new BorderLayout());
				JLabel ip2 = new JLabel("Password:           ");
				msg.add("West", ip2);
				JPasswordField jt = new JPasswordField();
				jt.setColumns(32);
				msg.add("East", jt);

				JPanel msg2 = new JPanel();
				msg2.setLayout(new BorderLayout());
				JLabel ip3 = new JLabel("Verify Password:           ");
				msg2.add("West", ip3);
				JPasswordField jt3 = new JPasswordField();
				jt3.setColumns(32);
				msg2.add("East", jt3);

				JPanel msg3 = new JPanel();
				msg3.setLayout(new BorderLayout());
				// The verify field is placed above the password field.
				msg3.add("North", msg2);
				msg3.add("South", msg);

				JOptionPane c = new JOptionPane(msg3);
				String[] buttons = {
						"Ok", "Cancel"
				};
				c.setOptions(buttons);

				JDialog jd2 = c.createDialog(null, "ES File Sync Encryption");
				jd2.setModal(true);
				jd2.setVisible(true);

				// Closing the window instead of pressing a button leaves a value other than "Ok",
				// which is treated like Cancel.
				java.lang.Object o = c.getValue();
				jd2.dispose();

				// A cancel never hands back an unverified password from an earlier attempt.
				if (o == null || !o.equals(buttons[0]))
					return null;

				pwd = jt.getText();
				if (pwd == null || pwd.length() <= 0) {
					// An empty entry ends the prompt with a VetoException rather than asking
					// again. Only a mismatch loops.
					throw new VetoException("Encryption requires a password.");
				}

				String pwd2 = jt3.getText();
				if (pwd2 == null || pwd2.length() <= 0) {
					throw new VetoException("Please re-type the password.  The verify didn't match.");
				}

				// The length limit is checked after both fields are filled and before they are
				// compared.
				if (pwd.length() > 32)
					throw new VetoException("The maximum length allowed is 32 characters.");

				if (pwd.equals(pwd2)) {
					item.setEncryptionPassword(pwd);
					return pwd;
				}

				GUIEngine.showMessageDialog("Please re-type the password.  The verify didn't match.", "Try Again", null, 300, 100, true);
			}
		}
		return pwd;
	}

	/**
	 * Pulls whenever the remote time differs in either direction, or the sizes differ. In
	 * syncMode, a remote file with no date is taken as removed, and the local copy is deleted.
	 */
	private boolean pullIfRemoteDifferent(RemoteStorageEngine re, boolean addEncryptExtension, File f, String fileId, boolean syncMode, String startTag, IntValue counter) throws DataResourceException {
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);

		boolean pull = false;
		long localtime = f.lastModified();
		long remotetime = 0L;

		if (tv == null) {
			pull = false;
			if (syncMode) {
				try {
					FileUtility.delete(f, false, false);
					this.lastFilesSynced.add(f.getCanonicalPath() + " deleted.");
					this.notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch(Throwable fnf) {
					try {
						this.log("Cound not delete: '" + f.getCanonicalPath() + "': " + fnf.getMessage(), "warning", re);
					} catch (IOException ioe) { }
				}
			}
			return false;
		}

		remotetime = tv.getValue().getTime();
		// Any difference triggers a pull: local 7000 and remote 6000 still downloads, so the
		// remote copy wins.
		if (remotetime != localtime) pull = true;

		// Pull when the sizes differ even if the dates match.
		if (!pull) {
			long remotesize = re.getRemoteFileSize(fileId);
			long localsize = f.length();
			if (remotesize != localsize) pull = true;
		}

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		if (pull) {
			try {

				// The download goes to a ".estmp" sibling and is moved over f only once complete,
				// so a failed transfer leaves f untouched.
				File tmpFile = new File(f.getCanonicalPath() + ".estmp");// a temp file for a transfer
				try {
					re.getRemoteFileBytesInPieces(tmpFile, fileId);
					pauseCheck();

					// Encrypted content is saved under a ".esenc" name. The time and file id below
					// are then recorded on that renamed file.
					if (addEncryptExtension && isESEncrypted(tmpFile)) {
						String suf = FileUtility.getSuffix(f);
						File oldf = tmpFile;
						if (suf == null || !suf.equalsIgnoreCase("esenc")) {
							f = new File(f.getCanonicalPath() + ".esenc");// Force the .esenc extension
						}
						FileUtility.move(tmpFile, f, true);
						tmpFile = null;//to prevent delete in the finally block
					} else {
						FileUtility.move(tmpFile, f, true);
						tmpFile = null;
					}

					this.lastFilesSynced.add(f.getCanonicalPath() + " downloaded.");
					this.notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
					// Using the remote time makes the times equal on the next pass, so the file is
					// not pulled again unless the size changes.
					f.setLastModified(remotetime);
					this.putLocalFileId(f, fileId);
				} finally {
					// tmpFile is null after a successful move. Only a transfer that did not finish
					// leaves a temp file to delete.
					if (tmpFile != null && tmpFile.exists()) {
						try { FileUtility.delete(tmpFile); }
						catch (Exception ex) {
							log("Could not delete temp file '" + tmpFile + "' after trying to pull remote file", "warning", re);
						}
					}
				}
				return true;
			} catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		}
		return false;
	}

	/**
	 * Pulls only when the remote copy is strictly newer, or when sizes differ and
	 * remoteAlwaysPulled is set. A missing remote date only skips the file; it never deletes it.
	 */
	private boolean pullIfRemoteNewer(RemoteStorageEngine re, boolean addEncryptExtension, File f, String fileId, boolean remoteAlwaysPulled, String startTag, IntValue counter) throws DataResourceException {
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);

		boolean pull = false;
		long localtime = f.lastModified();
		long remotetime = 0L;

		if (tv == null) {
			try { this.debug(this, "Skipping file '" + f.getCanonicalPath() + "' and id '" + fileId + "' because no last modified date was found."); } catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
			pull = false;
			return false;
		}

		remotetime = tv.getValue().getTime();

		// Equal times count as up to date: remote 5000 and local 5000 skips the download.
		if (remotetime <= localtime) {
			try { this.debug(this, "Skipping file '" + f.getCanonicalPath() + "' and id '" + fileId + "' the remote file has an older last modified date than the local file."); pull = false; } catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		}
		else {
			try { this.debug(this, "Obtaining file '" + f.getCanonicalPath() + "' and id '" + fileId + "'."); } catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
			pull = true;
		}

		// Also pull when the sizes differ.
		if (!pull && remoteAlwaysPulled)
		{
			long remotesize = re.getRemoteFileSize(fileId);
			long localsize = f.length();
			if (remotesize != localsize) pull = true;
		}

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		if (pull) {
			try {

				String st = startTag + ": " + counter.getValue() + " files processed.  Downloading '" + f.getCanonicalPath() + "'...";
				this.updateSystemTrayToolTip(st);
				File tmpFile = new File(f.getCanonicalPath() + ".estmp");// a temp file for a transfer
				try {
					re.getRemoteFileBytesInPieces(tmpFile, fileId);
					pauseCheck();

					if (addEncryptExtension && isESEncrypted(tmpFile)) {
						String suf = FileUtility.getSuffix(f);
						File oldf = tmpFile;
						if (suf == null || !suf.equalsIgnoreCase("esenc")) {
							String oldPath = f.getCanonicalPath();
							f = new File(oldPath + ".esenc");// Force the .esenc extension
							this.debug(this, "Adding .esenc to extension of '" + oldPath + "'");
						}
						FileUtility.move(tmpFile, f, true);
						tmpFile = null;//to prevent delete in the finally block
					} else {
						FileUtility.move(tmpFile, f, true);
						tmpFile = null;
					}
					String msg = f.getCanonicalPath() + " downloaded.";
					this.lastFilesSynced.add(msg);
					debug(this, msg);
					this.notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					String msg2 = startTag + ": " + counter.getValue() + " files processed.";
					this.updateSystemTrayToolTip(msg2);
					f.setLastModified(remotetime);
					this.putLocalFileId(f, fileId);
				} finally {
					if (tmpFile != null && tmpFile.exists()) {
						try { FileUtility.delete(tmpFile); }
						catch (Exception ex) {
							log("Could not delete temp file '" + tmpFile + "' after trying to pull remote file", "warning", re);
						}
					}
				}
				return true;
			} catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		}
		return false;
	}

	/**
	 * Copies the remote time onto the local file and records its id without transferring any
	 * content. The counter is not increased. Returns false when the remote has no date.
	 */
	private boolean updateLocalDateFromRemote(RemoteStorageEngine re, File f, String fileId, String startTag, IntValue counter) throws DataResourceException {
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);

		if (tv != null) {
			long localtime = f.lastModified();
			long remotetime = 0L;

			remotetime = tv.getValue().getTime();
			f.setLastModified(remotetime);
			this.putLocalFileId(f, fileId);
			String st = startTag + ": " + counter.getValue() + " files processed.  Refreshed date/time for '" + f.getName() + "'...";
			this.updateSystemTrayToolTip(st);
			return true;
		}
		return false;
	}

	/**
	 * Treats dest as the remote side. It copies dest over f when dest is strictly newer, or when
	 * sizes differ and remoteAlwaysPulled is set.
	 */
	private boolean pullIfRemoteLocalFileNewer(File f, File dest, boolean remoteAlwaysPulled, String startTag, IntValue counter) throws DataResourceException {
		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		TimestampValue tv = new TimestampValue(new Timestamp(dest.lastModified()));

		boolean pull = false;
		long localtime = f.lastModified();
		long remotetime = 0L;

		if (tv == null) {
			pull = false;
			return false;
		}

		remotetime = tv.getValue().getTime();
		if (remotetime <= localtime) pull = false;
		else pull = true;

		// Also pull when the sizes differ.
		if (!pull && remoteAlwaysPulled)
		{
			long remotesize = dest.length();
			long localsize = f.length();
			if (remotesize != localsize) pull = true;
		}

		if (!isAvailable()) {
			debug(this, getName() + " is not available.  Process aborted.");
			return false;
		}
		pauseCheck();

		if (pull) {
			try {

				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + dest.getName() + "'...";
				this.updateSystemTrayToolTip(st);
				FileUtility.copy(dest, f);
				this.lastFilesSynced.add(dest.getCanonicalPath() + " copied to " + f.getCanonicalPath());
				this.notifyFilesSynced();
				counter.setValue(counter.getValue() + 1);
				this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				// Gives f the time of dest, so the next pass sees equal times and skips the copy.
				f.setLastModified(dest.lastModified());
				return true;
			} catch (IOException ioe) { throw new DataResourceException(ioe.getMessage(), ioe); }
		}
		return false;
	}

	
	

	// This method copies 'dest' over the local file if the size or last
	// modified times are different. Returns true if the file was copied.
	private boolean pullIfRemoteLocalFileDifferent(File f, File dest, boolean syncMode, String startTag, IntValue counter) throws DataResourceException {

		if (!this.isAvailable()) {
			this.debug(this, this.getName() + " is not available.  Process aborted.");
			return false;
		}
		
		this.pauseCheck();
		
		TimestampValue tv = new TimestampValue(new Timestamp(dest.lastModified()));

		boolean pull = false;

		long localtime = f.lastModified();
		long remotetime = 0;

		if (tv == null) {
			pull = false;
			if (syncMode) {
				// delete the local, because the remote no longer exists...
				try {
					FileUtility.delete(f, false, false);
					
					this.lastFilesSynced.add(f.getCanonicalPath() + " deleted.");
					this.notifyFilesSynced();
					
					// The shared counter goes up once per delete, copy, upload or download, and
					// the tray tooltip shows the running total.
					counter.setValue(counter.getValue() + 1);
					this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable fnf) {
					try { this.log("Cound not delete: '" + f.getCanonicalPath() + "': " + fnf.getMessage(),"warning",(RemoteStorageEngine)null); } catch (IOException ioe) { }
				}
			}
			return false;
		}
		else {
			remotetime = ((TimestampValue)tv).getValue().getTime();
			// Times must match exactly to the millisecond. Any difference copies 'dest' over the
			// local file, even when the local file is newer.
			if (remotetime != localtime) {
				pull = true;
			}
		}

		if (!pull) {
			// check the size as well...
			long remotesize = dest.length();
			long localsize = f.length();
			if (remotesize != localsize) {
				pull = true;
			}
		}
		
		// Availability is checked again before any copy. Returning false here counts as nothing
		// copied.
		if (!this.isAvailable()) {
			this.debug(this, this.getName() + " is not available.  Process aborted.");
			return false;
		}
		
		this.pauseCheck();

		if (pull) {
			
			try {
				String st = startTag + ": " + counter.getValue() + " files processed.  Copying '" + dest.getName() + "'...";
				this.updateSystemTrayToolTip(st);
				FileUtility.copy(dest, f);
				
				this.lastFilesSynced.add(dest.getCanonicalPath() + " copied to " + f.getCanonicalPath());
				this.notifyFilesSynced();
				
				counter.setValue(counter.getValue() + 1);
				this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");

				// The local time is copied from 'dest' so both files compare equal on the next
				// pass.
				f.setLastModified(dest.lastModified());
				return true;
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(),ioe);
			}
		}
		return false;
	}

	// This method pushes the local file if the size or last modified times
	// are different. Returns true if the file was uploaded.
	private boolean pushIfLocalDifferent(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String folderId, File f, String fileId, boolean alwaysPushLocal, String startTag, IntValue counter) throws DataResourceException {

		if (!this.isAvailable()) {
			this.debug(this, this.getName() + " is not available.  Process aborted.");
			return false;
		}
		
		if (this.ignoreFile(item, f)) {
			return false;
		}
		
		this.pauseCheck();

		TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);

		boolean push = false;

		long localtime = f.lastModified();

		HierarchyFolder fold = null;

		// If 'tv' is null then it does not exist...
		if (tv == null) {
			// directory (folder) probably does not exist, so try to get the folder
			if (folderId == null) {
				String rf = item.getRemoteFolder();
				if (rf != null) {
					rf = StringValue.expandString(rf,true,null,null);
				}
				fold = re.getRemoteFolder(rf);
			}
			else {
				fold = re.getRemoteFolder(folderId);
			}
			push = true;
		}
		else {
			long remotetime = ((TimestampValue)tv).getValue().getTime();
			if (remotetime != localtime) {
				push = true;
			}
		}

		// Sizes are compared only when alwaysPushLocal is set. Otherwise equal timestamps alone
		// mean no upload.
		if (!push && alwaysPushLocal) {
			// check the size as well...
			long remotesize = re.getRemoteFileSize(fileId);
			long localsize = f.length();
			if (remotesize != localsize) {
				push = true;
			}
		}
		
		if (!this.isAvailable()) {
			this.debug(this, this.getName() + " is not available.  Process aborted.");
			return false;
		}
		
		this.pauseCheck();

		if (push) {
			boolean ok = this.sizeCheck(item, f);
			if (ok) {
				try {
					if (fold != null) {
						// then it is a new file...
						// ...make sure to remove the local file id first
						removeLocalFileId(f,fileId);
						fileId = this.pushLocalFile(re, f, fold.getId().toString(), startTag, counter, item);
					}
					else {
						String st = startTag + ": " + counter.getValue() + " files processed.  Uploading '" + f.getName() + "'...";
						this.updateSystemTrayToolTip(st);
						try {
							boolean compression = false;
							// An update in place is compressed from 8192 bytes (8 KiB) up, while a
							// new upload in pushLocalFile needs 512*1024 = 524288 bytes.
							if (f.length() >= (8192)) {
								compression = true;
							}
							re.streamSaveFile(fileId, f.getName(), f.getCanonicalPath(), compression);
						}
						catch (DataResourceException ex) {
							String m = ex.getMessage();
							boolean resave = false;
							if (m != null) {
								m = m.toLowerCase();
								// The message is lowercased and must contain both phrases; only
								// this case retries the upload as a new file, and any other
								// failure is rethrown.
								if ((m.indexOf("in order to save the bytes.") >= 0) && (m.indexOf("could not obtain file") >= 0)) {
									resave = true;
								}
							}
							
							if (!resave) {
								throw ex;
							}
							
							// The folder is resolved the same way as when the remote timestamp was
							// missing.
							if (fold == null) {
								// directory (folder) probably does not exist, so try to get the folder
								if (folderId == null) {
									String rf = item.getRemoteFolder();
									if (rf != null) {
										rf = StringValue.expandString(rf,true,null,null);
									}
									fold = re.getRemoteFolder(rf);
								}
								else {
									fold = re.getRemoteFolder(folderId);
								}
							}
							
							if (fold == null) {
								throw new DataResourceException("Could not obtain the remote folder with id '" + folderId + "'.");
							}
							
							// ...make sure to remove the local file id first
							removeLocalFileId(f,fileId);
							// The retry creates a new remote file, so fileId is replaced by the id
							// that pushLocalFile returns, and that id is what the modified-time
							// lookup below uses.
							fileId = this.pushLocalFile(re, f, fold.getId().toString(), startTag, counter, item);
						}
					}
					this.lastFilesSynced.add(f.getCanonicalPath() + " uploaded.");
					this.notifyFilesSynced();
					counter.setValue(counter.getValue() + 1);
					this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
					TimestampValue tv2 =  re.getRemoteFileLastModifiedDate(fileId);
					if (tv2 != null) {
						f.setLastModified(((TimestampValue)tv2).getValue().getTime());
					}
					// When a folder was resolved, pushLocalFile has already stored the new id, so
					// the id is stored here only after an update in place.
					if (fold == null) {
						this.putLocalFileId(f,fileId);
					}
					return true;
				} catch (IOException ioe) {
					throw new DataResourceException(ioe.getMessage(),ioe);
				}
			}
			// This is reached only when sizeCheck rejected the file, because a successful upload
			// returns above.
			try {
				debug(this,"Skipping local file '" + f.getCanonicalPath() + "' because it exceeded the size limit...");
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(),ioe);
			}
		}
		return false;
	}
	
	private boolean isESEncrypted(byte[] bytes) throws IOException {
		return EncryptionUtility.isESEncrypted(bytes);
	}
	
	private boolean isESEncrypted(File file) throws IOException {
		return EncryptionUtility.isESEncrypted(file);
	}
	
	private String pushLocalFile(RemoteStorageEngine re, File f, String folderId, String startTag, IntValue counter, FileSystemStorageSyncSourceItem item) throws DataResourceException {
		
		boolean ok = this.sizeCheck(item, f);
		if (ok) {
			this.pauseCheck();
			try {
				byte[] bs = FileUtility.read(f, 6L);
				String suf;
				String nm = f.getName();
				// Only the first 6 bytes are read to detect encryption. Encrypted files get
				// ".esenc" added to the remote name unless the suffix already matches it, ignoring
				// case. The local file keeps its name.
				if (this.isESEncrypted(bs)) {
					suf = FileUtility.getSuffix(f);
					if ((suf == null) || (!suf.equalsIgnoreCase("esenc"))) {
						nm += ".esenc";
					}
				}
				debug(this, "Pushing local file '" + f.getCanonicalPath() + "'...");
				String st = startTag + ": " + counter.getValue() + " files processed.  Uploading '" + f.getName() + "'...";
				this.updateSystemTrayToolTip(st);
				boolean compression = false;
				if (f.length() >= (512*1024)) {
					compression = true;
				}
				String fileId = re.streamSaveNewFile(folderId, null, nm, f.getCanonicalPath(), false, null, compression);
				this.lastFilesSynced.add(f.getCanonicalPath() + " uploaded.");
				this.notifyFilesSynced();
				counter.setValue(counter.getValue() + 1);
				this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				this.pauseCheck();
				TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
				if (tv != null) {
					f.lastModified();
					long rem = ((TimestampValue)tv).getValue().getTime();
					f.setLastModified(rem);
				}
				this.putLocalFileId(f,fileId);
				this.pauseCheck();
				return fileId;
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(),ioe);
			}
		}
		try {
			debug(this,"Skipping local file '" + f.getCanonicalPath() + "' because it exceeded the size limit...");
		} catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
		// Null means the file was skipped for size and nothing was uploaded.
		return null;
	}		
	
	private String pullRemoteFile(RemoteStorageEngine re, File f, String fileId, String startTag, IntValue counter) throws DataResourceException {
		this.pauseCheck();
		try {
			String st = startTag + ": " + counter.getValue() + " files processed.  Downloading '" + f.getCanonicalPath() + "'...";
			this.updateSystemTrayToolTip(st);
			// The download goes to a sibling ".estmp" file first and is moved over the local file
			// only after it completes, so a failed download never replaces the existing local
			// copy.
			File tmpFile = new File(f.getCanonicalPath() + ".estmp");
			try {
				re.getRemoteFileBytesInPieces(tmpFile, fileId);
				this.pauseCheck();
				TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
				this.pauseCheck();
				long remotetime = ((TimestampValue)tv).getValue().getTime();
				FileUtility.move(tmpFile, f, true);
				// Clearing the reference tells the finally block that the move happened, so only a
				// leftover temp file is deleted.
				tmpFile = null;
				this.lastFilesSynced.add(f.getCanonicalPath() + " downloaded.");
				this.notifyFilesSynced();
				counter.setValue(counter.getValue() + 1);
				this.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed.");
				// The local modified time is set to the remote one after the move, so the next
				// comparison finds equal times and does not transfer the file again.
				f.setLastModified(remotetime);
				this.putLocalFileId(f,fileId);
			}
			finally {
				if (tmpFile != null && tmpFile.exists()) {
					try {
						FileUtility.delete(tmpFile);
					}
					catch (Exception ex) {
						this.log("Could not delete temp file '" + tmpFile + "' after trying to pull remote file","warning",re);
					}
				}
			}
			return fileId;
		} catch (IOException ioe) {
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
	}

	private boolean promptForSave(String fn) {
		
		Object[] options = {"OK", "CANCEL"};
		
		JLabel panel = new JLabel("Do you want to process '" + fn + "'?");
		JOptionPane jpz = new JOptionPane(panel);
		jpz.setMessageType(JOptionPane.PLAIN_MESSAGE);
		jpz.setOptionType(JOptionPane.OK_CANCEL_OPTION);
		jpz.setOptions(options);
		jpz.setInitialValue(options[0]);
		JDialog jd = jpz.createDialog(null, "ES File Sync");
		GUIUtility.setAlwaysOnTop(jd,true);
		jd.setVisible(true);
		Object choice = jpz.getValue();
		jd.dispose();
		
		// Any outcome other than choosing "OK", including closing the dialog, leaves the result at
		// a non-OK value.
		int result = JOptionPane.NO_OPTION;
		if (choice != null && choice.equals(options[0])) {
			result = JOptionPane.OK_OPTION;
		}

		// true when the user did not choose OK
		if (result != JOptionPane.OK_OPTION) {
			return true;
		}
		return false;
	}

	// This method causes the current thread to pause until the paused
	// flag is set to false.
	private void pauseCheck() {
		// This polls once a second. It returns either when the flag is cleared or when the engine
		// becomes unavailable, so callers recheck isAvailable afterwards.
		if (this.paused) {
			while (true) {
				if (!this.isAvailable()) {
					return;
				}
				try {
					Thread.sleep(1000);
				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable t) {}
				if (!this.paused) {
					return;
				}
			}
		}
	}

	private void debug(FileSystemStorageSyncEngine engine, String value) {
		if (engine.getDebugMode()) {
			String[] levels = engine.getLogLevels();
			boolean found = false;
			
			// Null log levels count as empty. "Debug" is appended once when no level matches,
			// ignoring case.
			if (levels == null) {
				levels = new String[] { };
			}
			
			for (int i = 0; i < levels.length; i++) {
				if (levels[i] != null && levels[i].equalsIgnoreCase("debug")) {
					found = true;
					break;
				}
			}
			if (!found) {
				levels = (String[])ArrayUtility.incrementArraySize(levels);
				levels[levels.length - 1] = "Debug";
				engine.setLogLevels(levels);
			}
			engine.log(value, "Debug");
		}
	}
	


    /**
     * Runs one synchronization pass over all configured sync items. Returns false at once if the
     * engine is unavailable. Otherwise it returns the result of the last transfer check performed.
     * Item errors are logged, or abort the pass when the item requests it. The only
     * DataResourceException that can escape is one thrown outside the item loop.
     */
    public boolean checkFileSystem() throws com.brivolor.exception.DataResourceException {

        try {
            try {
                // The engine's log file is reinitialised at <XML directory>/logs/<name>.log on
                // every pass. A failure there is only logged.
                String lftmp = com.brivolor.engine.XMLEngine.getXMLDirectory() + java.io.File.separator +
                        "logs" + java.io.File.separator + getName() + ".log";
                com.brivolor.io.Log.initialize(lftmp);
            }
            catch(java.io.IOException ioe)
            {
                log(ioe);
            }

            boolean processed = false;

            // Checked before taking the lock, and again before each item and each remote
            // operation, so an engine that becomes unavailable ends the pass with false.
            if(isAvailable()==false)
            {
                debug(this, getName() + " is not available.  Process aborted.");
                return false;
            }

            pauseCheck();

            boolean showQuota = true;

            java.util.HashMap logFolders = new java.util.HashMap();
            final String startTag = "ES File Sync - Synchronization Started at " + 
                        new com.brivolor.data.TimestampValue(new Timestamp(System.currentTimeMillis()));

            String openPath = detectOpenFileCopyAppPath();
            com.brivolor.io.FileUtility.setOpenFileCopyAppPath(openPath);

            // Final alias so the anonymous status thread can reach this engine.
            final FileSystemStorageSyncEngine engine = this;
            try
            {
            // Only one pass runs at a time on this engine. lastFilesSynced and running are set
            // only inside this lock.
            synchronized(criticalSection)
            {

            // Listeners are told about the emptied list before any new file is synced.
            lastFilesSynced.clear();
            notifyFilesSynced();

            running = true;

            // Mutable holders, because the status thread can only capture final variables. The
            // thread reads the count and current item while the loop updates them.
            final IntValue counter = new IntValue(0);
            final StringValue lastExamined = new StringValue("");
            try
            {
                final long start = System.currentTimeMillis();
                try
                {
                updateSystemTrayToolTip(startTag);

                // Reports progress every 5 seconds while the pass runs. It exits within one sleep
                // after running is cleared. Being a daemon, it never keeps the JVM alive.
                Thread statusUpdate = new Thread()
                {
                    public void run()
                    {
                        while(engine.isRunning())
                        {
                            try
                            {
                                Thread.sleep(5000);
                                if(engine.isRunning())
                                {
                                    String tip = engine.getSystemTrayToolTip();
                                    boolean ok = true;
                                    if(tip!=null)
                                    {
                                        tip = tip.toLowerCase();
                                        // While the tooltip shows an upload or download message,
                                        // the periodic status is held back so that message is not
                                        // overwritten.
                                        if(tip.indexOf("uploading")>=0 ||
                                            tip.indexOf("downloading")>=0)
                                        {
                                            ok = false;
                                        }
                                    }
                                    if(ok)
                                    {
                                        // Elapsed whole seconds, truncated: 12,345 ms since start
                                        // shows as 12.
                                        long now = (int)((System.currentTimeMillis() - start)/1000.0);
                                        engine.updateSystemTrayToolTip(startTag + ": " + counter.getValue() + " files processed. " + now + " seconds passed. " + 
                                            "Examining: " + lastExamined.toString() + ".", true);
                                    }
                                }
                            }catch(Exception eee){}
                            catch (ThreadDeath tdd) { throw tdd; }
                        }
                    }
                };
                statusUpdate.setName("Status Update");
                statusUpdate.setDaemon(true);
                statusUpdate.start();

                // A null or empty list skips all processing. The finally below still writes the
                // completion tooltip.
                FileSystemStorageSyncSourceItem[] items = getSyncItems();
                java.util.HashMap processedMap = new java.util.HashMap();
                java.util.HashMap pulledFolders = new java.util.HashMap();

                if(items!=null && items.length > 0)
                {
                    debug(this, "Ready to process " + items.length + " Sync Source Items...");
                    String pwd = null;

                    try {
                        // Everything below works on the array returned by SerialUtility.copy.
                        // Passwords and path swaps are applied to it only; the settings keep
                        // their own items, which receive just lastRun and the cleared refresh flag.
                        items = (FileSystemStorageSyncSourceItem[])com.brivolor.io.SerialUtility.copy(items);
                    }catch(java.io.IOException ioe){
                        throw new com.brivolor.exception.DataResourceException(ioe.getMessage(), ioe);
                    }

                    for(int i=0;i<items.length;i++)
                    {
                        // The stored encryptedPassword is consulted only for an encryption-enabled
                        // item without its own password, and only while no password has been
                        // found yet.
                        if(items[i].getEncryptionEnabled() && pwd==null && items[i].getEncryptionPassword()==null)
                        {
                            if(encryptedPassword!=null && encryptedPassword.length()>0)
                            {
                                pwd = EncryptionUtility.decryptString(encryptedPassword, passwordKey);
                                items[i].setEncryptionPassword(encryptedPassword);
                            }
                        }

                        // While no password has been found, the prompt is offered for every item,
                        // encrypted or not. Once pwd is set, it is reused for every later
                        // encryption-enabled item.
                        if(pwd==null)
                        {
                            pwd = promptForEncryptionPassword(items[i]);
                        }

                        if(pwd!=null && items[i].getEncryptionEnabled())
                        {
                            debug(this, "Setting encryption password for '" + items[i].toString() + "'.");
                            items[i].setEncryptionPassword(pwd);
                        }
                    }


                    for(int i=0;i<items.length;i++)
                    {

                        // need to determine if time has elapsed to run again yet??
                        boolean runIt = exceededLastRunSetting(items, i);
                        if(!runIt)
                        {
                            debug(this, "Skipping '" + items[i].toString() + "' because the run frequency has been exceeded yet.");
                            continue;
                        }

                        lastExamined.setValue(items[i].toString());


                        debug(this, "Getting ready to process '" + items[i].toString() + "'...");

                        // Reset for each item, so in GUI mode the quota dialog appears at most
                        // once per item. In service mode the flag is never cleared, and every
                        // quota error updates the tray.
                        showQuota = true;
              
                        if(isAvailable()==false)
                        {
                            debug(this, getName() + " is not available.  Process aborted.");
                            return false;
                        }

                        try
                        {

                        pauseCheck();

                        boolean skipPush = false;
                        String filePath = items[i].getFilePath();

                        if(filePath != null)
                        {
                            filePath = StringValue.expandString(filePath, true, null, null);
                        }

                        String mode = items[i].getMode();

                        // An item without a mode is skipped without saving its last run. An
                        // unrecognised mode sets no flags, so the item reaches the remote branch
                        // but performs no transfer.
                        if(mode==null || mode.equalsIgnoreCase(""))
                        {
                            continue;
                        }
                        else
                        {
                            boolean pull = false;
                            boolean smartPull = false;
                            boolean push = false;
                            boolean synchronize = false;
                            
                            debug(this, "Using mode '" + mode + "' for '" + items[i].toString() + "'...");
                            
                            if(mode.equalsIgnoreCase("pull"))
                            {
                                pull = true;
                            }
                            else if(mode.equalsIgnoreCase("smart pull"))
                            {
                                smartPull = true;
                            }
                            else if(mode.equalsIgnoreCase("push"))
                            {
                                push = true;
                            }
                            else if(mode.equalsIgnoreCase("push and pull")||
                                    mode.equalsIgnoreCase("pull and push"))
                            {
                                push = true;
                                pull = true;
                            }
                            else if(mode.equalsIgnoreCase("push and smart pull")||
                                    mode.equalsIgnoreCase("smart pull and push"))
                            {
                                push = true;
                                smartPull = true;
                            }
                            else if(mode.equalsIgnoreCase("synchronize"))
                            {
                                synchronize = true;
                            }

                            // A null file path makes this constructor throw NullPointerException.
                            // That error is handled like any other item failure below.
                            java.io.File file = new java.io.File(filePath);
                            
                            if(file.exists())
                            {
                                debug(this, "Found '" + filePath + "' on file system.  Ready to process.");
                            }
                            else
                            {
                                debug(this, "Did not find '" + filePath + "' on file system.  Skipping push.");
                                skipPush = true;
                            }


                            // A missing local path only rules out pushing. Pull, smart pull and
                            // synchronize may still create it, so only a push-only item is dropped
                            // here.
                            if(skipPush && pull==false && synchronize==false && smartPull==false)
                            {
                                continue;
                            }

                            String pe = items[i].getRemoteStorageEngineName();

                            // With no remote engine name, remoteEngine stays null, and every check
                            // method copies between two file-system paths.
                            if(pe==null || pe.length()<=0)
                            {
                                // null or undefined, performing file system to file system copy.
                                debug(this, "No Remote Storage Engine name specified for '" + items[i].toString() + "'.  Using file system processing.");

                                String fullpath = null;

                                try {
                                    fullpath = file.getCanonicalPath();
                                }
                                catch(java.io.IOException ioe)
                                {
                                    throw new DataResourceException(ioe.getMessage(), ioe);
                                }

                                if(isAvailable()==false)
                                {
                                    return false;
                                }

                                pauseCheck();

                                RemoteStorageEngine remoteEngine = null;

                                if(push)
                                {
                                    if(file.isFile())
                                    {
                                        // A single file that reports processed ends the item at
                                        // once, so pull and synchronize are not tried. A directory
                                        // push always saves the last run and continues to the
                                        // other modes.
                                        processed = checkForFilePush(processedMap, remoteEngine, items[i], fullpath, file, startTag, counter);

                                        if(processed)
                                        {
                                            saveLastRun(items, i);
                                            continue;
                                        }
                                    }
                                    else
                                    {
                                        processed = checkDirectoryForFilePush(processedMap, remoteEngine, items[i], null, fullpath, file, startTag, counter, pulledFolders);

                                        saveLastRun(items, i);
                                    }
                                }


                                // In file-system mode a pull reverses the roles. The item's file
                                // path and remote folder are replaced with canonical paths, and
                                // the push routine is called with the remote folder as its source.
                                // The finally block restores both values, so the item keeps its
                                // configured paths. This block always ends with continue, so
                                // synchronize never runs for the item after a pull here.
                                if(pull || smartPull)
                                {
                                    String oldrf = items[i].getRemoteFolder();
                                    String oldfp = items[i].getFilePath();

                                    try
                                    {
                                        String rf = items[i].getRemoteFolder();
                                        if(rf == null || rf.length() <= 0)
                                        {
                                            throw new com.brivolor.exception.DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
                                        }

                                        if(rf != null)
                                        {
                                            rf = StringValue.expandString(rf, true, null, null);
                                        }

                                        String source = file.getCanonicalPath();
                                        items[i].setFilePath(source);                                        

                                        java.io.File newFile = new java.io.File(rf);
                                        try {
                                            items[i].setRemoteFolder(newFile.getCanonicalPath());
                                        }catch(java.io.IOException ioe){
                                            throw new DataResourceException(ioe.getMessage(), ioe);
                                        }

                                        // local file becomes remote file!
                                        if(newFile.isFile())
                                        {
                                            // The push routine copies into its remote folder, here the local file.
                                            items[i].setRemoteFolder(source);
                                            processed = checkForFilePush(processedMap, remoteEngine, items[i], rf, newFile, startTag, counter);
                                            if(processed)
                                            {
                                                saveLastRun(items, i);
                                                continue;
                                            }
                                        }
                                        else
                                        {
                                            processed = checkDirectoryForFilePull(processedMap, remoteEngine, items[i], null, rf, newFile, startTag, counter, pulledFolders);
                                            saveLastRun(items, i);
                                        }


                                        continue;
                                    }
                                    finally
                                    {
                                        items[i].setRemoteFolder(oldrf);
                                        items[i].setFilePath(oldfp);
                                    }
                                }

                                try
                                {
                                // With synchronizeUsingLocal set, the roles are swapped. The
                                // remote folder is overwritten with the local path and the
                                // configured remote path is treated as the local file. Unlike the
                                // pull branch, the changed remote folder is not restored
                                // afterwards.
                                if(synchronize && file.exists())
                                {
                                    if(file.isFile())
                                    {
                                        if(items[i].getSynchronizeUsingLocal()==false)
                                        {
                                            processed = checkForLocalFileSynchronizePull(processedMap, remoteEngine, items[i], fullpath, file, startTag, counter);
                                        }
                                        else // means use the remote folder as the local file for syncing.
                                        {
                                            String rf = items[i].getRemoteFolder();
                                            if(rf == null || rf.length() <= 0)
                                            {
                                                throw new com.brivolor.exception.DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
                                            }

                                            if(rf != null)
                                            {
                                                rf = StringValue.expandString(rf, true, null, null);
                                            }

                                            File remoteFile = new File(rf);

                                            items[i].setRemoteFolder(file.getCanonicalPath());

                                            processed = checkForLocalFileSynchronizePull(processedMap, remoteEngine, items[i], remoteFile.getCanonicalPath(), remoteFile, startTag, counter);
                                        }

                                        saveLastRun(items, i);
                                    }
                                    else
                                    {
                                        if(items[i].getSynchronizeUsingLocal()==false)
                                        {
                                            processed = checkForLocalFileSynchronizePull(processedMap, remoteEngine, items[i], fullpath, file, startTag, counter);
                                            saveLastRun(items, i);
                                        }
                                        else
                                        {
                                            String rf = items[i].getRemoteFolder();
                                            if(rf == null || rf.length() <= 0)
                                            {
                                                throw new com.brivolor.exception.DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
                                            }

                                            if(rf != null)
                                            {
                                                rf = StringValue.expandString(rf, true, null, null);
                                            }

                                            File remoteFile = new File(rf);
                                            items[i].setRemoteFolder(file.getCanonicalPath());

                                            processed = checkForLocalFileSynchronizePull(processedMap, remoteEngine, items[i], remoteFile.getCanonicalPath(), remoteFile, startTag, counter);
                                            saveLastRun(items, i);
                                        }
                                    }
                                }
                                }catch(java.io.IOException ioe)
                                {
                                    throw new DataResourceException(ioe.getMessage(), ioe);
                                }
                            }
                            else
                            {
                                if(pe != null)
                                {
                                    pe = StringValue.expandString(pe, true, null, null);
                                }

                                // A name like "backup.xml" becomes "backup" before the registry
                                // lookup.
                                if(pe.toLowerCase().endsWith(".xml"))
                                {
                                    // for some reason, the name has ".xml" tagged on the end, and that is no good...
                                    pe = pe.substring(0, pe.length() - 4);
                                }

                                debug(this, "'" + pe + "' being used for Remote Storage Engine.  Preparing to process '" + items[i].toString() + "'...");

                                String fullpath = null;

                                try {
                                    fullpath = file.getCanonicalPath();
                                }
                                catch(java.io.IOException ioe)
                                {
                                    throw new DataResourceException(ioe.getMessage(), ioe);
                                }

                                if(isAvailable()==false)
                                {
                                    debug(this, getName() + " is not available.  Process aborted.");
                                    return false;
                                }

                                pauseCheck();

                                // A registered engine is reused. Otherwise one is created with an
                                // automatic licence that exists only during construction; the
                                // finally removes it even if the constructor throws.
                                com.brivolor.engine.Engine en = EngineRegistry.getEngine(pe);
                                RemoteStorageEngine remoteEngine = null;
                                if(en==null)
                                {
                                    debug(this, pe + " is not currently registered in the Engine Registry.  Starting Remote Storage Engine...");
                              
                                    try
                                    {
                                        com.brivolor.security.LicenseEngine.addAutoLicense(pe);

                                        try
                                        {
                                            en = new RemoteStorageEngine(pe);
                                            remoteEngine = (RemoteStorageEngine)en;
                                            debug(this, pe + " has been started.");
                                        }
                                        finally
                                        {
                                            com.brivolor.security.LicenseEngine.removeAutoLicense(pe);
                                        }
                                    }catch(com.brivolor.exception.InitializeException ie){
                                        throw new DataResourceException(ie.getMessage(), ie);
                                    }
                                }
                                else
                                {
                                    // An engine registered under this name must be a
                                    // RemoteStorageEngine. Otherwise the cast throws, and the item
                                    // is handled by the error logic below.
                                    remoteEngine = (RemoteStorageEngine)en;
                                }

                                String remoteLogFolder = null;
                                boolean uploadLogs = false;

                                // Problems scanning the log directory are only logged and never
                                // stop the item's sync.
                                try
                                {
                                    // first scan for any pending log entries...
                                    String lfpath = com.brivolor.io.Log.getLogDirectory();
                                    if(lfpath!=null && lfpath.length()>0)
                                    {
                                        // ok, we got one, so lets upload any existing logs...
                                        debug(this, "Examining '" + lfpath + "' for log files to upload...");

                                        java.io.File[] logFiles = com.brivolor.io.FileUtility.getFiles(lfpath);

                                        if(logFiles!=null && logFiles.length>0)
                                        {
                                            // yes, we have some log files...so use the log folder.
                                            uploadLogs = true;
                                            debug(this, logFiles.length + " potential log files found for processing...");
                                        }
                                        else
                                        {
                                            debug(this, "No log files found.");
                                        }
                                    }
                                }
                                catch(Exception ex)
                                {
                                    log(ex, "error", remoteEngine);
                                }

                                if(uploadLogs)
                                {
                                    String key = items[i].toString();
                                    // Expanded log folders are cached per item name for this pass.
                                    // Only usable expansions are cached, so a failed one is
                                    // retried for the next item with the same name.
                                    remoteLogFolder = (String)logFolders.get(key);
                                    if(remoteLogFolder == null)
                                    {
                                        String lf = items[i].getRemoteLogFolder();
                                        if(lf!=null && lf.length()>0)
                                        {
                                            // let the remote engine expand the configured log folder name
                                            String before = lf;
                                            remoteLogFolder = remoteEngine.getRemoteExpandedString(lf, "~");

                                            // The remote side can return the text "null" for an
                                            // unknown name, which is treated the same as no
                                            // folder.
                                            if(remoteLogFolder!= null && remoteLogFolder.equalsIgnoreCase("null")==false &&
                                                remoteLogFolder.length()>0)
                                            {
                                                debug(this, "Using remote log file '" + remoteLogFolder + "' for log uploads for '" + items[i].toString() + "'.");

                                                boolean ok = true;

                                                // an unexpanded %...% specification is not a usable folder
                                                if(remoteLogFolder.equals(before) &&
                                                        remoteLogFolder.charAt(0)=='%' &&
                                                        remoteLogFolder.charAt(remoteLogFolder.length() - 1)=='%')
                                                {
                                                    ok = false;
                                                }

                                                if(ok)
                                                {
                                                    logFolders.put(key, remoteLogFolder);
                                                }
                                                else
                                                {
                                                    remoteLogFolder = null;
                                                }
                                            }
                                        }
                                    }
                                }

                                try
                                {
                                // In the remote branch the order is smart pull, push, pull, then
                                // synchronize. A single-file check that reports processed ends the
                                // item before the later modes.
                                if(smartPull)
                                {
                                    if(file.isFile())
                                    {
                                        debug(this, "Performing Smart Pull for local file '" + file.getCanonicalPath() + "'...");
                                        processed = checkForFilePull(processedMap, remoteEngine, items[i], fullpath, file, startTag, counter);
                                        if(processed)
                                        {
                                            saveLastRun(items, i);
                                            continue;
                                        }
                                    }
                                    else
                                    {
                                        debug(this, "Performing Smart Pull for local directory '" + file.getCanonicalPath() + "'...");
                                        String rf = items[i].getRemoteFolder();
                                        if(rf == null || rf.length() <= 0)
                                        {
                                            throw new com.brivolor.exception.DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
                                        }

                                        if(rf != null)
                                        {
                                            rf = StringValue.expandString(rf, true, null, null);
                                        }

                                        processed = checkDirectoryForFileSmartPull(processedMap, remoteEngine, items[i], rf, fullpath, file, 0, startTag, counter);

                                        // A processed smart-pull directory persists the item list
                                        // immediately, not only at the end of the pass.
                                        if(processed)
                                        {
                                            saveLastRun(items, i);
                                        }
                                    }
                                }

                                if(push)
                                {
                                    if(file.isFile())
                                    {
                                        debug(this, "Performing Push for local file '" + file.getCanonicalPath() + "'...");
                                        processed = checkForFilePush(processedMap, remoteEngine, items[i], fullpath, file, startTag, counter);
                                        if(processed)
                                        {
                                            saveLastRun(items, i);
                                            continue;
                                        }
                                    }
                                    else
                                    {
                                        String rf = items[i].getRemoteFolder();
                                        if(rf == null || rf.length() <= 0)
                                        {
                                            throw new com.brivolor.exception.DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
                                        }

                                        if(rf != null)
                                        {
                                            rf = StringValue.expandString(rf, true, null, null);
                                        }

                                        debug(this, "Performing Push for local directory '" + file.getCanonicalPath() + "'...");
                                        processed = checkDirectoryForFilePush(processedMap, remoteEngine, items[i], rf, fullpath, file, startTag, counter, pulledFolders);

                                        saveLastRun(items, i);
                                    }
                                }

                                if(pull)
                                {
                                    if(file.isFile())
                                    {
                                        debug(this, "Performing Pull for local file '" + file.getCanonicalPath() + "'...");
                                        processed = checkForFilePull(processedMap, remoteEngine, items[i], fullpath, file, startTag, counter);
                                        if(processed)
                                        {
                                            saveLastRun(items, i);
                                            continue;
                                        }
                                    }
                                    else
                                    {
                                        String rf = items[i].getRemoteFolder();
                                        if(rf == null || rf.length() <= 0)
                                        {
                                            throw new com.brivolor.exception.DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
                                        }

                                        if(rf != null)
                                        {
                                            rf = StringValue.expandString(rf, true, null, null);
                                        }

                                        debug(this, "Performing Pull for local directory '" + file.getCanonicalPath() + "'...");
                                        processed = checkDirectoryForFilePull(processedMap, remoteEngine, items[i], rf, fullpath, file, 0, startTag, counter);
                                        saveLastRun(items, i);
                                    }
                                }

                                // Synchronize needs an existing local path. A missing one was not
                                // skipped above, but nothing is done for it here.
                                if(synchronize && file.exists())
                                {
                                    if(file.isFile())
                                    {
                                        debug(this, "Performing Synchronize for local file '" + file.getCanonicalPath() + "'...");
                                        if(items[i].getSynchronizeUsingLocal()==false)
                                        {
                                            processed = checkForFileSynchronizePull(processedMap, remoteEngine, items[i], fullpath, file, startTag, counter);
                                        }
                                        else
                                        {
                                            // lets use the local file system as the remote origin
                                            processed = checkForFileSynchronizePush(processedMap, remoteEngine, items[i], fullpath, file, startTag, counter);
                                        }

                                        saveLastRun(items, i);
                                    }
                                    else
                                    {
                                        debug(this, "Performing Synchronize for local directory '" + file.getCanonicalPath() + "'...");
                                        String rf = items[i].getRemoteFolder();
                                        if(rf == null || rf.length() <= 0)
                                        {
                                            throw new com.brivolor.exception.DataResourceException("A valid remote folder must be specified for '" + items[i].toString() + "'");
                                        }

                                        if(rf != null)
                                        {
                                            rf = StringValue.expandString(rf, true, null, null);
                                        }

                                        if(items[i].getSynchronizeUsingLocal()==false)
                                        {
                                            processed = checkDirectoryForFileSynchronizePull(processedMap, remoteEngine, items[i], rf, fullpath, file, 0, startTag, counter);
                                        }
                                        else
                                        {
                                            // local directory gets synchronized with the remote one!
                                            processed = checkDirectoryForFileSynchronizePush(processedMap, remoteEngine, items[i], rf, fullpath, file, startTag, counter);
                                        }
                                        saveLastRun(items, i);
                                    }
                                }
                                }finally
                                {
                                    if(remoteLogFolder!=null && remoteLogFolder.length()>0 && remoteEngine!=null)
                                    {
                                        // make sure the remote log folder exists
                                        HierarchyFolder hf = null;
                                        try
                                        {
                                            hf = remoteEngine.getRemoteFolder(remoteLogFolder);
                                        } 
                                        catch(DataResourceException dre)
                                        {
                                            String message = dre.getMessage();
                                            if(message==null ||
                                                message.toLowerCase().indexOf("is not a folder or cannot be found.".toLowerCase())<0)
                                            {
                                                throw dre;
                                            }
                                        }

                                        if(hf!=null)
                                        {
                                            String folderId = hf.getId().toString();

                                            // remote folder exists, so lets upload the local log files...
                                            String lfpath = com.brivolor.io.Log.getLogDirectory();
                                            if(lfpath!=null)
                                            {
                                                final int MAX_FILES = 10;
                                                // keep at most MAX_FILES log files and delete the rest
                                                File[] logFiles = com.brivolor.io.FileUtility.getFiles(lfpath, (byte)1);
                                                if(logFiles!=null && logFiles.length>0)
                                                {
                                                    if(logFiles.length > MAX_FILES)
                                                    {
                                                        debug(this, "Removing extra log files...");

                                                        // Deletes entries from index MAX_FILES onward in the
                                                        // order getFiles returned them. With 14 files, the
                                                        // last 4 of that order are removed. Delete failures
                                                        // are ignored.
                                                        for(int k=MAX_FILES;k<logFiles.length;k++)
                                                        {
                                                            try
                                                            {
                                                                com.brivolor.io.FileUtility.delete(logFiles[k]);
                                                            }
                                                            catch (ThreadDeath tdd) { throw tdd; }
                                                            catch(Throwable t){
                                                            }
                                                        }

                                                        // The directory is listed again, this time without
                                                        // the byte argument, so the upload loop works on
                                                        // whatever is left on disk.
                                                        logFiles = com.brivolor.io.FileUtility.getFiles(lfpath);
                                                    }

                                                    // upload the remaining log files to the target folder...
                                                    if(logFiles!=null)
                                                    {
                                                        for(int k=0;k<logFiles.length;k++)
                                                        {
                                                        try
                                                        {
                                                            if(logFiles[k].isFile() && logFiles[k].canRead())
                                                            {
                                                                    debug(this, "Processing log file '" + logFiles[k].getCanonicalPath() + "'...");

                                                                    byte[] bs = com.brivolor.io.FileUtility.read(logFiles[k]);
                                                                    String msg = new String(bs);

                                                                    boolean skip = false;

                                                                    msg = msg.toLowerCase();

                                                                    // A log consisting of these routine failures is not
                                                                    // uploaded, but it still counts as handled and is
                                                                    // deleted below.
                                                                    if(msg.indexOf("connection timed out: connect")>=0 ||
                                                                        msg.indexOf("another process has locked a portion of the file")>=0)
                                                                    {
                                                                        skip = true;
                                                                        debug(this, "Skipping log file '" + logFiles[k].getCanonicalPath() + "' because it contains normal log messages.");
                                                                    }

                                                                    String fileId = null;

                                                                    if(!skip)
                                                                    {
                                                                        debug(this, "Uploading log file '" + logFiles[k].getCanonicalPath() + "'...");

                                                                        boolean compression = true;

                                                                        // upload the log file into the remote log folder
                                                                        fileId = remoteEngine.streamSaveNewFile(folderId, null, logFiles[k].getName(), logFiles[k].getCanonicalPath(), false, null, compression);
                                                                    }

                                                                    // The log file is deleted if it was skipped as
                                                                    // routine, or if the upload returned an id exactly
                                                                    // 36 characters long. Any other result leaves the
                                                                    // file in place for the next pass.
                                                                    if(skip || (fileId!=null && fileId.length()==36))
                                                                    {
                                                                        // and delete it if we are successful!
                                                                        try
                                                                        {
                                                                            logFiles[k].delete();
                                                                        }catch(Exception ex){
                                                                        }
                                                                    }
                                                                }
                                                        }catch(Exception ex){
                                                        }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }

                        }catch(ThreadDeath tdd) { throw tdd; }
                        catch(Throwable t){
                            // A quota message gets a user notice, then falls through to the normal
                            // abort-or-continue handling.
                            String msg = t.getMessage();

                            if(msg!=null && msg.toLowerCase().indexOf("maximum space quota")>=0)
                            {
                                debug(this, "Maximum quota has been hit on server.");

                                if(showQuota)
                                {
                                    if(getServiceMode())
                                    {
                                        updateSystemTray("ES File Sync Error", "The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", getServiceMode());
                                    }
                                    else
                                    {
                                        com.brivolor.gui.swing.GUIEngine.showMessageDialog("The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", "ES File Sync Failure", null, 300, 100, false);
                                        showQuota = false;
                                    }
                                }
                            }

                            // With abortOnError the throwable goes to the outer handler, which
                            // logs it and stops all remaining items. The method then still returns
                            // normally. Otherwise the error is logged under the item's name and
                            // the next item runs.
                            if(items[i].getAbortOnError())
                            {
                                throw t;
                            }
                            else
                            {
                                // The wrapper adds the item's name so the log shows which source
                                // failed.
                                DataResourceException nr = new DataResourceException("An error occurred for '" + items[i].toString() + "', but sync is continuing: " + t.getMessage(), t);
                                log(nr, "error", (RemoteStorageEngine)null);
                            }
                        }
                    }

                    // refreshLocalDatesFromServer is a one-shot flag, cleared after the pass. The
                    // list is saved only if some item had it set. An early return or an abort
                    // skips this step.
                    boolean changed = false;

                    for(int i=0;i<items.length;i++)
                    {
                        if(items[i].getRefreshLocalDatesFromServer())
                        {
                            items[i].setRefreshLocalDatesFromServer(false);
                            getSyncItems()[i].setRefreshLocalDatesFromServer(false);
                            changed = true;
                        }
                    }

                    if(changed)
                    {
                        saveProperties();
                    }
                }
                }
                finally
                {
                // Runs even after an early return. For example, 83,500 ms between start and end is
                // reported as 83.5 seconds.
                long end = System.currentTimeMillis();

                updateSystemTrayToolTip("ES File Sync - Last synchronization was at " + 
                    new com.brivolor.data.TimestampValue(new Timestamp(end)) + " and took " +
                    String.valueOf((end - start)/1000.0) + " seconds to complete.  " + counter.getValue() + " files processed.");

                }
            }
            catch (ThreadDeath tdd) {
                // running is cleared before the rethrow so the status thread stops. ThreadDeath is
                // always rethrown so a stopped thread really ends.
                running = false;
                updateSystemTray("ES File Sync Error", tdd.getMessage(), getServiceMode());
                throw tdd;
            }
            catch(Throwable t){
                // Errors that escape the item loop are logged here and not rethrown, so the method
                // still returns processed.
                running = false;
                String msg = t.getMessage();

                if(msg!=null && msg.toLowerCase().indexOf("maximum space quota")>=0)
                {
                    debug(this, "Maximum quota has been hit on server.");

                    if(showQuota)
                    {
                        if(getServiceMode())
                        {
                            updateSystemTray("ES File Sync Error", "The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", getServiceMode());
                        }
                        else
                        {
                            com.brivolor.gui.swing.GUIEngine.showMessageDialog("The maximum space quota has been reached.  Please contact the system administrator for increased storage space.", "ES File Sync Failure", null, 300, 100, false);
                            showQuota = false;
                        }
                    }
                }

                log(t, "error", (RemoteStorageEngine)null);
            }

            }// end synchronized
            }
            finally
            {
                // Cleared on every exit, including early returns, so isRunning turns false and the
                // status thread ends.
                running = false;
            }

            // Holds only the result of the last check call that ran, not whether anything was
            // processed in the pass. If the first item reports true and a later one false, the
            // method returns false.
            return processed;
        }
        finally
        {
            debug(this, "The processing function is done.");
        }
    }
    



  public void log(Object value, String logLevel, RemoteStorageEngine rse) {
    // The version and class name are attached to every logged entry.
    super.log(value, logLevel, "in version " + getVersion() + " of " +
              getClass().getName());
    if (value != null) {
      // Update the tray text if it is an error etc.  Someone needs to know about it.
      String title = "ES File Sync";
      if (logLevel != null && logLevel.equalsIgnoreCase("error")) {
        title = "ES File Sync Error";
      }
      String vs = value.toString();
      String vl = vs.toLowerCase();
      boolean systray = true;
      // Connection and access problems are not shown in the tray.
      if (vl.indexOf("socket write error") >= 0 ||
          vl.indexOf("java.net.UnknownHostException".toLowerCase()) >= 0 ||
          vl.indexOf("connection reset") >= 0 || vl.indexOf("access is denied") >= 0) {
        systray = false;
      }
      else {
        // Don't send out more than one email about this every eight hours.
        if (rse != null && vl.indexOf("has been locked out") >= 0) {
          try {
            long now = System.currentTimeMillis();
            // 60 * 1000 * 60 * 8 is 28,800,000 ms, or eight hours, and fits in an int. A zero or
            // negative timestamp means no lock-out message has been sent yet.
            if (lastSystemMessageSend <= 0 ||
                (now - lastSystemMessageSend) >= (60 * 1000 * 60 * 8)) {
              // The timestamp is set before sending, so a send that throws still starts a new
              // eight-hour quiet period.
              lastSystemMessageSend = now;
              rse.sendSystemMessage("ES File Sync Account Lock Out", vs);
            }
          }
          catch (DataResourceException dre) {
            // Ignore failures to send the message.
          }
        }
      }
      if (systray) {
        updateSystemTray(title, vs, getServiceMode());
      }
    }
  }


  /**
   * x must be a valid index into items.
   */
  public boolean exceededLastRunSetting(FileSystemStorageSyncSourceItem[] items, int x) throws DataResourceException {
    long runFrequency = items[x].getRunFrequency();
    // A frequency of zero or less means the item is due on every pass.
    if (runFrequency <= 0) {
      return true; // Always sync.
    }
    long lastRun = items[x].getLastRun();
    long now = System.currentTimeMillis();
    // The interval must be strictly exceeded. With lastRun 1000 and runFrequency 500, the run
    // is due only once now is past 1500.
    if ( (lastRun + runFrequency) < now) {
      return true;
    }
    return false;
  }

  private void saveLastRun(FileSystemStorageSyncSourceItem [] items, int x) throws DataResourceException {
    // The settings' own item takes the new last run time and the last smart pull date, which
    // persist with the other settings.
    items[x].setLastRun(System.currentTimeMillis());
    getSyncItems()[x].setLastRun(items[x].getLastRun());
    getSyncItems()[x].setLastSmartPullDate(items[x].getLastSmartPullDate());
    saveProperties();
  }

  private boolean ignoreFile(FileSystemStorageSyncSourceItem item, File f) {
    String names[] = item.getFileNamesToIgnore();
    // Always ignore temporary files from ES File Sync.
    if (f.getName().toLowerCase().endsWith(".estmp")) {
      return true;
    }
    if (names != null) {
      for (int i = 0; i < names.length; i++) {
        if (names[i] != null) {
          String name = names[i];
          if (name != null) {
            // Configured names are expanded first, then compared to the bare file name ignoring
            // case, not to the path.
            name = StringValue.expandString(name, true, null, null);
          }
          if (name.equalsIgnoreCase(f.getName())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private String getMD5Sum(File f) throws DataResourceException {
    // Get the MD5 hash of the file contents.
    String md5 = null;
    try {
      FileInputStream fis = new FileInputStream(f);
      BufferedInputStream bs = new BufferedInputStream(fis);
      try {
        md5 = MD5SumUtility.getSum(bs);
      }
      finally {
        // Errors on close are swallowed so they cannot replace a computed sum or the original
        // error. ThreadDeath is still rethrown.
        try { bs.close(); } catch (ThreadDeath tdd) { throw tdd; } catch (Throwable t){}
        try { fis.close(); } catch (ThreadDeath tdd) { throw tdd; } catch (Throwable t){}
      }
    }
    catch (Exception ex) {
      // Any failure, such as a missing or unreadable file, surfaces as a DataResourceException.
      throw new DataResourceException(ex.getMessage(), ex);
    }
    return md5;
  }

  private boolean checkForFilePush(HashMap hm,
                                   RemoteStorageEngine re,
                                   FileSystemStorageSyncSourceItem item,
                                   String fullpath,
                                   File f,
                                   String startTag,
                                   IntValue counter) throws DataResourceException {
    // Each check of isAvailable and call to pauseCheck lets the sync stop or wait between steps.
    // An unavailable engine counts as nothing pushed.
    if (!isAvailable()) {
      return false;
    }
    // Skip this file if it is okay to do so.
    if (ignoreFile(item, f)) {
      return false;
    }
    pauseCheck();
    boolean found = false;

    // Without a remote engine, the item's remote folder is treated as a local file system path.
    if (re == null) {
      // No remote storage engine.  Standard File compare and copy.
      String rf = item.getRemoteFolder();
      if (rf != null) {
        rf = StringValue.expandString(rf, true, null, null);
      }
      File dest = new File(rf);
      try {
        // A missing destination folder is only created here when new items may be pushed.
        if (!dest.exists() && f.isDirectory()) {
          if (item.getPushNew()) {
            FileUtility.createDirectory(dest);
          }
        }
        else if (!dest.exists() && f.isFile()) {
          // A missing destination file is not created unless new items may be pushed.
          if (!item.getPushNew()) {
            return false;
          }
          String st = startTag + ": " + counter.getValue() +
              " files processed.  Copying '" + f.getName() + "'...";
          updateSystemTrayToolTip(st);
          FileUtility.copy(f, dest);
          lastFilesSynced.add(f.getCanonicalPath() + " copied to " +
                              dest.getCanonicalPath());
          notifyFilesSynced();
          counter.setValue(counter.getValue() + 1);
          updateSystemTrayToolTip(startTag + ": " + counter.getValue() +
                                  " files processed.");
          // Just in case... sync the lastModified date.
          dest.setLastModified(f.lastModified());
          return true;
        }
      }
      catch (IOException ioe) {
        throw new DataResourceException(ioe.getMessage(), ioe);
      }
      if (!isAvailable()) {
        return false;
      }
      pauseCheck();
      // At this point both the file/folder exist so check.
      if (dest.exists() && dest.isFile()) {
        // A destination that is a single file can only be matched with a single source file.
        if (!f.isFile()) {
          throw new DataResourceException(
              "A source directory cannot point to a single file for a destination.  The destination must be a directory.");
        }
        // Push if the local file is newer.
        if (item.getPushUpdates()) {
          boolean skip = false;
          if (item.getConfirmFileSystemCapture()) {
            // promptForSave returning true means the file is skipped.
            skip = promptForSave(fullpath);
          }
          if (skip) {
            return false;
          }
          boolean localAlwaysPushed = item.getPushLocalAlways();
          if (localAlwaysPushed || item.getPushByDate()) {
            return pushFileSystemIfLocalNewer(f, dest, localAlwaysPushed,
                                              item.getUseSubDirectories(),
                                              startTag, counter);
          }
        }
      }
      else {
        // Same if they are both folders.
        if (!dest.exists()) {
          try {
            FileUtility.createDirectory(dest);
          }
          catch (ThreadDeath tdd) {
            throw tdd;
          }
          catch (Throwable t2) {
            throw new DataResourceException(t2.getMessage(), t2);
          }
          dest.mkdirs();
        }
        File[] children = dest.listFiles();
        if (!isAvailable()) {
          return false;
        }
        pauseCheck();
        // A source directory is walked child by child. This returns true whatever the recursive
        // calls did, and their results are not checked.
        if (!f.isFile()) {
          // One folder = starting point.  See if the other files are OK to transfer.
          File schildren[] = f.listFiles();
          if (schildren != null) {
            for (int y = 0; y < schildren.length; y++) {
              if (schildren[y] != null) {
                try {
                  fullpath = schildren[y].getCanonicalPath();
                }
                catch (IOException ioe) {
                  throw new DataResourceException(ioe.getMessage(), ioe);
                }
                // A subfolder is pushed into the destination subfolder of the same name.
                String orf = item.getRemoteFolder();
                if (schildren[y].isDirectory()) {
                  item.setRemoteFolder(new File(dest, schildren[y].getName()).getPath());
                }
                try {
                  checkForFilePush(hm, re, item, fullpath, schildren[y], startTag,
                                   counter);
                }
                finally {
                  item.setRemoteFolder(orf);
                }
              }
            }
          }
          return true;
        }
        if (children != null) {
          for (int y = 0; y < children.length; y++) {
            if (children[y] != null) {
              String nm = children[y].getName();
              // The match is by bare name, ignoring case. found only means an entry of that name
              // exists in the destination folder.
              if (nm.equalsIgnoreCase(f.getName())) {
                found = true;
                break;
              }
            }
          }
        }
        boolean skip = false;
        if (!found) {
          if (item.getConfirmFileSystemCapture()) {
            skip = promptForSave(fullpath);
          }
          if (skip) {
            return false;
          }
          if (!isAvailable()) {
            return false;
          }
          pauseCheck();
          try {
            if (!item.getPushNew()) {
              return false;
            }
            if (f.isFile()) {
              File out = new File(dest.getCanonicalPath() + File.separator +
                                  f.getName());
              String st = startTag + ": " + counter.getValue() +
                  " files processed.  Copying '" + f.getName() + "'...";
              updateSystemTrayToolTip(st);
              FileUtility.copy(f, out);
              lastFilesSynced.add(f.getCanonicalPath() + " copied to " +
                                  out.getCanonicalPath());
              notifyFilesSynced();
              counter.setValue(counter.getValue() + 1);
              updateSystemTrayToolTip(startTag + ": " + counter.getValue() +
                                      " files processed.");
              // Just in case... sync the lastModified date.
              out.setLastModified(f.lastModified());
              return true;
            }
            else if (f.isDirectory()) {
              String st = startTag + ": " + counter.getValue() +
                  " files processed.  Copying directory '"+f.getName()+"'...";
              updateSystemTrayToolTip(st);
              // copied folder
              int count = FileUtility.copyDirectoryReturnCount(f, dest.getCanonicalPath(),
                item.getUseSubDirectories(), true);
              lastFilesSynced.add(f.getCanonicalPath() + " copied to " +
                  dest.getCanonicalPath());
              notifyFilesSynced();
              // A directory copy adds the number of files it copied, not just one.
              counter.setValue(counter.getValue() + count);
              updateSystemTrayToolTip(startTag + ": " + counter.getValue() +
                  " files processed.");
              return true;
            }
          }
          catch (IOException ioe) {
            throw new DataResourceException(ioe.getMessage(), ioe);
          }
        }
        else {
          if (item.getConfirmFileSystemCapture()) {
            skip = promptForSave(fullpath);
          }
          if (skip) {
            return false;
          }
          boolean localAlwaysPushed = item.getPushLocalAlways();
          if (localAlwaysPushed || item.getPushByDate()) {
            if (item.getPushUpdates()) {
              return pushFileSystemIfLocalNewer(f, dest, localAlwaysPushed,
                  item.getUseSubDirectories(),
                  startTag, counter);
            }
          }
        }
      }
    } // if (re == null)
    else {
      // Remote storage engine.
      HierarchyFolder fold = null;
      HierarchyObject foundFile = null;
      TimestampValue cacheTS = new TimestampValue();
      LongValue cacheSize = new LongValue(0);
      long localCacheSize = 0;
      long localCacheLastModified = 0;

      // The local cache is consulted first. cacheTS and cacheSize are filled as out values and
      // later passed to pushIfLocalNewer for the comparison.
      String oldFileId = getLocalFileId(re, f, false, cacheTS, cacheSize);
      if (oldFileId != null) {
        foundFile = new HierarchyFile(new GUIDId(oldFileId));
        localCacheLastModified = cacheTS.getValue().getTime();
        localCacheSize = cacheSize.getValue();
        found = true;
      }
      else {
        String rf = item.getRemoteFolder();
        if (rf != null) {
          rf = StringValue.expandString(rf, true, null, null);
        }
        fold = re.getRemoteFolder(rf);
      }
      // Only fails when the local cache had no entry and the remote folder lookup also returned
      // null. On a cache hit fold stays null, which is why folderId below may be null.
      if (fold == null && !found) {
        String rf = item.getRemoteFolder();
        if (rf != null) {
          rf = StringValue.expandString(rf, true, null, null);
        }
        throw new DataResourceException("There is no remote folder '" + rf + "'");
      }
      if (!isAvailable()) {
        return false;
      }
      pauseCheck();
      if (!found) {
        // fold is non-null here, because found is false only when the cache missed and the check
        // above passed.
        foundFile = re.getRemoteMostRecentFileChildByName(
            fold.getId().toString(), f.getName());
        if (foundFile != null) {
          found = true;
        }
      }
      String md5 = null;
      boolean skip = false;
      // A matching content hash means the file is already stored. The mapping is cached locally
      // and nothing is uploaded, so this returns false.
      if (!found && getSyncFileIds()) {
        md5 = getMD5Sum(f);
        String fileId = re.getRemoteFileIdByByteHash(md5);
        if (fileId != null && fileId.length() > 0) {
          foundFile = re.getRemoteFile(fileId);
          if (foundFile != null) {
            found = true;
            // Add it on to the local hash map.
            putLocalFileId(f, fileId);
            // The file is the same and already in ES Storage.
            return false;
          }
        }
      }
      if (!found) {
        if (item.getPushNew()) {
          // No file duplicate was found so store.
          // Check to see if the MD5 already exists as long as the user wants to do this.
          // If the user does not push new files then this check will not be done.
          // First check whether the file should be captured at all.
          if (item.getConfirmFileSystemCapture()) {
            skip = promptForSave(fullpath);
          }
          if (!skip) { // User wants the file.
            // Check to see if there are duplicates or not if the user wants
            // this enabled.
            if (item.getDuplicateDetection()) {
              try {
                // Reuses the sum from the hash lookup above when it was already computed.
                if (md5 == null) {
                  md5 = getMD5Sum(f);
                }
                if (md5 != null) {
                  SyncItem si = doesMD5Exist(re, f, false, cacheTS, cacheSize, md5);
                  boolean exists = false;
                  if (si != null) {
                    exists = true;
                  }
                  if (exists) {
                    skip = true; // Don't upload another file.
                  }
                }
              }
              catch (Exception ioe) {
                try {
                  DataResourceException dr = new DataResourceException(
                      "Could not determine the MD5 sum for '" +
                      f.getCanonicalPath() + "'.  Continuing...", ioe);
                  log(dr, "Error");
                }
                catch (IOException ioe2) {
                  // Shouldn't make it here.
                }
              }
            }
            if (!skip) { // Assume after this check that it is okay if the file is not found.
              // Get the folder type.
              String folderType = item.getFolderType();
              if (folderType != null) {
                folderType = StringValue.expandString(folderType, true, null, null);
              }
              HierarchyFolderType hft = re.getRemoteFolderType(folderType);
              if (hft != null) {
                // Get the root folder first.
                HierarchyFolder[] roots = re.getRemoteRootFolders();
                if (roots != null && roots.length > 0) {
                  String rootId = null;
                  // Only use the first root folder.
                  rootId = roots[0].getId().toString();
                  if (!isAvailable()) {
                    return false;
                  }
                  pauseCheck();
                  String folderId = null;
                  if (fold == null) {
                    // The folder does not exist so create it.
                    String rf = item.getRemoteFolder();
                    if (rf != null) {
                      rf = StringValue.expandString(rf, true, null, null);
                    }
                    folderId = re.saveNewFolder(rf, rootId, hft.getId().toString());
                    fold = re.getRemoteFolder(folderId);
                  }
                  else {
                    folderId = fold.getId().toString();
                  }
                  // A null id from the push falls through to the final false.
                  String fileId = pushLocalFile(re, f, folderId, startTag, counter, item);
                  if (fileId != null) { // Good.
                    return true;
                  }
                }
                else {
                  throw new DataResourceException("No root folders could be found.");
                }
              }
              else {
                throw new DataResourceException("There is no folder type '" + folderType + "'");
              }
            }
          }
        }
      } // since the file was not found.
      else {
        if (item.getPushUpdates()) {
          if (item.getConfirmFileSystemCapture()) {
            skip = promptForSave(fullpath);
          }
          if (skip) {
            return false;
          }
          boolean localAlwaysPushed = item.getPushLocalAlways();
          if (localAlwaysPushed || item.getPushByDate()) {
            //Checking to see if the local file should be used to
            // override the remote or vice-versa.
            String folderId = null;
            if (fold != null) {
              folderId = fold.getId().toString();
            }
            // foundFile is non-null here because found is true.
            return pushIfLocalNewer(re, item, folderId, f,
                                    foundFile.getId().toString(),
                                    localAlwaysPushed, startTag, counter,
                                    item.getPushUsingRemoteDataCheck(),
                                    localCacheLastModified, localCacheSize);
          }
        }
      }
    }
    // false means nothing was copied or pushed for this entry.
    return false;
  }



    private String putLocalFileId(File f,String fileId) throws DataResourceException
    {
        String wd = getWorkingDirectory();

        String par = wd+File.separator+"ids.essync";
        try
        {
            String lp = f.getCanonicalPath();
            synchronized(criticalSection)
            {
                boolean exists = FileUtility.exists(par);
                if (par.equals(lastlocalidslocation) == false)
                {
                    //need to load a file
                    lastlocalidslocation = par;
                    localids = new HashMap();
                    if (exists == true)
                    {
                        byte[] bs = FileUtility.read(par);

                        SyncItem [] cp = (SyncItem[])com.brivolor.io.xml.XMLUtility.decode(bs);
                        if (cp != null)
                        for (int x=0;x<cp.length;x++)
                        {
                            cp[x].setFileName(XMLUtility.decodeString(cp[x].getFileName()));
                            localids.put(cp[x].getFileName(), cp[x]);
                            String oldmd5 = cp[x].getMD5Sum();
                            if (oldmd5 != null && oldmd5.length() > 0)
                                localids.put(oldmd5, cp[x]);
                        }
                    }
                }
                if (par.equals(lastlocalidslocation))
                {
                    SyncItem cv = (SyncItem)localids.get(lp);
                    if (cv == null)
                    {
                        String conv = new String(lp.getBytes("UTF-8"));
                        cv = (SyncItem)localids.get(conv);
                    }
                    if (cv == null || cv.getId().equals(fileId) == false)
                    {
                        SyncItem [] cp = new SyncItem[localids.size()+1];

                        Set keys = localids.keySet();
                        String [] ks = (String[])keys.toArray(new String[0]);
                        for (int y=0;y<ks.length;y++)
                        {
                            SyncItem old = (SyncItem)localids.get(ks[y]);
                            cp[y] = old;
                        }

                        cp[cp.length-1] = new SyncItem(lp, fileId, 
                            String.valueOf(f.lastModified()), f.length());

                        localids.put(lp,cp[cp.length-1]);
                        String oldmd5 = cp[cp.length-1].getMD5Sum();
                        if (oldmd5 == null || oldmd5.length() <= 0)
                        {
                            try
                            {
                                java.io.FileInputStream fis = new java.io.FileInputStream(f);
                                java.io.BufferedInputStream bs = new java.io.BufferedInputStream(fis);
                                try
                                {
                                     oldmd5 = com.brivolor.data.MD5SumUtility.getSum(bs);
                                     cp[cp.length-1].setMD5Sum(oldmd5);
                                } finally
                                {
                                    try {bs.close();} catch (ThreadDeath tdd) {throw tdd;} 
                                        catch (Throwable t) {}
                                    try {fis.close();} catch (ThreadDeath tdd) {throw tdd;} 
                                        catch (Throwable t) {}
                                }
                            } catch (Exception ioe)
                            {
                                throw new DataResourceException(ioe.getMessage(), ioe);
                            }
                        }
                        if (oldmd5 != null && oldmd5.length() > 0)
                            localids.put(oldmd5,cp[cp.length-1]);

                        SyncItem [] cloned = (SyncItem[])com.brivolor.io.SerialUtility.copy(cp);

                        if (cloned != null)
                        for (int z=0;z<cloned.length;z++)
                        {
                            String fn = cp[z].getFileName();
                            fn = XMLUtility.encodeString(fn);
                            cloned[z].setFileName(fn);
                        }
                        String res = XMLUtility.encodeUnicodeUTF8(cloned);
                        int count = 0;
                        //retry while access to the file is denied
                        while (true)
                        {
                            try
                            {
                                FileUtility.write(par,res.getBytes("UTF-8"));
                                break;
                            } catch (java.io.FileNotFoundException ioe)
                            {
                                String m = ioe.getMessage();
                                if (m == null || m.toLowerCase().indexOf("access is denied") < 0)
                                    throw ioe;
                                else
                                {
                                    count++;
                                    if (count < 10)
                                    {
                                        try
                                        {
                                            Thread.sleep(500);
                                        } catch (ThreadDeath tdd){throw tdd;}
                                            catch (Exception ex) {}
                                    }
                                    else
                                        throw ioe;
                                }
                            }
                        }
                    }
                    else
                    {
                        SyncItem [] cp = new SyncItem[localids.size()];
                        //the element exists
                        //verify that the last modified and size match

                        String om = cv.getLastModified();

                        String newm = String.valueOf(f.lastModified());
                        boolean update = false;
                        if (om != null && newm != null && newm.equals(om) == false)
                            update = true;
                        else
                        {
                            long oldsize = cv.getSize();
                            long newsize = f.length();
                            if (oldsize != newsize)
                                update = true;
                        }
                        
                        if (update == true)
                        {
                            cv.setLastModified(newm);
                            cv.setSize(f.length());
                            //we need to verify the md5 sum
                            try
                            {
                                java.io.FileInputStream fis = new java.io.FileInputStream(f);
                                java.io.BufferedInputStream bs = new java.io.BufferedInputStream(fis);
                                try
                                {
                                    String newmd5 = com.brivolor.data.MD5SumUtility.getSum(bs);
                                    localids.remove(cv.getMD5Sum(), cv);
                                    cv.setMD5Sum(newmd5);
                                    localids.put(newmd5, cv);
                                } finally
                                {
                                    try {bs.close();} catch (ThreadDeath tdd) {throw tdd;} 
                                        catch (Throwable t) {}
                                    try {fis.close();} catch (ThreadDeath tdd) {throw tdd;} 
                                        catch (Throwable t) {}
                                }
                            } catch (Exception ioe)
                            {
                                DataResourceException dr = new DataResourceException("Could not determine the MD5 sum for '"+
                                    f.getCanonicalPath()+"'.  Continuing...",ioe);
                                log(dr, "Error");
                            }
                            //force the rewrite of the item
                            Set keys = localids.keySet();
                            String [] ks = (String[])keys.toArray(new String[0]);
                            cp = new SyncItem[ks.length];
                            for (int y=0;y<ks.length;y++)
                            {
                                SyncItem old = (SyncItem)localids.get(ks[y]);
                                cp[y] = old;
                            }

                            SyncItem [] cloned = (SyncItem[])com.brivolor.io.SerialUtility.copy(cp);

                            if (cloned != null)
                            for (int z=0;z<cloned.length;z++)
                            {
                                String fn = cp[z].getFileName();
                                fn = XMLUtility.encodeString(fn);
                                cloned[z].setFileName(fn);
                            }
                            String res = XMLUtility.encodeUnicodeUTF8(cloned);
                            FileUtility.write(par,res.getBytes("UTF-8"));
                        }
                    }
                }
            }
            return fileId;
        } catch (java.io.IOException ioe)
        {
            throw new DataResourceException(ioe.getMessage(),ioe);
        }
    }

    private String getLocalFileIdFromGlobalCache(RemoteStorageEngine re, File f, 
        boolean checkRemoteLastModified, TimestampValue cacheTS, LongValue cacheSize)
        throws DataResourceException
    {
        String wd = getWorkingDirectory();

        String par = wd+File.separator+"ids.essync";
        return getLocalFileIdFromCacheFile(re,f,checkRemoteLastModified,
            cacheTS,cacheSize,par);
    }

    private String getLocalFileIdFromCacheFile(RemoteStorageEngine re, File f, 
        boolean checkRemoteLastModified, TimestampValue cacheTS, LongValue cacheSize,
        String file) throws DataResourceException
    {
        String par = file;
        String fileId = null;
        synchronized(criticalSection)
        {
            try
            {
                if (par.equals(lastlocalidslocation) == false)
                {
                    boolean exists = FileUtility.exists(par);
                    if (exists == true)
                    {
                        lastlocalidslocation = par;
                        localids = new HashMap();

                        byte[] bs = FileUtility.read(par);
                        SyncItem [] cp = (SyncItem[])com.brivolor.io.xml.XMLUtility.decode(bs);
                        if (cp != null)
                        for (int x=0;x<cp.length;x++)
                        {
                            String cpfn = cp[x].getFileName();
                            try
                            {
                                cpfn = XMLUtility.decodeString(cpfn);
                                cp[x].setFileName(cpfn);
                            } catch (Exception ex) {}
                            localids.put(cpfn, cp[x]);
                            String oldmd5 = cp[x].getMD5Sum();
                            if (oldmd5 != null && oldmd5.length() > 0)
                                localids.put(oldmd5, cp[x]);
                        }
                    }
                }
                if (par.equals(lastlocalidslocation))
                {
                    String conpath = f.getCanonicalPath();
                    SyncItem si = (SyncItem)localids.get(conpath);
                    if (si == null)
                    {
                        String conv = new String(conpath.getBytes("UTF-8"));
                        si = (SyncItem)localids.get(conv);
                    }

                if (si != null)
                {
                    fileId = si.getId();
                    if (si.getLastModified() != null)
                    {
                        cacheTS.setValue(new java.sql.Timestamp(
                            Long.parseLong(si.getLastModified())));
                        cacheSize.setValue(si.getSize());
                    }
                }
                }
            } catch (java.io.IOException ioe)
            {
                throw new DataResourceException(ioe.getMessage(),ioe);
            }
        }
        if (fileId != null && checkRemoteLastModified == true)
        {
            TimestampValue tv = re.getRemoteFileLastModifiedDate(fileId);
            if (tv == null)
            {
                fileId = null;
                cacheTS.setValue(new java.sql.Timestamp(0));
                cacheSize.setValue(0);
            }
        }
        return fileId;
    }

    private SyncItem doesMD5Exist(RemoteStorageEngine re, File f, 
        boolean checkRemoteLastModified, TimestampValue cacheTS, LongValue cacheSize,
        String md5) throws DataResourceException
    {
        String wd = getWorkingDirectory();

        String par = wd+File.separator+"ids.essync";
        return doesMD5Exist(re,f,checkRemoteLastModified,
            cacheTS,cacheSize,md5,par);
    }

    private SyncItem doesMD5Exist(RemoteStorageEngine re, File f, 
            boolean checkRemoteLastModified, TimestampValue cacheTS, LongValue cacheSize,
            String md5, String file) throws DataResourceException
    {
        String par = file;
        synchronized(criticalSection)
        {
            try
            {
                if (par.equals(lastlocalidslocation) == false)
                {
                    boolean exists = FileUtility.exists(par);
                    if (exists == true)
                    {
                        lastlocalidslocation = par;
                        localids = new HashMap();

                        byte[] bs = FileUtility.read(par);

                        SyncItem [] cp = (SyncItem[])com.brivolor.io.xml.XMLUtility.decode(bs);
                        if (cp != null)
                        for (int x=0;x<cp.length;x++)
                        {
                            String cpfn = cp[x].getFileName();
                            try
                            {
                                cpfn = XMLUtility.decodeString(cpfn);
                                cp[x].setFileName(cpfn);
                            } catch (Exception ex) {}
                            localids.put(cpfn, cp[x]);
                            String oldmd5 = cp[x].getMD5Sum();
                            if (oldmd5 != null && oldmd5.length() > 0)
                                localids.put(oldmd5, cp[x]);
                        }
                    }
                }
                if (par.equals(lastlocalidslocation))
                {
                    SyncItem si = (SyncItem)localids.get(md5);

                return si;
                }
            } catch (java.io.IOException ioe)
            {
                throw new DataResourceException(ioe.getMessage(),ioe);
            }
        }
        return null;
    }

    private String getLocalFileId(RemoteStorageEngine re, File f, 
        boolean checkRemoteLastModified, TimestampValue cacheTS, LongValue cacheSize)
        throws DataResourceException
    {
        //check the global cache
        String fileId = null;

        fileId = getLocalFileIdFromGlobalCache(re,f,checkRemoteLastModified,cacheTS,cacheSize);
        if (fileId != null) 
            return fileId;

        String par = f.getParent()+File.separator+"ids.essync";
        synchronized(criticalSection)
        {
        fileId = getLocalFileIdFromCacheFile(re,f,checkRemoteLastModified,
            cacheTS,cacheSize,par);
        }

        if (fileId != null)
        {
            removeLocalFileId(f,fileId,par);
            //now push to the global cache
            putLocalFileId(f,fileId);
        }
        return fileId;
    }
    
    private boolean checkForFileSynchronizePush(HashMap hm, 
        RemoteStorageEngine re, FileSystemStorageSyncSourceItem item,
        String fullpath, File f, String startTag, IntValue counter)
        throws DataResourceException
    {
        if (isAvailable() == false)
            return false;
        pauseCheck();
        boolean found = false;
        HierarchyObject foundFile = null;
        HierarchyFolder fold = null;
        
        if (ignoreFile(item,f) == true)
            return false;

        TimestampValue cacheTS = new TimestampValue();
        long localCacheLastModified = 0;
        LongValue cacheSize = new LongValue(0);
        long localCacheSize = 0;
        
        String oldFileId = getLocalFileId(re,f,true,cacheTS,cacheSize);
        if (oldFileId != null)
        {
            //we had an old id and it's at this current location
            foundFile = new HierarchyFile(new GUIDId(oldFileId));
            found = true;
        }
        else
        {
            //get the remote folder for further use
            {
                String rf = item.getRemoteFolder();
                if (rf != null)
                    rf = StringValue.expandString(rf,true,null,null);
                fold = re.getRemoteFolder(rf);
            }
        }
        if (fold == null && found == false)
        {
            String rf = item.getRemoteFolder();
            if (rf != null)
                rf = StringValue.expandString(rf,true,null,null);
            throw new DataResourceException("There is no remote folder '"+
                rf+"'");
        }
        //search the folder for a file of the same name
        if (found == false)
        {
                foundFile = re.getRemoteMostRecentFileChildByName(
                    fold.getId().toString(),f.getName());
            if (foundFile != null)
            {
                found = true;
            }
        }
        if (isAvailable() == false)
            return false;
        pauseCheck();

        if (found == false)
        {
            //create a new file in the remote store
            boolean skip = false;

            if (item.getConfirmFileSystemCapture() == true)
            {
                skip = promptForSave(fullpath);
            }

            if (skip == true)
                return false;
            
            // The remote folder found above takes the new file.
            if (fold != null)
                return pushLocalFile(re,f,fold.getId().toString(),startTag,counter,item) != null;
            {
            String folderType = item.getFolderType();
            if (folderType != null)
                folderType = StringValue.expandString(folderType,true,null,null);
            HierarchyFolderType hft = re.getRemoteFolderType(folderType);
            if (hft == null)
                throw new DataResourceException("There is no folder type '"+
                    folderType+"'");
            HierarchyFolder [] roots = re.getRemoteRootFolders();
            if (roots != null && roots.length > 0)
            {
                String rootId = null;
                rootId = roots[0].getId().toString();
                String rf = item.getRemoteFolder();
                if (rf != null)
                    rf = StringValue.expandString(rf,true,null,null);
                String folderId = re.saveNewFolder(
                    rf,rootId,hft.getId().toString());
                if (isAvailable() == false)
                    return false;
                pauseCheck();
                fold = re.getRemoteFolder(folderId);

                //create the file
                String fileId = pushLocalFile(re,f,folderId,startTag,counter,item);
                if (fileId == null)
                    return false;
                return true;
            } else
                throw new DataResourceException("No root folders could be found.");
            }
        }
        //push the local file if it is newer than, or differs from, the remote one
        String folderId = null;
        if (fold != null)
            folderId = fold.getId().toString();
        if (item.getSynchronizeUpdatesByDate() == true)
        {
            return pushIfLocalNewer(re,item,folderId,f,foundFile.getId().toString(),true,startTag,
                counter,true,0,0);
        }
        else
        {
            return pushIfLocalDifferent(re,item,folderId,f,foundFile.getId().toString(),
                     true,startTag,counter);
        }
    }
	
	/**
	 * Pulls f toward fullpath. With no remote engine both are local paths. Returns true when f was
	 * handled, including a directory whose children were walked. The counter is shared across
	 * recursive calls, so it keeps a running total for the whole sync.
	 */
	private boolean checkForFilePull(HashMap hm,RemoteStorageEngine re,FileSystemStorageSyncSourceItem item,String fullpath,File f,String startTag,IntValue counter)
		throws DataResourceException
	{
		// Availability and pause are checked again before each later step, so a stop or pause
		// takes effect between file actions rather than only at entry.
		if(!isAvailable())
		{
			return false;
		}
		boolean processed=false;
		boolean ignore=ignoreFile(item,f);
		if(ignore)
		{
			return false;
		}
		pauseCheck();
		boolean found=false;
		String rf=item.getRemoteFolder();
		if(rf!=null)
		{
			rf=StringValue.expandString(rf,true,null,null);
		}
		//if this is a local to local folder sync
		if(re==null)
		{
			
			File dest=new File(fullpath);
			
			try
			{
				if(dest!=null&&!dest.exists()&&f.isDirectory())
				{
					if(item.getPullNew())
					{
						FileUtility.createDirectory(dest);
					}
				}
				else if(!dest.exists()&&f.isFile())
				{
					if(!item.getPullNew())
					{
						return false;
					}
					else
					{
						String st=startTag+": "+counter.getValue()+" files processed.  Copying '"+f.getName()+"'...";
						updateSystemTrayToolTip(st);	
						
						FileUtility.copy(f,dest);
						lastFilesSynced.add(f.getCanonicalPath()+" copied to "+dest.getCanonicalPath());
						notifyFilesSynced();
						
						counter.setValue(counter.getValue()+1);
						updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
						// The copy takes the source's modification time instead of the time it was
						// written.
						dest.setLastModified(f.lastModified());
						return true;
					}
				}
			}
			catch(IOException ioe)
			{
				throw new DataResourceException(ioe.getMessage(),ioe);
			}
			if(!isAvailable())
			{
				return false;
			}
			pauseCheck();
			
			if(dest!=null&&dest.exists()&&dest.isFile())
			{
				if(!f.isFile())
				{
					// A file destination can only be matched by a file source.
					throw new DataResourceException("A source directory cannot point to a single file for a destination.  The destination must be a directory.");
				}
				if(item.getPullUpdates())
				{	
			
					boolean skip=false;
					if(item.getConfirmFileSystemCapture())
					{
						// A true answer from the prompt means this path is skipped.
						skip=promptForSave(fullpath);
					}
					
					if(!skip)
					{
						boolean localAlwaysPushed=item.getPullLocalAlways();
						if(localAlwaysPushed||item.getPullByDate())
						{
							processed=pullFileSystemIfRemoteNewer(f,dest,localAlwaysPushed,item.getUseSubDirectories(),startTag,counter);
							return processed;
						}
					}
				}
			}
			else
			{
				if(!dest.exists())
				{
					try
					{
						FileUtility.createDirectory(dest);
					}
					catch(ThreadDeath tdd)
					{
						throw tdd;
					}
					catch(Throwable t2)
					{
						throw new DataResourceException(t2.getMessage(),t2);
					}
					// Runs after createDirectory as well, so the path exists as a directory before
					// its children are listed.
					dest.mkdirs();	
				}
				File[] children=dest.listFiles();
				
				if(!isAvailable())
				{
					return false;
				}
				pauseCheck();

				//While a local to local folder sync
				//it is possible that the file we are
				//traversing here is not a single file
				//but a folder.
				
				//If it is indeed a folder, then we only 
				//recurse further for more files.
				//we do not do anything else here.
				if(!found&&!f.isFile())
				{
					// listFiles returns null when f is not a directory or cannot be read, so the
					// loop is guarded.
					File[] schildren=f.listFiles();
					if(schildren!=null)
					{
						for(int y=0;y<schildren.length;y++)
						{
							String fp2=null;
							if(schildren[y]!=null)
							{	
								fp2=schildren[y].getName();
								checkForFilePull(hm,re,item,fullpath+File.separator+fp2,schildren[y],startTag,counter);
							}
						}
						
					}
					//What we were looking at was a directory 
					//and we have already recursed further with it,
					//so we can bail right now and not examine anything else for what we were
					//looking at here in this first method call.
					//The rest was for the children.
					return true;
				}
				
				String nm=null;
				if(children!=null)
				{
					for(int y=0;y<children.length;y++)
					{
						if(children[y]!=null)
						{	
							nm=children[y].getName();
							// Names are compared case-insensitively, so "A.txt" in the destination
							// matches a source named "a.txt".
							if(nm.equalsIgnoreCase(f.getName()))
							{
								found=true;
								break;
							}
						}
					}
				}
				boolean skip=false;
				if(!found)
				{
		
					if(item.getConfirmFileSystemCapture())
					{
						skip=promptForSave(fullpath);
					}
					
					if(!skip)
					{
						if(!isAvailable())
						{
							return false;
						}
						pauseCheck();
						try
						{	
							if(item.getPushNew())
							{
								if(f.isFile())
								{
									// The target keeps the source's file name inside the
									// destination directory.
									File out=new File(dest.getCanonicalPath()+File.separator+f.getName());
									String st=startTag+": "+counter.getValue()+" files processed.  Copying '"+f.getName()+"'...";
									updateSystemTrayToolTip(st);	
									FileUtility.copy(f,out);
									lastFilesSynced.add(f.getCanonicalPath()+" copied to "+out.getCanonicalPath());
									notifyFilesSynced();
									counter.setValue(counter.getValue()+1);
									updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
									out.setLastModified(f.lastModified());
								}
								else if(f.isDirectory())
								{
									int count=0;
									String st=startTag+": "+counter.getValue()+" files processed.  Copying directory '"+f.getName()+"'...";
									updateSystemTrayToolTip(st);	
									// A directory copy adds the number of files it copied to the
									// counter, not 1. For example, a folder of 12 files moves the
									// counter from 5 to 17.
									count=FileUtility.copyDirectoryReturnCount(f,dest.getCanonicalPath(),item.getUseSubDirectories(),true);
									lastFilesSynced.add(f.getCanonicalPath()+" copied to "+dest.getCanonicalPath());
									notifyFilesSynced();
									counter.setValue(counter.getValue()+count);
									updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
								}
								else
								{
									return false;
								}
								
								return true;
							}	
						
						}
						catch(IOException ioe)
						{
							throw new DataResourceException(ioe.getMessage(),ioe);
						}
						
						
					}
				}
				else
				{
					if(item.getConfirmFileSystemCapture())
					{
						skip=promptForSave(fullpath);
					}
					
					if(!skip)
					{
						boolean localAlwaysPushed=item.getPushLocalAlways();
						if(localAlwaysPushed||item.getPushByDate())
						{
							if(item.getPushUpdates())
							{
								processed=pushFileSystemIfLocalNewer(f,dest,localAlwaysPushed,item.getUseSubDirectories(),startTag,counter);
								return processed;
							}
						}
					}
				}
			}
		}
		else
		{
			
			// In remote mode the item's remote folder must exist, or the pull fails with an
			// exception.
			HierarchyFolder fold=re.getRemoteFolder(rf);
			if(fold == null)
				throw new DataResourceException("There is no remote folder '"+rf+"'");
			debug(this,"Obtained remote folder '"+rf+"'.");
			HierarchyObject foundFile=null;
			// When the remote folder has several entries with this name, only the most recent one
			// is compared.
			foundFile=re.getRemoteMostRecentFileChildByName(fold.getId().toString(),f.getName());
			if(foundFile!=null)
			{
				found=true;
			}
			if(!isAvailable())
			{
				return false;
			}
			pauseCheck();
			if(!found)
			{
				debug(this,"No file with name '"+f.getName()+"' could be found in remote folder '"+rf+"'.");	
			}
			else
			{
					debug(this,"Found file with name '"+f.getName()+"' in remote folder '"+rf+"'.");
					
					boolean remoteAlwaysPulled=item.getPullRemoteAlways();
					if(remoteAlwaysPulled||item.getPullByDate())
					{
						processed=pullIfRemoteNewer(re,item.getAddEncryptExtension(),f,foundFile.getId().toString(),remoteAlwaysPulled,startTag,counter);
						return processed;
					}
					else
					{
						try
						{
							debug(this,"Skipping file '"+f.getCanonicalPath()+"' in remote folder '"+rf+"' based on flags.");
						}
						catch(IOException ioe)
						{
							throw new DataResourceException(ioe.getMessage(),ioe);
						}
					}
			}
		}
		return false;
	}
	
	/**
	 * Synchronizes f with the newest same-named file in the item's remote folder. Only a remote
	 * entry that is not a HierarchyFile returns true here, through the folder walk.
	 */
	private boolean checkForFileSynchronizePull(HashMap hm,RemoteStorageEngine re,FileSystemStorageSyncSourceItem item,String fullpath,File f,String startTag,IntValue counter)
		throws DataResourceException
	{
		if(!isAvailable())
		{
			return false;
		}
		pauseCheck();
		boolean processed=false;
		boolean ignore=ignoreFile(item,f);
		if(ignore)
		{
			return false;
		}
		boolean found=false;
		if(re!=null)
		{
			
			
			String rf=item.getRemoteFolder();
			if(rf!=null)
			{
				rf=StringValue.expandString(rf,true,null,null);
			}
			HierarchyFolder fold=re.getRemoteFolder(rf);
			if(fold != null)
			{
				HierarchyObject foundFile=null;
				foundFile=re.getRemoteMostRecentFileChildByName(fold.getId().toString(),f.getName());
				if(foundFile!=null)
				{
					found=true;
				}
			
				if(!isAvailable())
				{
					return false;
				}
				pauseCheck();
				if(!found)
				{
				
					try
					{
						// The local file has no counterpart in the remote folder, so it is
						// removed. A failed delete is ignored and does not stop the sync.
						FileUtility.delete(f,false,false);
					}
					catch(ThreadDeath tdd)
					{
						throw tdd;
					}
					catch(Throwable fnf)
					{
					}
				}
				else
				{
					if(!(foundFile instanceof HierarchyFile))
					{
						String rf2=item.getRemoteFolder();
						if(rf2!=null)
						{
							rf2=StringValue.expandString(rf2,true,null,null);
						}
						boolean processedfolder=checkDirectoryForFileSynchronizePull(hm,re,item,rf2,fullpath,f,0,startTag,counter);
						return processedfolder;
					}
					else
					{
						// The by-date setting picks between copying only newer remote files and
						// copying any that differ.
						if((item.getSynchronizeUpdatesByDate()))
						{
							processed=pullIfRemoteNewer(re,item.getAddEncryptExtension(),f,foundFile.getId().toString(),true,startTag,counter);
						}
						else
						{
							processed=pullIfRemoteDifferent(re,item.getAddEncryptExtension(),f,foundFile.getId().toString(),true,startTag,counter);
						}
					}
				}
			}
			else
			{
				//the remote folder is gone, so delete the local folder.
				try
				{
					// A missing remote folder removes the whole local parent folder of f, not just
					// f, and counts as one processed file.
					FileUtility.delete(f.getParentFile(),false,false);
					lastFilesSynced.add(f.getParentFile().getCanonicalPath()+" deleted.");
					notifyFilesSynced();
					counter.setValue(counter.getValue()+1);
					updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable fnf)
				{
				}
			}
		}
		
		return false;
	}	
	
	/**
	 * Mirrors a local source into the local tree at f. The item's remote folder must hold the
	 * source path matching f, because new File(rf) needs a non-null path. When that source no
	 * longer exists, f is deleted. Recursion below calls setRemoteFolder on the shared item for
	 * every entry, so afterwards the item holds the path of the last entry visited, not the one it
	 * started with.
	 */
	private boolean checkForLocalFileSynchronizePull(HashMap hm,RemoteStorageEngine re,FileSystemStorageSyncSourceItem item,String fullpath,File f,String startTag,IntValue counter) throws DataResourceException
	{
		if(!isAvailable())
		{
			return false;
		}
		pauseCheck();
		boolean processed=false;
		boolean ignore=ignoreFile(item,f);
		if(ignore)
		{
			return false;
		}
		boolean found=false;
		//if this is a local to local folder sync
		if(re==null)
		{
			String rf=item.getRemoteFolder();
			if(rf!=null)
			{
				rf=StringValue.expandString(rf,true,null,null);
			}
			File destf=new File(rf);
			if(destf!=null&&!destf.exists()&&f.isDirectory())
			{
				try
				{
					FileUtility.delete(f,item.getUseSubDirectories(),false);
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable fnf)
				{
				}
				return true;
			}
			else if(destf!=null&&!destf.exists()&&f.isFile())
			{
				try
				{
					FileUtility.delete(f,false,false);
					
					lastFilesSynced.add(f.getCanonicalPath()+" deleted.");
					notifyFilesSynced();
					counter.setValue(counter.getValue()+1);
					updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
				catch(Throwable fnf)
				{
					try
					{
						log("Count not delete '"+f.getCanonicalPath()+"': "+fnf.getMessage(),"warning",re);
					}
					catch(IOException ioe)
					{
					}
				}
				return true;
			}
			else
			{
				try
				{
					
					if(f.isFile()&&destf.isFile())
					{
						if((item.getSynchronizeUpdatesByDate()))
						{
							processed=pullIfRemoteLocalFileNewer(f,destf,true,startTag,counter);
							return true;
						}
						else
						{
							processed=pullIfRemoteLocalFileDifferent(f,destf,true,startTag,counter);
							return true;
						}
					}
					else if(f.isFile()&&destf.isDirectory())
					{
						FileUtility.delete(f,false,false);
						{
							String st=startTag+": "+counter.getValue()+" files processed.  Copying '"+destf.getName()+"'...";
							updateSystemTrayToolTip(st);
							FileUtility.copy(destf,f);
							lastFilesSynced.add(destf.getCanonicalPath()+" copied to "+f.getCanonicalPath());
							notifyFilesSynced();
							counter.setValue(counter.getValue()+1);
							updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
							f.setLastModified(destf.lastModified());
						}
						return true;
					}
					else if(destf.isFile())
					{
						if(f.exists()&&f.isDirectory())
						{
							FileUtility.delete(f,false,false);
							int count=FileUtility.copyDirectoryReturnCount(destf,f.getCanonicalPath(),item.getUseSubDirectories(),true);
							lastFilesSynced.add(destf.getCanonicalPath()+" copied to "+f.getCanonicalPath());
							notifyFilesSynced();
							counter.setValue(counter.getValue()+count);
							updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
						}
						else if(!f.exists()&&f.isDirectory())
						{
							int count=FileUtility.copyDirectoryReturnCount(destf,f.getCanonicalPath(),item.getUseSubDirectories(),true);
							lastFilesSynced.add(destf.getCanonicalPath()+" copied to "+f.getCanonicalPath());
							notifyFilesSynced();
							counter.setValue(counter.getValue()+count);
							updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
						}
						else if(!f.exists())
						{
							String st=startTag+": "+counter.getValue()+" files processed.  Copying '"+destf.getName()+"'...";
							updateSystemTrayToolTip(st);
							FileUtility.copy(destf,f);
							lastFilesSynced.add(destf.getCanonicalPath()+" copied to "+f.getCanonicalPath());
							notifyFilesSynced();
							counter.setValue(counter.getValue()+1);
							updateSystemTrayToolTip(startTag+": "+counter.getValue()+" files processed.");
							f.setLastModified(destf.lastModified());
						}
						return true;
						
					}
					else
					{
						// The source listing is taken before f is created, so it reflects only the
						// source side.
						File children[]=destf.listFiles();
						
						if(!f.exists())
						{
							// A missing local directory is created before its entries are listed,
							// so the first pass sees an empty array rather than null.
							FileUtility.createDirectory(f);
							f.mkdirs();
						}
						File fz[]=f.listFiles();
						File nf=null;
						if(fz!=null)
						{
							DataResourceException dre2;
							// First pass, over local entries. A local entry whose source is
							// missing is handed to the recursive call, where the missing source
							// leads to its deletion. Directories are only descended when
							// sub-directories are enabled.
							for(int x=0;x<fz.length;x++)
							{
								try
								{
									nf=new File(destf.getCanonicalPath()+File.separator+fz[x].getName());
									if(!nf.exists())
									{
										item.setRemoteFolder(nf.getCanonicalPath());
										checkForLocalFileSynchronizePull(hm,re,item,fz[x].getCanonicalPath(),fz[x],startTag,counter);
										
									}
									else if((nf.isDirectory()&&item.getUseSubDirectories())||(nf.isFile()))
									{
										
										item.setRemoteFolder(nf.getCanonicalPath());
										checkForLocalFileSynchronizePull(hm,re,item,fz[x].getCanonicalPath(),fz[x],startTag,counter);
									}
								}	
								catch(ThreadDeath tdd)
								{
									throw tdd;
								}
								catch(DataResourceException dre3)
								{
									// With abort-on-error the failure ends the whole sync.
									// Otherwise it is logged and the loop moves on to the next
									// entry.
									if(item.getAbortOnError())
									{
										throw dre3;
									}
									else
									{
										dre2=new DataResourceException("An error occurred for '"+fz[x].getCanonicalPath()+"', but sync is continuing: "+dre3.getMessage(),dre3);
										log(dre2,"error",re);
									}
								}
								catch(Throwable t)
								{
									if(item.getAbortOnError())
									{
										throw new DataResourceException(t.getMessage(),t);
									}
									else
									{
										dre2=new DataResourceException("An error occurred for '"+fz[x].getCanonicalPath()+"', but sync is continuing: "+t.getMessage(),t);
										log(dre2,"error",re);
									}
								}
							}	
						}
						
						if(children!=null)
						{
							DataResourceException dre2;
							
							// Second pass, over source entries. Each is mapped to the same name
							// under f, so files missing locally get copied in.
							for(int x=0;x<children.length;x++)
							{
								try
								{
									if(children[x].isFile())
									{
										nf=new File(f.getCanonicalPath()+File.separator+children[x].getName());
										item.setRemoteFolder(children[x].getCanonicalPath());
										checkForLocalFileSynchronizePull(hm,re,item,nf.getCanonicalPath(),nf,startTag,counter);
									}
									else if(children[x].isDirectory()&&item.getUseSubDirectories())
									{
										nf=new File(f.getCanonicalPath()+File.separator+children[x].getName());
										item.setRemoteFolder(children[x].getCanonicalPath());
										checkForLocalFileSynchronizePull(hm,re,item,nf.getCanonicalPath(),nf,startTag,counter);
									}
								}
									
								catch(ThreadDeath tdd)
								{
									throw tdd;
								}
								catch(DataResourceException dre3)
								{
									if(item.getAbortOnError())
									{
										throw dre3;
									}
									else
									{
										dre2=new DataResourceException("An error occurred for '"+children[x].getCanonicalPath()+"', but sync is continuing: "+dre3.getMessage(),dre3);
										log(dre2,"error",re);
									}
								}
								catch(Throwable t)
								{
									if(item.getAbortOnError())
									{
										throw new DataResourceException(t.getMessage(),t);
									}
									else
									{
										dre2=new DataResourceException("An error occurred for '"+children[x].getCanonicalPath()+"', but sync is continuing: "+t.getMessage(),t);
										log(dre2,"error",re);
									}
								}
							}
						}
						
						
					}
					return true;
				}	
				catch(IOException ioe)
				{
					throw new DataResourceException(ioe.getMessage(),ioe);
				}
			}
			
		}
		
		return false;
	}	
	
	/**
	 * True if any GUID in the map has a "<guid>.estmp" marker in this directory. An empty map
	 * always gives false.
	 */
	private boolean alreadyProcessed(HashMap guids,File directory)
		throws DataResourceException
	{
		String g;
		Collection c=guids.values();
		String[] vs=null;
		if(c!=null)
		{
			// The map's values are copied into an array before the marker checks.
			vs=(String[])c.toArray(new String[0]);
			if(vs!=null)
			{	
				for(int i=0;i<vs.length;i++)
				{
					g=vs[i];
					if(g!=null)	
					{
						try
						{
							if(FileUtility.exists(directory.getCanonicalPath()+File.separator+g+".estmp"))	
							{
								return true;
							}
						}
						catch(IOException ioe)
						{
							throw new DataResourceException(ioe.getMessage(),ioe);
						}
						
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Creates a fresh GUID and adds it to the map before writing the one-byte "<guid>.estmp"
	 * marker. If the write fails, the GUID stays in the map. A failed write never throws; it is
	 * logged as a warning and reported as false.
	 */
	private boolean setProcessing(HashMap guids,File directory)
		throws DataResourceException
	{
		String guid=GUIDUtility.generateGUIDString();
		guids.put(guid,guid);
		byte[] bs=new byte[1];
		String fn=null;
		try
		{
			fn=directory.getCanonicalPath()+File.separator+guid+".estmp";
			FileUtility.write(fn,bs);
			return true;
		}
		catch(IOException ioe)
		{
			String m=ioe.getMessage();
			// Access-denied is recognised only by case-insensitive matching on the exception text.
			// It gets a shorter message but is otherwise handled like any other write failure.
			if(m!=null&&m.toLowerCase().indexOf("(access is denied)".toLowerCase())>=0)
			{
				String msg="Warning: Could not write temp file '"+fn+"'.  Access denied, but process unaffected.";
				debug(this,msg);
				log(msg,"warning",(RemoteStorageEngine)null);
			}
			else
			{
				String msg="Warning: Could not write temp file '"+fn+"': "+ioe.getMessage()+". Process continuing...";
				debug(this,msg);
				DataResourceException d=new DataResourceException(msg,ioe);
				log(d.getMessage(),"warning",(RemoteStorageEngine)null);
			}
			return false;
		}
	}
	
	/**
	 * Deletes only the first existing marker it finds and returns true. It returns false when none
	 * of the map's GUIDs has a marker here.
	 */
	private boolean removeProcessing(HashMap guids,File directory)
		throws DataResourceException
	{
		String g;
		Collection c=guids.values();
		String[] vs=null;
		if(c!=null)
		{
			vs=(String[])c.toArray(new String[0]);
			if(vs!=null)
			{	
				for(int i=0;i<vs.length;i++)
				{
					g=vs[i];
					if(g!=null)	
					{
						try
						{
							
							String ss=directory.getCanonicalPath()+File.separator+g+".estmp";
							if(FileUtility.exists(ss))	
							{
								FileUtility.delete(ss);
								return true;
							}
						}
						catch(FileNotFoundException fnf)
						{
							//unlikely.
						}
						catch(IOException ioe)
						{
							throw new DataResourceException(ioe.getMessage(),ioe);
						}
					}
				}
			}
		}
		return false;
	}
	
	

  /**
   * Returns true at the first file that is new or changed, recursing into directories. For a file
   * with a cached local id, only the enabled checks count: push-by-date compares the cached
   * timestamp with lastModified, and push-local-always compares the cached size with length. With
   * neither flag set, a cached file never counts as changed.
   */
  private boolean hasChangedOrNewFile(RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, File[] fs) throws
      DataResourceException {
    for (int w = 0; w < fs.length; w++) {
      File f = fs[w];
      if (f.isFile()) {
        TimestampValue cacheTS = new TimestampValue();
        long localCacheLastModified = 0;
        LongValue cacheSize = new LongValue(0);
        long localCacheSize = 0;
        String oldFileId = getLocalFileId(re, f, false, cacheTS, cacheSize);
        if (oldFileId != null) {
          localCacheLastModified = cacheTS.getValue().getTime();
          localCacheSize = cacheSize.getValue();
          if (item.getPushByDate()) {
            long localtime = f.lastModified();
            if (localCacheLastModified < localtime) {
              return true;
            }
          }
          if (item.getPushLocalAlways()) {
            long remotesize = 0;
            remotesize = localCacheSize;
            long localsize = f.length();
            if (remotesize != localsize) {
              return true;
            }
          }
        }
        else {
          // A file with no cached id counts as new unless it has one of the temporary or sync
          // suffixes. The same list is applied again before pushing.
          String nl = f.getName().toLowerCase();
          if (!nl.endsWith(".estmp") && !nl.endsWith(".essync") && !nl.endsWith(".tmp") && !nl.endsWith(".esold") &&
              !nl.endsWith(".writing")) {
            return true;
          }
        }
      }
      else {
        // listFiles returns null when the directory cannot be read. It is skipped, not treated as
        // changed.
        File[] more = f.listFiles();
        if (more != null && more.length > 0) {
          boolean res = hasChangedOrNewFile(re, item, more);
          if (res) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Case-insensitive match on the marker name. A null listing means no marker.
   */
  private boolean hasIgnoreFile(File[] fs) throws IOException {
    if (fs != null) {
      for (int i = 0; i < fs.length; i++) {
        if (fs[i].getName().equalsIgnoreCase("exclude.essync")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Pushes one local directory into the remote folder under parentId and recurses into
   * sub-directories when enabled. isAvailable() is rechecked before each remote step so a stop
   * request ends the walk by returning false.
   */
  private boolean checkDirectoryForFilePush(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item,
                                            String parentId,
                                            String fullpath, File directory, String startTag, IntValue counter,
                                            HashMap pulledFolders) throws
      DataResourceException {

    if (!this.isAvailable()) {
      debug(this, this.getName() + " is not available.  Process aborted.");
      return false;
    }
    try {
      debug(this, "Checking for push of local directory '" + directory.getCanonicalPath() + "'...");
    }
    catch (IOException ioe) {
      throw new DataResourceException(ioe.getMessage(), ioe);
    }
    pauseCheck();
    boolean processed = false;
    // Checked before the try, so an early return here leaves the processing marker of the earlier
    // visit in place.
    if (alreadyProcessed(hm, directory)) {
      return false;
    }
    if (ignoreFile(item, directory)) {
      return false;
    }
    try {
      // The marker is removed in the finally block, so every return or exception after this point
      // clears it.
      setProcessing(hm, directory);

      File[] fs = null;
      try {
        fs = FileUtility.getFiles(directory);
      }
      catch (IOException ioe) {
        throw new DataResourceException(ioe.getMessage(), ioe);
      }

      File[] subs = null;
      if (item.getUseSubDirectories()) {
        try {
          subs = FileUtility.getDirectories(directory, false);
        }
        catch (IOException ioe) {
          throw new DataResourceException(ioe.getMessage(), ioe);
        }
      }

      // Empty directories return before any remote call, so they are never created remotely.
      if ( (fs == null || fs.length <= 0) && (subs == null || subs.length <= 0)) {
        debug(this, "No files or sub-directories found to process for '" + directory.getCanonicalPath() + "'");
        return false;
      }

      // An exclude.essync file in this directory excludes it and, since this returns before the
      // sub-directory pass, everything beneath it.
      boolean ignore = hasIgnoreFile(fs);
      if (ignore) {
        return false;
      }

      if (!this.isAvailable()) {
        debug(this, this.getName() + " is not available.  Process aborted.");
        return false;
      }
      pauseCheck();
      boolean found = false;
      HierarchyFolder fold = null;

      // Without a remote engine the work goes to checkForFilePush. The processing marker is still
      // cleared by the finally block.
      if (re == null) {
        return checkForFilePush(hm, re, item, fullpath, directory, startTag, counter);
      }
      else {
        if (!this.isAvailable()) {
          debug(this, this.getName() + " is not available.  Process aborted.");
          return false;
        }
        boolean newOrChangedLocal = false;
        boolean subCheck = false;
        // Keys are lower-cased names, so "A.txt" and "a.txt" share a slot and matching stays
        // case-insensitive.
        HashMap changedFolders = new HashMap();
        HashMap changedFiles = new HashMap();
        if (item.getPushUsingRemoteDataCheck() == false) {
          if (item.getUseSubDirectories()) {
            subCheck = true;
            if (subs != null) {
              if (subs.length > 0) {
                debug(this,
                      "Checking '" + subs.length + " sub-directories for '" + directory.getCanonicalPath() + "'");
                for (int x = 0; x < subs.length; x++) {
                  File[] fm = new File[] {
                      subs[x]};
                  newOrChangedLocal = hasChangedOrNewFile(re, item, fm);
                  if (newOrChangedLocal) {
                    changedFolders.put(subs[x].getName().toLowerCase(), subs[x]);
                  }
                }
              }
            }
          }
          if (fs != null) {
            debug(this, "Checking '" + fs.length + " files for '" + directory.getCanonicalPath() + "'");
            for (int x = 0; x < fs.length; x++) {
              File[] fm = new File[] {
                  fs[x]};
              newOrChangedLocal = hasChangedOrNewFile(re, item, fm);
              if (newOrChangedLocal) {
                changedFiles.put(fs[x].getName().toLowerCase(), fs[x]);
              }
            }
          }
        }
        else {
          // In remote-data-check mode sub-directories are not pre-checked. subCheck stays false
          // and changedFolders stays empty, so any sub-directory reached later is recursed into
          // without filtering.
          newOrChangedLocal = true;
          if (fs != null) {
            debug(this, "Checking '" + fs.length + " files for '" + directory.getCanonicalPath() + "'");
            for (int x = 0; x < fs.length; x++) {
              File[] fm = new File[] {
                  fs[x]};
              newOrChangedLocal = hasChangedOrNewFile(re, item, fm);
              if (newOrChangedLocal) {
                changedFiles.put(fs[x].getName().toLowerCase(), fs[x]);
              }
            }
          }
        }
        // Nothing below runs unless at least one file or sub-directory was flagged, or the remote
        // data check is on. That includes the remote folder lookup, folder creation and the whole
        // sub-directory walk.
        if (item.getPushUsingRemoteDataCheck() || changedFiles.size() > 0 || changedFolders.size() > 0) {
          if (fold == null) {
            // pulledFolders caches remote folders by id across the recursion. A null result is
            // stored too but is looked up again next time.
            fold = (HierarchyFolder) pulledFolders.get(parentId);
          }
          if (fold == null) {
            fold = re.getRemoteFolder(parentId);
            pulledFolders.put(parentId, fold);
          }

          if (fold != null) {
            debug(this, "Found remote folder with name '" + fold.getName() + ".");
            // Only a folder child continues the match. A file with the directory's name leads to a
            // new folder being created.
            HierarchyObject fold2 = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), directory.getName());
            if (fold2 != null) {
              if (fold2 instanceof HierarchyFolder) {
                fold = (HierarchyFolder) fold2;
                found = true;
                debug(this, "Found remote child with name '" + directory.getName() + " inside folder '" +
                      fold.getId().toString() + "'.");
              }
            }
            HierarchyObject[] children;

            if (!this.isAvailable()) {
              debug(this, this.getName() + " is not available.  Process aborted.");
              return false;
            }
            pauseCheck();
            if (!found) {
              String folderType = item.getFolderType();
              if (folderType != null) {
                folderType = StringValue.expandString(folderType, true, null, null);
              }
              // The folder type name is expanded first. An unknown type throws before anything is
              // created.
              HierarchyFolderType hft = re.getRemoteFolderType(folderType);
              if (hft == null) {
                throw new DataResourceException("There is no folder type '" + folderType + "'");
              }
              String dirName = directory.getName();
              String fid = re.saveNewFolder(dirName, fold.getId().toString(), hft.getId().toString());
              if (!this.isAvailable()) {
                debug(this, this.getName() + " is not available.  Process aborted.");
                return false;
              }
              pauseCheck();
              fold = re.getRemoteFolder(fid);
              HierarchyObject[] flds = new HierarchyObject[] {
                  fold};
              // A freshly created remote folder has no children, so every file here is treated as
              // new unless it has a cached id or an MD5 match.
              children = null;
              if (!this.isAvailable()) {
                debug(this, this.getName() + " is not available.  Process aborted.");
                return false;
              }
              pauseCheck();
            }
            else {
              children = re.getRemoteFolderChildren(fold.getId().toString());
            }
            for (int w = 0; fs != null && w < fs.length; w++) {
              if (!this.isAvailable()) {
                debug(this, this.getName() + " is not available.  Process aborted.");
                return false;
              }
              debug(this, "Examining '" + fs[w].getCanonicalPath() + "'...");
              // In remote-data-check mode every file is examined. Otherwise only files flagged by
              // the pre-check are, matched by lower-cased name.
              if (item.getPushUsingRemoteDataCheck() || changedFiles.containsKey(fs[w].getName().toLowerCase())) {
                pauseCheck();
                try {
                  boolean skip = false;
                  found = false;
                  File f = fs[w];
                  try {
                    fullpath = f.getCanonicalPath();
                  }
                  catch (IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                  }
                  //now look for a match in the remote folder
                  int cnt = 0;
                  HierarchyObject foundFile = null;
                  if (children != null) {
                    for (int y = 0; y < children.length; y++) {
                      if (children[y] != null) {
                        String nm = children[y].getName();
                        if (nm.equalsIgnoreCase(f.getName())) {
                          if (children[y] instanceof HierarchyFile) {
                            found = true;
                            foundFile = children[y];
                            cnt++;
                          }
                        }
                      }
                    }
                  }
                  // Ambiguous remote names abort this file rather than picking one. foundFile is
                  // non-null here because cnt > 1 implies at least one match.
                  if (cnt > 1) {
                    throw new DataResourceException("Push failed: There is more than one child named '" +
                        foundFile.getName() + "' in '" + fold.getId() + "'");
                  }

                  TimestampValue cacheTS = new TimestampValue();
                  long localCacheLastModified = 0;
                  LongValue cacheSize = new LongValue(0);
                  long localCacheSize = 0;
                  String oldFileId = getLocalFileId(re, f, false, cacheTS, cacheSize);
                  // A locally cached file id wins over the name match. Its cached timestamp and
                  // size are what pushIfLocalNewer later compares against.
                  if (oldFileId != null) {
                    foundFile = new HierarchyFile(new GUIDId(oldFileId));
                    localCacheLastModified = cacheTS.getValue().getTime();
                    localCacheSize = cacheSize.getValue();
                    found = true;
                  }

                  String md5 = null;
                  if (!found) {
                    // With file-id sync enabled, the MD5 is computed here and kept, so duplicate
                    // detection below does not hash the file twice.
                    if (getSyncFileIds()) {
                      // look up the remote file by the local file's MD5 sum
                      md5 = getMD5Sum(f);
                      String fileId = re.getRemoteFileIdByByteHash(md5);
                      if (fileId != null && fileId.length() > 0) {
                        foundFile = re.getRemoteFile(fileId);
                        if (foundFile != null) {
                          found = true;
                          putLocalFileId(f, fileId);
                          // A file found by MD5 is recorded locally and counted as synced. It is
                          // neither pushed nor refreshed in this pass.
                          continue;
                        }
                      }
                    }
                  }

                  if (found == false) {
                    //check if it is a file we should not push
                    if (item.getPushNew() == false) {
                      debug(this,
                            "Skipping push of local file '" + fs[w].getCanonicalPath() +
                            "' because getPushNew=false.");
                      continue;
                    }
                    String ext = FileUtility.getSuffix(f);
                    boolean ok = true;
                    if (ext != null) {
                      if (ext.equalsIgnoreCase("estmp") ||
                          ext.equalsIgnoreCase("esold") ||
                          ext.equalsIgnoreCase("writing") ||
                          ext.equalsIgnoreCase("essync") ||
                          ext.equalsIgnoreCase("tmp")) {
                        ok = false;
                      }
                    }
                    if (ok) {
                      String folderId = fold.getId().toString();
                      if (item.getConfirmFileSystemCapture()) {
                        // A true result from the prompt means the file is skipped.
                        skip = promptForSave(fullpath);
                      }
                      if (!skip) {
                        if (item.getDuplicateDetection()) {
                          try {
                            if (md5 == null) {
                              FileInputStream fis = new FileInputStream(f);
                              BufferedInputStream bs = new BufferedInputStream(fis);
                              try {
                                md5 = MD5SumUtility.getSum(bs);
                              }
                              finally {
                                try {
                                  bs.close();
                                }
                                catch (ThreadDeath tdd) {
                                  throw tdd;
                                }
                                catch (Throwable t) {}
                                try {
                                  fis.close();
                                }
                                catch (ThreadDeath tdd) {
                                  throw tdd;
                                }
                                catch (Throwable t) {}
                              }
                            }
                            if (md5 != null) {
                              // A file whose MD5 is already known to doesMD5Exist is skipped as a
                              // duplicate.
                              SyncItem si = doesMD5Exist(re, f, false, cacheTS, cacheSize, md5);
                              boolean exists = false;
                              if (si != null) {
                                exists = true;
                              }
                              if (exists) {
                                skip = true;
                              }
                            }
                          }
                          catch (Exception ioe) {
                            try {
                              DataResourceException dr = new DataResourceException(
                                  "Could not determine the MD5 sum for '" +
                                  f.getCanonicalPath() + "'.  Continuing...", ioe);
                              log(dr, "Error");
                            }
                            catch (IOException ioe2) {}
                          }
                        }
                        if (!skip) {
                          //We should create a new remote file for this local file since we didnt find one remotely
                          String fileId = pushLocalFile(re, f, folderId, startTag, counter, item);
                          // processed turns true only when the push returned an id.
                          if (fileId != null) {
                            processed = true;
                          }
                        }
                      }
                    }
                  }
                  else {
                    // found remote file with matching name
                    boolean skippush = false;
                    if (item.getPullRemoteAlways()) {
                    }
                    // A true result from the date refresh suppresses any push of this file.
                    if (item.getRefreshLocalDatesFromServer()) {
                      debug(this, "Refreshing local date from server for file '" + f.getCanonicalPath() + "'.");
                      skippush = updateLocalDateFromRemote(re, f, foundFile.getId().toString(), startTag, counter);
                    }
                    if (skippush == false) {
                      if (item.getPushUpdates()) {
                        // Check if we need to push at all
                        if (item.getConfirmFileSystemCapture()) {
                          skip = promptForSave(fullpath);
                        }
                        if (!skip) {
                          boolean localAlwaysPushed = item.getPushLocalAlways();
                          // Updates are pushed only when push-local-always or push-by-date is
                          // enabled. The cached time and size let pushIfLocalNewer decide.
                          if (localAlwaysPushed || item.getPushByDate()) {
                            String folderId = null;
                            if (fold != null) {
                              folderId = fold.getId().toString();
                            }
                            else {
                              folderId = parentId;
                            }
                            processed = pushIfLocalNewer(re,
                                                         item, folderId, f, foundFile.getId().toString(),
                                                         localAlwaysPushed, startTag, counter,
                                                         item.getPushUsingRemoteDataCheck(), localCacheLastModified,
                                                         localCacheSize);
                          }
                          else {
                            debug(this,
                                  "Skipping push of local file '" + fs[w].getCanonicalPath() +
                                  "' because getPushByDate=false and getPushLocalAlways=false.");
                          }
                        }
                      }
                      else {
                        debug(this,
                              "Skipping push of local file '" + fs[w].getCanonicalPath() +
                              "' because getPushUpdates=false.");
                        continue;
                      }
                    }
                    else {
                      continue;
                    }
                  }
                }
                catch (ThreadDeath tdd) {
                  throw tdd;
                }
                catch (DataResourceException dre) {
                  // Error policy per file: ThreadDeath always propagates. With getAbortOnError()
                  // any error ends the walk. Otherwise it is wrapped with the file's path, logged
                  // through re, and the loop moves on to the next file.
                  if (item.getAbortOnError()) {
                    throw dre;
                  }
                  else {
                    String msg = dre.getMessage();
                    // A message containing "maximum space quota" (any case) is always rethrown,
                    // even when getAbortOnError() is false, so a quota error ends this directory
                    // walk instead of being logged per file.
                    if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
                      throw new DataResourceException(
                          "An error occurred for '" + fs[w].getCanonicalPath() + "', but sync is continuing: " +
                          dre.getMessage(), dre);
                    }
                    else {
                      DataResourceException nr = new DataResourceException(
                          "An error occurred for '" + fs[w].getCanonicalPath() + "', but sync is continuing: " +
                          dre.getMessage(), dre);
                      log(nr, "error", re);
                    }
                  }
                }
                catch (Throwable t) {
                  if (item.getAbortOnError()) {
                    throw new DataResourceException(t.getMessage(), t);
                  }
                  else {
                    String msg = t.getMessage();
                    if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
                      throw new DataResourceException(
                          "An error occurred for '" + fs[w].getCanonicalPath() + "', but sync is continuing: " +
                          t.getMessage(), t);
                    }
                    else {
                      DataResourceException nr = new DataResourceException(
                          "An error occurred for '" + fs[w].getCanonicalPath() + "', but sync is continuing: " +
                          t.getMessage(), t);
                      log(nr, "error", re);
                    }
                  }
                }
              }
            }
            // fold now holds this directory's remote folder, found or created, so sub-directories
            // are created under it.
            if (item.getUseSubDirectories()) {
              if (fold == null) {
                fold = (HierarchyFolder) pulledFolders.get(parentId);
              }
              if (fold == null) {
                fold = re.getRemoteFolder(parentId);
                pulledFolders.put(parentId, fold);
              }
              if (fold != null) {
                if (subs != null && subs.length > 0) {
                  for (int z = 0; z < subs.length; z++) {
                    //Check if the sub-directory exists in the remote folder
                    String nfp = null;
                    try {
                      try {
                        nfp = subs[z].getCanonicalPath();
                      }
                      catch (IOException ioe) {
                        throw new DataResourceException(ioe.getMessage(), ioe);
                      }
                      boolean foundsub = false;
                      boolean skipSub = false;
                      if (children != null) {
                        for (int i = 0; i < children.length; i++) {
                          if (children[i] instanceof HierarchyFolder) {
                            if (children[i].getName().equalsIgnoreCase(subs[z].getName())) {
                              // With the pre-check active, a remote sub-folder with no flagged
                              // local changes is skipped. Only sub-folders that already exist
                              // remotely can be skipped this way.
                              if (subCheck) {
                                if (changedFolders.get(subs[z].getName().toLowerCase()) == null) {
                                  //folder has no local changed or new files, skip processing
                                  skipSub = true;
                                }
                              }
                              if (!skipSub) {
                                processed = checkDirectoryForFilePush(hm, re, item, fold.getId().toString(), nfp, subs[z],
                                    startTag, counter, pulledFolders) || processed;
                                foundsub = true;
                              }
                              break;
                            }
                          }
                        }
                      }
                      // A local sub-directory with no remote counterpart is always recursed into.
                      // The recursive call creates the remote folder once it finds something to
                      // push.
                      if (!foundsub) {
                        if (!skipSub) {
                          // local folder is not found remotely so we need to create it
                          processed = checkDirectoryForFilePush(hm, re, item, fold.getId().toString(), nfp, subs[z],
                              startTag, counter, pulledFolders) || processed;
                        }
                      }
                    }
                    catch (ThreadDeath tdd) {
                      throw tdd;
                    }
                    catch (DataResourceException dre) {
                      if (item.getAbortOnError()) {
                        throw dre;
                      }
                      else {
                        String msg = dre.getMessage();
                        if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
                          throw new DataResourceException(
                              "An error occurred for '" + subs[z].getCanonicalPath() + "', but sync is continuing: " +
                              dre.getMessage(), dre);
                        }
                        else {
                          DataResourceException nr = new DataResourceException(
                              "An error occurred for '" + subs[z].getCanonicalPath() + "', but sync is continuing: " +
                              dre.getMessage(), dre);
                          log(nr, "error", re);
                        }
                      }
                    }
                    catch (Throwable t) {
                      if (item.getAbortOnError()) {
                        throw new DataResourceException(t.getMessage(), t);
                      }
                      else {
                        String msg = t.getMessage();
                        if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
                          throw new DataResourceException("An error occurred for '" + subs[z].getCanonicalPath() +
                                                          "', but sync is continuing: " + t.getMessage(), t);
                        }
                        else {
                          DataResourceException nr = new DataResourceException("An error occurred for '" +
                              subs[z].getCanonicalPath() +
                              "', but sync is continuing: " + t.getMessage(), t);
                          log(nr, "error", re);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
          else {
            // The parent remote folder could not be resolved. The error names the item's expanded
            // remote folder setting.
            String rf = item.getRemoteFolder();
            if (rf != null) {
              rf = StringValue.expandString(rf, true, null, null);
            }
            throw new DataResourceException("There is no remote folder '" + rf + "'");
          }
        }
      }
      return processed;
    }
    catch (IOException ioe) {
      throw new DataResourceException(ioe.getMessage(), ioe);
    }
    finally {
      removeProcessing(hm, directory);
    }
  }


    /**
     * Pushes the files of one local directory to the matching remote folder and then recurses into
     * its subdirectories through checkDirectoryForFilePush. The result is false whenever nothing
     * was pushed or the run was aborted. hm marks directories in progress, and pulledFolders
     * caches remote folders by id for the whole recursion.
     */
    private boolean checkDirectoryForFilePull(
        HashMap hm,
        RemoteStorageEngine re,
        FileSystemStorageSyncSourceItem item,
        String parentId,
        String fullpath,
        File directory,
        String startTag,
        IntValue counter,
        HashMap pulledFolders) throws DataResourceException {

        // Availability is checked again before each remote call, so a stopped engine ends the pass
        // quickly with false. pauseCheck is called at the same points.
        if (!isAvailable()) {
            debug(this, getName() + " is not available.  Process aborted.");
            return false;
        }
        pauseCheck();

        boolean processed = false;
        // A directory still marked in hm is skipped, so a directory reached twice during one pass
        // is handled only once.
        if (alreadyProcessed(hm,directory)){
            return false;
        }
        if (ignoreFile(item, directory)) {
            return false;
        }
        try {
            setProcessing(hm, directory);
            File[] fs = null;
            try {
                fs = com.brivolor.io.FileUtility.getFiles(directory);
            } catch (java.io.IOException ioe) {
                throw new DataResourceException(ioe.getMessage(), ioe);
            }
            File[] subs = null;
            if (item.getUseSubDirectories()) {
                try {
                    subs = com.brivolor.io.FileUtility.getDirectories(directory, false);
                } catch (java.io.IOException ioe) {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                }
            }
            // An empty directory, or one with only subdirectories while subdirectories are off,
            // does nothing and returns false.
            if ((fs != null && fs.length > 0) || (subs != null && subs.length > 0)) {

                // A directory that contains the ignore marker is skipped together with all of its
                // subdirectories.
                boolean ignore = hasIgnoreFile(fs);
                if (ignore) {
                    return false;
                }
                if (!isAvailable()) {
                    debug(this, getName() + " is not available.  Process aborted.");
                    return false;
                }
                pauseCheck();

                boolean found = false;
                int cnt = 0;
                com.brivolor.hierarchy.HierarchyFolder fold = null;
                HierarchyObject fold2 = null;
                // Without a remote engine, fullpath is replaced by the item's configured path and
                // the work is handed to checkForFilePull, which returns from here.
                if (re == null) {
                    fullpath = item.getFilePath();
                    return checkForFilePull(hm,
                        re,
                        item,
                        fullpath,
                        directory,
                        startTag,
                        counter);
                }
                if (!isAvailable()) {
                    debug(this, getName() + " is not available.  Process aborted.");
                    return false;
                }

                // get list of local folders and files that have changed or have been created --- for the purposes of the remote data check option,
                // all local items are treated as changed.
                boolean newOrChangedLocal = false;
                // The unchanged-subfolder skip below applies only when changes were computed per
                // entry, meaning subdirectories are on and the remote data check is off.
                boolean subCheck = false;
                HashMap changedFolders = new HashMap();
                HashMap changedFiles = new HashMap();
                if (!item.getPushUsingRemoteDataCheck()) {
                    if (item.getUseSubDirectories()) {
                        subCheck = true;
                        if (subs != null && subs.length > 0) {
                            for (int x = 0; x < subs.length; x++) {
                                // Each entry is checked on its own in a one-element array, so
                                // every file and folder gets its own changed verdict.
                                File[] fm = new File[1];
                                fm[0] = subs[x];
                                newOrChangedLocal = hasChangedOrNewFile(re, item, fm);
                                if (newOrChangedLocal) {
                                    // Keys are lower-cased, so local names that differ only in
                                    // case share one entry, and a change in either one marks both.
                                    changedFolders.put(subs[x].getName().toLowerCase(), subs[x]);
                                }
                            }
                        }
                    }
                    if (fs != null) {
                        for (int x = 0; x < fs.length; x++) {
                            File[] fm = new File[1];
                            fm[0] = fs[x];
                            newOrChangedLocal = hasChangedOrNewFile(re, item, fm);
                            if (newOrChangedLocal) {
                                changedFiles.put(fs[x].getName().toLowerCase(), fs[x]);
                            }
                        }
                    }
                } else {
                    newOrChangedLocal=true;
                }
                // Without a changed file or folder, or the remote data check, the remote side is
                // not contacted and the result stays false.
                if (item.getPushUsingRemoteDataCheck() || changedFiles.size() > 0 || changedFolders.size() > 0) {
                    if (fold==null) {
                        // pulledFolders is shared across the recursion so each parent folder is
                        // fetched only once. A null result is stored too, but get returns null
                        // either way, so it is fetched again next time.
                        fold=(com.brivolor.hierarchy.HierarchyFolder)pulledFolders.get(parentId);
                    }
                    if (fold==null) {
                        fold = re.getRemoteFolder(parentId);
                        pulledFolders.put(parentId, fold);
                    }
                    if (fold != null) {
                        // Only the most recent child with this directory's name is considered, and
                        // it is used only if it is a folder. Otherwise a new folder is created
                        // below.
                        fold2 = re.getRemoteMostRecentFolderChildByName(fold.getId().toString(), directory.getName());
                        if (fold2 != null && fold2 instanceof com.brivolor.hierarchy.HierarchyFolder) {
                            fold = (com.brivolor.hierarchy.HierarchyFolder) fold2;
                            found = true;
                        }
                        com.brivolor.hierarchy.HierarchyObject[] children = null;

                        if (!isAvailable()) {
                            debug(this, getName() + " is not available.  Process aborted.");
                            return false;
                        }
                        pauseCheck();
                        // A newly created folder has no children yet, so children stays null.
                        // Every file then goes through the new-file path unless the local cache
                        // already holds an id for it.
                        if (!found) {
                    		String folderType = item.getFolderType();
                    		if (folderType != null) {
                    			// The configured folder type is expanded before lookup, and an
                    			// unknown type fails the whole directory.
                    			folderType = com.brivolor.data.StringValue.expandString(folderType, true, null, null);
                    		}
                            com.brivolor.hierarchy.HierarchyFolderType hft = re.getRemoteFolderType(folderType);
                            if (hft == null) {
                                throw new DataResourceException("There is no folder type '" + folderType + "'");
                            }
                            String dirName = directory.getName();
                            String folderId = re.saveNewFolder(dirName, fold.getId().toString(), hft.getId().toString());
                            if (!isAvailable()) {
                                debug(this, getName() + " is not available.  Process aborted.");
                                return false;
                            }
                            pauseCheck();
                            fold = re.getRemoteFolder(folderId);
                            com.brivolor.hierarchy.HierarchyObject[] flds = new com.brivolor.hierarchy.HierarchyObject[1];
                            flds[0] = fold;
                            children = null;
                            if (!isAvailable()) {
                                debug(this, getName() + " is not available.  Process aborted.");
                                return false;
                            }
                            pauseCheck();
                        } else {
                            children = re.getRemoteFolderChildren(fold.getId().toString());
                        }

                        // push files to remote system
                        for (int w = 0; fs != null && w < fs.length; w++) {

                            if (!isAvailable()) {
                                debug(this, getName() + " is not available.  Process aborted.");
                                return false;
                            }
                            // With the remote data check every file is considered. Otherwise only
                            // files recorded as changed are, looked up by lower-cased name.
                            if (item.getPushUsingRemoteDataCheck()
                                    || changedFiles.containsKey(fs[w].getName().toLowerCase())) {

                                pauseCheck();

                                try {
                                    boolean skip = false;
                                    found = false;
                                    File f = fs[w];

                                    try {
                                        fullpath = f.getCanonicalPath();
                                    } catch (java.io.IOException ioe) {
                                        throw new DataResourceException(ioe.getMessage(), ioe);
                                    }

                                    cnt = 0;
                                    HierarchyObject foundFile = null;
                                    if (children != null) {
                                        // look for a remote file with the same name in the folder
                                        for (int y = 0; y < children.length; y++) {
                                            if (children[y] == null) {
                                                continue;
                                            }
                                            String nm = children[y].getName();
                                            if (nm.equalsIgnoreCase(f.getName()) &&
                                                children[y] instanceof com.brivolor.hierarchy.HierarchyFile) {

                                                found = true;
                                                foundFile = children[y];
                                                cnt += 1;
                                            }
                                        }
                                    }
                                    // Two remote files sharing this name case-insensitively leave
                                    // no single target. The error is handled per file below, so
                                    // only this file fails unless abort-on-error is set.
                                    if (cnt > 1) {
                                        throw new DataResourceException(
                                            "Push failed: There is more than one child named '"
                                            + foundFile.getName() + "' in '" +
                                            fold.getId() + "'");
                                    }

                                    TimestampValue cacheLastModified = new TimestampValue();
                                    long localCacheLastModified = 0;
                                    // Filled by getLocalFileId from the local cache. The timestamp
                                    // is converted to epoch milliseconds below, and both stay 0
                                    // when the cache has no entry for the file.
                                    LongValue cacheSize = new LongValue(0);
                                    long localCacheSize = 0;

                                    // find remote file to get last modified, check cache for time
                                    String oldFileId = getLocalFileId(re, f, false, cacheLastModified, cacheSize);
                                    // A cached local-to-remote id counts as a match even when no
                                    // child with this name was found in the remote folder, so the
                                    // file is treated as an update rather than a new push.
                                    if (oldFileId != null) {
                                        foundFile = new com.brivolor.hierarchy.HierarchyFile(new GUIDId(oldFileId));
                                        localCacheLastModified = cacheLastModified.getValue().getTime();
                                        localCacheSize = cacheSize.getValue();
                                        found = true;
                                    }

                                    if (!found) {

                                        // does not exist on remote system
                                        if (item.getPushNew()) {

                                            // skip temporary file extensions
                                            boolean ok = true;

                                            String ext = com.brivolor.io.FileUtility.getSuffix(f);
                                            if (ext != null) {

                                                // These suffixes are never pushed as new files. The
                                                // check does not apply to files that already exist
                                                // remotely.
                                                if (ext.equalsIgnoreCase("estmp") ||
                                                    ext.equalsIgnoreCase("esold") ||
                                                    ext.equalsIgnoreCase("writing") ||
                                                    ext.equalsIgnoreCase("essync") ||
                                                    ext.equalsIgnoreCase("tmp")) {

                                                    ok = false;

                                                }
                                            }

                                            if (ok) {

                                                // push file
                                                String folderId = fold.getId().toString();
                                                if (item.getConfirmFileSystemCapture()) {
                                                    // A true result from the prompt means the file is
                                                    // not pushed.
                                                    skip = promptForSave(fullpath);
                                                }
                                                if (!skip) {
                                                    String fileId = pushLocalFile(re, f, folderId, startTag, counter, item);
                                                    if (fileId != null) {
                                                        processed = true;
                                                    }
                                                }
                                            }
                                        }
                                    } else {

                                        // file already exists on remote data store

                                        // set by the local date refresh when no push is needed
                                        boolean skippush = false;

                                        item.getPullRemoteAlways();
                                        // update the local last modified date to be the remote date
                                        if (item.getRefreshLocalDatesFromServer()) {
                                            // When the local date is refreshed from the server, a
                                            // true result means no push is needed for this file.
                                            skippush = updateLocalDateFromRemote(re, f, foundFile.getId().toString(), startTag, counter);
                                        }

                                        // push local file if not skipping pushes and remote push is enabled
                                        if (!skippush && item.getPushUpdates()) {

                                            // check if pushing necessary
                                            if (item.getConfirmFileSystemCapture()) {
                                                skip = promptForSave(fullpath);
                                            }
                                            if (!skip) {
                                                boolean localAlwaysPushed = item.getPushLocalAlways();
                                                // A push is attempted only when local-always or
                                                // push-by-date is set. pushIfLocalNewer receives the
                                                // cached time and size, which are 0 when the cache
                                                // had none.
                                                if (localAlwaysPushed || item.getPushByDate()) {
                                                    String folderId = null;
                                                    if (fold != null) {
                                                        folderId = fold.getId().toString();
                                                    } else {
                                                        folderId = parentId;
                                                    }
                                                    // processed takes the result of the last update
                                                    // attempt, so a later file that is not pushed
                                                    // replaces an earlier true.
                                                    processed = pushIfLocalNewer(re,
                                                        item,
                                                        folderId,
                                                        f,
                                                        foundFile.getId().toString(),
                                                        localAlwaysPushed,
                                                        startTag,
                                                        counter,
                                                        item.getPushUsingRemoteDataCheck(),
                                                        localCacheLastModified,
                                                        localCacheSize);
                                                }
                                            }
                                        }
                                    }
                                } catch (java.lang.ThreadDeath tdd) {
                                    // let thread shutdown pass through
                                    throw tdd;
                                } catch (DataResourceException dre) {
                                    if (item.getAbortOnError()) {
                                        throw dre;
                                    }
                                    String msg = dre.getMessage();
                                    // A quota error is rethrown rather than logged, so it ends
                                    // this directory and reaches the caller even when
                                    // abort-on-error is off, and no more files here are attempted.
                                    // Any other error is logged and the loop goes on to the next
                                    // file.
                                    if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
                                        throw new DataResourceException("An error occurred for '"
                                            + fs[w].getCanonicalPath()
                                            + "', but sync is continuing: " + dre.getMessage(),
                                            dre);
                                    } else {
                                        DataResourceException nr = new DataResourceException("An error occurred for '"
                                            + fs[w].getCanonicalPath()
                                            + "', but sync is continuing: " + dre.getMessage(),
                                            dre);
                                        log(nr, "error", re);
                                    }
                                } catch (java.lang.Throwable t) {
                                    if (item.getAbortOnError()) {
                                        throw new DataResourceException(t.getMessage(), t);
                                    }
                                    String msg = t.getMessage();
                                    if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
                                        throw new DataResourceException("An error occurred for '"
                                            + fs[w].getCanonicalPath()
                                            + "', but sync is continuing: " + t.getMessage(),
                                            t);
                                    } else {
                                        DataResourceException nr = new DataResourceException("An error occurred for '"
                                            + fs[w].getCanonicalPath()
                                            + "', but sync is continuing: " + t.getMessage(),
                                            t);
                                        log(nr, "error", re);
                                    }
                                }
                            }
                        }

                        // push subdirectories to remote system
                        if (item.getUseSubDirectories()) {
                            if (fold==null) {
                                fold=(com.brivolor.hierarchy.HierarchyFolder)pulledFolders.get(parentId);
                            }
                            if (fold==null) {
                                fold = re.getRemoteFolder(parentId);
                                pulledFolders.put(parentId, fold);
                            }
                            if (fold != null) {
                                if (subs != null && subs.length > 0) {
                                    for (int z = 0; z < subs.length; z++) {
                                        String nfp = null;
                                        try {
                                            try {
                                                nfp = subs[z].getCanonicalPath();
                                            } catch (java.io.IOException ioe) {
                                                throw new DataResourceException(ioe.getMessage(), ioe);
                                            }
                                            boolean foundsub = false;
                                            boolean skipSub = false;
                                            if (children != null) {
                                                for (int i = 0; i < children.length; i++) {
                                                    if ((children[i] instanceof com.brivolor.hierarchy.HierarchyFolder)
                                                        && children[i].getName().
                                                           equalsIgnoreCase(subs[z].getName())) {
                                                        // A subdirectory that already has a remote folder
                                                        // and showed no local change is skipped. The first
                                                        // folder with a matching name ends the search.
                                                        if (subCheck && changedFolders.get(subs[z].getName().toLowerCase()) == null) {
                                                            skipSub = true;
                                                        }
                                                        if (!skipSub) {
                                                            processed = checkDirectoryForFilePush(hm,
                                                                re,
                                                                item,
                                                                fold.getId().toString(),
                                                                nfp,
                                                                subs[z],
                                                                startTag,
                                                                counter,
                                                                pulledFolders
                                                                );
                                                            foundsub = true;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                            // Subdirectories with no remote folder of the same
                                            // name are always recursed into, even if unchanged,
                                            // and the recursive call creates the folder. The same
                                            // happens for all subdirectories when children is
                                            // null.
                                            if (!foundsub && !skipSub) {
                                                processed = checkDirectoryForFilePush(hm,
                                                    re,
                                                    item,
                                                    fold.getId().toString(),
                                                    nfp,
                                                    subs[z],
                                                    startTag,
                                                    counter,
                                                    pulledFolders
                                                    );
                                            }
                                        } catch (java.lang.ThreadDeath tdd) {
                                            // let thread shutdown pass through
                                            throw tdd;
                                        } catch (DataResourceException dre) {
                                            // Same error policy as for files: abort-on-error
                                            // rethrows, a quota error rethrows wrapped, and
                                            // anything else is logged so the next subdirectory is
                                            // still tried.
                                            if (item.getAbortOnError()) {
                                                throw dre;
                                            }
                                            String msg = dre.getMessage();
                                            if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
                                                throw new DataResourceException("An error occurred for '"
                                                    + subs[z].getCanonicalPath()
                                                    + "', but sync is continuing: " + dre.getMessage(),
                                                    dre);
                                            } else {
                                                DataResourceException nr = new DataResourceException("An error occurred for '"
                                                    + subs[z].getCanonicalPath()
                                                    + "', but sync is continuing: " + dre.getMessage(),
                                                    dre);
                                                log(nr, "error", re);
                                            }
                                        } catch (java.lang.Throwable t) {
                                            if (item.getAbortOnError()) {
                                                throw new DataResourceException(t.getMessage(), t);
                                            }
                                            String msg = t.getMessage();
                                            if (msg != null && msg.toLowerCase().indexOf("maximum space quota") >= 0) {
                                                throw new DataResourceException("An error occurred for '" +
                                                    subs[z].getCanonicalPath()
                                                    + "', but sync is continuing: " + t.getMessage(),
                                                    t);
                                            } else {
                                                DataResourceException nr = new DataResourceException("An error occurred for '"
                                                    + subs[z].getCanonicalPath()
                                                    + "', but sync is continuing: " + t.getMessage(),
                                                    t);
                                                log(nr, "error", re);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // remote folder does not exist
                        String rf = item.getRemoteFolder();
                    	if (rf != null) {
                    		rf = com.brivolor.data.StringValue.expandString(rf, true, null, null);
                    	}
                        throw new DataResourceException("There is no remote folder '" + rf + "'");
                    }
                }
            }

        } catch (java.io.IOException ioe) {
            throw new DataResourceException(ioe.getMessage(), ioe);
        } finally {
            // Runs on every exit, including the early returns and exceptions, so the in-progress
            // mark set above never outlives this call.
            removeProcessing(hm, directory);
        }
        return processed;
    }

  /*
   * Compares a local directory with its remote folder: pushes new or changed local files, deletes remote entries that
   * no longer exist locally and recurses into subdirectories
   *
   * @return If a file was modified, returns true
   */
  private boolean checkDirectoryForFileSynchronizePush (java.util.HashMap hm, com.brivolor.storage.RemoteStorageEngine re, com.brivolor.storage.FileSystemStorageSyncSourceItem item, String parentId, String fullpath, java.io.File directory, String startTag, com.brivolor.data.IntValue counter)
      throws com.brivolor.exception.DataResourceException {
    if (isAvailable () == false) {
      debug (this, getName () + " is not available.  Process aborted.");

      return false;
    }
    pauseCheck ();

    boolean ignoreit = ignoreFile (item, directory);

    if (ignoreit == true)
    {
      return false;
    }

    boolean mod = false;

    try {
      java.io.File[] files = null;
      try {
        files = com.brivolor.io.FileUtility.getFiles (directory);
      }
      catch (java.io.IOException ie2) {
        throw new com.brivolor.exception.DataResourceException (ie2.getMessage (), ie2);
      }

      // Only a local directory with neither files nor sub-directories, or none at all, has its
      // remote folder deleted below.
      if ((files != null) && ((files.length > 0) || (com.brivolor.io.FileUtility.getDirectories (directory, false).length > 0))) {
        if (isAvailable () == false) {
          debug (this, getName () + " is not available.  Process aborted.");

          return false;
        }
        boolean ignore = hasIgnoreFile (files);

        if (ignore == true) {
          return false;
        }
        pauseCheck ();

        java.io.File[] subdirs = null;

        if (item.getUseSubDirectories ()) {
          try {
            subdirs = com.brivolor.io.FileUtility.getDirectories (directory, false);
          }
          catch (java.io.IOException ie2) {
            throw new com.brivolor.exception.DataResourceException (ie2.getMessage (), ie2);
          }
        }
        if ((((files != null) && (files.length > 0)) || ((subdirs != null) && (subdirs.length > 0)))) {
          if (isAvailable () == false) {
            debug (this, getName () + " is not available.  Process aborted.");

            return false;
          }
          pauseCheck ();

          boolean found = false;
          com.brivolor.hierarchy.HierarchyFolder fold = re.getRemoteFolder (parentId);

          if (fold != null) {
            com.brivolor.hierarchy.HierarchyObject child = re.getRemoteMostRecentFolderChildByName (fold.getId ().toString (), directory.getName ());
            com.brivolor.hierarchy.HierarchyObject[] f2 = null;

            if (files != null) {
              if (child instanceof com.brivolor.hierarchy.HierarchyFolder) {
                found = true;
                fold = (com.brivolor.hierarchy.HierarchyFolder)child;
              }
              if (isAvailable () == false) {
                debug (this, getName () + " is not available.  Process aborted.");

                return false;
              }
              pauseCheck ();
              if (found == false) {
                String ft = item.getFolderType ();

                if (ft != null) {
                  ft = com.brivolor.data.StringValue.expandString (ft, true, null, null);
                }
                com.brivolor.hierarchy.HierarchyFolderType hft = re.getRemoteFolderType (ft);

                if (hft == null) {
                  throw new com.brivolor.exception.DataResourceException ("There is no folder type '" + ft + "'");
                }
                String newfold = directory.getName ();
                String subid = re.saveNewFolder (newfold, fold.getId ().toString (), hft.getId ().toString ());

                if (isAvailable () == false) {
                  debug (this, getName () + " is not available.  Process aborted.");

                  return false;
                }
                pauseCheck ();
                fold = re.getRemoteFolder (subid);

                f2 = null;
              } else {
                f2 = re.getRemoteFolderChildren (fold.getId ().toString ());
              }

              for (int x = 0; x < files.length; x++) {
                if (isAvailable () == false) {
                  debug (this, getName () + " is not available.  Process aborted.");

                  return false;
                }
                pauseCheck ();
                try {
                  found = false;
                  java.io.File f = files[x];

                  try {
                    fullpath = f.getCanonicalPath ();
                  }
                  catch (java.io.IOException ie2) {
                    throw new com.brivolor.exception.DataResourceException (ie2.getMessage (), ie2);
                  }
                  com.brivolor.hierarchy.HierarchyObject rfile = null;
                  int count = 0;

                  if (f2 != null) {
                    for (int b = 0; b < f2.length; b++) {
                      if (f2[b] != null) {
                        String name = f2[b].getName ();

                        if (name.equalsIgnoreCase (f.getName ())) {
                          if (f2[b] instanceof com.brivolor.hierarchy.HierarchyFile) {
                            found = true;
                            rfile = f2[b];
                            count++;

                            break;
                          }
                        }
                      }
                    }

                  }
                  if (count > 1) {
                    throw new com.brivolor.exception.DataResourceException ("Push failed: There is more than one child named '" + rfile.getName () + "' in '" + fold.getId () +
                            "'");
                  }
                  if (!found) {
                    com.brivolor.data.TimestampValue timestamp = new com.brivolor.data.TimestampValue ();
                    com.brivolor.data.LongValue longvalue = new com.brivolor.data.LongValue (0L);
                    String remoteFileId = getLocalFileId (re, f, true, timestamp, longvalue);

                    if (remoteFileId != null) {
                      rfile = new com.brivolor.hierarchy.HierarchyFile (new com.brivolor.data.GUIDId (remoteFileId));
                      found = true;
                    }
                  }
                  if (!found) {
                    String ext = com.brivolor.io.FileUtility.getSuffix (f);

                    if ((ext != null) && ((ext.equalsIgnoreCase ("estmp")) || (ext.equalsIgnoreCase ("esold")) || (ext.equalsIgnoreCase ("writing")) || (ext.equalsIgnoreCase ("essync"))
                            || (ext.equalsIgnoreCase ("tmp")))) {
                      continue;
                    }
                    String folderId = fold.getId ().toString ();
                    String id = pushLocalFile (re, f, folderId, startTag, counter, item);

                    if (id != null) {
                      mod = true;
                    }
                  } else {
                    String folderId = null;

                    if (fold != null) {
                      folderId = fold.getId ().toString ();
                    } else {
                      folderId = parentId;
                    }
                    if (item.getSynchronizeUpdatesByDate ()) {
                      mod = pushIfLocalNewer (re, item, folderId, f, rfile.getId ().toString (), true, startTag, counter, true, 0L, 0L) || mod;
                    } else {
                      mod = pushIfLocalDifferent (re, item, folderId, f, rfile.getId ().toString (), true, startTag, counter) || mod;
                    }
                  }
                }
                catch (ThreadDeath dcd) {
                  throw dcd;
                }
                catch (com.brivolor.exception.DataResourceException ioe) {
                  if (item.getAbortOnError ()) {
                    throw ioe;
                  }
                  com.brivolor.exception.DataResourceException ioe2 = new com.brivolor.exception.DataResourceException ("An error occurred for '" + files[x].getCanonicalPath () +
                        "', but sync is continuing: " + ioe.getMessage (), ioe);

                  log (ioe2, "error", re);
                }
                catch (Throwable e) {
                  if (item.getAbortOnError ()) {
                    throw new com.brivolor.exception.DataResourceException (e.getMessage (), e);
                  }
                  com.brivolor.exception.DataResourceException ioe2 = new com.brivolor.exception.DataResourceException ("An error occurred for '" + files[x].getCanonicalPath () +
                        "', but sync is continuing: " + e.getMessage (), e);

                  log (ioe2, "error", re);
                }
              }
              if (f2 != null) {
                for (int y = 0; y < f2.length; y++) {
                  if (f2[y] != null) {
                    try {
                      String name = f2[y].getName ();

                      found = false;
                      if (f2[y] instanceof com.brivolor.hierarchy.HierarchyFile) {
                        for (int x = 0; x < files.length; x++) {
                          java.io.File f = files[x];
                          if (name.equalsIgnoreCase (f.getName ()) == true) {
                            found = true;

                            break;
                          }
                        }
                        if (found == false) {
                          re.deleteRemoteObject (f2[y].getId ().toString ());
                          lastFilesSynced.add (f2[y].getId () + " deleted from the server.");
                          notifyFilesSynced ();
                          counter.setValue (counter.getValue () + 1);
                          updateSystemTrayToolTip (startTag + ": " + counter.getValue () + " files processed.");

                          if (isAvailable () == false) {
                            debug (this, getName () + " is not available.  Process aborted.");

                            return false;
                          }
                          pauseCheck ();
                        }
                      } else if (subdirs != null) {
                        for (int x = 0; x < subdirs.length; x++) {
                          java.io.File f = subdirs[x];
                          if (name.equalsIgnoreCase (f.getName ()) == true) {
                            found = true;

                            break;
                          }
                        }
                        if (found == false) {
                          re.deleteRemoteObject (f2[y].getId ().toString ());
                          lastFilesSynced.add (f2[y].getId () + " deleted from the server.");
                          notifyFilesSynced ();
                          counter.setValue (counter.getValue () + 1);
                          updateSystemTrayToolTip (startTag + ": " + counter.getValue () + " files processed.");

                          if (isAvailable () == false) {
                            debug (this, getName () + " is not available.  Process aborted.");

                            return false;
                          }
                          pauseCheck ();
                        }
                      }
                    }
                    catch (ThreadDeath dcd) {
                      throw dcd;
                    }
                    catch (com.brivolor.exception.DataResourceException ioe) {
                      if (item.getAbortOnError ()) {
                        throw ioe;
                      }
                      com.brivolor.exception.DataResourceException ioe2 = new com.brivolor.exception.DataResourceException ("An error occurred for '" + f2[y].getId () + "', but sync is continuing: " +
                            ioe.getMessage (), ioe);

                      log (ioe2, "error", re);
                    }
                    catch (Throwable e) {
                      if (item.getAbortOnError ()) {
                        throw new com.brivolor.exception.DataResourceException (e.getMessage (), e);
                      }
                      com.brivolor.exception.DataResourceException ioe2 = new com.brivolor.exception.DataResourceException ("An error occurred for '" + f2[y].getId () + "', but sync is continuing: " +
                            e.getMessage (), e);

                      log (ioe2, "error", re);
                    }
                  }
                }

              }

            }

            if (item.getUseSubDirectories ()) {
              if ((subdirs != null) && (subdirs.length > 0)) {
                for (int x = 0; x < subdirs.length; x++) {
                  if (isAvailable () == false) {
                    debug (this, getName () + " is not available.  Process aborted.");

                    return false;
                  }
                  pauseCheck ();
                  String np = null;
                  try {
                    try {
                      np = subdirs[x].getCanonicalPath ();
                    }
                    catch (java.io.IOException ie2) {
                      throw new com.brivolor.exception.DataResourceException (ie2.getMessage (), ie2);
                    }
                    boolean foundit = false;

                    if (f2 != null) {
                      for (int b = 0; b < f2.length; b++) {
                        if ((f2[b] instanceof com.brivolor.hierarchy.HierarchyFolder) && (f2[b].getName ().equalsIgnoreCase (subdirs[x].getName ()))) {
                          mod = checkDirectoryForFileSynchronizePush (hm, re, item, fold.getId ().toString (), np, subdirs[x], startTag, counter) || mod;
                          foundit = true;

                          break;
                        }
                      }
                    }

                    if (!foundit) {
                      mod = checkDirectoryForFileSynchronizePush (hm, re, item, fold.getId ().toString (), np, subdirs[x], startTag, counter) || mod;
                    }
                  }
                  catch (ThreadDeath dcd) {
                    throw dcd;
                  }
                  catch (com.brivolor.exception.DataResourceException ioe) {
                    if (item.getAbortOnError ()) {
                      throw ioe;
                    }
                    com.brivolor.exception.DataResourceException ioe2 = new com.brivolor.exception.DataResourceException ("An error occurred for '" + subdirs[x].getCanonicalPath () +
                            "', but sync is continuing: " + ioe.getMessage (), ioe);

                    log (ioe2, "error", re);
                  }
                  catch (Throwable e) {
                    if (item.getAbortOnError ()) {
                      throw new com.brivolor.exception.DataResourceException (e.getMessage (), e);
                    }
                    com.brivolor.exception.DataResourceException ioe2 = new com.brivolor.exception.DataResourceException ("An error occurred for '" + subdirs[x].getCanonicalPath () +
                            "', but sync is continuing: " + e.getMessage (), e);

                    log (ioe2, "error", re);
                  }

                }

              }

            }

          } else {
            String rf = item.getRemoteFolder ();

            if (rf != null) {
              rf = com.brivolor.data.StringValue.expandString (rf, true, null, null);
            }
            throw new com.brivolor.exception.DataResourceException ("There is no remote folder '" + rf + "'");
          }

        } else {
          return false;
        }

      } else {
        com.brivolor.hierarchy.HierarchyFolder fold = re.getRemoteFolder (parentId);

        if (fold != null) {
          com.brivolor.hierarchy.HierarchyObject ho = re.getRemoteMostRecentFolderChildByName (fold.getId ().toString (), directory.getName ());

          if ((ho != null) && (ho instanceof com.brivolor.hierarchy.HierarchyFolder)) {
            fold = (com.brivolor.hierarchy.HierarchyFolder)ho;
            if (isAvailable () == false) {
              debug (this, getName () + " is not available.  Process aborted.");

              return false;
            }
            pauseCheck ();
            re.deleteRemoteObject (fold.getId ().toString ());
            lastFilesSynced.add (fold.getId () + " deleted from the server.");
            notifyFilesSynced ();
            counter.setValue (counter.getValue () + 1);
            updateSystemTrayToolTip (startTag + ": " + counter.getValue () + " files processed.");

            return true;
          }

        }

        return false;
      }
    }
    catch (java.io.IOException ioe) {
      throw new com.brivolor.exception.DataResourceException (ioe.getMessage (), ioe);
    }

    return mod;
  }

  private java.util.HashMap getLocalFileIds (java.io.File f, java.util.HashMap localIds, java.util.HashMap deletedIds, int depth, boolean delete)
      throws com.brivolor.exception.DataResourceException {
    String path = null;

    try {
      path = getWorkingDirectory () + java.io.File.separator + "ids.essync";
    }
    catch (java.lang.Exception e) {
      throw new com.brivolor.exception.DataResourceException (e.getMessage (), e);
    }
    localIds = getLocalFileIds (f, localIds, deletedIds, depth, delete, false, path);
    try {
      path = f.getCanonicalPath () + java.io.File.separator + "ids.essync";
    }
    catch (java.lang.Exception e) {
      throw new com.brivolor.exception.DataResourceException (e.getMessage (), e);
    }

    localIds = getLocalFileIds (f, localIds, deletedIds, depth, delete, true, path);

    return localIds;
  }

  private java.util.HashMap getLocalFileIds (java.io.File orig, java.util.HashMap localIds, java.util.HashMap deletedIds, int depth, boolean delete, boolean recurse, String path)
      throws com.brivolor.exception.DataResourceException {
    if (depth >= 30) {
      return localIds;
    }
    try {
      synchronized (criticalSection) {
        if (com.brivolor.io.FileUtility.exists (path)) {
          byte[] b = com.brivolor.io.FileUtility.read (path);
          com.brivolor.storage.SyncItem[] c = (com.brivolor.storage.SyncItem[])com.brivolor.io.xml.XMLUtility.decode (b);

          if (c != null) {
            java.io.File parentFile = new java.io.File (path);

            for (int x = 0; x < c.length; x++) {
              String fn = c[x].getFileName ();

              try {
                fn = com.brivolor.io.xml.XMLUtility.decodeString (fn);
                c[x].setFileName (fn);
              }
              catch (java.lang.Exception e) {
              }
              if (com.brivolor.io.FileUtility.exists (fn)) {
                localIds.put (c[x].getId (), c[x]);
              } else {
                deletedIds.put (c[x].getId (), c[x]);
                if (delete) {
                  removeLocalFileId (parentFile, c[x].getId ());
                }

              }

            }

          }

        }

        if (recurse) {
          java.io.File[] files = orig.listFiles ();

          if (files != null) {
            for (int x = 0; x < files.length; x++) {
              if (files[x].isDirectory ()) {
                String newPath = files[x].getCanonicalPath () + java.io.File.separator + "ids.essync";

                localIds = getLocalFileIds (files[x], localIds, deletedIds, depth + 1, delete, recurse, newPath);
              }
            }
          }
        }

        return localIds;
      }
    }
    catch (java.io.IOException e) {
      throw new com.brivolor.exception.DataResourceException (e.getMessage (), e);
    }
  }
	
	/**
	 * Rejects any file that does not resolve strictly below base. Canonical paths resolve ".." and
	 * symbolic links first, so base "/data/sync" with "/data/sync/../x" becomes "/data/x" and is
	 * refused.
	 */
	private static void checkWithinDirectory(File base, File f) throws IOException, DataResourceException
	{
		String b = base.getCanonicalPath();
		String p = f.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/syncold" from passing as inside
		// "/data/sync". A root path already ends with one.
		String prefix = b.endsWith(File.separator) ? b : b + File.separator;
		// The length test also refuses the base directory itself.
		if(!p.startsWith(prefix) || p.length() <= prefix.length())
			throw new DataResourceException("The path '" + f.getPath() + "' is not within '" + b + "'.");
	}
	
	/**
	 * Smart pull asks the remote only for changes since the item's last smart pull date. Returns
	 * true only when the remote folder exists, and only then is that date advanced.
	 */
	private boolean checkDirectoryForFileSmartPull(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String folder, String fullpath, File directory, int count, String startTag, IntValue counter) throws DataResourceException
	{
		if(this.ignoreFile(item,directory))
			return false;
		
		long lastDate = item.getLastSmartPullDate();
		
		boolean firstCheck=false;
		
		// A date of zero or less means no smart pull has run yet. Now is used as the cutoff, and
		// the full missing-file check below runs instead.
		if(lastDate<=0)
		{
			lastDate = (long)System.currentTimeMillis();
			firstCheck=true;
		}	
		
		java.sql.Timestamp ld = new java.sql.Timestamp(lastDate);
		
		// Taken before any remote query, so files changed while this run is in progress fall after
		// the next cutoff and are seen again.
		long newTimeAfter = (long)System.currentTimeMillis();
		
		this.debug(this,"Looking for remote folder '" + folder + "'...");
		
		HierarchyFolder fold = re.getRemoteFolder(folder);
		try
		{
			java.io.File[] fs = directory.listFiles();
			// An ignore marker anywhere in the listing skips the whole directory.
			boolean ignore = this.hasIgnoreFile(fs);
			if(ignore)
				return false;
		}
		catch(IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
				
		if(fold!=null)
		{
			this.debug(this,"Found remote folder '" + fold.getName() + "'.");
			HashMap localIds = new HashMap();
			HashMap deletedIds = new HashMap();
			
			this.debug(this,"Getting local file ids from cache...");
			
			this.getLocalFileIds(directory,localIds,deletedIds,0,true);
			
			String folderId = fold.getId().toString();
			
			this.debug(this,"Checking for remote file ids modified after '" + ld.toString() + "'.");
			
			// The result is flat pairs: the id at even indexes and its modification time in
			// milliseconds at the following odd index. That is why the count is halved and the
			// loop steps by two.
			String[] ids = re.getRemoteFileIdsAndDatesModifiedAfter(folderId,ld,true);
			if(ids!=null && ids.length > 0)
			{
				this.debug(this,"Found '" + ids.length/2 + "' files modified after '" + ld + "'.");
				
				for(int i=0;i<ids.length;i+=2)
				{
					String dateTime = ids[i+1];
					
					SyncItem si = (SyncItem)localIds.get(ids[i]);
					
					if(si==null) // new file, just pull it down.
					{
						this.debug(this,"New remote file with id '" + ids[i] + "' found that wasn't in local cache.");
						
						// pull new flag
						if(item.getPullNew())
						{
							String fileId = ids[i];
							String path = re.getRemoteFilePath(fileId);
							if(path!=null)
							{
								String fn = fold.getName();
								// Only a match after position 0 is trimmed. The text after the
								// folder name is kept when at least two characters remain. For
								// example, "/Docs/sub" with folder "Docs" gives idx 1 and end 5,
								// and 5 < 8 leaves "/sub".
								int idx = path.toLowerCase().indexOf(fn.toLowerCase());
								if(idx>0)
								{
									int end = idx + fn.length();
									if(end<path.length()-1)
									{
										path = path.substring(end);
									}
								}
							}
							
							this.debug(this,"Comparing remote file with id '" + ids[i] + "'...");
							
							HierarchyFile hf = re.getRemoteFile(fileId);
							// A file gone since the query is skipped.
							if(hf==null)
								continue;
							
							if(path==null) 
								path = "";
							
							try
							{
								File par = directory.getParentFile();
								if(par==null)
									par = directory;
		
								// The file is placed under the parent of the synced directory,
								// then checked so a remote path or name cannot resolve outside it.
								File f = new File(par.getCanonicalPath() + File.separator + path + File.separator + hf.getName());
								checkWithinDirectory(par,f);
								boolean skip=false;
								if(f!=null && f.exists() && f.isFile())
								{
									long localmod = f.lastModified();
									long ldtime = Long.parseLong(dateTime);
									
									// An existing local file is replaced only under pull-by-date
									// with an older local copy, or with pull-remote-always. A file
									// that does not exist yet is always pulled.
									skip=true;
									if((item.getPullByDate() && (localmod<ldtime)) || item.getPullRemoteAlways())
									{
										this.debug(this,"Overriding local file '" + f.getCanonicalPath() + "' with remote file with id '" + ids[i] + "' and name '" + hf.getName() + "'.");
										this.pullRemoteFile(re,f,fileId,startTag,counter);
									}
									else
									{
										this.debug(this,"Skipping remote file with id '" + ids[i] + "' and name '" + hf.getName() + "' because an existing local file is newer, and flags are set to give local priority.");
									}
								}
								if(!skip)
									this.pullRemoteFile(re,f,fileId,startTag,counter);
							}
							catch(IOException ioe)
							{
								throw new DataResourceException(ioe.getMessage(),ioe);
							}
						}
						else
						{
							this.debug(this,"Skipping new remote file with id '" + ids[i] + "' because getPullNew=false.");
						}
					}
					else if(item.getPullUpdates())
					{
						// existing file, see if remote file is newer in case local file was edited.
						
						String fn = si.getFileName();
						
						try
						{
							// If decoding fails, the stored name is used unchanged.
							fn = com.brivolor.io.xml.XMLUtility.decodeString(fn);
						}
						catch(Exception ex)
						{
							
						}
						
						File f = new File(fn);
						if(f!=null && f.exists() && f.isFile())
						{
							long localmod = f.lastModified();
							long ldtime = Long.parseLong(dateTime);
							
							if((item.getPullByDate() && (localmod<ldtime)) || item.getPullRemoteAlways())
							{
								String fileId = ids[i];
								this.pullRemoteFile(re,f,fileId,startTag,counter);
							}
							else
							{
								this.debug(this,"Skipping remote file with id '" + ids[i] + "' and name '" + fn + "' because an existing local file is newer, and flags are set to give local priority.");
							}
						}
					}
					else
					{
						this.debug(this,"Skipping existing remote file with id '" + ids[i] + "' because getPullUpdates=false.");
					}
				}
			}
			
			// On the first run there is no cutoff date, so the remote is asked which files are
			// absent from the comma-joined list of cached local ids. A null timestamp puts no date
			// limit on that query. An empty cache queries with an empty list.
			if(firstCheck)
			{
				// do a separate check for first time check to identify missing files.
				this.debug(this,"Performing first time check of missing file ids for local cache for '" + item.toString() + "'...");
				
				if(item.getPullNew())
				{
					StringBuilder sb = new StringBuilder();
					String[] keys = (String[])localIds.keySet().toArray(new String[0]);
					// An empty cache sends an empty list, so every remote file is missing locally.
					if(keys!=null)
					{
						for(int i=0;i<keys.length;i++)
						{
							if(i>0) sb.append(",");
							sb.append(keys[i]);
						}	
						String keystring = sb.toString();
						java.sql.Timestamp newld = null;
						ids = re.getRemoteMissingFileIdsModifiedAfter(folderId,keystring,newld,true);
						if(ids!=null)
						{
							this.debug(this,"Found '" + ids.length + " missing local cache file ids.");
														
							for(int i=0;i<ids.length;i++)
							{
								try
								{
									String fileId = ids[i];
									String path = re.getRemoteFilePath(fileId);
									if(path!=null)
									{
										String fn = fold.getName();
										int idx = path.toLowerCase().indexOf(fn.toLowerCase());
										if(idx>0)
										{
											int end = idx + fn.length();
											if(end<path.length()-1)
											{
												path = path.substring(end);
											}
										}
									}
									HierarchyFile hf = re.getRemoteFile(fileId);
									if(path==null) 
										path = "";
										
									File par = directory.getParentFile();
									if(par==null)
										par = directory;
										
									String safeDir = par.getCanonicalPath() + File.separator +  path + File.separator;
									String safeFile = com.brivolor.io.FileUtility.getSafeFileName(hf.getName());
									String fulls = safeDir + safeFile;
									File f = new File(fulls);
									checkWithinDirectory(par,f);
									pullRemoteFile(re,f,fileId,startTag,counter);
								}
								catch(ThreadDeath tdd)
								{
									throw tdd;
								}
								catch(DataResourceException dre)
								{
									// With abort-on-error set, the first failure ends the sync.
									// Otherwise it is logged and the next id is processed.
									if(item.getAbortOnError())
										throw dre;
										
									
									DataResourceException nr = new DataResourceException("An error occurred for '" + ids[i] + "', but sync is continuing: " + dre.getMessage(),dre);
									this.log(nr,"error",re);
								}
								catch(Throwable t)
								{
									if(item.getAbortOnError())
									{
										throw new DataResourceException(t.getMessage(),t);
									}
									else
									{
										DataResourceException nr = new DataResourceException("An error occurred for '" + ids[i] + "', but sync is continuing: " + t.getMessage(),t);
										this.log(nr,"error",re);
									}
								}
							}
						}
					}
				}
			}
			else if(deletedIds.keySet().size() > 0 && item.getPullDeleted())
			{
				StringBuilder sb = new StringBuilder();
				String[] keys = (String[])deletedIds.keySet().toArray(new String[0]);
				if(keys!=null && keys.length > 0)
				{
					String[] newids = new String[keys.length];
					for(int i=0;i<keys.length;i++)
					{
						// With pull-old-deleted, every locally deleted id is pulled without asking
						// the remote. Otherwise only the ids the remote reports as modified after
						// the cutoff are pulled, so the id list is built only in that case.
						if(item.getPullOldDeleted())
						{
							newids[i] = keys[i];
						}
						else
						{
							if(i>0) sb.append(",");
							sb.append(keys[i]);
						}
					}	
					String keystring = sb.toString();
					java.sql.Timestamp newld = null;
					if(!item.getPullOldDeleted())
					{
						newids = re.getRemoteMissingFileIdsModifiedAfter(folderId,keystring,ld,true);
					}
					if(newids!=null)
					{
						this.debug(this,"Found '" + newids.length + " missing local cache file ids modified after '" + ld + "'.");
														
						for(int i=0;i<newids.length;i++)
						{
							try
							{
								String fileId = newids[i];
								String path = re.getRemoteFilePath(fileId);
								if(path!=null)
								{
									String fn = fold.getName();
									int idx = path.toLowerCase().indexOf(fn.toLowerCase());
									if(idx>0)
									{
										int end = idx + fn.length();
										if(end<path.length()-1)
										{
											path = path.substring(end);
										}
									}
								}
								HierarchyFile hf = re.getRemoteFile(fileId);
								if(hf!=null)
								{
									if(path==null) 
										path = "";
										
									File par = directory.getParentFile();
									if(par==null)
										par = directory;
										
									String safeDir = par.getCanonicalPath() + File.separator +  path + File.separator;
									String safeFile = com.brivolor.io.FileUtility.getSafeFileName(hf.getName());
									String fulls = safeDir + safeFile;
									File f = new File(fulls);
									checkWithinDirectory(par,f);
									if(f!=null && f.exists() && f.isFile())
									{
										// If no remote time can be found, ldtime stays 0.
										// Pull-by-date then never replaces the local file, and
										// only pull-remote-always does.
										long ldtime = 0;
										
										long localmod = f.lastModified();
										TimestampValue dateTime = null;
										if(item.getPullByDate())
										{
											// The remote time is taken from the update time, then
											// the create time, and only then by a separate remote
											// query.
											if(hf.getLastUpdateTime()!=null && hf.getLastUpdateTime().length() > 0)
											{
												dateTime = new TimestampValue(TimestampValue.parsedTimestamp(hf.getLastUpdateTime()));
											}
											else if(hf.getCreateTime()!=null && hf.getCreateTime().length() > 0)
											{
												dateTime = new TimestampValue(TimestampValue.parsedTimestamp(hf.getCreateTime()));
											}
			
											if(dateTime==null)
											{
												dateTime = re.getRemoteFileLastModifiedDate(fileId);
											}
											if(dateTime!=null)
											{
												ldtime = dateTime.getValue().getTime();
											}
										}
										
										if((item.getPullByDate() && (localmod<ldtime)) || item.getPullRemoteAlways())
										{
											pullRemoteFile(re,f,fileId,startTag,counter);
										}
									}
									else
									{
										pullRemoteFile(re,f,fileId,startTag,counter);
									}
								}
							}
							catch(ThreadDeath tdd)
							{
								throw tdd;
							}
							catch(DataResourceException dre)
							{
								if(item.getAbortOnError())
									throw dre;
									
								
								DataResourceException nr = new DataResourceException("An error occurred for '" + newids[i] + "', but sync is continuing: " + dre.getMessage(),dre);
								this.log(nr,"error",re);
							}
							catch(Throwable t)
							{
								if(item.getAbortOnError())
								{
									throw new DataResourceException(t.getMessage(),t);
								}
								else
								{
									DataResourceException nr = new DataResourceException("An error occurred for '" + newids[i] + "', but sync is continuing: " + t.getMessage(),t);
									this.log(nr,"error",re);
								}
							}
						}
					}
				}
			}
			
			// Reached only when the remote folder exists. A missing folder returns false and
			// leaves the date unchanged.
			this.debug(this,"Updating last smart pull date to '" + newTimeAfter + "' for '" + item.toString() + "'...");
			
			item.setLastSmartPullDate((long)newTimeAfter);
			
			return true;
		}
				
		return false;
	}
	
	/**
	 * Full pull: compares every child of the remote folder with the local listing by name and
	 * recurses into subfolders. count is the recursion depth, and 0 means the top level.
	 */
	private boolean checkDirectoryForFilePull(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String folder, String fullpath, File directory, int count, String startTag, IntValue counter) throws DataResourceException
	{		
		boolean found=false;
		
		// Availability and pause are checked again before each remote child, so a stop or pause
		// takes effect between files rather than after the whole folder.
		if(!this.isAvailable())
		{
			this.debug(this,this.getName() + " is not available.  Process aborted.");
			return false;
		}
		
		if(this.ignoreFile(item,directory))
			return false;
		
		this.pauseCheck();
		
		try
		{
			java.io.File[] fs = directory.listFiles();
			boolean ignore = this.hasIgnoreFile(fs);
			if(ignore)
				return false;
		}
		catch(IOException ioe)
		{
			throw new DataResourceException(ioe.getMessage(),ioe);
		}
		
		HierarchyFolder fold = re.getRemoteFolder(folder);
		if(fold!=null)
		{
			// get all local files here... so that we can check if files exist locally.
			HierarchyObject[] children = re.getRemoteFolderChildren(fold.getId().toString());
			java.io.File[] fs = null;
			try
			{
				// The directory is created only when new files may be pulled. A directory that
				// is not there lists as null, so no local file is matched.
				if(item.getPullNew())
				{
					if(!directory.exists())
					{
						directory.mkdir();
					}
				}
				fs = com.brivolor.io.FileUtility.getFiles(directory);
			}
			catch(IOException ioe)
			{
				throw new DataResourceException(ioe.getMessage(),ioe);
			}
				
			if(children!=null)
			{
				if(!this.isAvailable())
				{
					this.debug(this,this.getName() + " is not available.  Process aborted.");
					return false;
				}
				this.pauseCheck();
			
				try
				{
					found=false;

					File curdir = directory;
					
					HierarchyObject[] filechildren = null;
	
					filechildren = children;
				
					if(filechildren!=null)
					{						
						for(int childIdx=0;childIdx<filechildren.length;childIdx++)
						{
							if(!this.isAvailable())
							{
								this.debug(this,this.getName() + " is not available.  Process aborted.");
								return false;
							}
							this.pauseCheck();
							
							try
							{
								String nm = filechildren[childIdx].getName();								
								found=false;
								
								java.io.File foundLocal = null;
								
								if(filechildren[childIdx] instanceof HierarchyFile)
								{																	
									// compare names to see which local files exist.
									if(fs!=null)
									{
										for(int w=0;w<fs.length;w++)
										{
											File f = fs[w];
																						
											try
											{
												fullpath = f.getCanonicalPath();
											}
											catch(IOException ioe)
											{
												throw new DataResourceException(ioe.getMessage(),ioe);
											}
											if(nm.equalsIgnoreCase(f.getName()))
											{
												found=true;
												foundLocal=f;
												break;
											}
											else if(String.valueOf(nm + ".esenc").equalsIgnoreCase(f.getName()))
											{
												boolean encrypted = re.isEncrypted(filechildren[childIdx].getId().toString());
																								
												if(encrypted)
												{
													found = true;
													foundLocal = f;
													break;
												}
											}
										}
									}
									if(!found)
									{
										// pull new files not present in local directory.
										if(item.getPullNew())
										{
											try
											{
												String safeDir = curdir.getCanonicalPath() + File.separator; 
												String safeFile = com.brivolor.io.FileUtility.getSafeFileName(nm);
												String fulls = safeDir + safeFile;
												File f = new File(fulls);
												checkWithinDirectory(curdir,f);
												pullRemoteFile(re,f,filechildren[childIdx].getId().toString(),startTag,counter);
											}
											catch(IOException ioe)
											{
												throw new DataResourceException(ioe.getMessage(),ioe);
											}
										}
									}
									else
									{
										// pull updated files from remote to local.
										boolean skip = false;
										boolean remoteAlwaysPulled = item.getPullRemoteAlways();
										
										if(item.getRefreshLocalDatesFromServer())
										{
											// When refreshing local dates reports it handled the
											// file, the update pull is skipped.
											skip = updateLocalDateFromRemote(re,foundLocal,filechildren[childIdx].getId().toString(),startTag,counter);
										}
										
										if(!skip && item.getPullUpdates() && (remoteAlwaysPulled || item.getPullByDate()))
										{
											this.pullIfRemoteNewer(re,item.getAddEncryptExtension(),foundLocal,filechildren[childIdx].getId().toString(),remoteAlwaysPulled,startTag,counter);
										}
									}
								}
								else if(filechildren[childIdx] instanceof HierarchyFolder)
								{
									if(item.getUseSubDirectories())
									{
										if(!found)
										{
											String subfullpath = null;
									
											File subcurdir = null;
									
											try
											{
												// Subfolder paths are checked like files so a remote
												// folder name cannot escape the current directory.
												subfullpath = curdir.getCanonicalPath() + File.separator + filechildren[childIdx].getName();
												subcurdir = new File(subfullpath);
												checkWithinDirectory(curdir,subcurdir);
											}
											catch(IOException ioe)
											{
												throw new DataResourceException(ioe.getMessage(),ioe);
											}
									
											// Recursion goes one level deeper. The nested result
											// is not used here.
											this.checkDirectoryForFilePull(hm,re,item,filechildren[childIdx].getId().toString(),subfullpath,subcurdir,count+1,startTag,counter);
										}
									}
								}
							}
							catch(ThreadDeath tdd)
							{
								throw tdd;
							}
							catch(DataResourceException dre)
							{
								if(item.getAbortOnError())
									throw dre;
									
								
								DataResourceException nr = new DataResourceException("An error occurred for '" + filechildren[childIdx].getId() + "', but sync is continuing: " + dre.getMessage(),dre);
								this.log(nr,"error",re);
							}
							catch(Throwable t)
							{
								if(item.getAbortOnError())
								{
									throw new DataResourceException(t.getMessage(),t);
								}
								else
								{
									DataResourceException nr = new DataResourceException("An error occurred for '" + filechildren[childIdx].getId() + "', but sync is continuing: " + t.getMessage(),t);
									this.log(nr,"error",re);
								}
							}
							
						} // for each child...
					}
					
					// The top level always returns false, and nested levels return true once their
					// children have been processed.
					if(count<1)
						return false;
					else
						return true;
				}
				catch(ThreadDeath tdd)
				{
					throw tdd;
				}
			}	
		}
		else
		{
			// The configured remote folder name is expanded only for the error message.
			String rf = item.getRemoteFolder();
			if(rf!=null)
				rf = com.brivolor.data.StringValue.expandString(rf,true,null,null);

			throw new DataResourceException("There is no remote folder '" + rf + "'");
		}
		
		return false;
	}
	

  private boolean checkDirectoryForFileSynchronizePull(HashMap hm, RemoteStorageEngine re, FileSystemStorageSyncSourceItem item, String folder, String fullpath, File directory, int count, String startTag, IntValue counter) throws DataResourceException
  {
    boolean found = false;

    if (ignoreFile(item, directory))
      return false;

    try
    {
      File[] fs = directory.listFiles();
      boolean ignore  = hasIgnoreFile(fs);
      if (ignore)
        return false;
    }
    catch (IOException ioe)
    {
      throw new DataResourceException(ioe.getMessage(), ioe);
    }
    

    HierarchyFolder fold = re.getRemoteFolder(folder);
    if (fold != null)
    {
      HierarchyObject[] children = re.getRemoteFolderChildren(fold.getId().toString());
      File[] fs = null;
      File[] subs = null;
      try
      {
        if (!directory.exists())
          directory.mkdir();
          
        fs = FileUtility.getFiles(directory);
        subs = FileUtility.getDirectories(directory, false);
      }
      catch (IOException ioe)
      {
        throw new DataResourceException(ioe.getMessage(), ioe);
      }
      if (children != null)
      {
        for (int y = 0; y < children.length; y++)
        {
          found = false;

          File curdir = directory;

          HierarchyObject[] filechildren = null;
          if (count <= 0)          
            filechildren =  re.getRemoteFolderChildren(children[y].getId().toString());
          else
            filechildren = children;

          if (filechildren != null && filechildren.length > 0)
          {
            for (int a = 0; a < filechildren.length; a++)
            {
              String nm = filechildren[a].getName();

              found = false;
              File foundLocal = null;
              if (filechildren[a] instanceof HierarchyFile)
              {
                if (fs != null)
                {
                  for (int w = 0; w < fs.length; w++)
                  {
                    File f = fs[w];
                    try
                    {
                      fullpath = f.getCanonicalPath();                    
                    }
                    catch (IOException ioe)
                    {
                      throw new DataResourceException(ioe.getMessage(), ioe);
                    }
                    HierarchyObject foundFile = null;
                    if (nm.equalsIgnoreCase(f.getName()))
                    {
                      found = true;
                      foundFile = filechildren[a];
                      foundLocal = f;
                      break;
                    }
                  }
                }
  
                if (!found)
                {
                  try
                  {
                    String safeDir = curdir.getCanonicalPath() + File.separator;
                    String safeFile = FileUtility.getSafeFileName(nm);
                    String fulls = safeDir + safeFile;
                    File f = new File(fulls);
                    pullRemoteFile(re, f, filechildren[a].getId().toString(), startTag, counter);
                  }
                  catch (IOException ioe)
                  {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                  }
                }
                else 
                {
                  if (item.getSynchronizeUpdatesByDate())
                    pullIfRemoteNewer(re, item.getAddEncryptExtension(), foundLocal, filechildren[a].getId().toString(), true, startTag, counter);
                  else
                    pullIfRemoteDifferent(re, item.getAddEncryptExtension(), foundLocal, filechildren[a].getId().toString(), true, startTag, counter);
                }
              }
              else if ((filechildren[a] instanceof HierarchyFolder) && (item.getUseSubDirectories() && !found))
              {
                String subfullpath = null;
                File subcurdir = null;
                try
                {
                  String dirPath = curdir.getCanonicalPath();
                  String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
                  subfullpath = dirPath + File.separator + filechildren[a].getName();
                  subcurdir = new File(subfullpath);
                  if (!subcurdir.getCanonicalPath().startsWith(dirPrefix))
                    continue;
                }
                catch (IOException ioe)
                {
                  throw new DataResourceException(ioe.getMessage(), ioe);
                }
                checkDirectoryForFileSynchronizePull(hm, re, item, filechildren[a].getId().toString(), subfullpath, subcurdir, count + 1, startTag, counter);
              }
            }

            for (int w = 0; w < fs.length; w++)
            {
              File f = fs[w];
              try
              {
                fullpath = f.getCanonicalPath();                    
              }
              catch (IOException ioe)
              {
                throw new DataResourceException(ioe.getMessage(), ioe);
              }
              found = false;
              for (int a = 0; a < filechildren.length; a++)
              {
                String nm = filechildren[a].getName();
                try
                {
                  fullpath = f.getCanonicalPath();                    
                }
                catch (IOException ioe)
                {
                  throw new DataResourceException(ioe.getMessage(), ioe);
                }
                if (nm.equalsIgnoreCase(f.getName()) && (filechildren[a] instanceof HierarchyFile))
                {
                  found = true;
                  break;
                }
              }

              if (!found)
              {
                try
                {
                  FileUtility.delete(f, false, false);
                  lastFilesSynced.add(f.getCanonicalPath() + " deleted.");
                  notifyFilesSynced();
                  counter.setValue(counter.getValue() + 1);
                  updateSystemTrayToolTip(startTag  + ": " + counter.getValue() + " files processed.");
                }
                catch (ThreadDeath tdd)
                {
                  throw tdd;
                }
                catch (Throwable t)
                {
                  log(t, "error", re);
                }
              }
            }
            for (int w = 0; w < subs.length; w++)
            {
              File f = subs[w];
              try
              {
                fullpath = f.getCanonicalPath();                    
              }
              catch (IOException ioe)
              {
                throw new DataResourceException(ioe.getMessage(), ioe);
              }

              found = false;
              for (int a = 0; a < filechildren.length; a++)
              {
                String nm = filechildren[a].getName();
                try
                {
                  fullpath = f.getCanonicalPath();                    
                }
                catch (IOException ioe)
                {
                  throw new DataResourceException(ioe.getMessage(), ioe);
                }
                if (nm.equalsIgnoreCase(f.getName()) && (filechildren[a] instanceof HierarchyFolder))
                {
                  found = true;
                  break;
                }
              }

              if (!found)
              {
                try
                {
                  FileUtility.delete(f, false, false);
                  lastFilesSynced.add(f.getCanonicalPath() + " deleted.");
                  notifyFilesSynced();
                  counter.setValue(counter.getValue() + 1);
                  updateSystemTrayToolTip(startTag  + ": " + counter.getValue() + " files processed.");
                }
                catch (ThreadDeath tdd)
                {
                  throw tdd;
                }
                catch (Throwable t)
                {
                  log(t, "error", re);
                }
              }
            }
          }
          else
          {
            
            for (int w = 0; w < fs.length; w++)
            {
              try
              {
                FileUtility.delete(fs[w], false, false);
                lastFilesSynced.add(fs[w].getCanonicalPath() + " deleted.");
                notifyFilesSynced();
                counter.setValue(counter.getValue() + 1);
                updateSystemTrayToolTip(startTag  + ": " + counter.getValue() + " files processed.");
              }
              catch (ThreadDeath tdd)
              {
                throw tdd;
              }
              catch (Throwable t)
              {
                log(t, "error", re);
              }
            }
            for (int w = 0; w < subs.length; w++)
            {
              try
              {
                FileUtility.delete(subs[w], false, false);
                lastFilesSynced.add(subs[w].getCanonicalPath() + " deleted.");
                notifyFilesSynced();
                counter.setValue(counter.getValue() + 1);
                updateSystemTrayToolTip(startTag  + ": " + counter.getValue() + " files processed.");
              }
              catch (ThreadDeath tdd)
              {
                throw tdd;
              }
              catch (Throwable t)
              {
                log(t, "error", re);
              }
            }
          }
          if (count >= 1)
            return true;
        }
      }
      return false;
    }
    else
    {
      String rf = item.getRemoteFolder();
      if (rf != null)
        rf = StringValue.expandString(rf, true, null, null);
        
      throw new DataResourceException("There is no remote folder '" + rf + "'");
    }
  }


  private void removeFilesSafely(String[] fileNames)
  {
    for (int i = 0; i < fileNames.length; i++)
    {
      if (fileNames[i] != null && FileUtility.exists(fileNames[i]))
      {
        try
        {
          FileUtility.delete(fileNames[i], false, false);
        }
        catch (Throwable t)
        {
          log(t, "warning", (RemoteStorageEngine)null);
        }
      }
    }
  }


  public static String getStaticInitializerString()
  {
    try
    {
      EngineInitializer ei = null;
      ei = new FileSystemStorageSyncEngine().getDefaultEngineInitializer();
      return XMLUtility.encode(ei);
    }
    catch (BaseException ie)
    {
    }
    return null;
  }


  public static EngineInitializer getStaticInitializer()
  {
    try
    {
      EngineInitializer ei = null;
      ei = new FileSystemStorageSyncEngine().getDefaultEngineInitializer();
      return ei;
    }
    catch (BaseException ie)
    {
    }
    return null;
  }


  public static String getVersion()
  {
    return "1.3.9";
  }


  public boolean checkForNewVersion() throws DataResourceException
  {
    if (getCheckForUpdates())
    {
      boolean updateCheck = true;

      String installerFile = getRemoteInstallerFileURL();
      if (installerFile != null && installerFile.length() > 0)
      {
        boolean newVersion = false;
        try
        {
          newVersion = hasNewVersion();
        }
        catch (Exception ex)
        {
          String m = BaseException.getStringFromThrowable(ex);
          if (m != null && m.toLowerCase().indexOf("filenotfound".toLowerCase()) >= 0)
          {
            setLastUpdateCheck(System.currentTimeMillis());
            saveProperties();
            return false;
          }
          updateCheck = false;
          log(ex, "warning", (RemoteStorageEngine)null);
        }
        if (newVersion)
        {
          HyperTextTransferProtocol hp = new HyperTextTransferProtocol(installerFile, installerFile);  

          boolean installerExists = false;
          int con = 0;
          try
          {
            con = hp.getContentLength(installerFile, null, null);
          }
          catch (DataResourceException ex)
          {
            // A missing installer (404) is not an error.
            String m = ex.getMessage();
            if (m == null || m.toLowerCase().indexOf("404".toLowerCase()) < 0)
              throw ex;
          }
          if (con > 0)
            installerExists = true;

          if (installerExists)
          {
            JPanel msg = new JPanel();
            msg.setLayout(new BorderLayout());
            JLabel ip2 = new JLabel("A new version of ES File Sync exists.  Do you want to download and install the new version?");
            msg.add("Center", ip2);
            JPanel msg3 = new JPanel();
            msg3.setLayout(new BorderLayout());
            msg3.add("South", msg);
            WindowlessWindow ww2 = new WindowlessWindow("ES File Sync Update");
            JOptionPane c = new JOptionPane(msg3);
            String[] buttons2 = {"Ok", "Cancel"};
            c.setOptions(buttons2);
            JDialog jd2 = c.createDialog(ww2, "ES File Sync Update");
            jd2.setModal(true);

            jd2.setVisible(true);
            Object o = c.getValue();
            jd2.dispose();
            try
            {
              if (o != null && o.equals(buttons2[0]))
              {
                updateCheck = false;
                byte[] bs = hp.doGet();
                if (bs != null && bs.length > 0)
                {
                  String tf = FileUtility.getTempDirectory();
                  try
                  {
                    int last = installerFile.lastIndexOf('/');
                    if (last > 0 && last < (installerFile.length() - 1))
                    {
                      String fileName = installerFile.substring(last + 1);
                      tf = tf + File.separator + fileName;
                    }
                    else
                    {
                      tf = tf + File.separator + "es_file_sync_update";
                    }
                
                    FileUtility.write(tf, bs);
                    try
                    {
                      setLastUpdateCheck(System.currentTimeMillis());
                      saveProperties();
                      Desktop.getDesktop().open(new File(tf));                      
                    }
                    catch (Exception ex)
                    {
                      log(ex, "error", (RemoteStorageEngine)null);
                    }
                  }
                  catch (IOException ioe)
                  {
                    throw new DataResourceException(ioe.getMessage(), ioe);
                  }
                }
                return true;
              }
            }
            finally
            {
              ww2.dispose();
            }
          }
        }
      }
      if (updateCheck)
      {
        setLastUpdateCheck(System.currentTimeMillis());
        saveProperties();
      }
    }
    return false;
  }


  public boolean hasNewVersion() throws DataResourceException
  {
    String versionFile = getRemoteVersionFileURL();
    if (versionFile != null && versionFile.length() > 0)
    {
      HyperTextTransferProtocol hp = new HyperTextTransferProtocol(versionFile, versionFile);  
      byte[] bs = hp.doGet();
      if (bs != null && bs.length > 0)
      {
        String s = new String(bs);
        String thisVersion = getVersion();
        thisVersion = StringValue.replaceAll(thisVersion, "v", "");
        thisVersion = StringValue.replaceAll(thisVersion, " ", "");
        thisVersion = StringValue.replaceAll(thisVersion, "beta", "");
        thisVersion = StringValue.replaceAll(thisVersion, "alpha", "");
        thisVersion = StringValue.replaceAll(thisVersion, "a", "");
        thisVersion = StringValue.replaceAll(thisVersion, "b", "");

        s = StringValue.replaceAll(s, "v", "");
        s = StringValue.replaceAll(s, " ", "");
        s = StringValue.replaceAll(s, "beta", "");
        s = StringValue.replaceAll(s, "alpha", "");
        s = StringValue.replaceAll(s, "a", "");
        s = StringValue.replaceAll(s, "b", "");
        String[] split = StringValue.splitIntoSubstrings(s, ".");
        String[] thisSplit = StringValue.splitIntoSubstrings(thisVersion, ".");

        int thisMajor = 1,
        thisMinor = 1, 
        thisMinorMinor = 1,
        remoteMajor = 0, 
        remoteMinor = 0,
        remoteMinorMinor = 0;

        try
        {
          thisMajor = Integer.parseInt(thisSplit[0]);
          thisMinor = Integer.parseInt(thisSplit[1]);
          thisMinorMinor = Integer.parseInt(thisSplit[2]);
        
          remoteMajor = Integer.parseInt(split[0]);
          remoteMinor = Integer.parseInt(split[1]);
          remoteMinorMinor = Integer.parseInt(split[2]);
  
          if (remoteMajor > thisMajor)
            return true;
          else if (remoteMajor != thisMajor)
            return false;
          else if (remoteMinor > thisMinor)
            return true;
          else if (remoteMinor != thisMinor)
            return false;
          else if (remoteMinorMinor > thisMinorMinor)
            return true;
          else
            return false;
        }
        catch (Exception ex2)
        {
          //Unsupported version format.
          return false;
        }
      }
    }
    return false;
  }


  @Override
  public String getLicenseName()
  {
    return "File System Storage Sync Engine";
  }


  public static void main(String[] args)
  {
    try
    {
      System.setProperty("apple.awt.textantialiasing", "on");       

      XMLEngine.setXMLDirectory(FileUtility.getWorkingDirectory()); //default.
  
      SkinLookAndFeelObject.init(); 
      if (args == null || args.length < 1)
      {
        String[] defaultName = {"File System Storage Sync Engine"};
        main(defaultName);
        System.exit(0);
      }
  
      boolean quitAfter = false;
      String outputDir = null;
      boolean importDialog = false;
      boolean settings = false;
      boolean monitor = false;
  
      if (args.length > 0)
      {
        for (int i = 0; i < args.length; i++)
        {
          if (args[i] != null)
          {
            if (args[i].equalsIgnoreCase("-process"))
            {
              args = (String[]) ArrayUtility.removeFromArray(args, i);
              quitAfter = true;
              if (args.length > i)
              {
                outputDir = args[i];
                args = (String[]) ArrayUtility.removeFromArray(args, i);
              }
              break;
            }
            else if (args[i].equalsIgnoreCase("-processdialog"))
            {
              args = (String[]) ArrayUtility.removeFromArray(args, i);
              importDialog = true;
              break;
            }
            else if (args[i].equalsIgnoreCase("-settings"))
            {
              args = (String[]) ArrayUtility.removeFromArray(args, i);
              settings = true;
              quitAfter = true;
              break;
            }
            else if (args[i].equalsIgnoreCase("-monitor"))
            {
              args = (String[]) ArrayUtility.removeFromArray(args, i);
              monitor = true;
              break;
            }
          }
        }
      }
      // A flag alone names the default engine, as no argument does.
      if (args.length < 1)
        args = new String[] {"File System Storage Sync Engine"};
      LicenseEngine.mp = "pde";
      LicenseEngine.productVersion = getVersion();
      String np = XMLEngine.getEngineXMLFullPathName(args[0]);
      if (np != null)
        XMLEngine.setXMLDirectory(np);
      String lftmp = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + "main" + ".log";
      Log.initialize(lftmp);

      SkinLookAndFeelObject.init(); 

      try
      {
        try
        {
          try
          {
            Splash.hide();              
          }
          catch (Throwable t)
          {
          }

          LicenseEngine.addAutoLicense(args[0]);
          FileSystemStorageSyncEngine ie = null;
          try
          {
            ie = new FileSystemStorageSyncEngine(args[0]);
          }
          finally
          {
            LicenseEngine.removeAutoLicense(args[0]);
          }
  
          String lf = XMLEngine.getXMLDirectory() + File.separator + "logs" + File.separator + ie.getName() + ".log";
          Log.initialize(lf);
  
          if (monitor)
          {
            ie.monitor();
            System.exit(0);
          }
          
          if (settings)
          {
            ie.showPropertiesDialog();
            if (quitAfter)
              System.exit(0);
          }
  
          if (quitAfter)
            ie.startFileSystemStorageSync(true, false);
          else
            ie.startFileSystemStorageSync(true);
        }
        catch (FriendlyException fe)
        {
          throw fe;
        }
      }
      catch (Throwable e)
      {
        throw e;
      }
      System.exit(0);
    }
    catch (Throwable t)
    {
      Engine.log(t);
      GUIEngine.showFriendlyErrorDialog(t, "ES File Sync");
    }
  }
}
