/*
 * Static helpers for the structure editor. They measure fonts on the screen, turn element content
 * into trees and matcher tokens, and keep a text offset in step with document edits. They also
 * store a list-item flag in attribute sets, check XML names, build the zoom, special-character and
 * snippet menus with their actions, and work out which ranges a removal deletes. The two font
 * helpers share one hidden Frame, created on first use. The render context is cached on the first
 * call and then reused. BiasPosition listens to its document from construction until dispose is
 * called. computeRemoveRanges walks the structure tree in document order and then merges ranges
 * that touch.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.ElementTreeUtil;
import com.evtator.client.support.applet.misc.ParseException;
import com.evtator.client.support.applet.richtexteditor.RichTextEditor;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.misc.Snippet;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.textediting.TextRangeListUtil;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.ScaleSelector;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.TextAction;

/**
 * Various utility functions.
 */
public class Util {
	/**
	 * Default gray returned by getSpecialCharacterColor when the preferences give no usable color.
	 */
	static public final Color SPECIAL_CHAR_COLOR = new Color(128,128,128);

	/**
	 * Hidden frame shared by both font helpers; ensureDummyFrameCreated creates it once and it is
	 * kept for the life of the class.
	 */
	static private Frame dummyFrame;
	/**
	 * Filled on the first call to getScreenFontRenderContext and returned unchanged by every later
	 * call.
	 */
	static private FontRenderContext frc;

	/**
	 * Returns the FontMetrics for a given font for the graphical context of an undefined screen (ie the
	 * currently used desktop).
	 */
	static public FontMetrics getScreenFontMetrics(Font f) {
		// The frame must exist and be displayable before getGraphics can supply a context to
		// measure with.
		ensureDummyFrameCreated();

		Graphics g = dummyFrame.getGraphics();
		return g.getFontMetrics(f);
	}

	static public FontRenderContext getScreenFontRenderContext() {
		// The desktop rendering hints are set on the graphics before the context is read, so the
		// cached context carries them.
		if (frc == null) {
			ensureDummyFrameCreated();

			Graphics2D g = (Graphics2D) dummyFrame.getGraphics();
			AppletUtil.setDesktopRenderingHints(g);
			frc = g.getFontRenderContext();
		}
		return frc;
	}

	/**
	 * To obtain a Graphics2D object, we have to create a <code>Frame</code> and obtain its graphics context. This
	 * is done lazily, ie only if needed.
	 */
	static private void ensureDummyFrameCreated() {
		if (dummyFrame == null) {
			dummyFrame = new Frame();
			// addNotify gives the frame a native peer without showing it; without a peer,
			// Component.getGraphics returns null.
			dummyFrame.addNotify();
		}
	}

	/**
	 * Build a ElementTreeNode from an ElementContentNode, giving a tree representation of the content.
	 */
	static public ElementTreeNode buildElementTree(ElementContentNode elementContent) {
		// Recurses depth first, adding children in their original order. The attribute map is
		// copied into a new HashMap, so the tree does not share it with the content node. Text
		// nodes become text leaves with an unknown position, and any other kind of node throws.
		if (elementContent.isElementNode()) {
			ElementTreeNode result = ElementTreeNode.createBranchNode(
				elementContent.getElementName(), new HashMap(elementContent.getAttributes()));
			for (ElementContentNode child : elementContent.getChildren()) {
				ElementTreeNode childNode = buildElementTree(child);
				result.addChild(childNode);
			}
			return result;
		} else if (elementContent.isTextContentNode()) {
			TextContent textContent = elementContent.getTextContent();
			return ElementTreeNode.createTextNode(textContent.getPlainText(), ElementTreeNode.PositionDescr.UNKNOWN_POSITION_DESCR);
		} else {
			throw new IllegalStateException("Unreachable");
		}
	}

