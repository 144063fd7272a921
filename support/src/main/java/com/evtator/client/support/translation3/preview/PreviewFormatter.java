/*
 * Renders a tree of translation segments as a preview, either as a laid-out view for a given width
 * or as XHTML. Each call to view or toXhtml walks the children of the root node again with a fresh
 * builder. Segment nodes emit their content text, using the content diff when one is attached.
 * Element nodes become group, table or frame formatters, or inline tags. Run attributes come from
 * the segment's match and target state and from per-item diff states. setTranslationStory and
 * setSegmentIdPrefix take effect only if called before rendering, because they are read during the
 * walk.
 */
package com.evtator.client.support.translation3.preview;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.UnhandledException;
import com.evtator.client.support.applet.richtexteditor.CharacterStyleRun;
import com.evtator.client.support.applet.richtexteditor.Paragraph;
import com.evtator.client.support.applet.richtexteditor.RichTextContent;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.StyleSheet;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.ContentDiff;
import com.evtator.client.support.translation3.ElementNodeInfo;
import com.evtator.client.support.translation3.Segment;
import com.evtator.client.support.translation3.SegmentNodeInfo;
import com.evtator.client.support.translation3.SequenceMatcher;
import com.evtator.client.support.translation3.SourceTargetMatcher;
import com.evtator.client.support.translation3.TranslationEnvironment;
import com.evtator.client.support.translation3.TranslationLanguage;
import com.evtator.client.support.translation3.TranslationProperties;
import com.evtator.client.support.translation3.TranslationStory;
import com.evtator.client.support.translation3.preview.formatter.Formatter;
import com.evtator.client.support.translation3.preview.formatter.FormatterContext;
import com.evtator.client.support.translation3.preview.formatter.FrameFormatter;
import com.evtator.client.support.translation3.preview.formatter.GroupFormatter;
import com.evtator.client.support.translation3.preview.formatter.HTMLAttribute;
import com.evtator.client.support.translation3.preview.formatter.HeaderFormatter;
import com.evtator.client.support.translation3.preview.formatter.PaddedFormatter;
import com.evtator.client.support.translation3.preview.formatter.TableFormatter;
import com.evtator.client.support.translation3.preview.formatter.VBuilder;
import com.evtator.client.support.translation3.preview.formatter.VFormatter;
import com.evtator.client.support.translation3.preview.formatter.ViewItem;
import com.evtator.client.support.translation3.preview.view.View;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.UIManager;
import javax.swing.text.StyleConstants;

/**
 * Formatter preview for multilingual editing.
 * 
 */
public class PreviewFormatter implements Formatter<SegmentNodeInfo> {

	/**
	 * Used by the attr* helpers to report a style attribute whose value has an unexpected type.
	 */
	private static final Logger logger = MiscUtil.getLogger();

    /**
     * Optional edit definition; when it is null, tags show their raw element name and have no
     * color.
     */
    @SuppressWarnings(value = {"FieldCanBeLocal"})
	private final StructureEditDef editDefOpt;
	/**
	 * Root of the tree that view and toXhtml format; only its children are rendered. Group, header
	 * and frame formatters are also constructed against this root rather than the current node.
	 */
	private final Nd<SegmentNodeInfo> source; 
	@SuppressWarnings(value = {"FieldCanBeLocal"})
	private final FormatterContext context;
	/**
	 * The Swing look-and-feel text pane font; its family and size are the base of every text run,
	 * and tags are drawn with it.
	 */
	private final Font font = UIManager.getFont("TextPane.font");

    /**
     * When set, each segment is wrapped in a span carrying its id and its selectable,
     * nontranslated and state flags; when null, no spans are emitted.
     */
    @SuppressWarnings(value = {"FieldCanBeLocal"})
	private TranslationStory storyOpt;
    /**
     * Prepended to the segment index to form span ids, e.g. prefix "seg" and index 3 give "seg3".
     */
    @SuppressWarnings(value = {"FieldCanBeLocal"})
    private String segmentIdPrefix;

	/**
	 * Uses the given tree as it is; its root node itself is never formatted.
	 */
	public PreviewFormatter(StructureEditDef editDefOpt, Nd<SegmentNodeInfo> source, FormatterContext context) {
		this.editDefOpt = editDefOpt;
		this.source = source;
		this.context = context;
	}
	
