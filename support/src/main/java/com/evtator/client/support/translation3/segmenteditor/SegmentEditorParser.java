/*
 * Scans marked-up segment text one character at a time and turns it into a sequence of events:
 * text characters, style switches, placeholders, tag opens and closes, and end of text. The marker
 * syntax comes from the SegmentEditorDef held in def. parseImpl asks def which marker starts at
 * the cursor and forwards the result to a ParseHandler. Each public method pairs this one scan
 * with its own handler, which builds an ElementContentNode tree or an AXml tree, checks tag
 * nesting, strips or normalizes style markers, or reports the last style. Cursors, handlers and
 * their state are created anew on every call, so the parser object keeps no parse state between
 * calls.
 */
package com.evtator.client.support.translation3.segmenteditor;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.richtexteditor.RichTextContent;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.translation2contentpane.TranslationUtil.XMLStartTag;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentInfo;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.exception.MessageException;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.swing.text.SimpleAttributeSet;

public class SegmentEditorParser {
    /**
     * Marker syntax used both to recognize markers in parseImpl and to write them back out
     * (beginTagStr, placeholderStr and similar).
     */
    public final SegmentEditorDef def;

    /**
     * Ready-made parsers over the short and long default definitions.
     */
    public static final SegmentEditorParser shortInstance = new SegmentEditorParser(DefaultSegmentEditorDef.shortInstance()); 
    public static final SegmentEditorParser longInstance = new SegmentEditorParser(DefaultSegmentEditorDef.longInstance()); 
    
    public SegmentEditorParser(SegmentEditorDef def) {
        this.def = def;
    }

    /**
     * Builds the content tree for a segment: text runs become rich text content, or plain text
     * when the character style is null; tags become nested element nodes; placeholders bring in
     * the auto-translated content. characterStyles and xmlStartTags are indexed by the marker
     * numbers. autoTranslatedContentInfoOpt may be null, but then any placeholder marker fails.
     * Unbalanced tags raise SegmentEditorParseException, and out-of-range indices raise
     * MessageException from the handler.
     */
    public ElementContentNode parse(String text, 
                                    Style initialParagraphStyle,
                                    Style initialCharacterStyle,
                                    List<Style> characterStyles, 
                                    List<XMLStartTag> xmlStartTags,
                                    AutoTranslatedContentInfo autoTranslatedContentInfoOpt) throws SegmentEditorParseException {
        TextCursor textCursor = new TextCursor(text);
        
        ElementContentNode result = new ElementContentNode();
        // The result node sits at the bottom of the content stack, so text outside any tag lands
        // directly in it.
        State state = new State(initialParagraphStyle, initialCharacterStyle, result);
        ParseHandler handler = new StateParseHandler(state, characterStyles, xmlStartTags, autoTranslatedContentInfoOpt);
        
        parseImpl(textCursor, handler);
        
        return result;
    }
    
    /**
     * Check if the tag structure is correct.
     * 
     * Tags must contain always proper nested tags pairs.
     * Placeholders without tag are ok.
     * 
     * @return true if the tag structure is correct
     */
    public boolean checkTagNesting(String text) {
        TextCursor textCursor = new TextCursor(text);
        try {
            // A malformed marker and a nesting error both end in false; the reason is not
            // reported.
            parseImpl(textCursor, new CheckTagNestingHandler());
        } catch (SegmentEditorParseException exc) {
            return false;
        } catch (IncorrectTagNestingException exc) {
            return false;
        }
        return true;
    }

    /**
     * Removes style markers from text.
     */
    public String removeStyleMarkers(String text) throws SegmentEditorParseException {
        TextCursor textCursor = new TextCursor(text);
        // Style markers are dropped, while tags and placeholders are written back through def.
        RemoveStyleMarkersParseHandler handler = new RemoveStyleMarkersParseHandler();
        parseImpl(textCursor, handler);
        return handler.getText();
    }

