/*
 * Drives the asx Task, Stream and MessageQueue with message blocks taken from UnUseList.
 * Recorder's worker waits on the gate latch, records each block's object and thread number, and
 * counts down the done latch. A test can therefore hold the workers, queue blocks, release the
 * workers and wait for a known count. The caller releases each block after put, which must return
 * a positive value while the task is open.
 */
package com.sohu.rd.td.util.asx;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.unuselist.UnUseList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskTest {
	static MessageBlock block(Object obj, long priority) {
		// Blocks are obtained from UnUseList by class name, and each holder releases its block
		// when done.
		MessageBlock mb = (MessageBlock) UnUseList.instance().newInstance("com.sohu.rd.td.util.asx.MessageBlock");
		mb.init(obj);
		mb.msgPriority(priority);
		return mb;
	}

	static class Recorder extends Task {
		final List<Object> seen = Collections.synchronizedList(new ArrayList<Object>());
		final Set<Integer> threads = Collections.synchronizedSet(new HashSet<Integer>());
		/**
		 * Both latches start at zero, so worker neither waits nor is counted until a test swaps in
		 * fresh latches. They are volatile because tests replace them while workers run.
		 */
		volatile CountDownLatch gate = new CountDownLatch(0);
		volatile CountDownLatch done = new CountDownLatch(0);

		public void worker(MessageBlock mb, int thread_num) {
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
			seen.add(mb.obj());
			threads.add(thread_num);
			done.countDown();
		}
	}

	static void put(Task task, Object obj, long priority) {
		MessageBlock mb = block(obj, priority);
		assertTrue(task.put(mb, TimeValue.zero) > 0);
		mb.release();
	}

	@Test
	public void higherPriorityFirstThenStop() throws Exception {
		Recorder task = new Recorder();
		task.gate = new CountDownLatch(1);
		task.done = new CountDownLatch(5);
		assertEquals(0, task.open(Integer.valueOf(1)));
		put(task, "blocker", 0);
		Thread.sleep(100); // the single thread now holds "blocker"
		// With the only thread busy, these four blocks queue up and come out highest priority
		// first, and the two priority-1 blocks keep their arrival order.
		put(task, "low", 1);
		put(task, "high", 9);
		put(task, "low2", 1);
		put(task, "mid", 5);
		task.gate.countDown();
		assertTrue(task.done.await(5, TimeUnit.SECONDS));
		assertEquals(java.util.Arrays.asList("blocker", "high", "mid", "low", "low2"), task.seen);

		// signal(0) ends the task's threads. After join, put refuses new blocks with -1.
		task.signal(0);
		task.join(new TimeValue(5));
		MessageBlock mb = block("late", 0);
		assertEquals(-1, task.put(mb, TimeValue.zero));
		mb.release();
	}

	@Test
	public void threadCountChangesBySignal3() throws Exception {
		Recorder task = new Recorder();
		task.open(Integer.valueOf(1));
		// signal(3, 3) raises the thread count to three. The closed gate keeps each thread on one
		// block, so three different thread numbers appear.
		task.signal(3, 3);
		task.gate = new CountDownLatch(1);
		task.done = new CountDownLatch(3);
		for (int i = 0; i < 3; i++)
			put(task, "x" + i, 0);
		Thread.sleep(200);
		task.gate.countDown();
		assertTrue(task.done.await(5, TimeUnit.SECONDS));
		assertEquals(3, task.threads.size());

		// signal(3, 1) drops back to one thread, so all four later blocks run on thread number 0.
		task.signal(3, 1);
		Thread.sleep(200);
		task.threads.clear();
		task.done = new CountDownLatch(4);
		for (int i = 0; i < 4; i++)
			put(task, "y" + i, 0);
		assertTrue(task.done.await(5, TimeUnit.SECONDS));
		assertEquals(Collections.singleton(0), task.threads);
		task.signal(0);
		task.join();
	}

	@Test
	public void streamHandsBlocksToItsHeadTask() throws Exception {
		Recorder head = new Recorder();
		head.done = new CountDownLatch(1);
		head.open(Integer.valueOf(1));
		// The stream takes head as its head task, and a block put on the stream reaches head's
		// worker.
		Stream stream = new Stream(head);
		MessageBlock mb = block("through the stream", 0);
		assertTrue(stream.put(mb, null) > 0);
		mb.release();
		assertTrue(head.done.await(5, TimeUnit.SECONDS));
		assertEquals("through the stream", head.seen.get(0));
		head.signal(0);
		head.join();
	}

	@Test
	public void messageQueueIsFifoAndTimedDequeueGivesNull() throws Exception {
		MessageQueue queue = new MessageQueue();
		// dequeueHead takes blocks in insertion order, and b's priority of 9 does not move it
		// ahead of a.
		queue.enqueueTail(block("a", 0));
		queue.enqueueTail(block("b", 9));
		MessageBlock first = queue.dequeueHead(null);
		MessageBlock second = queue.dequeueHead(TimeValue.zero);
		assertEquals("a", first.obj());
		assertEquals("b", second.obj());
		first.release();
		second.release();
		long start = System.currentTimeMillis();
		// On an empty queue, the 150 ms limit ends with null instead of a block.
		assertNull(queue.dequeueHead(new TimeValue().setMilliTime(150)));
		assertTrue(System.currentTimeMillis() - start >= 140);
	}
}
