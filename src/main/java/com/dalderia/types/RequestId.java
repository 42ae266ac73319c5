/*
 * Lists request identifiers as bare constants with no attached values, so only their names and
 * ordinals tell them apart; NONE has ordinal 0.
 */
package com.dalderia.types;

public enum RequestId
{
	NONE,

	SEL_ALL_BY_CATEGORYID_AND_CITY_LIKE_0,

	SEL_ALL_BY_CATEGORYID_AND_CITY_LIKE_ACShopDetails,
	SEL_ALL_BY_CATEGORYID_AND_CITY_LIKE_ACShopResult,

	SEL_ALL_OVERRIDE_1_ACCategorySearch,
	SEL_ALL_OVERRIDE_1_ACHome,
	SEL_ALL_OVERRIDE_1_ACShopDetails,

	SEL_ALL_BY_CATEGORYID_AND_CITY_LIKE_ACHome,
	SEL_ALL_BY_CATEGORYID_AND_CITY_LIKE_ACFoodsResult,
}
