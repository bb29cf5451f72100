package com.brivolor.distributed;

import java.io.Serializable;

/**
 * The kind of a network dispatch.
 */
public class DispatchType implements Serializable
{
    static final long serialVersionUID = 1L;
}
