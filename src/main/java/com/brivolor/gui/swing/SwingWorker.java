package com.brivolor.gui.swing;

/**
 * Runs construct() on a thread of its own once start() is called.
 */
public abstract class SwingWorker
{
    private Thread thread = null;

    public SwingWorker()
    {
    }

    /**
     * The work done on the worker's thread.
     * @return The result of the work.
     */
    public abstract Object construct();

    /**
     * Starts the worker's thread.
     */
    public void start()
    {
        thread = new Thread()
        {
            public void run()
            {
                construct();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
}
