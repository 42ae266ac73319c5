/*
 * Lists five refresh ranges, from live data up to a month.
 */
package com.dalderia.types;

public enum RefreshType
{
	LIVE
	, TODAY
	, YESTERDAY
	, WEEK
	, MONTH
}
