/*
 * Stand-in for the printer driver engine, a separate program of the maker that cannot be had
 * here. It registers itself under its name like every engine, logs each start and restart, and
 * logs and lists the items handed to it instead of printing them.
 */
package com.brivolor.storage;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;

import java.util.ArrayList;

public class PrinterDriverEngine extends Engine implements CaptureEngineInterface
{
    /*Set while the super constructor runs, so it has no initializer.*/
    private int starts;
    /*The names of the items captured so far.*/
    private ArrayList captured = new ArrayList();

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
     * Logs each item and adds it to the captured list.
     */
    public void capture(CaptureItem[] items) throws DataResourceException
    {
        for (int i = 0; i < items.length; i++)
        {
            log("Printer driver engine '" + getName() + "' captured '" + items[i] + "'.");
            captured.add(items[i].toString());
        }
    }

    /**
     * @return The names of the items captured so far.
     */
    public String[] getCaptured()
    {
        return (String[]) captured.toArray(new String[0]);
    }

    /**
     * @return How often the engine was started, restarts included.
     */
    public int getStarts()
    {
        return starts;
    }
}
