package com.brivolor.exception;

/**
 * An engine could not be constructed or initialized.
 */
public class InitializeException extends BaseException
{
    static final long serialVersionUID = 1L;

    public InitializeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
