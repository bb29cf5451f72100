package com.brivolor.process;

import com.brivolor.exception.DataResourceException;
import com.brivolor.nativeos.windows.WindowsProcessUtility;

/**
 * Object which triggers the kill of predefined processes.
 *
 */
public class ProcessDirectKillObject extends ProcessDirectEventObject {

	/**
	 * {@inheritDoc}
	 * Method to kill all predefined processes.
	 */
	@Override
	public void executeEvent() throws DataResourceException {
		
		String[] procs = getProcesses();
		// A null list skips both the wait and the kills.
		if (procs != null) {
			if (getTimeToWait() > 0) {
				// An interrupt or error during the sleep is swallowed, and the kills still run.
				try {Thread.sleep(getTimeToWait());} catch (Throwable t) {}
			}
			for (int i = 0; i < procs.length; i++) {
				// Null and empty names are skipped.
				if (procs[i] != null ) {
					if (procs[i].length() > 0) {
						WindowsProcessUtility.killProcess(procs[i]);
					}
				}
				
			}
		}
		
	}

}
