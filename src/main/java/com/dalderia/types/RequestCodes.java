/*
 * Lists integer request codes; OK is 1 and the others run consecutively from 36865 to 36869.
 */
package com.dalderia.types;

public enum RequestCodes
{
	OK(1), GOOGLE_SIGN_IN(36865), PROCEED(36866), PICTURE_SELECTED(36867), CONFIRM_DEVICE_CONFIGURE(
			36868), CONFIRM_DISABLE_NOTIFICATIONS(36869);

	private int _id;

	private RequestCodes(final int id)
	{
		_id = id;
	}

	public int getId()
	{
		return _id;
	}
}
