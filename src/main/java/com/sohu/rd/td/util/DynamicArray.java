/*
 * Provides a growable Object array addressed by index. set stores at any non-negative index and
 * grows the storage as needed, while maxSuffix records the highest index ever set, and get, length
 * and toArray read only up to it. Unset slots read as null.
 */
package com.sohu.rd.td.util;

public class DynamicArray {
	public DynamicArray() {
		this.originalSize = 10;
		array = new Object[originalSize];
	}
	
	public DynamicArray(int originalSize) {
		// A size of zero or less falls back to 10, which also keeps the division in grow from
		// failing.
		if (originalSize > 0)
			this.originalSize = originalSize;
		else
			this.originalSize = 10;
		array = new Object[this.originalSize];
	}
	
	public int getMaxSuffix() {
		return maxSuffix;
	}
	
	public int length() {
		return maxSuffix + 1;
	}
	
	public void set(int suffix, Object obj) {
		if (maxSuffix < suffix)
			maxSuffix = suffix;
		if (array.length < suffix + 1)
			grow(suffix + 1);
		array[suffix] = obj;
	}
	
	public Object get(int suffix) {
		// An index out of range returns null rather than throwing.
		if (suffix < 0 || suffix > maxSuffix) return null;
		
		return array[suffix];
	}
	
	public Object[] toArray() {
		Object[] tempArray = new Object[maxSuffix + 1];
		System.arraycopy(array, 0, tempArray, 0, maxSuffix + 1);
		return tempArray;
	}
	
	/**
	 * Scans the whole storage, not just up to maxSuffix, and drops leading and trailing nulls
	 * while keeping the nulls between them; storage that is all null gives an empty array.
	 */
	public Object[] toTrimArray() {
		int start = 0, end = array.length - 1;
		while (start < array.length && array[start] == null) {
			start++;
		}

		while (end >= 0 && array[end] == null) {
			end--;
		}
		
		if (start >  end) return new Object[0];
		
		Object[] tempArray = new Object[end - start + 1];
		System.arraycopy(array, start, tempArray, 0, tempArray.length);
		return tempArray;		
	}
	
	public void toArray(Object[] dest) {
		// dest must hold at least length() slots.
		System.arraycopy(array, 0, dest, 0, maxSuffix + 1);
	}
	
	protected void grow(int size) {
		// Picks the smallest multiple of originalSize above size; e.g. with originalSize 10,
		// set(25) asks for 26 and gets 30, and a request for 20 also gets 30.
		Object[] tempArray = new Object[(size / originalSize + 1) * originalSize];
		System.arraycopy(array, 0, tempArray, 0, array.length);
		array = tempArray;
	}
	
	private Object[] array = null;
	private int maxSuffix = -1;
	private final int originalSize;
}
