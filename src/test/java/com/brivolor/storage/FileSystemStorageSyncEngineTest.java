/*
 * Tests ES File Sync moving files between two local folders in the modes push, pull, push and
 * pull, and synchronize. folders lays out files that exist on only one side. It also puts
 * older.txt and newer.txt on both sides, with one copy of each given a fixed past time, so a test
 * can tell which side wins. engine writes the initializer as XML with update checks off, and start
 * builds the engine from that file under an automatic licence that is removed again once the
 * constructor ends. The static helpers write, read, item and waitFor are also used by
 * FileSystemStorageSyncDesktopTest and PictureFinderTest.
 */
package com.brivolor.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.engine.XMLEngine;
import com.brivolor.io.Log;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.security.LicenseEngine;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ES File Sync between two local folders, built the way its main builds it.
 */
class FileSystemStorageSyncEngineTest
{
    @TempDir
    Path dir;
    File local;
    File remote;

    @BeforeEach
    void folders() throws Exception
    {
        XMLEngine.setXMLDirectory(dir.toString());
        local = dir.resolve("local").toFile();
        remote = dir.resolve("remote").toFile();
        write(local, "a.txt", "local a", 0);
        write(local, "sub/s.txt", "local sub", 0);
        // The fixed past time makes the local older.txt older than the remote one; newer.txt is
        // dated the other way round.
        write(local, "older.txt", "old", 1000000000000L);
        write(local, "newer.txt", "new local", 0);
        write(remote, "r.txt", "remote r", 0);
        write(remote, "rsub/x.txt", "remote x", 0);
        write(remote, "older.txt", "new remote", 0);
        write(remote, "newer.txt", "old", 1000000000000L);
    }

