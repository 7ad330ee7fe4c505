/*
 * Runs RequestTask under Robolectric with a fake Requester and a recording ResultHandler. The
 * Requester logs each send and keeps its callback in sent. The handler writes results, errors and
 * done into events. Tests then fire the kept callbacks by hand. This checks that product batches
 * are sent one at a time, each only after the previous answer. It also checks that the first
 * failure ends the task with a RequestContext describing it.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.common.ResultHandler;
import com.skplanet.dodo.IapPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest {
	private final List<String> events = new ArrayList<>();
	private final List<IapPlugin.RequestCallback> sent = new ArrayList<>();

	/**
	 * Each list becomes one addProducts call, and a null list passes null. run() sends only the
	 * first batch. When delivered is false, sendRequest returns null, which stands for a request
	 * that did not go out.
	 */
	private RequestTask task(final boolean delivered, List<?>... requests) {
		RequestTask.Requester requester = new RequestTask.Requester() {
			@Override
			public String buildRequest(List<String> products) {
				// The request text is the list's toString, so "[a, b]" or "null" in events names
				// which batch was sent.
				return String.valueOf(products);
			}

			@Override
			public Bundle sendRequest(String request, IapPlugin.RequestCallback callback) {
				events.add("send " + request);
				sent.add(callback);
				return delivered ? new Bundle() : null;
			}
		};
		ResultHandler<JSONResponse> handler = new ResultHandler<JSONResponse>() {
			@Override
			public void onResult(JSONResponse result) {
				// answer() always carries one product. A result without a products array logs 0,
				// so the test expects an empty array there, not null.
				events.add("result " + result.getResult().getMessage() + " " + result.getResult().getProducts().length);
			}

			@Override
			public void onError(Throwable ex) {
				events.add("error " + ex.getMessage() + "\n" + ((RequestFailedException) ex).getContext());
			}

			@Override
			public void onDone() {
				events.add("done");
			}
		};
		RequestTask task = new RequestTask(requester, handler, "Test.task");
		for (List<?> products : requests) {
			task.addProducts(products == null ? null : Arrays.asList(products.toArray(new String[0])));
		}
		task.run();
		return task;
	}

	private static String answer(String message) {
		return "{\"result\":{\"code\":0,\"message\":\"" + message + "\",\"products\":[{\"id\":\"P1\",\"validity\":1}]}}";
	}

	@Test
	public void sendsEachRequestAfterTheLastAnswerThenIsDone() {
		// The second batch is null; it is still sent, as "null", and answered.
		task(true, Arrays.asList("a", "b"), null);
		assertEquals(Arrays.asList("send [a, b]"), events);
		sent.get(0).onResponse("1", answer("one"));
		sent.get(1).onResponse("2", "{\"result\":{\"code\":0,\"message\":\"two\"}}");
		assertEquals(Arrays.asList("send [a, b]", "result one 1", "send null", "result two 0", "done"), events);

		events.clear();
		// With no batches added, run() reports done at once and never calls sendRequest.
		task(true);
		assertEquals(Arrays.asList("done"), events);
	}

	@Test
	public void stopsAtTheFirstFailureWithItsContext() {
		task(true, Arrays.asList("a"), Arrays.asList("b"));
		// Once this error arrives, the late response on the same callback adds nothing and batch
		// "[b]" is never sent.
		sent.get(0).onError("1", "E7", "Store down");
		sent.get(0).onResponse("1", answer("late"));
		assertEquals(Arrays.asList("send [a]", "error Store down\nRequest type: Test.task\nRequest ID: 1\nRequest: [a]\nError code: E7\n"), events);

		events.clear();
		task(true, Arrays.asList("c"), Arrays.asList("d"));
		// sent is not cleared between parts, so index 1 is the callback for "[c]". Text that
		// cannot be parsed fails the task with the raw response in the context.
		sent.get(1).onResponse("2", "not json");
		assertEquals(Arrays.asList("send [c]", "error Cannot parse the response\nRequest type: Test.task\nRequest ID: 2\nRequest: [c]\nResponse: not json\n"), events);

		events.clear();
		// When sendRequest returns null the task fails at once, and the context holds no request
		// ID.
		task(false, Arrays.asList("e"), Arrays.asList("f"));
		assertEquals(Arrays.asList("send [e]", "error Request not sent\nRequest type: Test.task\nRequest: [e]\n"), events);
	}
}
