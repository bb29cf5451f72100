/*
 * Tests the picture finder. FileEngine.findFiles walks folders and reports files whose content
 * matches a MIME type. A worker files found pictures into a year, month, day and folder tree. The
 * tests also cover the about panel and the tree, thumbnails and search buttons of
 * PictureFinderPanel. Pictures are written as noisy PNGs so their size stays above the search's
 * minimum, and the panel tests hand finds in through fileFound, then wait on the event thread with
 * waitFor and invokeAndWait.
 */
package com.brivolor.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.data.StringValue;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;
import com.brivolor.imaging.JAIDecoderUtility;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ES Picture Finder: the file search, the date tree and the selection commands.
 */
class PictureFinderTest
{
    @TempDir
    Path dir;

    /** Writes a noisy PNG, which stays larger than the minimum size. */
    static File picture(File f) throws Exception
    {
        f.getParentFile().mkdirs();
        BufferedImage bi = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        // Seeding with the hash of the file name makes each file's pixels repeatable yet different
        // between names.
        java.util.Random r = new java.util.Random(f.getName().hashCode());
        for (int x = 0; x < 120; x++)
            for (int y = 0; y < 120; y++)
                bi.setRGB(x, y, r.nextInt());
        ImageIO.write(bi, "png", f);
        return f;
    }

