/*
 * Order in which SmartExecutor starts queued tasks: oldest first or newest first.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.executor;

/**
 * 调度策略
 * 
 */
public enum SchedulePolicy {
	FirstInFirstRun, LastInFirstRun
}
