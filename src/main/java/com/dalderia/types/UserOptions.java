/*
 * Holds user option flags; NOTIFICATIONS has the single bit value 32, which is 1 shifted left by
 * 5.
 */
package com.dalderia.types;

public enum UserOptions
{
	/** Δέχεται/δεν δέχεται ειδοποιήσεις **/
	NOTIFICATIONS(1 << 5);

	private int _id;

	private UserOptions(final int id)
	{
		_id = id;
	}

	public int getId()
	{
		return _id;
	}
}
