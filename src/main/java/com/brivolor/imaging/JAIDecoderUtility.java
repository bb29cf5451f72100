package com.brivolor.imaging;

import com.brivolor.storage.FileEngine;

import java.io.File;

/**
 * Image file helpers.
 */
public class JAIDecoderUtility
{
    /**
     * @param fullPath The path of the image file.
     * @param shortName The name to fix.
     * @return The name with the extension of the image type the file holds; the name unchanged
     * when the type is unknown or the extension already fits.
     */
    public static String fixFileExtension(String fullPath, String shortName)
    {
        String type = FileEngine.getMimeType(new File(fullPath));
        if (type == null)
            return shortName;
        String[][] exts = { { "image/jpeg", "jpg", "jpeg" }, { "image/png", "png" }, { "image/gif", "gif" },
            { "image/bmp", "bmp" }, { "image/tiff", "tif", "tiff" }, { "image/jpeg2000", "jp2", "j2k" },
            { "image/pnm", "pnm", "pbm", "pgm", "ppm" } };
        int dot = shortName.lastIndexOf('.');
        String ext = (dot < 0) ? "" : shortName.substring(dot + 1);
        for (int i = 0; i < exts.length; i++)
        {
            if (!exts[i][0].equals(type))
                continue;
            for (int j = 1; j < exts[i].length; j++)
            {
                if (exts[i][j].equalsIgnoreCase(ext))
                    return shortName;
            }
            return shortName + "." + exts[i][1];
        }
        return shortName;
    }
}
