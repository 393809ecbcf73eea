/*
 * Keeps timers in a TreeSet ordered by due time and a TreeMap by id, both changed only under
 * timerLock. Each change notifies the lock so the loop thread recomputes its sleep; the loop takes
 * the earliest due timer, reschedules or forgets it, and calls the handler after leaving the lock.
 * With active false no thread runs eventLoop, so nothing here fires the timers.
 */
package com.sohu.rd.td.util.nio;

import com.sohu.rd.td.util.TimeValue;

import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * Timers that call EventHandler.handleTimeout when due. An active queue fires them on its own
 * daemon thread, holding no lock of its own during the call, so a handler may take the reactor's
 * lock while the reactor thread schedules or cancels timers.
 */
public class TimerQueue {
	private static Logger log = Logger.getLogger(TimerQueue.class.getName());
	static {
		Appender appender = new ConsoleAppender();
		Layout layout = new SimpleLayout();
		((ConsoleAppender) appender).setLayout(layout);
		((ConsoleAppender) appender).setWriter(new OutputStreamWriter(System.err));
		log.addAppender(appender);
	}

	private static final class Timer implements Comparable<Timer> {
		int id;
		EventHandler handler;
		Object arg;
		long due;
		long period;

		public int compareTo(Timer other) {
			// Ties on due fall back to id, so two timers due at the same millisecond stay distinct
			// entries in the TreeSet.
			return due != other.due ? (due < other.due ? -1 : 1) : id - other.id;
		}
	}

	private final Object timerLock = new Object();

	// The due timers in order, and the same timers by id.
	private final TreeSet<Timer> timers = new TreeSet<Timer>();

	private final Map<Integer, Timer> idMap = new TreeMap<Integer, Timer>();

	private int nextId = 0;

	private boolean finished = false;

	private Reactor reactor = null;

	public TimerQueue(boolean active) {
		this(active, null);
	}

	public TimerQueue(boolean active, Reactor reactor) {
		this.reactor = reactor;
		if (active) {
			Thread thread = new Thread("TimerQueue") {
				public void run() {
					eventLoop();
				}
			};
			thread.setDaemon(true);
			thread.start();
		}
	}

	public int scheduleTimer(EventHandler handler, Object arg, TimeValue delay) {
		return scheduleTimer(handler, arg, delay, null);
	}

	/**
	 * @return the timer's id, for cancelTimer
	 */
	public int scheduleTimer(EventHandler handler, Object arg, TimeValue delay, TimeValue period) {
		Timer timer = new Timer();
		timer.handler = handler;
		timer.arg = arg;
		// A null delay makes the timer due at once; a null, zero or negative period makes it
		// one-shot.
		timer.due = System.currentTimeMillis() + (delay == null ? 0 : delay.getMilliTime());
		timer.period = period == null ? 0 : period.getMilliTime();
		synchronized (timerLock) {
			timer.id = nextId++;
			timers.add(timer);
			idMap.put(Integer.valueOf(timer.id), timer);
			timerLock.notifyAll();
		}
		return timer.id;
	}

	/**
	 * @return the cancelled timer's arg, or null when there is no such timer
	 */
	public Object cancelTimer(int id) {
		synchronized (timerLock) {
			Timer timer = idMap.remove(Integer.valueOf(id));
			if (timer == null)
				return null;
			timers.remove(timer);
			return timer.arg;
		}
	}

	public void cancelTimer(EventHandler handler) {
		synchronized (timerLock) {
			// Matches handlers by identity; the iterator's remove keeps the idMap walk valid while
			// entries are dropped.
			for (Iterator<Timer> iter = idMap.values().iterator(); iter.hasNext();) {
				Timer timer = iter.next();
				if (timer.handler == handler) {
					iter.remove();
					timers.remove(timer);
				}
			}
		}
	}

	public void endEventLoop() {
		synchronized (timerLock) {
			// The flag is never cleared, so an ended loop cannot be restarted.
			finished = true;
			timerLock.notifyAll();
		}
	}

	private void eventLoop() {
		while (true) {
			Timer timer;
			synchronized (timerLock) {
				while (true) {
					if (finished)
						return;
					// With no timers wait is 0, which Object.wait treats as no limit, until
					// scheduleTimer or endEventLoop notifies.
					long wait = timers.isEmpty() ? 0 : timers.first().due - System.currentTimeMillis();
					if (!timers.isEmpty() && wait <= 0)
						break;
					try {
						timerLock.wait(wait);
					} catch (InterruptedException e) {
						return;
					}
				}
				timer = timers.pollFirst();
				// The timer is removed before due changes and re-added after, so the TreeSet order
				// holds; the next due counts from the old due, so a late loop fires it again at
				// once.
				if (timer.period > 0) {
					timer.due += timer.period;
					timers.add(timer);
				} else {
					// A one-shot timer leaves idMap here, so cancelling it while its handler runs
					// returns null.
					idMap.remove(Integer.valueOf(timer.id));
				}
			}
			try {
				timer.handler.handleTimeout(new TimeValue().setMilliTime(System.currentTimeMillis()), timer.arg, reactor);
			} catch (Throwable t) {
				log.error("TimerQueue::eventLoop(): handleTimeout error", t);
			}
		}
	}
}
