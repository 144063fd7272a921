package com.evtator.client.support.translation3.preview.formatter;

import com.evtator.client.support.applet.misc.UnhandledException;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.preview.view.EmptyView;
import com.evtator.client.support.translation3.preview.view.HView;
import com.evtator.client.support.translation3.preview.view.TextLayoutView;
import com.evtator.client.support.translation3.preview.view.VView;
import com.evtator.client.support.translation3.preview.view.View;
import com.evtator.client.support.translation3.segmenteditor.SpecialCharacterDef;
import com.evtator.support.xml.AXml;

import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * ParagraphFormatter is reponsible for formatting paragraphs or lines of text.
 * The expected input is a mix of text fragments, inline view items, line breaks and spans.
 * Those inline elements flow within lines, just like text; line breaking occurs when
 * the target width is reached.
 */
public class ParagraphFormatter<T> implements Formatter<T> {
    private static final Logger logger = Logger.getLogger(ParagraphFormatter.class.getName());
    
    private final Nd<T> source;
    
    private final MiscUtil.HAlign halign;
    private final FormatterContext context;
    
    // Spacing between between two lines of text.
    // FIXME Make potentially non-constant, and move to class FormatterContext
    private final int interlineGap = 3;

    /**
     * The logical representation of the input content: text, inline view items,
     * line breaks and span boundaries, in the order they were added.
     * It is converted into lines (HView) inside a VView whenever view() is called.
     */
    private final List<Item> items = MiscUtil.newArrayList();

    /**
     * A State is created from scratch whenever the formatter is run and holds the
     * progress of the line layout.
     */
    private class State {
        private VView<T> vview;
        /**
         * A fresh HView is ready at once, so the first item always has a current line to go into.
         */
        private HView<T> hview; // current line
        private int x; // x position within current line
        {
            hview = new HView<T>();
        }
    }
    /**
     * State is rebuilt on each view call, so one formatter can produce views for several widths,
     * but not from two threads at once.
     */
    private State state;

    /**
     * A text fragment with its attributes and source node.
     */
    private class Text {
        public final String text;
        public final Map<AttributedCharacterIterator.Attribute, Object> attributes;
        public final Nd<T> source;
        public Text(String text, Map<AttributedCharacterIterator.Attribute, Object> attributes, Nd<T> source) {
            this.text = text;
            this.attributes = attributes;
            this.source = source;
        }
    }

    private static class LineBreak {}
    /**
     * A linebreak object in the internal data structure representation.
     * It is shared between calls to addLineBreak, hence it must not contain any state.
     */
    private static final Item lineBreak = new Item(new LineBreak());

    /**
     * Marks the end of a span. It is shared between calls to endSpan and carries no state.
     */
    private static class EndSpan {}
    private static final Item endSpanItem = new Item(new EndSpan());

    /**
     * Marks the start of a span whose HTML attributes are written to the XHTML output.
     */
    private class BeginSpan {
        public final Map<HTMLAttribute, Object> attributes;
        public BeginSpan(Map<HTMLAttribute, Object> attributes) {
            this.attributes = attributes;
        }
    }

    /**
     * All item's are stored in the List<Item> items;
     */
	private static class Item {
		public final Object value;
		public Item(Object value) { this.value = value; }
		public boolean is(Class<?> clazz) { return clazz.isInstance(value); }
		/**
		 * The cast is unchecked; callers have to test with is() first to avoid a
		 * ClassCastException.
		 */
		public <T> T get() { return (T)value; }
	}

    /**
	 * Find if a Text-element contains a character that has a special representation
	 * to be displayed, and build a new String with special-character-replacements.
	 */
	private String escapeSpecialChars(String text) {
		// The builder is made only when the first special character turns up, so text with none is
		// handed back unchanged.
		StringBuilder sb = null; // if null, nothing was replaced, i.e. no need to copy string again, simply return it.

    	for (int i = 0; i < text.length(); i++) {
    		char c = text.charAt(i);
    		boolean isSpecialChar = false;
    		for (SpecialCharacterDef scd : context.specialCharacterDefs) {
				if (c != scd.c) continue;
				if (sb == null) {
					// Everything before the first match is copied in one go; after that each char
					// is appended singly, replaced or not.
					sb = new StringBuilder(text.substring(0, i));
				}
				sb.append(scd.displayChar);
				isSpecialChar = true;
				break;
			}
			if (!isSpecialChar && sb != null) {
				sb.append(c);
			}
		}
    	    	
    	return sb != null ?
    			sb.toString() :	
    				text;
	}
    
