/*
 * Sample singleton that logs construction and cleanup to System.err; instance() returns the I1
 * held by SingletonManager.
 */
package com.sohu.rd.td.util.singlton;

class I1 implements Singleton
{
    public I1()
    {
        System.err.println("I1()");
    }
    public void cleanup()
    {
        System.err.println(this.getClass().getName() + "::cleanup()");
    }
    public static I1 instance()
    {
        return (I1)SingletonManager.instance(I1.class);
    }
}
