/*
 * Stand-in for the PayPal payments library (com.paypal.android.MEP), a billing service that is not
 * rebuilt here: a plain stand-in with the members MoreBooks calls. The checkout screen: it
 * reports to the delegate that checkout was handed and finishes with a result. It answers unpaid
 * (cancelled); only a test's own call to answerNextCheckout makes it answer paid or failed.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalActivity extends Activity {
	public static final int RESULT_FAILURE = 2;
	/** The library whose checkout opened this screen. */
	public static PayPal _paypal;
	private static int answer = RESULT_CANCELED;

	/** For tests only: the next checkout answers RESULT_OK (paid) or RESULT_FAILURE. */
	public static void answerNextCheckout(int resultCode) {
		answer = resultCode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This stub finishes at once without showing any screen or contacting PayPal, unlike the
		// library's activity, which runs the checkout with the user.
		int result = answer;
		answer = RESULT_CANCELED;
		if (result == RESULT_OK)
			_paypal.delegate.onPaymentSucceeded("PAY-" + System.nanoTime(), "COMPLETED");
		else if (result == RESULT_FAILURE)
			_paypal.delegate.onPaymentFailed("FAILED", "", "", "1", "The payment was declined.");
		else
			_paypal.delegate.onPaymentCanceled("CANCELED");
		setResult(result);
		finish();
	}
}
