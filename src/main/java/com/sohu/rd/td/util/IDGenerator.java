package com.sohu.rd.td.util;

import java.io.Serializable;

public class IDGenerator implements Serializable, Cloneable, Comparable {
	/**
	 * Default construct function. 
	 * Initial ID is 1.
	 */
	public IDGenerator() {
		value = 1;
	}
	
	/**
	 * Construct function, sets initial ID.
	 * @param initID initial ID
	 */
	public IDGenerator(long initID) {
		value = initID;
	}
	
	/**
	 * Compares by current value only. Any argument that is not an IDGenerator throws
	 * ClassCastException.
	 */
	public int compareTo(Object other) {
		if (value > ((IDGenerator)other).value) return 1;
		if (value < ((IDGenerator)other).value) return -1;
		return 0;
	}
	
	/**
	 * Generate a new ID. 
	 * @return a new ID.
	 */
	public Long nextID() {
		// Returns the current value, then advances it. After Long.MAX_VALUE the counter wraps to
		// 1, so IDs are never zero or negative after a wrap.
		synchronized(this) {
			Long ret = new Long(value);
			value++;
	        if(value <= 0L ) {
	        	value = 1;
	        }
			return ret;
		}
	}
	
	/**
	 * Clone this IDGenerator. 
	 * @return 	Clone of this IDGenerator.
	 **/
	public Object clone() {
		// The copy starts from this generator's current value, read under the same lock as nextID.
		synchronized(this) {
			return new IDGenerator(value);
		}
	}
	
	private long value = 0;
}
