/*
 * Runs tasks on two scheduled pools of four core threads each: one for I/O at normal priority and
 * one for general work one step lower. Both are reached through a lazily created singleton. Every
 * schedule method clamps its delays through validateDelay and schedules in milliseconds. If the
 * pool rejects the task, it returns null instead of throwing. The execute methods are zero-delay
 * schedules that drop the future.
 */
package com.dalderia;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolManager
{
	protected ScheduledThreadPoolExecutor _IOScheduledThreadPool;
	protected ScheduledThreadPoolExecutor _generalScheduledThreadPool;

    /**
     * Upper bound in milliseconds. Any delay above it is clamped down to it.
     */
    private static final long MAX_DELAY = 4611686018427L; // millisec

    public static ThreadPoolManager getInstance(){
		return SingletonHolder._instance;
	}

	protected ThreadPoolManager(){
		// For I/O tasks
		_IOScheduledThreadPool = new ScheduledThreadPoolExecutor(4, new PriorityThreadFactory("IOSTPool", Thread.NORM_PRIORITY));
		// For general task pool
		_generalScheduledThreadPool = new ScheduledThreadPoolExecutor(4, new PriorityThreadFactory("GeneralSTPool", Thread.NORM_PRIORITY - 1));
	}

    /**
     * The future is discarded, so the task cannot be cancelled, and a rejected task is dropped
     * silently.
     */
    public void executeIO(Runnable task){
        scheduleIO(task, 0);
    }

    public void executeGeneral(Runnable task){
        scheduleGeneral(task, 0);
    }

	/**
	 * Callers that keep the future must null-check it, because rejection returns null.
	 */
	public ScheduledFuture<?> scheduleIO(Runnable task, long delay)
	{
        try{
            delay = validateDelay(delay);
            return _IOScheduledThreadPool.schedule(task, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e){
            return null; /* shutdown, ignore */
        }
    }

	public ScheduledFuture<?> scheduleGeneral(Runnable task, long delay)
	{
        try{
            delay = validateDelay(delay);
            return _generalScheduledThreadPool.schedule(task, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e){
            return null; /* shutdown, ignore */
        }
    }

	/**
	 * The period must end up positive: validateDelay turns a negative period into 0, and
	 * scheduleAtFixedRate throws IllegalArgumentException for 0, which is not caught here.
	 */
	public ScheduledFuture<?> scheduleIOAtFixedRate(Runnable task, long initial, long delay)
	{
		try
		{
			delay = validateDelay(delay);
			initial = validateDelay(initial);

			return _IOScheduledThreadPool.scheduleAtFixedRate(task, initial, delay, TimeUnit.MILLISECONDS);
		}
		catch (RejectedExecutionException e)
		{
			return null; /* shutdown, ignore */
		}
	}

	public ScheduledFuture<?> scheduleGeneralAtFixedRate(Runnable task, long initial, long delay)
	{
		try
		{
			delay = validateDelay(delay);
			initial = validateDelay(initial);

			return _generalScheduledThreadPool.scheduleAtFixedRate(task, initial, delay, TimeUnit.MILLISECONDS);
		}
		catch (RejectedExecutionException e)
		{
			return null; /* shutdown, ignore */
		}
	}

    /**
     * Worked values: -5 gives 0, 1000 stays 1000, and Long.MAX_VALUE gives MAX_DELAY.
     */
    public static long validateDelay(long delay) {
        if (delay < 0) {
            delay = 0;
        } else if (delay > MAX_DELAY) {
            delay = MAX_DELAY;
        }
        return delay;
    }

	private static class SingletonHolder
	{
		protected static final ThreadPoolManager _instance = new ThreadPoolManager();
	}

	/**
	 * Gives every thread the same fixed priority and its own ThreadGroup named after the pool.
	 */
	private static class PriorityThreadFactory implements ThreadFactory
	{
		private final int    _prio;
		private final String _name;
		/**
		 * Starts at 1. getAndIncrement keeps numbers distinct even when threads are created
		 * concurrently.
		 */
		private final AtomicInteger _threadNumber = new AtomicInteger(1);
		private final ThreadGroup _group;

		public PriorityThreadFactory(String name, int prio)
		{
			_prio = prio;
			_name = name;
			_group = new ThreadGroup(_name);
		}

        @Override
		public Thread newThread(Runnable r)
		{
			// Names run "IOSTPool-1", "IOSTPool-2" and so on, in creation order.
			final Thread t = new Thread(_group, r, _name + "-" + _threadNumber.getAndIncrement());
			t.setPriority(_prio);
			return t;
		}

		@SuppressWarnings("unused")
		public ThreadGroup getGroup()
		{
			return _group;
		}
	}
}
