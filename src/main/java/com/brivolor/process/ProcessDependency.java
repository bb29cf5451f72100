package com.brivolor.process;

import com.brivolor.nativeos.NativeProcess;
import com.brivolor.nativeos.windows.WindowsProcessUtility;

import java.io.Serializable;

/**
 * An object that links a dependency process to the processes to monitor.
 *
 */
public class ProcessDependency implements Serializable {

	/**
	 * poll check time.
	 */
	private long pollTime = 50;
	
	/**
	 * processes to monitor.
	 */
	private ProgramMonitorEventObject processesToMonitor = null;
	
	/**
	 * dependency process name.
	 */
	private String dependencyProcess = null;
	
	/**
	 * Get poll time to check.
	 * @return interval time.
	 */
	public long getPollTime() {
		// Defaults to 50, and no setter here changes it.
		return this.pollTime;
	}

	
	/**
	 * Get Processes to monitor.
	 * @return processes to monitor.
	 */
	public ProgramMonitorEventObject getProcessesToMonitor() {
		return processesToMonitor;
	}


	/**
	 * Set processes to monitor.
	 * @param value new value.
	 */
	public void setProcessesToMonitor(final ProgramMonitorEventObject value) {
		this.processesToMonitor = value;
	}
	
	/**
	 * Dependency process.
	 * @return process name.
	 */
	public String getDependencyProcess() {
		return dependencyProcess;
	}

	/**
	 * Set process name.
	 * @param value current process.
	 */
	public void setDependencyProcess(final String value) {
		this.dependencyProcess = value;
	}
	
	/**
	 * Check if dependency process exists.
	 * @return true if it exists.
	 */
	public boolean getDependencyProcessExists() {
		// A null or empty name returns false without calling the native process lookup.
		if (dependencyProcess != null) { 
			if (dependencyProcess.length() > 0) {
				NativeProcess np = WindowsProcessUtility.getProcess(dependencyProcess);
				if (np != null) {
					// The process counts as existing only when the lookup returns a process and
					// that process has a non-null name.
					if (np.getName() != null)
						return true;
			
				}
			}
		}
		return false;
		
	}
}
