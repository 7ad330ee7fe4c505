package com.nordanix.plugins.ainapppurchase._amiscutils;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class FunctionUtils {

  /**
   * Returns g after f, so compose(g, f).apply(x) equals g.apply(f.apply(x)); an exception from
   * either function reaches the caller unchanged.
   */
  public static <A, B, C> UnaryFunction<A, C> compose(final UnaryFunction<B, C> g, final UnaryFunction<A, ? extends B> f) {
    return new UnaryFunction<A, C>() {
      @Override
      public C apply(A from) throws Exception {
        return g.apply(f.apply(from));
      }
    };
  }

  /**
   * Returns a Callable<T> that applies the provided function to the given value.
   *
   * @param func The function to apply.
   * @param value The value the function is applied to.
   * @return The callable.
   */
  public static <F, T> Callable<T> toCallable(final UnaryFunction<F, T> func, final F value) {
    return new Callable<T>() {
      @Override
      public T call() throws Exception {
        return func.apply(value);
      }
    };
  }

  /**
   * Runs func at once on the calling thread. An exception from func becomes a failed future
   * instead of escaping from apply.
   */
  public static <F, T> AsyncFunction<F, T> toAsyncFunction(final UnaryFunction<F, T> func) {
    Preconditions.checkNotNull(func, "func == null");
    return new AsyncFunction<F, T>() {
      @Override
      public ListenableFuture<T> apply(F input) {
        ListenableFuture<T> future = null;
        try {
          future = Futures.immediateFuture(func.apply(input));
        } 
        catch (Exception e) {
          future = Futures.immediateFailedFuture(e);
        }
        return future;
      }
    };
  }

  /**
   * Returns an async function that transforms the calls to the provided UnaryFunction into 
   * Callables and then executes those callables in the given Executor and returns
   * a future for the output of the unary function.
   *
   * @param <F> The type of the input value.
   * @param <T> The type of the returned value.
   * @param f The UnaryFunction to transform into an async function.
   * @param executor The executor to use to execute the calls.
   * @return An async functon.
   */
  public static <F, T> AsyncFunction<F, T> toAsyncFunction(final UnaryFunction<F, T> f, final Executor executor) {
    Preconditions.checkNotNull(f, "f == null");
    Preconditions.checkNotNull(executor, "executor == null");
    return new AsyncFunction<F, T>() {
      @Override
      public ListenableFuture<T> apply(final F input) throws Exception {
        // The function is not called here; it runs only when the executor runs the task.
        final Callable<T> callable = toCallable(f, input);
        ListenableFutureTask<T> ret = ListenableFutureTask.create(callable);
        // A failure in the function shows up through the returned future, not as an exception from
        // this method.
        executor.execute(ret);
        return ret;
      }
    };
  }

}
