/*
 * Checks a structured document against its edit definition and records each problem as an error
 * text range, which getErrorAt can look up by offset. For a node, validate clears old ranges
 * inside its content and turns the children and non-blank text into tokens with getTokens. It
 * matches those tokens against the element's content model, checks required and typed attributes,
 * and then recurses into every child. A node with a negative start offset has no tag in the text,
 * so its attribute errors go into a flag instead of a range; the range count and that flag
 * together drive the status label. The DelayedValidator installed at construction receives
 * ValidateActionImpl, which validates the node enclosing a dirty range, while the static isValid
 * repeats the checks without recording anything and stops at the first failure.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ErrorMessage;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.textediting.MutableTextRangeList;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.textediting.validation.DelayedValidator;
import com.evtator.client.support.applet.textediting.validation.ValidateAction;
import com.evtator.client.support.applet.textediting.validation.ValidateActionOwner;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;

/**
 * Validates a structured document and collects errors in a {@link MutableTextRangeList}.
 *
 */
public class ValidateManager {

    /**
     * Delay in milliseconds passed to the DelayedValidator created in the constructor.
     */
    private static final int UPDATE_DELAY_MS = 1500;

    private final StructureModel model;
    /**
     * Holds the error ranges: a range's info is an ErrorMessage for content-model errors or an
     * HTML string for attribute errors, and getErrorAt handles both. An empty list together with
     * isRootNodeValid means the content counts as valid.
     */
    private final MutableTextRangeList textRangeManager;
    private final StructureEditor editor;

    /**
     * Taken from the model once at construction; validate may append a space to it when it marks a
     * missing token on a node without a parent.
     */
    private StructuredDocument structuredDocument;

    private DelayedValidator delayedValidator;

    /**
     * Null until createStatusComponent runs; updateStatusText does nothing while it is null.
     */
    private  JLabel statusLabel;

    /**
     * <code>false</code> if the attributes of the root node failed validation.
     */
    private boolean isRootNodeValid = true;

    // CONSTRUCTION //

    public ValidateManager(StructureModel model, MutableTextRangeList textRangeManager, StructureEditor editor) {
        this.model = model;
        this.textRangeManager = textRangeManager;
        this.editor = editor;
        structuredDocument = model.getStructuredDocument();

        // install is called right away, so the validator works with the edit pane from
        // construction until dispose.
        delayedValidator = new DelayedValidator(UPDATE_DELAY_MS, editor.getEditPane(), new ValidateActionImpl(), "validation against DTD");
        delayedValidator.install();
    }

    public MutableTextRangeList getTextRangeManager() {
        return textRangeManager;
    }

    /**
     * Returns null when no range covers the offset; ErrorMessage info yields its HTML body, and
     * any other info, such as the attribute-error HTML string, is returned through String.valueOf.
     */
    public String getErrorAt(int offset) {
        TextRange range = textRangeManager.getRangeAtOffset(offset);
        if (range == null) {
            return null;
        }
        if (range.info instanceof ErrorMessage) {
            return ((ErrorMessage)range.info).htmlBodyMessage;
        }
        return String.valueOf(range.info);
    }

    // STATUS COMPONENT //

    public JComponent createStatusComponent() {
        // Each call creates a new label and keeps only the latest one in statusLabel; registering
        // it with ToolTipManager lets its tooltip show, and dispose unregisters it.
        statusLabel = new JLabel();
        statusLabel.setFont(CSSwingUtilities.getSmallSystemFont());
        ToolTipManager.sharedInstance().registerComponent(statusLabel);
        updateStatusText();
        return statusLabel;
    }

    // VALIDATION //