	/**
	 * Wraps one content node in a Segment for the given language and environment, then makes it
	 * the single child of a synthetic "root" element node with no attributes. The root is skipped
	 * during rendering, so only the segment is shown.
	 */
	public PreviewFormatter(StructureEditDef editDefOpt, ElementContentNode content, TranslationEnvironment env, TranslationLanguage tl, FormatterContext context) {
		this.editDefOpt = editDefOpt;
		Segment segment = new Segment(tl, content, env);
		SegmentNodeInfo info = new SegmentNodeInfo(segment);
		Nd<SegmentNodeInfo> nd = Nd.create(info);
		source = Nd.create(new SegmentNodeInfo(new ElementNodeInfo("root", new HashMap<String, String>())), Collections.singletonList(nd));
		this.context = context;
	}


    /**
     * Read during each rendering pass, so it has to be set before view or toXhtml to change their
     * output.
     */
    public void setTranslationStory(TranslationStory storyOpt) {
        this.storyOpt = storyOpt;
    }


    public void setSegmentIdPrefix(String segmentIdPrefix) {
        this.segmentIdPrefix = segmentIdPrefix;
    }


    /**
     * Lays out the root's children inside 4 units of padding on every side, wrapped to the target
     * width.
     */
    public View<SegmentNodeInfo> view(int targetWidth) {
		PaddedFormatter<SegmentNodeInfo> f = new PaddedFormatter<SegmentNodeInfo>(source, 4, 4, 4, 4);
		f.setChildFormatter(formatChildren(source));
		return f.view(targetWidth);
	}


    /**
     * Writes the root's children into a new div of class trBody; unlike view, no padding formatter
     * is added.
     */
    public void toXhtml(AXml parentXml) {
        AXml div = parentXml.appendNewChild("div");
        div.setAttr("class", "trBody");
		formatChildren(source).toXhtml(div);
    }


    /* ------------------------------------------------------------ */	

