/*
 * Pairs each constant with a fixed string id read through getId; setLocale stores a value on the
 * shared constant and returns it for chaining.
 */
package com.dalderia.types;

public enum Preferences
{
	APPDATA("prefs_app_data_com.dalderia.dorveria"), ERROR("prefs_error_grdkphotoscom.dalderia.dorveria");

	private String vLocale;
	private String vId;

	private Preferences(final String id)
	{
		vId = id;
	}

	public Preferences setLocale(final String locale)
	{
		vLocale = locale;
		return this;
	}

	public String getId()
	{
		return vId;
	}

}
