package com.evtator.client.support.applet.richtexteditor.changetracking;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ElementTreeUtil;
import com.evtator.client.support.applet.richtexteditor.ICMLReader;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.ElementContentHandler;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.textediting.TextRangeListUtil;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Color;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * API to the implementation of change tracking.
 *  
 */
public class ChangeTrackingSupport {
	
	/**
	 * Name used in {@link StructuredDocument} to mark a changed range. 
	 */
	public static final String CHANGE_ELEMENT_NAME = "$change$";
	
	/**
	 * Name of the user id element attribute. 
	 */
	public static final String USER_ID_ATTR = "user-id";
	
	/**
	 * Name of the user name element attribute. 
	 */
	public static final String USER_NAME_ATTR = "user-name";
	
	/**
	 * Name of the date adttribute. 
	 */
	public static final String DATE_ATTR = "date";
	
	/**
	 * Name of the change type attribute. 
	 */
	public static final String TYPE_ATTR = "type";
	
	/**
	 * Name of the user preference to store the document user name. 
	 */
	public static final String DOCUMENT_USER_NAME_PREF_ATTR = "document-user-name";
	
	/**
	 * Name of the user preference to store the document user color. 
	 */
	public static final String DOCUMENT_USER_COLOR_NAME_PREF_ATTR = "document-user-color";
	
	/**
	 * Key used in a {@link StructureNode} to store change information.
	 */
	public static final Key<String> PROPERTY_KEY_CHANGE_INFO = Key.create("change-info");
	
	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance must only be used from one
	 * thread at a time. The pattern has no zone, so dates are written and parsed in the JVM
	 * default time zone.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	
	/**
	 * Creates a {@link ChangeTrackingHandler}.
	 * 
	 * @param document the associated document.
	 * @param user the user to record changes for.
	 * @param usedUserIds a map to store used user ids. 
	 * @param usedUserColors a map to store used user colors.
	 * @param enable {@code true} if change tracking ist to be enabled initially.
	 * @return the {@link ChangeTrackingHandler}.
	 */
	public static ChangeTrackingHandler createChangeTrackingHandler(StructuredDocument document,
			ICMLReader.UserInfo user, Map<String, String> usedUserIds, Map<String, Color> usedUserColors, boolean enable) {
		ChangeRanges changeRanges = new ChangeRanges();
		ChangeTrackingHandlerImpl cth = new ChangeTrackingHandlerImpl(changeRanges, user, usedUserIds, usedUserColors);
		// A disabled handler is always told so, but tracking is only switched on when there is a
		// user to record changes for; with enable true and a null user the handler keeps its own
		// initial state.
		if (!enable || user != null) {
			cth.setEnabled(enable);
		}
		return cth;
	}
	
	/**
	 * Removes all content that has been deleted from clip content.
	 * @param clipContent the clip content to prepare.
	 * @return the prepared clip content.
	 */
	public static ElementContentNode createPasteContent(ElementContentNode clipContent) {
		// The root keeps its name and a copy of its attributes even if it is itself a change
		// element; only descendants are filtered.
		ElementContentNode result = new ElementContentNode(clipContent.getElementName(), new HashMap<String, String>(clipContent.getAttributes()));
		createPasteContent(clipContent, result);
		return result;
	}
	
	private static void createPasteContent(ElementContentNode clipContent, ElementContentNode pasteContent) {
		for (ElementContentNode child : clipContent.getChildren()) {
			if (child.isTextContentNode()) {
				pasteContent.appendChild(child.copyTree());
			} else if (CHANGE_ELEMENT_NAME.equals(child.getElementName())) {
				// A change element without a type attribute or with an unknown type makes valueOf
				// throw, so the whole paste preparation fails.
				ChangeType type = ChangeType.valueOf(child.getAttributes().get(TYPE_ATTR));
				// Inserted content is kept and unwrapped into the current parent, while deleted
				// and moved content is dropped along with its children.
				if (type == ChangeType.INSERT) {
					createPasteContent(child, pasteContent);
				}
			} else {
				// Ordinary elements are rebuilt rather than copied whole so that change elements
				// nested at any depth are filtered too.
				ElementContentNode pasteContentChild = new ElementContentNode(child.getElementName(), new HashMap<String, String>(child.getAttributes()));
				createPasteContent(child, pasteContentChild); 
				pasteContent.appendChild(pasteContentChild);
			}
		}
	}
	
