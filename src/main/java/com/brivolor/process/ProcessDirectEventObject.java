package com.brivolor.process;

import com.brivolor.exception.DataResourceException;

import java.io.Serializable;

/**
 * Subclasses define what executeEvent does with the process list. The list defaults to null and
 * the wait defaults to zero.
 */
public abstract class ProcessDirectEventObject implements Serializable {
	/**
	 * array of processes the event acts on.
	 */
	private String[] processes = null;
	
	/**
	 * Spot to add wait time.
	 */
	private long timeToWait = 0;
	
	/**
	 * Fire event.
	 * @throws DataResourceException if error occurs.
	 */
	public abstract void executeEvent() throws DataResourceException;
	
	/**
	 * processes to use.
	 * @return processes.
	 */
	public String[] getProcesses() {
		return processes;
	}

	/**
	 * Processes to set.
	 * @param values processes.
	 */
	public void setProcesses(final String[] values) {
		this.processes = values;
	}
	
	/**
	 * Getter for time to wait before execution.
	 * @return time to wait before execution.
	 */
	public long getTimeToWait() {
		// Values of zero or less mean no delay in the kill subclass.
		return timeToWait;
	}

	/**
	 * Setter for time to wait before execution.
	 * @param value time to wait before execution.
	 */
	public void setTimeToWait(final long value) {
		this.timeToWait = value;
	}
}
