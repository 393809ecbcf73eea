/*
 * Runs a select loop that turns readiness of registered channels into EventHandler callbacks, and
 * hands timers to a TimerQueue created on first use. A caller runs open(), registers channels with
 * a handler, interest ops and an optional attachment, then runs startEventLoop on a thread of its
 * own until endEventLoop. Handlers return -1 to close, 1 to drop the handled interest, or another
 * value to keep it. Two monitors coordinate threads: reactorLock, which is the reactor itself,
 * guards the handler map and each dispatch round, and weakUpLock holds the loop back from select
 * while another thread registers.
 */
package com.sohu.rd.td.util.nio;

import com.sohu.rd.td.util.TimeValue;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * 基于java nio信道的多路并发事件轮询器.一个reactor可以轮询多个socket channel<br>
 */
public final class Reactor {
	/**
	 * One logger for the class, set up at class load to print at INFO level to standard error.
	 */
	static protected Logger					log			=		Logger.getLogger(Reactor.class.getName());
	static {
		Appender				append				=	new ConsoleAppender();
		Layout					layout				=	new SimpleLayout();
		((ConsoleAppender)append).setLayout(layout);
		((ConsoleAppender)append).setWriter(new OutputStreamWriter(System.err));

		log.setLevel(Level.INFO);
		log.addAppender(append);
	}

	/**
	 * Opens a non-blocking channel and starts connecting; the connection may still be pending on
	 * return, so its completion appears as a connectable key once the channel is registered for
	 * OP_CONNECT. On any failure the half-opened channel is closed and the cause is wrapped in an
	 * IOException naming the address.
	 */
	public static SocketChannel createChannel(String host, int port) throws IOException {
		SocketChannel		sc						=		null;
		try {
			sc										=		SocketChannel.open();
			sc.configureBlocking(false);
			sc.connect(new InetSocketAddress(host,port));
		} catch (Throwable t) {
			try {
				if (sc != null) {
					sc.close();
				}
			} catch (Throwable e) {}
			throw (IOException)new IOException("create channel error: " + host + ":" + port).initCause(t);
		}
		return sc;
	}

	/**
	 * Same as the host form, but connects to an already resolved address.
	 */
	public static SocketChannel createChannel(InetAddress addr, int port) throws IOException {
		SocketChannel		sc						=		null;
		try {
			sc										=		SocketChannel.open();
			sc.configureBlocking(false);
			sc.connect(new InetSocketAddress(addr,port));
		} catch (Throwable t) {
			try {
				if (sc != null) {
					sc.close();
				}
			} catch (Throwable e) {}
			throw (IOException)new IOException("create channel error: " + addr + ":" + port).initCause(t);
		}
		return sc;
	}

	/**
	 * Null until open() runs; the other methods use it, so open() must come first.
	 */
	private Selector					selector										=		null;

	/**
	 * Created by the first scheduleTimer call; the cancel and end methods leave timers alone while
	 * it is null.
	 */
	private TimerQueue					timerQueue										=		null;	

	// 防止在select的时候苦苦等待
	private Object						weakUpLock										=		new Object();
	// 这个将会被用来保护Reactor的线程安全
	private Object						reactorLock										=		this;

	/**
	 * Maps each channel to the handler from its first registration; later registrations keep that
	 * first handler.
	 */
	private Map							eventMap										=		new HashMap();

	private boolean						isFinished										=		false;

	public void open() throws IOException {
		selector									=		SelectorProvider.provider().openSelector();
	}

