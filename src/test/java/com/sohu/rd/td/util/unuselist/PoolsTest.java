/*
 * Tests the UnUseList object pool and the shared WorkerThreadPool. The first test moves a
 * reference-counted Buffer through newInstance, addref and release, then checks reuse, the clear()
 * on return, and the counters in dump(). The second test holds workers on a latch to show at most
 * four run at once and that a fifth submission waits. It also checks that workers which throw do
 * not lose pool threads.
 */
package com.sohu.rd.td.util.unuselist;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.thread.Worker;
import com.sohu.rd.td.util.thread.WorkerThreadPool;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PoolsTest {
	/**
	 * clear() runs when the last reference is released, which the test sees as text becoming null.
	 */
	public static class Buffer extends UnUseListAbleImpl {
		String text;

		public void clear() {
			text = null;
		}
	}

	@Test
	public void releasedObjectsAreHandedOutAgain() {
		UnUseList pool = UnUseList.instance();
		String name = Buffer.class.getName();
		Buffer first = (Buffer) pool.newInstance(name);
		assertEquals(1, first.refCount());
		first.text = "used";
		first.addref();
		assertTrue(first.release());
		// One reference is still held, so first is not back in the pool and a second object is
		// created.
		assertNotSame(first, pool.newInstance(name));
		// The count reaches zero here, so the object is returned and cleared.
		assertTrue(first.release());
		assertNull(first.text);
		Buffer again = (Buffer) pool.newInstance(name);
		assertSame(first, again);
		assertEquals(1, again.refCount());
		// String is not a pooled type, so no instance is handed out.
		assertNull(pool.newInstance("java.lang.String"));
		String dump = pool.dump();
		// There were three requests by this name and two fresh creations. The pool is a singleton,
		// so these counts assume no other test used Buffer.
		assertTrue(dump, dump.contains("key(" + name + ")---newCount(2)"));
		assertTrue(dump, dump.contains("key(" + name + ")---returnCount(0)"));
		assertTrue(dump, dump.contains("key(" + name + ")---requestCount(3)"));
	}

	@Test
	public void workersShareAtMostFourThreads() throws Exception {
		final Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());
		final CountDownLatch hold = new CountDownLatch(1);
		// 12 is the total number of blocked runs: four, plus the fifth, plus seven more.
		final CountDownLatch done = new CountDownLatch(12);
		final WorkerThreadPool pool = WorkerThreadPool.getInstance();
		final Worker blocked = new Worker() {
			public void run() {
				threads.add(Thread.currentThread());
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
				done.countDown();
			}
		};
		for (int i = 0; i < 4; i++)
			pool.executeWorkerThread(blocked);
		// The submission runs on its own thread because it is expected to block while all four
		// pool threads are busy.
		Thread fifth = new Thread() {
			public void run() {
				pool.executeWorkerThread(blocked);
			}
		};
		fifth.start();
		Thread.sleep(200);
		assertEquals(4, threads.size());
		assertTrue(fifth.isAlive());
		hold.countDown();
		fifth.join(5000);
		// These seven runs must reuse the same four threads, so the set stays at four.
		for (int i = 0; i < 7; i++)
			pool.executeWorkerThread(blocked);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(4, threads.size());

		// a worker that throws leaves its thread in the pool
		final CountDownLatch after = new CountDownLatch(4);
		// Each throwing worker occupies a thread. The four later workers can only all finish if
		// those threads survive the exception.
		for (int i = 0; i < 4; i++)
			pool.executeWorkerThread(new Worker() {
				public void run() {
					throw new IllegalStateException("worker failed");
				}
			});
		for (int i = 0; i < 4; i++)
			pool.executeWorkerThread(new Worker() {
				public void run() {
					after.countDown();
				}
			});
		assertTrue(after.await(5, TimeUnit.SECONDS));
	}
}
