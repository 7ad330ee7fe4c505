package com.nordanix.plugins.ainapppurchase;

import java.util.List;

/**
 * The owned items that a query found, and the errors of the lookups that failed.
 */
public class OwnedItemsResponse {
	private final List<Receipt> receipts;
	/**
	 * Where to go on from, for a store that answers in pages; null when there is nothing more.
	 */
	private final String continuationToken;
	private final List<Throwable> errors;

	public OwnedItemsResponse(List<Receipt> receipts) {
		this(receipts, null, null);
	}

	public OwnedItemsResponse(List<Receipt> receipts, String continuationToken, List<Throwable> errors) {
		this.receipts = receipts;
		this.continuationToken = continuationToken;
		this.errors = errors;
	}

	public List<Receipt> getReceipts() {
		return receipts;
	}

	public String getContinuationToken() {
		return continuationToken;
	}

	public List<Throwable> getErrors() {
		return errors;
	}
}
