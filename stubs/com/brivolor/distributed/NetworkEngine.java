/*
 * Stand-in for the network engine that routes engine calls between machines, which is not
 * rebuilt here: this one runs the call of a packet on the calling engine, in this process.
 */
package com.brivolor.distributed;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NetworkEngine extends Engine
{
    public NetworkEngine(String name) throws InitializeException
    {
        super(name);
    }

    /**
     * Invokes the packet's public method, by name and argument count, on the packet's calling
     * engine and returns its result.
     * @throws DataResourceException when no such method exists or the method throws.
     */
    public static Serializable callNetworkEngine(DispatchPacket packet, NetworkEngine engine) throws DataResourceException
    {
        Object target = packet.getCallingEngine();
        Object[] args = packet.getArguments();
        if (args == null)
            args = new Object[0];
        Method[] ms = target.getClass().getMethods();
        for (int i = 0; i < ms.length; i++)
        {
            if (!ms[i].getName().equals(packet.getMethodName()) || (ms[i].getParameterCount() != args.length))
                continue;
            try
            {
                return (Serializable) ms[i].invoke(target, args);
            }
            catch (IllegalArgumentException iae)
            {
                continue;
            }
            catch (InvocationTargetException ite)
            {
                throw new DataResourceException(ite.getCause().getMessage(), ite.getCause());
            }
            catch (IllegalAccessException iae)
            {
                throw new DataResourceException(iae.getMessage(), iae);
            }
        }
        throw new DataResourceException("'" + packet.getMethodName() + "' cannot be called on '" + target.getClass().getName() + "'.");
    }
}
