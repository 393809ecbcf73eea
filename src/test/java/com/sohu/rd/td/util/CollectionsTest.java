/*
 * Tests the ring list, blocking queue, growable array, ID counter and bucket compressor by
 * asserting the exact contents or printed form each call leaves. Ring lists come prefilled from
 * the ring helper. The queue test has a consumer thread drain the queue while the main thread
 * enqueues, closes and reopens it.
 */
package com.sohu.rd.td.util;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.test.CircleListTester;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class CollectionsTest {
	/**
	 * Caps the ring at max and adds 0 to count-1, so ring(4, 7) ends up holding only 3, 4, 5 and
	 * 6.
	 */
	static CircleList ring(int max, int count) {
		CircleList list = new CircleList(max);
		for (int i = 0; i < count; i++)
			list.add(i);
		return list;
	}

	@Test
	public void circleListKeepsTheNewestAndResizes() throws Exception {
		CircleList list = ring(4, 7);
		assertEquals("[3, 4, 5, 6]", Arrays.toString(list.toArray()));
		Integer[] typed = (Integer[]) list.toArray(new Integer[0]);
		assertEquals("[3, 4, 5, 6]", Arrays.toString(typed));
		assertEquals(5, list.get(2));
		assertEquals(2, list.getLastObjectInStartPos());
		List<Object> walked = new ArrayList<Object>();
		for (Object item : list)
			walked.add(item);
		assertEquals("[3, 4, 5, 6]", walked.toString());

		// Shrinking to 2 returns the old cap, 4, and keeps the two oldest items, 3 and 4. The next
		// add then pushes out 3.
		assertEquals(4, list.resetMaxLength(2));
		assertEquals("[3, 4]", list.toString());
		list.add(7);
		assertEquals("[4, 7]", list.toString());
		// Growing to 6 keeps all four items, so 7 and 8 fill the new room and 9 pushes out 3,
		// leaving 4 through 9.
		list = ring(4, 7);
		list.resetMaxLength(6);
		list.add(7);
		list.add(8);
		list.add(9);
		assertEquals("[4, 5, 6, 7, 8, 9]", list.toString());
		// a middle insert into a full ring that has wrapped drops the oldest item
		list = ring(4, 6);
		list.add(3, "x");
		assertEquals("[3, 4, x, 5]", list.toString());
		assertEquals(2, list.getLastObjectInStartPos());
		// The item goes in at the index first and then the oldest item drops: [3, y, 4, x, 5]
		// loses 3.
		list.add(1, "y");
		assertEquals("[y, 4, x, 5]", list.toString());

		// The tester prints its lines to standard error, so that stream is swapped for a buffer
		// and restored in finally even if main throws.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setErr(new PrintStream(printed, true));
			CircleListTester.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		// Splitting on an optional carriage return counts lines the same way under either line
		// ending.
		String[] lines = printed.toString().trim().split("\\r?\\n");
		assertEquals(100, lines.length);
		assertEquals("[0]", lines[0]);
		assertEquals("[90, 91, 92, 93, 94, 95, 96, 97, 98, 99]", lines[99]);
	}

	@Test
	public void queueBlocksUntilEnqueueAndClose() throws Exception {
		// The consumer stops only when dequeue returns null, which happens after close. The sleeps
		// let it first block on the empty queue and then drain a, b and c.
		final Queue queue = new Queue(new LinkedList());
		final List<Object> taken = new ArrayList<Object>();
		Thread consumer = new Thread() {
			public void run() {
				for (Object item; (item = queue.dequeue()) != null;)
					taken.add(item);
				taken.add("closed");
			}
		};
		consumer.start();
		Thread.sleep(100);
		assertTrue(taken.isEmpty());
		queue.enqueue("a");
		queue.enqueueAll(Arrays.asList("b", "c"));
		Thread.sleep(100);
		queue.close();
		consumer.join(5000);
		assertEquals("[a, b, c, closed]", taken.toString());
		assertNull(queue.dequeue());
		queue.reOpen();
		queue.enqueue("d");
		assertEquals("d", queue.dequeue(false));
		// dequeue(false) hands back d, yet size stays 1, so that call leaves the item queued.
		assertEquals(1, queue.size());
	}

	@Test
	public void dynamicArrayGrowsAndIdsCountUp() {
		// Setting index 6 past capacity 2 grows the array to length 7. toTrimArray drops only the
		// leading null, and get past the end gives null.
		DynamicArray array = new DynamicArray(2);
		array.set(1, "b");
		array.set(6, "g");
		assertEquals(7, array.length());
		assertEquals("[null, b, null, null, null, null, g]", Arrays.toString(array.toArray()));
		assertEquals("[b, null, null, null, null, g]", Arrays.toString(array.toTrimArray()));
		assertNull(array.get(9));

		IDGenerator ids = new IDGenerator(41);
		assertEquals(Long.valueOf(41), ids.nextID());
		assertEquals(Long.valueOf(42), ids.nextID());
		// Starting from Long.MAX_VALUE, the first call returns that value and the next wraps to 1.
		ids = new IDGenerator(Long.MAX_VALUE);
		ids.nextID();
		assertEquals(Long.valueOf(1), ids.nextID());

		// the last bucket is scaled by the same width as the others
		List<Number> ones = new ArrayList<Number>(Collections.nCopies(8, (Number) 1));
		// Eight ones over four buckets put two in each, and every bucket reports the same 100.0.
		assertEquals("[100.0, 100.0, 100.0, 100.0]", Utility.compressData(ones, 4).toString());
	}
}
