package com.brivolor.gui.swing;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

/**
 * Small Swing helpers.
 */
public class GUIUtility
{
    /**
     * @return true when there is no display.
     */
    public static boolean isHeadless()
    {
        return GraphicsEnvironment.isHeadless();
    }

    public static void setAlwaysOnTop(Window window, boolean value)
    {
        window.setAlwaysOnTop(value);
    }
}