    static void write(File base, String name, String text, long time) throws Exception
    {
        File f = new File(base, name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        // A time of 0 leaves the modification time as set by the write.
        if (time > 0)
            f.setLastModified(time);
    }

    static String read(File base, String name) throws Exception
    {
        File f = new File(base, name);
        // null stands for a missing file, so a test can assert absence with assertNull.
        return f.exists() ? Files.readString(f.toPath()) : null;
    }

    static FileSystemStorageSyncSourceItem item(String mode, File filePath, File remoteFolder)
    {
        FileSystemStorageSyncSourceItem i = new FileSystemStorageSyncSourceItem();
        i.setMode(mode);
        i.setFilePath(filePath.getPath());
        // A null remote folder gives an item without one, which the error test uses to make an
        // item fail.
        i.setRemoteFolder((remoteFolder == null) ? null : remoteFolder.getPath());
        return i;
    }

    /**
     * Writes the engine's XML with update checks off, then builds it under its automatic licence as main does.
     */
    static FileSystemStorageSyncEngine engine(Path dir, String name, boolean serviceMode, FileSystemStorageSyncSourceItem... items) throws Exception
    {
        FileSystemStorageSyncEngineInitializer ini = new FileSystemStorageSyncEngineInitializer(name);
        // Keeps the engine from looking for updates during these tests.
        ini.setCheckForUpdates(false);
        ini.setServiceMode(serviceMode);
        ini.setSyncItems(items);
        // The constructor reads its settings from the XML file of that name in the XML directory,
        // so the file must exist before start.
        Files.writeString(dir.resolve(name + ".xml"), XMLUtility.encode(ini));
        return start(name);
    }

    /**
     * Builds the engine from its XML under its automatic licence as main does.
     */
    static FileSystemStorageSyncEngine start(String name) throws Exception
    {
        // The licence is held only for the constructor and removed in finally, so a failing
        // constructor does not leave it registered.
        LicenseEngine.addAutoLicense(name);
        try
        {
            return new FileSystemStorageSyncEngine(name);
        }
        finally
        {
            LicenseEngine.removeAutoLicense(name);
        }
    }

    @Test
    void anEngineWithoutItsAutomaticLicenceDoesNotStart()
    {
        assertThrows(com.brivolor.exception.InitializeException.class, () -> new FileSystemStorageSyncEngine("unlicensed"));
    }

    @Test
    void pushCopiesNewAndNewerFilesIntoTheMatchingSubfoldersAndSkipsIgnoredNames() throws Exception
    {
        write(local, "skip.me", "ignored", 0);
        FileSystemStorageSyncSourceItem push = item("push", local, remote);
        // The ignore list holds SKIP.ME in upper case yet skip.me is skipped, so names match
        // without regard to case.
        push.setFileNamesToIgnore(new String[] { "SKIP.ME" });
        engine(dir, "push", false, push).startFileSystemStorageSync(true, false);

        assertEquals("local a", read(remote, "a.txt"));
        assertEquals("local sub", read(remote, "sub/s.txt"));
        assertEquals("new local", read(remote, "newer.txt"));
        // The remote older.txt is the newer copy, so push leaves it; push copies nothing back to
        // the local side.
        assertEquals("new remote", read(remote, "older.txt"));
        assertNull(read(remote, "skip.me"));
        assertNull(read(local, "r.txt"));
    }

    @Test
    void pullCopiesOnlyNewerRemoteFilesAndPullsASingleFileThatIsMissingLocally() throws Exception
    {
        // The second item names a single file on each side; the local one does not exist, so the
        // remote r.txt is pulled into it.
        engine(dir, "pull", false, item("pull", local, remote), item("pull", new File(local, "single.txt"), new File(remote, "r.txt")))
            .startFileSystemStorageSync(true, false);

        assertEquals("remote x", read(local, "rsub/x.txt"));
        assertEquals("new remote", read(local, "older.txt"));
        // The local newer.txt is the newer copy, so pull keeps it.
        assertEquals("new local", read(local, "newer.txt"));
        assertEquals("remote r", read(local, "single.txt"));
        assertNull(read(remote, "a.txt"));
    }

    @Test
    void pushAndPullCarryNewFilesBothWays() throws Exception
    {
        // Missing files are copied in both directions, and on the two shared files the newer copy
        // wins each time.
        engine(dir, "both", false, item("push and pull", local, remote)).startFileSystemStorageSync(true, false);

        assertEquals("local sub", read(remote, "sub/s.txt"));
        assertEquals("remote r", read(local, "r.txt"));
        assertEquals("new local", read(remote, "newer.txt"));
        assertEquals("new remote", read(local, "older.txt"));
    }

    @Test
    void synchronizeMakesTheLocalSideLikeTheRemoteOneOrTheOtherWayRoundAndASecondPassKeepsTheSettingsAsWritten() throws Exception
    {
        File local2 = dir.resolve("local2").toFile();
        File remote2 = dir.resolve("remote2").toFile();
        write(local2, "only-local.txt", "l", 0);
        write(remote2, "only-remote.txt", "r", 0);
        FileSystemStorageSyncSourceItem sync = item("synchronize", local, remote);
        // Encryption on the first item needs a password; the test sets encryptedPassword by
        // reflection, encrypted the way the engine keeps it.
        sync.setEncryptionEnabled(true);
        FileSystemStorageSyncSourceItem usingLocal = item("synchronize", local2, remote2);
        usingLocal.setSynchronizeUsingLocal(true);
        FileSystemStorageSyncEngine e = engine(dir, "sync", false, sync, usingLocal);
        Field ep = FileSystemStorageSyncEngine.class.getDeclaredField("encryptedPassword");
        ep.setAccessible(true);
        ep.set(e, EncryptionUtility.encryptString("pw123", "ENCRYPTION_KEY_PLACEHOLDER"));
        e.startFileSystemStorageSync(true, false);

        // Synchronize makes the local side like the remote one: files only on the local side are
        // removed, remote files are copied, and the newer remote older.txt wins.
        assertNull(read(local, "a.txt"));
        assertNull(read(local, "sub/s.txt"));
        assertEquals("remote x", read(local, "rsub/x.txt"));
        assertEquals("new remote", read(local, "older.txt"));
        assertEquals("new remote", read(remote, "older.txt"));

        // With synchronizeUsingLocal the remote side follows the local one instead, losing its own
        // only-remote file.
        assertEquals("l", read(remote2, "only-local.txt"));
        assertNull(read(remote2, "only-remote.txt"));

        // The second pass carries the edits and deletes nothing that stands on both sides.
        long later = System.currentTimeMillis() + 60000;
        // A time one minute ahead makes both edits newer than every copy made by the first pass.
        write(remote, "rsub/x.txt", "remote x edited", later);
        write(local2, "only-local.txt", "local edited", later);
        e.startFileSystemStorageSync(true, false);
        assertEquals("remote x edited", read(local, "rsub/x.txt"));
        // r.txt, copied by the first pass, now stands on both sides and stays.
        assertEquals("remote r", read(local, "r.txt"));
        assertEquals("new remote", read(local, "older.txt"));
        assertEquals("local edited", read(remote2, "only-local.txt"));
        assertEquals("local edited", read(local2, "only-local.txt"));

        String xml = Files.readString(dir.resolve("sync.xml"));
        // After both passes the settings file holds neither the password nor an encryption
        // password property.
        assertFalse(xml.contains("pw123") || xml.contains("ncryptionPassword"));
        FileSystemStorageSyncSourceItem[] saved = ((FileSystemStorageSyncEngineInitializer) XMLUtility.decode(xml.getBytes())).getSyncItems();
        assertEquals(remote.getPath(), saved[0].getRemoteFolder());
        assertEquals(local.getPath(), saved[0].getFilePath());
        assertEquals(remote2.getPath(), saved[1].getRemoteFolder());
        // A stored lastRun above zero shows the passes write each item's run time back into the
        // settings.
        assertTrue(saved[1].getLastRun() > 0);
    }

    @Test
    void synchronizeGivesACopyItsSourcesDateAndLeavesTheSourceAsItWas() throws Exception
    {
        long jan2024 = 1704067200000L;
        write(remote, "dated.txt", "dated", jan2024);
        engine(dir, "dates", false, item("synchronize", local, remote)).checkFileSystem();
        // The copy takes the source's modification time, and the source keeps its own.
        assertEquals(jan2024, new File(remote, "dated.txt").lastModified());
        assertEquals(jan2024, new File(local, "dated.txt").lastModified());
    }

    @Test
    void pushAndPullCreatesAndFillsALocalFolderThatIsNotThereYet() throws Exception
    {
        File missing = dir.resolve("missing").toFile();
        // The local folder does not exist before the pass; push and pull creates it and fills it
        // with the remote tree, subfolders included.
        engine(dir, "fill", false, item("push and pull", missing, remote)).checkFileSystem();
        assertEquals("remote r", read(missing, "r.txt"));
        assertEquals("remote x", read(missing, "rsub/x.txt"));
    }

    @Test
    void anItemRunsAgainOnlyOnceItsRunFrequencyHasPassed() throws Exception
    {
        FileSystemStorageSyncSourceItem push = item("push", local, remote);
        // One hour in milliseconds; the second pass follows at once, so the item is skipped and
        // later.txt is not pushed.
        push.setRunFrequency(3600000L);
        FileSystemStorageSyncEngine e = engine(dir, "frequency", false, push);
        e.checkFileSystem();
        assertEquals("local a", read(remote, "a.txt"));

        write(local, "later.txt", "later", 0);
        e.checkFileSystem();
        assertNull(read(remote, "later.txt"));
    }

    @Test
    void aFailingItemIsLoggedAndTheNextOneRunsUnlessItAbortsOnError() throws Exception
    {
        // The pull item has no remote folder and the mirror item has an unknown mode; both fail,
        // but with neither aborting the closing push item still runs, while nothing is pulled.
        FileSystemStorageSyncSourceItem noRemote = item("pull", local, null);
        FileSystemStorageSyncSourceItem unknown = item("mirror", local, remote);
        e2e(noRemote, unknown);
        assertEquals("local a", read(remote, "a.txt"));
        assertNull(read(local, "r.txt"));

        new File(remote, "a.txt").delete();
        // With abortOnError set, the first item's failure ends the pass, so the push item no
        // longer copies a.txt.
        noRemote.setAbortOnError(true);
        e2e(noRemote, unknown);
        assertNull(read(remote, "a.txt"));
    }

    private void e2e(FileSystemStorageSyncSourceItem first, FileSystemStorageSyncSourceItem second) throws Exception
    {
        // Every call rewrites errors.xml, so each run builds the engine from the items as they
        // stand then.
        engine(dir, "errors", false, first, second, item("push", local, remote)).checkFileSystem();
    }

    @Test
    void aProcessRunKeepsItsFlagOutOfTheSettingsAndTheLoopThenRunsOnItsScheduleUntilShutDown() throws Exception
    {
        engine(dir, "loop", false, item("push", local, remote));
        // Runs the engine's main in a separate JVM with -process; it must exit with code 0 after
        // one pass and leave quitAfterProcess out of loop.xml.
        Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
            System.getProperty("java.class.path"), FileSystemStorageSyncEngine.class.getName(), "loop", "-process")
            .directory(dir.toFile()).start();
        assertEquals(0, main.waitFor());
        assertEquals("local a", read(remote, "a.txt"));
        assertFalse(Files.readString(dir.resolve("loop.xml")).contains("quitAfterProcess"));

        FileSystemStorageSyncEngine e = start("loop");
        FileSystemStorageSyncEngineInitializer ini = (FileSystemStorageSyncEngineInitializer) e.getProperties();
        ini.setProcessOnStartup(true);
        // processOnStartup and a 100 ms sleep make the loop run at once and then again soon, so
        // files written later are copied without further calls.
        ini.setSleepTime(100L);
        write(local, "b.txt", "b", 0);
        e.startFileSystemStorageSync(false);
        waitFor(() -> read(remote, "b.txt") != null);

        write(local, "later.txt", "later", 0);
        waitFor(() -> read(remote, "later.txt") != null);
        e.shutDown();
        // shutDown makes the engine unavailable and ends the loop thread cmt within the join
        // timeout.
        assertFalse(e.isAvailable());
        e.cmt.join(10000);
        assertFalse(e.cmt.isAlive());
    }

