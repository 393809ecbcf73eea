/*
 * A reference-counted object that UnUseList can pool and hand out again.
 */
package com.sohu.rd.td.util.unuselist;

public interface UnUseListAble
{
	public void addref();

	public boolean release();
	
	public int refCount();

	public Object getLock();
	
	public void clear();
}
