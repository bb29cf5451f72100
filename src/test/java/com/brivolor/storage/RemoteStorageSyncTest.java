/*
 * Runs the file system sync engine end to end against RemoteStorageEngine, whose store lives in
 * the JUnit temporary folder, and checks each sync mode by reading back both the remote store and
 * the local files. Before each test a fresh remote engine name is taken from a static counter, its
 * settings are written as XML into the XML directory, and a docs tree holding a.txt and sub/s.txt
 * is created. item builds a source item aimed at that engine, and run starts a sync engine built
 * by the shared helpers of FileSystemStorageSyncEngineTest. remoteFile and remoteText look files
 * up by remote folder path. Each run name gives the folder under dir where that sync engine keeps
 * its state, such as ids.essync, so reusing a name continues from the earlier run.
 */
package com.brivolor.storage;

import static com.brivolor.storage.FileSystemStorageSyncEngineTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.hierarchy.HierarchyObject;
import com.brivolor.io.xml.XMLUtility;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ES File Sync against the remote storage engine stand-in, which keeps its store in a temporary folder.
 */
class RemoteStorageSyncTest
{
    /**
     * JUnit gives each test a new directory, which holds the settings files, the remote store, the
     * local trees and each sync engine's state.
     */
    @TempDir
    Path dir;
    File docs;
    /**
     * Static and only ever incremented, so each test's remote engine (remote1, remote2, …) has a
     * name no earlier test registered, and remote() finds this test's engine.
     */
    static int engines = 0;
    String remoteName;

    @BeforeEach
    void store() throws Exception
    {
        // The remote engine's settings file is written into this same directory a few lines below.
        XMLEngine.setXMLDirectory(dir.toString());
        remoteName = "remote" + (++engines);
        RemoteStorageEngineInitializer ri = new RemoteStorageEngineInitializer(remoteName);
        ri.setStoreDirectory(dir.resolve("store").toString());
        // The sync items name this file (remoteName.xml) as their remote storage engine, and its
        // store directory points at dir/store.
        Files.writeString(dir.resolve(remoteName + ".xml"), XMLUtility.encode(ri));
        docs = dir.resolve("docs").toFile();
        // Every test starts from docs holding a.txt with "a" and sub/s.txt with "s".
        write(docs, "a.txt", "a", 0);
        write(docs, "sub/s.txt", "s", 0);
    }

    /**
     * Builds a source item in the given mode for a local file or folder, aimed at a remote folder
     * path of this test's remote engine.
     */
    FileSystemStorageSyncSourceItem item(String mode, File local, String remoteFolder)
    {
        FileSystemStorageSyncSourceItem i = new FileSystemStorageSyncSourceItem();
        i.setMode(mode);
        i.setFilePath(local.getPath());
        i.setRemoteFolder(remoteFolder);
        i.setRemoteStorageEngineName(remoteName + ".xml");
        return i;
    }

    /**
     * Runs one sync with the given items; the name chooses the folder under dir where the engine
     * keeps its state between runs.
     */
    void run(String name, FileSystemStorageSyncSourceItem... items) throws Exception
    {
        engine(dir, name, false, items).startFileSystemStorageSync(true, false);
    }

    /**
     * Looked up by name on each call rather than kept in a field.
     */
    RemoteStorageEngine remote()
    {
        return (RemoteStorageEngine) EngineRegistry.getEngine(remoteName);
    }

    /** @return the remote file in the folder at the path under the root folder, or null. */
    HierarchyObject remoteFile(String folder, String name) throws Exception
    {
        // getRemoteFolder throws for a missing path, and only that message is turned into null;
        // any other failure breaks the assertion.
        try
        {
            HierarchyFolder f = remote().getRemoteFolder(folder);
            return remote().getRemoteMostRecentFileChildByName(f.getId().toString(), name);
        }
        catch (com.brivolor.exception.DataResourceException dre)
        {
            assertTrue(dre.getMessage().contains("is not a folder or cannot be found."));
            return null;
        }
    }

    String remoteText(String folder, String name) throws Exception
    {
        HierarchyObject ho = remoteFile(folder, name);
        if (ho == null)
            return null;
        // Every call downloads into the same temporary file, overwriting the previous content.
        File t = dir.resolve("download.tmp").toFile();
        remote().getRemoteFileBytesInPieces(t, ho.getId().toString());
        return Files.readString(t.toPath());
    }

