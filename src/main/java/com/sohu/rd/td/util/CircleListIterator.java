/*
 * Walks a CircleList by list index, where currentPos is the index of the element last returned and
 * -1 before the first call to next. Every move and edit goes through the list's get, add, set and
 * remove by index.
 */
package com.sohu.rd.td.util;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public class CircleListIterator implements ListIterator {
	CircleList list = null;

	protected CircleList getList() {
		return list;
	}

	protected void setList(CircleList list) {
		this.list = list;
	}

	protected int getCurrentPos() {
		return currentPos;
	}

	protected void setCurrentPos(int currentPos) {
		this.currentPos = currentPos;
	}

	protected CircleListIterator(CircleList list) {
		setList(list);
	}
	
	public int nextIndex() {
		return getCurrentPos() + 1;
	}
	
	public int previousIndex() {
		return getCurrentPos() - 1;
	}

	/**
	 * CircleList.remove(int) throws UnsupportedOperationException, so this always throws.
	 */
	public void remove() {
		getList().remove(getCurrentPos());
	}

	public boolean hasNext() {
		if (getCurrentPos() + 1 < getList().size())
			return true;
		return false;
	}
	
	/**
	 * Requires currentPos above 0, so previous returns the element before the one last returned,
	 * not that same element.
	 */
	public boolean hasPrevious() {
		if (getCurrentPos() > 0 && getList().size() > 0)
			return true;
		return false;
	}

	public Object next() {
		if (!hasNext())
			throw new NoSuchElementException("current pos is: " + getCurrentPos());
		setCurrentPos(getCurrentPos() + 1);
		return getList().get(getCurrentPos());
	}

	public Object previous() {
		if (!hasPrevious())
			throw new NoSuchElementException("current pos is: " + getCurrentPos());
		setCurrentPos(getCurrentPos() - 1);
		return getList().get(getCurrentPos());
	}

	public void add(Object object) {
		// In a list that is not full, this inserts before the element last returned without moving
		// currentPos, so the next call to next returns that element again.
		getList().add(getCurrentPos(), object);
	}

	public void set(Object object) {
		getList().set(getCurrentPos(), object);
	}
	
	private int currentPos = -1;
}
