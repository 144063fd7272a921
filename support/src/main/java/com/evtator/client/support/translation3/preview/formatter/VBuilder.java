package com.evtator.client.support.translation3.preview.formatter;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.preview.view.EmptyView;
import com.evtator.client.support.translation3.preview.view.View;
import com.evtator.support.xml.AXml;

import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;

/**
 * A handy tool to create a VFormatter.
 */
public class VBuilder<T> {
    private final VFormatter<T> vFormatter;
    private ParagraphFormatter<T> pFormatter;
    private final FormatterContext context;
    
    public VBuilder(Nd<T> source, FormatterContext context) {
        vFormatter = new VFormatter<T>(source, MiscUtil.HAlign.LEFT);
        this.context = context;
    }

    /**
     * Get current formatter.
     */
    public Formatter<T> getFormatter() {
        return vFormatter;
    }
    
    /**
     * Add a formatter with a vertical view, such as an image or a table.
     */
    public void addChildFormatter(Formatter<T> f) {
    	// Closing the open paragraph makes later text start a new ParagraphFormatter below f, not
    	// before it.
    	endParagraph(); // we don't allow combining things horizontally at the moment, a table for instance should span over the whole width.
        vFormatter.addChildFormatter(f);
    }

    private static class IndentViewItem<T> implements ViewItem<T> {
    	private final int width;

		public IndentViewItem(int width) {
			this.width = width;
		}

		public View<T> view() {
			// Null source: the indent belongs to no node, and its only effect is the horizontal
			// space.
			return new EmptyView<T>(null, width, 0, 0);
		}

		public AXml xhtmlElement() {
			AXml span = AXml.createElement("span");
			span.setAttr("style", "width: " + width + "px");
			return span;
		}
    }

    /**
     * Start a paragraph unless one is already open. At the beginning of a paragraph,
     * an indentation and, for list items, a bullet are added.
     */
    public void beginParagraph(MiscUtil.HAlign halign, boolean isListItem, int indentPx) {
    	// Checked before ensurePFormatterCreated, which would otherwise make the paragraph look
    	// already open.
    	boolean isBeginningOfParagraph = pFormatter == null;
    	ensurePFormatterCreated(halign);
    	if (isListItem || indentPx > 0) {
    		if (isBeginningOfParagraph) {
    			if (indentPx > 0) {
    				inlineViewItem(new IndentViewItem<T>(indentPx));
    			}
    			if (isListItem) {
    				// The bullet gets an empty attribute map and no source node; the text after it
    				// follows on the same line.
    				text("\u2022 ", new HashMap<AttributedCharacterIterator.Attribute, Object>(), null);
    			}
    		}
    	}
    }

    public void endParagraph() {
        // The next text, line break or view item opens a new paragraph below the current one.
        pFormatter = null;
    }
    
    /**
     * Simply append text at end of current paragraph line or add a new
     * Text node without line-break before.
     */
    public void text(String text, Map<AttributedCharacterIterator.Attribute, Object> attributes, Nd<T> nd) {
        ensurePFormatterCreated(null);
        pFormatter.addText(text, attributes, nd);
    }
    
    /**
     * Put a line-break into the text, push the following text to the next line.
     */
    public void newLine() {
        ensurePFormatterCreated(null);
        pFormatter.addLineBreak();
    }
    
    /**
     * Append an inline-able view at the end of current paragraph line, or create
     * a new paragraph with this view first.
     */
    public void inlineViewItem(ViewItem<T> v) {
        ensurePFormatterCreated(null);
        pFormatter.addViewItem(v);
    }

	public void beginSpan(Map<HTMLAttribute, Object> attributes) {
		ensurePFormatterCreated(null);
		pFormatter.beginSpan(attributes);
	}

	public void endSpan() {
		ensurePFormatterCreated(null);
		pFormatter.endSpan();
	}
    
    private void ensurePFormatterCreated(MiscUtil.HAlign halign) {
        if (pFormatter == null) {
            // The paragraph has no source node, and halign is kept only by the call that creates
            // it; later calls pass null and get LEFT.
            pFormatter = new ParagraphFormatter<T>(null, halign, context); 
            vFormatter.addChildFormatter(pFormatter);
        }        
    }
}
