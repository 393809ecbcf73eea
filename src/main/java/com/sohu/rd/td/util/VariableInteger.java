/*
 * A mutable int holder that is also a Number. Every inc and dec overload changes the value in
 * place and returns this, so calls can be chained.
 */
package com.sohu.rd.td.util;

public class VariableInteger extends VariableNumber {
	protected int value = 0;

	public VariableInteger() {
		this.value = 0;
	}

	public VariableInteger(int value) {
		this.value = value;
	}

	/**
	 * Returns this, not the value, so calls can chain, unlike VariableLong.setValue.
	 */
	public VariableNumber setValue(int value) {
		this.value = value;
		return this;
	}

	/**
	 * Plain int arithmetic: overflow wraps around without an error.
	 */
	public VariableNumber inc(int value) {
		this.value += value;
		return this;
	}

	/**
	 * Goes through intValue, so a Double 2.9 adds 2.
	 */
	public VariableNumber inc(Number value) {
		this.value += value.intValue();
		return this;
	}

	public VariableNumber dec(int value) {
		this.value -= value;
		return this;
	}

	public VariableNumber dec(Number value) {
		this.value -= value.intValue();
		return this;
	}

	public int intValue() {
		return this.value;
	}

	public long longValue() {
		return this.value;
	}

	public float floatValue() {
		return this.value;
	}

	public double doubleValue() {
		return this.value;
	}

	public String toString() {
		return Integer.toString(this.value);
	}

	public Integer toInteger() {
		return new Integer(this.value);
	}

	/**
	 * Compares only with another VariableInteger; any other type, VariableLong included, throws
	 * ClassCastException.
	 */
	public int compareTo(Object other) {
		if (!(other instanceof VariableInteger)) {
			throw new ClassCastException();
		}
		if (this.value > ((VariableInteger) other).intValue()) {
			return 1;
		}
		if (this.value < ((VariableInteger) other).intValue()) {
			return -1;
		}

		return 0;
	}

	/**
	 * Equal only to a VariableInteger holding the same value, matching hashCode returning the
	 * value itself.
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (!(obj instanceof VariableInteger))
			return false;

		if (this.value == ((VariableInteger) obj).intValue())
			return true;
		else
			return false;
	}

	public int hashCode() {
		return this.value;
	}

	/**
	 * Builds a new holder directly, so it never throws CloneNotSupportedException.
	 */
	public Object clone() {
		return new VariableInteger(this.value);
	}

	@Override
	public VariableNumber inc(byte value) {
		this.value += value;
		return this;
	}

	@Override
	public VariableNumber inc(short value) {
		this.value += value;
		return this;
	}

	/**
	 * The compound assignment narrows the result to int, so inc(1L << 32) on 0 leaves 0.
	 */
	@Override
	public VariableNumber inc(long value) {
		this.value += value;
		return this;
	}

	/**
	 * The sum is computed in float, then truncated to int: 1 plus 2.7f gives 3.
	 */
	@Override
	public VariableNumber inc(float value) {
		this.value += value;
		return this;
	}

	@Override
	public VariableNumber inc(double value) {
		this.value += value;
		return this;
	}

	@Override
	public VariableNumber dec(byte value) {
		this.value -= value;
		return this;
	}

	@Override
	public VariableNumber dec(short value) {
		this.value -= value;
		return this;
	}

	@Override
	public VariableNumber dec(long value) {
		this.value -= value;
		return this;
	}

	@Override
	public VariableNumber dec(float value) {
		this.value -= value;
		return this;
	}

	@Override
	public VariableNumber dec(double value) {
		this.value -= value;
		return this;
	}
}
