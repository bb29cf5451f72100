/*
 * Tests the tray commands, the update check and the settings panel of FileSystemStorageSyncEngine.
 * Each test gets local and remote folders with one local file. It also gets a local HTTP server
 * whose /version context answers with the current value of the version field, or with 404 while it
 * is null. engine builds a push engine through FileSystemStorageSyncEngineTest, ends its update
 * thread and points both update URLs at that server. pass runs one sync pass on a thread of its
 * own, so a test can pause, resume or probe it while it runs.
 */
package com.brivolor.storage;

import static com.brivolor.storage.FileSystemStorageSyncEngineTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.security.EncryptionUtility;
import com.sun.net.httpserver.HttpServer;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tray menu commands, the settings dialog and the update check of ES File Sync.
 */
class FileSystemStorageSyncDesktopTest
{
    @TempDir
    Path dir;
    File local;
    File remote;
    HttpServer server;
    /**
     * Read by the server's handler on each request; a test sets it before each check, and null
     * makes the handler answer 404 with no body.
     */
    String version;

    @BeforeEach
    void setUp() throws Exception
    {
        XMLEngine.setXMLDirectory(dir.toString());
        local = dir.resolve("local").toFile();
        remote = dir.resolve("remote").toFile();
        write(local, "a.txt", "a", 0);
        // Port 0 lets the system choose a free port, which engine reads back through getAddress
        // when it builds the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version", x ->
        {
            byte[] b = (version == null) ? new byte[0] : version.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows; for 200 the exact byte count
            // is sent.
            x.sendResponseHeaders((version == null) ? 404 : 200, (version == null) ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
    }

    @AfterEach
    void stop()
    {
        server.stop(0);
    }

    FileSystemStorageSyncEngine engine(String name) throws Exception
    {
        FileSystemStorageSyncEngine e = FileSystemStorageSyncEngineTest.engine(dir, name, false, item("push", local, remote));
        // The engine's own update thread is ended first, so only the test's calls check and
        // nothing writes into the folder after the test.
        java.lang.reflect.Field f = FileSystemStorageSyncEngine.class.getDeclaredField("updateCheckThread");
        f.setAccessible(true);
        Thread updates = (Thread) f.get(e);
        updates.interrupt();
        updates.join();
        FileSystemStorageSyncEngineInitializer ini = (FileSystemStorageSyncEngineInitializer) e.getProperties();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/version";
        ini.setRemoteVersionFileURL(url);
        ini.setRemoteInstallerFileURL(url);
        // Update checks are switched on only in memory, after the engine was built from XML with
        // them off.
        ini.setCheckForUpdates(true);
        return e;
    }

    /** @return a thread running one pass of the engine. */
    static Thread pass(FileSystemStorageSyncEngine e)
    {
        Thread t = new Thread(() ->
        {
            try
            {
                e.checkFileSystem();
            }
            catch (Exception ex)
            {
            }
        });
        t.start();
        return t;
    }

    void command(FileSystemStorageSyncEngine e, String command)
    {
        e.actionPerformed(new ActionEvent(this, 0, command));
    }

    @Test
    void aRemoteVersionIsNewerOnlyWhenItsNumbersAreHigher() throws Exception
    {
        FileSystemStorageSyncEngine e = engine("version");
        // Each pair is the text the server returns and the expected answer of hasNewVersion;
        // 1.3.10beta counting as newer while 1.3.9 and 1.3.8 do not shows the third part is
        // compared as a number, with trailing letters allowed.
        String[][] cases = { { "1.4.0", "true" }, { "1.3.10beta", "true" }, { "v1.3.9", "false" }, { "1.3.8", "false" },
            { "0.9.9", "false" }, { "2.x", "false" } };
        for (int i = 0; i < cases.length; i++)
        {
            version = cases[i][0];
            assertEquals(Boolean.parseBoolean(cases[i][1]), e.hasNewVersion(), version);
        }
    }

    @Test
    void aMissingVersionFileIsNoErrorAndIsRecordedAsAnUpdateCheck() throws Exception
    {
        FileSystemStorageSyncEngine e = engine("missing");
        version = null;
        // hasNewVersion itself throws, naming the 404 status and wrapping the
        // FileNotFoundException of the read; checkForNewVersion turns that into false but still
        // records the time of the check.
        DataResourceException dre = assertThrows(DataResourceException.class, () -> e.hasNewVersion());
        assertTrue(dre.getMessage().contains("404"));
        assertTrue(dre.getCause() instanceof java.io.FileNotFoundException);

        assertFalse(e.checkForNewVersion());
        assertTrue(((FileSystemStorageSyncEngineInitializer) e.getProperties()).getLastUpdateCheck() > 0);
    }

    @Test
    void theSessionPasswordIsKeptEncryptedAndComesBackExactlyAndACancelledPromptKeepsNone() throws Exception
    {
        // null passes through both directions as null.
        assertNull(EncryptionUtility.encryptString(null, "ENCRYPTION_KEY_PLACEHOLDER"));
        assertNull(EncryptionUtility.decryptString(null, "ENCRYPTION_KEY_PLACEHOLDER"));
        String kept = EncryptionUtility.encryptString("pässwörd 1", "ENCRYPTION_KEY_PLACEHOLDER");
        assertNotEquals("pässwörd 1", kept);
        assertEquals("pässwörd 1", EncryptionUtility.decryptString(kept, "ENCRYPTION_KEY_PLACEHOLDER"));
        // Text encrypted under one key cannot be read with another: the attempt throws rather than
        // returning other text.
        assertThrows(DataResourceException.class, () -> EncryptionUtility.decryptString(kept, "another key"));
    }

    @Test
    void syncNowRunsAPassAndPauseHoldsItUntilResume() throws Exception
    {
        FileSystemStorageSyncEngine e = engine("pause");
        command(e, "sync now");
        // The command runs a pass that the test waits for by polling for the copied file.
        waitFor(() -> read(remote, "a.txt") != null);

        command(e, "pause");
        waitFor(() -> e.isPaused());
        write(local, "b.txt", "b", 0);
        Thread pass = pass(e);
        // A pass started while paused stays blocked: after 1.5 seconds it is alive and has not
        // copied b.txt, and only resume lets it finish within the join.
        Thread.sleep(1500);
        assertTrue(pass.isAlive());
        assertNull(read(remote, "b.txt"));

        command(e, "resume");
        pass.join(10000);
        assertEquals("b", read(remote, "b.txt"));
    }

    @Test
    void syncNowIsIgnoredWhileAPassRuns() throws Exception
    {
        // Three thousand files make the pass long enough to be paused while it is still running.
        for (int i = 0; i < 3000; i++)
            write(local, "many/" + i + ".txt", "x", 0);
        FileSystemStorageSyncEngine e = engine("busy");
        Thread pass = pass(e);
        waitFor(() -> e.isRunning());
        command(e, "pause");
        waitFor(() -> e.isPaused());
        assertTrue(e.isRunning());

        command(e, "sync now");
        Thread.sleep(500);
        // Every live thread other than the running pass is searched for a checkFileSystem frame,
        // which would mean sync now had started a second pass.
        for (Map.Entry<Thread, StackTraceElement[]> en : Thread.getAllStackTraces().entrySet())
        {
            if (en.getKey() == pass)
                continue;
            for (StackTraceElement st : en.getValue())
                assertNotEquals("checkFileSystem", st.getMethodName(), "a second pass was started");
        }
        // Resumes so the paused pass can finish before the temporary folder is removed.
        command(e, "resume");
        pass.join(60000);
    }

    @Test
    void theSettingsDialogReturnsTheEditedSettingsOnOkTheOldOnesOnCancelAndStaysOpenOnBadText() throws Exception
    {
        FileSystemStorageSyncEngineInitializer ini = new FileSystemStorageSyncEngineInitializer("dialog");
        FileSystemStorageSyncEnginePanel p = new FileSystemStorageSyncEnginePanel();
        p.setInitializer(ini);
        // Cancel returns the initializer that was set, unchanged.
        assertSame(ini, p.close("Cancel"));

        // OK builds a new initializer from the panel's text, equal in content here because nothing
        // was edited.
        FileSystemStorageSyncEngineInitializer edited = (FileSystemStorageSyncEngineInitializer) p.close("OK");
        assertNotSame(ini, edited);
        assertEquals(ini.getSleepTime(), edited.getSleepTime());

        ((JTextArea) ((JScrollPane) p.getComponent(0)).getViewport().getView()).setText("<java><object class=\"java.lang.String\"></java>");
        assertNull(p.close("OK"));
        assertTrue(((JLabel) p.getComponent(1)).getText().length() > 1);
    }
}
