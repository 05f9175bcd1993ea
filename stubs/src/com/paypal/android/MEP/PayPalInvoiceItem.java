/*
 * Stand-in for the PayPal payments library (com.paypal.android.MEP), a billing service that is not
 * rebuilt here: a plain stand-in with the members MoreBooks calls. One line of an invoice.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalInvoiceItem {
	/**
	 * These setters store nothing in this stub, unlike the library, where they fill the invoice
	 * line.
	 */
	public void setName(String name) {
	}

	public void setTotalPrice(BigDecimal price) {
	}

	public void setUnitPrice(BigDecimal price) {
	}

	public void setQuantity(int quantity) {
	}
}
