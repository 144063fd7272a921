/*
 * Adds automatic indentation to an ETextPane by wrapping the document's existing DocumentFilter.
 * When the auto-indent setting is on and exactly one newline is inserted, the leading whitespace
 * of the current paragraph, up to the insertion point, is appended to it. install() binds the
 * Boolean setting to the "auto-indent" preference key, adds a context menu checkbox for the same
 * setting, and chains the new filter in front of the previous one. deinstall() puts that previous
 * filter back. Every edit is forwarded to the wrapped filter, or to the default pass-through when
 * there was none.
 */
package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.setting.PrefsNode;
import com.evtator.client.support.applet.misc.var.Preferences;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.option.ui.BooleanOptionMenuItem;
import com.evtator.client.support.applet.structureeditor.ContextMenuItemProvider;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.util.ParsableValues;

import javax.swing.JMenuItem;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

//-------------------------------------------------------------
// AUTO-INDENT SUPPORT

public class AutoIndentSupport implements Installable {
  
  private final ETextPane textPane;
  private DocumentFilterImpl filter;
  private final PrefsNode prefsNode;
  /**
   * Starts as true and is shared by the filter and the menu item, so toggling the menu item takes
   * effect on the next newline.
   */
  private final Var<Boolean> setting;
  
  //--------------
  // INSTALLATION
  
  public AutoIndentSupport(ETextPane textPane, PrefsNode prefsNode) {
    this.textPane = textPane;
    this.prefsNode = prefsNode;
    setting = Var.create(Boolean.TRUE);
  }

  public void install() {
    Preferences.bind(setting, prefsNode, "auto-indent", ParsableValues.booleanInstance());
    textPane.addContextMenuItemProvider(new ContextMenuItemProviderImpl());
    AbstractDocument doc = (AbstractDocument)textPane.getDocument();
    // The current filter is captured before it is replaced, so an earlier filter still sees every
    // edit and can be restored in deinstall().
    filter = new DocumentFilterImpl(doc.getDocumentFilter());
    doc.setDocumentFilter(filter);
  }

  public void savePreferences() {
    // nothing to save here, the setting is bound to the preferences in install()
  }
  
  public void deinstall() {
    // filter stays null until install() runs, so calling deinstall() first does nothing.
    if (filter == null) return;
    AbstractDocument doc = (AbstractDocument)textPane.getDocument();
    doc.setDocumentFilter(filter.parentFilter);
  }

  //--------------
  // CONTEXT MENU ITEM
  
  private class ContextMenuItemProviderImpl implements ContextMenuItemProvider {
    public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation,
        StructureNode source, Handler<JMenuItem> handler) {
      handler.handle(new BooleanOptionMenuItem(setting, Resources.getLocalizedString("auto-indent")));
    }
  }

  //--------------
  // DOCUMENT FILTER
  
  private class DocumentFilterImpl extends DocumentFilter {

    private DocumentFilter parentFilter;
    
    public DocumentFilterImpl(DocumentFilter parentFilter) {
      this.parentFilter = parentFilter;
    }
    
    public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, 
        AttributeSet attr) throws BadLocationException {
      // Only an insertion that is exactly one newline is extended; pasted text containing
      // newlines, or "\r\n", passes through unchanged. For example, Enter at offset 7 in the
      // paragraph "    foo" becomes "\n    ".
      if (setting.getValue(Boolean.FALSE) && "\n".equals(string)) {
        String indent = indentStr(fb, offset);
        string += indent;
      }
      if (parentFilter != null) {
        parentFilter.insertString(fb, offset, string, attr);
      }
      else {
        super.insertString(fb, offset, string, attr);
      }
    }

    public void replace(DocumentFilter.FilterBypass fb, int offset, int length, 
        String text, AttributeSet attrs) throws BadLocationException {
      // JTextComponent sends typed text through replace(). Typing over a selection arrives with
      // length > 0 and gets no indent, so only a pure insertion is treated like insertString().
      if (setting.getValue(Boolean.FALSE) && length == 0 && "\n".equals(text)) {
        String indent = indentStr(fb, offset);
        text += indent;
      }
      if (parentFilter != null) {
        parentFilter.replace(fb, offset, length, text, attrs);
      }
      else {
        super.replace(fb, offset, length, text, attrs);
      }
    }

    /**
     * Removals are never changed, only forwarded.
     */
    public void remove(DocumentFilter.FilterBypass fb, int offset, int length)
        throws BadLocationException {
      if (parentFilter != null) {
        parentFilter.remove(fb, offset, length);
      }
      else {
        super.remove(fb, offset, length);
      }
    }
    
    //--------------
    // INDENTATION

    private String indentStr(DocumentFilter.FilterBypass fb, int offset) {
      try {
        StyledDocument sd = (StyledDocument)fb.getDocument();
        Element pElem = sd.getParagraphElement(offset);
        int pStart = pElem.getStartOffset();
        // max limits the scan to the text left of the insertion point. Enter at offset 2 in "
        // foo" therefore copies only two spaces.
        int max = offset - pStart;
        int pEnd = pElem.getEndOffset();
        pEnd = Math.min(pEnd, sd.getLength()); // paragraph end may lie behind the document end
        String text = sd.getText(pStart, pEnd - pStart);
        int i = 0;
        while (i < text.length() && i < max) {
          char c = text.charAt(i);
          // The scan stops at the first non-whitespace character or at the paragraph's own
          // newline, so a blank line adds no indent.
          if (! Character.isWhitespace(c) || c == '\n') break;
          i++;
        }
        String indent = text.substring(0, i);
        return indent;
      }
      catch (BadLocationException e) {
        // The exception is rethrown unchecked, so a bad offset aborts the whole edit instead of
        // inserting the newline without an indent.
        throw new RuntimeException(e);
      }
    }
  }
}
