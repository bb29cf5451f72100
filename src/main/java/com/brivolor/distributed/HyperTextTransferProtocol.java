package com.brivolor.distributed;

import com.brivolor.exception.DataResourceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A small HTTP client.
 */
public class HyperTextTransferProtocol
{
    private String url;
    private String referer;

    /**
     * @param url The address to get.
     * @param referer The address sent as the referer, or null.
     */
    public HyperTextTransferProtocol(String url, String referer)
    {
        this.url = url;
        this.referer = referer;
    }

    /**
     * @return The body of the answer to a GET of the address.
     * @throws DataResourceException when the server answers with an error status, whose number the
     * message holds, or cannot be reached.
     */
    public byte[] doGet() throws DataResourceException
    {
        HttpURLConnection c = open(url, "GET");
        try
        {
            InputStream in = c.getInputStream();
            try
            {
                return in.readAllBytes();
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException ioe)
        {
            throw failure(url, c, ioe);
        }
        finally
        {
            c.disconnect();
        }
    }

    /**
     * @return The length of the content at the address, as the server reports it to a HEAD request.
     */
    public int getContentLength(String url, Object user, Object password) throws DataResourceException
    {
        HttpURLConnection c = open(url, "HEAD");
        try
        {
            int code = c.getResponseCode();
            if (code >= 400)
                throw new DataResourceException("The server answered " + code + " for '" + url + "'.");
            return c.getContentLength();
        }
        catch (IOException ioe)
        {
            throw failure(url, c, ioe);
        }
        finally
        {
            c.disconnect();
        }
    }

    private HttpURLConnection open(String address, String method) throws DataResourceException
    {
        try
        {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            c.setRequestMethod(method);
            if (referer != null)
                c.setRequestProperty("Referer", referer);
            return c;
        }
        catch (IOException ioe)
        {
            throw new DataResourceException("'" + address + "' cannot be opened: " + ioe.getMessage(), ioe);
        }
    }

    private DataResourceException failure(String address, HttpURLConnection c, IOException ioe)
    {
        int code = -1;
        try
        {
            code = c.getResponseCode();
        }
        catch (IOException e)
        {
        }
        return new DataResourceException("The server answered " + code + " for '" + address + "': " + ioe.toString(), ioe);
    }
}
