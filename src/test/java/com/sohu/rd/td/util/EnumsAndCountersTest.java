/*
 * Covers the enum bit-mask and name-string helpers, the locked and plain counters, the water-level
 * counters that block a thread at their bounds, and the stopwatch, calendar reader and caller-line
 * logger. The counter test runs four threads against shared counters, then two threads that
 * compare two locked values with each other. The water-level test pairs the main thread with one
 * blocked thread and checks both how long it waited and the final value.
 */
package com.sohu.rd.td.util;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.test.EnumUtilTest;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.junit.runner.JUnitCore;

public class EnumsAndCountersTest {
	/**
	 * Thirty-six constants put e35 at bit 35, beyond the reach of an int, which is why the mask is
	 * a long.
	 */
	enum Wide { e0, e1, e2, e3, e4, e5, e6, e7, e8, e9, e10, e11, e12, e13, e14, e15, e16, e17, e18, e19, e20,
		e21, e22, e23, e24, e25, e26, e27, e28, e29, e30, e31, e32, e33, e34, e35 }

	/**
	 * greenish begins with green. The check returns false once greenish is in the set and true for
	 * red and green alone.
	 */
	enum Color { red, green, greenish }

	@Test
	public void enumMasksAndNames() {
		Enum[] picked = { Wide.e1, Wide.e31, Wide.e35 };
		long mask = EnumUtil.buildMask(picked);
		// Each constant sets the bit at its ordinal, so e1 gives 2, e31 gives 2^31 and e35 gives
		// 2^35.
		assertEquals((1L << 1) | (1L << 31) | (1L << 35), mask);
		assertEquals("[e1, e31, e35]", EnumUtil.parseMask(mask, Wide.values()).toString());
		assertTrue(EnumUtil.maskHit(mask, Wide.e35));
		assertFalse(EnumUtil.maskHit(mask, Wide.e3));

		String names = EnumUtil.buildString(new Enum[] { Color.red, Color.green }, "(", ")", "|");
		assertEquals("(red|green)", names);
		Set<Enum> parsed = EnumUtil.parseString(names, new Enum[] { Color.red, Color.green });
		assertEquals("[red, green]", parsed.toString());
		// green is found as one comma-separated entry of "a,green" and is not found in "a,red".
		assertTrue(EnumUtil.stringHit("a,green", Color.green));
		assertFalse(EnumUtil.stringHit("a,red", Color.green));
		assertFalse(EnumUtil.nameConflictCheck(Color.values()));
		assertTrue(EnumUtil.nameConflictCheck(new Enum[] { Color.red, Color.green }));

		// Runs the EnumUtilTest suite in the same JVM and requires every test in it to pass.
		assertTrue(JUnitCore.runClasses(EnumUtilTest.class).wasSuccessful());
	}

