/*
 * Receives PayPal's three checkout callbacks and copies each outcome into MoreBooks' static result
 * fields, so every callback overwrites whatever the previous checkout left there.
 */
package in.co.fenvomex.storytime;

import com.paypal.android.MEP.PayPalResultDelegate;

/**
 * Hands PayPal's checkout outcome to MoreBooks: onActivityResult reads resultTitle ("SUCCESS",
 * "FAILURE" or "CANCELED") when the checkout screen returns.
 */
public class ResultDelegate implements PayPalResultDelegate {

	public void onPaymentSucceeded(String payKey, String paymentStatus) {
		MoreBooks.resultTitle = "SUCCESS";
		MoreBooks.resultInfo = paymentStatus;
		MoreBooks.resultExtra = payKey;
	}

	public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage) {
		MoreBooks.resultTitle = "FAILURE";
		MoreBooks.resultInfo = errorMessage;
		MoreBooks.resultExtra = errorID;
	}

	public void onPaymentCanceled(String paymentStatus) {
		MoreBooks.resultTitle = "CANCELED";
		MoreBooks.resultInfo = paymentStatus;
		// A cancel brings no key or error id, so the extra is emptied rather than left holding an
		// earlier checkout's value.
		MoreBooks.resultExtra = "";
	}
}
