/*
 * Abstract base of files, folders and folder types, holding an id and a name that the setters may
 * change later.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

import java.io.Serializable;

/**
 * A node of a storage hierarchy: an id and a name.
 */
public abstract class HierarchyObject implements Serializable
{
    static final long serialVersionUID = 1L;

    private Id id;
    private String name;

    public HierarchyObject(Id id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public Id getId()
    {
        return id;
    }

    /**
     * Changing the id of a cached object makes DistributedEngine.removeCacheObject miss the key it
     * was stored under.
     */
    public void setId(Id value)
    {
        id = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }
}
