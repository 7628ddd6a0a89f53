/*
 * Supplies an AsyncTaskExecInterface, registering that type with PlatformSupportManager and
 * DefaultAsyncTaskExecInterface as its default implementation.
 */
package com.android.tiancity.mobilesecurity.executor;

public final class AsyncTaskExecManager extends PlatformSupportManager<AsyncTaskExecInterface> {

  public AsyncTaskExecManager() {
    super(AsyncTaskExecInterface.class, new DefaultAsyncTaskExecInterface());
  }

}
