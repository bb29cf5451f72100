package com.brivolor.exception;

/**
 * An image could not be decoded.
 */
public class ImageException extends BaseException
{
    static final long serialVersionUID = 1L;

    public ImageException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
