/*
 * Tests SecurityEngine against its own HSQLDB file database, which each setup fills through plain
 * JDBC before any engine call. The setup points XML settings at a fresh temporary folder and
 * builds an engine under a new name. It then inserts two rows into es_functions. The tests then
 * check permission lookup, how query results are written, object storage by id, dispatch through
 * callNetworkEngine, and that the rows outlast shutDown.
 */
package com.brivolor.security;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.data.EmptyId;
import com.brivolor.data.GUIDId;
import com.brivolor.data.Id;
import com.brivolor.distributed.DispatchType;
import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.io.Log;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SecurityEngine on its internal database, with two functions inserted through JDBC.
 */
class SecurityEngineTest
{
    @TempDir
    Path dir;
    SecurityEngine security;
    /**
     * Shared by every test of the class; each setup takes the next value, so each test builds its
     * engine under a name of its own.
     */
    static int engines = 0;

    @BeforeEach
    void start() throws Exception
    {
        XMLEngine.setXMLDirectory(dir.toString());
        security = new SecurityEngine("security" + (++engines));
        // The rows are written into the database file at this path under the engine's working
        // directory, and the tests then read them back through the engine.
        File db = new File(security.getDatabaseEngine().getWorkingDirectory(), "database");
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + db, "SA", "");
            PreparedStatement ps = c.prepareStatement("insert into es_functions (name, permission) values (?, ?)"))
        {
            String[] names = { "backup", "delete" };
            for (int i = 0; i < names.length; i++)
            {
                ps.setString(1, names[i]);
                // 1 - i gives backup the permission 1 and delete the permission 0, which the first
                // test expects as granted and refused.
                ps.setInt(2, 1 - i);
                ps.executeUpdate();
            }
        }
    }

    @Test
    void permissionsComeFromTheFunctionsTable() throws Exception
    {
        assertTrue(security.hasPermission("ann", "backup"));
        assertFalse(security.hasPermission("ann", "delete"));
        // The name holds an apostrophe, yet the call must still return false rather than throw,
        // since no such row exists.
        assertFalse(security.hasPermission("ann", "it's missing"));
        // Every function name is listed, joined by commas, whatever its permission value: delete
        // has 0 and still appears.
        assertEquals("backup,delete", security.getPermissions("ann"));
    }

    @Test
    void queriesAreWrittenAsNamesAndQuotedValues() throws Exception
    {
        // Each row is written as column: 'value' pairs joined by " | " and ended by a newline, so
        // the integer 1 comes back quoted as '1'; only the backup row has permission 1.
        assertEquals("name: 'backup' | permission: '1'\n", security.executeSql("select name, permission from es_functions where permission = 1"));
        // executeSql does not throw on a bad query; it returns the error text, which names the
        // DataResourceException.
        assertTrue(security.executeSql("select nothing from nowhere").contains("DataResourceException"));

        Path log = dir.resolve("security.log");
        // Log is pointed at a file in the temporary folder so the rows of outputData can be read
        // back; unlike executeSql, outputData throws on a bad query.
        Log.initialize(log.toString());
        security.outputData("select name from es_functions order by name");
        assertTrue(Files.readString(log).contains("name: 'delete'"));
        assertThrows(DataResourceException.class, () -> security.outputData("select nothing from nowhere"));
    }

    static HierarchyFolder folder(Id id)
    {
        return new HierarchyFolder(id, "group");
    }

    @Test
    void objectsNeedAnIdAndASavedOneIsFoundUntilItIsDeleted() throws Exception
    {
        assertThrows(DataResourceException.class, () -> security.getObject(null));
        assertThrows(DataResourceException.class, () -> security.getObjectByName(null, 0));
        assertThrows(DataResourceException.class, () -> security.saveObject(null));
        assertThrows(DataResourceException.class, () -> security.saveObject(folder(null)));
        assertThrows(DataResourceException.class, () -> security.deleteObject(folder(new EmptyId())));
        // canSaveObject answers false for a folder with an EmptyId, yet saveObject below still
        // stores such a folder once it gives it a GUIDId.
        assertFalse(security.canSaveObject(folder(new EmptyId())));

        HierarchyFolder f = folder(new GUIDId("8C8E6A52-2C2B-4B7E-9D0F-0E4A8F7B1A11"));
        assertSame(f, security.saveObject(f));
        // The lookup uses an equal but distinct GUIDId and still returns the stored instance, so
        // objects are found by id value, not by the identity of the id.
        assertSame(f, security.getObject(new GUIDId("8C8E6A52-2C2B-4B7E-9D0F-0E4A8F7B1A11")));
        security.deleteObject(f);
        assertNull(security.getObject(f.getId()));

        HierarchyFolder n = folder(new EmptyId());
        // Saving a folder whose id is an EmptyId gives it a new GUIDId, and the folder can then be
        // found under that id.
        security.saveObject(n);
        assertTrue(n.getId() instanceof GUIDId);
        assertSame(n, security.getObject(n.getId()));
    }

    @Test
    void aCallThroughTheNetworkEngineRunsOnTheCallingEngine() throws Exception
    {
        // The call is dispatched to this engine's own hasPermission with the two arguments and
        // returns the same Boolean as a direct call; an unknown method name surfaces as a
        // DataResourceException.
        Serializable r = security.callNetworkEngine(new DispatchType(), "hasPermission", new Serializable[] { "ann", "backup" });
        assertEquals(Boolean.TRUE, r);
        assertThrows(DataResourceException.class, () -> security.callNetworkEngine(new DispatchType(), "noSuchMethod", null));
    }

    @Test
    void shuttingDownClosesTheDatabaseAndARestartFindsTheFunctionsAgain() throws Exception
    {
        String name = security.getName();
        security.shutDown();
        // The new engine takes the same name and so reaches the same database; backup still being
        // granted shows the setup's rows were kept through shutDown.
        assertTrue(new SecurityEngine(name).hasPermission("ann", "backup"));
    }
}
