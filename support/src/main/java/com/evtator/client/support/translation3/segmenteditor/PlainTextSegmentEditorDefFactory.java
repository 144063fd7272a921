/*
 * Turns the segment-editor type string from user preferences into a DefaultSegmentEditorDef.
 * PLAIN_LONG gives the long instance. A parse failure or any other type falls back to the short
 * instance.
 */
package com.evtator.client.support.translation3.segmenteditor;

import com.evtator.client.support.applet.misc.ParseException;
import com.evtator.client.support.applet.util.MiscUtil;

import java.util.logging.Logger;

public class PlainTextSegmentEditorDefFactory {
	private static final Logger logger = MiscUtil.getLogger();

	
	public static DefaultSegmentEditorDef create(String segmentEditorTypeFromUserPrefs) {
		SegmentEditorType type;
		try {
			// PLAIN_SHORT is passed as the default, and a ParseException is logged and also falls
			// back to PLAIN_SHORT.
			type = MiscUtil.getEnumConst(segmentEditorTypeFromUserPrefs, SegmentEditorType.class, SegmentEditorType.PLAIN_SHORT);
		} catch (ParseException e) {
			logger.warning(e.getMessage());
			type = SegmentEditorType.PLAIN_SHORT;
		}
		return create(type);
	}
	
	/**
	 * Always returns true.
	 */
	public static boolean usePlainTextSegmentEditor() {
		return true;
	}
	
	private static DefaultSegmentEditorDef create(SegmentEditorType type) {
		switch (type) {
			case PLAIN_SHORT:
				return DefaultSegmentEditorDef.shortInstance();
			case PLAIN_LONG:
				return DefaultSegmentEditorDef.longInstance();
			// Any other enum constant is logged, and the short definition is used.
			default:
				logger.warning("Unsupported type of plain text segment editor: " + type); //$NON-NLS-1$
				return DefaultSegmentEditorDef.shortInstance();
		}
	}
}
