/*
 * Same blocking scheme as the int version on a long value: levelInc waits while the value is at or
 * above the high level, levelDec while it is at or below the low level, and each completed change
 * calls notifyAll on the shared lock.
 */
package com.sohu.rd.td.util;

/**
 * 功能：线程安全的水位类
 * 说明：它是一类可以设定水位的VariableLong。
 * 功能描述：如果计数器已经超过设定的水位了，那么它会在增加计数器的时候阻塞。
 */

public class SyncWaterLevelVariableLong extends SynchronizedVariableLong
{
    /**
     * With the default levels neither direction blocks until the value reaches a long bound.
     */
    private long highLevel = Long.MAX_VALUE;
    private long lowLevel = Long.MIN_VALUE;

    public SyncWaterLevelVariableLong()
    {
        super();
    }

    public SyncWaterLevelVariableLong(long n)
    {
        super(n);
    }

    public SyncWaterLevelVariableLong(Object obj)
    {
        super(obj);
    }

    public SyncWaterLevelVariableLong(long n, Object obj)
    {
        super(n, obj);
    }

    /**
     * Threads already waiting see new levels only after the next notifyAll from a completed
     * change.
     */
    public void setLevel(long lowLv, long highLv)
    {
        this.highLevel = highLv;
        this.lowLevel = lowLv;
    }

    public long levelInc()
    {
        return this.levelInc(1);
    }

    public long levelInc(long n)
    {
        synchronized (this.lock) {
            while (true) {
                if (this.value < this.highLevel) {
                    long v = this.incAndGetValue(n);
                    this.lock.notifyAll();
                    return v;
                }
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public long levelDec()
    {
        return this.levelDec(1);
    }

    public long levelDec(long n)
    {
        synchronized (this.lock) {
            while (true) {
                // Checked before subtracting, so with low 0, value 1 and n 3 the result is -2.
                if (this.value > this.lowLevel) {
                    long v = this.decAndGetValue(n);
                    this.lock.notifyAll();
                    return v;
                }
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