	/**
	 * 对reactor里注册的东西做一个dump<br>
	 * 该函数将会加上reactor lock
	 * @return
	 */
	public String dump() {
		StringBuffer buffer							= 		new StringBuffer();
		synchronized(reactorLock) {
			buffer.append("the keys count in reactor is: ");
			synchronized(weakUpLock) {
				selector.wakeup();
				Set keySet								=		selector.keys();
				buffer.append(	keySet.size() );
				buffer.append(	"; " );
				Object[] keyArray						=		keySet.toArray();
				for (int i=0; i<keyArray.length; i++) {
					buffer.append("key[").append(i).append("] is: ")
						  .append(keyArray[i]).append("; ");
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * 向reactor注册一个channel, hanlder 和关注的事件<br>
	 * <pre>
	 * 1. 如果不是线程死锁, 在register方法不会被阻塞住
	 * </pre>
	 * @param channel 管道
	 * @param handler 处理到来事件的handler
	 * @param opts 关注的事件
	 * @param att register该管道事件时关联的参数
	 * @throws ClosedChannelException
	 */
	public void register(SelectableChannel	channel,
						 EventHandler		handler,
						 int				opts,
						 Object				att) throws ClosedChannelException {
		// Interest is added, not replaced: a key watching OP_READ (1) that is registered for
		// OP_WRITE (4) ends up with 5. Because channel.register can block while a select is in
		// progress, the wakeup pulls the loop out of select, and the loop then waits on weakUpLock
		// until this registration is done.
		synchronized(reactorLock) {
			if (!eventMap.containsKey(channel)) {
				eventMap.put(channel, handler);
			}
			synchronized(weakUpLock) {
				selector.wakeup();
				channel.register(selector,
							 opts|(channel.keyFor(getSelector())==null?0:channel.keyFor(getSelector()).interestOps()),
							 att);
			}
		}
	}

	/**
	 * 向reactor注册一个channel, hanlder 和关注的事件<br>
	 * <pre>
	 * 1. 如果不是线程死锁, 在register方法不会被阻塞住
	 * </pre>
	 * @param channel 管道
	 * @param handler 处理到来事件的handler
	 * @param opts 关注的事件
	 * @throws ClosedChannelException
	 */
	public void register(SelectableChannel	channel,
						 EventHandler		handler,
						 int				opts ) throws ClosedChannelException {
		// Same as the form above, but passes no attachment.
		synchronized(reactorLock) {
			if (!eventMap.containsKey(channel)) {
				eventMap.put(channel, handler);
			}
			synchronized(weakUpLock) {
				selector.wakeup();
				channel.register(selector,
							 	 opts|(channel.keyFor(getSelector())==null?0:channel.keyFor(getSelector()).interestOps()));
			}
		}
	}

	/**
	 * 增加一个定时回调到timerQueue里<br>
	 * <pre>
	 * NOTE: 
	 * 1. 如果不是线程死锁, 在scheduleTimer方法不会被阻塞住
	 * 2. The reason to synchronized to reactorLock, is for TimerQueue timerLock.
	 * </pre>
	 * @param handler 回调函数
	 * @param arg 回调函数参数
	 * @param delay 指定的延迟
	 */
	public synchronized int scheduleTimer(	EventHandler	handler,
									Object			arg,
									TimeValue		delay ) {
		// This method is synchronized on the reactor, so concurrent first calls still create only
		// one queue.
		if (timerQueue == null) {
			timerQueue = new TimerQueue(true,this);
		}
		return timerQueue.scheduleTimer(handler,arg,delay);

	}

	/**
	 * 增加一个定时回调到timerQueue里<br>
	 * <pre>
	 * NOTE: 
	 * 1. 如果不是线程死锁, 在scheduleTimer方法不会被阻塞住
	 * 2. The reason to synchronized to reactorLock, is for TimerQueue timerLock.
	 * </pre>
	 * @param handler 回调函数
	 * @param arg 回调函数参数
	 * @param delay 指定的延迟
	 * @param period 指定的定时间隔
	 */
	public synchronized int scheduleTimer(	EventHandler	handler,
									Object			arg,
									TimeValue		delay,
									TimeValue		period ) {
		if (timerQueue == null) {
			timerQueue = new TimerQueue(true,this);
		}
		return timerQueue.scheduleTimer(handler,arg,delay,period);
	}

	/**
	 * 从reactor里不关注event事件<br>
	 * <pre>
	 * 1. 这会是一个阻塞操作,会在响应上面的事件序列完成后才返回<br>
	 * 2. 如果reactor不轮询当前调用, 则会阻塞住用户调用线程
	 * </pre>
	 * @param key 需要被取消注册的key
	 * @param opt 从key中取消不关注该事件
	 */
	public void unregister(	SelectionKey	key,
							int				opt ) {
		// Clears only the given bits, e.g. interest 5 with opt 4 leaves 1; the key stays
		// registered and no wakeup is sent.
		synchronized(reactorLock) {
			key.interestOps(key.interestOps()&(~opt));
		}
	}

	/**
	 * 从reactor里移除key, 并关闭key的channel和取消key的注册<br>
	 * <pre>
	 * 1. 这会是一个阻塞操作,会在响应上面的事件序列完成后才返回<br>
	 * 2. 如果reactor不轮询当前调用, 则会阻塞住用户调用线程<br>
	 * </pre>
	 * @param key 需要被取消注册的key
	 */
	public void unregister(	SelectionKey	key ) {
		// Closes the channel and cancels the key.
		unregister(key, true, true);
	}	

	/**
	 * 从reactor里移除channle, 并按需关闭channel<br>
	 * <pre>
	 * 1. 这会是一个阻塞操作,会在响应上面的事件序列完成后才返回<br>
	 * 2. 如果reactor不轮询当前调用, 则会阻塞住用户调用线程<br>
	 * </pre>
	 * @param channel 需要被移除的channel
	 * @param close 是否关闭channel
	 */
	public boolean unregister( SelectableChannel	channel, 
							boolean				close ) {
		// Close errors are logged, not thrown, and the result is always true; threads waiting on
		// the reactor lock are notified once the handler mapping is gone.
		synchronized(reactorLock) {
			log.debug("Reactor::unregister(): SelectableChannel before close, now we has: "+size()+" channel.");
			if (close) {
				try {
					channel.close();
				} catch (Throwable e) {
					log.error("close channel error", e);
				}
			}
			eventMap.remove(channel);
			synchronized(weakUpLock) {
				selector.wakeup();
			}
			this.getReactorLock().notifyAll();
			log.debug("Reactor::unregister(): SelectableChannel after close, now we has: "+size()+" channel.");
		}
		return true;
	}	

	/**
	 * 从reactor里移除key, 并按需关闭key的channel和取消key的注册<br>
	 * <pre>
	 * 1. 这会是一个阻塞操作,会在响应上面的事件序列完成后才返回<br>
	 * 2. 如果reactor不轮询当前调用, 则会阻塞住用户调用线程<br>
	 * </pre>
	 * @param key 需要被取消注册的key
	 * @param close 是否关闭key的channel
	 * @param cancel 是否取消key的注册
	 */
	public void unregister(	SelectionKey	key,
							boolean			close,
							boolean			cancel ) {
		// Closing implies cancelling. The handler mapping is removed even when both flags are
		// false, so a later register stores a new handler. Close and cancel errors are ignored.
		synchronized(reactorLock) {
			log.debug("Reactor::unregister(): SelectionKey before close, now we has: "+size()+" channel.");
			if (close) {
				try {
					key.channel().close();
				} catch (IOException e) {}
			}
			if (close || cancel) {
				try {
					key.cancel();
				} catch (Exception e) {}
			}
			eventMap.remove(key.channel());
			synchronized(weakUpLock) {
				selector.wakeup();
			}
			this.getReactorLock().notifyAll();
		}
	}
	
	/**
	 * 取消定时回调函数<br>
	 * @param id 定时ID, 为ScheduleTimer()方法返回的值
	 */
	public Object cancelTimer(int id) {
		// Returns null when no timer was ever scheduled, otherwise whatever the queue returns for
		// the id.
		if (timerQueue == null) {
			return null;
		} else {
			return timerQueue.cancelTimer(id);
		}
	}
	
	public void cancelTimer(EventHandler handler) {
		if (timerQueue == null) {
			return;
		} else {
			timerQueue.cancelTimer(handler);
		}
	}

	/**
	 * 关闭Reactor的事件轮询<br>
	 */
	public void endEventLoop() {
		// The flag plus the wakeup end the loop after its current round; the loop then closes the
		// selector, so another run needs open() first.
		isFinished							=			true;
		selector.wakeup();
		if (timerQueue != null) {
			timerQueue.endEventLoop();
		}
	}

	/**
	 * Reactor内的channel数<br>
	 * @return Reactor内的channel数
	 */
	public int size() {
		// Counts the selector's keys, which include keys cancelled since the last select.
		return selector.keys().size();
	}

	/**
	 * Reactor内存在的channelKey集合
	 * @return Reactor内存在的channelKey集合
	 */
	public Set keySet() {
		// Returns the selector's live key set, not a copy; keySetClone gives a snapshot.
		return selector.keys();
	}

	/**
	 * Reactor内channelKey集合的拷贝
	 * @return
	 */
	public Set<SelectionKey> keySetClone() {
		/*
		 * 这里可是明显的具有不像一致性得，因为keyset文档上说得很明确，会在下次select的时候会根据
		 * 具体得select时候的注册实现修改set的长度。
		*/
		synchronized(reactorLock) {
			return (Set<SelectionKey>)new HashSet(selector.keys());
		}
	}

	/**
	 * 开始Reactor的事件轮询<br>
	 */
	public void startEventLoop() {
		isFinished									=		false;
		while (!isFinished) { //one loop cycle
			// Wait for an event one of the channels
			try {
				int keysLen							=		selector.select();
				// Zero keys mostly follow a wakeup; passing through weakUpLock makes the loop wait
				// for a register or dump that holds it before selecting again.
				if (keysLen == 0) {
					synchronized(weakUpLock) {
						continue;
					}
				}
			} catch(IOException e) {
				// A select error is logged, and the round goes on with any keys already selected.
				log.debug("select error", e);
			}
			// Iterate over the set of keys for which events are available
			log.debug("will get reactorLock");	
			// The whole dispatch round holds reactorLock, so register, unregister and timer
			// scheduling from other threads wait until it ends, while handlers on this thread
			// re-enter it freely.
			synchronized(reactorLock) {
				log.debug("i got reactorLock");
				for (Iterator it = selector.selectedKeys().iterator();
					it.hasNext();) { 
					try {
						SelectionKey		sk		=	(SelectionKey)it.next();
						// The selector never removes keys from the selected set, so without this
						// line the key would be handled again next round.
						it.remove();

						// Get the selected channel
						SelectableChannel		next		=		sk.channel();
						
						EventHandler			handler		=		(EventHandler)eventMap.get(next);

						Object				attachment	=	sk.attachment();
		
						// ret stays 0 when no ready op matches, so the key is left unchanged.
						int					ret			=		0, operate=0;

						// At most one event is dispatched per key per round, in the order connect,
						// accept, write, read; a key that is both writable and readable gets
						// handleRead in a later round.
						if(sk.isConnectable()) {
							operate					=		SelectionKey.OP_CONNECT;
							try {
								log.debug("i will call handleConnection");
								ret						=		handler.handleConnection(	next,
																							attachment,
																							this);
								log.debug("call handleConnection finished");
							} catch (Throwable t) { // 只要发生过任何异常，这里一律返回-1，不要再来回调读取什么东西了。
								ret						= 		-1; 
							}
						} else if(sk.isAcceptable()) {
							operate					=		SelectionKey.OP_ACCEPT;
							try {
								log.debug("i will call handleAccept");
								ret						=		handler.handleAccept(	next,
																							attachment,
																							this);
								log.debug("call handleAccept finished");
							} catch (Throwable t) { // 只要发生过任何异常，这里一律返回-1，不要再来回调读取什么东西了。
								ret						= 		-1;
							}
						} else if (sk.isWritable()) {
							operate					=		SelectionKey.OP_WRITE;
							try {
								log.debug("i will call handleWrite");
								ret						=		handler.handleWrite(	next,
																						attachment,
																						this);
								log.debug("call handleWrite finished");
							} catch (Throwable t) {
								ret						= 		-1;
							}
						} else if (sk.isReadable()) {
							operate					=		SelectionKey.OP_READ;
							try {
								log.debug("i will call handleRead");
								ret						=		handler.handleRead(		next,
																						attachment,
																						this);
								log.debug("call handleRead finished");
							} catch (Throwable t) {
								ret						= 		-1;
							}
						}

						// -1, whether returned or caused by a thrown exception, runs handleClose,
						// then closes the channel and cancels the key. 1 drops interest in the
						// handled op only; 0 and any other value change nothing.
						switch(ret) {
							case -1: 
								try {
									log.debug("i will call handleClose");
									handler.handleClose(	next,
															attachment,
															this);
									log.debug("call handleClose finished");
								} catch (Throwable t) {
									log.error("error in handle close", t);
									t.printStackTrace();
								}
								unregister(sk);
								break;
							case 0:
								break;
							case 1:
								unregister(sk, operate);
						}
					} catch (Exception e) {
						// Any other failure for one key, such as a key cancelled meanwhile, is
						// logged and the loop moves on to the next key.
						log.error("unknown error", e);
					}
				}
			}
			log.debug("i released reactor lock");
		}
		// Clean up before exiting
		try {
			// Closing the selector deregisters every channel still registered but does not close
			// those channels.
			selector.close();
		} catch (IOException e) {
			log.error("unknown error", e);
		}
	}

	public Object getReactorLock() {
		return reactorLock;
	}

	public Object getWeakUpLock() {
		return weakUpLock;
	}

	public Selector getSelector() {
		return selector;
	}

	/**
	 * Reads the map under reactorLock, so a caller on another thread waits for a running dispatch
	 * round.
	 */
	public EventHandler getEventHandler(SelectableChannel channel) {
		synchronized(reactorLock) {
			return (EventHandler)eventMap.get(channel);
		}
	}
}
