/*
 * Checks that ProcessDynamicNameEvent accepts only its own settings, applies to folders and to
 * certain action names, and on execute expands %property% references in a folder's name. The tests
 * expect a renamed folder that has a real id to be stored in the engine, and a new folder to be
 * renamed but not stored.
 */
package com.brivolor.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.data.EmptyId;
import com.brivolor.data.GUIDId;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFolder;

import org.junit.jupiter.api.Test;

/**
 * ProcessDynamicNameEvent run the way the storage engine runs an event.
 */
class ProcessDynamicNameEventTest
{
    /**
     * Prepares an event the way the storage engine does: the default settings pass through
     * updateSettingsBeforeSave before setSettings, so each test starts from checked settings.
     */
    ProcessDynamicNameEvent event() throws Exception
    {
        ProcessDynamicNameEvent e = new ProcessDynamicNameEvent();
        e.setSettings(e.updateSettingsBeforeSave(new StorageEngine(), e.getEmptySettings()));
        return e;
    }

    @Test
    void settingsMustBeTheEventsOwn() throws Exception
    {
        ProcessDynamicNameEvent e = new ProcessDynamicNameEvent();
        // Settings made from a plain string, or from arbitrary bytes, must be rejected, and
        // settings set without that check must make execute fail as well.
        assertThrows(DataResourceException.class, () -> e.updateSettingsBeforeSave(new StorageEngine(), Event.getSettingsFromObject("text")));
        assertThrows(DataResourceException.class, () -> e.updateSettingsBeforeSave(new StorageEngine(), new byte[] { 1, 2 }));
        e.setSettings(Event.getSettingsFromObject("text"));
        assertThrows(DataResourceException.class, () -> e.execute(new StorageEngine(), null, "saveFolder", "event", true,
            new HierarchyFolder(new GUIDId("A"), "x"), null, null, null));
    }

    @Test
    void itAppliesToFoldersAndToTheListedActions() throws Exception
    {
        ProcessDynamicNameEvent e = event();
        // A folder is supported, as is the action name CHECKIN, while another action name and a
        // non-string object are not.
        assertTrue(e.isSupported(null, new HierarchyFolder(new EmptyId(), "f")));
        assertTrue(e.isSupported(null, "CHECKIN"));
        assertFalse(e.isSupported(null, "print"));
        assertFalse(e.isSupported(null, Integer.valueOf(1)));
    }

    @Test
    void executeRenamesAFolderByItsDynamicNameAndSavesItUnlessItIsNew() throws Exception
    {
        // This system property is what %brivolor.client% expands to, which gives the expected name
        // 'Case Smith'.
        System.setProperty("brivolor.client", "Smith");
        StorageEngine se = new StorageEngine();
        HierarchyFolder saved = new HierarchyFolder(new GUIDId("F1"), "Case %brivolor.client%");
        Object r = event().execute(se, null, "saveFolder", "event", true, saved, null, null, null);
        assertEquals("Dynamic name processed for object with id 'F1'.  Changed from 'Case %brivolor.client%' to 'Case Smith'.", r);
        assertSame(saved, se.getFolder("F1"));

        // A folder with an EmptyId counts as new, so it is renamed in place but nothing is stored
        // for it.
        HierarchyFolder fresh = new HierarchyFolder(new EmptyId(), "New %brivolor.client%");
        event().execute(se, null, "createFolderEvent", "event", true, fresh, null, null, null);
        assertEquals("New Smith", fresh.getName());
        assertNull(se.getFolder(""));

        // The folder already carries 'Case Smith', so there is nothing left to expand and the
        // message reports no change.
        assertTrue(event().execute(se, null, "saveFolder", "event", true, saved, null, null, null).toString().endsWith("No change was made."));
        assertThrows(DataResourceException.class, () -> event().execute(se, null, "saveFolder", "event", true, "not a folder", null, null, null));
    }
}
