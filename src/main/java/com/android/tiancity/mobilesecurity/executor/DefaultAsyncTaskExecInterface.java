/*
 * Implements AsyncTaskExecInterface by passing every task and its arguments to
 * AsyncTask.THREAD_POOL_EXECUTOR. A task instance can still run only once.
 */
package com.android.tiancity.mobilesecurity.executor;

import android.os.AsyncTask;

/**
 * Runs tasks on the shared thread pool, so a long task does not hold up the others.
 */
public final class DefaultAsyncTaskExecInterface implements AsyncTaskExecInterface {

	@Override
	public <T> void execute(AsyncTask<T, ?, ?> task, T... args) {
		// executeOnExecutor needs API 11.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}
}
