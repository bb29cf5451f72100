package com.brivolor.exception;

/**
 * Input rejected by a validation rule.
 */
public class ValidationException extends BaseException
{
    static final long serialVersionUID = 1L;

    public ValidationException()
    {
        super();
    }

    public ValidationException(String message)
    {
        super(message);
    }
}
