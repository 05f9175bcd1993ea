/*
 * Stand-in for the PayPal payments library (com.paypal.android.MEP), a billing service that is not
 * rebuilt here: a plain stand-in with the members MoreBooks calls. A payment's invoice.
 */
package com.paypal.android.MEP;

import java.util.ArrayList;

public class PayPalInvoiceData {
	private final ArrayList<PayPalInvoiceItem> items = new ArrayList<PayPalInvoiceItem>();

	public ArrayList<PayPalInvoiceItem> getInvoiceItems() {
		return items;
	}
}