    @Test
    void findFilesRecognisesPicturesByContentAndSkipsSmallFilesAndIgnoredFolders() throws Exception
    {
        picture(dir.resolve("a/noext").toFile());
        // The ignore list names this folder in lower case, so the skip ignores case.
        picture(dir.resolve("Temporary Internet Files/cached.png").toFile());
        // Twenty thousand zero bytes under a .jpg name are not a PNG by content.
        Files.write(dir.resolve("a/fake.jpg"), new byte[20000]);
        Files.write(dir.resolve("a/small.png"), Files.readAllBytes(dir.resolve("a/noext")), java.nio.file.StandardOpenOption.CREATE);
        // Without options this write truncates, so small.png ends as only four header bytes: a PNG
        // by content but below the 15000-byte minimum.
        Files.write(dir.resolve("a/small.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        final ArrayList found = new ArrayList();
        FileEngine.findFiles(new String[] { dir.toString() }, new String[] { "image/png" },
            new FileListener[] { (p, f) -> found.add(f) }, new String[] { "temporary internet files" }, 15000);
        assertEquals(1, found.size());
        // Only the file without an extension passes all three rules.
        assertEquals(dir.resolve("a/noext").toString(), found.get(0));
    }

    @Test
    void aVetoOrACancelStopsTheSearchWhichThenDoesNotEndAsCompleted() throws Exception
    {
        for (int i = 0; i < 3; i++)
            picture(dir.resolve("p" + i + ".png").toFile());
        final ArrayList found = new ArrayList();
        // A listener that vetoes stops the walk after the first find, and findFiles then throws
        // instead of returning normally.
        assertThrows(DataResourceException.class, () -> FileEngine.findFiles(new String[] { dir.toString() }, new String[] { "image/png" },
            new FileListener[] { (p, f) ->
        {
            found.add(f);
            throw new VetoException();
        } }, null, 0));
        assertEquals(1, found.size());

        found.clear();
        assertThrows(DataResourceException.class, () -> FileEngine.findFiles(new String[] { dir.toString() }, new String[] { "image/png" },
            new FileListener[] { (p, f) ->
        {
            found.add(f);
            // cancelFind called from inside the listener stops the walk in the same way, after one
            // find.
            FileEngine.cancelFind();
        } }, null, 0));
        assertEquals(1, found.size());
    }

    @Test
    void aFoundFileGetsTheExtensionOfItsImageType() throws Exception
    {
        File f = picture(dir.resolve("IMG0001").toFile());
        // A name without an extension gets the one of the image type read from the file; a name
        // that already has it, in any case, is kept.
        assertEquals("IMG0001.png", JAIDecoderUtility.fixFileExtension(f.getPath(), "IMG0001"));
        assertEquals("photo.PNG", JAIDecoderUtility.fixFileExtension(f.getPath(), "photo.PNG"));
    }

    @Test
    void theWorkerFilesPicturesByYearMonthDayAndFolderWithACount() throws Exception
    {
        File trip = dir.resolve("trip").toFile();
        trip.mkdirs();
        Calendar c = Calendar.getInstance();
        c.set(1999, Calendar.MARCH, 7, 12, 0);
        // The folder's modification time, not the file's, decides the year, month and day nodes
        // checked below.
        trip.setLastModified(c.getTimeInMillis());
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Discovered pictures");
        HashMap dates = new HashMap();
        JLabel status = new JLabel();
        final ArrayList onEventThread = new ArrayList();
        status.addPropertyChangeListener("text", e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
        // Only the root, the tree, the date map and the status label matter here; the other maps
        // start empty.
        PictureFinderPanelThread t = new PictureFinderPanelThread(null, new HashMap(), new HashMap(), new HashMap(), new HashMap(),
            root, new JTree(root), dates, status);
        t.addParentDirectory(trip.getPath());
        // Each file is paired with its parent directory, which is added first.
        t.addFileName(new File(trip, "0.jpg").getPath());
        // The first file is filed by the worker's start, as the panel does, and on the event thread.
        t.start();
        // The status text changes once, and the listener records whether that happened on the
        // event thread.
        waitFor(() -> onEventThread.size() == 1);
        assertEquals(Boolean.TRUE, onEventThread.get(0));
        t.addParentDirectory(trip.getPath());
        t.addFileName(new File(trip, "1.jpg").getPath());
        // Running the worker again on the event thread files the second name under the same folder
        // node, whose label now counts two files.
        SwingUtilities.invokeAndWait(t);
        DefaultMutableTreeNode year = (DefaultMutableTreeNode) root.getChildAt(0);
        DefaultMutableTreeNode month = (DefaultMutableTreeNode) year.getChildAt(0);
        DefaultMutableTreeNode day = (DefaultMutableTreeNode) month.getChildAt(0);
        DefaultMutableTreeNode folder = (DefaultMutableTreeNode) day.getChildAt(0);
        assertEquals("1999", year.getUserObject());
        assertEquals("March", month.getUserObject());
        assertEquals("07", day.getUserObject());
        assertEquals("trip (2 files)", folder.getUserObject().toString());
        // The date map is keyed by the folder node's name and holds the list of files filed under
        // it.
        assertEquals(2, ((ArrayList) dates.get(((StringValue) folder.getUserObject()).getName())).size());
    }

    static JButton button(PictureFinderPanel p, String text)
    {
        // Only the panel's direct children are searched; null when no button has that label.
        for (Component c : p.getComponents())
            if ((c instanceof JButton) && text.equals(((JButton) c).getText()))
                return (JButton) c;
        return null;
    }

    static void waitFor(FileSystemStorageSyncEngineTest.Check c) throws Exception
    {
        // Lets this class pass lambdas to the shared poll of FileSystemStorageSyncEngineTest.
        FileSystemStorageSyncEngineTest.waitFor(c);
    }

    @Test
    void theAboutPanelShowsTheTextUnderGeneralAndTheLicencesUnderCopyrights() throws Exception
    {
        PictureFinderAboutPanel ap = new PictureFinderAboutPanel();
        ap.setText("ES Picture Finder Engine");
        JTabbedPane tabs = (JTabbedPane) ap.getComponent(0);
        assertEquals(1, ap.getComponentCount());
        assertEquals("General", tabs.getTitleAt(0));
        assertEquals("ES Picture Finder Engine", ((JTextArea) tabs.getComponentAt(0)).getText());
        JTabbedPane licences = (JTabbedPane) tabs.getComponentAt(tabs.indexOfTab("Copyrights"));
        assertEquals(2, licences.getTabCount());
        JTextArea jai = (JTextArea) ((JScrollPane) licences.getComponentAt(licences.indexOfTab("JAI"))).getViewport().getView();
        assertTrue(jai.getText().length() > 100);
    }

    @Test
    void selectingAFolderShowsItsThumbnailsAndHidingItRemovesItAndKeepsItHiddenFromLaterFinds() throws Exception
    {
        File trip = picture(dir.resolve("trip/1.png").toFile());
        Calendar c = Calendar.getInstance();
        c.set(1971, Calendar.MAY, 2, 12, 0);
        trip.getParentFile().setLastModified(c.getTimeInMillis());
        final PictureFinderPanel p = new PictureFinderPanel();
        // The search walks the disk meanwhile; the pictures of this test are handed in as it would.
        SwingUtilities.invokeAndWait(() -> p.searchButton.doClick());
        // The find is handed in as the walk would report it, parent folder first.
        p.fileFound(trip.getParent(), trip.getPath());
        // The first leaf at level 4 is the folder node, below year, month and day.
        waitFor(() -> p.root.getChildCount() > 0 && "1971".equals(((DefaultMutableTreeNode) p.root.getChildAt(0)).getUserObject())
            && ((DefaultMutableTreeNode) p.root.getChildAt(0)).getFirstLeaf().getLevel() == 4);
        DefaultMutableTreeNode year = (DefaultMutableTreeNode) p.root.getChildAt(0);
        DefaultMutableTreeNode leaf = year.getFirstLeaf();
        // Selecting the folder leaf loads its thumbnails and enables Hide Pictures.
        SwingUtilities.invokeAndWait(() -> p.tree.setSelectionPath(new TreePath(leaf.getPath())));
        JButton hide = button(p, "Hide Pictures");
        waitFor(() -> hide.isEnabled());
        final JPanel grid = (JPanel) p.thumbnailPanel.thumbnailScrollPane.getViewport().getView();
        // Waits for a single thumbnail label whose icon has been loaded.
        waitFor(() -> grid.getComponentCount() == 1 && ((JLabel) grid.getComponent(0)).getIcon() != null);
        assertEquals("1.png", ((JLabel) grid.getComponent(0)).getText());
        // The thumbnail scroll pane sits directly in the panel.
        assertSame(p.thumbnailPanel.thumbnailScrollPane.getParent(), p);

        SwingUtilities.invokeAndWait(() -> hide.doClick());
        // Hiding removes the whole year branch, since it held only this folder.
        assertNull(year.getParent());

        File second = picture(dir.resolve("trip/2.png").toFile());
        p.fileFound(trip.getParent(), second.getPath());
        // Gives the worker time to file the new find; the empty invokeAndWait then runs after
        // event-thread work queued before it.
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(() -> { });
        for (int i = 0; i < p.root.getChildCount(); i++)
            assertNotEquals("1971", ((DefaultMutableTreeNode) p.root.getChildAt(i)).getUserObject());
        // Pause and cancel the disk walk: it ends without the completion of a finished search, and Search can run again.
        final JButton pause = button(p, "Pause");
        SwingUtilities.invokeAndWait(() ->
        {
            // Pauses and cancels only while the walk still runs, which the Cancel command on the
            // search button shows.
            if ("Cancel".equals(p.searchButton.getActionCommand()))
            {
                pause.doClick();
                p.searchButton.doClick();
            }
        });
        p.searchThread.join(20000);
        assertFalse(p.searchThread.isAlive());
        // After the cancel the pause button reads Pause again, and Search is back and enabled.
        assertEquals("Pause", pause.getText());
        assertEquals("Search", p.searchButton.getActionCommand());
        assertTrue(p.searchButton.isEnabled());

        // A new search files its finds in a fresh tree.
        SwingUtilities.invokeAndWait(() -> p.searchButton.doClick());
        p.fileFound(trip.getParent(), trip.getPath());
        // A single year branch shows the new search started from an empty tree.
        waitFor(() -> p.root.getChildCount() == 1 && ((DefaultMutableTreeNode) p.root.getChildAt(0)).getFirstLeaf().getLevel() == 4);
        // A further click cancels this search so its thread ends before the test does.
        SwingUtilities.invokeAndWait(() -> p.searchButton.doClick());
        p.searchThread.join(20000);
    }
}
