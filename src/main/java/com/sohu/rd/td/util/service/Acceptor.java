package com.sohu.rd.td.util.service;

import com.sohu.rd.td.util.nio.Reactor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * Listens on a local port and hands every accepted connection to an AcceptorEventHandler, from a
 * Reactor event loop on a daemon thread of its own.
 */
public class Acceptor {
	private static Logger log = Logger.getLogger(Acceptor.class.getName());
	// enable log
	static {
		Appender appender = new ConsoleAppender();
		Layout layout = new SimpleLayout();
		((ConsoleAppender) appender).setLayout(layout);
		((ConsoleAppender) appender).setWriter(new OutputStreamWriter(System.err));
		log.addAppender(appender);
	}

	private ServerSocketChannel serverSocketChannel = null;
	private Reactor reactor = null;
	private int port = 0;

	/**
	 * Binds the port on the loopback address; when it is taken and autoIncreasement is true, the
	 * next free port above it.
	 * 
	 * @return the running acceptor, or null when no port could be bound
	 */
	public static Acceptor open(AcceptorEventHandler handler, int port, String name, boolean autoIncreasement) {
		Acceptor acceptor = new Acceptor();
		try {
			acceptor.serverSocketChannel = ServerSocketChannel.open();
			while (true) {
				try {
					// Only the loopback interface is bound, so only local clients can connect.
					acceptor.serverSocketChannel.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
					break;
				} catch (BindException e) {
					// 65535 is the highest port; past it, or without autoIncreasement, the bind
					// error ends the attempt.
					if (!autoIncreasement || port >= 65535)
						throw e;
					// E.g. 8000 taken, 8001 is tried next.
					port++;
				}
			}
			// The port actually bound, which may be above the one asked for.
			acceptor.port = port;
			// A channel must be non-blocking before it is registered with a selector.
			acceptor.serverSocketChannel.configureBlocking(false);
			acceptor.reactor = new Reactor();
			acceptor.reactor.open();
			acceptor.reactor.register(acceptor.serverSocketChannel, handler, SelectionKey.OP_ACCEPT);
		} catch (IOException e) {
			// The port logged is the last one tried.
			log.error("Acceptor::open(): can not listen on port " + port, e);
			// Frees the channel and any reactor already created.
			acceptor.close();
			return null;
		}
		final Reactor reactor = acceptor.reactor;
		Thread thread = new Thread(name) {
			public void run() {
				reactor.startEventLoop();
			}
		};
		// Daemon, so the loop does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		log.info("Acceptor::open(): " + name + " listens on port " + port);
		return acceptor;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Ends the event loop and closes the server socket; a second call does nothing more.
	 */
	public synchronized void close() {
		if (reactor != null && reactor.getSelector() != null) {
			reactor.endEventLoop();
		}
		// Nulled so a second call skips endEventLoop; closing an already closed channel has no
		// further effect.
		reactor = null;
		try {
			if (serverSocketChannel != null) {
				serverSocketChannel.close();
			}
		} catch (IOException e) {
			log.error("Acceptor::close(): ", e);
		}
	}
}
