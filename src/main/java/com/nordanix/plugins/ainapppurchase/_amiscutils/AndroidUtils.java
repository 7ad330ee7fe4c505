package com.nordanix.plugins.ainapppurchase._amiscutils;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A collection of Android related utils, primarily for blocking on a call to the
 * UI thread.
 */
public class AndroidUtils {

  /**
   * Runs the runnable inline when already on the UI thread, because posting to the main looper and
   * then waiting on it from that same thread would never return.
   */
  public static void runOnUIThreadBlocking(Runnable runnable) throws ExecutionException, InterruptedException {
    Preconditions.checkNotNull(runnable, "runnable == null");
    if (isOnUIThread()) {
      runnable.run();
    }
    else {
      FutureTask<?> task = new FutureTask<Void>(runnable, null);
      runOnUIThreadImpl(task);
      // Blocks until the posted task has run; anything the runnable throws comes back wrapped in
      // an ExecutionException.
      task.get();
    }
  }

  /**
   * Runs a callable on the UI thread and blocks until the result is available.
   *
   * @param <V> The type of the value returned from the callable.
   * @param callable The callable to run on the UI thread.
   * @return The value of the callable.
   * @throws Exception
   */
  public static <V> V runOnUIThreadBlocking(Callable<V> callable) throws Exception {
    Preconditions.checkNotNull(callable, "callable == null");
    V ret;
    if (isOnUIThread()) {
      ret = callable.call();
    }
    else {
      // Same as the Runnable overload: call() runs inline on the UI thread, otherwise it is posted
      // and the caller waits for its value.
      FutureTask<V> task = new FutureTask<V>(callable);
      runOnUIThreadImpl(task);
      ret = task.get();
    }
    return ret;
  }

  private static void runOnUIThreadImpl(Runnable runnable) {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(runnable);
  }

  private static boolean isOnUIThread() {
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }

}