    /**
     * @param node to validate
     */
    public void validate(StructureNode node) {
        // Drops earlier errors inside this node's content before the re-check; the recursive calls
        // below rebuild the errors of the children inside this span.
        textRangeManager.removeRanges(node.getContentStartOffset(), node.getContentEndOffset());

        // Validate token sequence against content model
        String tagName = node.getElementName();
        // A null content spec means the element has no content model, and the token check is
        // skipped.
        RegExpMatcher.Matcher contentSpec = model.getEditDef().getContentSpec(tagName);
        String contentSpecStr = model.getEditDef().getContentSpecDescr(tagName);
        if (contentSpec != null) {
            List<RegExpMatcher.Token> tokens = getTokens(node, structuredDocument);
            StructureEditor.getLogger().fine("ValidateManager: validate node: " + tagName + " -> " + contentSpecStr + " ~ " + tokens);
            try {
                // match throws on a mismatch; the two known exception kinds become error ranges,
                // while any other exception is only logged.
                contentSpec.match(tokens);
            }
            catch (RegExpMatcher.UnexpectedTokenException e) {
                // The tokens come from getTokens, so each one is a SpanToken that carries document
                // offsets.
                SpanToken t = (SpanToken)e.getToken();
                String description;
                // A token with the placeholder name gets its own message instead of the general
                // unexpected-token text.
                if ("$placeholder$".equals(t.getTokenName())) {
                    description = editor.getEditPane().getLocalizedString("unfilled-placeholder");
                }
                else {
                    String tokenDisplayName = Util.getTagDisplayName(t.getTokenName(), model);
                    description = editor.getEditPane().getLocalizedString("unexpected-token",
                                                                          tokenDisplayName,
                                                                          expectedTokensAsString(e.getExpectedTokenNames()),
                                                                          Util.getTagDisplayName(tagName, model),
                                                                          contentSpecStr);
                }

                StructureEditor.getLogger().info("[ValidateManager] " + description);
                ErrorMessage errorMessage = new ErrorMessage(ErrorMessage.Type.ERROR,
                                                             ElementTreeNode.PositionDescr.UNKNOWN_POSITION_DESCR,
                                                             description);
                // The first span is one character for an element, or the trimmed text for #PCDATA;
                // existing ranges there are removed so that only this error stays.
                textRangeManager.removeRanges(t.startOffset, t.endOffset);
                textRangeManager.addRange(new TextRange(t.startOffset, t.endOffset, errorMessage));
                // Element tokens carry a second one-character span at their end; #PCDATA tokens
                // hold -1 there and get only the first mark.
                if (t.startOffset2 >= 0 && t.endOffset2 >= 0) {
                    textRangeManager.removeRanges(t.startOffset2, t.endOffset2);
                    textRangeManager.addRange(new TextRange(t.startOffset2, t.endOffset2, errorMessage));
                }
            }
            catch (RegExpMatcher.MissingTokensException e) {
                String description = editor.getEditPane().getLocalizedString("missing-token",
                                                                             expectedTokensAsString(e.getExpectedTokenNames()),
                                                                             Util.getTagDisplayName(tagName, model),
                                                                             contentSpecStr);
                ErrorMessage errorMessage = new ErrorMessage(ErrorMessage.Type.ERROR,
                                                             ElementTreeNode.PositionDescr.UNKNOWN_POSITION_DESCR,
                                                             description);

                StructureEditor.getLogger().info("[ValidateManager] " + description);
                // A node with a parent has an end tag at its content end offset, so the error is
                // put on that single character.
                if (node.getParent() != null) { // insert error marking in node end tag
                    int offset = node.getContentEndOffset();
                    textRangeManager.removeRanges(offset, offset+1);
                    textRangeManager.addRange(new TextRange(offset, offset+1, errorMessage));
                }
                else { // there's no end-tag
                    /* The end of the content is marked with a trailing space character,
                       which carries the error marking.
                     */
                    int l = structuredDocument.getLength();
                    // A space is appended when the document is empty or does not end in one, so
                    // there is a character to carry the mark; for example, a length-10 document
                    // ending in 'x' becomes length 11 and gets the range [10, 11).
                    if (l == 0 || !" ".equals(structuredDocument.getText(l - 1, 1))) {
                        structuredDocument.insertString(l, " ", null);
                        l++;
                    }
                    textRangeManager.removeRanges(l - 1, l);
                    textRangeManager.addRange(new TextRange(l - 1, l, errorMessage));
                }
            }
            catch (Exception e) {
                // Any other failure is only logged, and attribute checks and children still run.
                StructureEditor.getLogger().log(Level.WARNING, "Unexpected error while validating content", e);
            }
        }
        else {
            StructureEditor.getLogger().fine("ValidateManager: no content model for: " + tagName);
        }

        // Validate attributes
        StructureEditDef.AttributeDef[] attributeDefs = model.getEditDef().getAttributeDefs(node.getElementName());
        if (attributeDefs != null) {

            // Created lazily by addAttrError on the first problem, so a null here means every
            // attribute passed.
            StringBuilder attrErrors = null;
            for (StructureEditDef.AttributeDef attributeDef : attributeDefs) {
                String value = node.getAttribute(attributeDef.name);
                // A required attribute with no value is reported here; a present value is checked
                // against its type below.
                if (StructureEditDef.AttributeMode.REQUIRED.equals(attributeDef.mode) && value == null) {
                    attrErrors = addAttrError(attrErrors, StructureEditor.localizer.getLocalizedString("attribute-required-but-not-defined", getAttributeDisplayName(node, attributeDef)));
                }
                if (value != null) {
                    try {
                        // Any exception from the type check is reported with its message as the
                        // error text.
                        attributeDef.type.validateValue(value, structuredDocument.getRootNode(), model.getEditDef());
                    }
                    catch (Exception e) {
                        attrErrors = addAttrError(attrErrors, StructureEditor.localizer.getLocalizedString("attribute") + " '" + getAttributeDisplayName(node, attributeDef) + "': " + e.getMessage());
                    }
                }
            }

            if (attrErrors != null) {
                // Closes the HTML opened in addAttrError, so all collected lines form one HTML
                // message.
                attrErrors.append("</body></html>");
                if (node.getStartOffset() >= 0) {
                    // Attribute errors go on the first character of the start tag only when no
                    // range is already there, so an existing error at that offset is kept.
                    if (textRangeManager.getRangeAtOffset(node.getStartOffset()) == null) {
                        textRangeManager.addRange(new TextRange(node.getStartOffset(), node.getStartOffset() + 1, attrErrors.toString()));
                    }
                }
                else {
                    // A node with a negative start offset has no tag to mark, so its failure is
                    // kept in the flag and shown through the status label.
                    isRootNodeValid = false;
                }
            }
            else if (node.getStartOffset() < 0) {
                // Only a tagless node whose attributes all pass resets the flag; nodes without
                // attribute definitions leave it as it is.
                isRootNodeValid = true;
            }
        }

        // Recursion makes one call cover the whole subtree; the status update and repaint below
        // run once for each node as the recursion returns.
        int n = node.getChildCount();
        for (int i = 0; i < n; i++) {
            StructureNode child = node.getChild(i);
            validate(child);
        }

        // Without an edit pane the status update and repaint are skipped.
        if (editor.getEditPane() == null)
            return;

        updateStatusText();
        editor.repaint();
    }

