/*
 * Event handler that recomputes a hierarchy folder's dynamic name through the storage engine and
 * reports what changed. Its settings are a serialized ProcessDynamicNameEventEntity with no
 * fields. Both saving settings and executing deserialize them and reject any other type.
 * isSupported accepts folder objects and a fixed list of action names. execute acts only on
 * HierarchyFolder sources.
 */
package com.brivolor.storage;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.FriendlyException;
import com.brivolor.exception.VetoException;
import com.brivolor.hierarchy.HierarchyActionEvent;
import com.brivolor.hierarchy.HierarchyFolder;

import java.util.ArrayList;

public class ProcessDynamicNameEvent extends Event {
	public ProcessDynamicNameEvent() {
	}

	/**
	 * Builds default settings by serializing a fresh, field-less entity.
	 */
	public byte[] getEmptySettings() throws DataResourceException {
		ProcessDynamicNameEventEntity ee = new ProcessDynamicNameEventEntity();
		return Event.getSettingsFromObject(ee);
	}

	/**
	 * Settings are only type-checked, then returned unchanged.
	 */
	public byte[] updateSettingsBeforeSave(StorageEngine se, byte[] settings) throws DataResourceException {
		Object o = Event.getObjectFromSettings(settings);
		if( !(o instanceof ProcessDynamicNameEventEntity) ) {
			throw new DataResourceException("The process dyanmic name event save failed because the supplied settings was not an ProcessDynamicNameEventEntity object.");
		}
		
		return settings;
	}

	/**
	 * Names match case-insensitively, so "SAVEFOLDER" is accepted; any other string or object type
	 * yields false.
	 */
	public boolean isSupported(StorageEngine se, Object source) {
		if( source instanceof HierarchyFolder ) { return true; }
		else if( source instanceof String ) {
			String s = (String)source;
			if( s.equalsIgnoreCase("saveFolder") ||
				s.equalsIgnoreCase("getFolder") ||
				s.equalsIgnoreCase("deleteFolder") ||
				s.equalsIgnoreCase("searchEvent") ||
				s.equalsIgnoreCase("indexTransaction") ||
				s.equalsIgnoreCase("createWorkflowItemEvent") ||
				s.equalsIgnoreCase("createFolderEvent") ||
				s.equalsIgnoreCase("moveWorkflowItemEvent") ||
				s.equalsIgnoreCase("checkIn") ||
				s.equalsIgnoreCase("checkOut") ) { return true; }
		}
		return false;
	}
	

	public Object execute(StorageEngine se, HierarchyActionEvent act, String action, String event, boolean before, Object source, Object oldSource, Object [] previousResults, ArrayList previousEvents) throws DataResourceException, FriendlyException, VetoException {
		// Reads this instance's stored settings, not the arguments, so a wrong type fails before
		// any folder work.
		Object o = Event.getObjectFromSettings(getSettings());
		if( !(o instanceof ProcessDynamicNameEventEntity) ) {
			throw new DataResourceException("The process dyanmic name event failed because the supplied settings was not an ProcessDynamicNameEventEntity object.");
		}
		
		if( source instanceof HierarchyFolder ) {
			HierarchyFolder hf = (HierarchyFolder)source;
			String beforeName = hf.getName();
			
			// The engine returns the folder to use from here on, and its name is compared with the
			// name captured beforehand.
			hf = se.processDynamicName(hf);
			if( !hf.getName().equals(beforeName) ) {
				// Folders that Event.isNewObject reports as new are not saved here; only existing
				// ones are written back with the changed name.
				if( !Event.isNewObject(source) ) {
					hf = se.saveFolder(hf);
				}
				return "Dynamic name processed for object with id '" + hf.getId() + "'.  Changed from '" + beforeName + "' to '" + hf.getName() + "'.";
			}
			else {
				return "Dynamic name processed for object with id '" + hf.getId() + "'.  No change was made.";
			}
			
		}
		
		// Every source other than a HierarchyFolder ends here.
		throw new DataResourceException("The process dyanmic name event failed because the source was not a HierarchyFolder object.");
	}
	
}
