/*
 * Runs queued Runnables one at a time, in the order they were submitted, on a single background
 * thread that the constructor starts. run() hands each task to that thread. After createPending(),
 * each task is instead wrapped in one shared PendingTask. Its busy flag lets await() block the
 * caller until that task has finished.
 */
package com.zallalia.fastlikeafox;

import java.util.ArrayList;

public class BackgroundWorker
{

	private WorkerThread worker = new WorkerThread();
	
	PendingTask pending;
	
	private class WorkerThread extends Thread
	{
		private final Object lock = new Object();
		/**
		 * Guarded by lock. Tasks are taken from index 0, so they run in submission order.
		 */
		private ArrayList<Runnable> queue = new ArrayList<Runnable>();
		
		public WorkerThread()
		{
		}
		
		public void enqueue(Runnable r)
		{
			synchronized (lock)
			{
				queue.add(r);
				// Wakes the worker if it is waiting on an empty queue.
				lock.notify();
			}
		}
		
		@Override
		public void run()
		{
			while(true)
			{
				Runnable task;
				
				try
				{
					synchronized (lock)
					{
						// Waits in a loop so that a wakeup with nothing queued goes back to
						// waiting.
						while (queue.isEmpty())
							lock.wait();
					
						task = queue.get(0);
						queue.remove(0);
					}
					
					// Runs outside the lock, so enqueue() can add tasks while this task runs.
					task.run();
					
				} catch (InterruptedException e)
				{
					e.printStackTrace();
					// An interrupt ends the loop, and no further queued task runs.
					break;
				}
			}
		}
	}
	
	/**
	 * busy is set true before the wrapper is queued and cleared after the wrapped task returns;
	 * notify() then wakes a thread blocked in await().
	 */
	private class PendingTask implements Runnable
	{
		final Object lock = new Object();
		Runnable task;
		boolean busy;
		
		@Override
		public void run()
		{
			task.run();
			
			synchronized (lock)
			{
				busy = false;
				lock.notify();
			}
		}
	}

	public BackgroundWorker()
	{
		worker.start();
	}
	
	public boolean isStarted()
	{
		// True once createPending() has been called. This says nothing about whether the thread
		// has started.
		return pending != null;
	}
	
	public void createPending()
	{
		this.pending = new PendingTask();
	}
	
	public boolean isWorkerThread()
	{
		return Thread.currentThread().equals(worker);
	}
	
	public void run(Runnable task)
	{
		// With a wrapper present, the task is stored in the single shared wrapper rather than
		// queued directly, so await() can track it.
		if (pending != null)
		{
			pending.task = task;
			pending.busy = true;
			
			worker.enqueue(pending);
		}
		else
		{
			worker.enqueue(task);
		}
	}
	
	/**
	 * Needs createPending() first. Returns at once if the last submitted task has already
	 * finished, and only when busy is false.
	 */
	public void await()
	{
		try
		{
			synchronized (pending.lock)
			{
				while(pending.busy)
				{
					pending.lock.wait();
				}
			}
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	

}