    /**
     * Returns current style at end of text.
     * 
     * @return the current style or 0 if the text contains no style marker
     */
    public int styleIdxAtEnd(String text) throws SegmentEditorParseException {
        TextCursor textCursor = new TextCursor(text);
        // Only the last style marker matters; text with no marker reports style 0.
        CurrentStyleParseHandler handler = new CurrentStyleParseHandler();
        parseImpl(textCursor, handler);
        return handler.getCurrentStyleIdx();
    }

    /**
     * Normalizes style markers in text.
     * 
     * Removes style markers that switch to the style which is already active.
     * 
     * @param initialStyleIdx This should be the style index at the position of the text start in a surrounding context.
     *                   An explicitly marked style change to the same style will be removed. 
     */
    public String normalizeStyles(String text, int initialStyleIdx) throws SegmentEditorParseException {
        TextCursor textCursor = new TextCursor(text);
        // Example: with initialStyleIdx 0 and markers for styles 0, 1, 1, 0 in that order, only
        // the 1 and the final 0 are kept. The first 0 and the second 1 repeat the active style and
        // are dropped.
        NormalizeStylesHandler handler = new NormalizeStylesHandler(initialStyleIdx);
        parseImpl(textCursor, handler);
        return handler.getText();
    }

    public AXml parse(String text) throws SegmentEditorParseException {
        AXml xml = new CXml("root");
        XmlParseState state = new XmlParseState(xml);
        TextCursor textCursor = new TextCursor(text);
        
        parseImpl(textCursor, new XmlStateParseHandler(state));
        
        return xml;
    }
        
    /**
     * Single scan shared by all public methods. It moves offset itself only for escapes and plain
     * characters; recognizing a marker is left to def, which receives the cursor. handleEnd runs
     * once after the whole text is consumed, so handlers can report unclosed tags there; an
     * exception stops the scan before that.
     */
    private void parseImpl(TextCursor textCursor, ParseHandler handler) throws SegmentEditorParseException {
        while (textCursor.offset < textCursor.text.length()) {
            final char c = textCursor.text.charAt(textCursor.offset);
            // An escape makes the next character literal, even when that character is the escape
            // or the begin marker char.
            if (c == def.escapeChar()) {
                if (textCursor.offset < textCursor.text.length()-1) {
                    // Escaped text
                    handler.handleText(textCursor.text.charAt(textCursor.offset+1));
                    textCursor.offset += 2;
                } else {
                    // Escape char at the end
                    handler.handleText(textCursor.text.charAt(textCursor.offset));
                    textCursor.offset++;
                }
            } else if (textCursor.offset < textCursor.text.length() && textCursor.text.charAt(textCursor.offset) == def.beginMarkerChar()) {
                // Command part of format: Parse and execute it.
                int idx;
                
                // The def checks run in a fixed order, and the first one that returns an index of
                // zero or more wins; a negative result means "not this kind of marker". Handlers
                // therefore never receive negative indices.
                if ((idx = def.beginStyle(textCursor)) >= 0) {
                    handler.handleBeginStyle(idx);
                } else if ((idx = def.placeholder(textCursor)) >= 0) {
                    handler.handlePlaceholder(idx);
                } else if ((idx = def.beginTag(textCursor)) >= 0) {
                    handler.handleBeginTag(idx);
                } else if ((idx = def.endTag(textCursor)) >= 0) {
                    handler.handleEndTag(idx);
                } else {
                	SpecialCharacterDef scd;
                	// A named special character is passed on as one text character, so handlers
                	// cannot tell it apart from typed text.
                	if ((scd = def.specialCharacter(textCursor)) != null) {
                		handler.handleText(scd.c);
                	} else {
	                    String arg = textCursor.text.substring(textCursor.offset);
	                    // The error message quotes the rest of the text from the bad marker on,
	                    // cut to 20 characters plus "..."; for a 30-character rest, only its first
	                    // 20 are shown.
	                    if (arg.length() > 20) arg = arg.substring(0, 20) + "...";
	                    throw new SegmentEditorParseException("translation3-segment-editor-error-invalid-marker", arg);
                	}
                }
            } else {
                // Text part of format: Just pass it to the handler.
                handler.handleText(textCursor.text.charAt(textCursor.offset)); 
                textCursor.offset++;
            }
        }
        
        handler.handleEnd();
    }
    
    
    /**
     * Builder behind parse(...). It collects characters in text and flushes them as one
     * TextContent node when the style changes, a tag or placeholder starts, a tag ends, or parsing
     * ends. tagStack and contentStack are pushed and popped together for tags, and contentStack
     * also holds the result node at its bottom, so it is always one entry deeper than tagStack.
     */
    private static class State {
        public Style paragraphStyle;
        public Style characterStyle;
        public StringBuilder text = new StringBuilder();
        
