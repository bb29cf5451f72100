/*
 * Drives the sync engine's checkFileSystem on a schedule. The loop wakes once a second, runs a
 * check once the next run time has arrived, and sets the next run time one interval after each
 * check finishes. run hands the loop to a SwingWorker when a display is present and runs it on the
 * calling thread when headless, while run(false) makes at most one pass. The loop ends after
 * setStopped, when a check returns true while the engine's quit-after-process option is on, or on
 * ThreadDeath; a BaseException whose message mentions both demo and expired exits the process.
 */
package com.brivolor.storage;

import com.brivolor.exception.BaseException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.gui.swing.GUIUtility;
import com.brivolor.gui.swing.SwingWorker;

/**
 * Runs the file system sync checks of the FileSystemStorageSyncEngine on a separate thread.
 */

public class FileSystemStorageSyncThread extends Thread
{
    FileSystemStorageSyncEngine engine = null;
    /**
     * The interval in milliseconds never drops below 100, because both the constructor and
     * setSleepTime raise smaller values.
     */
    long SLEEP_TIME = 100L;
    /**
     * Volatile, so a setStopped call from another thread is seen by the loop without locking. run
     * clears the flag at its start, so a stop requested before run has no effect.
     */
    volatile boolean stopped = false;
    
    //whether to process on the first pass or wait SLEEP_TIME first.
    boolean processImmediately = true;

    public FileSystemStorageSyncThread(FileSystemStorageSyncEngine fe, long sl, boolean processImmediately)
    {
        engine = fe;
        if (sl < 100L)
        	sl = 100L;
        
        this.processImmediately = processImmediately;
        
        SLEEP_TIME = sl;
        
        setName("ES File Sync Thread");
    }
    
    /**
     * A new interval applies only when the next run time is computed after the current check. It
     * does not change a run that is already scheduled.
     */
    public void setSleepTime(long sl)
    {
        if (sl < 100L)
        	sl = 100L;
        SLEEP_TIME = sl;
    }

    public void run()
    {
    	stopped = false;
    	
    	//uses a SwingWorker unless running headless.
    	if (!GUIUtility.isHeadless())
    	{
            // Captured so that the anonymous worker can call the looping overload on this object.
            // run returns as soon as the worker has started.
            final FileSystemStorageSyncThread thread = this;
            SwingWorker worker = new SwingWorker()
            {
                public Object construct()
                {
                    thread.run(true);
                    return null;
                }
            };
            worker.start();
    	}
    	else
    		run(true);
    }
    
    public void setStopped()
    {
    	stopped = true;
    }

    /**
     * With looping false, the finally returns after the first pass whatever happened. If
     * processImmediately is also false, that pass only schedules a run and no check takes place.
     */
    public void run(boolean looping)
    {
    	// Zero means nothing is scheduled yet. With processImmediately the first pass checks at
    	// once; otherwise it schedules the first check one interval ahead, for example 3,600,000
    	// ms after start.
    	long nextRunTime = 0L;
    	
        while (true)
        {
            try
            {
            	boolean process = false;
            	
            	//sleep first if not processing immediately.
            	if ((nextRunTime == 0) && (!processImmediately))
            		nextRunTime = System.currentTimeMillis() + SLEEP_TIME;
            	
            	//see if it is time to run.
            	long now = System.currentTimeMillis();
            	if ((now >= nextRunTime) || (nextRunTime <= 0))
            		process = true;
            	
                // The stop flag is tested after the schedule test but before processing, so a
                // stopped thread never begins a new check.
                if (stopped)
                	return;

                if (process)
                {
                	boolean processed = false;
                	
                	// Because the next time is set in finally, a failing check also waits a full
                	// interval instead of being retried at the next one-second wake-up.
                	try
                	{
                		processed = engine.checkFileSystem();
                	}
                	finally
                	{
                		//computed and assigned in the finally to ensure it is set.
                		nextRunTime = System.currentTimeMillis() + SLEEP_TIME;
                	}
                    
                    // The loop ends here if a stop arrived during the check, or if checkFileSystem
                    // returned true while the engine's quit-after-process option is on.
                    if ((stopped) || (processed && engine.getQuitAfterProcess()))
                    {
                    	return;
                    }
                }
            }
            catch (BaseException t)
            {
            	engine.log(t, "error");
                GUIEngine.showFriendlyErrorDialog(t, "the ES File Sync Thread");
                
                //shut down the app upon expiration.
                String message = t.getMessage();
                
                if (message != null)
                {
                	message = message.toLowerCase();
                	// A message containing both demo and expired, in any case, ends the whole
                	// process with status 0.
                	if ((message.indexOf("demo") >= 0) && (message.indexOf("expired") >= 0))
                		System.exit(0);
                	
                }
            }
            catch (ThreadDeath t)
            {
            	// ThreadDeath is caught before Throwable so that the thread ends instead of
            	// looping on.
            	engine.log(t, "error");
            	return;
            }
            catch (Throwable t)
            {
            	engine.log(t, "error");
                GUIEngine.showFriendlyErrorDialog(t, "the ES File Sync Thread");
            }
            finally
            {
            	//run only once when not looping.
            	if (!looping)
                	return;
            }

            //wait a second between checks.
            try
            {
                // With one-second wake-ups, a run can start up to a second after its scheduled
                // time, and a stop request can take up to a second to be seen.
                Thread.sleep(1000);
            }
            catch (ThreadDeath t)
            {
            	engine.log(t, "error");
            	return;
            }
            catch (Throwable t) { }
        }
    }
}
