/*
 * Copies a content tree or a text value while replacing each style with its counterpart in the
 * given target style maps. The ElementContentNode overload rebuilds element nodes with copied
 * attributes and hands text nodes to the TextContent overload, which rebuilds rich text paragraph
 * by paragraph and run by run. Every style ends in matchStyle1, which unwraps derived styles down
 * to a plain Style and looks that up in the target map by key. Plain text passes through
 * unchanged, and any content or style class not handled explicitly raises UnhandledException.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.misc.UnhandledException;
import com.evtator.client.support.applet.richtexteditor.AtomicElementCharacterStyle;
import com.evtator.client.support.applet.richtexteditor.CharacterStyleRun;
import com.evtator.client.support.applet.richtexteditor.ModifiedStyle;
import com.evtator.client.support.applet.richtexteditor.Paragraph;
import com.evtator.client.support.applet.richtexteditor.RichTextContent;
import com.evtator.client.support.applet.richtexteditor.SpecialCharacterStyle;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;

import java.util.HashMap;
import java.util.Map;

public class StyleMatching {

    /** copies the content tree, mapping the styles of its text content to the target style maps. **/
    public static ElementContentNode matchStyle(ElementContentNode content, Map<String, Style> targetParagraphStyleMapOpt, Map<String, Style> targetCharacterStyleMapOpt) {
        if (content == null) {
            return null;
        }
        if (content.isElementNode()) {
            // Attributes go into a new HashMap, so the copy does not share its attribute map with
            // the source node.
            ElementContentNode result = new ElementContentNode(content.getElementName(), new HashMap<>(content.getAttributes()));
            for (ElementContentNode child : content.getChildren()) {
                // Children are mapped recursively in order; a text child goes to the TextContent
                // overload below.
                result.appendChild(matchStyle(child, targetParagraphStyleMapOpt, targetCharacterStyleMapOpt));
            }
            return result;
        }
        if (content.isTextContentNode()) {
            return new ElementContentNode(matchStyle(content.getTextContent(), targetParagraphStyleMapOpt, targetCharacterStyleMapOpt));
        }
        throw new UnhandledException(content);
    }
    
    /**
     * plain text is returned unchanged; rich text gets its paragraph and character styles mapped.
     */
    public static TextContent matchStyle(TextContent content, Map<String, Style> targetParagraphStyleMap, Map<String, Style> targetCharacterStyleMap) {
        if (content == null) {
            return null;
        }
        if (content instanceof PlainTextContent) {
            // Plain text has no styles, so the same instance is returned rather than a copy.
            return content;
        }
        if (content instanceof RichTextContent) {
            RichTextContent richTextContent = (RichTextContent)content;
            Paragraph[] ps = new Paragraph[richTextContent.paragraphs.length];
            for (int i = 0; i < ps.length; i++) {
                ps[i] = matchStyle(richTextContent.paragraphs[i], targetParagraphStyleMap, targetCharacterStyleMap);
            }
            // The default paragraph style is mapped with the paragraph map; a null default stays
            // null.
            return new RichTextContent(matchStyle(richTextContent.defaultParagraphStyleOpt, targetParagraphStyleMap), ps);
        }
        throw new UnhandledException(content.getClass());
    }

    private static Paragraph matchStyle(Paragraph p, Map<String, Style> targetParagraphStyleMap, Map<String, Style> targetCharacterStyleMap) {
        CharacterStyleRun[] csrs = new CharacterStyleRun[p.characterStyleRuns.length];
        for (int i = 0; i < csrs.length; i++) {
            csrs[i] = matchStyle(p.characterStyleRuns[i], targetCharacterStyleMap);
        }
        return new Paragraph(matchStyle(p.paragraphStyle, targetParagraphStyleMap), csrs);
    }
    private static CharacterStyleRun matchStyle(CharacterStyleRun csr, Map<String, Style> targetCharacterStyleMap) {
        // The run text is kept; only its character style is replaced.
        return new CharacterStyleRun(csr.text, matchStyle(csr.characterStyle, targetCharacterStyleMap));
    }
    
    /**
     * maps a source style to the style with the same key in the target style map; derived styles are rebuilt on top of the mapped base style.
     **/
	public static Style matchStyle(Style sourceStyleOpt, Map<String, Style> targetStyleMap) {
		return matchStyle1(sourceStyleOpt, targetStyleMap);
    }
    
	private static Style matchStyle1(Style sourceStyleOpt , Map<String, Style> targetStyleMapOpt) {   
		if (sourceStyleOpt == null) {
			return null;
		}
		// Without a target map every style, plain or derived, maps to null.
		if (targetStyleMapOpt == null) {
			return null;
		}
		// Classes are compared exactly, so a subclass of any style handled here falls through to
		// UnhandledException.
		if (sourceStyleOpt.getClass() == AtomicElementCharacterStyle.class) {
			AtomicElementCharacterStyle atomicElementCharacterStyle = (AtomicElementCharacterStyle)sourceStyleOpt;
			// Derived styles keep their own data and only get their base style mapped, recursively
			// through matchStyle, so a chain of derived styles is rebuilt down to a plain style.
			return AtomicElementCharacterStyle.create(atomicElementCharacterStyle.getElementTreeNode(), matchStyle(atomicElementCharacterStyle.getBaseStyle(), targetStyleMapOpt), atomicElementCharacterStyle.getIcon());
		}
		if (sourceStyleOpt.getClass() == SpecialCharacterStyle.class) {
			SpecialCharacterStyle specialCharacterStyle = (SpecialCharacterStyle)sourceStyleOpt;
			// This base style is mapped against the target map, like the
			// other derived styles.
			return SpecialCharacterStyle.create(matchStyle(specialCharacterStyle.getBaseStyle(), targetStyleMapOpt), specialCharacterStyle.getIcon(), specialCharacterStyle.getAddAttributesOpt());
		}
		if (sourceStyleOpt.getClass() == ModifiedStyle.class) {
			ModifiedStyle modifiedStyle = (ModifiedStyle)sourceStyleOpt;
			// The config node is passed as a copied subtree, so the new style does not hold the
			// source style's node.
			return ModifiedStyle.create(matchStyle(modifiedStyle.getBaseStyle(), targetStyleMapOpt), modifiedStyle.getConfigNode().copySubtree(), modifiedStyle.getAddAttributes());			
		}							
		if (sourceStyleOpt.getClass() == Style.class) {
			// A plain style is replaced by the target style under the same key; a key absent from
			// the map gives null.
			return targetStyleMapOpt.get(sourceStyleOpt.getKey());
		}
		throw new UnhandledException(sourceStyleOpt.getClass());
	}
	
	
}