    private final FontRenderContext fontRenderContext;
    /**
     * Construct the formatter - aligned to the left by default.
     */
    public ParagraphFormatter(Nd<T> source, MiscUtil.HAlign halign, FormatterContext context) {
        // A null alignment falls back to LEFT.
        halign = MiscUtil.dflt(halign, MiscUtil.HAlign.LEFT);
        this.source = source;
        this.halign = halign;
        this.context = context;
        // Identity transform with antialiasing and fractional metrics, so measured widths do not
        // depend on any screen.
        fontRenderContext = new FontRenderContext(null, true, true);
    }
    
    /**
     * Add any inlineable view to the formatter.
     */
    public void addViewItem(ViewItem<T> viewItem) {
        items.add(new Item(viewItem));
    }
    
    /**
     * Add an attributed string to the paragraph. If necessary, wrapping occurs between
     * words. Special characters are replaced when the view or the XHTML is created.
     */
    public void addText(String text, Map<AttributedCharacterIterator.Attribute, Object> attributes, Nd<T> source) {
    	items.add(new Item(new Text(text, attributes, source)));
    }

    /**
     * Just a linebreak.
     */
    public void addLineBreak() {
        items.add(lineBreak);
    }

	public void beginSpan(Map<HTMLAttribute, Object> attributes) {
		items.add(new Item(new BeginSpan(attributes)));
	}

	public void endSpan() {
		items.add(endSpanItem);
	}
    
    public View<T> view(int targetWidth) {
        state = new State();
        // The VView is given the full target width so it can align each line according to halign.
        state.vview = new VView<T>(source, halign, targetWidth);
        
        for (Item item : items) {
            if (item.is(ViewItem.class)) {
                ViewItem<T> viewItem = item.get();
                View<T> view = viewItem.view();
                inlineView(view, false, targetWidth);
            } else
            if (item.is(LineBreak.class)) {
                // ensure break
                newLine(true);
            } else
            if (item.is(Text.class)) {
                Text text = item.get();
                // An AttributedString cannot be empty, so empty text goes through emptyText and
                // still gives a line its height.
                if (text.text.length() > 0) {
                	AttributedString as = new AttributedString(escapeSpecialChars(text.text), text.attributes);
                    text(as, text.source, targetWidth);
                } else {
                    emptyText(text.source, text.attributes, targetWidth);
                }
            } else
            if (item.is(BeginSpan.class) || item.is(EndSpan.class)) {
            	// These spans are supposed to have zero effect, let's skip them in this formatter.
            } else {
            	throw new UnhandledException(item);
            }
        }
        
        // close the last line, if it has content
        newLine(false);
        return state.vview;
    }

