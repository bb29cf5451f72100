/*
 * Works on real processes on this machine. It starts a copy of the system sleep program under a
 * name of its own, checks that ProcessDependency sees it and that ProcessDirectKillObject ends it
 * after waiting. It also checks that ProgramMonitorEventObject equality follows its events in
 * order. The copy comes from /bin/sleep or /usr/bin/sleep.
 */
package com.brivolor.process;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The process objects on this machine's processes.
 */
class ProcessTest
{
    @TempDir
    Path dir;

    @Test
    void theKillObjectEndsTheNamedProcessesAfterItsWait() throws Exception
    {
        // A copy of sleep under a name of its own, so no other process is touched.
        Path exe = dir.resolve("brivolorsleep");
        Files.copy(Paths.get(new File("/bin/sleep").exists() ? "/bin/sleep" : "/usr/bin/sleep"), exe);
        exe.toFile().setExecutable(true);
        Process sleep = new ProcessBuilder(exe.toString(), "300").start();
        ProcessDependency dependency = new ProcessDependency();
        // The test expects this name, in other letter case and with .exe, to match the running
        // brivolorsleep.
        dependency.setDependencyProcess("BrivolorSleep.exe");
        assertTrue(dependency.getDependencyProcessExists());

        ProcessDirectKillObject kill = new ProcessDirectKillObject();
        // The null and empty names sit beside the real one, and the test expects them not to stop
        // the kill.
        kill.setProcesses(new String[] { null, "", "brivolorsleep" });
        kill.setTimeToWait(300);
        long start = System.currentTimeMillis();
        kill.executeEvent();
        // The object must have waited at least the 300 given before killing, as measured in
        // milliseconds here.
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertTrue(sleep.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
        // After the kill the same dependency no longer finds the process.
        assertFalse(dependency.getDependencyProcessExists());
    }

    @Test
    void anAbsentOrEmptyDependencyDoesNotExist()
    {
        ProcessDependency dependency = new ProcessDependency();
        assertFalse(dependency.getDependencyProcessExists());
        dependency.setDependencyProcess("no-such-process-brivolor");
        assertFalse(dependency.getDependencyProcessExists());
    }

    @Test
    void monitorObjectsAreEqualWhenTheirEventsAreEqualInOrder()
    {
        ProcessDirectKillObject k = new ProcessDirectKillObject();
        ProgramMonitorEventObject a = new ProgramMonitorEventObject();
        ProgramMonitorEventObject b = new ProgramMonitorEventObject();
        assertEquals(a, b);
        a.setProgramEvents(new ProcessDirectEventObject[] { k, null });
        assertNotEquals(a, b);
        b.setProgramEvents(new ProcessDirectEventObject[] { k, null });
        assertEquals(a, b);
        // The same events in another order make the objects unequal; null entries are allowed and
        // compared too.
        b.setProgramEvents(new ProcessDirectEventObject[] { null, k });
        assertNotEquals(a, b);
        assertNotEquals(a, "events");
    }
}
