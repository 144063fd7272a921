/*
 * Lists the ways content can be positioned in a box, with fromString mapping lowercase hyphenated
 * names to constants.
 */
package com.evtator.client.support.layout;

public enum PlacementRule {

	TOP_LEFT,
	CENTERED,
	FIT,
	FIT_BOX,
	FIT_PROPORTIONAL,
	CENTERED_PROPORTIONAL;

	/**
	 * Matching is exact and case-sensitive, so null, "Fit" or any unknown name falls back to
	 * TOP_LEFT, which has no name of its own.
	 */
	public static PlacementRule fromString(String name) {
		if ("centered".equals(name)) {
			return CENTERED;
		} else if ("centered-proportional".equals(name)) {
			return CENTERED_PROPORTIONAL;
		} else if ("fit".equals(name)) {
			return FIT;
		} else if ("fit-proportional".equals(name)) {
			return FIT_PROPORTIONAL;
		} else if ("fit-box".equals(name)) {
			return FIT_BOX;
		} else  {
			return TOP_LEFT;
		}
	}
}
