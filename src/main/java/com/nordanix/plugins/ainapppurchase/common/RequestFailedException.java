/*
 * Checked exception for a failed request that can carry a RequestContext. setContext returns the
 * exception itself, so the context can be attached inline at the throw. toString adds the
 * context's lines under a "Context" header only when a context has been set.
 */
package com.nordanix.plugins.ainapppurchase.common;

public class RequestFailedException extends Exception {
	private static final long serialVersionUID = 7139226889661373201L;
	private RequestContext context;

	public RequestFailedException() {
	}

	public RequestFailedException(String message) {
		super(message);
	}

	public RequestFailedException(Throwable ex) {
		super(ex);
	}

	public RequestFailedException(String message, Throwable ex) {
		super(message, ex);
	}

	public RequestContext getContext() {
		return context;
	}

	public RequestFailedException setContext(RequestContext context) {
		this.context = context;
		return this;
	}

	@Override
	public String toString() {
		String ret = super.toString();
		if (context != null) {
			ret += "\nContext\n" + context.toString();
		}
		return ret;
	}
}
