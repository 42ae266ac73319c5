/*
 * Lists two registration outcomes with byte codes; here FAILED is 0 and SUCCEED is 1.
 */
package com.dalderia.types;

public enum RegisterResult
{
	FAILED((byte) 0), SUCCEED((byte) 1);

	private byte _id;

	private RegisterResult(final byte id)
	{
		_id = id;
	}

	public byte getId()
	{
		return _id;
	}

}
