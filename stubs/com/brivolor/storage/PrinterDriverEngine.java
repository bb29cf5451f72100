/*
 * Stand-in for the printer driver engine, a separate program of the maker that cannot be had
 * here. It registers itself under its name like every engine, logs each start and restart, and
 * captures nothing.
 */
package com.brivolor.storage;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;

public class PrinterDriverEngine extends Engine
{
    /*Set while the super constructor runs, so it has no initializer.*/
    private int starts;

    public PrinterDriverEngine(String name) throws InitializeException
    {
        super(name);
    }

    protected void initializeCallback() throws InitializeException
    {
        starts++;
        log("Printer driver engine '" + getName() + "' " + ((starts == 1) ? "started." : "restarted (start " + starts + ")."));
    }

    /**
     * Shuts the engine down and initializes it again; it stays registered.
     */
    public void restart() throws DataResourceException
    {
        shutDownCallback();
        try
        {
            initializeCallback();
        }
        catch (InitializeException ie)
        {
            throw new DataResourceException(ie.getMessage(), ie);
        }
    }

    /**
     * @return How often the engine was started, restarts included.
     */
    public int getStarts()
    {
        return starts;
    }
}