        private Stack<Integer> tagStack = new Stack<Integer>();
        private Stack<ElementContentNode> contentStack = new Stack<ElementContentNode>();
    
        public State(Style initialParagraphStyle, Style initialCharacterStyle, ElementContentNode result) {
            this.paragraphStyle = initialParagraphStyle;
            this.characterStyle = initialCharacterStyle;
            this.contentStack.push(result);
        }
        
        public void text(char c) {
            text.append(c);
        }
    
        public void beginCharacterStyle(Style s) {
            // When isEqual reports the current style, the pending text is kept so both parts merge
            // into one run; otherwise the text collected so far is flushed with the old style
            // before the switch.
            if (MiscUtil.isEqual(s, characterStyle)) return;
            appendTextContent();
            characterStyle = s;
        }
        
        /**
         * The caller must make sure idx lies within autoTranlatedItemInfos; StateParseHandler
         * checks this and that the info is non-null.
         */
        public void placeholder(int idx, AutoTranslatedContentInfo autoTranslatedContentInfo) {
            // Append current text
            appendTextContent();
            
            // Append placeholder content
            ElementContentNode content = autoTranslatedContentInfo.autoTranlatedItemInfos[idx].content;
            ElementContentNode n = RichTextEditorUtil.createPlaceholder(idx, content);
            contentStack.peek().appendChild(n);
        }
        
        private void appendTextContent() {
            // An empty buffer produces no node, so back-to-back markers add no empty text content.
            if (text.length() == 0) return;

            final TextContent textContent;
            // A null character style, which can come from the initial argument, yields plain text
            // instead of rich text.
            if (characterStyle != null) {
                textContent = new RichTextContent(paragraphStyle, characterStyle, text.toString());
            } else {
                textContent = new PlainTextContent(text.toString());
            }
            
            // Resetting the buffer keeps the flushed text from being emitted twice.
            text = new StringBuilder();
            
            // Append text to currently open tag. If no tag is open, append it to the paragraph content base node.
            contentStack.peek().append(textContent);
        }

        /**
         * Flushes pending text into the current parent, then opens a new element node from the
         * tag's name and a copy of its attributes. Later text goes inside it until the matching
         * end tag.
         */
        public void beginTag(int idx, XMLStartTag tag) {
            appendTextContent();
            tagStack.push(idx);
            
            ElementContentNode child = new ElementContentNode(tag.elementName, new HashMap(tag.attributes));
            contentStack.peek().appendChild(child);
            contentStack.push(child);
        }

        /**
         * An end tag must match the innermost open tag index. The mismatch message reports indices
         * 1-based: closing tag 1 while tag 0 is open reports 2 against 1.
         */
        public void endTag(int idx) throws SegmentEditorParseException {
            if (tagStack.size() == 0) {
                throw new SegmentEditorParseException("translation3-segment-editor-error-unexpected-end-tag", "Index " + idx);
            } else if (idx != tagStack.peek()) {
                throw new SegmentEditorParseException(
                        "translation3-segment-editor-error-end-tag-does-not-match", idx+1, tagStack.peek()+1);
            }
            appendTextContent();
            tagStack.pop();
            contentStack.pop();
        }

        /**
         * Does not flush text itself; the handler flushes first. Unclosed tags are listed 1-based,
         * innermost first because they are popped, so open tags 0 and then 2 give "3, 1".
         */
        public void end() throws SegmentEditorParseException {
            if (tagStack.size() > 0) {
                List<Integer> unclosedTagIndices = MiscUtil.newArrayList();
                while (tagStack.size() > 0) {
                    unclosedTagIndices.add(tagStack.pop()+1);
                }
                throw new SegmentEditorParseException("translation3-segment-editor-error-unclosed-tags", MiscUtil.join(unclosedTagIndices, ", "));
            }
        }
    }
    
