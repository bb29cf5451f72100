package com.brivolor.engine;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The general content of an about dialog: a read-only text set with setText.
 */
public class AboutPanel extends JPanel
{
    /**
     * The component holding the about text.
     */
    protected JTextArea jl = new JTextArea(8, 40);

    public AboutPanel()
    {
        jl.setEditable(false);
        jl.setOpaque(false);
        add(jl);
    }

    /**
     * @param value The about text: product, version and copyright.
     */
    public void setText(String value)
    {
        jl.setText(value);
    }
}
