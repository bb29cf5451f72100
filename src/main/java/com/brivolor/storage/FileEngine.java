package com.brivolor.storage;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.VetoException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Searches directories for files of given types, recognised by their content.
 */
public class FileEngine
{
    private static volatile boolean cancelled = false;

    /**
     * Stops a running findFiles.
     */
    public static void cancelFind()
    {
        cancelled = true;
    }

    /**
     * Walks the directories, without following symbolic links, and tells the listeners of each
     * file of one of the types, with its directory and its full path. Stops when cancelFind is
     * called or a listener vetoes.
     * @param directories The directories to walk.
     * @param mimeTypes The types, such as "image/jpeg".
     * @param listeners Told of each file found.
     * @param directoriesToIgnore Names of directories that are not entered, compared ignoring case.
     * @param minimumFileSize Smaller files are skipped.
     * @throws DataResourceException if a listener fails, or when the search was cancelled or vetoed,
     * so that it does not end like a completed one.
     */
    public static void findFiles(String[] directories, final String[] mimeTypes, final FileListener[] listeners,
        final String[] directoriesToIgnore, final int minimumFileSize) throws DataResourceException
    {
        cancelled = false;
        final DataResourceException[] failure = new DataResourceException[1];
        for (int d = 0; (d < directories.length) && !cancelled; d++)
        {
            try
            {
                Files.walkFileTree(Paths.get(directories[d]), new SimpleFileVisitor<Path>()
                {
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    {
                        if (cancelled)
                            return FileVisitResult.TERMINATE;
                        Path n = dir.getFileName();
                        for (int i = 0; (n != null) && (directoriesToIgnore != null) && (i < directoriesToIgnore.length); i++)
                        {
                            if (n.toString().equalsIgnoreCase(directoriesToIgnore[i]))
                                return FileVisitResult.SKIP_SUBTREE;
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    {
                        if (cancelled)
                            return FileVisitResult.TERMINATE;
                        if (!attrs.isRegularFile() || (attrs.size() < minimumFileSize) || !isType(file.toFile(), mimeTypes))
                            return FileVisitResult.CONTINUE;
                        try
                        {
                            for (int i = 0; i < listeners.length; i++)
                                listeners[i].fileFound(file.getParent().toString(), file.toString());
                        }
                        catch (VetoException ve)
                        {
                            cancelled = true;
                            return FileVisitResult.TERMINATE;
                        }
                        catch (DataResourceException dre)
                        {
                            failure[0] = dre;
                            return FileVisitResult.TERMINATE;
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    public FileVisitResult visitFileFailed(Path file, IOException exc)
                    {
                        return FileVisitResult.CONTINUE;
                    }

                    public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                    {
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
            catch (IOException ioe)
            {
                // A root that cannot be walked is skipped.
            }
            if (failure[0] != null)
                throw failure[0];
        }
        if (cancelled)
            throw new DataResourceException("The search was cancelled.");
    }

    private static boolean isType(File file, String[] mimeTypes)
    {
        String type = getMimeType(file);
        for (int i = 0; (type != null) && (i < mimeTypes.length); i++)
        {
            if (type.equalsIgnoreCase(mimeTypes[i]))
                return true;
        }
        return false;
    }

    /**
     * @return The image type of the file by its first bytes, such as "image/png", or null.
     */
    public static String getMimeType(File file)
    {
        byte[] b;
        try
        {
            InputStream in = Files.newInputStream(file.toPath());
            try
            {
                b = in.readNBytes(12);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException ioe)
        {
            return null;
        }
        String s = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (s.startsWith("\u00ff\u00d8\u00ff"))
            return "image/jpeg";
        if (s.startsWith("\u0089PNG"))
            return "image/png";
        if (s.startsWith("GIF8"))
            return "image/gif";
        if (s.startsWith("BM"))
            return "image/bmp";
        if (s.startsWith("II*\0") || s.startsWith("MM\0*"))
            return "image/tiff";
        if (s.startsWith("\0\0\0\u000cjP  ") || s.startsWith("\u00ffO\u00ffQ"))
            return "image/jpeg2000";
        if ((s.length() > 2) && s.matches("(?s)P[1-6]\\s.*"))
            return "image/pnm";
        return null;
    }
}
