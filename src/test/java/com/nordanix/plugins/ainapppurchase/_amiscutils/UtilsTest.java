/*
 * Tests AndroidUtils and FunctionUtils under Robolectric's instrumentation looper mode, where the
 * test thread is not the main thread. runOnUIThreadBlocking must run work on the main looper's
 * thread, run inline when already on it, and wrap anything thrown in ExecutionException. compose
 * must apply its second argument first, and the async wrappers must turn thrown exceptions into
 * failed futures.
 */
package com.nordanix.plugins.ainapppurchase._amiscutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UtilsTest {
	private static final UnaryFunction<Integer, Integer> TWICE = x -> x * 2;
	private static final UnaryFunction<Integer, String> TEXT = x -> "#" + x;
	/**
	 * Throws a checked IOException, so UnaryFunction.apply must declare it. The message carries
	 * the input, so each test can tell which call failed.
	 */
	private static final UnaryFunction<Integer, Integer> FAIL = x -> {
		throw new IOException("bad " + x);
	};

	@Test
	public void runOnUIThreadBlockingRunsOnTheMainThreadFromAnyThread() throws Exception {
		Thread main = Looper.getMainLooper().getThread();
		// Checks the premise: if the test ran on the main thread, the assertSame below would pass
		// without proving anything.
		assertNotSame(main, Thread.currentThread());
		final Thread[] ran = new Thread[1];
		AndroidUtils.runOnUIThreadBlocking(() -> {
			ran[0] = Thread.currentThread();
		});
		assertSame(main, ran[0]);
		// Called on the UI thread itself, both forms run inline instead of waiting on themselves.
		assertSame(main, AndroidUtils.runOnUIThreadBlocking(() -> AndroidUtils.runOnUIThreadBlocking(Thread::currentThread)));
	}

	@Test
	public void runOnUIThreadBlockingHandsExceptionsToTheCaller() throws Exception {
		try {
			AndroidUtils.runOnUIThreadBlocking(() -> {
				throw new IllegalStateException("runnable");
			});
			fail();
		} catch (ExecutionException e) {
			assertEquals("runnable", e.getCause().getMessage());
		}
		try {
			AndroidUtils.runOnUIThreadBlocking(() -> {
				throw new IOException("callable");
			});
			fail();
		} catch (ExecutionException e) {
			assertEquals("callable", e.getCause().getMessage());
		}
	}

	@Test
	public void composeAppliesFThenG() throws Exception {
		// compose(TEXT, TWICE) applied to 3: TWICE gives 6, then TEXT gives "#6". The second
		// argument runs first.
		assertEquals("#6", FunctionUtils.compose(TEXT, TWICE).apply(3));
		assertEquals("#6", FunctionUtils.toCallable(FunctionUtils.compose(TEXT, TWICE), 3).call());
		try {
			// FAIL throws before TEXT runs, and the IOException comes out of apply unwrapped.
			FunctionUtils.compose(TEXT, FAIL).apply(1);
			fail();
		} catch (IOException e) {
			assertEquals("bad 1", e.getMessage());
		}
	}

	@Test
	public void asyncFunctionsTurnExceptionsIntoFailedFutures() throws Exception {
		assertEquals(Integer.valueOf(8), FunctionUtils.toAsyncFunction(TWICE).apply(4).get());
		// apply(5) on FAIL does not throw. The future it returns is already done and failed with
		// "bad 5".
		assertFailed(FunctionUtils.toAsyncFunction(FAIL).apply(5), "bad 5");
		// With an executor the work runs there and get() waits for it: 5 doubled gives 10.
		assertEquals(Integer.valueOf(10),
				FunctionUtils.toAsyncFunction(TWICE, Executors.newSingleThreadExecutor()).apply(5).get());
		// The direct executor runs the work inline, so the future is done on return, which
		// assertFailed requires.
		assertFailed(FunctionUtils.toAsyncFunction(FAIL, MoreExecutors.directExecutor()).apply(6), "bad 6");
	}

	private static void assertFailed(ListenableFuture<?> future, String message) throws InterruptedException {
		// isDone is checked before get, so a future still pending fails the test instead of
		// blocking it.
		assertTrue(future.isDone());
		try {
			future.get();
			fail();
		} catch (ExecutionException e) {
			assertEquals(message, e.getCause().getMessage());
		}
	}
}
