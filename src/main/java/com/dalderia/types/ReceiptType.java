/*
 * Lists order document types with Greek descriptions; NONE uses id -1 and serves as the unselected
 * prompt.
 */
package com.dalderia.types;

public enum ReceiptType
{
	NONE(-1, "Επιλέξτε τύπο παραστατικού"), RECEIPT(0, "Απόδειξη"), INVOICE(1, "Τιμολόγιο");

	private final int _id;
	private final String _desc;

	ReceiptType(final int id, final String desc)
	{
		_id = id;
		_desc = desc;
	}

	public int getId()
	{
		return _id;
	}

	public String getDesc()
	{
		return _desc;
	}
}
