/*
 * Stand-in for the PayPal payments library (com.paypal.android.MEP), a billing service that is not
 * rebuilt here: a plain stand-in with the members MoreBooks calls. A payment to check out.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {
	private String customID;

	/**
	 * Every setter but setCustomID keeps nothing in this stub, unlike the library's payment, which
	 * holds each value.
	 */
	public void setCurrencyType(String currency) {
	}

	public void setRecipient(String recipient) {
	}

	public void setSubtotal(BigDecimal subtotal) {
	}

	public void setPaymentType(int type) {
	}

	public void setInvoiceData(PayPalInvoiceData invoice) {
	}

	public void setMerchantName(String name) {
	}

	public void setCustomID(String customID) {
		this.customID = customID;
	}

	public String getCustomID() {
		return customID;
	}
}
