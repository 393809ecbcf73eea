package com.sohu.rd.td.util.service;

import com.sohu.rd.td.util.asx.MessageBlock;
import com.sohu.rd.td.util.asx.Task;
import com.sohu.rd.td.util.reference.Pair;

import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * base on ServiceTaskBase will do connection between server and client
 */
public abstract class ServiceTaskBase extends Task {
	/**
	 * Each accepted connection is handled by worker_i on a task thread, and the socket and channel
	 * are always closed afterwards.
	 */
	protected static Logger log = Logger.getLogger(ServiceTaskBase.class.getName());
	// enable log
	static {
		Appender appender = new ConsoleAppender();
		Layout layout = new SimpleLayout();
		((ConsoleAppender) appender).setLayout(layout);
		((ConsoleAppender) appender).setWriter(new OutputStreamWriter(System.err));
		log.addAppender(appender);
		// Only ERROR and above are logged for this class.
		log.setLevel(Level.ERROR);
	}

	// member variable
	private Acceptor acceptor = null;

	// get methods for acceptor
	public final Acceptor getAcceptor() {
		return acceptor;
	}

	// set methods for acceptor
	protected final void setAcceptor(Acceptor acceptor) {
		this.acceptor = acceptor;
	}

	/**
	 * @param nThreads
	 *            number of worker threads
	 */
	protected int open(int nThreads) {
		// Passes the thread count as an Integer to the inherited open.
		return open(new Integer(nThreads));
	}

	/**
	 * description from its father
	 * 
	 * @param mb,
	 *            thread_num
	 */
	public final void worker(MessageBlock mb, int thread_num) {
		// The block must carry the Pair built in ServiceTaskBasedAcceptorEventHandler.onceAccept.
		// Any other payload fails this cast.
		@SuppressWarnings("unchecked")
		Pair<SocketChannel, Long> pair = (Pair<SocketChannel, Long>) mb
				.obj();
		SocketChannel socketChannel = pair.getFirst();
		Socket socket = socketChannel.socket();
		long number = pair.getSecond();

		try {
			worker_i(socket, number);
		} catch (Exception e) {
			// Exceptions from worker_i are logged, not rethrown, so the closing below still runs.
			log.error("error in worker_i", e);
		} finally {
			// Close failures are ignored. The socket is closed first, then its channel.
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
			try {
				if (socketChannel != null) {
					socketChannel.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * handles one accepted connection; the socket is closed afterwards
	 * 
	 * @param socket,
	 *            number
	 */
	protected abstract void worker_i(Socket socket, long number);

	/**
	 * @return true
	 */
	public boolean svcinit(int thread_num) {
		return true;
	}

	/**
	 * @param thread_num
	 */
	public void svcclose(int thread_num) {
	}
}
