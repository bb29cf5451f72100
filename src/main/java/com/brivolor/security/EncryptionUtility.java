package com.brivolor.security;

import com.brivolor.exception.DataResourceException;
import com.brivolor.io.FileUtility;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of texts, and recognition of the ES encrypted file format by its header.
 */
public class EncryptionUtility
{
    /*The first bytes of every ES encrypted file.*/
    private static final byte[] HEADER = "ESENC1".getBytes(StandardCharsets.US_ASCII);

    /**
     * Encrypts a text with AES-GCM under a key derived from the key text.
     * @return Base64 of a random nonce followed by the cipher text; null for a null text.
     */
    public static String encryptString(String value, String key) throws DataResourceException
    {
        if (value == null)
            return null;
        try
        {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher c = cipher(Cipher.ENCRYPT_MODE, key, iv);
            byte[] ct = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + ct.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return Base64.getEncoder().encodeToString(out);
        }
        catch (GeneralSecurityException gse)
        {
            throw new DataResourceException("The text could not be encrypted: " + gse.getMessage(), gse);
        }
    }

    /**
     * Reverses encryptString; null for a null text.
     * @throws DataResourceException when the text was not encrypted under that key.
     */
    public static String decryptString(String value, String key) throws DataResourceException
    {
        if (value == null)
            return null;
        try
        {
            byte[] in = Base64.getDecoder().decode(value);
            Cipher c = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 12));
            return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            throw new DataResourceException("The text could not be decrypted: " + e.getMessage(), e);
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException
    {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }

    /**
     * @return true if the bytes start with the ES encryption header.
     */
    public static boolean isESEncrypted(byte[] bytes) throws IOException
    {
        return (bytes != null) && (bytes.length >= HEADER.length) && Arrays.equals(Arrays.copyOf(bytes, HEADER.length), HEADER);
    }

    /**
     * @return true if the file starts with the ES encryption header.
     */
    public static boolean isESEncrypted(File file) throws IOException
    {
        return isESEncrypted(FileUtility.read(file, HEADER.length));
    }
}
