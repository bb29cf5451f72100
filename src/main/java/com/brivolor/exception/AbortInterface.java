package com.brivolor.exception;

/**
 * Cooperative cancellation: a worker asks its abort source whether it should stop.
 */
public interface AbortInterface
{
    /**
     * @param source The worker asking, usually its thread.
     * @return true when the worker should stop.
     */
    boolean abort(Object source);
}
