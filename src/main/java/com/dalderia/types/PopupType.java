/*
 * Lists popup button layouts, each with an integer id from 0 to 2.
 */
package com.dalderia.types;

public enum PopupType
{
	YESNO(0), YESNOCANCEL(1), OK(2);

	private int _id;

	private PopupType(final int id)
	{
		_id = id;
	}

	public int getId()
	{
		return _id;
	}

}
