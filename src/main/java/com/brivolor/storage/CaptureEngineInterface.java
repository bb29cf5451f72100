package com.brivolor.storage;

import com.brivolor.exception.DataResourceException;

/**
 * An engine that captures items.
 */
public interface CaptureEngineInterface
{
    void capture(CaptureItem[] items) throws DataResourceException;
}