    public void toXhtml(AXml parentXml) {
        AXml xml = parentXml.appendNewChild("div");
        for (Item item : items) {
            if (item.is(ViewItem.class)) {
                ViewItem<T> viewItem = item.get();
                xml.appendChild(viewItem.xhtmlElement());
            } else
            if (item.is(LineBreak.class)) {
                xml.appendNewChild("br");
            } else 
            if (item.is(Text.class)) {
                Text text = item.get();
                AXml span = xml.appendNewChild("span");
                boolean hasHtmlAttr = false;
                for (Map.Entry<AttributedCharacterIterator.Attribute, Object> entry : text.attributes.entrySet()) {
					if (entry.getKey() instanceof HTMLAttribute) {
						span.setAttr(((HTMLAttribute) entry.getKey()).htmlAttrName,
								String.valueOf(entry.getValue()));
						hasHtmlAttr = true;
					}
				}
				// Spans are kept only when they carry HTML attributes; other attributes such as
				// fonts do not reach the XHTML.
				if (hasHtmlAttr) {
					// add text to span node only if at least one html attribute was set
					span.appendChild(AXml.createTextNode(escapeSpecialChars(text.text)));
				} else {
					// remove span node if there are no html attributes
					span.remove();		
					xml.appendChild(AXml.createTextNode(escapeSpecialChars(text.text)));
				}
            } else
            if (item.is(BeginSpan.class)) {
            	AXml span = xml.appendNewChild("span");
            	BeginSpan beginSpanItem = item.get();
            	for (Map.Entry<HTMLAttribute, Object> entry : beginSpanItem.attributes.entrySet()) {
            		span.setAttr(entry.getKey().htmlAttrName, String.valueOf(entry.getValue()));
            	}
            	// Following items nest inside this span until the matching endSpan; an endSpan
            	// without a beginSpan climbs above the paragraph div.
            	xml = span;
            } else
			if (item.is(EndSpan.class)) {
				// switch back to the original parent
				xml = xml.getParentNode();
			} else {
				logger.warning("Unkonwn item type: " + item.value);
			}
        }
    }

    private void inlineView(View<T> view, boolean forceCurrentLine, int targetWidth) {
        int w = view.width();
        // An item wider than the line's remaining space starts a new line, unless the line is
        // still empty.
        if (!forceCurrentLine && state.x + w > targetWidth) {
            newLine(true);
        }
        state.hview.appendChild(view);
        state.x += w;
        // start a new line once the width is reached
        if (state.x >= targetWidth) {
            newLine(true);
        }
    }
    
    private void newLine(boolean force) {
        // A non-forced break on an empty line does nothing; with force set, an empty line is still
        // added, which is how consecutive line breaks make blank lines.
        if (!force && state.x == 0) {
            return;
        }
        state.vview.appendChild(state.hview);
        HView<T> lv = new HView<T>();
        state.hview = lv;
        state.x = 0;
    }

    /**
     * Add formatted text (with attributes) into the current line. Linebreaks happen
     * within the text, which may therefore span several lines.
     * 
     * @param nd The node which corresponds to the attributed string.
     */
    private void text(final AttributedString as, final Nd<T> nd, final int targetWidth) {
        final AttributedCharacterIterator styledText = as.getIterator();
        LineBreakMeasurer measurer = new LineBreakMeasurer(styledText, fontRenderContext);
        // Iterate over the line of text
        while (measurer.getPosition() < styledText.getEndIndex()) {
            // The remainingSpaceWidth in the current line
            TextLayout textLayout = measurer.nextLayout(targetWidth - state.x, styledText.getEndIndex(), true);
            if (textLayout != null) {
                TextLayoutView<T> v = new TextLayoutView<T>(nd, textLayout, interlineGap);
                inlineView(v, /*forceCurrentLine*/true, targetWidth);
                // Text remains, so the current line is full; a following item would carry on in
                // the same line otherwise.
                if (measurer.getPosition() < styledText.getEndIndex()) {
                    newLine(false);
                }
            } else {
                // Did not possibly fit into remaining space of current line, 
                // do it next line
                newLine(false);
                // On an empty line there is no word requirement, so an overlong word is split
                // instead of looping for ever.
                textLayout = measurer.nextLayout(targetWidth);
                TextLayoutView<T> v = new TextLayoutView<T>(nd, textLayout, interlineGap);
                inlineView(v, /*forceCurrentLine*/true, targetWidth);
            }
        }
    }

    private void emptyText(final Nd<T> nd, final Map<AttributedCharacterIterator.Attribute, Object> attributes, int targetWidth) {
        // "Ag" has a capital and a descender, so the empty view gets the full line height of these
        // attributes.
        TextLayout l = new TextLayout("Ag", attributes, fontRenderContext);
        int ascent = Math.round(l.getAscent());
        int descent = Math.round(l.getDescent());
        // Width zero means the view takes up height but no horizontal space.
        EmptyView<T> v = new EmptyView<T>(nd, 0, ascent, descent);
        inlineView(v, /*forceCurrentLine*/true, targetWidth);
    }
}
