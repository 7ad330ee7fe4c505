/*
 * Broadcast receiver that only logs what it receives. It logs the method entry with its arguments,
 * then each intent extra as "key = value", using "<null>" for null values. Nothing in the shown
 * code acts on the payment status it carries.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class PaymentStatusReceiver extends BroadcastReceiver {
	private final XLogger _log = XLoggerFactory.getXLogger(getClass());

	@Override
	public void onReceive(Context context, Intent intent) {
		_log.entry(context, intent);
		Bundle extras = intent.getExtras();
		for (String key : extras.keySet()) {
			_log.debug("{} = {}", key, extras.get(key) != null ? extras.get(key).toString() : "<null>");
		}
	}
}
