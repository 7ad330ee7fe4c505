package com.nordanix.plugins.ainapppurchase.common;

/**
 * Callback for async operations
 */
public interface ResultHandler<R> {
	/**
	 * Called with a result
	 */
	void onResult(R result);
	/**
	 * Called on error
	 */
	void onError(Throwable ex);
	/**
	 * Called when done
	 */
	void onDone();
}
