/*
 * Base class for the mutable number holders: subclasses implement an inc and a dec for each
 * primitive type, and the no-argument forms step by one. Subclasses also implement compareTo from
 * the raw Comparable and a clone returning a new holder.
 */
package com.sohu.rd.td.util;

/**
 * Abstract VariableNumber class for number variable assignment.
 * 
 */
public abstract class VariableNumber extends Number implements Comparable,
        Cloneable {
    /**
     * Final, and the literal 1 is an int, so it always dispatches to the subclass's inc(int).
     */
    public final VariableNumber inc() {
        return inc(1);
    }

    public final VariableNumber dec() {
        return dec(1);
    }

    public abstract VariableNumber inc(byte value);

    public abstract VariableNumber inc(short value);

    public abstract VariableNumber inc(int value);

    public abstract VariableNumber inc(long value);

    public abstract VariableNumber inc(float value);

    public abstract VariableNumber inc(double value);

    public abstract VariableNumber dec(byte value);

    public abstract VariableNumber dec(short value);

    public abstract VariableNumber dec(int value);

    public abstract VariableNumber dec(long value);

    public abstract VariableNumber dec(float value);

    public abstract VariableNumber dec(double value);

    /**
     * Declared to throw CloneNotSupportedException; the VariableInteger and VariableLong overrides
     * drop the clause, so callers holding those concrete types need not catch it.
     */
    public abstract Object clone() throws CloneNotSupportedException;
}
