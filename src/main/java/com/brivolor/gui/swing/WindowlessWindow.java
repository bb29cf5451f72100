package com.brivolor.gui.swing;

import javax.swing.JFrame;

/**
 * An owner frame that is never shown, so that a dialog it owns gets a taskbar entry with this title.
 */
public class WindowlessWindow extends JFrame
{
    public WindowlessWindow(String title)
    {
        super(title);
        setUndecorated(true);
    }
}