	/**
	 * Format with respect to diff (all segment nodes and contents)
	 */
	private void formatImpl(Nd<SegmentNodeInfo> nd, VBuilder<SegmentNodeInfo> state) {
		// Segment node: an attached content diff replaces the raw content, so the diff properties
		// on its children reach the content-level formatImpl.
		if (nd.getInfo().isSegment()) {
			ElementContentNode contentDiff = nd.getInfo().properties().get(TranslationProperties.PROP_CONTENT_DIFF);
			Segment segment = nd.getInfo().segment;
			ElementContentNode content = MiscUtil.dflt(contentDiff, segment.rawContent); 
            if (storyOpt != null) {
                Map<HTMLAttribute, Object> htmlAttributes = MiscUtil.newHashMap();
                // A segment without an index property gets -1, which gives an id such as "seg-1".
                int segmentIdx = segment.properties.getInt(TranslationProperties.PROP_SEGMENT_INDEX, -1);
                htmlAttributes.put(HTMLAttributes.ID, segmentIdPrefix + segmentIdx);
                htmlAttributes.put(HTMLAttributes.SELECTABLE, storyOpt.isSelectable(segmentIdx));
                htmlAttributes.put(HTMLAttributes.NONTRANSLATED, storyOpt.isNontranslated(segmentIdx));
                SourceTargetMatcher.TargetState targetState = segment.properties.get(TranslationProperties.PROP_TARGET_STATE);
                if (targetState != null) {
                    String stateStr = null;
                    // Maps each target state to a lowercase token, e.g. MATCH_AMBIGUOUS becomes
                    // "match-ambiguous" and NO_MATCH becomes "nomatch".
                    switch (targetState) {
                        case MATCH           : stateStr = "match"; break;
                        case MATCH_AMBIGUOUS : stateStr = "match-ambiguous"; break;
                        case NO_MATCH        : stateStr = "nomatch"; break;
                        case PREV_TRANSLATION: stateStr = "prev-translation"; break;
                    }
                    htmlAttributes.put(HTMLAttributes.TARGET_STATE, stateStr);
                }
                SequenceMatcher.MatchState matchState = segment.properties.get(TranslationProperties.PROP_MATCH_STATE);
                if (matchState != null) {
                    // The enum name is lowercased, e.g. CHANGED becomes "changed".
                    String stateStr = matchState.toString().toLowerCase();
                    htmlAttributes.put(HTMLAttributes.MATCH_STATE, stateStr);
                }
                // This span is closed only after all of the segment's content is emitted, so begin
                // and end stay paired under the same storyOpt check.
                state.beginSpan(htmlAttributes);
            }
			// Every content child is formatted against the segment node nd, so the defaults
			// derived from that segment's states apply throughout its content.
			for (ElementContentNode childContent : content.getChildren()) {
				formatImpl(nd, childContent, state);
			}
            if (storyOpt != null) {
                state.endSpan();
            }
		} else if (nd.getInfo().isElementNode()) {
			// Groups, tables and text frames get their own formatters; other elements are shown as tags
			if ("$group$".equals(nd.getInfo().elementNodeInfo.elementName)) {
				// A group with a header attribute gets a titled group formatter in foreground
				// color 2; without one, its children are stacked left-aligned with no title.
				String title = nd.getInfo().elementNodeInfo.attributes.get("header");
				if (title != null) {
					Color titleColor = Colors.getForeground(2);
                    Map<AttributedCharacterIterator.Attribute, Object> attrs = MiscUtil.newHashMap();
					attrs.put(TextAttribute.FOREGROUND, titleColor);
					attrs.put(TextAttribute.FONT, font);
					HeaderFormatter<SegmentNodeInfo> header = new HeaderFormatter<SegmentNodeInfo>(source, title, attrs, titleColor, context);
					GroupFormatter<SegmentNodeInfo> gf = new GroupFormatter<SegmentNodeInfo>(source, header);
					gf.setChildFormatter(formatChildren(nd));
					state.addChildFormatter(gf);
				} else {
					VFormatter<SegmentNodeInfo> gf = new VFormatter<SegmentNodeInfo>(source, MiscUtil.HAlign.LEFT);
					gf.addChildFormatter(formatChildren(nd));
					state.addChildFormatter(gf);					
				}
			} else if ("$table$".equals(nd.getInfo().elementNodeInfo.elementName)) {
				// The table model derives the grid from nd. Each non-null cell gets its own child
				// builder, which is placed at the cell's row and column with its spans, and the
				// table is padded by 2 on each side.
				TableModel tableModel = new TableModel(nd);
				int rowCount = tableModel.getRowCount();
				int columnCount = tableModel.getColumnCount();
				int columnWidths[] = tableModel.getColumnWidths();			
				TableFormatter<SegmentNodeInfo> tf = new TableFormatter<SegmentNodeInfo>(nd, rowCount, columnCount, columnWidths);
				for (TableModel.Cell cell : tableModel.getCellList()) {
					if (cell == null) {
						continue;
					}
					tf.addCellFormatter(cell.source, cell.row, cell.col, cell.rowSpan, cell.colSpan, formatChildren(cell.source));
				}
				PaddedFormatter<SegmentNodeInfo> pf = new PaddedFormatter<SegmentNodeInfo>(nd, 2, 2, 2, 2);
				pf.setChildFormatter(tf);
				state.addChildFormatter(pf);
			} else if ("$textframe$".equals(nd.getInfo().elementNodeInfo.elementName)) {
				// A text frame draws a frame around a block built from the node's children.
				FrameFormatter<SegmentNodeInfo> gf = new FrameFormatter<SegmentNodeInfo>(source);
				gf.setChildFormatter(formatChildren(nd));
				state.addChildFormatter(gf);
			} else {
				// Any other element renders inline: opening tag, its children into the same
				// builder, then closing tag, so it flows within the surrounding text instead of
				// forming a block.
				openTag(nd.getInfo().elementNodeInfo.elementName, nd, state);
				formatChildren(nd, state);
				closingTag(nd.getInfo().elementNodeInfo.elementName, nd, state);
			}
		} else {
			// A node that is neither a segment nor an element node cannot be rendered.
			throw new UnhandledException(nd.getInfo()); 
		}
	}


