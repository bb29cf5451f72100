package com.brivolor.exception;

/**
 * A listener or the user vetoed an operation.
 */
public class VetoException extends BaseException
{
    static final long serialVersionUID = 1L;

    public VetoException()
    {
        super();
    }

    public VetoException(String message)
    {
        super(message);
    }
}
