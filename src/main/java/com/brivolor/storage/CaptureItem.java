package com.brivolor.storage;

import java.io.Serializable;

/**
 * An item to capture.
 */
public abstract class CaptureItem implements Serializable
{
    static final long serialVersionUID = 1L;
}
