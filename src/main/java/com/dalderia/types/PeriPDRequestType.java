/*
 * Lists seven kinds of data request, each carrying a byte id from 0 to 6 in declaration order.
 */
package com.dalderia.types;

public enum PeriPDRequestType
{
	CONTACT_DATA((byte) 0),
	LOCATION_DATA((byte) 1),
	CONTACT_LOCATION_DATA((byte) 2),
	INVOICE_DATA((byte) 3),
	CONTACTDEFAULT((byte) 4),
	LOCATIONDEFAULT((byte) 5),
	INVOICEDATADEFAULT((byte) 6);

	private byte _id;

	private PeriPDRequestType(final byte val)
	{
		_id = val;
	}

	public byte getId()
	{
		return _id;
	}
}
