/*
 * A mutable boolean holder whose setter returns the holder for chaining.
 */
package com.sohu.rd.td.util;

/**
 * VariableBoolean class for boolean variable assignment.
 * 
 */
public class VariableBoolean {
    private boolean value = false;

    public VariableBoolean() {
        value = false;
    }

    public VariableBoolean(boolean b) {
        value = b;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; null and any other text
     * give false.
     */
    public VariableBoolean(String b) {
        value = Boolean.parseBoolean(b);
    }

    public VariableBoolean setValue(boolean b) {
        this.value = b;
        return this;
    }

    public boolean booleanValue() {
        return this.value;
    }
}
