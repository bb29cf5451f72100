package com.brivolor.engine;

import java.io.Serializable;

/**
 * The settings of an engine, kept as XML named after the engine in the XML directory.
 */
public class EngineInitializer implements Serializable
{
    static final long serialVersionUID = 1L;

    private String name = null;
    private String GUIClassName = null;

    public EngineInitializer()
    {
    }

    public EngineInitializer(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public String getGUIClassName()
    {
        return GUIClassName;
    }

    /**
     * @param value The class name of the engine's GUI; null for none.
     */
    public void setGUIClassName(String value)
    {
        GUIClassName = value;
    }
}
