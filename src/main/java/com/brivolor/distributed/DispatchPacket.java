/*
 * A serializable holder for one method call: the setters fill in the method name, its Serializable
 * arguments, the dispatch type and the calling engine before the packet is sent.
 */
package com.brivolor.distributed;

import com.brivolor.engine.Engine;

import java.io.Serializable;

/**
 * A method call sent through a NetworkEngine: the method name, its arguments, the dispatch type
 * and the calling engine.
 */
public class DispatchPacket implements Serializable
{
    static final long serialVersionUID = 1L;

    private String methodName = null;
    private Serializable[] arguments = null;
    private DispatchType dispatchType = null;
    /**
     * Transient, so serialization skips it: a packet read back from a stream has a null calling
     * engine until setCallingEngine is called again.
     */
    private transient Engine callingEngine = null;

    public DispatchPacket()
    {
    }

    public String getMethodName()
    {
        return methodName;
    }

    public void setMethodName(String value)
    {
        methodName = value;
    }

    public Serializable[] getArguments()
    {
        return arguments;
    }

    public void setArguments(Serializable[] values)
    {
        arguments = values;
    }

    public void setDispatchType(DispatchType value)
    {
        dispatchType = value;
    }

    public Engine getCallingEngine()
    {
        return callingEngine;
    }

    public void setCallingEngine(Engine value)
    {
        callingEngine = value;
    }
}