    private String getAttributeDisplayName(StructureNode node, StructureEditDef.AttributeDef attributeDef) {
        String attrName = attributeDef.name;
        String tagPath = node.getElementNamePath() + "@" + attrName;
        StyleSheet styleSheet = model.getEditDef().getStyleSheet();
        if (styleSheet != null) {
            String dfltAttrName = styleSheet.getProperty("@" + attrName, StyleSheet.TAG_DISPLAY_NAME, attrName);
            String attrDisplayName = styleSheet.getProperty(tagPath, StyleSheet.TAG_DISPLAY_NAME, dfltAttrName);
            return attrDisplayName;
        }
        else {
            return attrName;
        }
    }

    /**
     * Opens the HTML wrapper on first use and adds each message followed by a line break; validate
     * appends the closing tags.
     */
    private StringBuilder addAttrError(StringBuilder sb, String msg) {
        if (sb == null) {
            sb = new StringBuilder();
            sb.append("<html><body>");
        }
        sb.append(msg);
        sb.append("<br>");
        return sb;
    }


    /**
     * Maps each name to its display name and joins them with ' | ', so two names p and q give 'p |
     * q'; a null collection gives '?'.
     */
    private String expectedTokensAsString(Collection<Object> expectedTokenNames) {
        if (expectedTokenNames == null) {
            return "?";
        }
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (Object n : expectedTokenNames) {
            if (!isFirst) {
                sb.append(" | ");
            }
            sb.append(Util.getTagDisplayName(n, model));
            isFirst = false;
        }
        return sb.toString();
    }

