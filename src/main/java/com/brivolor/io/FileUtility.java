package com.brivolor.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File system helpers.
 */
public class FileUtility
{
    /*Path of the external program used to copy files that are open; null when none.*/
    private static String openFileCopyAppPath = null;

    /**
     * Copies one file, replacing the destination.
     * @param source The file to copy.
     * @param dest The file to write.
     * @throws IOException if the copy fails.
     */
    public static void copy(File source, File dest) throws IOException
    {
        Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copy(String source, String dest) throws IOException
    {
        copy(new File(source), new File(dest));
    }

    /**
     * Copies the files of a directory into another directory, creating it when needed.
     * @param source The directory whose content is copied.
     * @param destDirectory The directory that receives the content.
     * @param recursive true to copy subdirectories too.
     * @param overwrite true to replace files that already exist.
     * @return The number of files copied.
     * @throws IOException if a copy fails.
     */
    public static int copyDirectoryReturnCount(File source, String destDirectory, boolean recursive, boolean overwrite) throws IOException
    {
        File dest = new File(destDirectory);
        createDirectory(dest);
        int count = 0;
        File[] fs = source.listFiles();
        if (fs == null)
            return 0;
        for (int i = 0; i < fs.length; i++)
        {
            File out = new File(dest, fs[i].getName());
            if (fs[i].isDirectory())
            {
                if (recursive)
                    count += copyDirectoryReturnCount(fs[i], out.getPath(), recursive, overwrite);
            }
            else if (overwrite || !out.exists())
            {
                copy(fs[i], out);
                out.setLastModified(fs[i].lastModified());
                count++;
            }
        }
        return count;
    }

    /**
     * Creates a directory and its parents.
     * @throws IOException if the directory cannot be created.
     */
    public static void createDirectory(File directory) throws IOException
    {
        Files.createDirectories(directory.toPath());
    }

    public static void delete(File file) throws IOException
    {
        Files.deleteIfExists(file.toPath());
    }

    /**
     * Deletes a file, or a directory with its files.
     * @param file The file or directory.
     * @param recursive true to delete the subdirectories of a directory too; a directory that
     * keeps a subdirectory cannot be deleted.
     * @param onlyContent true to keep the directory itself and delete only its content.
     * @throws IOException if something cannot be deleted.
     */
    public static void delete(File file, boolean recursive, boolean onlyContent) throws IOException
    {
        File[] fs = file.listFiles();
        for (int i = 0; (fs != null) && (i < fs.length); i++)
        {
            if (!fs[i].isDirectory())
                delete(fs[i]);
            else if (recursive)
                delete(fs[i], true, false);
        }
        if (!onlyContent || !file.isDirectory())
            delete(file);
    }

    public static void delete(String file) throws IOException
    {
        delete(new File(file));
    }

    public static void delete(String file, boolean recursive, boolean onlyContent) throws IOException
    {
        delete(new File(file), recursive, onlyContent);
    }

    public static boolean exists(String file)
    {
        return (file != null) && new File(file).exists();
    }

    /**
     * @return The subdirectories of a directory, sorted by name; null if it does not exist.
     * @throws IOException if the directory cannot be listed.
     */
    public static File[] getDirectories(File directory) throws IOException
    {
        return list(directory, true, false);
    }

    /**
     * @param sortByDate true to sort by the last modified date instead of the name.
     */
    public static File[] getDirectories(File directory, boolean sortByDate) throws IOException
    {
        return list(directory, true, sortByDate);
    }

    /**
     * @return The files (not the directories) of a directory, sorted by name; null if it does not exist.
     * @throws IOException if the directory cannot be listed.
     */
    public static File[] getFiles(File directory) throws IOException
    {
        return list(directory, false, false);
    }

    /**
     * @param mode 1 sorts the files by their last modified date, oldest first; any other value by name.
     */
    public static File[] getFiles(File directory, byte mode) throws IOException
    {
        return list(directory, false, mode == 1);
    }

    public static File[] getFiles(String directory) throws IOException
    {
        return getFiles(new File(directory));
    }

    public static File[] getFiles(String directory, byte mode) throws IOException
    {
        return getFiles(new File(directory), mode);
    }

    private static File[] list(File directory, boolean directories, boolean sortByDate) throws IOException
    {
        File[] fs = directory.listFiles();
        if (fs == null && !directory.exists())
            return null;
        if (fs == null)
            throw new IOException("'" + directory + "' is not a directory or cannot be read.");
        ArrayList al = new ArrayList();
        for (int i = 0; i < fs.length; i++)
        {
            if (fs[i].isDirectory() == directories)
                al.add(fs[i]);
        }
        File[] res = (File[]) al.toArray(new File[al.size()]);
        Arrays.sort(res);
        if (sortByDate)
            Arrays.sort(res, new Comparator()
            {
                public int compare(Object a, Object b)
                {
                    return Long.compare(((File) a).lastModified(), ((File) b).lastModified());
                }
            });
        return res;
    }

    /**
     * Replaces the characters that are not allowed in a file name with '_'.
     */
    public static String getSafeFileName(String name)
    {
        if (name == null)
            return null;
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }

    /**
     * @return The extension of the file without the dot, or null when it has none.
     */
    public static String getSuffix(File file)
    {
        String n = file.getName();
        int i = n.lastIndexOf('.');
        if ((i < 0) || (i == n.length() - 1))
            return null;
        return n.substring(i + 1);
    }

    public static String getTempDirectory()
    {
        return System.getProperty("java.io.tmpdir");
    }

    public static String getWorkingDirectory()
    {
        return System.getProperty("user.dir");
    }

    /**
     * Moves a file.
     * @param overwrite true to replace an existing destination.
     */
    public static void move(File source, File dest, boolean overwrite) throws IOException
    {
        if (overwrite)
            Files.move(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        else
            Files.move(source.toPath(), dest.toPath());
    }

    public static byte[] read(File file) throws IOException
    {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * @return At most the first length bytes of the file.
     */
    public static byte[] read(File file, long length) throws IOException
    {
        java.io.InputStream in = new java.io.FileInputStream(file);
        try
        {
            return in.readNBytes((int) length);
        }
        finally
        {
            in.close();
        }
    }

    public static byte[] read(String file) throws IOException
    {
        return read(new File(file));
    }

    /**
     * Sets the program used to copy files that another program holds open.
     */
    public static void setOpenFileCopyAppPath(String value)
    {
        openFileCopyAppPath = value;
    }

    public static void write(File file, byte[] bytes) throws IOException
    {
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        try
        {
            out.write(bytes);
        }
        finally
        {
            out.close();
        }
    }

    public static void write(String file, byte[] bytes) throws IOException
    {
        write(new File(file), bytes);
    }
}
