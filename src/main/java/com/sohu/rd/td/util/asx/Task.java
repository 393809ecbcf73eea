package com.sohu.rd.td.util.asx;

import com.sohu.rd.td.util.ConditionWait;
import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.TimeoutException;

import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * A pool of worker threads fed by a priority queue of MessageBlocks. put() takes a reference of
 * its own on the block, and the task releases it once worker() has returned.
 */
public abstract class Task {
	private static Logger log = Logger.getLogger(Task.class.getName());
	static {
		Appender appender = new ConsoleAppender();
		Layout layout = new SimpleLayout();
		((ConsoleAppender) appender).setLayout(layout);
		((ConsoleAppender) appender).setWriter(new OutputStreamWriter(System.err));
		log.addAppender(appender);
	}

	private final LinkedList<MessageBlock> queue = new LinkedList<MessageBlock>();

	/**
	 * Numbers of live threads; a number is added before its thread starts and removed only as svc
	 * ends, so no two threads share one.
	 */
	private final Set<Integer> running = new HashSet<Integer>();

	private int threadCount = 0;

	private boolean stopped = false;

	// Every thread has ended; the threads notify the queue monitor as they end.
	private final ConditionWait allEnded = new ConditionWait(queue) {
		public boolean condition() {
			return running.isEmpty();
		}
	};

	public Task() {
	}

	public abstract void worker(MessageBlock mb, int thread_num);

	public boolean svcinit(int thread_num) {
		return true;
	}

	public void svcclose(int thread_num) {
	}

	/**
	 * @param args the number of threads, an Integer
	 * @return 0 when the threads are started
	 */
	public int open(Object args) {
		synchronized (queue) {
			// Cleared first, since setThreadCount starts nothing while stopped.
			stopped = false;
			// args must be an Integer; anything else throws ClassCastException.
			setThreadCount(((Integer) args).intValue());
		}
		return 0;
	}

	/**
	 * Queues the block by its priority, higher first and FIFO among equals.
	 * 
	 * @return the number of queued blocks, or -1 once the task is stopped
	 */
	public int put(MessageBlock mb, TimeValue timeout) {
		synchronized (queue) {
			if (stopped)
				return -1;
			// This reference belongs to the queue; svc releases it after worker(), or signal(0)
			// while the block is still queued.
			mb.addref();
			// Walks back from the tail to the last block of equal or higher priority and steps
			// past it; finding none leaves the iterator at the head. [5,3,3] plus 3 gives
			// [5,3,3,3]; plus 4 gives [5,4,3,3].
			ListIterator<MessageBlock> iter = queue.listIterator(queue.size());
			while (iter.hasPrevious()) {
				if (iter.previous().msgPriority() >= mb.msgPriority()) {
					iter.next();
					break;
				}
			}
			iter.add(mb);
			// All threads wait on this monitor for different reasons, so all must wake.
			queue.notifyAll();
			return queue.size();
		}
	}

	/**
	 * 0 stops the task: each thread ends after its current block, and queued blocks are released.
	 */
	public void signal(int signal) {
		if (signal != 0)
			return;
		synchronized (queue) {
			stopped = true;
			while (!queue.isEmpty())
				queue.removeFirst().release();
			queue.notifyAll();
		}
	}

	/**
	 * 3 sets a new number of threads.
	 */
	public void signal(int signal, int value) {
		if (signal != 3)
			return;
		synchronized (queue) {
			// Threads numbered at or above value end after their current block; a larger value
			// starts the missing numbers.
			setThreadCount(value);
			queue.notifyAll();
		}
	}

	public void join() throws InterruptedException {
		allEnded.conditionWait();
	}

	public void join(TimeValue timeout) throws InterruptedException, TimeoutException {
		try {
			allEnded.conditionWait(timeout);
		} catch (TimeoutException e) {
			throw new TimeoutException(timeout, "join " + getClass().getName());
		}
	}

	// Called holding the queue lock: starts the missing threads numbered below count.
	private void setThreadCount(int count) {
		threadCount = count;
		if (stopped)
			return;
		for (int i = 0; i < count; i++) {
			// false while a thread with this number is still alive, including one closing after a
			// lowered count; it rechecks the count before ending.
			if (running.add(Integer.valueOf(i))) {
				final int thread_num = i;
				Thread thread = new Thread(getClass().getName() + "-" + i) {
					public void run() {
						svc(thread_num);
					}
				};
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	private void svc(int thread_num) {
		boolean inited;
		while (true) {
			// When svcinit fails the thread takes no block and ends at once.
			inited = svcinit(thread_num);
			if (inited) {
				try {
					MessageBlock mb;
					while ((mb = next(thread_num)) != null) {
						try {
							worker(mb, thread_num);
						} catch (Throwable t) {
							log.error("Task::svc(): worker error", t);
						} finally {
							// Released even when worker throws.
							mb.release();
						}
					}
				} finally {
					// svcclose runs once for each svcinit that returned true.
					svcclose(thread_num);
				}
			}
			synchronized (queue) {
				// A thread count raised again while this thread was closing keeps it running.
				if (inited && !stopped && thread_num < threadCount)
					continue;
				running.remove(Integer.valueOf(thread_num));
				// Wakes join(), which waits on this monitor for running to empty.
				queue.notifyAll();
				return;
			}
		}
	}

	// The next block for this thread, or null when the thread is to end.
	private MessageBlock next(int thread_num) {
		synchronized (queue) {
			while (!stopped && thread_num < threadCount && queue.isEmpty()) {
				try {
					queue.wait();
				} catch (InterruptedException e) {
					// An interrupt ends the thread as a stop would.
					return null;
				}
			}
			// After waking, a stop or a lowered count wins over queued blocks.
			if (stopped || thread_num >= threadCount)
				return null;
			return queue.removeFirst();
		}
	}
}
