/*
 * Stand-in for the PayPal payments library (com.paypal.android.MEP), a billing service that is not
 * rebuilt here: a plain stand-in with the members MoreBooks calls. The outcome of a checkout,
 * handed to the delegate that the app gives PayPal.checkout.
 */
package com.paypal.android.MEP;

public interface PayPalResultDelegate {
	void onPaymentSucceeded(String payKey, String paymentStatus);

	void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage);

	void onPaymentCanceled(String paymentStatus);
}
