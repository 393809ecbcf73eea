/*
 * Runs Worker jobs on at most four threads. executeWorkerThread hands a job to an idle thread from
 * workerThreadList, or else starts a new thread while poolSize is below the limit, or else waits
 * for a thread to come back. Threads rejoin the idle list through addWorkerThread and leave the
 * pool through removeWorkerThread. All three methods synchronize on the pool, so the list and
 * poolSize change together.
 */
package com.sohu.rd.td.util.thread;

import java.util.LinkedList;

public class WorkerThreadPool
{
	private LinkedList<WorkerThread> workerThreadList = new LinkedList<WorkerThread>();
	/**
	 * Counts live threads, busy or idle; only removeWorkerThread lowers it.
	 */
	private int poolSize = 0;

	private static WorkerThreadPool workerThreadPool = null;
	private static final int MAX_POOL_SIZE = 4;
	private static final long WAIT_TIME = 10*1000;
	
	public static WorkerThreadPool getInstance()
	{
		if( workerThreadPool == null )
		{
			workerThreadPool = new WorkerThreadPool();
		}
		return workerThreadPool;
	}
	
	public synchronized void executeWorkerThread( Worker worker )
	{
		WorkerThread workerThread = null;
		if( this.workerThreadList.size() > 0 )
		{
			workerThread = this.workerThreadList.removeFirst();
			workerThread.setWorker(worker);
			// Set before notify, so a thread not yet waiting still sees the job.
			workerThread.setUse(true);
			synchronized( workerThread.getLock() )
			{
				workerThread.getLock().notify();
			}
		}
		else if( this.poolSize < MAX_POOL_SIZE )
		{
			workerThread = new WorkerThread( workerThreadPool,worker,true);
			workerThread.start();
			this.poolSize++;
		}
		else
		{
			try
			{
				wait( WAIT_TIME );
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if( this.workerThreadList.size() > 0 )
			{
				workerThread = this.workerThreadList.removeFirst();
				workerThread.setWorker(worker);
				workerThread.setUse(true);
				synchronized( workerThread.getLock() )
				{
					workerThread.getLock().notify();
				}
			}
		}
	}
	
	public synchronized void addWorkerThread( WorkerThread workerThread )
	{
		this.workerThreadList.add( workerThread );
		this.notify();
	}
	
	/**
	 * Called by a thread that timed out idle, which frees one slot below MAX_POOL_SIZE. A thread
	 * no longer in the idle list has just been handed a job, stays, and gets false.
	 */
	public synchronized boolean removeWorkerThread( WorkerThread workerThread )
	{
		if( !this.workerThreadList.remove( workerThread ) )
			return false;
		this.poolSize--;
		return true;
	}

}
