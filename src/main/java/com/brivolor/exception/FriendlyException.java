package com.brivolor.exception;

/**
 * An exception whose message is meant to be shown to the user as it is.
 */
public class FriendlyException extends RuntimeException
{
    static final long serialVersionUID = 1L;
}