	/**
	 * Copies the {@link StructuredDocument} content to an {@link ElementContentHandler} inlucding changes.
	 * 
	 * @param document the document to copy data from.
	 * @param handler the {@link ElementContentHandler} to copy data to.
	 * @param parentNode the {@link StructureNode} to inspect.
	 * @param rangeStart the range start.
	 * @param rangeEnd the range end.
	 */
	public static void copy(StructuredDocument document, ElementContentHandler handler, StructureNode parentNode, int rangeStart, int rangeEnd) {
		ChangeTrackingHandler cth = document.getController().getChangeTrackingHandler();
		int offset = rangeStart;
		for (int i = 0; i < parentNode.getChildCount(); i++) {
			StructureNode child = parentNode.getChild(i);
			if (child.getEndOffset() <= rangeStart) {
				continue;
			}
			if (child.getStartOffset() >= rangeEnd) {
				break;
			}
			
			// Only the first change from the current offset is checked, so a child is skipped only
			// when that change alone spans it fully.
			List<ChangeRange> changes = cth.getChanges(offset, rangeEnd);
			if (changes.size() > 0) {
				ChangeRange c = changes.get(0);
				if (c.start <= child.getStartOffset() && c.end >= child.getEndOffset()) {
					// Skipping leaves offset unchanged, so the next copyChanges call starts before
					// this child and emits the spanning change together with its content.
					continue;
				}
			}
			
			// Text and changes between the previous child and this one are written before the
			// child element itself.
			copyChanges(document, handler, offset, child.getStartOffset());
			CustomContentHandler customContentHandler = document.getModel().getEditDef().getCustomContentHandler(child.getElementName());
			if (customContentHandler != null) {
				JComponent customComponent = StructuredDocumentUtil.getCustomComponent(child);
				Icon customIcon = StructuredDocumentUtil.getCustomIcon(child);
				// A custom handler gets the whole outer range, not the range clipped to the child.
				ElementContentNode content = customContentHandler.getContent(document, child, rangeStart, rangeEnd, customComponent, customIcon);
				handler.handleElementStart(content.getElementName(), content.getAttributes(), false, content.getParagraphStyle(), content.getCharacterStyle());
				content.provideContent(handler);
				handler.handleElementEnd(false);
			} else {
				handler.handleElementStart(child.getElementName(), child.getAttributes(), false);
				// The range is clipped to the child's content, e.g. range 10..50 on a child with
				// content 20..30 recurses with 20..30.
				int startOffset2 = Math.max(rangeStart, child.getContentStartOffset());
				copy(document, handler, child, startOffset2, Math.min(rangeEnd, child.getContentEndOffset()));
				handler.handleElementEnd(false);
				
			}
			offset = child.getEndOffset();
		}
		// Trailing text after the last child, or the whole range when there are no children, is
		// written here.
		copyChanges(document, handler, offset, rangeEnd);
	}
	
	/**
	 * Copies changes from a {@link StructuredDocument} to an {@link ElementContentHandler}.
	 * 
	 * @param document the document to copy data from.
	 * @param handler the {@link ElementContentHandler} to copy data to.
	 * @param rangeStart the range start.
	 * @param rangeEnd the range end.
	 */
	public static void copyChanges(StructuredDocument document, ElementContentHandler handler, int rangeStart, int rangeEnd) {
		ChangeTrackingHandler cth = document.getController().getChangeTrackingHandler();
		// The loop assumes changes come back sorted and non-overlapping; otherwise offset could
		// move backwards and content would be copied twice.
		List<ChangeRange> changes = cth.getChanges(rangeStart, rangeEnd);
		int offset = rangeStart;
		for (ChangeRange changeRange : changes) {
			StructuredDocumentUtil.copy(document, offset, changeRange.start, handler, false);
			HashMap<String, String> attributes = new HashMap<>();
			attributes.put(TYPE_ATTR, changeRange.type.toString());
			attributes.put(USER_ID_ATTR, changeRange.userId);
			attributes.put(USER_NAME_ATTR, changeRange.userName);
			// Written in the same pattern parseDate reads, so an exported date round-trips to the
			// second.
			attributes.put(DATE_ATTR, DATE_FORMAT.format(changeRange.date));
			handler.handleElementStart(CHANGE_ELEMENT_NAME, attributes, false);
			StructuredDocumentUtil.copy(document, changeRange.start, changeRange.end, handler, false);
			handler.handleElementEnd(false);
			offset = changeRange.end;
		}
		StructuredDocumentUtil.copy(document, offset, rangeEnd, handler, false);
	}
	
