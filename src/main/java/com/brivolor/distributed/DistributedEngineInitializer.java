package com.brivolor.distributed;

import com.brivolor.engine.EngineInitializer;

/**
 * The settings of a DistributedEngine.
 */
public class DistributedEngineInitializer extends EngineInitializer
{
    static final long serialVersionUID = 1L;

    private String networkEngineName = null;

    public DistributedEngineInitializer()
    {
        super();
    }

    public DistributedEngineInitializer(String name)
    {
        super(name);
    }

    public String getNetworkEngineName()
    {
        return networkEngineName;
    }

    /**
     * @param value The name of the NetworkEngine that dispatches the calls of the engine.
     */
    public void setNetworkEngineName(String value)
    {
        networkEngineName = value;
    }
}
