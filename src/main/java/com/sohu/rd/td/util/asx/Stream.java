package com.sohu.rd.td.util.asx;

import com.sohu.rd.td.util.TimeValue;

/**
 * A processing stream built on the Task at its head: every block put into the stream goes to that
 * Task.
 */
public class Stream {
	private Task head = null;

	public Stream(Task head) {
		this.head = head;
	}

	/**
	 * The head Task's answer: the queue size, or -1 once it is stopped.
	 */
	public int put(MessageBlock mb, TimeValue timeout) {
		return head.put(mb, timeout);
	}
}