    /**
     * Callbacks from parseImpl, in text order. handleText receives characters that are already
     * decoded (escapes and special characters resolved), and indices are never negative.
     */
    private static interface ParseHandler {
        void handleText(char c) throws SegmentEditorParseException;

        void handleBeginStyle(int idx) throws SegmentEditorParseException;

        void handlePlaceholder(int idx) throws SegmentEditorParseException;

        void handleBeginTag(int idx) throws SegmentEditorParseException;

        void handleEndTag(int idx) throws SegmentEditorParseException;

        void handleEnd() throws SegmentEditorParseException;

    }
    
    /**
     * Checks each marker index against the lists given to parse and then drives State. These
     * methods declare no checked exception, so MessageException must be unchecked and passes
     * straight out of parse.
     */
    private class StateParseHandler implements ParseHandler {
        private final State state;
        private final List<Style> characterStyles;
        private final List<XMLStartTag> xmlStartTags;
        private final AutoTranslatedContentInfo autoTranslatedContentInfoOpt;
        
        public StateParseHandler(State state, 
                                 List<Style> characterStyles, 
                                 List<XMLStartTag> xmlStartTags, 
                                 AutoTranslatedContentInfo autoTranslatedContentInfoOpt) {
            this.state = state;
            this.characterStyles = characterStyles;
            this.xmlStartTags = xmlStartTags;
            this.autoTranslatedContentInfoOpt = autoTranslatedContentInfoOpt;
        }
        
        @Override
        public void handleText(char c) {
            state.text(c);
        }

        @Override
        public void handleBeginStyle(int idx) {
            // Only the upper bound needs checking, since parseImpl passes only non-negative
            // indices.
            if (idx < characterStyles.size()) {
                Style characterStyle = characterStyles.get(idx);
                state.beginCharacterStyle(characterStyle);
            } else {
                throw new MessageException("translation3-segment-editor-error-invalid-style-index", idx);
            }
        }

        @Override
        public void handlePlaceholder(int idx) {
            if (autoTranslatedContentInfoOpt != null && idx < autoTranslatedContentInfoOpt.autoTranlatedItemInfos.length) {
                state.placeholder(idx, autoTranslatedContentInfoOpt);
            } else {
                throw new MessageException("translation3-segment-editor-error-invalid-placeholder-index", idx);
            }
        }

        @Override
        public void handleBeginTag(int idx) {
            if (idx < xmlStartTags.size()) {
                state.beginTag(idx, xmlStartTags.get(idx));
            } else {
                throw new MessageException("translation3-segment-editor-error-invalid-teg-index", idx);
            }
        }

        @Override
        public void handleEndTag(int idx) throws SegmentEditorParseException {
            // End tag indices are range-checked as well before State compares them with the open
            // tag.
            if (idx < xmlStartTags.size()) {
                state.endTag(idx);
            } else {
                throw new MessageException("translation3-segment-editor-error-invalid-teg-index", idx);
            }
        }

        @Override
        public void handleEnd() throws SegmentEditorParseException {
            // The trailing text run is flushed here because State.end does not flush.
            state.appendTextContent();
            state.end();
        }
    }
    
    /**
     * Applies the same stack rule as State to tags but ignores text, styles and placeholders, and
     * fails with a bare IncorrectTagNestingException. Indices are not checked against any tag
     * list.
     */
    private static class CheckTagNestingHandler implements ParseHandler {
        private Stack<Integer> tagStack = new Stack<Integer>();
        
        public void handleBeginStyle(int idx) {
        }

        @Override
        public void handlePlaceholder(int idx) {
        }

        @Override
        public void handleText(char c) {
        }

        @Override
        public void handleBeginTag(int idx) {
            tagStack.push(idx);
        }