    @Test
    void theMonitorOfAServiceModeEngineShowsTheFilesItSynced() throws Exception
    {
        FileSystemStorageSyncEngine service = engine(dir, "service", true, item("push", local, remote));
        service.checkFileSystem();
        File work = new File(service.getWorkingDirectory());
        // A service mode engine leaves files ending in _monitor.estmp in its working folder after
        // a pass.
        assertTrue(work.list((d, n) -> n.endsWith("_monitor.estmp")).length > 0);
        // The monitor clears old monitor files only; the other files of the working folder stay.
        for (int i = 0; i < 21; i++)
            write(work, "keep" + i + ".dat", "k", 1000000000000L);

        Path log = dir.resolve("monitor.log");
        Log.initialize(log.toString());
        // A second engine of the same name, not in service mode, watches the same working folder;
        // monitor runs on its own thread until shutDown.
        final FileSystemStorageSyncEngine monitor = engine(dir, "service", false);
        Thread t = new Thread(() ->
        {
            try
            {
                monitor.monitor();
            }
            catch (Exception e)
            {
            }
        });
        t.start();
        // The monitor takes the monitor files away as it reads them, so an empty list shows it has
        // read them.
        waitFor(() -> work.list((d, n) -> n.endsWith("_monitor.estmp")).length == 0);
        // The command writes the files of the recent passes to the log, which the assertion below
        // reads.
        monitor.actionPerformed(new ActionEvent(this, 0, "show last files processed"));
        monitor.shutDown();
        t.join(10000);
        assertTrue(Files.readString(log).contains("a.txt copied to " + new File(remote, "a.txt").getCanonicalPath()));
        assertEquals(21, work.list((d, n) -> n.endsWith(".dat")).length);
    }

    interface Check
    {
        boolean done() throws Exception;
    }

    static void waitFor(Check c) throws Exception
    {
        // Polls every 50 ms and fails the test after 20 seconds if the check never turns true; an
        // exception from the check ends the wait and the test.
        long end = System.currentTimeMillis() + 20000;
        while (!c.done())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
