package com.sohu.rd.td.util.asx;

import com.sohu.rd.td.util.TimeValue;

import java.util.LinkedList;

/**
 * An unbounded FIFO of MessageBlocks. The queue takes over the enqueuer's reference; whoever
 * dequeues a block releases it.
 */
public class MessageQueue {
	private final LinkedList<MessageBlock> blocks = new LinkedList<MessageBlock>();

	public void enqueueTail(MessageBlock mb) {
		synchronized (blocks) {
			blocks.addLast(mb);
			// One block added, so waking one waiter is enough.
			blocks.notify();
		}
	}

	/**
	 * A null or zero timeout waits without limit; any other waits that long and then gives null.
	 */
	public MessageBlock dequeueHead(TimeValue timeout) throws InterruptedException {
		boolean forever = timeout == null || TimeValue.zero.equals(timeout);
		// The deadline is fixed once, so repeated or early wakeups never stretch the total wait. A
		// negative timeout puts it in the past and returns null at once when empty.
		long deadline = forever ? 0 : System.currentTimeMillis() + timeout.getMilliTime();
		synchronized (blocks) {
			while (blocks.isEmpty()) {
				if (forever) {
					blocks.wait();
				} else {
					long left = deadline - System.currentTimeMillis();
					// Must stop here, since wait(0) would wait without limit.
					if (left <= 0)
						return null;
					blocks.wait(left);
				}
			}
			return blocks.removeFirst();
		}
	}
}
