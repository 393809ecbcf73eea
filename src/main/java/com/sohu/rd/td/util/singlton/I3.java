/*
 * Sample singleton that reports construction and cleanup on System.err; instance() asks
 * SingletonManager for the shared I3.
 */
package com.sohu.rd.td.util.singlton;

class I3 implements Singleton
{
    public I3()
    {
        System.err.println("I3()");
    }
    public void cleanup()
    {
        System.err.println(this.getClass().getName() + "::cleanup()");
    }
    public static I3 instance()
    {
        return (I3)SingletonManager.instance(I3.class);
    }
}
