/*
 * Keeps a bounded list as a ring over a backing ArrayList: maxLength is the ring size, and
 * startPos and endPos are the backing slots of the first (oldest) and last element, both -1 when
 * empty. Until the ring fills, items sit in slots 0 to size-1 with startPos 0. Once it is full, an
 * append overwrites the oldest slot, moves both positions on and keeps the evicted item in
 * lastObjectInStartPos. List indexes map to slots through convertIndex2RealPos, and securityCheck
 * throws SecurityException when the positions break these rules. CircleListIterator walks it by
 * index.
 */
package com.sohu.rd.td.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class CircleList implements List {
	public CircleList(int size) {
		setList(new ArrayList(size));
		resetMaxLength(size);
	}
	
	/**
	 * Backing slot of the element at list index 0, or -1 while the list is empty.
	 */
	private int startPos = -1;

	private int endPos = -1;

	protected int getStartPos() {
		return startPos;
	}

	protected void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	protected int getEndPos() {
		return endPos;
	}

	protected void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	protected int getMaxLength() {
		return maxLength;
	}

	protected void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	protected List getList() {
		return list;
	}

	protected void setList(List list) {
		this.list = list;
	}
	
	public Object getLastObjectInStartPos() {
		return lastObjectInStartPos;
	}
	
	protected void setLastObjectInStartPos(Object lastObjectInStartPos) {
		this.lastObjectInStartPos = lastObjectInStartPos;
	}
	
	protected void securityCheck() {
		// A zero length skips every check below.
		if (getMaxLength() == 0) return;
		// Equals endPos - startPos + 1, the element count when the range does not wrap.
		int realSize = getEndPos() + 1 + getMaxLength() - getStartPos() - getMaxLength();
		// start pos and end pos pass back(0) pos 
		if (realSize != size() && realSize == 1 && getStartPos() != getEndPos() && getStartPos() != -1)
			throw new SecurityException("real size is: " + realSize + " size is: " + size() + " start pos is: "+getStartPos() + 
					" end pos is: " + getEndPos() + " max length is: " + getMaxLength());
		// A full ring is valid only if it is wrapped, with startPos right after endPos, or
		// unwrapped over all maxLength slots.
		boolean ok = false;
		if (size() == getMaxLength()) {
			if (getStartPos() - getEndPos() == 1)
				ok = true;
			else if (getEndPos() - getStartPos() + 1 == getMaxLength())
				ok = true;
			if (!ok)
				throw new SecurityException("real size is: " + realSize + " size is: " + size() + " start pos is: "+getStartPos() + 
					" end pos is: " + getEndPos() + " max length is: " + getMaxLength());
		}
		// not empty
		if (size() != 0) {
			// not full circle
			if (size() < getMaxLength() && getStartPos() != 0)
				throw new SecurityException("real size is: " + realSize + " size is: " + size() + " start pos is: "+getStartPos() + 
						" end pos is: " + getEndPos() + " max length is: " + getMaxLength());
			// With the check just above, a partly filled list must start at slot 0, and no list
			// may hold more than maxLength items.
			if (size() > getMaxLength())
				throw new SecurityException("size is: " + size() + " start pos is: "+getStartPos() + 
						" end pos is: " + getEndPos() + " max length is: " + getMaxLength());
		}
		else {
			// An empty list must have both positions at -1, as clear sets them.
			if (getStartPos() != getEndPos() || getStartPos() != -1)
				throw new SecurityException("real size is: " + realSize + " size is: " + size() + " start pos is: "+getStartPos() + 
						" end pos is: " + getEndPos() + " max length is: " + getMaxLength());			
		}
	}
	
	public int resetMaxLength(int newMaxLength) {
		int oldMaxLength = getMaxLength();
		if (newMaxLength == oldMaxLength) return oldMaxLength;
		// The items are laid out again from backing slot 0 in their order, so the positions fit
		// the new length both ways; a smaller length drops the surplus items from the end.
		Object[] items = toArray();
		clear();
		setMaxLength(newMaxLength);
		for (int i = 0; i < items.length && i < newMaxLength; i++)
			add(items[i]);
		return oldMaxLength;
	}
	
	public int size() {
		return getList().size();
	}

	public void clear() {
		getList().clear();
		setStartPos(-1);
		setEndPos(-1);
	}

	public boolean isEmpty() {
		securityCheck();
		return getList().isEmpty();
	}

	public Object[] toArray() {
		securityCheck();
		if (size() <= 0) return new Object[0];
		Object[] internalObjectArray = getList().toArray();
		if (internalObjectArray == null) return null;
		Object[] newObjectArray = new Object[size()];
		// An unwrapped range is copied in one piece, starting at startPos.
		if (getStartPos() <= getEndPos())
			System.arraycopy(internalObjectArray, getStartPos(), newObjectArray, 0, size());
		else if (getStartPos() > getEndPos()) {
			// A wrapped range occurs only in a full ring, where the backing list holds exactly
			// size slots, so the tail from startPos comes first and then slots 0 to endPos; e.g.
			// length 4, startPos 2 and endPos 1 copy slots 2, 3, 0, 1.
			System.arraycopy(internalObjectArray, getStartPos(), newObjectArray, 0, size() - getStartPos());
			System.arraycopy(internalObjectArray, 0, newObjectArray, size() - getStartPos(), getEndPos() + 1);
		}
		
		return newObjectArray;
	}
	
	protected int convertIndex2RealPos(int index) {
		securityCheck();
		if (size() == 0) {
			if (index == 0) return 0;
			throw new SecurityException("size is: " + size() + " start pos is: "+getStartPos() + 
					" end pos is: " + getEndPos() + " max length is: " + getMaxLength());			
		}
		// Offsets the index by startPos modulo the ring length; e.g. startPos 2, length 4 and
		// index 3 give slot 1. An empty list maps only index 0, to slot 0, for its first insert.
		int realPos = (index + getStartPos()) % getMaxLength();
		return realPos;
	}

	public Object get(int index) {
		securityCheck();
		return getList().get(convertIndex2RealPos(index));
	}

	public Object remove(int index) {
		throw new UnsupportedOperationException();
	}
	
	public void add(int index, Object object) {
		securityCheck();
		// Cleared on each insert, so afterwards it holds only the element this call evicted, or
		// null.
		setLastObjectInStartPos(null);
		
		int realPos = convertIndex2RealPos(index);
		if (index < 0 || index > size()) 
			throw new IndexOutOfBoundsException("the index is: " + index + " the real pos is: " + realPos + " start pos is: " + getStartPos() + 
					" end pos is: " + getEndPos() );
		// Below the length the items sit unwrapped from slot 0, so realPos equals index and a
		// plain ArrayList insert keeps the order.
		if (size() < getMaxLength()) {		// max length not reached
			if (size() == 0) {
				setStartPos(0);
				setEndPos(0);
			} else
				setEndPos(getEndPos() + 1);
			getList().add(realPos, object);
		} else {		// max length reached
			// An insert at the front of a full ring grows the length by one instead of evicting.
			// endPos moves only when the ring is unwrapped, since only then is the new slot before
			// it.
			if (index == 0) {
				getList().add(realPos, object);
				setMaxLength(getMaxLength() + 1);
				if (getStartPos() <= getEndPos())
					setEndPos(getEndPos() + 1);
			} else if (index == size()) {
				// An append to a full ring overwrites the oldest item at startPos and advances
				// both positions; e.g. length 3 holding a, b, c from slot 0 becomes slots d, b, c
				// with startPos 1 and endPos 0, read as b, c, d.
				setLastObjectInStartPos(getList().get(convertIndex2RealPos(0)));
				getList().set(convertIndex2RealPos(0), object);
				setStartPos((getStartPos() + 1) % getMaxLength());
				setEndPos((getEndPos() + 1) % getMaxLength());				
			} else {
				// The insert makes the backing list one slot too long, and removing the oldest
				// item restores the length. When the insert lands after startPos, the oldest stays
				// at startPos and neither position moves.
				getList().add(realPos, object);
				// A middle insert into a full ring removes the oldest element to keep the size
				// unchanged. An insert into the wrapped part, before startPos, has moved it one
				// slot on, and both positions move with it.
				if (realPos < getStartPos()) {
					setLastObjectInStartPos(getList().remove(getStartPos() + 1));
					setStartPos((getStartPos() + 1) % getMaxLength());
					setEndPos((getEndPos() + 1) % getMaxLength());
				} else
					setLastObjectInStartPos(getList().remove(getStartPos()));
			}
		}
	}

	public int indexOf(Object object) {
		throw new UnsupportedOperationException();
	}

	public int lastIndexOf(Object object) {
		throw new UnsupportedOperationException();
	}

	public boolean add(Object object) {
		// Appends at index size, which in a full ring evicts the oldest element instead of
		// failing, so it always returns true.
		add(size(), object);		// just for CircleList
		return true;
	}

	public boolean contains(Object object) {
		// indexOf always throws UnsupportedOperationException, so this method, and the removal
		// methods built on it, throw whenever they reach it.
		if (indexOf(object) != -1) 
			return true;
		return false;
	}

	public boolean remove(Object object) {
		int index = -1;
		if ((index = indexOf(object)) != -1) {
			remove(index);
			return true;
		}
		
		return false;
	}

	public boolean addAll(int index, Collection collection) {
		Iterator iter = collection.iterator();
		while (iter.hasNext()) {
			// The index stays fixed for the whole loop, so each element goes in front of the one
			// added before it; e.g. addAll(0, [a, b]) on an empty list gives b, a.
			add(index, iter.next());			// just for CircleList
		}
		
		return true;
	}

	public boolean addAll(Collection collection) {
		// size() is read once, so on a list that is not full the later elements land before the
		// earlier ones; e.g. list x with room for 5 plus [a, b] gives x, b, a.
		return addAll(size(), collection);
	}

	public boolean containsAll(Collection collection) {
		Iterator iter = collection.iterator();
		while (iter.hasNext()) {
			if (!contains(iter.next()))
				return false;
		}
		return true;
	}

	public boolean removeAll(Collection collection) {
		Iterator iter = collection.iterator();
		boolean changed = false;
		while (iter.hasNext()) {
			if (remove(iter.next()))
				changed = true;
		}	

		return changed;
	}

	public boolean retainAll(Collection collection) {
		Iterator iter = iterator();
		boolean changed = false;
		while (iter.hasNext()) {
			Object obj = null;
			if (!collection.contains((obj = iter.next()))) {
				remove(obj);
				changed = true;
			}
		}

		return changed;
	}

	public Iterator iterator() {
		return listIterator();		// just for CircleList
	}

	public List subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException();
	}

	public ListIterator listIterator() {
		return listIterator(0);			// just for CircleList
	}

	/**
	 * The index argument is ignored, and the iterator always starts before the first element.
	 */
	public ListIterator listIterator(int index) {
		
		return new CircleListIterator(this);
	}

	/**
	 * Replaces the element in the ring slot for that list index and returns the old one, without
	 * moving startPos or endPos.
	 */
	public Object set(int index, Object object) {
		return getList().set(convertIndex2RealPos(index), object);
	}

	public Object[] toArray(Object[] array) {
		Object[] tempArray = toArray();
		// The first min(size, array.length) elements are copied into the caller's array even when
		// it is too short.
		System.arraycopy(tempArray, 0, array, 0, tempArray.length < array.length ? tempArray.length : array.length);
		if (array.length >= tempArray.length) return array;
		// user array is less than internal array, return an array of the user array's component type
		Object returnArray = Array.newInstance(array.getClass().getComponentType(), size());
		System.arraycopy(tempArray, 0, returnArray, 0, size());
		return (Object[])returnArray;
	}
	
	public String toString() {
		return Arrays.asList(toArray()).toString();
	}	

	/**
	 * Backing store; it holds at most maxLength items, except for a moment during a middle insert
	 * into a full ring.
	 */
	private List list = null;
	
	private int maxLength = 0;
	/**
	 * Item evicted by the latest insert, or null if that insert evicted nothing.
	 */
	private Object lastObjectInStartPos = null;
}
