/*
 * Shared layout sizes for the translation table and editors, plus the background colors, focus
 * stroke and focus color used to mark segments that have no match, have warnings, or have focus.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.misc.Colors;

import java.awt.BasicStroke;
import java.awt.Color;

public interface Constants {

	int MIN_TABLE_HEIGHT = 80;
	int PREF_TABLE_HEIGHT = 160;
	int MIN_EDITOR_HEIGHT = 80;
	int PREF_EDITOR_HEIGHT = 160;

	int PREF_MAX_SEGMENT_EDITOR_HEIGHT = 120;

	int PREF_MIN_SEGMENT_EDITOR_WIDTH = 275;
	int PREF_PREF_SEGMENT_EDITOR_WIDTH = 275;

	Color SEGMENT_NO_MATCH_BG_COLOR = Colors.getBackgroundRed();
	Color SEGMENT_WARNING_BG_COLOR = Colors.getBackgroundYellow();
	BasicStroke SEGMENT_FOCUS_STROKE = new BasicStroke(1.0f);
	Color SEGMENT_FOCUS_COLOR = Color.BLACK;
}
