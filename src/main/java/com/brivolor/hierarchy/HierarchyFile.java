package com.brivolor.hierarchy;

import com.brivolor.data.Id;

/**
 * A file of a storage hierarchy, with its times as text (yyyy-mm-dd hh:mm:ss.fff).
 */
public class HierarchyFile extends HierarchyObject
{
    static final long serialVersionUID = 1L;

    private String lastUpdateTime = null;
    private String createTime = null;

    /**
     * A file known only by its id.
     */
    public HierarchyFile(Id id)
    {
        super(id, null);
    }

    public HierarchyFile(Id id, String name, String createTime, String lastUpdateTime)
    {
        super(id, name);
        this.createTime = createTime;
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    public String getCreateTime()
    {
        return createTime;
    }
}
