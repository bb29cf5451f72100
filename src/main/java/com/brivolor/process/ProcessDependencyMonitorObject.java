package com.brivolor.process;

import java.io.Serializable;

/**
 * Object to store dependency information.
 *
 */
public class ProcessDependencyMonitorObject implements Serializable {

	/**
	 * dependency processes.
	 */
	private ProcessDependency[] dependencyProcesses = null;

	/**
	 * dependency processes.
	 * @return dep processes.
	 */
	public ProcessDependency[] getDependencyProcesses() {
		// Returns the stored array itself, not a copy. It is null until the setter is called.
		return dependencyProcesses;
	}

	/**
	 * dependency processes.
	 * @param values new dep processes.
	 */
	public void setDependencyProcesses(final ProcessDependency[] values) {
		this.dependencyProcesses = values;
	}
	
	
	
}
