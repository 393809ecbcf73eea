/*
 * Keeps the reference count for pooled objects. A new instance starts at one, and addref and
 * release change the count under lock_. When release brings it to zero, the object is cleared and
 * handed back to UnUseList for reuse.
 */
package com.sohu.rd.td.util.unuselist;

public abstract class UnUseListAbleImpl implements UnUseListAble
{

	public UnUseListAbleImpl()
	{
		this.clear();
		this.refcount = 1;
	}

	public void addref()
	{
		this.addref(null);
	}

	public void addref(String classname)
	{
		synchronized (this.lock_)
		{
			this.refcount ++ ;
		}
	}

	public boolean release(String classname)
	{
		synchronized (this.lock_)
		{
			this.refcount -- ;

			if (this.refcount < 0)
			{
				// Going below zero throws AssertionError naming the caller passed in.
				throw new AssertionError("reference count < 0, is: " + this.refcount + " caller is: " + classname);
			}

			if (this.refcount == 0)
			{
				this.clear();
				return UnUseList.instance().returnInstance(this);
			}

			return true;
		}
	}

	public boolean release()
	{
		return this.release(null);
	}

	public Object getLock()
	{
		return this.lock_;
	}

	public int refCount()
	{
		synchronized (this.lock_)
		{
			return this.refcount;
		}
	}

	public abstract void clear();

	private final Object lock_ = new Object();
	private int refcount = 0;
}