    @Test
    void pushPutsTheTreeUnderTheRemoteFolderAndASecondPassTransfersNothing() throws Exception
    {
        // Pushing docs to "/" creates /docs under the root folder, named after the local folder,
        // with sub beneath it.
        run("push", item("push", docs, "/"));
        assertEquals("a", remoteText("/docs", "a.txt"));
        assertEquals("s", remoteText("/docs/sub", "s.txt"));
        long uploaded = remote().getRemoteFileLastModifiedDate(remoteFile("/docs", "a.txt").getId().toString()).getValue().getTime();

        // The pause gives any second upload a later store time, so an unchanged time on a.txt
        // shows the second push skipped it.
        Thread.sleep(20);
        run("push", item("push", docs, "/"));
        assertEquals(uploaded, remote().getRemoteFileLastModifiedDate(remoteFile("/docs", "a.txt").getId().toString()).getValue().getTime());
        assertEquals(1, remote().getRemoteFolderChildren(remote().getRemoteFolder("/docs").getId().toString()).length - 1);
        // The push keeps its ids file in the folder of its run name under dir.
        assertTrue(new File(dir.toFile(), "push/ids.essync").exists());

        // With the remote data check, a file new in a sub-folder goes up though nothing else changed.
        FileSystemStorageSyncSourceItem check = item("push", docs, "/");
        check.setPushUsingRemoteDataCheck(true);
        write(docs, "sub/t.txt", "t", 0);
        run("push", check);
        assertEquals("t", remoteText("/docs/sub", "t.txt"));
    }

    @Test
    void pullFillsAnEmptyFolderFromTheRemoteFolder() throws Exception
    {
        run("push", item("push", docs, "/"));
        File copy = dir.resolve("copy").toFile();
        // Pulling /docs into an empty copy folder fills copy itself, not copy/docs.
        run("pull", item("pull", copy, "/docs"));
        assertEquals("a", read(copy, "a.txt"));
        assertEquals("s", read(copy, "sub/s.txt"));

        // Without new files, a pull still takes the updates of the files it has.
        write(docs, "a.txt", "a2", System.currentTimeMillis() + 60000);
        write(docs, "b.txt", "b", 0);
        run("push", item("push", docs, "/"));
        FileSystemStorageSyncSourceItem updates = item("pull", copy, "/docs");
        // With pulling new files switched off, only files already in copy are updated: the newer
        // a.txt, dated a minute ahead, comes down and b.txt does not.
        updates.setPullNew(false);
        run("pull", updates);
        assertEquals("a2", read(copy, "a.txt"));
        assertNull(read(copy, "b.txt"));
    }

    @Test
    void smartPullTakesWhatChangedSinceItsLastRunAndPushAndPullGoBothWays() throws Exception
    {
        File other = dir.resolve("other").toFile();
        write(other, "o.txt", "o", 0);
        // Two items run in one pass: docs goes both ways, and other is pushed and smart pulled,
        // both under the root folder.
        run("both", item("push and pull", docs, "/"), item("push and smart pull", other, "/"));
        assertEquals("o", remoteText("/other", "o.txt"));

        // Like a push, a smart pull matches the local folder with the remote one of its name.
        File copy = dir.resolve("copy/docs").toFile();
        // The local folder is copy/docs, so it matches /docs, though the item names "/" as its
        // remote folder.
        run("smart", item("smart pull", copy, "/"));
        assertEquals("a", read(copy, "a.txt"));
        assertEquals("s", read(copy, "sub/s.txt"));

        // The next start reads its last smart pull date from smart.xml and takes an edit since then.
        write(docs, "b.txt", "b", 0);
        write(docs, "a.txt", "a edited", 0);
        // docs is pushed first, so the edit and the new b.txt are on the server before the smart
        // pull runs.
        run("both", item("push and pull", docs, "/"));
        start("smart").startFileSystemStorageSync(true, false);
        assertEquals("b", read(copy, "b.txt"));
        assertEquals("a edited", read(copy, "a.txt"));
    }

