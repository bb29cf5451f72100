package com.brivolor.hierarchy;

import java.io.Serializable;

/**
 * The hierarchy action that fired an event.
 */
public class HierarchyActionEvent implements Serializable
{
    static final long serialVersionUID = 1L;
}
