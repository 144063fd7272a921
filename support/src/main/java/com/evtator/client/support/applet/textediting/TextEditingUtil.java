package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.misc.TextViewRenderer;
import com.evtator.client.support.applet.structureeditor.impl.ListItemParagraphView;
import com.evtator.client.support.applet.util.MiscUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.View;

/**
 * Some util functions for ETextPane
 *
 */
public class TextEditingUtil {
	
	private static final Logger logger = MiscUtil.getLogger(); 

	/**
	 * Check if a text range is preceded by a space and followed by a space or punctuation: "x <range> y"
	 *
	 * @param d document
	 * @param start start offset of range
	 * @param end end offset of range
	 */
	public static boolean isSurroundedBySpaces(Document d, int start, int end) {

		// Needs a char before start and after end, and a range of at least one char.
		if (start == 0 || end == d.getLength() || end < start + 1) {
			return false;
		}

		try {
			// get 4 chars
			String s1 = d.getText(start - 1, 2);
			String s2 = d.getText(end - 1, 2);

			return    s1.charAt(0) == ' ' && (
						     s2.charAt(1) == ' '
							|| s2.charAt(1) == '.'
							|| s2.charAt(1) == ','
							|| s2.charAt(1) == ':'
					)
					       && !Character.isWhitespace(s1.charAt(1)) && !Character.isWhitespace(s2.charAt(0));
		}
		catch (BadLocationException e) {
			logger.log(Level.SEVERE, "Unexpected error", e);
			return false;
		}
	}

	/**
	 * Both "he" and "iw" are listed because Locale may report Hebrew with either code.
	 */
	private static final Set<String> RIGHT_TO_LEFT_LANGS = new HashSet<String>(Arrays.asList("ar", "fa", "ur", "he", "iw", "yi"));

	public static boolean hasRightToLeftWritingDirection(Locale locale) {
		if (locale == null || locale.getLanguage() == null) {
			return false;
		}
		if (RIGHT_TO_LEFT_LANGS.contains(locale.getLanguage())) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/** 
	 * Return the width of the multi-line or single-line input field in pixels. The minimum return size is 30 pixels.
	 * @param renderer The TextViewRenderer
	 */ 
	public static int getActualWidth(TextViewRenderer renderer) {
		// 30 pixels is the lower bound returned even when no views exist.
		int width = 30;
		if (renderer.getViewCount() == 0) {						
			return width;
		}
		View rootView = renderer.getView(0);		
		for (int jj = 0; jj < rootView.getViewCount(); jj++) {
			View paragraphView = rootView.getView(jj);
			if (paragraphView instanceof ListItemParagraphView) {
				// Only list item paragraph views add to the width; other view types are logged and
				// skipped.
				int minChildWidth = (int)((ListItemParagraphView)paragraphView).getMinimumWidth();
				if (minChildWidth > width) {
					width = minChildWidth;
				}
			}
			else {
				logger.warning("getPreferredSize(): unexpected type of child view: " 
						+ paragraphView.getClass().getName());
			}
		}
		return width;
	}
	
	public static float getBaselineOffset(TextViewRenderer renderer) {
		if (renderer.getViewCount() == 0) {						
			// -1 means no baseline could be determined.
			return -1F;
		}
		View rootView = renderer.getView(0);
		if (rootView.getViewCount() == 0) {						
			return -1F;
		}
		View firstParagraphView = rootView.getView(0);
		if (firstParagraphView instanceof ListItemParagraphView) {
			if (firstParagraphView.getViewCount() == 0) {						
				return -1F;
			}
			View firstLineView = firstParagraphView.getView(0);
			// Baseline is the first line's alignment fraction times its height; e.g. 0.8 of 20
			// gives 16.
			return firstLineView.getAlignment(View.Y_AXIS) * firstLineView.getPreferredSpan(View.Y_AXIS);
		}
		else {
			return -1F;
		}
	}

	/**
	 * Check if the text component is single-line. Determines the 
	 * number of (paragraph) views inserted into the root view by the renderer: more than one 
	 * view means more than one line is/can be displayed.
	 * @param renderer The TextViewRenderer
	 */
	public static boolean isSingleLine(TextViewRenderer renderer) {
		if (renderer.getViewCount() == 0) {
			// With no root view the field is not considered single-line.
			return false;
		}
		View rootView = renderer.getView(0);
		return rootView.getViewCount() == 1;
	}
}
