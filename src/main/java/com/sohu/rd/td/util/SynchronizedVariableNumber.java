/*
 * Holds the monitor that subclasses synchronize on for each value access; a null lock argument
 * falls back to the object itself.
 */
package com.sohu.rd.td.util;

public abstract class SynchronizedVariableNumber extends VariableNumber
{
	//锁，默认为对象本身
	protected Object lock = null;

	public SynchronizedVariableNumber()
	{
		this.lock = this;
	}
	
	public SynchronizedVariableNumber(Object obj)
	{
		if (null != obj)
			this.lock = obj;
		else
			this.lock = this;
	}
}