	/**
	 * Processes snapshot/source content (leafs only)
	 */
	@SuppressWarnings(value = {"UnusedAssignment"})
	private void formatImpl(Nd<SegmentNodeInfo> nd, ElementContentNode content, VBuilder<SegmentNodeInfo> state) {
		// Element inside segment content: tags and children go into the same builder, and nd stays
		// the enclosing segment node.
		if (content.isElementNode()) {
            String name = content.getElementName();
			openTag(name, nd, state);
			for (ElementContentNode child : content.getChildren()) {
				formatImpl(nd, child, state);
			}
			closingTag(name, nd, state);
		} else if (content.isTextContentNode()) {
		    // The order of precedence is rich text diff, then plain text diff, then rich text
		    // content, then plain text; only the first one present is used.
		    List<SequenceMatcher.MatchItem<ContentDiff.RichTextContentItem>> richTextDiff = content.properties().get(TranslationProperties.PROP_RICH_TEXT_DIFF);
		    List<SequenceMatcher.TextDiffItem> textDiff = content.properties().get(TranslationProperties.PROP_TEXT_DIFF);
		    if (richTextDiff != null) {
		        List<AttributedStringItem> attributedStringItems = attributedRichTextItems(richTextDiff, nd);
		        for (AttributedStringItem asi : attributedStringItems) {
                    state.text(asi.text, asi.attributes, nd);
                    // An item cut at a '\n' ends both the line and the paragraph before the next
                    // item.
                    if (asi.appendNewLine) {
                        state.newLine();
                        state.endParagraph();
                    }
		        }
            } else if (textDiff != null) {
                List<AttributedStringItem> attributedStringItems = attributedStringItems(textDiff, nd);
                for (AttributedStringItem asi : attributedStringItems) {
                    state.text(asi.text, asi.attributes, nd);
                    if (asi.appendNewLine) {
                        state.newLine();
                        state.endParagraph();
                    }
                }
            } else if (content.getTextContent() instanceof RichTextContent) {
				RichTextContent richTextContent = (RichTextContent)content.getTextContent();
				for (Paragraph p : richTextContent.paragraphs) {
				    // Each paragraph starts with the alignment and list-item flag taken from its
				    // paragraph style. Paragraphs are ended only at newlines inside the run text.
				    state.beginParagraph(halign(p.paragraphStyle), Util.isListItem(p.paragraphStyle), 0);
				    for (CharacterStyleRun c : p.characterStyleRuns) {
                        // A fresh default map for each run keeps one run's styling from leaking
                        // into the next; the run and paragraph styles are then layered over it.
                        Map<AttributedCharacterIterator.Attribute, Object> attributes = defaultAttributes(nd);
                        applyTextAttributes(attributes, p.paragraphStyle, c.characterStyle);
                        formatText(c.text, state, attributes, nd);
                    }
				}
			} else {
				String text = content.getTextContent().getPlainText();
				formatText(text, state, defaultAttributes(nd), nd);
			}
		} else {
			throw new UnhandledException(content); 
		}
	}


    /**
     * Splits the text at '\n' and emits each piece with the same attributes; every newline adds a
     * line break and ends the paragraph. For example, "ab\ncd" gives "ab", a break, then "cd";
     * "ab\n" gives "ab" and a break with no empty trailing piece; an empty string emits nothing.
     */
    private void formatText(String text, VBuilder<SegmentNodeInfo> state, Map<AttributedCharacterIterator.Attribute, Object> attributes, Nd<SegmentNodeInfo> nd) {
        int offs = 0;
        while (offs < text.length()) {
            int lineEnd = text.indexOf('\n', offs);
            String line;
            boolean newLine;
            if (lineEnd >= 0) {
                line = text.substring(offs, lineEnd);
                newLine = true;
                offs = lineEnd + 1;
            } else {
                line = text.substring(offs);
                newLine = false;
                offs = text.length();
            }
            state.text(line, attributes, nd);
            if (newLine) {
                state.newLine();
                state.endParagraph();
            }
        }
    }


    /**
     * Builds a standalone formatter for nd's children with a new builder that shares the formatter
     * context; it is used wherever a container formatter needs a child block.
     */
    private Formatter<SegmentNodeInfo> formatChildren(Nd<SegmentNodeInfo> nd) {
		VBuilder<SegmentNodeInfo> vb = new VBuilder<SegmentNodeInfo>(nd, context);
		formatChildren(nd, vb);
		return vb.getFormatter();
	}
	

	/**
	 * Appends nd's children to an existing builder, so they join its current flow instead of
	 * forming a separate block.
	 */
	private void formatChildren(Nd<SegmentNodeInfo> nd, VBuilder<SegmentNodeInfo> state) {
		for (Nd<SegmentNodeInfo> child : nd.getChildren()) {
			formatImpl(child, state);
		}
	}


