/*
 * A DataResourceException for JDBC failures, so code catching DataResourceException also catches
 * it; its constructors only pass on the message and cause.
 */
package com.brivolor.exception;

/**
 * A JDBC failure.
 */
public class DataResourceSQLException extends DataResourceException
{
    static final long serialVersionUID = 1L;

    public DataResourceSQLException(String message)
    {
        super(message);
    }

    public DataResourceSQLException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
