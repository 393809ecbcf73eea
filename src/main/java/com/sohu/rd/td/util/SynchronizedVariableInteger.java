/*
 * A mutable int whose reads and writes each hold the monitor in lock, which is the object itself
 * unless a shared lock object was passed in, so several counters can be updated under one monitor.
 * Operations update the value in place and return this for chaining; the AndGet forms return the
 * value seen under the same lock hold, and the waiting subclass builds on them.
 */
package com.sohu.rd.td.util;

/**
 * 功能：线程安全的int类
 * 说明：这是个可变的线程安全的int类。
 */

public class SynchronizedVariableInteger extends SynchronizedVariableNumber
{
    /**
     * Protected so subclasses can read it while they hold lock; any access outside that lock is
     * unsynchronized.
     */
    protected int value = 0;

    public SynchronizedVariableInteger()
    {
        super();
    }

    public SynchronizedVariableInteger(int n)
    {
        super();
        this.value = n;
    }

    public SynchronizedVariableInteger(Object obj)
    {
        super(obj);
    }

    public SynchronizedVariableInteger(int n, Object obj)
    {
        super(obj);
        this.value = n;
    }

    public SynchronizedVariableInteger setValue(int n)
    {
        synchronized (this.lock) {
            value = n;
        }

        return this;
    }

    /**
     * Reading the old value and storing the new one happen in one lock hold, so two concurrent
     * swaps each get a distinct old value.
     */
    public int setValueAndGetOldValue(int n)
    {
        int ov;
        synchronized (this.lock) {
            ov = this.value;
            this.value = n;
        }

        return ov;
    }

    public VariableNumber inc(int n)
    {
        synchronized (this.lock) {
            // int arithmetic wraps on overflow: Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
            this.value += n;
        }
        return this;
    }

    public VariableNumber inc(Number n)
    {
        synchronized (this.lock) {
            // Any Number is narrowed with intValue first, so a Double 2.9 adds 2.
            this.value += n.intValue();
        }
        return this;
    }

    public VariableNumber dec(int n)
    {
        synchronized (this.lock) {
            this.value -= n;
        }
        return this;
    }

    public VariableNumber dec(Number n)
    {
        synchronized (this.lock) {
            this.value -= n.intValue();
        }
        return this;
    }

    public int intValue()
    {
        synchronized (this.lock) {
            return value;
        }
    }

    public long longValue()
    {
        synchronized (this.lock) {
            return value;
        }
    }

    public float floatValue()
    {
        synchronized (this.lock) {
            return value;
        }
    }

    public double doubleValue()
    {
        synchronized (this.lock) {
            return value;
        }
    }

    public String toString()
    {
        synchronized (this.lock) {
            return Integer.toString(value);
        }
    }

    public Integer toInteger()
    {
        synchronized (this.lock) {
            return new Integer(value);
        }
    }

    /**
     * The other object's value is read, under its own lock, before this lock is taken, so no
     * thread holds two locks and opposite calls on two objects cannot deadlock.
     */
    public int compareTo(Object o)
    {
        if (false == (o instanceof SynchronizedVariableInteger))
            throw new ClassCastException();
        int other = ((SynchronizedVariableInteger) o).intValue();
        synchronized (this.lock) {
            if (value > other)
                return 1;
            if (value < other)
                return -1;
            return 0;
        }
    }

  /**
   * Returns true if this <code>SynchronizedVariableInteger</code> is equal to the argument.
   * This is true if the argument is not null a SynchronizedVariableInteger object that
   * contains the same <code>int</code> value as
   * this object.
   *
   * @param obj the object to compare with
   * @return whether these Objects are semantically equal
   */
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        if (false == (obj instanceof SynchronizedVariableInteger))
            return false;
        // Read before this lock is taken, as in compareTo.
        int other = ((SynchronizedVariableInteger) obj).intValue();
        synchronized (this.lock) {
            return value == other;
        }
    }

  /**
   * Return a hashcode representing this Object.
   *
   * @return this Object's hash code
   */
    public int hashCode()
    {
        // The hash is the current value, so it changes on every update; an instance mutated while
        // held in a hash-based collection can no longer be found there.
        synchronized (this.lock) {
            return value;
        }
    }

  /**
   * Clones this object.
   *
   * @return the clone of the object.
   */
    public Object clone()
    {
        synchronized (this.lock) {
            // A copy of an object locking on itself gets its own lock, since passing this.lock
            // there would make the copy lock on the original; a shared external lock stays shared.
            if (this.lock == this)
                return new SynchronizedVariableInteger(this.value);
            return new SynchronizedVariableInteger(this.value, this.lock);
        }
    }

    public VariableNumber dec(byte n)
    {
        synchronized (this.lock) {
            value -= n;
        }

        return this;
    }

    public VariableNumber dec(double n)
    {
        synchronized (this.lock) {
            // The difference is taken in double and then cast, which truncates toward zero: value
            // 5 minus 1.5 is 3.5, stored as 3.
            value = (int)(value - n);
        }

        return this;
    }

    public VariableNumber dec(float n)
    {
        synchronized (this.lock) {
            value = (int)(value - n);
        }

        return this;
    }

    public VariableNumber dec(long n)
    {
        synchronized (this.lock) {
            // The long result is narrowed to its low 32 bits, so a large n can wrap the value.
            value = (int)(value - n);
        }

        return this;
    }

    public VariableNumber dec(short n)
    {
        synchronized (this.lock) {
            value -= n;
        }

        return this;
    }

    public VariableNumber inc(byte n)
    {
        synchronized (this.lock) {
            value += n;
        }

        return this;
    }

    public VariableNumber inc(double n)
    {
        synchronized (this.lock) {
            // Casting a double outside the int range clamps to Integer.MIN_VALUE or
            // Integer.MAX_VALUE rather than wrapping.
            value = (int)(value + n);
        }

        return this;
    }

    public VariableNumber inc(float n)
    {
        synchronized (this.lock) {
            value = (int)(value + n);
        }

        return this;
    }

    public VariableNumber inc(long n)
    {
        synchronized (this.lock) {
            value = (int)(value + n);
        }

        return this;
    }

    public VariableNumber inc(short n)
    {
        synchronized (this.lock) {
            value += n;
        }

        return this;
    }
    
    public int incAndGetValue()
    {
    	return this.incAndGetValue(1);
    }
    
    public int incAndGetValue(int n)
    {
    	synchronized (this.lock) {
    		// Update and read share one lock hold, so the returned value is the one this call
    		// produced even with other writers.
    		this.value += n;
	        return this.value;
		}
    }
    
    public int decAndGetValue()
    {
    	return this.decAndGetValue(1);
    }
    
    public int decAndGetValue(int n)
    {
    	synchronized (this.lock) {
    		this.value -= n;
	        return this.value;
		}
    }
}
