package com.sohu.rd.td.util.thread;

/**
 * Pooled thread that runs one Worker at a time and hands itself back to the pool after each one.
 */
public class WorkerThread extends Thread
{
	private WorkerThreadPool workerThreadPool = null;
	private Worker worker = null;
	private boolean isUse = false;
	private Object lock = new Object();
	
	private static long WAIT_TIME = 10 * 1000;
	
	public WorkerThread(WorkerThreadPool workerThreadPool,Worker worker,boolean isUse)
	{
		this.workerThreadPool = workerThreadPool;
		this.worker = worker;
		this.isUse = isUse;
	}
	public void setWorker( Worker worker )
	{
		this.worker = worker;
	}
	public void setUse(boolean isUse)
	{
		this.isUse = isUse;
	}
	
	public Object getLock()
	{
		return this.lock;
	}
	
	/**
	 * After each Worker the thread returns itself to the idle list; if it waits WAIT_TIME (10 s)
	 * without a new job, it removes itself from the pool and ends.
	 */
	public void run()
	{
		while( true )
		{	
			if( this.isUse )
			{
				// a worker that throws does not end the thread, which goes back to the pool
				try
				{
					this.worker.run();
				}
				catch (RuntimeException e)
				{
					e.printStackTrace();
				}
				this.isUse = false;
				workerThreadPool.addWorkerThread(this);
			}
			else
			{
				synchronized( lock )
				{
					try
					{
						// The pool sets isUse before it notifies under this lock, so a job handed
						// over before this check is run without waiting for a notify that is gone.
						if( !this.isUse )
							lock.wait( WAIT_TIME);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				// isUse is set by the pool before notify, so a job handed over during the wait is
				// seen here and the thread does not exit. One handed over after this check is
				// seen by the pool, which has already taken the thread from its idle list.
				if( !this.isUse && workerThreadPool.removeWorkerThread(this) )
				{
					return;
				}
			}
			
		}
	
	}
}
