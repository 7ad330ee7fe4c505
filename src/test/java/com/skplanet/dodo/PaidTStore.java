package com.skplanet.dodo;

/**
 * Test code only: what makes the T Store stand-in answer payments as paid (0) or cancelled (9100).
 */
public class PaidTStore {
	public static void answerPayments(int code) {
		IapPlugin.paymentCode = code;
	}

	public static void reset() {
		IapPlugin.paymentCode = 9999;
		IapPlugin.purchased.clear();
	}
}
