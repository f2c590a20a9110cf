/*
 * Game-side hooks that Payelex.check calls with each order status it reads from the server.
 */
package com.zalvavex.payment.android;

import com.zalvavex.payment.model.Order;

public abstract class CallbackGame {
	public abstract boolean onSuccess(Order order);
	public abstract boolean onPending(Order order);
	public abstract boolean onFailed(Order order);
	public abstract boolean onCancelled();
}
