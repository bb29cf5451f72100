package com.brivolor.storage;

import static org.junit.jupiter.api.Assertions.*;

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
        assertTrue(new File(dir.toFile(), "capture.xml").exists());
        first.setProcessString("ready");
        first.saveProperties();

        FileSystemCaptureEngine second = new FileSystemCaptureEngine("capture");
        assertEquals("ready", second.getProcessString());
    }
}