	/**
	 * The display name and color come from the edit definition's stylesheet when one exists, with
	 * the element name and no color as fallbacks.
	 */
	private void openTag(String name, Nd<SegmentNodeInfo> nd, VBuilder<SegmentNodeInfo> state) {
		String displayName = name;
		Color color = null;
		if (editDefOpt != null) {
			displayName = editDefOpt.getStyleSheet().getProperty(name, StyleSheet.TAG_DISPLAY_NAME, displayName);
			color = editDefOpt.getStyleSheet().getProperty(name, StyleSheet.TAG_COLOR, color);
		}
        state.inlineViewItem(new TagViewItem(nd, displayName, color, false));
    }


	/**
	 * Uses the same lookup as openTag but marks the item as a closing tag, so the start and end of
	 * an element look alike apart from that flag.
	 */
	private void closingTag(String name, Nd<SegmentNodeInfo> nd, VBuilder<SegmentNodeInfo> state) {
		String displayName = name;
		Color color = null;
		if (editDefOpt != null) {
			displayName = editDefOpt.getStyleSheet().getProperty(name, StyleSheet.TAG_DISPLAY_NAME, displayName);
			color = editDefOpt.getStyleSheet().getProperty(name, StyleSheet.TAG_COLOR, color);
		}
        state.inlineViewItem(new TagViewItem(nd, displayName, color, true));
    }


	/**
	 * Inline marker for an opening or closing element tag, rendered either as a view or as an
	 * XHTML span.
	 */
	private class TagViewItem implements ViewItem<SegmentNodeInfo> {

        private final Nd<SegmentNodeInfo> nd;
		private final String displayName;
		private final Color color;
		private final boolean isCloseTag;
		
		public TagViewItem(Nd<SegmentNodeInfo> nd, String displayName, Color color, boolean isCloseTag) {
            this.nd = nd;
			this.displayName = displayName;
			this.color = color;
			this.isCloseTag = isCloseTag;
		}


		/**
		 * A tag without a stylesheet color is drawn in gray.
		 */
		public View<SegmentNodeInfo> view() {
			Color c = MiscUtil.dflt(color, Color.GRAY);
            return new TagViewInfo<SegmentNodeInfo>(nd, isCloseTag, displayName, c, font);
		}


        /**
         * Builds the class list from the open or close flag and the color's brightness. For
         * example, a dark-colored opening tag gets "trTag trTagStart trTagDark" with white text
         * over its color. A tag with no color counts as bright and gets no inline style.
         */
        public AXml xhtmlElement() {
            AXml span = AXml.createElement("span");
            StringBuilder sb = new StringBuilder();
            sb.append("trTag");
            if (!isCloseTag) {
                sb.append(" trTagStart");
            } else {
                sb.append(" trTagEnd");
            }
            boolean isBrightTag = color != null ? Colors.isBrightColor(color) : true;
            if (isBrightTag) {
                sb.append(" trTagBright");
            } else {
                sb.append(" trTagDark");
            }
            span.setAttr("class", sb.toString());
            if (color != null) {
                // Black text on bright backgrounds and white on dark ones keeps the name readable.
                String fgColor = isBrightTag ? "#000000" : "#FFFFFF";
                span.setAttr("style", "background-color: " + getColorHexValue(color) + "; color:" + fgColor);
            }
            span.appendChild(AXml.createTextNode(displayName));
            return span;
        }


        /**
         * Formats each channel as two hex digits, e.g. red 255, green 8, blue 0 give "ff", "08"
         * and "00", producing "#ff0800".
         */
        private String getColorHexValue(Color cc) {
            return "#"
                + pad(Integer.toHexString(cc.getRed()))
                + pad(Integer.toHexString(cc.getGreen()))
                + pad(Integer.toHexString(cc.getBlue()));
        }


        /**
         * Left-pads a hex string to two characters; strings that are already two characters or
         * longer are returned unchanged.
         */
        private String pad(String hex) {
            if (hex.length() == 0) {
                return "00";
            } else if (hex.length() == 1) {
                return "0" + hex;
            } else {
                return hex;
            }
        }

    }
	

	/**
	 * Orange highlight for removed and changed diff runs; new runs use the green background
	 * instead.
	 */
	private final Color changeBgColor = Colors.getBackgroundHighlightColor(Color.ORANGE);

