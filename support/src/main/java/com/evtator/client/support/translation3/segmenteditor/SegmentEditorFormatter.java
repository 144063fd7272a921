/*
 * Turns segment content into the plain text shown in the segment editor, with markers written by a
 * SegmentEditorDef. One path walks an ElementContentNode tree: placeholders, listed start tags and
 * changes of character style become markers, and text is escaped and then has its special
 * characters replaced. The other path walks an AXml segment and maps cref, v, xref and b elements.
 * A State object is shared through one recursive tree walk so that a style marker is written only
 * when the style changes. main prints a sample result and copies it to the clipboard.
 */
package com.evtator.client.support.translation3.segmenteditor;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.UnhandledException;
import com.evtator.client.support.applet.richtexteditor.CharacterStyleRun;
import com.evtator.client.support.applet.richtexteditor.Paragraph;
import com.evtator.client.support.applet.richtexteditor.RichTextContent;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.support.xml.AXml;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.text.SimpleAttributeSet;

/**
 * Format rich text segment to string with list of styles.
 */
public class SegmentEditorFormatter {
	private static final Logger logger = MiscUtil.getLogger();

	private final SegmentEditorDef def;
	
	/**
	 * These are built when the class loads, so the application session must already exist at that
	 * point.
	 */
	public static final SegmentEditorFormatter shortInstance = new SegmentEditorFormatter(DefaultSegmentEditorDef.shortInstance());
	public static final SegmentEditorFormatter longInstance = new SegmentEditorFormatter(DefaultSegmentEditorDef.longInstance());

	/**
	 * Creates the formatter with type of plain text segment editor defined by user preferences.
	 */
	public static SegmentEditorFormatter createDefaultInstance() {
		// Read on each call, so a new formatter follows the current preference.
		String typeStr = ApplicationSession.getSession().getUserPreferencesXml().get("translation3.content-translation@segment-editor-type"); //$NON-NLS-1$
		DefaultSegmentEditorDef def = PlainTextSegmentEditorDefFactory.create(typeStr);
		return new SegmentEditorFormatter(def);
	}

	public SegmentEditorFormatter(SegmentEditorDef def) {
		this.def = def;
	}
	
	/**
	 * Format element content tree of XTF target into string with command tags/placeholders.
	 * @param content element content tree from XTF target
	 * @param characterStyles List of possible styles for rich text
	 * @param xmlStartTags Ordered set of start tags to be translated as command tags.
	 */
	public String format(ElementContentNode content, List<Style> characterStyles, List<TranslationUtil.XMLStartTag> xmlStartTags) {
		StringBuilder sb = new StringBuilder();
		// The initial null style makes the first run with a listed style always write a style
		// marker.
		formatImpl(content, characterStyles, xmlStartTags, new State(null), sb);
		return sb.toString();
	}
	
	/**
	 * Format XTF segment DOM into string with command tags/placeholders.
	 */
	public String format(AXml xml) {
		StringBuilder sb = new StringBuilder();
		formatImpl(xml, sb);
		return sb.toString();
	}
	
	private void formatImpl(ElementContentNode content, List<Style> characterStyles, List<TranslationUtil.XMLStartTag> xmlStartTags,
			State state, StringBuilder sb) {
		for (ElementContentNode child : content.getChildren()) {
			formatChildren(child, characterStyles, xmlStartTags, state, sb);
		}
		
	}
	
	private void formatChildren(ElementContentNode node, List<Style> characterStyles, List<TranslationUtil.XMLStartTag> xmlStartTags,
			State state, StringBuilder sb) {
		if (node.isElementNode()) {
			if ("$placeholder$".equals(node.getElementName())) { //$NON-NLS-1$
				// If a placeholder is present append a placeholder marker.
				int idx = node.getAttrInt("index", -1); //$NON-NLS-1$
				if (idx >= 0) {
					sb.append(def.placeholderStr(idx));
				}
			} else {
				TranslationUtil.XMLStartTag startTag = new TranslationUtil.XMLStartTag(node.getElementName(), node.getAttributes());
				// The position in xmlStartTags, found through XMLStartTag equality, becomes the
				// tag number. An element that is not in the list still has its children formatted,
				// but with no tag markers around them.
				int idx = xmlStartTags.indexOf(startTag);
				if (idx >= 0) {
					sb.append(def.beginTagStr(idx));
					formatImpl(node, characterStyles, xmlStartTags, state, sb);
					sb.append(def.endTagStr(idx));
				} else {
					formatImpl(node, characterStyles, xmlStartTags, state, sb);
				}
			}

		} else if (node.isTextContentNode()) {
			TextContent textContent = node.getTextContent();

 			if (textContent instanceof RichTextContent) {
				RichTextContent richTextContent = (RichTextContent) textContent;

				for (Paragraph p : richTextContent.paragraphs) {
					for (CharacterStyleRun csr : p.characterStyleRuns) {
						int idx = characterStyles.indexOf(csr.characterStyle);
						// Given characterStyles [s1, s2], runs styled s1, s2, s1 write markers 0,
						// 1, 0, and a second s1 run in a row writes none. The state is updated
						// even for a style that is not in the list, so a later listed style gets a
						// marker again.
						if ((idx >= 0) && !MiscUtil.isEqual(csr.characterStyle, state.characterStyle)) {
							sb.append(def.beginStyleStr(idx));
						}
						state.characterStyle = csr.characterStyle;
						
						// Escaping comes first, so the BEGIN_MARKER characters that
						// convertSpecialChars inserts are not escaped.
						sb.append(convertSpecialChars(def.escape(csr.text)));
					}
				}
			} else {
				sb.append(convertSpecialChars(def.escape(textContent.getPlainText())));
			}

		} else {
 			throw new UnhandledException(node);
		}
	}

