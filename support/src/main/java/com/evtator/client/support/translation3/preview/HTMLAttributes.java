package com.evtator.client.support.translation3.preview;

import com.evtator.client.support.translation3.preview.formatter.HTMLAttribute;

public class HTMLAttributes {

	/**
	 * Names starting with an underscore are marker attributes used by the preview, not standard
	 * HTML attributes.
	 */
	public static final HTMLAttribute	SELECTABLE     = new HTMLAttribute("_selectable");
	public static final HTMLAttribute	NONTRANSLATED  = new HTMLAttribute("_nontranslated");
	public static final HTMLAttribute	CLASS          = new HTMLAttribute("class");
	public static final HTMLAttribute	ID             = new HTMLAttribute("id");

	public static final HTMLAttribute	TARGET_STATE   = new HTMLAttribute("_target-state");
	public static final HTMLAttribute	MATCH_STATE    = new HTMLAttribute("_match-state");

}
