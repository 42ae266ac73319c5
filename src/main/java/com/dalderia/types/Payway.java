/*
 * Lists the ways an order can be paid for and handed over. Each constant pairs an integer id from
 * 0 to 6 with a Greek display text, and NONE carries an empty text.
 */
package com.dalderia.types;

/**
 * Βοηθητικό Enum για την πληρωμή της παραγγελίας
 */
public enum Payway
{
	NONE(0, ""), CASH_DELIVERY(1, "Μετρητά με την παράδοση"), CREDIT_DELIVERY(2, "Πληρωμή με κάρτα, παράδοση στην διεύθυνσή μου."), CASH_PICKUP(3, "Παραλαβή από το κατάστημα"), CREDIT_PICKUP(4, "Πληρωμή με κάρτα, παραλαβή από το κατάστημα."), PAYPAL_DELIVERY(5, "Πληρωμή με Paypal"), PAYPAL_CASH(6, "Πληρωμή με Paypal");

	private final int _id;
	private final String _text;

	Payway(final int id, final String text)
	{
		_id = id;
		_text = text;
	}

	public int getId()
	{
		return _id;
	}

	public String getText()
	{
		return _text;
	}
}
