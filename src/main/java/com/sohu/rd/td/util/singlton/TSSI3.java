/*
 * Sample per-thread singleton logging construction and cleanup to System.err; instance() gets the
 * calling thread's TSSI3 from TSSSingletonManager.
 */
package com.sohu.rd.td.util.singlton;

class TSSI3 implements TSSSingleton
{
    public TSSI3()
    {
        System.err.println("TSSI3()");
    }
    public void cleanup()
    {
        System.err.println(this.getClass().getName() + "::cleanup()");
    }
    public static TSSI3 instance()
    {
        return (TSSI3)TSSSingletonManager.instance(TSSI3.class);
    }
}
