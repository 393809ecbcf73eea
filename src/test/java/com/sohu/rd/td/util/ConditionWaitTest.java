/*
 * Checks ConditionWait's timed wait and Utility.waitForMultiObjects using a flag whose condition
 * is a volatile boolean. A helper thread sets the flag and then calls broadcast to wake any
 * waiter.
 */
package com.sohu.rd.td.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConditionWaitTest {
	static class Flag extends ConditionWait {
		/**
		 * Volatile so that the helper thread's write is seen by whichever thread calls
		 * condition().
		 */
		volatile boolean set;

		public boolean condition() {
			return set;
		}

		void setLater(final long ms) {
			new Thread() {
				public void run() {
					try {
						Thread.sleep(ms);
					} catch (InterruptedException e) {
					}
					set = true;
					broadcast();
				}
			}.start();
		}
	}

	@Test
	public void timedWaitTimesOutOrReturnsOnSignal() throws Exception {
		Flag never = new Flag();
		long start = System.currentTimeMillis();
		try {
			never.conditionWait(new TimeValue().setMilliTime(200));
			fail("no timeout");
		} catch (TimeoutException e) {
		}
		// 190 rather than 200 leaves slack for clock granularity.
		assertTrue(System.currentTimeMillis() - start >= 190);

		Flag soon = new Flag();
		soon.setLater(50);
		start = System.currentTimeMillis();
		// The limit is ten seconds, so returning in under five shows that the signal, not the
		// timeout, ended the wait.
		soon.conditionWait(new TimeValue(10));
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void waitForMultiObjectsMarksThoseThatCameTrue() {
		Flag soon = new Flag();
		Flag never = new Flag();
		Flag already = new Flag();
		already.set = true;
		soon.setLater(50);
		// already is true from the start and soon turns true after 50 ms. Both are marked, while
		// never stays false.
		boolean[] result = Utility.waitForMultiObjects(new ConditionWait[] { soon, never, already }, new TimeValue(1));
		assertArrayEquals(new boolean[] { true, false, true }, result);
	}

	@Test
	public void waitForMultiObjectsUsesTheWholeShare() {
		long start = System.currentTimeMillis();
		// One second plus half a billion nanoseconds is 1.5 s. The flag never turns true, so the
		// whole span must pass; 1400 ms leaves slack.
		boolean[] result = Utility.waitForMultiObjects(new ConditionWait[] { new Flag() }, new TimeValue(1, 500000000));
		long spent = System.currentTimeMillis() - start;
		assertFalse(result[0]);
		assertTrue("waited " + spent, spent >= 1400);
	}
}
