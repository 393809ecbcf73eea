/*
 * Throttles calls to a PluginMethod per key. send looks up the object's getFlowControlKey in a map
 * of Entry objects; each Entry holds a minimum interval and either calls the method at once or
 * schedules it on a shared TimerQueue, so calls for one key are spaced by that interval. Keys come
 * from the constructor's Pair list, from addKey, or lazily with defaultInterval when it is above
 * 1. Objects whose key has no entry, under a default of 1 or less, pass straight through. The map
 * is guarded by locking on itself and each Entry by its own monitor. close ends the timer loop and
 * drops every entry.
 */
package com.sohu.rd.td.util.flowcontroller;

import com.sohu.rd.td.util.PluginMethod;
import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.nio.EventHandler;
import com.sohu.rd.td.util.nio.Reactor;
import com.sohu.rd.td.util.nio.TimerQueue;
import com.sohu.rd.td.util.reference.Pair;

import java.io.OutputStreamWriter;
import java.nio.channels.SelectableChannel;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

public class FlowController {
    /**
     * The static block sends this logger's output to standard error at ERROR level, so the info
     * and debug messages below are dropped unless the level is changed.
     */
    protected static Logger log = Logger.getLogger(FlowController.class.getName());
    static{
        Appender appender = new ConsoleAppender();
        Layout layout = new SimpleLayout();
        
        appender.setName("ConsolAppender");
        ((ConsoleAppender)appender).setLayout(layout);
        ((ConsoleAppender)appender).setWriter(new OutputStreamWriter(System.err));
        
        log.addAppender(appender);
        
        log.setLevel(Level.ERROR);
    }
	/**
	 * Per-key throttling state: the minimum spacing, the last used slot, and how many scheduled
	 * calls have not yet run.
	 */
	public class Entry{
		protected long interval = 0;
		protected long lastTime = 0;
		/**
		 * Raised in add when a call is scheduled and lowered in execute after it has run, so
		 * getRemain reports calls still waiting.
		 */
		protected long remain = 0;
		/**
		 * When true, each wait is measured from the last scheduled slot instead of from the time
		 * of the call.
		 */
		protected boolean continuous = true;
		protected TimerQueue timerQueue = null;
		/**
		 * Only handleTimeout is used: the timer hands back the queued object as the attachment and
		 * it is run through execute. The other callbacks throw because an entry registers no
		 * channels.
		 */
		protected EventHandler handler = new EventHandler(){
			public int handleAccept(SelectableChannel channel,
					Object attachment, Reactor reactor) {
			    throw new UnsupportedOperationException();
			}
			public int handleClose(SelectableChannel channel,
					Object attachment, Reactor reactor) {
				throw new UnsupportedOperationException();
			}
			public int handleConnection(SelectableChannel channel,
					Object attachment, Reactor reactor) {
				throw new UnsupportedOperationException();
			}
			public int handleRead(SelectableChannel channel, Object attachment,
					Reactor reactor) {
				throw new UnsupportedOperationException();
			}
			public int handleTimeout(TimeValue tv, Object attachment,
					Reactor reactor) {
			    log.debug("handle timeout");
				execute(attachment);
				return 0;
			}
			public int handleWrite(SelectableChannel channel,
					Object attachment, Reactor reactor) {
				throw new UnsupportedOperationException();
			}
		};
		
		protected PluginMethod method = null;
		
		/**
		 * The entry stays once its queued calls have run, so the key keeps its interval and its
		 * last slot.
		 */
		public Entry(long interval, PluginMethod method, TimerQueue timerQueue){
			this.interval = interval;
			this.method = method;
			this.timerQueue = timerQueue;
		}
		
        public synchronized long getRemain(){
            return remain;
        }
        
		public boolean isContinuous() {
            return continuous;
        }
        public void setContinuous(boolean continuous) {
            this.continuous = continuous;
        }
        /**
         * The count drops only after the method returns, under the entry lock that add also uses.
         */
        protected void execute(Object attachment){
			method.method(attachment);
			synchronized(this){
				remain--;
			}
		}
        /**
         * With interval 1000 and the last slot 300 ms ago, the wait is 700 ms; in continuous mode
         * lastTime moves to the scheduled slot (now + 700), so a burst queues up at 1000 ms
         * spacing, otherwise lastTime is just now. A key idle for longer than its interval starts
         * again from now.
         */
        public void add(FlowControlAble object){
            long interval_wait = 0;
            synchronized(this){
                // A lastTime of 0 means the key has not been used yet, so its first call runs at
                // once.
                if(lastTime == 0){
                    interval_wait = 0;
                    lastTime = System.currentTimeMillis();
                }
                else{
                    interval_wait = interval - (System.currentTimeMillis() - lastTime);
                    lastTime = continuous?(System.currentTimeMillis() + Math.max(interval_wait, 0)):System.currentTimeMillis();
                }
            }
            // Waits of 1 ms or less, including negative ones after an idle spell, run on the
            // caller's thread. With interval 1000 and the last slot 1500 ms ago, the wait is -500
            // and the call runs now.
            if(interval_wait<=1){
                log.info("execute method immediately, interval wait is: "+interval_wait);
                method.method(object);
            }
            else{
                log.info("will schedule the execute");
                synchronized(this){
                    // The count is raised before scheduling, so it already includes this call if
                    // the timer fires at once.
                    remain++;
                }
                timerQueue.scheduleTimer(handler, object, new TimeValue().setMilliTime(interval_wait));
            }
        }
	}
	
