package com.sohu.rd.td.util.asx;

import com.sohu.rd.td.util.unuselist.UnUseListAbleImpl;

/**
 * A pooled, reference-counted carrier of one object with a priority; get one from
 * UnUseList.instance().newInstance("com.sohu.rd.td.util.asx.MessageBlock").
 */
public class MessageBlock extends UnUseListAbleImpl {
	// No field initialisers: the base constructor calls clear() before they would run.
	private Object obj;

	/**
	 * Task.put queues a higher priority first; 0 until set.
	 */
	private long msgPriority;

	public MessageBlock() {
	}

	public void init(Object obj) {
		this.obj = obj;
	}

	public Object obj() {
		return obj;
	}

	public void msgPriority(long msgPriority) {
		this.msgPriority = msgPriority;
	}

	public long msgPriority() {
		return msgPriority;
	}

	/**
	 * Leaves the block as a new one holds it: no object and priority 0.
	 */
	public void clear() {
		obj = null;
		msgPriority = 0;
	}
}