    @Test
    void synchronizeCarriesAnEditAndADeletionAcross() throws Exception
    {
        run("push", item("push", docs, "/"));
        File copy = dir.resolve("copy").toFile();
        run("pull", item("pull", copy, "/docs"));

        FileSystemStorageSyncSourceItem fromLocal = item("synchronize", docs, "/");
        // With the local side leading, the edit is uploaded and the locally deleted s.txt is
        // removed on the server.
        fromLocal.setSynchronizeUsingLocal(true);
        write(docs, "a.txt", "a edited", 0);
        new File(docs, "sub/s.txt").delete();
        // After this, sub holds no file, only the folder deep, which is the case the next check
        // covers.
        write(docs, "sub/deep/d.txt", "d", 0);
        run("local", fromLocal);
        assertEquals("a edited", remoteText("/docs", "a.txt"));
        assertNull(remoteFile("/docs/sub", "s.txt"));
        // A folder that holds only a folder is synchronized, not deleted on the server.
        assertEquals("d", remoteText("/docs/sub/deep", "d.txt"));

        // Without sub-directories, the remote folders are left alone and nothing fails.
        Path log = dir.resolve("logs/flat.log");
        // A separate log file for this run lets the assertion below read only its messages.
        com.brivolor.io.Log.initialize(log.toString());
        fromLocal.setUseSubDirectories(false);
        run("flat", fromLocal);
        assertEquals("d", remoteText("/docs/sub/deep", "d.txt"));
        assertFalse(Files.readString(log).contains("An error occurred"));
        new File(docs, "sub/deep/d.txt").delete();
        new File(docs, "sub/deep").delete();

        // Synchronizing copy without the local flag brings the server's state down: the edited
        // a.txt arrives and s.txt is removed.
        run("remote", item("synchronize", copy, "/"));
        assertEquals("a edited", read(copy, "a.txt"));
        assertNull(read(copy, "sub/s.txt"));
    }

    @Test
    void aSingleFileIsPushedIntoItsFolderAndPulledBackWhenTheRemoteOneIsNewer() throws Exception
    {
        File a = new File(docs, "a.txt");
        // A single pushed file lands directly in the remote folder named, here the root folder,
        // not in a folder named after its local parent.
        run("file", item("push", a, "/"));
        assertEquals("a", remoteText("/", "a.txt"));

        File other = dir.resolve("other/a.txt").toFile();
        // The stale copy is dated long before the upload, so the remote a.txt is newer and the
        // pull replaces it.
        write(other.getParentFile(), "a.txt", "stale", 1000000000000L);
        run("pullfile", item("pull", other, "/"));
        assertEquals("a", read(other.getParentFile(), "a.txt"));

        write(docs, "a.txt", "a2", 0);
        FileSystemStorageSyncSourceItem sync = item("synchronize", a, "/");
        // The local file leads, so its new content "a2" replaces the remote a.txt.
        sync.setSynchronizeUsingLocal(true);
        run("syncfile", sync);
        assertEquals("a2", remoteText("/", "a.txt"));

        // A new single file goes into the remote folder that is there, not into a second one of its name.
        run("push", item("push", docs, "/"));
        // The id of the existing /docs folder, used to check that the new file went into it.
        String docsId = remote().getRemoteFolder("/docs").getId().toString();
        write(docs, "new.txt", "n", 0);
        FileSystemStorageSyncSourceItem single = item("synchronize", new File(docs, "new.txt"), "/docs");
        single.setSynchronizeUsingLocal(true);
        run("syncnew", single);
        assertNotNull(remote().getRemoteMostRecentFileChildByName(docsId, "new.txt"));
    }

    @Test
    void aMovedFileIsRecognisedByItsSumAndEncryptedContentGetsItsExtension() throws Exception
    {
        // The push is expected to recognise this content as encrypted and to store it under
        // secret.doc.esenc.
        byte[] encrypted = "ESENC1 not really encrypted".getBytes();
        Files.write(new File(docs, "secret.doc").toPath(), encrypted);
        run("push", item("push", docs, "/"));
        assertNotNull(remoteFile("/docs", "secret.doc.esenc"));

        File moved = new File(docs, "sub/moved.txt");
        Files.move(new File(docs, "a.txt").toPath(), moved.toPath());
        FileSystemStorageSyncSourceItem dup = item("push", docs, "/");
        // With duplicate detection, moved.txt has the same sum as the a.txt already stored, so no
        // new remote file is created for it.
        dup.setDuplicateDetection(true);
        run("push", dup);
        assertNull(remoteFile("/docs/sub", "moved.txt"));

        File copy = dir.resolve("copy").toFile();
        FileSystemStorageSyncSourceItem pull = item("pull", copy, "/docs");
        // Keeps the .esenc name on the local copy, and the bytes must come back unchanged.
        pull.setAddEncryptExtension(true);
        run("pull", pull);
        assertArrayEquals(encrypted, Files.readAllBytes(new File(copy, "secret.doc.esenc").toPath()));
    }

