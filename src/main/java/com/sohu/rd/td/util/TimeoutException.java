/*
 * An exception signalling an expired wait, optionally naming the timeout and what was being waited
 * for.
 */
package com.sohu.rd.td.util;

public class TimeoutException extends Exception {
    public TimeoutException() {
        super("Timed Out");
    }
    
    public TimeoutException(TimeValue timeout, String desc) {
        super ("Timed Out in " + timeout + ": " + desc);
    }
}
