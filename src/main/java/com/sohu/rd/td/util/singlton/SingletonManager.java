/*
 * Keeps one instance per class for classes that directly implement Singleton, creating each lazily
 * through its public no-argument constructor and recording it in both a class-keyed map and a
 * creation-order list. A shutdown hook registered when the manager itself is built walks that list
 * backwards at JVM exit and calls cleanup on each object, so the last object created is cleaned up
 * first. instance is static and synchronized, so lookups and creation are serialized.
 */
package com.sohu.rd.td.util.singlton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class SingletonManager
{
    class CleanupThread extends Thread
    {
        private List list = null;
        CleanupThread(List list)
        {
            this.list = list;
            // Registering is the only start this thread gets: the JVM runs it once at shutdown,
            // and addShutdownHook rejects a thread that was already started.
            Runtime.getRuntime().addShutdownHook(this);
        }
        public void run()
        {
            for(ListIterator iter = list.listIterator(list.size());iter.hasPrevious();)
            {
                Cleanupable object = (Cleanupable)iter.previous();
                // Catching Throwable keeps one failing cleanup from stopping the ones after it.
                try
                {
                    object.cleanup();
                } catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
    }
    private Map<Class,Object> map = null;
    private List<Object> list = null;
    private CleanupThread cleanupThread = null;
    private SingletonManager()
    {
        map = new HashMap();
        list = new LinkedList();
        cleanupThread = new CleanupThread(list);
        cleanupThread.hashCode();
    }
    public static synchronized Object instance(Class type)// type is a class that implements the Singleton interface
    {
        if(!Arrays.asList(type.getInterfaces()).contains(Singleton.class))
            throw new ClassCastException("class: " + type.getName() + " doesn't implements interface Singleton");
        Object object = instance.map.get(type);
        if(object != null && !type.isInstance(object))
            throw new ClassCastException("object error, the object that get from map is not instance of: " + type.getName() + ", it's instance of: " + object.getClass().getName());
        // If construction throws, the trace is printed and nothing is cached, so null is returned
        // and a later call tries again.
        if(object == null)
        {
            try
            {
                object = type.newInstance();
            } catch (Throwable t)
            {
                t.printStackTrace();
            }
            if(object != null)
            {
                instance.map.put(type, object);
                instance.list.add(object);
            }
        }
        return object;
    }
    public static void main(String[] args)
    {
        // Constructs I2, I1 and I3 once each in that order; at exit cleanup prints I3, I1, I2.
        I2 i2 = I2.instance();
        I2 i2Second = I2.instance();
        I1 i1 = I1.instance();
        I1 i1Second = I1.instance();
        I2 i2Third = I2.instance();
        I3 i3 = I3.instance();
        i2.hashCode();
        i2Second.hashCode();
        i1.hashCode();
        i1Second.hashCode();
        i3.hashCode();
        i2Third.hashCode();
    }
    private static SingletonManager instance = new SingletonManager();
}