    /**
     * Shared by every Entry created by addKey; close ends its loop.
     */
    private TimerQueue timerQueue = new TimerQueue(true);
	private Map<Object, Entry> flowControlMap = new HashMap<Object, Entry>();
	private PluginMethod method = null;
	private long defaultInterval = 0;
	
	/**
	 * Each Pair gives a key and an Integer interval in milliseconds. Any exception from a pair,
	 * such as a non-Integer second or a null element, is swallowed and that pair is skipped.
	 * Intervals of 1 or less and duplicate keys are refused by addKey.
	 */
	public FlowController(Pair[] flowControlList, PluginMethod method, long defaultInterval){
		setMethod(method);
		setDefaultInterval(defaultInterval);
		if(flowControlList == null)
			return;
		for(int i=0;i<flowControlList.length;i++){
			try{
				addKey(flowControlList[i].getFirst(), (Integer)flowControlList[i].getSecond()*1L);
			}
			catch(Exception e){}
		}
	}
	
	public FlowController(Pair[] flowControlList, PluginMethod method){
		this(flowControlList, method, 0);
	}
	
	public Map<Object, Entry> getFlowControlMap() {
		return flowControlMap;
	}
	protected void setFlowControlMap(Map<Object, Entry> flowControlMap) {
		this.flowControlMap = flowControlMap;
	}
	protected PluginMethod getMethod() {
		return method;
	}
	protected void setMethod(PluginMethod method) {
		this.method = method;
	}
	protected TimerQueue getTimerQueue() {
        return timerQueue;
    }
    protected void setTimerQueue(TimerQueue timerQueue) {
        this.timerQueue = timerQueue;
    }
    public long getDefaultInterval() {
        return defaultInterval;
    }
    public void setDefaultInterval(long defaltInterval) {
        this.defaultInterval = defaltInterval;
    }
    /**
     * If the key has no entry and the default is 1 or less, the method runs while the map lock is
     * held. entry.add is called after the lock is released, so a direct call made from add does
     * not block other keys.
     */
    public void send(FlowControlAble object){
		Entry entry = null;
		boolean needAdd = false;
		synchronized(getFlowControlMap()){
			entry = getFlowControlMap().get(object.getFlowControlKey());
			if(entry == null && getDefaultInterval() <= 1){
				getMethod().method(object);
			}
			else if(entry != null){
			    needAdd = true;
			}
			else{
				// The key is absent and the default is above 1 here, so addKey succeeds. The null
				// check only guards the lookup that follows.
				addKey(object.getFlowControlKey(), getDefaultInterval());
				entry = getFlowControlMap().get(object.getFlowControlKey());
				if(entry != null){
				    needAdd = true;
				}
				
			}
		}
		if(needAdd){
		    entry.add(object);
		}
	}
	/**
	 * Refuses intervals of 1 or less, because add would run every such call at once. The first
	 * containsKey is only a shortcut; the check under the lock decides. A new Entry takes the
	 * method and timer queue current at that moment.
	 */
	public boolean addKey(Object key, long interval){
		if(interval <= 1)
			return false;
		if(getFlowControlMap().containsKey(key))
			return false;
		synchronized(getFlowControlMap()){
			if(getFlowControlMap().containsKey(key))
				return false;
			getFlowControlMap().put(key, new Entry(interval, getMethod(), getTimerQueue()));
			return true;
		}
	}
	
	public boolean setContinuous(Object key, boolean continuous){
	    if(!getFlowControlMap().containsKey(key))
            return false;
        synchronized(getFlowControlMap()){
            getFlowControlMap().get(key).setContinuous(continuous);
        }
        return true;
	}
	public boolean setInterval(Object key, long interval){
		if(!getFlowControlMap().containsKey(key))
			return false;
		synchronized(getFlowControlMap()){
			if(!getFlowControlMap().containsKey(key))
				return false;
			Entry entry = getFlowControlMap().get(key);
			// Clamped to at least 1. It applies from the next add; timers already scheduled keep
			// their wait.
			entry.interval = (interval<=1?1L:interval);
			return true;
		}
	}
	public boolean removeKey(Object key){
		if(!getFlowControlMap().containsKey(key))
			return false;
		synchronized(getFlowControlMap()){
			if(!getFlowControlMap().containsKey(key))
				return false;
			// Nothing here touches the timer queue, so calls already scheduled for the removed
			// entry stay queued.
			getFlowControlMap().remove(key);
			return true;
		}
	}
	
	public void close(){
	    if(getTimerQueue()!=null)
	        getTimerQueue().endEventLoop();
	    getFlowControlMap().clear();
	}
	
	
}