	private String convertSpecialChars(String text) {
		// The builder is created only at the first special character, and the text before it is
		// copied in. When nothing matches, the original string is returned as it is. Each
		// character is checked against the definitions in order, and the first match wins.
		StringBuilder sb = null;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			boolean isSpecialChar = false;
			for (SpecialCharacterDef scd : def.specialCharacterDefs()) {
				if (c == scd.c) {
					if (sb == null) {
						sb = new StringBuilder(text.substring(0, i));
					}
					sb.append(def.specialCharStr(scd.name));
					isSpecialChar = true;
					break;
				}
			}
			if (!isSpecialChar && (sb != null)) {
				sb.append(c);
			}
		}
		return (sb != null) ? sb.toString() : text;
	}
	
	/**
	 * Mutable, and shared by reference through one whole format call.
	 */
	private static class State {
		Style characterStyle;
		
		public State(Style initialCharacterStyle) {
			this.characterStyle = initialCharacterStyle;
		}
	}
	
	/**
	 * Format XTF segment DOM into string with command tags/placeholders.
	 */
	private void formatImpl(AXml xml, StringBuilder sb) {
		for (AXml childXml = xml.getFirstChild(); childXml != null ; childXml = childXml.getNextSibling()) {
			switch (childXml.getNodeType()) {
			case 11: // text node
				// Unlike the tree path, text is appended without escaping or special-character
				// conversion.
				sb.append(childXml.getTextValue());
				break;
				
			case 6: // element node
				String name = childXml.getNodeName();
				if ("cref".equals(name)) { //$NON-NLS-1$
					// The attribute value is passed straight through as the 0-based index. A cref
					// writes only a begin-style marker, and its children are not visited.
					int idx = childXml.getIntEx("@idx"); //$NON-NLS-1$
					sb.append(def.beginStyleStr(idx));
				} else if ("v".equals(name)) { //$NON-NLS-1$
					int idx = childXml.getIntEx("@i"); //$NON-NLS-1$
					sb.append(def.placeholderStr(idx));
				} else if ("xref".equals(name)) { //$NON-NLS-1$
					int idx = childXml.getIntEx("@idx"); //$NON-NLS-1$
					sb.append(def.beginTagStr(idx));
					formatImpl(childXml, sb);
					sb.append(def.endTagStr(idx));
				} else if ("b".equals(name)) { //$NON-NLS-1$
					// Writes literal "<b>" and "</b>" text around the recursively formatted
					// children.
					sb.append("<b>"); //$NON-NLS-1$
					formatImpl(childXml, sb);
					sb.append("</b>"); //$NON-NLS-1$
				} else {
 					// The element and all its content are left out of the output.
 					logger.warning("Unsupported segment element '" + name + "' encountered - ignored"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				break;
			
			default:
			}
		}
	}
	
	/**
	 * Builds styles s1 and s2, one start tag "x" and sample rich text, formats them with the short
	 * definition, prints the result to stderr and puts it on the system clipboard. This needs an
	 * application session and a non-headless AWT environment.
	 */
	public static void main(String[] args) {
		Style s1 = Style.create("s1", "s1", new SimpleAttributeSet(), ElementTreeNode.createBranchNode("config")); //$NON-NLS-1$ //$NON-NLS-2$
		Style s2 = Style.create("s2", "s2", new SimpleAttributeSet(), ElementTreeNode.createBranchNode("config")); //$NON-NLS-1$ //$NON-NLS-2$

		List<Style> characterStyles = Arrays.asList(new Style[] { s1, s2 });
		
		TranslationUtil.XMLStartTag tag = new TranslationUtil.XMLStartTag("x", new HashMap<>()); //$NON-NLS-1$
		List<TranslationUtil.XMLStartTag> xmlStartTags = Arrays.asList(new TranslationUtil.XMLStartTag[] { tag });

		ElementContentNode content = new ElementContentNode();
		content.append(new RichTextContent(s1, "Text ")); //$NON-NLS-1$
		content.append(new RichTextContent(s2, "styled")); //$NON-NLS-1$
		content.append(new RichTextContent(s1, " normal ")); //$NON-NLS-1$
		content.appendChild(new ElementContentNode(tag.elementName) { {
			append(new RichTextContent(s1, "tagged")); //$NON-NLS-1$
		} } );
		
		String result = new SegmentEditorFormatter(DefaultSegmentEditorDef.shortInstance()).format(content, characterStyles, xmlStartTags);
		
		System.err.println("Result: '" + result + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(result), null);
	}
}