        @Override
        public void handleEndTag(int idx){
            if (tagStack.size() == 0) {
                throw new IncorrectTagNestingException();
            } else if (idx != tagStack.peek()) {
                throw new IncorrectTagNestingException();
            }
            tagStack.pop();
        }

        @Override
        public void handleEnd() {
            if (tagStack.size() > 0) {
                throw new IncorrectTagNestingException();
            }
        }
    }
    
    /**
     * Unchecked, so it can leave handler methods whose signatures declare only
     * SegmentEditorParseException; checkTagNesting turns it into false.
     */
    private static class IncorrectTagNestingException extends RuntimeException {
    }
    
    /**
     * Rebuilds the text without style markers, writing tags and placeholders back in def's marker
     * form. It is an inner class because it reads the enclosing parser's def.
     */
    private class RemoveStyleMarkersParseHandler implements ParseHandler {
        private StringBuilder sb = new StringBuilder();

        public String getText() {
            return sb.toString();
        }

        public void handleBeginStyle(int idx) {
        }

        public void handleBeginTag(int idx) {
            sb.append(def.beginTagStr(idx));
        }

        public void handleEndTag(int idx) {
            sb.append(def.endTagStr(idx));
        }

        public void handlePlaceholder(int idx) {
            sb.append(def.placeholderStr(idx));
        }

        public void handleText(char c) {
            sb.append(c);
        }

        public void handleEnd() {
        }
    }
    
    private class CurrentStyleParseHandler implements ParseHandler {
        /**
         * Starts at 0 so text with no style marker reports style 0. Each style marker overwrites
         * it, and tags, placeholders and text leave it alone.
         */
        private int currentStyleIdx = 0;

        public int getCurrentStyleIdx() {
            return currentStyleIdx;
        }

        public void handleBeginStyle(int idx) {
            currentStyleIdx = idx;
        }

        @Override
        public void handleBeginTag(int idx) {
        }

        @Override
        public void handleEndTag(int idx) {
        }

        @Override
        public void handlePlaceholder(int idx) {
        }

        @Override
        public void handleText(char c) {
        }

        @Override
        public void handleEnd() {
        }
        
    }
    
    private class NormalizeStylesHandler implements ParseHandler {
        /**
         * The -1 default is always replaced by the constructor argument.
         */
        private int currentStyle = -1;
        private StringBuilder sb = new StringBuilder();

        public NormalizeStylesHandler(int initialStyle) {
            currentStyle = initialStyle;
        }
        
        public String getText() {
            return sb.toString();
        }

        public void handleBeginStyle(int idx) {
            // Only a switch to a different style is written and remembered; markers for the active
            // style disappear.
            if (idx != currentStyle) {
                sb.append(def.beginStyleStr(idx));
                currentStyle = idx;
            }
        }

        public void handlePlaceholder(int idx) {
            sb.append(def.placeholderStr(idx));
        }

        public void handleText(char c) {
            sb.append(c);
        }

        public void handleBeginTag(int idx) {
            sb.append(def.beginTagStr(idx));
        }

        public void handleEndTag(int idx) {
            sb.append(def.endTagStr(idx));
        }

        public void handleEnd() {
        }
    }
    
    
    /**
     * Builder behind parse(String). xml always points at the element that receives new children:
     * the root at first, then the innermost open xref.
     */
    private static class XmlParseState {
        public StringBuilder text = new StringBuilder();
        
        private Stack<Integer> tagStack = new Stack<Integer>();
        /**
         * Stays at -1 until the first style marker, so the first marker always emits a cref, even
         * for style 0.
         */
        private int currentStyle = -1;
        private AXml xml;
        
        public XmlParseState(AXml resultXml) {
            this.xml = resultXml;
        }
        
        public void text(char c) {
            text.append(c);
        }

        public void beginCharacterStyle(int idx) {
            // Style markers become empty cref elements marking where a style starts; they do not
            // wrap the text that follows.
            if (idx == currentStyle) return;
            appendTextContent();
            final AXml crefXml = xml.appendNewChild("cref");
            crefXml.put("@idx", idx);
            currentStyle = idx;
        }
        
