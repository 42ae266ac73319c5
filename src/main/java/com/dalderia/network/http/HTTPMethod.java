package com.dalderia.network.http;

/**
 * HTTPServerPacket fixes its own field at POST; other values need an overriding getMethod().
 */
public enum HTTPMethod
{
	/**
	 * GET request
	 */
	GET,
	/**
	 * POST and FORM data
	 */
	POST,
	LDPA
}