    @Test
    void theIdsFileKeepsOneIdPerFileAndItsNamesAsTheyAre() throws Exception
    {
        // The & in the name is a character that XML escapes, so this checks that the ids file
        // gives the name back exactly once it is decoded.
        write(docs, "a&b.txt", "ab", 0);
        run("ids", item("push", docs, "/"));
        // The remote file is gone, so the edit is uploaded as a new file under a new id.
        remote().deleteRemoteObject(remoteFile("/docs", "a.txt").getId().toString());
        // Dating a.txt a minute ahead makes it count as changed since the first push.
        write(docs, "a.txt", "a edited", System.currentTimeMillis() + 60000);
        run("ids", item("push", docs, "/"));
        assertEquals("a edited", remoteText("/docs", "a.txt"));

        // ids.essync is an XML-encoded SyncItem array, and the file names inside it are encoded
        // again, which is why decodeString is needed.
        SyncItem[] entries = (SyncItem[]) XMLUtility.decode(Files.readAllBytes(dir.resolve("ids/ids.essync")));
        java.util.HashSet names = new java.util.HashSet();
        java.util.HashSet aIds = new java.util.HashSet();
        for (SyncItem si : entries)
        {
            String name = XMLUtility.decodeString(si.getFileName());
            names.add(name);
            // Every id recorded for a.txt is collected; a single id means the stale entry was
            // replaced rather than kept beside the new one.
            if (name.equals(new File(docs, "a.txt").getCanonicalPath()))
                aIds.add(si.getId());
        }
        assertTrue(names.contains(new File(docs, "a&b.txt").getCanonicalPath()));
        assertEquals(1, aIds.size());
    }

    @Test
    void theLogFilesAreUploadedToTheRemoteLogFolderAfterTheItem() throws Exception
    {
        com.brivolor.io.Log.initialize(dir.resolve("logs/upload.log").toString());
        com.brivolor.engine.Engine.log("a line to upload");
        FileSystemStorageSyncSourceItem push = item("push", docs, "/");
        // The current log file is uploaded to the root folder once the item is done, under its
        // local name upload.log.
        push.setRemoteLogFolder("/");
        run("upload", push);
        assertNotNull(remoteFile("/", "upload.log"));
    }

    @Test
    void aMissingRemoteFolderIsReportedAndTheNextItemRuns() throws Exception
    {
        Path log = dir.resolve("logs/missing.log");
        com.brivolor.io.Log.initialize(log.toString());
        File copy = dir.resolve("copy").toFile();
        // The pull of the missing folder runs first, and the push after it must still run, with
        // the error only logged.
        run("missing", item("pull", copy, "/nowhere"), item("push", docs, "/"));
        assertTrue(Files.readString(dir.resolve("logs/missing.log")).contains("'/nowhere' is not a folder or cannot be found."));
        assertEquals("a", remoteText("/docs", "a.txt"));
    }

    @Test
    void refreshingLocalDatesFromTheServerTakesTheRemoteTimesOnceInsteadOfTransferring() throws Exception
    {
        run("push", item("push", docs, "/"));
        File a = new File(docs, "a.txt");
        long remoteTime = remote().getRemoteFileLastModifiedDate(remoteFile("/docs", "a.txt").getId().toString()).getValue().getTime();
        write(docs, "a.txt", "changed", 0);
        // a.txt now has different content and a time a minute newer than the server's, which a
        // normal push would upload.
        a.setLastModified(remoteTime + 60000);

        FileSystemStorageSyncSourceItem refresh = item("push", docs, "/");
        // With dates refreshed from the server, a.txt takes the remote time and is not
        // transferred, so the server keeps "a".
        refresh.setRefreshLocalDatesFromServer(true);
        FileSystemStorageSyncEngine e = engine(dir, "refresh", false, refresh);
        e.startFileSystemStorageSync(true, false);
        assertEquals(remoteTime, a.lastModified());
        assertEquals("a", remoteText("/docs", "a.txt"));
        // The setting is switched off on the engine's item after the run, so the refresh happens
        // only once.
        assertFalse(((FileSystemStorageSyncEngineInitializer) e.getProperties()).getSyncItems()[0].getRefreshLocalDatesFromServer());
    }
}