    /**
     * Returns the offset of the first non-whitespace character in a string or -1 if no such exists.
     */
    private static int firstNonWhitespaceIndex(String s) {
        // trim removes exactly the characters up to a space, the same ones isWhitespace accepts,
        // so passing this check guarantees the loop stops before the end of the string.
        if (s.trim().length() == 0) {
            return -1;
        }
        int i = 0;
        while (isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * Returns the offset of the last non-whitespace character in a string or -1 if no such exists.
     */
    private static int lastNonWhiteSpaceIndex(String s) {
        // The same trim check keeps the backward loop from going below index 0.
        if (s.trim().length() == 0) {
            return -1;
        }
        int i = s.length() - 1;
        while (isWhitespace(s.charAt(i))) {
            i--;
        }
        return i;
    }

    private static boolean isWhitespace(char c) {
        // Treats every character up to and including the space, control characters too, as
        // whitespace, which matches what String.trim strips.
        return c <= ' ';
    }

    /**
     * Token handed to the content matcher: the first span is where an error is shown, and the
     * optional second span, -1 when absent, marks the element's last character.
     */
    private static class SpanToken implements RegExpMatcher.Token {
        private String name;
        private int startOffset;
        private int endOffset;
        private int startOffset2;
        private int endOffset2;

        public SpanToken(String name, int startOffset, int endOffset, int startOffset2, int endOffset2) {
            this.name = name;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.startOffset2 = startOffset2;
            this.endOffset2 = endOffset2;
        }

        public SpanToken(String name, int startOffset, int endOffset) {
            this(name, startOffset, endOffset, -1, -1);
        }

        @Override
        public Object getTokenName() {
            return name;
        }

        @Override
        public String toString() {
            return name + "[" + startOffset + ".." + endOffset + "/" + startOffset2 + ".." + endOffset2 + "]";
        }
    }

   public class ValidateError {
      public final int startOffset;
      public final int endOffset;
      public final int startOffset2;
      public final int endOffset2;
      public final String description;

      public ValidateError(int startOffset, int endOffset, int startOffset2, int endOffset2, String description) {
         this.startOffset = startOffset;
         this.endOffset = endOffset;
         this.startOffset2 = startOffset2;
         this.endOffset2 = endOffset2;
         this.description = description;
      }
   }

    /**
     * The content counts as valid only with no error range and the root flag set, which gives a
     * green icon and no text; otherwise the icon is red, with visible text only for a root-node
     * error.
     */
    private void updateStatusText() {
        if (statusLabel == null) {
            return;
        }

        final boolean isValid = textRangeManager.getRangeCount() == 0 && isRootNodeValid;
        Icon icon = isValid ? CSSwingUtilities.getGreenIcon8x8() : CSSwingUtilities.getRedIcon8x8();
        String text;
        String tooltipText;
        if (isValid) {
            text = null;
            tooltipText = editor.getEditPane().getLocalizedString("content-valid");
        }
        else {
            tooltipText = editor.getEditPane().getLocalizedString("content-not-valid");
            final boolean rootNodeOK = isRootNodeValid;
            if (!rootNodeOK) {
                text = StructureEditor.localizer.getLocalizedString("root-node-invalid");
                tooltipText = text;
            }
            else {
                text = null;
            }
        }

        setStatusInfo(text, tooltipText, icon);
    }

    private void setStatusInfo(String text, String tooltipText, Icon icon) {
        statusLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        // The red foreground shows only when text is set, which happens only for the root-node
        // error.
        statusLabel.setForeground(Color.RED);
        statusLabel.setText(text);
        statusLabel.setIcon(icon);
        statusLabel.setToolTipText(tooltipText);
    }

    /**
     * Performs delayed validation
     */
    private class ValidateActionImpl implements ValidateAction {
       @Override
      public void invalidate(ValidateActionOwner validator) {
          // Clears the label and every error range, so no stale mark stays after the document has
          // changed.
          statusLabel.setText("");
          statusLabel.setIcon(null);
          statusLabel.setToolTipText(null);
          textRangeManager.clear();
           editor.repaint();
       }

       @Override
      public void startValidation(ValidateActionOwner validator, int dirtyRangeStart, int dirtyRangeEnd) {
          try {
              // Validates the node enclosing the dirty range; the finally block reports completion
              // to the validator even if validation throws.
              StructureNode enclosingNode = StructuredDocumentUtil.getEnclosingNode(structuredDocument, dirtyRangeStart, dirtyRangeEnd);
              validate(enclosingNode);
          }
          finally {
              validator.validateActionFinished();
          }
       }

       @Override
      public void cancelBackgroundTask() {
           // nothing to cancel
       }
    }

    // CLEANUP //

    public void dispose() {
        // Undoes the tooltip registration from createStatusComponent and the install from the
        // constructor.
        ToolTipManager.sharedInstance().unregisterComponent(statusLabel);
        delayedValidator.dispose();
    }

    /**
     * Runs the same content-model and attribute checks as validate over the whole subtree, but
     * records nothing and returns false at the first failure; a null content spec or attribute
     * list counts as passing.
     */
    public static boolean isValid(StructureNode node, StructureModel model) {
        // Validate token sequence against content model
        String tagName = node.getElementName();
        RegExpMatcher.Matcher contentSpec = model.getEditDef().getContentSpec(tagName);
        String contentSpecStr = model.getEditDef().getContentSpecDescr(tagName);
        if (contentSpec != null) {
            List<RegExpMatcher.Token> tokens = getTokens(node, model.getStructuredDocument());
            StructureEditor.getLogger().fine("ValidateManager: validate node: " + tagName + " -> " + contentSpecStr + " ~ " + tokens);
            try {
                contentSpec.match(tokens);
            } catch (RegExpMatcher.UnexpectedTokenException e) {
                return false;
            } catch (RegExpMatcher.MissingTokensException e) {
                return false;
            } catch (Exception e) {
                StructureEditor.getLogger().log(Level.WARNING, "Unexpected error while validating content", e);
                return false;
            }
        }

        // Validate attributes
        StructureEditDef.AttributeDef[] attributeDefs = model.getEditDef().getAttributeDefs(node.getElementName());
        if (attributeDefs != null) {
            for (StructureEditDef.AttributeDef attributeDef : attributeDefs) {
                String value = node.getAttribute(attributeDef.name);
                if (StructureEditDef.AttributeMode.REQUIRED.equals(attributeDef.mode) && value == null) {
                    return false;
                }
                if (value != null) {
                    try {
                        attributeDef.type.validateValue(value, model.getStructuredDocument().getRootNode(), model.getEditDef());
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
        }

        int n = node.getChildCount();
        for (int i = 0; i < n; i++) {
            StructureNode child = node.getChild(i);
            if (!isValid(child, model)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One token is made for each child, named by getTokenElementName, plus #PCDATA tokens for
     * non-blank text between children and after the last one.
     */
    public static List<RegExpMatcher.Token> getTokens(StructureNode node, StructuredDocument structuredDocument) {
        List<RegExpMatcher.Token> result = new ArrayList<RegExpMatcher.Token>();

        int n = node.getChildCount();

        int currentOffset = node.getContentStartOffset();
        for (int i = 0; i < n; i++) {
            StructureNode child = node.getChild(i);

            int childOffset = child.getStartOffset();
            // Text between the end of the previous child and this child's start becomes #PCDATA
            // only if it is not blank; its range starts at the first non-whitespace character and
            // runs to the child's start.
            if (childOffset > currentOffset) {
                String textBefore = structuredDocument.getText(currentOffset, childOffset - currentOffset);
                if (textBefore.trim().length() > 0) {
                    result.add(new SpanToken("#PCDATA",
                                             currentOffset + firstNonWhitespaceIndex(textBefore),
                                             childOffset));
                }
            }

            // For example, a child spanning [20, 30) gets the spans [20, 21) and [29, 30), and
            // scanning resumes at 30.
            int childEndOffset = child.getEndOffset() - 1; // -1 because we don't want the end-tag in range
            result.add( new SpanToken( ValidateManager.getTokenElementName( child, structuredDocument.getModel().getEditDef() ),
                    childOffset, childOffset + 1, childEndOffset, childEndOffset + 1));
            currentOffset = childEndOffset + 1;
        }

        int endOffset = node.getContentEndOffset();
        if (endOffset > currentOffset) {
            String textAfter = structuredDocument.getText(currentOffset, endOffset - currentOffset);
            if (textAfter.trim().length() > 0) {
                // Trailing whitespace is cut from the end; for text 'ab  ', with length 4 and last
                // non-whitespace index 1, endOffset moves back by 2.
                endOffset -= (textAfter.length() - lastNonWhiteSpaceIndex(textAfter) - 1);
                result.add(new SpanToken("#PCDATA",
                                         currentOffset + firstNonWhitespaceIndex(textAfter),
                                         endOffset));
            }
        }

        return normalizePCDATATokens(result);
    }

    /**
     * Merge spread #PCDATA tokens.
     */
    private static List<RegExpMatcher.Token> normalizePCDATATokens(List<RegExpMatcher.Token> tokens) {
        // lookahead holds the pending token, so that consecutive #PCDATA tokens merge into one
        // span from the first start to the last end.
        if (tokens.size() == 0) {
            return tokens;
        }
        List<RegExpMatcher.Token> result = MiscUtil.newArrayList();
        RegExpMatcher.Token lookahead = tokens.get(0);
        for (int i = 1; i < tokens.size(); i++) {
            RegExpMatcher.Token t = tokens.get(i);
            if ("#PCDATA".equals(lookahead.getTokenName())
              &&"#PCDATA".equals(t.getTokenName())) {
                // For example, #PCDATA [5, 8) followed by #PCDATA [9, 12) becomes a single #PCDATA
                // [5, 12).
                lookahead = new SpanToken("#PCDATA",
                                          ((SpanToken)lookahead).startOffset,
                                          ((SpanToken)t).endOffset);
            }
            else {
                result.add(lookahead);
                lookahead = t;
            }
        }
        // The last pending token is always added, so a non-empty input never gives an empty
        // result.
        result.add(lookahead);
        return result;
    }

    /**
     * <p> SPECIAL TAG NAME TREATMENT: </p>
     * Get element name for token. In general the tokens name is the element name.
     * However the XInclude element name (see {@link Util#getXIncludeElementName}) is 'overriden'
     * by an 'element-name' attribute, which works as follows:
     * <em>If there is an 'element-name' attribute use it's value.
     * Use the element name otherwise.</em><br>
     */
    public static String getTokenElementName(StructureNode node, StructureEditDef editDef) {
        String xincludeElementName = Util.getXIncludeElementName(editDef);
        // equals is called on the include name, so Util.getXIncludeElementName must not return
        // null here.
        if (xincludeElementName.equals(node.getElementName())) {
            return MiscUtil.dflt(node.getAttribute("element-name"), node.getElementName());
        }
        return node.getElementName();
   }
}