	/**
	 * Converts a plain text diff into styled lines. Removed text gets orange plus strikethrough,
	 * changed text gets orange, and new text gets green. Any item that is not unchanged also gets
	 * a class such as "trTextDiff trMatchState-new". Each item starts from the segment defaults.
	 */
	private List<AttributedStringItem> attributedStringItems(List<SequenceMatcher.TextDiffItem> textDiff, Nd<SegmentNodeInfo> nd) {
		List<AttributedStringItem> result = MiscUtil.newArrayList();
		for (SequenceMatcher.TextDiffItem tdi : textDiff) {
			Map<AttributedCharacterIterator.Attribute, Object> attributes = defaultAttributes(nd);
			if (tdi.state == SequenceMatcher.MatchState.REMOVED) {
				attributes.put(TextAttribute.BACKGROUND, changeBgColor);
				attributes.put(TextAttribute.STRIKETHROUGH, Boolean.TRUE);
			} else if (tdi.state == SequenceMatcher.MatchState.CHANGED) {
				attributes.put(TextAttribute.BACKGROUND, changeBgColor);
			} else if (tdi.state == SequenceMatcher.MatchState.NEW) {
				attributes.put(TextAttribute.BACKGROUND, Colors.getBackgroundGreen());
			}
			if (tdi.state != SequenceMatcher.MatchState.UNCHANGED) {
                attributes.put(HTMLAttributes.CLASS, "trTextDiff trMatchState-" + tdi.state.toString().toLowerCase());
			}
            addAttributedStringItems(tdi.text, attributes, result);
		}
		return result;
	}


    /**
     * Splits text at '\n' into items that all share the one attributes map. For example, "a\nb"
     * yields "a" with appendNewLine true, then "b" with false.
     */
    private void addAttributedStringItems(String text, Map<AttributedCharacterIterator.Attribute, Object> attributes, List<AttributedStringItem> result) {
        int offs = 0;
        while (offs < text.length()) {
            int lineEnd = text.indexOf('\n', offs);
            String line;
            boolean newLine;
            if (lineEnd >= 0) {
                line = text.substring(offs, lineEnd);
                newLine = true;
                offs = lineEnd + 1;
            } else {
                line = text.substring(offs);
                newLine = false;
                offs = text.length();
            }
            result.add(new AttributedStringItem(line, attributes, newLine));
        }
    }


    /**
     * Like attributedStringItems, but each diff item also carries rich text styles. Removed items
     * take their text and styles from the source element, and the other states take them from the
     * target element. Unchanged items get only the default attributes and the target text, with no
     * paragraph or character styling.
     */
    private List<AttributedStringItem> attributedRichTextItems(List<SequenceMatcher.MatchItem<ContentDiff.RichTextContentItem>> richTextDiff, Nd<SegmentNodeInfo> nd) {
        List<AttributedStringItem> result = MiscUtil.newArrayList();
        for (SequenceMatcher.MatchItem<ContentDiff.RichTextContentItem> item : richTextDiff) {
            Map<AttributedCharacterIterator.Attribute, Object> attributes = defaultAttributes(nd);

            if (item.getMatchState() == SequenceMatcher.MatchState.REMOVED) {
                attributes.put(TextAttribute.BACKGROUND, changeBgColor);
                attributes.put(TextAttribute.STRIKETHROUGH, Boolean.TRUE);
                // Styles are applied after the highlight; they never set a background, so the diff
                // color stays.
                applyTextAttributes(attributes, item.sourceElement.paragraphStyle, item.sourceElement.characterStyle);
            } else if (item.getMatchState() == SequenceMatcher.MatchState.CHANGED) {
                attributes.put(TextAttribute.BACKGROUND, changeBgColor);
                applyTextAttributes(attributes, item.targetElement.paragraphStyle, item.targetElement.characterStyle);
            } else if (item.getMatchState() == SequenceMatcher.MatchState.NEW) {
                attributes.put(TextAttribute.BACKGROUND, Colors.getBackgroundGreen());
                applyTextAttributes(attributes, item.targetElement.paragraphStyle, item.targetElement.characterStyle);
            }

            if (item.getMatchState() != SequenceMatcher.MatchState.UNCHANGED) {
                attributes.put(HTMLAttributes.CLASS, "trTextDiff trMatchState-" + item.getMatchState().toString().toLowerCase());
            }

            String text = item.getMatchState() == SequenceMatcher.MatchState.REMOVED ? item.sourceElement.text : item.targetElement.text;
            addAttributedStringItems(text, attributes, result);
        }
        return result;
    }


