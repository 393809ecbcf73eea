package com.sohu.rd.td.util;

/**
 * 功能：线程安全的long类
 * 说明：这是个可变的线程安全的long类。
 */

public class SynchronizedVariableLong extends SynchronizedVariableNumber
{
    protected long value = 0;

    public SynchronizedVariableLong()
    {
        super();
    }

    public SynchronizedVariableLong(long n)
    {
        super();
        this.value = n;
    }

    public SynchronizedVariableLong(Object obj)
    {
        super(obj);
    }

    public SynchronizedVariableLong(long n, Object obj)
    {
        super(obj);
        this.value = n;
    }

    public SynchronizedVariableLong setValue(long n)
    {
        synchronized (this.lock) {
            value = n;
        }

        return this;
    }

    /**
     * Addition is not checked and wraps on overflow.
     */
    public VariableNumber inc(long n)
    {
        synchronized (this.lock) {
            this.value += n;
        }
        return this;
    }

    public VariableNumber inc(Number n)
    {
        synchronized (this.lock) {
            // Number.longValue truncates fractional values, for example a Double 2.9 adds 2.
            this.value += n.longValue();
        }
        return this;
    }

    public VariableNumber dec(long n)
    {
        synchronized (this.lock) {
            this.value -= n;
        }
        return this;
    }

    public VariableNumber dec(Number n)
    {
        synchronized (this.lock) {
            this.value -= n.longValue();
        }
        return this;
    }

    public int intValue()
    {
        synchronized (this.lock) {
            // Narrowing keeps the low 32 bits, so 4294967297L reads as 1.
            return (int)value;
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
            return Long.toString(value);
        }
    }

    public Long toLong()
    {
        synchronized (this.lock) {
            return new Long(value);
        }
    }

    /**
     * The other object's value is read, under its own lock, before this lock is taken, so no
     * thread holds two locks and opposite calls on two objects cannot deadlock.
     */
    public int compareTo(Object o)
    {
        if (false == (o instanceof SynchronizedVariableLong))
            throw new ClassCastException();
        long other = ((SynchronizedVariableLong) o).longValue();
        synchronized (this.lock) {
            if (value > other)
                return 1;
            if (value < other)
                return -1;
            return 0;
        }
    }

  /**
   * Returns true if this <code>SynchronizedVariableLong</code> is equal to the argument.
   * This is true if the argument is not null a SynchronizedVariableLong object that
   * contains the same <code>long</code> value as
   * this object.
   *
   * @param obj the object to compare with
   * @return whether these Objects are semantically equal
   */
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        if (false == (obj instanceof SynchronizedVariableLong))
            return false;
        // Read before this lock is taken, as in compareTo.
        long other = ((SynchronizedVariableLong) obj).longValue();
        synchronized (this.lock) {
            return value == other;
        }
    }

  /**
   * Return the hashcode of this SynchronizedVariableLong.  The result is the exclusive
   * or of the two halves of the long value.
   *
   * @return the hash code
   */
    public int hashCode()
    {
        synchronized (this.lock) {
            // Folds the high 32 bits into the low ones, the same scheme as Long.hashCode.
            return (int) (value ^ (value >>> 32));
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
            // A clone of a self-locked value gets its own lock, and anything else shares the
            // original lock.
            if (this.lock == this)
                return new SynchronizedVariableLong(this.value);
            return new SynchronizedVariableLong(this.value, this.lock);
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
            // The double result is cast back to long, dropping the fraction and saturating at the
            // long range.
            value = (long)(value - n);
        }

        return this;
    }

    public VariableNumber dec(float n)
    {
        synchronized (this.lock) {
            value = (long)(value - n);
        }

        return this;
    }

    public VariableNumber dec(int n)
    {
        synchronized (this.lock) {
            value -= n;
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
            // For values above 2^53 the double arithmetic can lose low bits.
            value = (long)(value + n);
        }

        return this;
    }

    public VariableNumber inc(float n)
    {
        synchronized (this.lock) {
            value = (long)(value + n);
        }

        return this;
    }

    public VariableNumber inc(int n)
    {
        synchronized (this.lock) {
            value += n;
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
    
    public long incAndGetValue()
    {
    	return this.incAndGetValue(1);
    }
    
    public long incAndGetValue(long n)
    {
    	synchronized (this.lock) {
    		this.value += n;
	        return this.value;
		}
    }
    
    public long decAndGetValue()
    {
    	return this.decAndGetValue(1);
    }
    
    public long decAndGetValue(long n)
    {
    	synchronized (this.lock) {
    		this.value -= n;
	        return this.value;
		}
    }
}
