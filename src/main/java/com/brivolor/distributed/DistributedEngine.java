package com.brivolor.distributed;

import com.brivolor.data.Id;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.hierarchy.HierarchyObject;

import java.util.HashMap;

/**
 * An engine that takes part in network dispatch and keeps a cache of hierarchy objects by id.
 */
public class DistributedEngine extends Engine
{
    private HashMap cache = new HashMap();

    public DistributedEngine()
    {
        super();
    }

    public DistributedEngine(String name) throws InitializeException
    {
        super(name);
    }

    public DistributedEngine(String name, String xmlString) throws InitializeException
    {
        super(name, xmlString);
    }

    public DistributedEngine(String name, DistributedEngineInitializer initializer) throws InitializeException
    {
        super(name, initializer);
    }

    /**
     * @return The cached object with this id, or null.
     */
    public HierarchyObject getCacheObject(Id id) throws DataResourceException
    {
        synchronized (cache)
        {
            return (HierarchyObject) cache.get(id.toString());
        }
    }

    /**
     * Puts an object in the cache under its id.
     */
    public void setCacheObject(HierarchyObject value) throws DataResourceException
    {
        synchronized (cache)
        {
            cache.put(value.getId().toString(), value);
        }
    }

    /**
     * Takes an object out of the cache.
     */
    public void removeCacheObject(HierarchyObject value) throws DataResourceException
    {
        synchronized (cache)
        {
            cache.remove(value.getId().toString());
        }
    }

    /**
     * @return false: the engine may save objects.
     */
    public boolean isReadOnly()
    {
        return false;
    }

    /**
     * @return The NetworkEngine named in the settings; it is built when none is registered.
     */
    public NetworkEngine getNetworkEngine() throws DataResourceException
    {
        String name = ((DistributedEngineInitializer) getProperties()).getNetworkEngineName();
        if (name == null)
            throw new DataResourceException("'" + getName() + "' names no network engine.");
        Engine e = EngineRegistry.getEngine(name);
        if (e instanceof NetworkEngine)
            return (NetworkEngine) e;
        try
        {
            return new NetworkEngine(name);
        }
        catch (InitializeException ie)
        {
            throw new DataResourceException(ie.getMessage(), ie);
        }
    }
}
