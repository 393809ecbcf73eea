/*
 * Tests FlowController, which takes items whose getFlowControlKey picks a per-key interval and
 * passes each to a plugin; here the plugin only stamps the time of each call into a shared list.
 * One test checks that calls on a key are spaced by its interval, one checks keys with no entry,
 * with and without a default interval, and one checks how addKey, setContinuous, setInterval and
 * removeKey change the entries.
 */
package com.sohu.rd.td.util.flowcontroller;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.PluginMethod;
import com.sohu.rd.td.util.reference.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FlowControllerTest {
	/**
	 * An item whose flow control key is the object it was built with.
	 */
	static class Item implements FlowControlAble {
		final Object key;

		Item(Object key) {
			this.key = key;
		}

		public Object getFlowControlKey() {
			return key;
		}
	}

	/**
	 * Synchronized because queued calls finish after send returns, so the plugin also runs off the
	 * test thread.
	 */
	final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());

	final PluginMethod record = new PluginMethod() {
		public Object method(Object arg) {
			times.add(System.currentTimeMillis());
			return null;
		}
	};

	/**
	 * Polls every 5 ms for up to 5 seconds, then asserts the exact count, so a call too many fails
	 * as well as one too few.
	 */
	void waitFor(int n) throws InterruptedException {
		long start = System.currentTimeMillis();
		while (times.size() < n && System.currentTimeMillis() - start < 5000)
			Thread.sleep(5);
		assertEquals(n, times.size());
	}

	@Test
	public void callsOnAKeyAreSpacedByItsInterval() throws Exception {
		FlowController controller = new FlowController(new Pair[] { new Pair("k", Integer.valueOf(100)) }, record);
		long start = System.currentTimeMillis();
		for (int i = 0; i < 4; i++)
			controller.send(new Item("k"));
		// The first call on the key has run by the time send returns, since its time is already in
		// the list.
		assertTrue(times.get(0) - start < 50);
		waitFor(4);
		// the slots are the interval apart, counted from the first call's slot
		for (int i = 1; i < 4; i++)
			assertTrue("slot " + i, times.get(i) - start >= 100 * i);
		// once the queued calls have run, the key keeps its interval and its last slot
		controller.send(new Item("k"));
		// Slots at 0, 100, 200 and 300 ms put this fifth call at 400 ms or later.
		waitFor(5);
		assertTrue(times.get(4) - start >= 400);
		// after an idle spell of several intervals a burst is spaced again
		Thread.sleep(500);
		controller.send(new Item("k"));
		controller.send(new Item("k"));
		waitFor(7);
		// The second call of the burst comes at least 90 ms after the first.
		assertTrue(times.toString(), times.get(6) - times.get(5) >= 90);
		assertTrue(controller.setInterval("k", 100));
		controller.close();
	}

	@Test
	public void unknownKeysUseTheDefaultOrPassStraightThrough() throws Exception {
		long start;
		// With no pairs and no default interval, all three calls run inside send: the count is 3
		// at once and no entry is made.
		FlowController straight = new FlowController(null, record);
		for (int i = 0; i < 3; i++)
			straight.send(new Item("free"));
		assertEquals(3, times.size());
		assertTrue(straight.getFlowControlMap().isEmpty());
		straight.close();

		times.clear();
		// The third argument is a default interval of 100 ms for keys with no entry.
		FlowController byDefault = new FlowController(null, record, 100);
		start = System.currentTimeMillis();
		byDefault.send(new Item("d"));
		byDefault.send(new Item("d"));
		// Only the first call has run when the second send returns.
		assertEquals(1, times.size());
		waitFor(2);
		assertTrue(times.get(1) - start >= 100);
		byDefault.close();
	}

	@Test
	public void entriesChangeBySetIntervalSetContinuousAndRemoveKey() throws Exception {
		FlowController controller = new FlowController(null, record);
		assertTrue(controller.addKey("k", 500));
		assertFalse(controller.addKey("k", 500));
		assertTrue(controller.setContinuous("k", false));
		assertFalse(controller.getFlowControlMap().get("k").isContinuous());
		// With an interval of 0 both calls run at once.
		assertTrue(controller.setInterval("k", 0));
		controller.send(new Item("k"));
		controller.send(new Item("k"));
		assertEquals(2, times.size());
		assertTrue(controller.removeKey("k"));
		assertFalse(controller.removeKey("k"));
		// The key was removed, so its interval can no longer be set.
		assertFalse(controller.setInterval("k", 10));
		controller.close();
	}
}
