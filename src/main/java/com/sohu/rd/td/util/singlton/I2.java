/*
 * Sample singleton printing construction and cleanup to System.err; instance() fetches the single
 * I2 from SingletonManager.
 */
package com.sohu.rd.td.util.singlton;

class I2 implements Singleton
{
    public I2()
    {
        System.err.println("I2()");
    }
    public void cleanup()
    {
        System.err.println(this.getClass().getName() + "::cleanup()");
    }
    public static I2 instance()
    {
        return (I2)SingletonManager.instance(I2.class);
    }
}
