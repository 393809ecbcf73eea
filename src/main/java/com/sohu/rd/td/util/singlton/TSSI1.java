package com.sohu.rd.td.util.singlton;

/**
 * Test class for TSSSingletonManager; it implements TSSSingleton, which is the interface that
 * manager checks.
 */
class TSSI1 implements TSSSingleton
{
    public TSSI1()
    {
        System.err.println("TSSI1()");
    }
    public void cleanup()
    {
        System.err.println(this.getClass().getName() + "::cleanup()");
    }
    /**
     * Returns the object belonging to the calling thread.
     */
    public static TSSI1 instance()
    {
        return (TSSI1)TSSSingletonManager.instance(TSSI1.class);
    }
}
