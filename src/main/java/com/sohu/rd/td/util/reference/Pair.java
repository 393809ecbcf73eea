/*
 * Generic holder of two mutable values with null-safe, value-based equals and hashCode, the base
 * of ComparablePair and Triple.
 */
package com.sohu.rd.td.util.reference;

import java.io.Serializable;

/**
 * Two values held together, compared by value.
 */
public class Pair<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;

	private A first;

	private B second;

	public Pair() {
	}

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public void setFirst(A first) {
		this.first = first;
	}

	public B getSecond() {
		return second;
	}

	public void setSecond(B second) {
		this.second = second;
	}

	public boolean equals(Object obj) {
		// Requires the exact same class, so a Pair never equals a Triple or ComparablePair with
		// the same values.
		if (obj == null || obj.getClass() != getClass())
			return false;
		Pair other = (Pair) obj;
		return equal(first, other.first) && equal(second, other.second);
	}

	protected static boolean equal(Object a, Object b) {
		// Null-safe equality, also used by Triple for its third value.
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode() {
		return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
	}

	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
