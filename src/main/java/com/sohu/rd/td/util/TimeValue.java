/*
 * Holds a duration as seconds plus nanoseconds and converts it to and from milliseconds; equality
 * uses the stored fields as they are, so TimeValue(1, 0) differs from TimeValue(0, 1000000000).
 */
package com.sohu.rd.td.util;

import java.io.Serializable;

/**
 * A relative duration: whole seconds plus nanoseconds.
 */
public class TimeValue implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final TimeValue zero = new TimeValue();

	private long sec_;

	private int nanos_;

	public TimeValue() {
		this(0L, 0);
	}

	public TimeValue(long sec) {
		this(sec, 0);
	}

	public TimeValue(long sec, int nanos) {
		sec_ = sec;
		nanos_ = nanos;
	}

	public long sec() {
		return sec_;
	}

	public int nanos() {
		return nanos_;
	}

	public long getMilliTime() {
		// Nanoseconds below a millisecond are dropped: 2 s and 1500000 ns give 2001.
		return sec_ * 1000 + nanos_ / 1000000;
	}

	public TimeValue setMilliTime(long ms) {
		sec_ = ms / 1000;
		// The remainder keeps the sign of ms, so -1500 gives -1 s and -500000000 ns.
		nanos_ = (int) (ms % 1000) * 1000000;
		return this;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TimeValue))
			return false;
		TimeValue tv = (TimeValue) obj;
		return sec_ == tv.sec_ && nanos_ == tv.nanos_;
	}

	public int hashCode() {
		return (int) (sec_ ^ (sec_ >>> 32)) * 31 + nanos_;
	}

	public String toString() {
		return sec_ + "s " + nanos_ + "ns";
	}
}
