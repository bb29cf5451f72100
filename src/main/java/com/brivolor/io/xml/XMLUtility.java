/*
 * Converts beans to and from XML with the java.beans XMLEncoder and XMLDecoder, which report many
 * errors to a listener instead of throwing. Each conversion stores the reported error in a
 * one-slot array and raises it as DataResourceException after the call. encode and
 * encodeUnicodeUTF8 share encodeBytes, which writes UTF-8 bytes that are then turned back into a
 * String. encodeString and decodeString escape and unescape the five characters that XML reserves.
 */
package com.brivolor.io.xml;

import com.brivolor.exception.DataResourceException;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Bean to XML conversion with java.beans, and escaping of text.
 */
public class XMLUtility
{
    /**
     * @return The object read from the XML bytes.
     * @throws DataResourceException if the bytes are not a valid encoded object.
     */
    public static Object decode(byte[] xml) throws DataResourceException
    {
        // The anonymous listener cannot assign a local variable, so it writes into this array; a
        // later error overwrites an earlier one.
        final Exception[] failure = new Exception[1];
        try
        {
            XMLDecoder d = new XMLDecoder(new ByteArrayInputStream(xml), null, new ExceptionListener()
            {
                public void exceptionThrown(Exception e)
                {
                    failure[0] = e;
                }
            });
            try
            {
                Object o = d.readObject();
                if (failure[0] != null)
                    throw new DataResourceException("The XML could not be decoded: " + failure[0].getMessage(), failure[0]);
                return o;
            }
            finally
            {
                d.close();
            }
        }
        catch (RuntimeException re)
        {
            // Runtime failures thrown by the decoder, such as reading when the XML holds no
            // object, are wrapped in the same way.
            throw new DataResourceException("The XML could not be decoded: " + re.getMessage(), re);
        }
    }

    /**
     * @return The XML of a bean.
     */
    public static String encode(Object value) throws DataResourceException
    {
        return new String(encodeBytes(value), StandardCharsets.UTF_8);
    }

    /**
     * The same as encode: the XML is written as UTF-8.
     */
    public static String encodeUnicodeUTF8(Object value) throws DataResourceException
    {
        return encode(value);
    }

    private static byte[] encodeBytes(Object value) throws DataResourceException
    {
        final Exception[] failure = new Exception[1];
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        XMLEncoder e = new XMLEncoder(bo, "UTF-8", true, 0);
        try
        {
            e.setExceptionListener(new ExceptionListener()
            {
                public void exceptionThrown(Exception ex)
                {
                    failure[0] = ex;
                }
            });
            e.writeObject(value);
        }
        finally
        {
            // The encoder writes its output and closing tags only on close, and errors found then
            // also go to the listener, so the failure check and toByteArray must come after this.
            e.close();
        }
        if (failure[0] != null)
            throw new DataResourceException("The object could not be encoded: " + failure[0].getMessage(), failure[0]);
        return bo.toByteArray();
    }

    /**
     * Escapes the characters that XML reserves; decodeString reverses it.
     */
    public static String encodeString(String value)
    {
        if (value == null)
            return null;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static String decodeString(String value)
    {
        if (value == null)
            return null;
        // &amp; is replaced last, so that &amp;lt; decodes to &lt; and not to <; encodeString
        // escapes & first for the same reason.
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&");
    }
}
