package com.sohu.rd.td.util.singlton;

/**
 * Per-thread test class; the manager's check is against TSSSingleton.
 */
class TSSI2 implements TSSSingleton
{
    public TSSI2()
    {
        System.err.println("TSSI2()");
    }
    public void cleanup()
    {
        System.err.println(this.getClass().getName() + "::cleanup()");
    }
    /**
     * Each thread gets its own TSSI2 from TSSSingletonManager.
     */
    public static TSSI2 instance()
    {
        return (TSSI2)TSSSingletonManager.instance(TSSI2.class);
    }
}
