/*
 * Field-less serializable settings object whose type ProcessDynamicNameEvent checks.
 */
package com.brivolor.storage;

import java.io.Serializable;

public class ProcessDynamicNameEventEntity implements Serializable {
	private static final long serialVersionUID = 4920009092234999322L;
	
	
	public ProcessDynamicNameEventEntity() {
	}
	
	
}
