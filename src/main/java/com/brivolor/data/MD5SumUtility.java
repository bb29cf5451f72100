package com.brivolor.data;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 sums.
 */
public class MD5SumUtility
{
    /** Reads the stream to its end and returns its MD5 sum.
     * @param in The stream.
     * @return The sum as 32 lowercase hexadecimal digits.
     * @throws IOException if the stream cannot be read.
     */
    public static String getSum(InputStream in) throws IOException
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0)
                md.update(buf, 0, n);
            StringBuffer sb = new StringBuffer();
            byte[] d = md.digest();
            for (int i = 0; i < d.length; i++)
                sb.append(String.format("%02x", d[i]));
            return sb.toString();
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new IOException(nsae.getMessage(), nsae);
        }
    }
}
