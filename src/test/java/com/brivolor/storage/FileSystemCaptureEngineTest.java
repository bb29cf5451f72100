/*
 * Tests FileSystemCaptureEngine, which scans a folder of job subfolders and hands a ready one to a
 * PrinterDriverEngine registered under the capture engine name. Settings are kept in an XML file
 * named after the engine in the temporary folder. watcher builds an engine under a unique name,
 * and drop creates a job folder holding one page and an optional index file. Each test then runs
 * checkFileSystem for one scan and looks the printer engine up in EngineRegistry.
 */
package com.brivolor.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemCaptureEngineTest
{
    @TempDir
    Path dir;

    @BeforeEach
    void xmlDirectory()
    {
        XMLEngine.setXMLDirectory(dir.toString());
    }

    @Test
    void settingsAreSavedAsXmlAndReadBackByTheNextEngineOfThatName() throws Exception
    {
        FileSystemCaptureEngine first = new FileSystemCaptureEngine("capture");
        // The constructor writes the settings file at once, before any save; saveProperties then
        // stores the changed process string, which the second engine of the same name reads back.
        assertTrue(new File(dir.toFile(), "capture.xml").exists());
        first.setProcessString("ready");
        first.saveProperties();

        FileSystemCaptureEngine second = new FileSystemCaptureEngine("capture");
        assertEquals("ready", second.getProcessString());
    }

    /**
     * Gives each watcher its own engine and printer name, so a registry entry left by one test is
     * not found by another.
     */
    static int engines = 0;

    /** @return a capture engine watching the folder "index" of the temporary directory. */
    FileSystemCaptureEngine watcher(boolean ignoreIndex) throws Exception
    {
        FileSystemCaptureEngine e = new FileSystemCaptureEngine("watcher" + (++engines));
        FileSystemCaptureEngineInitializer ini = (FileSystemCaptureEngineInitializer) e.getProperties();
        // With the index ignored, a job folder is taken as soon as it holds a file; otherwise its
        // es_capture_engine.dat decides.
        ini.setIgnoreDocumentIndexFile(ignoreIndex);
        e.setDocumentIndexFilePath(dir.resolve("index").toString());
        e.setCaptureEngineName("printer" + engines);
        return e;
    }

    void drop(String folder, String indexText) throws Exception
    {
        Path f = Files.createDirectories(dir.resolve("index").resolve(folder));
        Files.writeString(f.resolve("page1.tif"), "page");
        if (indexText != null)
            Files.writeString(f.resolve("es_capture_engine.dat"), indexText);
    }

    @Test
    void aReadyFolderStartsThePrinterDriverEngineAndTheNextScanRestartsIt() throws Exception
    {
        FileSystemCaptureEngine e = watcher(false);
        // The index text PROCESS is accepted under the watcher's settings, while process followed
        // by a line break in the next test is not.
        drop("job", "PROCESS");
        e.checkFileSystem();
        PrinterDriverEngine p = (PrinterDriverEngine) EngineRegistry.getEngine(e.getCaptureEngineName());
        assertEquals(1, p.getStarts());
        // The captured list holds the canonical path of each page of the job folder.
        assertArrayEquals(new String[] { dir.resolve("index/job/page1.tif").toFile().getCanonicalPath() }, p.getCaptured());
        // A second scan reuses the registered printer engine rather than registering a new one,
        // and starts it once more, so the count rises from one to two.
        e.checkFileSystem();
        assertSame(p, EngineRegistry.getEngine(e.getCaptureEngineName()));
        assertEquals(2, p.getStarts());
    }

    @Test
    void aFolderIsNotCapturedWithoutItsIndexFileOrWithAnotherProcessString() throws Exception
    {
        FileSystemCaptureEngine e = watcher(false);
        drop("noindex", null);
        drop("other", "process\n");
        e.checkFileSystem();
        assertNull(EngineRegistry.getEngine(e.getCaptureEngineName()));
    }

    @Test
    void withTheIndexIgnoredAnyFolderWithAFileIsCaptured() throws Exception
    {
        FileSystemCaptureEngine e = watcher(true);
        Files.createDirectories(dir.resolve("index/empty"));
        e.checkFileSystem();
        // An empty job folder is not captured even with the index ignored; the folder with one
        // page below is.
        assertNull(EngineRegistry.getEngine(e.getCaptureEngineName()));
        drop("noindex", null);
        e.checkFileSystem();
        assertTrue(EngineRegistry.getEngine(e.getCaptureEngineName()) instanceof PrinterDriverEngine);
    }

    @Test
    void theTempPathFallsBackToTheTempDirectory() throws Exception
    {
        FileSystemCaptureEngine e = watcher(true);
        e.setDocumentIndexFilePath("%TEMP%");
        // The %TEMP% setting resolves to the JVM temporary directory plus an es_capture_engine
        // subfolder.
        assertEquals(System.getProperty("java.io.tmpdir") + File.separator + "es_capture_engine", e.getDocumentIndexDirectory());
    }
}
