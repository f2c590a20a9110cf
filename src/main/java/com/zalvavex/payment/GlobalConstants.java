/*
 * Holds the log tag used by the payment classes' Log calls.
 */
package com.zalvavex.payment;

public class GlobalConstants {
	public static final String PAYELEX_TAG = "PayelexMobile";

}
