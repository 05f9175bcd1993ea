/*
 * Stand-in for the PayPal payments library (com.paypal.android.MEP), a billing service that is not
 * rebuilt here: a plain stand-in with the members MoreBooks calls. Its checkout opens PayPalActivity,
 * which answers unpaid unless a test's own call says otherwise.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {
	private static PayPal instance;
	PayPalResultDelegate delegate;

	public static PayPal getInstance() {
		return instance;
	}

	/**
	 * This stub ignores the context, app ID and server, and also the setters below, all of which
	 * the PayPal library uses to set up its checkout.
	 */
	public static PayPal initWithAppID(Context context, String appID, int server) {
		instance = new PayPal();
		return instance;
	}

	public boolean isLibraryInitialized() {
		return instance == this;
	}

	public void setLanguage(String language) {
	}

	public void setFeesPayer(int feesPayer) {
	}

	public void setShippingEnabled(boolean enabled) {
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
	}

	/** The intent of the checkout screen, which reports to the delegate when it is started. */
	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
		this.delegate = delegate;
		PayPalActivity._paypal = this;
		return new Intent(context, PayPalActivity.class);
	}
}
