package com.sohu.rd.td.util.service;

import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.nio.EventHandler;
import com.sohu.rd.td.util.nio.Reactor;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Takes each connection an Acceptor accepts, left in blocking mode, to onceAccept.
 */
public abstract class AcceptorEventHandler implements EventHandler {
	// connections accepted so far
	private long number = 0;

	/**
	 * @param socketChannel the accepted connection
	 * @param number its count among the connections accepted
	 */
	public abstract void onceAccept(SocketChannel socketChannel, long number);

	public int handleAccept(SelectableChannel sc, Object arg, Reactor reactor) {
		SocketChannel socketChannel;
		try {
			// A non-blocking accept gives null when no connection is pending.
			socketChannel = ((ServerSocketChannel) sc).accept();
		} catch (IOException e) {
			// A failed accept is dropped and does not raise the count.
			return 0;
		}
		if (socketChannel != null) {
			// Counted before the call, so the first connection is number 1.
			onceAccept(socketChannel, ++number);
		}
		return 0;
	}

	/**
	 * The handler only accepts; every other event does nothing.
	 */
	public int handleTimeout(TimeValue tm, Object arg, Reactor reactor) {
		return 0;
	}

	public int handleRead(SelectableChannel sc, Object arg, Reactor reactor) {
		return 0;
	}

	public int handleWrite(SelectableChannel sc, Object arg, Reactor reactor) {
		return 0;
	}

	public int handleConnection(SelectableChannel sc, Object arg, Reactor reactor) {
		return 0;
	}

	public int handleClose(SelectableChannel sc, Object arg, Reactor reactor) {
		return 0;
	}
}