    /**
     * One line of styled text; appendNewLine is true when the line ended at a '\n' in the original
     * text.
     */
    private static class AttributedStringItem {

        public final String text;
        public final Map<AttributedCharacterIterator.Attribute, Object> attributes;
        public final boolean appendNewLine;


        public AttributedStringItem(String text, Map<AttributedCharacterIterator.Attribute, Object> attributes, boolean appendNewLine) {
            this.text = text;
            this.attributes = attributes;
            this.appendNewLine = appendNewLine;
        }

    }


	/**
	 * Starts every run with the preview font's family and size. For a segment node, the match
	 * state picks the background, and a target state, when present, overrides it. For example,
	 * match state NEW (green) with target NO_MATCH becomes red, and target MATCH clears the
	 * background entirely. Text is struck through only when the match state is REMOVED.
	 */
	public Map<AttributedCharacterIterator.Attribute, Object> defaultAttributes(Nd<SegmentNodeInfo> nd) {
		Map<AttributedCharacterIterator.Attribute, Object> result = MiscUtil.newHashMap();
		Color background = null;
		boolean isStrikeThrough = false;
		if (nd.getInfo().isSegment()) {
			SequenceMatcher.MatchState segmentState = nd.getInfo().segment.properties.get(TranslationProperties.PROP_MATCH_STATE);
			background = getBackground(segmentState);
			SourceTargetMatcher.TargetState targetState = nd.getInfo().segment.properties.get(TranslationProperties.PROP_TARGET_STATE);
			if (targetState != null) {
				background = getBackground(targetState);
			}
			isStrikeThrough = segmentState == SequenceMatcher.MatchState.REMOVED;
		}
		result.put(TextAttribute.FAMILY, font.getFamily());
		result.put(TextAttribute.SIZE, font.getSize2D());
		if (isStrikeThrough)
			result.put(TextAttribute.STRIKETHROUGH, Boolean.TRUE);
		if (background != null)
			result.put(TextAttribute.BACKGROUND, background);
		return result;
	}


	/**
	 * Resolves each style flag with the character style taking precedence over the paragraph
	 * style. It writes the matching TextAttribute entries and, separately, an inline CSS string
	 * for XHTML. Subscript wins over superscript when both are set. Attributes that are not set
	 * leave the existing entries untouched.
	 */
	private void applyTextAttributes(Map<AttributedCharacterIterator.Attribute, Object> attributes, Style paragraphStyle, Style characterStyle) {
		boolean isItalic = false;
		boolean isBold = false;
		boolean isUnderline = false;
		boolean isSubscript = false;
		boolean isSuperscript = false;
		boolean isStrikeThru = false;
		String fontFamily = null;
        Integer fontSize = null;

        isItalic = attrBoolean(paragraphStyle, characterStyle, StyleConstants.Italic);
        isBold = attrBoolean(paragraphStyle, characterStyle, StyleConstants.Bold);
        isUnderline = attrBoolean(paragraphStyle, characterStyle, StyleConstants.Underline);
        isSubscript = attrBoolean(paragraphStyle, characterStyle, StyleConstants.Subscript);
        isSuperscript = attrBoolean(paragraphStyle, characterStyle, StyleConstants.Superscript);
        isStrikeThru = attrBoolean(paragraphStyle, characterStyle, StyleConstants.StrikeThrough);
        fontFamily = attrString(paragraphStyle, characterStyle, StyleConstants.FontFamily);
        fontSize = attrInteger(paragraphStyle, characterStyle, StyleConstants.FontSize);

		if (isItalic) {
			attributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
		}
		if (isBold) {
			attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
		}
		if (isUnderline) {
			attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		}
		if (isSubscript) { 
			attributes.put(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB);
		} else if (isSuperscript) { 
			attributes.put(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER);
		}
        if (isStrikeThru) {
            attributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        }
		if (fontFamily != null) {
			attributes.put(TextAttribute.FAMILY, fontFamily);
		}
		if (fontSize != null) {
			// For example, a style size of 24 becomes 20.0 and a size of 12 stays 12.0.
			attributes.put(TextAttribute.SIZE, Math.min(fontSize.floatValue(), 20.0F)); // text should not get too large
		}

        StringBuilder htmlStyle = new StringBuilder();
        if (isItalic) {
            htmlStyle.append("font-style:italic;");
        }
        if (isBold) {
            htmlStyle.append("font-weight:bold;");
        }
        if (isUnderline) {
            htmlStyle.append("text-decoration:underline;");
        }
        if (isSubscript) {
            htmlStyle.append("vertical-align:sub;");
        } else if (isSuperscript) {
            htmlStyle.append("vertical-align:super;");
        }
        if (isStrikeThru) {
            // When underline and strikethrough are both set, two separate text-decoration
            // declarations are appended.
            htmlStyle.append("text-decoration:line-through;");
        }
        if (htmlStyle.length() > 0) {
            // The builder itself is stored under the HTML style attribute key; it is only added
            // when at least one declaration exists.
            attributes.put(new HTMLAttribute("style"), htmlStyle);
        }

    }


