/*
 * Waits on the monitor of object_, which is this by default, until the abstract condition holds,
 * and wraps notify and notifyAll for the side that changes that state. condition() runs with the
 * monitor held, so state changes belong under the same lock, followed by signal or broadcast.
 */
package com.sohu.rd.td.util;

public abstract class ConditionWait {
	public ConditionWait() {
		object_ = this;
	}
	
	public ConditionWait(Object object) {
		object_ = object;
	}
	 
	public abstract boolean condition();
	
	public final void conditionWait() throws InterruptedException {
		synchronized(object_) {
			if (condition()) return;
			// Waits again after every wake-up until condition() holds, so a spurious or unrelated
			// notify does not return early.
			do {
				object_.wait();
			} while (!condition());
		}
	}
	
	public final void conditionWait(TimeValue tv) throws InterruptedException, TimeoutException {
		conditionWait(tv, true);
	}
	
	public final void conditionWait(TimeValue tv, boolean hasException) throws InterruptedException, TimeoutException {
		if (tv == null) {
			conditionWait();
			return;
		};

		synchronized(object_) {
			if (condition()) return;
			long coast = 0;
			// Subtracts the time each wait took from what remains; e.g. with 100 ms, a wake-up
			// after 30 ms waits again for 70. Once less than 1 ms remains, it throws
			// TimeoutException if hasException is set, and otherwise returns without the condition
			// holding.
			for (long waitTime = tv.getMilliTime(); waitTime >= 1 || hasException; waitTime -= coast) {
				if (waitTime < 1) throw new TimeoutException();
				long start = System.currentTimeMillis();
				object_.wait(waitTime);
				if (condition()) return;
				coast = System.currentTimeMillis() - start;
			}
		}
	}
	
	public final void signal() {
		synchronized(object_) {
			object_.notify();
		}
	}
	
	public final void broadcast() {
		synchronized(object_) {
			object_.notifyAll();
		}
	}
	
	protected Object object_ = null;
}
