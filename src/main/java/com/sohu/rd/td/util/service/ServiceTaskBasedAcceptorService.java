package com.sohu.rd.td.util.service;

import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.TimeoutException;

/**
 * provide a service, an object derive from ServiceTaskBase should be
 * provided, this object will handle the connections when clients connect
 */
public class ServiceTaskBasedAcceptorService {

	// member variable
	private Acceptor acceptor = null;
	private ServiceTaskBase task = null;

	/**
	 * constructor autoIncreasement default value is false
	 * 
	 * @param task, port
	 */
	public ServiceTaskBasedAcceptorService(ServiceTaskBase task, int port) {
		this(task, port, false);
	}

	/**
	 * default constructor name which is the name of the object
	 * 
	 * @param task, port, autoIncreasement
	 */
	public ServiceTaskBasedAcceptorService(ServiceTaskBase task, int port,
			boolean autoIncreasement) {
		this(task, null, port, autoIncreasement);
	}

	/**
	 * Open and activate the acceptor by given params
	 * 
	 * @param task, name, port, autoIncreasement
	 */
	public ServiceTaskBasedAcceptorService(ServiceTaskBase task, String name,
			int port, boolean autoIncreasement) {
		// The default name is the simple class name, e.g. ServiceTaskBasedAcceptorService, or a
		// subclass's simple name.
		if (name == null) {
			name = getClass().getName();
			name = name.substring(name.lastIndexOf('.') + 1);
		}
		setTask(task);
		// The acceptor forwards each accepted channel to the task.
		setAcceptor(Acceptor.open(new ServiceTaskBasedAcceptorEventHandler(
				getTask()), port, name, autoIncreasement));
		// The task gets the same acceptor so that commands such as onCommandShutdown can close it.
		getTask().setAcceptor(getAcceptor());
	}

	/**
	 * Signal the task and close the acceptor
	 * 
	 * @throws InterruptedException
	 */
	public void close() throws InterruptedException {
		// The task is signalled before the acceptor is closed. A null acceptor is skipped.
		getTask().signal(0);
		if (getAcceptor() != null) {
			getAcceptor().close();
		}
	}

	/**
	 * same to the join method in ServiceTaskBase
	 */
	public void join() throws InterruptedException {
		getTask().join();
	}

	/**
	 * same to the join method in ServiceTaskBase
	 */
	public void join(TimeValue timeout) throws InterruptedException,
			TimeoutException {
		getTask().join(timeout);
	}

	// get method
	public final Acceptor getAcceptor() {
		return acceptor;
	}

	// set method
	protected final void setAcceptor(Acceptor acceptor) {
		this.acceptor = acceptor;
	}

	protected ServiceTaskBase getTask() {
		return task;
	}

	protected void setTask(ServiceTaskBase task) {
		this.task = task;
	}
}
