/*
 * Unit of work that WorkerThreadPool runs on one of its threads.
 */
package com.sohu.rd.td.util.thread;

public interface Worker
{
	public abstract void run();
}
