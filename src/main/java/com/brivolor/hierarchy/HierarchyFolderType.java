package com.brivolor.hierarchy;

import com.brivolor.data.Id;

/**
 * A type of folder, named; new folders are created with one.
 */
public class HierarchyFolderType extends HierarchyObject
{
    static final long serialVersionUID = 1L;

    public HierarchyFolderType(Id id, String name)
    {
        super(id, name);
    }
}
