package com.sohu.rd.td.util.service;

import com.sohu.rd.td.util.asx.MessageBlock;
import com.sohu.rd.td.util.asx.Task;
import com.sohu.rd.td.util.reference.Pair;
import com.sohu.rd.td.util.unuselist.UnUseList;

import java.io.OutputStreamWriter;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * This event handler used for io-thread-driver but we can derive
 * this class only make the onceAccept can be called.
 */
public class ServiceTaskBasedAcceptorEventHandler extends AcceptorEventHandler {
	private static Logger log = Logger.getLogger(ServiceTaskBasedAcceptorEventHandler.class.getName());
	// enable log
	static {
		Appender appender = new ConsoleAppender();
		Layout layout = new SimpleLayout();
		((ConsoleAppender) appender).setLayout(layout);
		((ConsoleAppender) appender).setWriter(new OutputStreamWriter(System.err));
		// No level is set here, so the level comes from the log4j logger hierarchy, and the debug
		// lines below depend on it.
		log.addAppender(appender);
	}

	// member variable
	private Task task = null;
	
	/**
	 * @param task
	 * constructor for ServiceTaskBasedAcceptorEventHandler
	 */
	public ServiceTaskBasedAcceptorEventHandler(Task task) {
		setTask(task);
	}

	// get methods
	protected final Task getTask() {
		return task;
	}

	// set methods
	protected final void setTask(Task task) {
		this.task = task;
	}

	/**
	 * description from its father
	 * @param socketChannel, number
	 */
	public void onceAccept(SocketChannel socketChannel,
			long number) {
		log.debug("one client connected");
		
		// The Pair layout, channel first and accept number second, must match the cast in
		// ServiceTaskBase.worker.
		Pair<SocketChannel, Long> pair = new Pair<SocketChannel, Long>();
		pair.setFirst(socketChannel);
		pair.setSecond(number);
		MessageBlock block = (MessageBlock) UnUseList.instance()
				.newInstance("com.sohu.rd.td.util.asx.MessageBlock");

		block.init(pair);
		// Queues the block for the task's worker threads. This method releases its own hold as
		// soon as put returns.
		getTask().put(block, null);
		block.release();
		log.debug("once accept finished");
	}
}
