package com.org.besth.kukithirdlibs.netcenter.netloader.executor;

/**
 * Decides which waiting task SmartExecutor starts when a running slot frees up. Running tasks are
 * not affected.
 */
public enum SchedulePolicy {

	/**
	 * first in first run
	 */
	FirstInFirstRun,
	/**
	 * last in first run
	 */
	LastInFirstRun

}