        public void placeholder(int idx) {
            // Append current text
            appendTextContent();
            
            // Append placeholder content
            final AXml vXml = xml.appendNewChild("v");
            vXml.put("@i", idx);
        }
        
        private void appendTextContent() {
            if (text.length() == 0) return;

            xml.appendChild(CXml.createTextNode(text.toString()));
            text = new StringBuilder();
        }

        public void beginTag(int idx) {
            appendTextContent();
            tagStack.push(idx);
            
            final AXml xrefXml = xml.appendNewChild("xref");
            xrefXml.put("@idx", idx);
            // Moving into the new xref makes the following text and markers its children; endTag
            // returns to the parent.
            xml = xrefXml;
        }

        /**
         * Same matching rules and messages as State.endTag; after a match, getParentNode restores
         * the enclosing element.
         */
        public void endTag(int idx) throws SegmentEditorParseException {
            if (tagStack.size() == 0) {
                throw new SegmentEditorParseException("translation3-segment-editor-error-unexpected-end-tag", "Index " + idx);
            } else if (idx != tagStack.peek()) {
                throw new SegmentEditorParseException(
                        "translation3-segment-editor-error-end-tag-does-not-match", idx+1, tagStack.peek()+1);
            }
            appendTextContent();
            tagStack.pop();
            xml = xml.getParentNode();
        }

        /**
         * Unlike State.end, this flushes the trailing text itself, because its handler only
         * forwards the call.
         */
        public void end() throws SegmentEditorParseException {
            appendTextContent();
            if (tagStack.size() > 0) {
                List<Integer> unclosedTagIndices = MiscUtil.newArrayList();
                while (tagStack.size() > 0) {
                    unclosedTagIndices.add(tagStack.pop()+1);
                }
                throw new SegmentEditorParseException("translation3-segment-editor-error-unclosed-tags", MiscUtil.join(unclosedTagIndices, ", "));
            }
        }
    }
    
    
    /**
     * Forwards every event to XmlParseState without checking indices.
     */
    private class XmlStateParseHandler implements ParseHandler {
        private final XmlParseState state;
        
        public XmlStateParseHandler(XmlParseState state) {
            this.state = state;
        }
        
        @Override
        public void handleText(char c) {
            state.text(c);
        }

        @Override
        public void handleBeginStyle(int idx) {
            state.beginCharacterStyle(idx);
        }

        @Override
        public void handlePlaceholder(int idx) {
            state.placeholder(idx);
        }
        
        @Override
        public void handleBeginTag(int idx) {
            state.beginTag(idx);
        }
    
        @Override
        public void handleEndTag(int idx) throws SegmentEditorParseException {
            state.endTag(idx);
        }

        @Override
        public void handleEnd() throws SegmentEditorParseException {
            state.end();
        }
    }

    /**
     * Demo: parses a short-def text in which "word" is in style 1, the text after it in style 0,
     * and "tagged" sits inside tag 0. The paragraph style is null, the initial style is s1 and
     * there is no placeholder info. Prints the text and the resulting tree to stderr.
     */
    public static void main(String[] args) throws Exception {
        
        Style s1 = Style.create("s1", "s1", new SimpleAttributeSet(), ElementTreeNode.createBranchNode("config"));
        Style s2 = Style.create("s2", "s2", new SimpleAttributeSet(), ElementTreeNode.createBranchNode("config"));
        List<Style> characterStyles = Arrays.asList(s1, s2);
        XMLStartTag tag = new XMLStartTag("x", new HashMap<>());
        List<XMLStartTag> xmlStartTags = Arrays.asList(tag);
        
        DefaultSegmentEditorDef def = DefaultSegmentEditorDef.shortInstance();
        String text = "Bla bla "+def.beginStyleStr(1)+"word"+def.beginStyleStr(0)+" after. "+def.beginTagStr(0)+"tagged"+def.endTagStr(0)+" after tagged.";
        SegmentEditorParser p = shortInstance;
        ElementContentNode result = p.parse(text, null, s1, characterStyles, xmlStartTags, null);
        System.err.println("Text:\n" + text);
        System.err.println("Result:\n" + result);
    }

}
