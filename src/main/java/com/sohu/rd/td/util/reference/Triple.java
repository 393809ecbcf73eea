/*
 * Extends Pair with a third value that joins equals, hashCode and toString.
 */
package com.sohu.rd.td.util.reference;

/**
 * Three values held together, compared by value.
 */
public class Triple<A, B, C> extends Pair<A, B> {
	private static final long serialVersionUID = 1L;

	private C third;

	public Triple() {
	}

	public Triple(A first, B second, C third) {
		super(first, second);
		this.third = third;
	}

	public C getThird() {
		return third;
	}

	public void setThird(C third) {
		this.third = third;
	}

	public boolean equals(Object obj) {
		// The cast only runs after super.equals has matched the exact class, so obj is a Triple
		// there.
		return super.equals(obj) && equal(third, ((Triple) obj).third);
	}

	public int hashCode() {
		return super.hashCode() * 31 + (third == null ? 0 : third.hashCode());
	}

	public String toString() {
		return "(" + getFirst() + ", " + getSecond() + ", " + third + ")";
	}
}
