/*
 * Orders pairs by second alone, so compareTo can give 0 for pairs that equals calls different; a
 * null second throws NullPointerException.
 */
package com.sohu.rd.td.util.reference;

/**
 * A Pair ordered by its second value.
 */
public class ComparablePair<A, B extends Comparable> extends Pair<A, B> implements Comparable<ComparablePair<A, B>> {
	private static final long serialVersionUID = 1L;

	public ComparablePair() {
	}

	public ComparablePair(A first, B second) {
		super(first, second);
	}

	public int compareTo(ComparablePair<A, B> other) {
		return getSecond().compareTo(other.getSecond());
	}
}
