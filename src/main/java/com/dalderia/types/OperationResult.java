/*
 * Lists three operation outcomes, each with a byte code: SUCCEED 0, FAILED 1, ERROR 2.
 */
package com.dalderia.types;

public enum OperationResult
{
	SUCCEED((byte) 0), FAILED((byte) 1), ERROR((byte) 2);

	private byte _id;

	private OperationResult(final byte id)
	{
		_id = id;
	}

	public byte getId()
	{
		return _id;
	}

}
