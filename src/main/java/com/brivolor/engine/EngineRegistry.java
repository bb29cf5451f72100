package com.brivolor.engine;

import java.util.HashMap;

/**
 * The engines of this process by name. An engine registers itself when it is built.
 */
public class EngineRegistry
{
    private static HashMap engines = new HashMap();

    /**
     * @return The engine registered under the name, or null.
     */
    public static synchronized Engine getEngine(String name)
    {
        return (Engine) engines.get(name);
    }

    static synchronized void register(Engine engine)
    {
        engines.put(engine.getName(), engine);
    }

    static synchronized void unregister(Engine engine)
    {
        if (engines.get(engine.getName()) == engine)
            engines.remove(engine.getName());
    }
}