	@Test
	public void countersUnderThreads() throws Exception {
		final SynchronizedVariableInteger ints = new SynchronizedVariableInteger();
		// Starts at 10, so four threads each adding 2 ten thousand times end at 10 + 80000 =
		// 80010. 40000 on the int counter likewise shows that no increment was lost.
		final SynchronizedVariableLong longs = new SynchronizedVariableLong(10);
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 10000; i++) {
						ints.incAndGetValue();
						longs.inc(2L);
					}
				}
			};
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		assertEquals(40000, ints.intValue());
		assertEquals(80010, longs.longValue());
		// Returns the old 40000 and leaves 3, which decAndGetValue(2) then brings down to 1.
		assertEquals(40000, ints.setValueAndGetOldValue(3));
		assertEquals(1, ints.decAndGetValue(2));

		// two values with their own locks compare each other from two threads without deadlock
		final SynchronizedVariableLong other = new SynchronizedVariableLong(10);
		Thread[] comparers = { new Thread() {
			public void run() {
				for (int i = 0; i < 200000; i++)
					longs.compareTo(other);
			}
		}, new Thread() {
			public void run() {
				for (int i = 0; i < 200000; i++)
					other.equals(longs);
			}
		} };
		// Daemon threads and the timed join make a deadlock fail the test with a message instead
		// of hanging the run.
		for (Thread thread : comparers) {
			thread.setDaemon(true);
			thread.start();
		}
		for (Thread thread : comparers) {
			thread.join(20000);
			assertFalse("deadlocked", thread.isAlive());
		}

		VariableInteger i = new VariableInteger(5);
		// inc and dec return the counter itself, so they chain: 5 + 3 - 1 = 7.
		i.inc(3).dec(Integer.valueOf(1));
		assertEquals(7, i.intValue());
		VariableLong l = new VariableLong(1);
		// 1 + (Long.MAX_VALUE - 1) reaches Long.MAX_VALUE exactly, without overflowing.
		l.inc(Long.MAX_VALUE - 1);
		assertEquals(Long.MAX_VALUE, l.longValue());
		assertTrue(new VariableBoolean("true").booleanValue());
		assertFalse(new VariableBoolean(true).setValue(false).booleanValue());
	}

	@Test
	public void waterLevelsBlockUntilTheOtherSideMoves() throws Exception {
		final SyncWaterLevelVariableInteger level = new SyncWaterLevelVariableInteger(0);
		// Bounds of 0 and 2 plus two increments put the counter at its upper bound. The producer's
		// third levelInc therefore blocks until levelDec makes room.
		level.setLevel(0, 2);
		level.levelInc();
		level.levelInc();
		final long[] blockedFor = new long[1];
		Thread producer = new Thread() {
			public void run() {
				long start = System.currentTimeMillis();
				level.levelInc();
				blockedFor[0] = System.currentTimeMillis() - start;
			}
		};
		producer.start();
		Thread.sleep(300);
		assertEquals(2, level.intValue());
		// levelDec returns the new value, 1. The released producer then brings the counter back to
		// 2, and its block of at least 250 ms shows it waited through most of the 300 ms sleep.
		assertEquals(1, level.levelDec());
		producer.join(5000);
		assertTrue(blockedFor[0] + " ms", blockedFor[0] >= 250);
		assertEquals(2, level.intValue());

		final SyncWaterLevelVariableLong low = new SyncWaterLevelVariableLong(0L);
		// At the lower bound 0, the consumer's levelDec blocks. levelInc(3L) raises the counter to
		// 3, and the consumer's decrement then leaves 2.
		low.setLevel(0L, 10L);
		Thread consumer = new Thread() {
			public void run() {
				low.levelDec();
			}
		};
		consumer.start();
		Thread.sleep(300);
		assertTrue(consumer.isAlive());
		low.levelInc(3L);
		consumer.join(5000);
		assertFalse(consumer.isAlive());
		assertEquals(2L, low.longValue());
	}

	@Test
	public void stopWatchCalendarAndCallerLines() throws Exception {
		StopWatch watch = new StopWatch();
		// end() before any start() returns -1.
		assertEquals(-1, watch.end());
		watch.start();
		Thread.sleep(50);
		assertTrue(watch.end() >= 50);

		// getMonth is 1-based, so January gives 1. This calendar falls on a Sunday, which getDay
		// reports as 7, and the next one falls on a Monday, reported as 1.
		CalendarGetter sunday = new CalendarGetter(new GregorianCalendar(2008, Calendar.JANUARY, 6, 13, 5, 9));
		assertEquals(Integer.valueOf(1), sunday.getMonth());
		assertEquals(Integer.valueOf(7), sunday.getDay());
		assertEquals(Integer.valueOf(13), sunday.getHour());
		assertEquals(Integer.valueOf(1), new CalendarGetter(new GregorianCalendar(2008, Calendar.DECEMBER, 1)).getDay());

		Logger logger = Logger.getLogger("stacktraced.test");
		StringWriter out = new StringWriter();
		logger.addAppender(new WriterAppender(new SimpleLayout(), out));
		// The expected line is the logger call just below, because StackTracedLogger prefixes the
		// message with the caller's class, method and line number.
		int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
		new StackTracedLogger(logger).info("hello");
		assertEquals("INFO - " + getClass().getName() + "::stopWatchCalendarAndCallerLines()#" + line + " hello",
				out.toString().trim());
	}
}