	/**
	 * Turns the direct children of content into RegExpMatcher tokens. Element children give their
	 * element name and non-blank text gives "#PCDATA". Whitespace-only text gives no token, so
	 * layout whitespace does not affect matching. Example: children " ", <p>, "abc", <xi:include
	 * element-name="sect"/> give the tokens p, #PCDATA, sect.
	 */
	static public List<RegExpMatcher.Token> getTokens(ElementContentNode content, StructureEditDef editDef) {
		List<RegExpMatcher.Token> result = new ArrayList<RegExpMatcher.Token>();
		for (ElementContentNode child : content.getChildren()) {
			String tokenName = null;
			if (child.isElementNode()) {
				tokenName = child.getElementName();
				// With the default prefix, the include name compared here is "xi:include".
				if (getXIncludeElementName(editDef).equals(tokenName)) {
					// consider xi:include as embedded element
					tokenName = MiscUtil.dflt(child.getAttributes().get("element-name"), tokenName);
				}
			} else {
				// trim() removes surrounding whitespace, so only text with at least one visible
				// character produces a token.
				if (child.getTextContent().getPlainText().trim().length() > 0) {
					tokenName = "#PCDATA";
				}
			}
			if (tokenName != null) {
				result.add(createToken(tokenName));
			}
		}
		return result;
	}

	static public RegExpMatcher.Token createToken(String elementName) {
		// The anonymous token captures the element name and uses it both as its token name and as
		// its display string.
		return new RegExpMatcher.Token() {
			public Object getTokenName() { return elementName; }
			public String toString() { return elementName; }
		};
	}

	/**
	 * Returns the color to be used for rendering special characters; if <code>prefsOpt</code>
	 * is non-null and contains a color definition for special characters, this color is returned;
	 * otherwise, a default color (gray) is returned.
	 */
	static public Color getSpecialCharacterColor(ElementTreeNode prefsOpt) {
		// Looks for a "special-characters" child in the preferences and parses its color
		// attribute. An unparsable value is logged as a warning and the default gray is used
		// instead, as it is when the preferences or the node are missing.
		Color color = null;
		ElementTreeNode invisibleCharacterDefNode = null;
		if (prefsOpt != null) {
			invisibleCharacterDefNode = prefsOpt.findChild("special-characters");
		}
		if (invisibleCharacterDefNode != null) {
			String colorStr = invisibleCharacterDefNode.getAttr("color");
			try {
				color = AppletUtil.toColor(colorStr);
			} catch (ParseException e) {
				StructureEditor.getLogger().warning("Invalid color value '" + colorStr + "'");
			}
		}
		if (color == null) {
			color = SPECIAL_CHAR_COLOR;
		}
		return color;
	}


	/**
	 * Create a position bias for a given doc and offset.
	 */
	static public BiasPosition createForwardBiasPosition(Document document, int offset) {
		// A forward-biased position moves past text inserted exactly at its offset; a
		// backward-biased one created below stays in front of it.
		return new BiasPosition(document, Position.Bias.Forward, offset);
	}

	static public BiasPosition createBackwardBiasPosition(Document document, int offset) {
		return new BiasPosition(document, Position.Bias.Backward, offset);
	}

	/**
	 * A Position that keeps its offset in a field and corrects it from the listener events of its
	 * document. It registers itself in the constructor, so it keeps updating, and stays referenced
	 * by the document, until dispose is called.
	 */
	static public class BiasPosition implements Position, DocumentListener {

		private Document document;
		private Position.Bias bias;
		private int offset;

		public BiasPosition(Document d, Position.Bias bias, int offset) {
			this.document = d;
			this.bias = bias;
			this.offset = offset;
			document.addDocumentListener(this);
		}

		public int getOffset() {
			return offset;
		}

		// a removeUpdate starting on the very position leaves the offset unchanged;
		// an insertUpdate on the very position moves the offset only for forward bias

		public void changedUpdate(DocumentEvent e) {
		}

		public void insertUpdate(DocumentEvent e) {
			int changeOffset = e.getOffset();
			// Example with offset 10: inserting 3 characters at 5 gives 13 for either bias, while
			// inserting 3 at 10 gives 13 for forward bias and leaves backward bias at 10.
			if (changeOffset < offset || (bias == Position.Bias.Forward && changeOffset == offset)) {
				offset += e.getLength();
			}
		}

		public void removeUpdate(DocumentEvent e) {
			int changeOffset = e.getOffset();
			int changeLength = e.getLength();
			// Only removals that start at or before the offset matter. A removal that reaches the
			// offset collapses it to the removal start; one wholly before it shifts it left by the
			// removed length. Example with offset 10: removing 4 at 3 (3..7) gives 6, removing 4
			// at 8 (8..12) gives 8, and removing at 12 leaves 10.
			if (changeOffset <= offset) {
				if (changeOffset + changeLength >= offset) {
					offset = changeOffset;
				} else if (changeOffset < offset) {
					offset -= changeLength;
				}
			}
		}

