package com.org.besth.kukithirdlibs.netcenter.netloader.executor;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs at most mCoreSize tasks at once. Extra tasks wait and start one at a time as running tasks
 * finish, in the order the schedule policy sets.
 */
public class SmartExecutor implements Executor {

	private Object lock = new Object();
	/**
	 * Static, so createWithCoreSize changes the size for every executor created after that call.
	 */
	private static int mCoreSize = 3;
	private SchedulePolicy mSchedulePolicy;
	private ExecutorService mThreadPool;

	private LinkedList<WrappedRunnable> mRunningTaskList;
	private LinkedList<WrappedRunnable> mWaitingTaskList;

	public static SmartExecutor createDefault() {
		return new SmartExecutor();
	}

	public static SmartExecutor createWithCoreSize(int coreSize) {
		mCoreSize = coreSize;
		return createDefault();
	}

	public void setSchedulePolicy(SchedulePolicy policy) {
		mSchedulePolicy = policy;
	}

	public SchedulePolicy getSchedulePolicy() {
		return mSchedulePolicy;
	}

	@Override
	public void execute(final Runnable command) {
		/**
		 * New a wrapped runnable object
		 */
		WrappedRunnable mCommand = new WrappedRunnable() {
			@Override
			public void run() {
				try {
					command.run();
				} finally {
					// In finally so that a task which throws still frees its slot and starts the
					// next one.
					scheduleNext(this);
				}
			}
			@Override
			public Runnable getRealRunnable() {
				return command;
			}

			// Compares the wrapped commands, so contains and remove on the lists treat two
			// wrappers of one command as the same task.
			@Override
			public boolean equals(Object o) {
				WrappedRunnable target = (WrappedRunnable) o;
				return target.getRealRunnable().equals(command);
			}
		};

		/**
		 * Check whether the running task queue is filled
		 */

		synchronized (lock) {
			if (mRunningTaskList.size() < mCoreSize) {
				// A command that is already running is queued instead of running twice at once.
				for (WrappedRunnable temp : mRunningTaskList) {
					if (temp.getRealRunnable().equals(command)) {
						addWaitingTask(mCommand);
						return;
					}
				}
				mRunningTaskList.add(mCommand);
				mThreadPool.execute(mCommand);
			}
			/**
			 * if full then add to the waiting task queue
			 */
			else {
				addWaitingTask(mCommand);
			}
		}

	}

	/**
	 * Adds a task to the waiting queue. A task that is already waiting is
	 * moved to the end of the queue under the LastInFirstRun policy.
	 */
	protected void addWaitingTask(WrappedRunnable mCommand) {
		if (mWaitingTaskList.contains(mCommand)) {
			synchronized (lock) {
				if (mSchedulePolicy==SchedulePolicy.LastInFirstRun) {
					mWaitingTaskList.remove(mCommand);
					mWaitingTaskList.add(mCommand);
				}
			}
		} else {
			mWaitingTaskList.add(mCommand);
		}
	}

	/**
	 *When a task is completed, wakes up (if any) from the waiting queue to a
	 *task and start execution
	 */

	protected void scheduleNext(WrappedRunnable command) {
		synchronized (lock) {
			// Matched through the wrapper's equals, meaning by the wrapped command.
			boolean isSuccess = mRunningTaskList.remove(command);
			if (isSuccess) {
				WrappedRunnable nextCommand = null;
				// FirstInFirstRun takes the oldest waiting task. LastInFirstRun takes the newest.
				switch (mSchedulePolicy) {
				case FirstInFirstRun:
					nextCommand = mWaitingTaskList.pollFirst();
					break;
				case LastInFirstRun:
					nextCommand = mWaitingTaskList.pollLast();
					break;
				default:
					break;
				}

				if (nextCommand != null) {
					mRunningTaskList.add(nextCommand);
					mThreadPool.execute(nextCommand);
				}
			} else {
				// the finished task was not in the running list; reset both queues
				mRunningTaskList.clear();
				mWaitingTaskList.clear();
			}
		}
	}

	/**
	 * Wraps a Runnable and keeps a reference to the original one
	 */
	public abstract class WrappedRunnable implements Runnable {
		public abstract Runnable getRealRunnable();
	}

	private SmartExecutor() {
		mRunningTaskList = new LinkedList<WrappedRunnable>();
		mWaitingTaskList = new LinkedList<WrappedRunnable>();
		// The pool size is fixed here. A later change to mCoreSize affects only executors created
		// afterwards.
		mThreadPool = Executors.newFixedThreadPool(mCoreSize);
		mSchedulePolicy = SchedulePolicy.LastInFirstRun;
	}

}
