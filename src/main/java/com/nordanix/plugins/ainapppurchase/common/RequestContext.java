/*
 * Mutable holder for five optional strings that describe an in-app purchase request and its
 * outcome. Each setter returns the same instance, so a context can be built in one chained
 * expression. toString prints only the fields that are non-null, one "Label: value" line each,
 * always in the same order. RequestFailedException attaches a context and appends this text to its
 * own string form.
 */
package com.nordanix.plugins.ainapppurchase.common;

/**
 * Context information for in-app purchase requests
 */
public class RequestContext {
	private String requestType;
	private String requestId;
	private String request;
	private String errorCode;
	private String response;

	public String getRequestType() {
		return requestType;
	}

	public RequestContext setRequestType(String requestType) {
		this.requestType = requestType;
		return this;
	}

	public String getRequestId() {
		return requestId;
	}

	public RequestContext setRequestId(String requestId) {
		this.requestId = requestId;
		return this;
	}

	public String getRequest() {
		return request;
	}

	public RequestContext setRequest(String request) {
		this.request = request;
		return this;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public RequestContext setErrorCode(String errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public String getResponse() {
		return response;
	}

	public RequestContext setResponse(String response) {
		this.response = response;
		return this;
	}

	@Override
	public String toString() {
		// An empty start means a context with every field null prints as "". For example, setting
		// only requestId to "42" gives "Request ID: 42\n".
		String ret = "";
		if (requestType != null) {
			ret += "Request type: " + requestType + "\n";
		}
		if (requestId != null) {
			ret += "Request ID: " + requestId + "\n";
		}
		if (request != null) {
			ret += "Request: " + request + "\n";
		}
		if (errorCode != null) {
			ret += "Error code: " + errorCode + "\n";
		}
		if (response != null) {
			ret += "Response: " + response + "\n";
		}
		return ret;
	}
}
