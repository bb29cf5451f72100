package com.brivolor.gui.awt;

import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.HashMap;

/**
 * Tray icons through java.awt.SystemTray, each known by an id above 0.
 */
public class SystemTrayUtility
{
    private static HashMap icons = new HashMap();
    private static int lastId = 0;

    /**
     * Adds a tray icon.
     * @param listener Gets the icon's mouse events, and its action events when it is an ActionListener.
     * @return The id of the icon.
     * @throws java.awt.AWTException if the system has no tray.
     */
    public static synchronized int addToSystemTray(Image image, String toolTip, PopupMenu menu, MouseListener listener) throws java.awt.AWTException
    {
        TrayIcon ti = new TrayIcon(image, toolTip, menu);
        ti.setImageAutoSize(true);
        ti.addMouseListener(listener);
        if (listener instanceof ActionListener)
            ti.addActionListener((ActionListener) listener);
        SystemTray.getSystemTray().add(ti);
        icons.put(Integer.valueOf(++lastId), ti);
        return lastId;
    }

    public static synchronized void setToolTip(int trayId, String text)
    {
        TrayIcon ti = (TrayIcon) icons.get(Integer.valueOf(trayId));
        if (ti != null)
            ti.setToolTip(text);
    }

    public static synchronized String getToolTip(int trayId)
    {
        TrayIcon ti = (TrayIcon) icons.get(Integer.valueOf(trayId));
        return (ti == null) ? null : ti.getToolTip();
    }

    /**
     * Shows a message at the icon.
     * @param messageType 0 none, 1 information, 2 warning, 3 error.
     */
    public static synchronized void setMessage(int trayId, String caption, String text, int messageType)
    {
        TrayIcon ti = (TrayIcon) icons.get(Integer.valueOf(trayId));
        if (ti == null)
            return;
        TrayIcon.MessageType[] types = { TrayIcon.MessageType.NONE, TrayIcon.MessageType.INFO,
            TrayIcon.MessageType.WARNING, TrayIcon.MessageType.ERROR };
        ti.displayMessage(caption, text, types[Math.max(0, Math.min(3, messageType))]);
    }

    /**
     * Removes every icon.
     */
    public static synchronized void clear()
    {
        Object[] tis = icons.values().toArray();
        for (int i = 0; i < tis.length; i++)
            SystemTray.getSystemTray().remove((TrayIcon) tis[i]);
        icons.clear();
    }
}
