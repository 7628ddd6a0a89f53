/*
 * Abstraction for starting an AsyncTask with its arguments, so the way tasks are executed can
 * vary.
 */
package com.android.tiancity.mobilesecurity.executor;

import android.os.AsyncTask;

public interface AsyncTaskExecInterface {
  <T> void execute(AsyncTask<T, ?, ?> task, T... args);
}
