/*
 * Tests Reactor with a handler that counts timeouts per argument and reads messages through an
 * Envelope. One test schedules a one-shot, a periodic and a cancelled timer and checks how often
 * each fires; another sends messages of different sizes over a loopback socket pair while the
 * reactor loop runs on its own thread, and checks they arrive whole and in order.
 */
package com.sohu.rd.td.util.nio;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.TimeValue;

import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ReactorTest {
	/** Counts timeouts per arg and collects the messages its Envelope receives. */
	static class Handler implements EventHandler {
		/**
		 * Timer callbacks can come from the reactor's thread, so concurrent collections are used.
		 */
		final Map<Object, AtomicInteger> fired = new ConcurrentHashMap<Object, AtomicInteger>();
		final List<String> received = Collections.synchronizedList(new ArrayList<String>());

		public int handleTimeout(TimeValue tm, Object arg, Reactor reactor) {
			// Each timeout adds one to the count for its argument.
			fired.computeIfAbsent(arg, k -> new AtomicInteger()).incrementAndGet();
			return 0;
		}

		int count(Object arg) {
			AtomicInteger n = fired.get(arg);
			return n == null ? 0 : n.get();
		}

		public int handleAccept(SelectableChannel sc, Object arg, Reactor reactor) {
			return 0;
		}

		public int handleRead(SelectableChannel sc, Object arg, Reactor reactor) {
			try {
				byte[] message;
				// Reads every whole message the Envelope holds, as one read event may bring
				// several or part of one.
				while ((message = ((Envelope) arg).recv()) != null)
					received.add(new String(message, "UTF-8"));
				return 0;
			} catch (Exception e) {
				// A read failure returns -1.
				return -1;
			}
		}

		public int handleWrite(SelectableChannel sc, Object arg, Reactor reactor) {
			try {
				// 1 when all is sent: the reactor then stops watching for writes
				return ((Envelope) arg).realsend();
			} catch (Exception e) {
				// A write failure returns -1.
				return -1;
			}
		}

		public int handleConnection(SelectableChannel sc, Object arg, Reactor reactor) {
			return 0;
		}

		public int handleClose(SelectableChannel sc, Object arg, Reactor reactor) {
			return 0;
		}
	}

	@Test
	public void timersFireOnceRepeatOrNotAtAll() throws Exception {
		Reactor reactor = new Reactor();
		Handler handler = new Handler();
		long start = System.currentTimeMillis();
		// One timer 100 ms from now.
		reactor.scheduleTimer(handler, "once", new TimeValue().setMilliTime(100));
		// Starts at once, then repeats every 50 ms.
		reactor.scheduleTimer(handler, "periodic", TimeValue.zero, new TimeValue().setMilliTime(50));
		int cancelled = reactor.scheduleTimer(handler, "cancelled", new TimeValue().setMilliTime(100));
		// Cancelling by id returns the timer's argument; a second cancel finds nothing and returns
		// null.
		assertEquals("cancelled", reactor.cancelTimer(cancelled));
		assertNull(reactor.cancelTimer(cancelled));
		while (handler.count("once") == 0 && System.currentTimeMillis() - start < 5000)
			Thread.sleep(5);
		// The one-shot timer fired no sooner than 95 ms after scheduling.
		assertTrue(System.currentTimeMillis() - start >= 95);
		Thread.sleep(300);
		assertEquals(1, handler.count("once"));
		assertEquals(0, handler.count("cancelled"));
		// Some 400 ms at 50 ms periods gives at least 5 firings.
		assertTrue(handler.count("periodic") >= 5);
		// Cancels by handler, stopping its periodic timer.
		reactor.cancelTimer(handler);
		int periodic = handler.count("periodic");
		Thread.sleep(150);
		// No firing in 150 ms once cancelled.
		assertEquals(periodic, handler.count("periodic"));
	}

	@Test
	public void envelopesCarryWholeMessagesInOrder() throws Exception {
		ServerSocketChannel server = ServerSocketChannel.open();
		server.bind(new InetSocketAddress("127.0.0.1", 0));
		// The connection is made blocking and accepted before both ends go non-blocking.
		SocketChannel sending = SocketChannel.open(server.getLocalAddress());
		SocketChannel receiving = server.accept();
		sending.configureBlocking(false);
		receiving.configureBlocking(false);

		final Reactor reactor = new Reactor();
		// The reactor is opened before its loop starts on the thread below.
		reactor.open();
		Handler handler = new Handler();
		Thread loop = new Thread() {
			public void run() {
				reactor.startEventLoop();
			}
		};
		// A daemon thread, so the loop does not keep the JVM alive.
		loop.setDaemon(true);
		loop.start();

		Envelope in = new Envelope(receiving, handler, reactor);
		// Only the receiving end is registered here; the sending Envelope is given the reactor
		// when it is made.
		reactor.register(receiving, handler, SelectionKey.OP_READ, in);
		Envelope out = new Envelope(sending, handler, reactor);
		StringBuilder big = new StringBuilder();
		// At least three receive buffers long, so it cannot come in one read and must be joined
		// from parts.
		while (big.length() < 3 * receiving.socket().getReceiveBufferSize())
			big.append("0123456789");
		List<String> sent = new ArrayList<String>();
		sent.add("first");
		// An empty message must arrive as an empty string, not be dropped.
		sent.add("");
		sent.add(big.toString());
		// Multibyte text checks that message lengths count bytes.
		sent.add("第三");
		for (String message : sent)
			out.send(message.getBytes("UTF-8"));

		long start = System.currentTimeMillis();
		while (handler.received.size() < sent.size() && System.currentTimeMillis() - start < 10000)
			Thread.sleep(10);
		// Same messages, same order.
		assertEquals(sent, handler.received);
		reactor.endEventLoop();
		sending.close();
		receiving.close();
		server.close();

		// a channel that cannot be made is an error, not a closed channel
		try {
			// 70000 is above the highest TCP port, 65535, so no channel can be made.
			Reactor.createChannel("127.0.0.1", 70000);
			fail();
		} catch (java.io.IOException e) {
		}
	}
}