	/**
	 * Computes the {@link ChangeTrackingRemoveInfo} for a range that is to be deleted.
	 * @param document the document.
	 * @param offset the start offset of the removal.
	 * @param length the length of the removal.
	 * @param changeRanges the current {@link ChangeRanges}.
	 * @param user the current {@link ICMLReader.UserInfo}.
	 * @param insertRangeExist {@code true} if an insert range exists. 
	 * @return the computed {@link ChangeTrackingRemoveInfo}
	 */
	public static ChangeTrackingRemoveInfo computeRemoveInfo(StructuredDocument document, int offset, int length,
			ChangeRanges changeRanges, ICMLReader.UserInfo user, boolean insertRangeExist) {
		// A removal can split into several ranges, for example around element boundaries.
		List<TextRange> removeRanges = Util.computeRemoveRanges(document, offset, length);
		List<ChangeRange> insertRanges = changeRanges.getInsertAndMovedRanges(user.id);
		List<ChangeRange> deleteRanges = changeRanges.getDeleteRanges();
		// Marked as deleted is what is removed minus the user's own inserted or moved text minus
		// what is already deleted, so no text is marked twice.
		List<TextRange> deleteMarkRanges = TextRangeListUtil.subtract(TextRangeListUtil.subtract(removeRanges, insertRanges), deleteRanges);
		// The user's own inserted or moved text inside the removal is really removed rather than
		// marked.
		List<ChangeRange> actualRemoveRanges = intersect(insertRanges, removeRanges);
		// When insert ranges exist but none overlaps the removal, each remove range is reported as
		// an actual removal typed DELETE and dated now.
		if (insertRangeExist && actualRemoveRanges.size() == 0 && removeRanges.size() > 0) {
			for (TextRange range : removeRanges) {
				actualRemoveRanges.add(new ChangeRange(range.start, range.end, ChangeType.DELETE, new Date(), user.id, user.name, user.color));
			}
		} 
		return new ChangeTrackingRemoveInfo(length, deleteMarkRanges, actualRemoveRanges, document);
	}
	
	/**
	 * Every pair is compared, so cost is the product of both list sizes; each result keeps the
	 * type, date and user of the range from ranges1.
	 */
	private static List<ChangeRange> intersect(List<ChangeRange> ranges1, List<? extends TextRange> ranges2) {
		List<ChangeRange> result = MiscUtil.newArrayList();
		for (ChangeRange r1 : ranges1) {
			for (TextRange r2 : ranges2) {
				int start = Math.max(r1.start, r2.start);
				int end = Math.min(r1.end, r2.end);
				if (end > start) {
					result.add(new ChangeRange(start, end, r1.type, r1.date, r1.userId, r1.userName, r1.color));
				}
			}
		}
		// The result is checked to be sorted and non-overlapping, which holds when both inputs
		// are.
		TextRangeListUtil.checkNonOverlappingAndSorted(result);
		return result;
	}
	
	/**
	 * Parses a date.
	 * @param s the textual representation of the date.
	 * @return the parsed date.
	 */
	public static Date parseDate(String s) {
		try {
			return DATE_FORMAT.parse(s);
		} catch (ParseException e) {
			// A malformed date becomes an unchecked exception, so callers need no ParseException
			// handling.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Creates a change attribute set for a change-ICML node.
	 * @param changeICMLNode the ICML node.
	 * @return the change attribute set.
	 */
	public static Map<String, String> createChangeAttributeSet(ElementTreeNode changeICMLNode) {
		Map<String, String> result = MiscUtil.newHashMap();
		result.put(ChangeTrackingSupport.DATE_ATTR, ElementTreeUtil.getAttrEx(changeICMLNode, "Date"));
		result.put(ChangeTrackingSupport.USER_ID_ATTR, ElementTreeUtil.getAttrEx(changeICMLNode, "AppliedDocumentUser"));
		result.put(ChangeTrackingSupport.USER_NAME_ATTR, ElementTreeUtil.getAttrEx(changeICMLNode, "UserName"));
		// Only the three text change types map; any other value, including a missing one, throws.
		String type = ElementTreeUtil.getAttrEx(changeICMLNode, "ChangeType");
		if ("InsertedText".equals(type)) {
			result.put(ChangeTrackingSupport.TYPE_ATTR, ChangeType.INSERT.toString());
		} else if ("DeletedText".equals(type)) {
			result.put(ChangeTrackingSupport.TYPE_ATTR, ChangeType.DELETE.toString());
		} else if ("MovedText".equals(type)) {
			result.put(ChangeTrackingSupport.TYPE_ATTR, ChangeType.MOVED.toString());
		} else {
			throw new IllegalStateException("Unsupported change type '" + type + "'");
		}
		return result;
	}

}
