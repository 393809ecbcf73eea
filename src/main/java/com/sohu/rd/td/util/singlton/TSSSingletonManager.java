/*
 * Gives each thread its own instance per class for classes that directly implement TSSSingleton,
 * created lazily through the public no-argument constructor and kept in a ThreadLocal looked up by
 * class. Every instance created, from any thread, is also appended to one shared list. A shutdown
 * hook registered when the manager is built walks that list backwards at JVM exit, calling cleanup
 * on each and printing any Throwable before moving on. instance is static and synchronized, so
 * creation is serialized across threads.
 */
package com.sohu.rd.td.util.singlton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/*
 * ThreadSpecailSingletonManager
 */
public class TSSSingletonManager
{
    class CleanupThread extends Thread
    {
        private List list = null;
        CleanupThread(List list)
        {
            this.list = list;
            Runtime.getRuntime().addShutdownHook(this);
        }
        public void run()
        {
            for(ListIterator iter = list.listIterator(list.size());iter.hasPrevious();)
            {
                Cleanupable object = (Cleanupable)iter.previous();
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
    /**
     * One ThreadLocal per class, shared by all threads; each thread sees only the instance it
     * created itself.
     */
    private Map<Class,ThreadLocal<Object>> map = null;
    private List<Object> list = null;
    private CleanupThread cleanupThread = null;
    private TSSSingletonManager()
    {
        map = new HashMap();
        list = new LinkedList();
        cleanupThread = new CleanupThread(list);
        cleanupThread.hashCode();
    }
    public static synchronized Object instance(Class type)// type is a class that implements the TSSSingleton interface
    {
        if(!Arrays.asList(type.getInterfaces()).contains(TSSSingleton.class))
            throw new ClassCastException("class: " + type.getName() + " doesn't implements interface TSSSingleton");
        ThreadLocal<Object> tlsObject = instance.map.get(type);
        if(tlsObject != null && tlsObject.get() != null && !type.isInstance(tlsObject.get()))
            throw new ClassCastException("object error, the object that get from map is not instance of: " + type.getName() + ", it's instance of: " + tlsObject.get().getClass().getName());
        // A thread that already holds an instance gets it back; otherwise a new one is made below,
        // even when other threads hold theirs.
        if(tlsObject != null && tlsObject.get() != null)
            return tlsObject.get();
        if(tlsObject == null)
        {
            tlsObject = new ThreadLocal<Object>();
            instance.map.put(type,tlsObject);
        }
        Object object = null;
        try
        {
            object = type.newInstance();
        } catch (Throwable t)
        {
            t.printStackTrace();
        }
        if(object != null)
        {
            tlsObject.set(object);
            // The list is shared, so it gains one entry per thread per class, and the exit hook
            // cleans up every thread's instance, newest first.
            instance.list.add(object);
        }
        // If construction failed nothing was set for this thread, so this returns null.
        return tlsObject.get();
    }
    public static void main(String[] args)
    {
        // In one thread TSSI2, TSSI1 and TSSI3 are each built once; cleanup at exit runs TSSI3,
        // TSSI1, TSSI2.
        TSSI2 i2 = TSSI2.instance();
        i2.hashCode();
        TSSI2 i2Second = TSSI2.instance();
        i2Second.hashCode();
        TSSI1 i1 = TSSI1.instance();
        i1.hashCode();
        TSSI1 i1Second = TSSI1.instance();
        i1Second.hashCode();
        TSSI2 i2Third = TSSI2.instance();
        i2Third.hashCode();
        TSSI3 i3 = TSSI3.instance();
        i3.hashCode();
    }
    private static TSSSingletonManager instance = new TSSSingletonManager();
}
