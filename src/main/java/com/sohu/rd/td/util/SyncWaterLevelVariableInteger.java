/*
 * Adds blocking to the synchronized int: increments wait while the value is at or above the high
 * level, decrements wait while it is at or below the low level, and each change wakes the other
 * side through the shared lock.
 */
package com.sohu.rd.td.util;

/**
 * 功能：线程安全的水位类
 * 说明：它是一类可以设定水位的VariableInteger。
 * 功能描述：如果计数器已经超过设定的水位了，那么它会在增加计数器的时候阻塞。
 */

public class SyncWaterLevelVariableInteger extends SynchronizedVariableInteger
{
    private int highLevel = Integer.MAX_VALUE;
    private int lowLevel = Integer.MIN_VALUE;

    public SyncWaterLevelVariableInteger()
    {
        super();
    }

    public SyncWaterLevelVariableInteger(int n)
    {
        super(n);
    }

    public SyncWaterLevelVariableInteger(Object obj)
    {
        super(obj);
    }

    public SyncWaterLevelVariableInteger(int n, Object obj)
    {
        super(n, obj);
    }
    
    public void setLevel(int lowLv, int highLv)
    {
        this.highLevel = highLv;
        this.lowLevel = lowLv;
    }
    
    public int levelInc()
    {
    	return this.levelInc(1);
    }
    
    public int levelInc(int n)
    {
    	synchronized (this.lock) {
			while (true) {
				// The test runs before adding, so the value can pass the high level: with high 10,
				// value 9 and n 5, the result is 14.
				if (this.value < this.highLevel) {
					int v = this.incAndGetValue(n);
					this.lock.notifyAll();
					return v;
				}
				try {
					// Interrupts are ignored and the wait resumes.
					this.lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
    }
    
    public int levelDec()
    {
    	return this.levelDec(1);
    }
    
    public int levelDec(int n)
    {
    	synchronized (this.lock) {
			while (true) {
				if (this.value > this.lowLevel) {
					int v = this.decAndGetValue(n);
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