		public void dispose() {
			// Must be called when the position is no longer needed; otherwise the document keeps
			// notifying and referencing it.
			document.removeDocumentListener(this);
		}
	}

// isListItem attribute
	static private Object IS_LIST_ITEM_ATTRIBUTE_KEY = new Object() {
		// Lookups match on this unique object's identity; toString only gives the key a readable
		// name when attribute sets are printed.
		public String toString() {
			return "isListItem";
		}
	};

	static public void setIsListItem(MutableAttributeSet attributes, boolean isListItem) {
		// The flag is stored as a boxed Boolean under the private key, so only isListItem reads it
		// back.
		attributes.addAttribute(IS_LIST_ITEM_ATTRIBUTE_KEY, isListItem);
	}

	static public boolean isListItem(AttributeSet attributes) {
		if (attributes == null) {
			return false;
		}
		Object value = attributes.getAttribute(IS_LIST_ITEM_ATTRIBUTE_KEY);
		// A null set, a missing key or a value that is not a Boolean all count as false.
		return value instanceof Boolean && (Boolean) value;
	}

// integer attributes
	/**
	 * Utility to get an integer attribute from an ElementContentNode.
	 */
	static public int getIntAttr(ElementContentNode node, String attribute, int defaultValue) {
		// Only element nodes carry attributes; text nodes are rejected with an exception instead
		// of falling back to the default.
		if (!node.isElementNode()) {
			throw new IllegalArgumentException("no element node");
		}
		try {
			// A missing attribute passes null to Integer.valueOf, which throws
			// NumberFormatException just as a non-numeric value does. Both therefore yield
			// defaultValue: "12" gives 12, while "12px" or no attribute gives defaultValue.
			return Integer.valueOf(node.getAttributes().get(attribute));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

// document related
	/**
	 * Utility to retrieve the node which exists at a given position.
	 */
	static public StructureNode getStructureNodeAtOffset(StructuredDocument document, int offset) {
		// A negative offset stands for the root itself. Otherwise the method returns the child of
		// the deepest node containing offset that starts exactly there. An offset inside text, or
		// anywhere other than a child start, gives null.
		if (offset < 0) {
			return document.getRootNode();
		} else {
			// return the child of deepestContainingNode starting at offset
			StructureNode parentNode = StructuredDocumentUtil.getDeepestNodeAt(document.getRootNode(), offset);
			if (parentNode == null) {
				return null;
			}
			for (int i = 0; i < parentNode.getChildCount(); i++) {
				StructureNode child = parentNode.getChild(i);
				if (child.getStartOffset() == offset) {
					return child;
				}
			}
			return null;
		}
	}

// XML validation
	static public class XMLParseException extends Exception {
		public XMLParseException(String msg) {
			super(msg);
		}
		public XMLParseException(String msg, XMLParseException cause) {
			super(msg, cause);
		}
	}

	/**
	 * A name is valid when its first character passes isNameStartChar and every later character
	 * passes isNameChar; null and empty are rejected first.
	 */
	static public void checkIsXMLName(String value) throws XMLParseException {
		if (value == null || value.length() == 0) {
			throw new XMLParseException("Name must not be empty");
		}
		if (!ElementTypeDecl.isNameStartChar(value.charAt(0))) {
			throw new XMLParseException("Illegal start char '" + value.charAt(0) + "'");
		}
		for (int i = 1; i < value.length(); i++) {
			if (!ElementTypeDecl.isNameChar(value.charAt(i))) {
				throw new XMLParseException("Name: illegal character '" + value.charAt(i) + "'");
			}
		}
	}

	/**
	 * Splits on single spaces and checks each part as a name, reporting the index that failed. "a
	 * b" fails at index 1 because the empty part between the two spaces is not a name.
	 * String.split drops trailing empty parts, so a trailing space passes.
	 */
	static public void checkIsXMLNames(String value) throws XMLParseException {
		if (value == null || value.length() == 0) {
			throw new XMLParseException("Name must not be empty");
		}

		if (!ElementTypeDecl.isNameStartChar(value.charAt(0))) {
			throw new XMLParseException("Illegal start char '" + value.charAt(0) + "'");
		}

		String[] names = value.split(" ");
		for (int i = 0; i < names.length; i++) {
			try {
				checkIsXMLName(names[i]);
			} catch (XMLParseException e) {
				throw new XMLParseException("Names: illegal name at index " + i + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Unlike a name, an NMToken may start with any name character, so only the per-character check
	 * is applied.
	 */
	static public void checkIsXMLNMToken(String value) throws XMLParseException {
		if (value == null || value.length() == 0) {
			throw new XMLParseException("NMToken must not be empty");
		}
		for (int i = 0; i < value.length(); i++) {
			if (!ElementTypeDecl.isNameChar(value.charAt(i))) {
				throw new XMLParseException("NMToken: illegal character '" + value.charAt(i) + "'");
			}
		}
	}

	/**
	 * Accepts any mix of name characters and spaces without looking at the tokens between the
	 * spaces, so "a  b" passes here although checkIsXMLNames rejects it.
	 */
	static public void checkIsXMLNMTokens(String value) throws XMLParseException {
		if (value == null || value.length() == 0) {
			throw new XMLParseException("NMTokens must not be empty");
		}
		for (int i = 0; i < value.length(); i++) {
			if (!ElementTypeDecl.isNameChar(value.charAt(i)) && value.charAt(i) != ' ') {
				throw new XMLParseException("NMTokens: illegal character '" + value.charAt(i) + "'");
			}
		}
	}

// UI menus and actions

	/**
	 * Returns a list of UnicodeCharacterDef instances which define the special characters.
	 */
	static public List<RichTextEditorDef.UnicodeCharacterDef> createInvisibleUnicodeCharDefs(ElementTreeNode prefsOpt) {
		List<RichTextEditorDef.UnicodeCharacterDef> unicodeCharacterDefList = new ArrayList<RichTextEditorDef.UnicodeCharacterDef>();

		ElementTreeNode invisibleCharacterDefNode = null;
		if (prefsOpt != null) {
			invisibleCharacterDefNode = prefsOpt.findChild("special-characters");
		}
		if (invisibleCharacterDefNode != null) {
			for (ElementTreeNode child: invisibleCharacterDefNode.children) {
				if ("character-def".equals(child.elementName)) {
					String character = ElementTreeUtil.getAttrEx(child, "character");
					// Both character and display-character must be exactly one character, because
					// only charAt(0) is stored; anything else throws at once.
					if (character.length() != 1) {
						throw new RuntimeException("character-def: character attribute must consist of a single character");
					}

					String displayChar = child.getAttr("display-character");
					if (displayChar == null) {
						// Without its own display character, the character is shown as itself.
						displayChar = character;
					}
					if (displayChar.length() != 1) {
						throw new RuntimeException("character-def: 'display-character' attribute must consist of a single character");
					}
					String name = ElementTreeUtil.getAttrEx(child, "name");
					String menuPath = child.getAttr("menu-path");

					boolean isNewLine = ElementTreeUtil.getBoolean(child, "newline");
					boolean isBlank = ElementTreeUtil.getBoolean(child, "blank");

					unicodeCharacterDefList.add(new RichTextEditorDef.UnicodeCharacterDef(
						character.charAt(0), displayChar.charAt(0), menuPath, name, isNewLine, isBlank));
				}
			}
		} else {
			// The built-in set covers hard return, tab, em quad and thin space, each shown with a
			// substitute glyph. Only tab has no menu path and is the only one marked as a
			// newline-free, non-menu entry.
			unicodeCharacterDefList.add(new RichTextEditorDef.UnicodeCharacterDef(
				'\u2028', '\u00AC', "/", RichTextEditor.getLocalizedString("hard-return-label"), true, false));
			unicodeCharacterDefList.add(new RichTextEditorDef.UnicodeCharacterDef(
				'\t', '\u2023', null, RichTextEditor.getLocalizedString("tab-label"), false, false));
			unicodeCharacterDefList.add(new RichTextEditorDef.UnicodeCharacterDef(
				'\u2001', '\u2023', "/", RichTextEditor.getLocalizedString("em-quad-label"), false, false));
			unicodeCharacterDefList.add(new RichTextEditorDef.UnicodeCharacterDef(
				'\u2009', '\u2027', "/", RichTextEditor.getLocalizedString("thin-space-label"), false, false));
		}

		return unicodeCharacterDefList;
	}

	/**
	 * One checkbox item per ScaleSelector option. The item whose value exactly equals the
	 * document's current scale is checked when the menu is built.
	 */
	static public JMenu createZoomMenu(StructureEditPane editPane) {
		JMenu zoomMenu = new JMenu(StructureEditor.localizer.getLocalizedString("scale-factor-label"));
		float[] options = ScaleSelector.getOptions();
		float selectedValue = editPane.getStructuredDocument().getScaleOption().getValue();
		for (float option : options) {
			Action action = new ZoomAction(option, editPane);
			final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(action);
			// Exact float equality, so only an option identical to the stored scale value is
			// marked.
			menuItem.setSelected(option == selectedValue);
			zoomMenu.add(menuItem);
		}
		return zoomMenu;
	}

	public static class ZoomAction extends TextAction {
		private final Float scaleValue;
		private final StructureEditPane editPane;

		public ZoomAction(Float scaleValue, StructureEditPane editPane) {
			// The label is the scale as a rounded percentage, for example 1.5f gives "150%" and
			// 0.75f gives "75%".
			super(Math.round(scaleValue * 100) + "%");
			this.scaleValue  = scaleValue;
			this.editPane = editPane;
		}

		public void actionPerformed(ActionEvent e) {
			StructuredDocument doc = editPane.getStructuredDocument();
			// Only the document's scale option is changed; reacting to the new value is left to
			// whatever observes that option.
			doc.getScaleOption().setValue(scaleValue);
		}
	}

	/**
	 * For the structure edit pane, each item runs an InsertSpecialCharAction, which goes through
	 * the document's text content manager. The overload below uses InsertSpecialCharAction2, which
	 * writes straight into an ETextPane document.
	 */
	static public JMenu createInsertSpecialCharMenu(Iterable<RichTextEditorDef.SpecialCharacterDef> specialCharDefs, StructureEditPane editPane) {
		JMenu specialCharMenu = new JMenu(StructureEditor.localizer.getLocalizedString("insert-special-character-label"));
		List<CSSwingUtilities.MenuHierarchyItem> menuItems = new ArrayList<CSSwingUtilities.MenuHierarchyItem>();
		for (RichTextEditorDef.SpecialCharacterDef d : specialCharDefs) {
			Action action = new InsertSpecialCharAction(d, editPane);
			// Each item carries its definition's menu path, and createMenuHierarchy then arranges
			// the items into submenus by that path.
			CSSwingUtilities.MenuHierarchyItem mhi = CSSwingUtilities.createMenuHierarchyItem(
				new JMenuItem(action), d.menuPath());
			menuItems.add(mhi);
		}
		CSSwingUtilities.createMenuHierarchy(specialCharMenu, menuItems);

		return specialCharMenu;
	}

	static public JMenu createInsertSpecialCharMenu(Iterable<? extends RichTextEditorDef.SpecialCharacterDef> specialCharDefs, ETextPane editPane) {
		JMenu specialCharMenu = new JMenu(StructureEditor.localizer.getLocalizedString("insert-special-character-label"));
		List<CSSwingUtilities.MenuHierarchyItem> menuItems = new ArrayList<CSSwingUtilities.MenuHierarchyItem>();
		for (RichTextEditorDef.SpecialCharacterDef d : specialCharDefs) {
			Action a = new InsertSpecialCharAction2(d, editPane);
			CSSwingUtilities.MenuHierarchyItem mhi = CSSwingUtilities.createMenuHierarchyItem(
					new JMenuItem(a), d.menuPath());
			menuItems.add(mhi);
		}
		CSSwingUtilities.createMenuHierarchy(specialCharMenu, menuItems);

		return specialCharMenu;
	}

	static public class InsertSpecialCharAction extends TextAction {
		private final RichTextEditorDef.SpecialCharacterDef specialCharDef;
		private final StructureEditPane editPane;

		public InsertSpecialCharAction(RichTextEditorDef.SpecialCharacterDef specialCharDef, StructureEditPane editPane) {
			super(specialCharDef.name());
			this.specialCharDef = specialCharDef;
			this.editPane = editPane;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			StructuredDocument d = editPane.getStructuredDocument();

			// The current selection start and end are both handed to the text content manager,
			// which performs the insertion.
			d.getTextContentManager().insertSpecialChar(d, specialCharDef, editPane.getSelectionStart(), editPane.getSelectionEnd());
		}
	}


	static public class InsertSpecialCharAction2 extends TextAction {
		private final RichTextEditorDef.SpecialCharacterDef specialCharDef;
		private final  ETextPane editPane;

		public InsertSpecialCharAction2(RichTextEditorDef.SpecialCharacterDef specialCharDef, ETextPane editPane) {
			super(specialCharDef.name());
			this.specialCharDef = specialCharDef;
			this.editPane = editPane;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				Character c = specialCharDef.getCharacter();
				// A definition without a character inserts nothing. Otherwise the character goes
				// in at the selection start with empty attributes, and the selected text is not
				// removed.
				if (c != null) {
					editPane.getDocument().insertString(editPane.getSelectionStart(), String.valueOf(c), new SimpleAttributeSet());
					editPane.setCaretPosition(editPane.getCaretPosition());
				}
			} catch (BadLocationException ex) {
				// A bad location is only printed; the action fails quietly without telling the
				// user.
				ex.printStackTrace();
			}
		}
	}

	static public class InsertCharAction extends TextAction {
		private final char c;
		private final StructureEditPane editPane;

		public InsertCharAction(char c, StructureEditPane editPane) {
			super("Insert character");
			this.c = c;
			this.editPane = editPane;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			StructuredDocument d = editPane.getStructuredDocument();

			// The character is wrapped as content holding one plain-text part, so it goes through
			// the document's general replaceContent path over the current selection.
			ElementContentNode content = new ElementContentNode();
			content.append(new PlainTextContent(String.valueOf(c)));
			d.replaceContent(content, editPane.getSelectionStart(), editPane.getSelectionEnd(), false);
		}
	}

	/**
	 * If <code>onSelection</code> is set, only snippets for which the <code>hasSelectionElement()</code> is true are
	 * reported.
	 */
	static public JMenu createSnippetMenuOpt(StructureEditPane editPane, int pos, boolean onSelection) {
		// Returns null when the pane has no current node or the edit definition has no snippet
		// map; otherwise it returns a menu that may be empty.
		if (editPane.getCurrentNode() == null) {
			return null;
		}

		StructureModel model = editPane.getModel();

		StructuredDocument document = model.getStructuredDocument();
		// The enclosing element at pos decides which snippets are allowed there, through their
		// allowable parent names.
		StructureNode enclosingNode = StructuredDocumentUtil.getEnclosingNode(document, pos, pos);
		String enclosingElementName = enclosingNode.getElementName();

		JMenu snippetsMenu = new JMenu(StructureEditor.localizer.getLocalizedString("insert-content-module-label"));

		Map<String, Snippet> snippetMap = editPane.getModel().getEditDef().getSnippetMap();
		if (snippetMap == null) {
			return null;
		}

		List<CSSwingUtilities.MenuHierarchyItem> menuItems = new ArrayList<CSSwingUtilities.MenuHierarchyItem>();
		for (Snippet snippet: snippetMap.values()) {
			// Snippets without both a title and a menu path are never offered. With onSelection
			// set, only snippets that have a selection element pass. A null list of allowable
			// parents allows the snippet under any element.
			if (snippet.getTitle() != null && snippet.getMenuPath() != null) {
				if (!onSelection || snippet.hasSelectionElement()) {
					if (snippet.getAllowableParentElementNamesOpt() == null || snippet.getAllowableParentElementNamesOpt().contains(enclosingElementName)) {
						menuItems.add(CSSwingUtilities.createMenuHierarchyItem(
							new JMenuItem(new ApplySnippetAction(snippet, editPane)), snippet.getMenuPath()));
					}
				}
			}
		}
		CSSwingUtilities.createMenuHierarchy(snippetsMenu, menuItems);
		// Sorted after the hierarchy is built, so the order of the snippet map does not decide the
		// menu order.
		CSSwingUtilities.sortMenuHierarchy(snippetsMenu);
		return snippetsMenu;
	}

	static private class ApplySnippetAction extends TextAction {
		private final Snippet snippet;
		private final StructureEditPane editPane;

		public ApplySnippetAction(Snippet snippet, StructureEditPane editPane) {
			// The snippet's title is the menu label; createSnippetMenuOpt has already ensured it
			// is non-null.
			super(snippet.getTitle());
			this.snippet = snippet;
			this.editPane = editPane;
		}

		public void actionPerformed(ActionEvent e) {
			editPane.insertSnippet(snippet, null, true);
		}
	}

	/**
	 * Create a new <code>ElementTreeNode</code> for a new element with the given element name,
	 * using the attributes as defined by the <code>StructureEditDef</code>.
	 * @param elementName	the name of the element to be created
	 * @param editDef	the <code>StructureEditDef</code> serving as a base for determination of
	 * 	attribute values.
	 */
	static public ElementTreeNode createNode(String elementName, StructureEditDef editDef) {
		// Starts with a bare branch node and copies in each attribute name and value defined for
		// this element; when the edit definition has none, the node has no attributes.
		ElementTreeNode node = ElementTreeNode.createBranchNode(elementName);

		StructureEditDef.AttributeDef[] attributeDefs = editDef.getAttributeDefs(elementName);
		if (attributeDefs != null) {
			for (StructureEditDef.AttributeDef attrDef: attributeDefs) {
				node.setAttr(attrDef.name, attrDef.value);
			}
		}

		return node;
	}

	/**
	 * Compute the ranges to be removed from the document when doing a removeTextRange.
	 */
	static public List<TextRange> computeRemoveRanges(StructuredDocument document, int offset, int length) {
		// Example: root content 0..20 holds A at 5..10 (content 6..9) and B at 12..18 (content
		// 13..17), and 9 characters are removed from 7 (7..16). Neither element is fully covered,
		// so the walk yields text ranges 7..9, 10..12 and 13..16, and the boundaries 9..10 and
		// 12..13 are kept. Had A been fully covered, 5..10 and 10..12 would merge into 5..12.
		List<TextRange> result = MiscUtil.newArrayList();
		collectRemoveRanges(document, offset, offset+length, document.getRootNode(), result);

		// merge subsequent ranges
		for (int i = result.size() - 1; i > 0; i--) {
			TextRange r1 = result.get(i - 1);
			TextRange r2 = result.get(i);
			if (r2.start == r1.end) {
				r1.end = r2.end;
				result.remove(i);
			}
		}

		// The document-order walk already yields sorted ranges; this verifies it after merging.
		TextRangeListUtil.checkNonOverlappingAndSorted(result);

		return result;
	}

	static private void collectRemoveRanges(StructuredDocument document, int offset, int endOffset, StructureNode node, List<TextRange> result) {
		// offs marks where the previous child ended, so each gap between children, and the gap
		// after the last one, is clipped against the removal.
		int offs = node.getContentStartOffset();
		for (int i = 0; i < node.getChildCount(); i++) {
			StructureNode child = node.getChild(i);
			collectRemoveRanges(offs, child.getStartOffset(), offset, endOffset, result);

			// A child lying wholly inside the removal is removed as one range, including its own
			// boundaries, and is not descended into.
			if (offset <= child.getStartOffset() && endOffset >= child.getEndOffset()) {
				// node will be removed completely: create range directly
				result.add(new TextRange(child.getStartOffset(), child.getEndOffset(), null));
			} else {
				collectRemoveRanges(document, offset, endOffset, child, result);
			}

			offs = child.getEndOffset();
		}

		collectRemoveRanges(offs, node.getContentEndOffset(), offset, endOffset, result);
	}

	private static void collectRemoveRanges(int sourceStart, int sourceEnd, int removeStart, int removeEnd, List<TextRange> result) {
		// Intersects the source span with the removal span and adds the result only when it is
		// non-empty. For example, 10..12 against 7..16 adds 10..12, while 0..5 adds nothing.
		int start = Math.max(sourceStart, removeStart);
		int end = Math.min(sourceEnd, removeEnd);
		if (end > start) {
			result.add(new TextRange(start, end, null));
		}
	}

	static public String getXIncludeElementName(StructureEditDef editDef) {
		// The prefix comes from the edit definition's option, defaulting to "xi", so the default
		// gives "xi:include" and a prefix "x" gives "x:include".
		String xincludeElementName = editDef.getOption(StructureEditDef.OPTION_KEY_XINCLUDE_NS_PREFIX, "xi") + ":include";
		return xincludeElementName;
	}

	/**
	 * Get the display name for a given tag (tag config may overwrite this using the TAG_DISPLAY_NAME property).
	 */
	static public String getTagDisplayName(Object tokenName, StructureModel model) {
		// The style sheet's TAG_DISPLAY_NAME property for the tag wins; otherwise the tag name
		// itself is shown, and a null token shows as "null".
		return model.getEditDef().getStyleSheet().getProperty(String.valueOf(tokenName), StyleSheet.TAG_DISPLAY_NAME, String.valueOf(tokenName));
	}
}
