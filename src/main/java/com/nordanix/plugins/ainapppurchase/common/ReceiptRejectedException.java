package com.nordanix.plugins.ainapppurchase.common;

import com.nordanix.plugins.ainapppurchase.Receipt;

/**
 * Thrown when a receipt is not valid.
 */
public class ReceiptRejectedException extends Exception {

	/**
	 * The rejected receipt, kept so a handler can inspect it.
	 */
	private Receipt receipt;

	public ReceiptRejectedException(Receipt receipt) {
		this.receipt = receipt;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
