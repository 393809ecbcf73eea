/*
 * A mutable long holder that is also a Number. Most mutators return this for chaining; setValue
 * returns the new long instead. compareTo and equals accept only another VariableLong, and the
 * hash matches the formula java.lang.Long uses.
 */
package com.sohu.rd.td.util;

/**
 * VariableLong class for long variable assignment.
 * 
 */
public class VariableLong extends VariableNumber {
	protected long value = 0;

	public VariableLong() {
		this.value = 0L;
	}

	public VariableLong(long value) {
		this.value = value;
	}

	/**
	 * Returns the stored long, not this, so it cannot start a chain of inc or dec calls.
	 */
	public long setValue(long value) {
		this.value = value;
		return this.value;
	}

	public VariableNumber inc(long value) {
		this.value += value;
		return this;
	}

	public VariableNumber inc(Number value) {
		this.value += value.longValue();
		return this;
	}

	public VariableNumber dec(long value) {
		this.value -= value;
		return this;
	}

	public VariableNumber dec(Number value) {
		this.value -= value.longValue();
		return this;
	}

	/**
	 * Keeps only the low 32 bits, so 4294967297L gives 1.
	 */
	public int intValue() {
		return (int) this.value;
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
		return Long.toString(this.value);
	}

	public Long toLong() {
		return new Long(this.value);
	}

	/**
	 * Any argument other than a VariableLong, including a VariableInteger with the same value,
	 * throws ClassCastException.
	 */
	public int compareTo(Object other) {
		if (!(other instanceof VariableLong)) {
			throw new ClassCastException();
		}
		if (this.value > ((VariableLong) other).longValue()) {
			return 1;
		}
		if (this.value < ((VariableLong) other).longValue()) {
			return -1;
		}

		return 0;
	}

	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (!(obj instanceof VariableLong))
			return false;

		if (this.value == ((VariableLong) obj).longValue())
			return true;
		else
			return false;
	}

	/**
	 * Folds the high half into the low half with XOR, so values that differ only above bit 31
	 * still tend to hash apart.
	 */
	public int hashCode() {
		return (int) (this.value ^ (this.value >>> 32));
	}

	/**
	 * Creates a new holder instead of calling super.clone, so it never throws.
	 */
	public Object clone() {
		return new VariableLong(this.value);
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

	@Override
	public VariableNumber inc(int value) {
		this.value += value;
		return this;
	}

	/**
	 * The value is converted to float before adding and then narrowed back to long, so large
	 * values lose precision: 16777217 plus 0f becomes 16777216.
	 */
	@Override
	public VariableNumber inc(float value) {
		this.value += value;
		return this;
	}

	/**
	 * The sum is computed as a double and truncated toward zero when stored: 5 plus -0.5 gives 4.
	 */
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
	public VariableNumber dec(int value) {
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
