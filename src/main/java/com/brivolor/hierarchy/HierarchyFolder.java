package com.brivolor.hierarchy;

import com.brivolor.data.Id;

/**
 * A folder of a storage hierarchy.
 */
public class HierarchyFolder extends HierarchyObject
{
    static final long serialVersionUID = 1L;

    public HierarchyFolder(Id id, String name)
    {
        super(id, name);
    }
}