	/**
	 * Takes the character style's value first, then the paragraph style's, then dflt; either style
	 * may be null.
	 */
	private Object attr(Style paragraphStyle, Style characterStyle, Object key, Object dflt) {
		Object o1 = characterStyle != null ?  characterStyle.getAttribute(key) : null;
		Object o2 = paragraphStyle != null ? paragraphStyle.getAttribute(key) : null;
		return MiscUtil.dflt(o1, MiscUtil.dflt(o2, dflt));
	}


	/**
	 * Defaults to false when neither style sets the key; a value of the wrong type is logged and
	 * treated as false.
	 */
	private boolean attrBoolean(Style paragraphStyle, Style characterStyle, Object key) {
		Object value = attr(paragraphStyle, characterStyle, key, Boolean.FALSE);
		if (value instanceof Boolean) {
			return (Boolean)value;
		} else {
			logger.warning("Error getting style attribute " + key + ": expected Boolean, got " + value.getClass());
			return false;
		}
	}


	/**
	 * Returns null when the key is unset or its value is not a String, logging only the wrong-type
	 * case.
	 */
	private String attrString(Style paragraphStyle, Style characterStyle, Object key) {
		Object value = attr(paragraphStyle, characterStyle, key, null);
        if (value == null) {
			return null;
		} else if (value instanceof String) {
			return (String)value;
		} else {
			logger.warning("Error getting style attribute " + key + ": expected String, got " + value.getClass());
			return null;
		}
	}


    /**
     * Returns null when the key is unset or its value is not an Integer, logging only the
     * wrong-type case.
     */
    private Integer attrInteger(Style paragraphStyle, Style characterStyle, Object key) {
        Object value = attr(paragraphStyle, characterStyle, key, null);
        if (value == null) {
            return null;
        } else if (value instanceof Integer) {
            return (Integer)value;
        } else {
            logger.warning("Error getting style attribute " + key + ": expected Integer, got " + value.getClass());
            return null;
        }
    }


    /**
     * Segment background by match state: orange for changed and removed, green for new, and none
     * for unchanged or null.
     */
    private Color getBackground(SequenceMatcher.MatchState matchState) {
        if (matchState == null) {
            return null;
        }
        switch (matchState) {
            case UNCHANGED:
                return null;
            case CHANGED:
                return Colors.getBackgroundOrange();
            case REMOVED:
                return Colors.getBackgroundOrange();
            case NEW:
                return Colors.getBackgroundGreen();
        }
        return null;
    }


    /**
     * Segment background by target state: none for a match, orange for an ambiguous match or a
     * previous translation, red for no match, and none for null.
     */
    private Color getBackground(SourceTargetMatcher.TargetState targetState) {
        if (targetState == null) {
            return null;
        }
        switch (targetState) {
            case MATCH:
                return null;
            case MATCH_AMBIGUOUS:
                return Colors.getBackgroundOrange();
            case NO_MATCH:
                return Colors.getBackgroundRed();
            case PREV_TRANSLATION:
                return Colors.getBackgroundOrange();
        }
        return null;
    }


    /**
     * Only center and right alignment are mapped; a null style or any other alignment value, such
     * as justified, falls back to left.
     */
    private MiscUtil.HAlign halign(Style style) {
		if (style == null) {
			return MiscUtil.HAlign.LEFT;
		}
		int alignment = StyleConstants.getAlignment(style);
		if (alignment == StyleConstants.ALIGN_CENTER) {
			return MiscUtil.HAlign.CENTER;
		} else if (alignment == StyleConstants.ALIGN_RIGHT) {
			return MiscUtil.HAlign.RIGHT;
		} else {
			return MiscUtil.HAlign.LEFT;
		}
	}

	
}
