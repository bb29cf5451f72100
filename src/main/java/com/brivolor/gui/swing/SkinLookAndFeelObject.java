package com.brivolor.gui.swing;

import javax.swing.UIManager;

/**
 * Installs the look and feel of the programs.
 */
public class SkinLookAndFeelObject
{
    /**
     * Installs the system look and feel; failures leave the default one.
     */
    public static void init()
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
        }
    }
}
