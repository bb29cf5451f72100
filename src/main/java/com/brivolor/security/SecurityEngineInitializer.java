package com.brivolor.security;

import com.brivolor.distributed.DistributedEngineInitializer;

/**
 * Settings of SecurityEngine.
 */
public class SecurityEngineInitializer extends DistributedEngineInitializer
{
    static final long serialVersionUID = 1L;

    private String databaseEngineName = null;

    public SecurityEngineInitializer()
    {
        super();
    }

    public SecurityEngineInitializer(String name)
    {
        super(name);
    }

    /**
     * @return The name of the internal database engine that holds the security tables.
     */
    public String getDatabaseEngineName()
    {
        return databaseEngineName;
    }

    public void setDatabaseEngineName(String value)
    {
        databaseEngineName = value;
    }
}
