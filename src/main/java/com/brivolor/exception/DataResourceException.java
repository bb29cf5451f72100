/*
 * A checked exception for data or input/output failures; both constructors pass the message, and
 * the cause when given, straight to BaseException.
 */
package com.brivolor.exception;

/**
 * General data or input/output failure.
 */
public class DataResourceException extends BaseException
{
    static final long serialVersionUID = 1L;

    public DataResourceException(String message)
    {
        super(message);
    }

    public DataResourceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
