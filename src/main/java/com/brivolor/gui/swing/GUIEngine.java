package com.brivolor.gui.swing;

import com.brivolor.engine.Engine;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Standard dialogs. Without a display they are only logged.
 */
public class GUIEngine
{
    /**
     * Shows an error in words meant for the user.
     * @param t The error.
     * @param where The part of the program that failed, such as "ES File Sync".
     */
    public static void showFriendlyErrorDialog(Throwable t, String where)
    {
        String msg = "An error occurred in " + where + ":\n\n" + t.getMessage();
        show(msg, "Error", null, 0, 0, true, JOptionPane.ERROR_MESSAGE);
    }

    public static void showMessage(String message, String title)
    {
        show(message, title, null, 0, 0, true, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows a message in a scrollable text area.
     * @param parent The owner component, or null.
     * @param width The width of the text area, or 0 for its natural width.
     * @param height The height of the text area, or 0 for its natural height.
     * @param wait true to return only once the dialog is closed.
     */
    public static void showMessageDialog(String message, String title, Component parent, int width, int height, boolean wait)
    {
        show(message, title, parent, width, height, wait, JOptionPane.INFORMATION_MESSAGE);
    }

    private static void show(String message, String title, Component parent, int width, int height, boolean wait, int type)
    {
        if (GraphicsEnvironment.isHeadless())
        {
            Engine.log(title + ": " + message);
            return;
        }
        JTextArea ta = new JTextArea(message);
        ta.setEditable(false);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        JScrollPane sp = new JScrollPane(ta);
        sp.setPreferredSize(new Dimension((width > 0) ? width : 400, (height > 0) ? height : 150));
        JDialog d = new JOptionPane(sp, type).createDialog(parent, title);
        d.setModal(wait);
        d.setVisible(true);
    }
}
