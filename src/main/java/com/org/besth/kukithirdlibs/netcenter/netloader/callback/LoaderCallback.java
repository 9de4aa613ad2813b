/*
 * Callbacks that receive the finished task, one on success and one on failure.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader.callback;

import com.org.besth.kukithirdlibs.netcenter.netloader.request.AbstractTask;

public interface LoaderCallback<T> {

	public void onSuccess(final AbstractTask<T> task);
	public void onFail(final AbstractTask<T> task);

}
