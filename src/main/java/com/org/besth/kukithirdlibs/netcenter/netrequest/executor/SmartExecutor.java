/*
 * Executor that runs at most a fixed number of tasks at once on a thread pool and queues the rest.
 * Each submitted Runnable is wrapped so that, when it finishes, scheduleNext removes it from the
 * running list and starts one waiting task chosen by the SchedulePolicy. Both lists are read and
 * changed under lock. A Runnable equal to one already running is queued instead of being started
 * beside it.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.executor;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings({ "rawtypes" })
public class SmartExecutor implements Executor {

	private SchedulePolicy mSchedulePolicy;
	private ExecutorService mThreadPool;
	// Static, so a value set by createWithCoreSize also applies to every executor created
	// afterwards; it sizes both the pool and the running-list limit.
	private static int mCoreSize = 3;
	private Object lock = new Object();
	private LinkedList<WrappedRunnable> mRunningTaskList = new LinkedList<WrappedRunnable>();
	private LinkedList<WrappedRunnable> mWaitingTaskList = new LinkedList<WrappedRunnable>();
	

	public static SmartExecutor createDefault() {
		return new SmartExecutor();
	}
	
	public static SmartExecutor createWithCoreSize(int coreSize) {
		mCoreSize = coreSize;
		return createDefault();
	}

	
	public void setSchedulePolicy(SchedulePolicy mSchedulePolicy) {
		this.mSchedulePolicy = mSchedulePolicy;
	}

	public SchedulePolicy getSchedulePolicy() {
		return mSchedulePolicy;
	}

	
	public void execute(final Runnable command) {
		// Equality compares the wrapped Runnables, so list lookups and removals match by the
		// submitted command.
		WrappedRunnable mCommand = new WrappedRunnable() {
			public void run() {
				try {
					command.run();
				} finally {
					scheduleNext(this);
				}
			}

			@Override
			public Runnable getRealRunnable() {
				return command;
			}

			public boolean equals(Object o) {
				WrappedRunnable target = (WrappedRunnable) o;
				return target.getRealRunnable().equals(command);
			}
		};

		synchronized (lock) {
			// With a core size of 3 and 2 tasks running, a new command starts at once unless an
			// equal one is among those 2, in which case it waits.
			if (mRunningTaskList.size() < mCoreSize) {
				for (WrappedRunnable temp : mRunningTaskList) {
					if (temp.getRealRunnable().equals(command)) {
						addWaitingTask(mCommand);
						return;
					}
				}
				mRunningTaskList.add(mCommand);
				mThreadPool.execute(mCommand);
			} else {
				addWaitingTask(mCommand);
			}
		}
	}

	protected void addWaitingTask(WrappedRunnable mCommand) {
		if (mWaitingTaskList.contains(mCommand)) {
			synchronized (lock) {
				// Under LastInFirstRun a duplicate moves to the tail so it runs next; under
				// FirstInFirstRun it keeps its place and is not added twice.
				if (mSchedulePolicy == SchedulePolicy.LastInFirstRun) {
					mWaitingTaskList.remove(mCommand);
					mWaitingTaskList.add(mCommand);
				}
			}
		} else {
			mWaitingTaskList.add(mCommand);
		}
	}

	protected void scheduleNext(WrappedRunnable command) {

		synchronized (lock) {
			boolean isSuccess = mRunningTaskList.remove(command);
			if (isSuccess) {
				WrappedRunnable nextCommand = null;
				// pollFirst takes the oldest waiting task and pollLast the newest; both return
				// null when nothing is waiting.
				switch (mSchedulePolicy) {
				case FirstInFirstRun:
					nextCommand = mWaitingTaskList.pollFirst();
					break;
				case LastInFirstRun:
					nextCommand = mWaitingTaskList.pollLast();
					break;
				}
				if (nextCommand != null) {
					mRunningTaskList.add(nextCommand);
					mThreadPool.execute(nextCommand);
				}
			} else {
				// If the finished task is not in the running list, both lists are emptied and
				// nothing further is started.
				mRunningTaskList.clear();
				mWaitingTaskList.clear();
			}
		}
	}

	private SmartExecutor() {
		mThreadPool = Executors.newFixedThreadPool(mCoreSize);
		mSchedulePolicy = SchedulePolicy.LastInFirstRun;
	}

	public abstract class WrappedRunnable implements Runnable {

		public abstract Runnable getRealRunnable();

	}

}
