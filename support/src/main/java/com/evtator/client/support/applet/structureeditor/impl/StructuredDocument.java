/*
 * Keeps a Swing styled text document in step with a tree of StructureNode objects. Each element's
 * start and end are marked by a one-character tag placeholder whose attributes carry the tag.
 * setContentImpl rebuilds everything from an ElementContentProvider through the recursive
 * insertContent. replaceContent, removeRange and the node editing methods patch ranges, then
 * recreate any tag character whose partner was lost. Node boundaries are stored as Position
 * objects, so they follow later edits, and init must be called before content is set because tag
 * and style lookups read the model.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.BooleanOption;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorUtil;
import com.evtator.client.support.applet.richtexteditor.Style;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeRange;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingHandler;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeTrackingSupport;
import com.evtator.client.support.applet.richtexteditor.changetracking.ChangeType;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.ElementContentProvider;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.StructureModel;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingService;
import com.evtator.client.support.applet.textediting.validation.ContentChangeDocumentEvent;
import com.evtator.client.support.applet.undoredo.UndoRedoBuffer;
import com.evtator.client.support.applet.util.PropertySet;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Implements the document that underlies a JTextComponent for a structured content.
 * &lt;p&gt;
 * In this document, some characters represent the start and end of nodes. These are
 * named "tag characters" and are the fixed string <code>TAG_CONTENT_STRING</code>. Tags
 * are carried as the attributes of these characters.
 * </p>
 *
 */
public class StructuredDocument extends DefaultStyledDocument {

    //~ Static fields/initializers ------------------------------------------------------------------

	private static final boolean PARANOID = true;

    public final PropertySet properties = new PropertySet();

    /**
     * This string is inserted as placeholder for a tag. Its length is 1.
     */
    public static final String TAG_CONTENT_STRING = "-";

	/**
	 * Key for client property of components in custom icons,
	 * to access the structure node.
	 */
	private static final Object STRUCTURE_NODE_CLIENT_PROPERTY = new Object();

	//~ Instance fields -----------------------------------------------------------------------------

	private final StructuredDocumentController controller;

	private final TextContentManager textContentManager;

	private StructureModel model;

	/// initialised with model
	private TagFactory tagFactory;

	/**
	 * Resolved style per slash-separated tag path such as "a/b", filled lazily by
	 * getStyleForTagPath.
	 */
	private HashMap<String, AttributeSet> styleCache = new HashMap<String, AttributeSet>();

    private StructureNode rootNode;

    private JTextComponent textComponent;

	private CustomComponentFocusHandler customComponentFocusHandler;

	private boolean useCustomComponentIcon = false;

	private boolean readOnly = false;

	private AttributeSet fixedDisplayFontAttributes;

    private PositionManager positionManager = new PositionManager(this);

	private boolean isPrinting;

	/**
	 * Fixed start position at offset -1, before the first character; used by the root and by nodes
	 * left open at the left edge.
	 */
	private final Position START_POSITION = new Position() {
		@Override
		public int getOffset() {
			return -1;
		}
		@Override
		public String toString() {
			return "Start-offset";
		}
	};

	private SpellCheckingService defaultSpellCheckingService;

	/**
	 * Only the first service given is kept; later calls are ignored while a service is set.
	 */
	public void setDefaultSpellCheckingService(SpellCheckingService spellCheckingService) {
		if (defaultSpellCheckingService == null)
			defaultSpellCheckingService = spellCheckingService;
	}

	public SpellCheckingService getDefaultSpellCheckingService() {
		return defaultSpellCheckingService;
	}

	/**
	 * Always reports the current document length, so a boundary placed here stays at the end
	 * however much text is inserted before it.
	 */
	private final Position CONTENT_END_POSITION = new Position() {
		@Override
		public int getOffset() {
			return StructuredDocument.this.getLength();
		}
		@Override
		public String toString() {
			return "End-offset";
		}
	};

	private Var<Float> scaleOption = Var.create(1f);

	private BooleanOption showSpecialCharactersOption = new BooleanOption(false);

	private BooleanOption hideTagsOption= new BooleanOption(false);

    private Color specialCharacterColor = Util.SPECIAL_CHAR_COLOR;

	/**
	 * Milliseconds of the last insert, remove or attribute change, written by the document
	 * listener below and read by BreakSpotsResetter to delay its work.
	 */
	private long changeTimestamp;

    //~ Constructors --------------------------------------------------------------------------------

    /**
     * Constructor.
     */
    public StructuredDocument(UndoRedoBuffer undoRedoManager, TextContentManager textContentManager) {
        super();

		this.controller = new StructuredDocumentController(this, undoRedoManager);
		this.textContentManager = textContentManager;

		scaleOption.addChangeListener(new VarChangeListener() {
			@Override
			public void varChanged(IVar var) {
				// Any scale change rebuilds the whole content; the scale itself is read back in
				// getFont.
				setScale(scaleOption.getValue(1f));
			}
		});

		showSpecialCharactersOption.addChangeListener(new VarChangeListener() {
			@Override
			public void varChanged(IVar var) {
				recreateContent();
			}
		});

		hideTagsOption.addChangeListener(new VarChangeListener() {
			@Override
			public void varChanged(IVar var) {
				// The tag factory takes the hide flag when it is built, so a new one is made
				// before the rebuild; this needs init to have set the model.
				tagFactory = new TagFactory(model.getEditDef().getStyleSheet(), StructuredDocument.this,
						hideTagsOption.getValue(false));
				recreateContent();
			}
		});

		// listen for invalidation of breakpoints
		addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent documentevent) {
				markChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent documentevent) {
				markChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent documentevent) {
				markChanged();
			}


			private void markChanged() {
				// One timestamp for all three event kinds; only the time of the latest change
				// matters to the break-spot reset.
				changeTimestamp = System.currentTimeMillis();
			}
		});

    }

    //~ Methods -------------------------------------------------------------------------------------

    /**
     * Initialises the structure model for the document.
     *
     * @param model
     *            the structure model.
     */
    public void init(StructureModel model) {
        this.model = model;

		StructureEditDef editDef = model.getEditDef();
		// A fresh tag factory starts with tags shown. init must run before content is set, since
		// insertContent and the style lookups use both the model and the factory.
		tagFactory = new TagFactory(editDef.getStyleSheet(), this, false);
    }

	public long getChangeTimestamp() {
		return changeTimestamp;
	}

	public StructuredDocumentController getController() {
		return controller;
	}

    /**
     * Returns the text component, if set.
     *
     * @return the text component, may be null
     * @see #setTextComponent(javax.swing.text.JTextComponent) 
     */
    public JTextComponent getTextComponent() {
        return textComponent;
    }

    /**
     * Sets a text component that represents the display for this document.
     *
     * @param textComponent
     */
    public void setTextComponent(JTextComponent textComponent) {
        this.textComponent = textComponent;
    }

	public void setCustomComponentFocusHandler(CustomComponentFocusHandler l) {
		customComponentFocusHandler = l;
	}

	public void setUseCustomComponentIcon(boolean f) {
		useCustomComponentIcon = f;
	}

	public void setIsPrinting() {
		isPrinting = true;
	}

	public void setFixedDisplayFontAttributes(AttributeSet as) {
		fixedDisplayFontAttributes = as;
	}

    public void setReadOnly(boolean readOnly) {
        // Only a real change triggers a rebuild; open tags are created with the read-only flag, so
        // the existing ones would otherwise keep the old setting.
        if (readOnly != this.readOnly) {
            this.readOnly = readOnly;
            recreateContent();
        }
    }

    /**
     * Returns the model of this structured document.
     *
     * @return the structure model
     */
    public StructureModel getModel() {
        return model;
    }

	public TextContentManager getTextContentManager() {
		return textContentManager;
	}

    /**
     * Returns the root node of the structure tree.
     *
     * @return the root node. May be null, but does not have to!
     *
     */
    public StructureNode getRootNode() {
        return rootNode;
    }

    /**
     * Replaces the complete document content with the content of the given provider.
     *
     * @param contentProvider the new content
     * @param allowOpenEndedNodes whether nodes may stay open at the document boundaries
     */
    public void setContentImpl(ElementContentProvider contentProvider, boolean allowOpenEndedNodes) {
        // Handlers of the old tree are told about the removal and focus listeners are detached
        // before the whole text is dropped.
        removeCustomComponentFocusListeners(rootNode);

        // first remove all document content
        removeBase(0, getLength());
		// Styles are initialised on the now empty document, before any content is inserted.
		textContentManager.initStyles(this);

        // create root node
		String rootTagName = contentProvider.getRootElementName();

		// The root has no tag characters: it starts at the fixed -1 position, ends at the document
		// length and is marked open on both sides.
		rootNode = StructureNode.createBranchNode(rootTagName, START_POSITION, CONTENT_END_POSITION);
		rootNode.setIsOpenAtLeft(true);
		rootNode.setIsOpenAtRight(true);

		StructureEditDef editDef = model.getEditDef();
		StructureEditDef.AttributeDef[] attributeDefs = editDef.getAttributeDefs(rootTagName);
		if (attributeDefs != null) {
			// Default attribute values from the edit definition are set first; the provider's root
			// attributes are added afterwards.
			for (StructureEditDef.AttributeDef attrDef : attributeDefs) {
				if (attrDef.value != null) {
					rootNode.setAttribute(attrDef.name, attrDef.value);
				}
			}
		}
		rootNode.addAttributes(contentProvider.getRootAttributes());

		ElementContentNode content = ElementContentNode.create(contentProvider);
		insertContent(rootNode.getContentStartOffset(), rootNode, content, allowOpenEndedNodes);

		if (PARANOID) {
            rootNode.checkState();
        }
    }

    /**
     * Replaces a range in the content, considering the tags. This may
     * remove subnodes without replacing them.
     *
     * In contrast to <code>setContentImpl()</code>, this does not replace the complete content,
     * but preserves the content outside the range.
     *
     * @param contentProvider replacement content
     * @param startOffset
     * @param endOffset
     */
    public void replaceContent(ElementContentProvider contentProvider, int startOffset, int endOffset,
			boolean allowOpenEndedNodes) {
        // The enclosing node is taken before the removal, so the consistency check afterwards
        // covers the whole changed area.
        StructureNode changedNode = StructuredDocumentUtil.getEnclosingNode(this, startOffset, endOffset);

        int len = endOffset - startOffset;
        // An empty range, as for a pure insert, skips the removal.
        if (endOffset > startOffset) {
            removeRange(startOffset, len);
        }

        int insertStartOffset = startOffset;

        // The new content goes under the deepest node at the start offset as it stands after
        // removal, including any tags recreated by removeRange.
        StructureNode enclosingNode = StructuredDocumentUtil.getDeepestNodeAt(rootNode, insertStartOffset);
        ElementContentNode content = ElementContentNode.create(contentProvider);
		insertContent(insertStartOffset, enclosingNode, content, allowOpenEndedNodes);

        // check for correct enclosing
        if (PARANOID) {
            changedNode.checkState();
        }
    }

	public int insertContent(int offset, StructureNode parentNode, ElementContentNode content,
			boolean allowOpenEndedNodes) {
		return insertContent(offset, parentNode, content, allowOpenEndedNodes, false);
	}

	/**
	 * Inserts each child of the content node at offset and returns the offset just past the last
	 * inserted character. New structure nodes are added under parentNode. Example: a valid child
	 * holding text "ab", inserted at 5, gets an open tag at 5, text at 6 and 7, a close tag at 8,
	 * and 9 is returned.
	 */
	public int insertContent(int offset, StructureNode parentNode, ElementContentNode content,
			boolean allowOpenEndedNodes, boolean closeOpenEndedNodes) {
		List<ElementContentNode> children = content.getChildren();
		for (int i = 0; i < children.size(); i++) {
			ElementContentNode node = children.get(i);
			if (node.isTextContentNode()) {
				// The text content manager reports how many characters it inserted, which moves
				// the offset on.
				int length = insertTextContent(offset, node.getTextContent());
				offset += length;
			} else if ("$change$".equals(node.getElementName())) {
				// Change-tracking wrapper: its content is inserted like ordinary children and then
				// marked with the recorded change type, date and user.
				ChangeType type = ChangeType.valueOf(node.getAttributes().get("type"));
				int startOffset = offset;
				ChangeTrackingHandler cth = getController().getChangeTrackingHandler();
				if (cth != null) {
					offset = insertContent(offset, parentNode, node, allowOpenEndedNodes);
					// Merge ChangeRange(s) of inserted content (for changed case)
					List<ChangeRange> nestedChanges = cth.getChanges(startOffset, offset);
					Date date = ChangeTrackingSupport.parseDate(node.getAttributes().get("date"));
					String userId = node.getAttributes().get("user-id");
					// The nested ranges are read before the outer range is set and are then set
					// again, so inner changes keep their own type inside the outer one.
					cth.setRange(startOffset, offset, type, date, userId);
					for (ChangeRange nc : nestedChanges)
						cth.setRange(nc.start, nc.end, nc.type, nc.date, nc.userId);
				} else {
					// Without change tracking only inserted or moved content is kept; the content
					// of other change types is dropped.
					switch (type) {
					case INSERT:
					case MOVED:
						offset = insertContent(offset, parentNode, node, allowOpenEndedNodes);
						break;
					default:
					}
				}
			} else if (!model.isValidElementName(node.getElementName())) {
				// Element names the model does not know get no node and no tags; their children
				// are inserted straight into the current parent.
				offset = insertContent(offset, parentNode, node, allowOpenEndedNodes, closeOpenEndedNodes);
			} else if (closeOpenEndedNodes && node.isOpenAtLeft()) {
				// With closeOpenEndedNodes, a node open at the left is not recreated. Its content
				// goes into the current parent, and if the deepest node after it has the same
				// name, that node gets its missing close tag.
				offset = insertContent(offset, parentNode, node, allowOpenEndedNodes, closeOpenEndedNodes);
				// just cut, no recreate tags
				parentNode = StructuredDocumentUtil.getDeepestNodeAt(rootNode, offset);
				if (parentNode.getElementName().equals(node.getElementName())) {
					closeNodeAtRight(parentNode);
					offset = parentNode.getEndOffset();
				}
			} else {
				StructureNode childNode = StructureNode.createBranchNode(node.getElementName(), null, null);
				childNode.addAttributes(node.getAttributes());

				CustomContentHandler customContentHandler = model.getEditDef().getCustomContentHandler(node.getElementName());
				// Handlers of type TAGS still use ordinary tags; any other handler type turns the
				// element into a single character.
				boolean useCustomElement = customContentHandler != null &&
								customContentHandler.getType() != CustomContentHandler.Type.TAGS;
				boolean advanceOffset;
				if (useCustomElement) {
					assert customContentHandler != null;
					insertCustomElement(offset, childNode, node, customContentHandler.getType());
					// Start and content end share one position on that character, so the node
					// covers exactly one character.
					Position position = createRightBiasPosition(offset);
					childNode.setStartPosition(position);
					childNode.setContentEndPosition(position);
					advanceOffset = true;
				} else if (allowOpenEndedNodes && offset == 0 && node.isOpenAtLeft()) {
					// A node open at the left at offset 0 gets no open tag; it starts at the fixed
					// start position and the offset does not move.
					childNode.setStartPosition(START_POSITION);
					childNode.setIsOpenAtLeft(true);
					advanceOffset = false;
				} else {
					// The tag path is the parent's path plus this name, joined by a slash, and is
					// handed to the tag factory with the content and read-only flag.
					String tagPath = parentNode.getElementNamePath() + "/" + childNode.getElementName();
					insertTag(offset, tagFactory.getOpenTag(childNode, tagPath, node, readOnly, offset));

					childNode.setStartPosition(createRightBiasPosition(offset));
					advanceOffset = true;
				}

				// The child is placed at the index matching its offset among the parent's existing
				// children.
				parentNode.addChild(childNode, parentNode.getInsertIndex(offset));
				if (advanceOffset) {
					offset++;
				}

				if (!useCustomElement) {
					// Custom elements take no nested content; other nodes recurse with themselves
					// as parent.
					offset = insertContent(offset, childNode, node, allowOpenEndedNodes, closeOpenEndedNodes);

					// Only the last child, ending at the document end and marked open at the
					// right, may stay without a close tag; its end then follows the document
					// length.
					if (allowOpenEndedNodes && offset == getLength() && node.isOpenAtRight() && i == children.size() - 1) {
						childNode.setContentEndPosition(CONTENT_END_POSITION);
						childNode.setIsOpenAtRight(true);
					} else {
						insertTag(offset, tagFactory.getCloseTag(childNode));
						// The content end sits on the close tag character itself, so its position
						// is taken before the offset is incremented.
						childNode.setContentEndPosition(createRightBiasPosition(offset));
						offset++;
					}
				}
			}
		}
		return offset;
	}

	private void closeNodeAtRight(StructureNode node) {
		// Nodes already closed at the right are left as they are.
		if (node.isOpenAtRight()) {
			int offset = node.getContentEndOffset();
			insertTag(node.getContentEndOffset(), tagFactory.getCloseTag(node));
			node.setIsOpenAtRight(false);
			node.setContentEndPosition(createRightBiasPosition(offset));
		}
	}

	private void insertTag(int offset, Tag tag) {
		// Every tag is one placeholder character whose attribute set is the Tag.
		insertStringBase(offset, TAG_CONTENT_STRING, tag);
	}

	/**
	 * Inserts a custom component or icon into the document and sets a mutable attribute
	 * pointing to it.
	 * @param offset
	 * @param newChild
	 * @param content
	 */
	private void insertCustomElement(int offset, StructureNode newChild, ElementContentNode content,
			CustomContentHandler.Type type) {
		// The element becomes one placeholder character carrying a component or an icon; while
		// useCustomComponentIcon is set, component handlers are asked for an icon instead.
		String elementName = newChild.getElementName();
		CustomContentHandler customContentHandler = model.getEditDef().getCustomContentHandler(elementName);

		if (customContentHandler == null) {
			throw new IllegalStateException("customContentHandler must be defined here");
		}

		ElementTreeNode configItem = model.getEditDef().getCustomContentHandlerConfigItem(elementName);

		SimpleAttributeSet as = new SimpleAttributeSet();
		if (CustomContentHandler.Type.COMPONENT.equals(type)) {
			// The client property lets the shared focus listener find the node again from the
			// component.
			if (!useCustomComponentIcon) {
				JComponent customComponent = customContentHandler.createComponent(this, newChild, configItem, content, readOnly, offset);
                if (customComponent != null) {
                    customComponent.putClientProperty(STRUCTURE_NODE_CLIENT_PROPERTY, newChild);
                    StructuredDocumentUtil.setCustomComponent(newChild, customComponent);
                    customComponent.addFocusListener(customComponentFocusListener);
                }
				StyleConstants.setComponent(as, customComponent);
				setCustomContentHandlerStyles(customContentHandler, as, offset, newChild, content, configItem);
			} else {
				Icon customIcon = customContentHandler.createIcon(this, newChild, configItem, content, offset);
				StructuredDocumentUtil.setCustomIcon(newChild, customIcon);
				StyleConstants.setIcon(as, customIcon);
				setCustomContentHandlerStyles(customContentHandler, as, offset, newChild, content, configItem);
			}
		} else if (CustomContentHandler.Type.ICON.equals(type)) {
			Icon customIcon = customContentHandler.createIcon(this, newChild, configItem, content, offset);
			StructuredDocumentUtil.setCustomIcon(newChild, customIcon);
			StyleConstants.setIcon(as, customIcon);
			setCustomContentHandlerStyles(customContentHandler, as, offset, newChild, content, configItem);
		}

		// For any other handler type the character is inserted with an empty attribute set.
		insertStringBase(offset, TAG_CONTENT_STRING, as);

	}

	private void setCustomContentHandlerStyles(CustomContentHandler customContentHandler, SimpleAttributeSet as,
											   int offset, StructureNode newChild, ElementContentNode content, ElementTreeNode configItem) {
		// Called before the character is inserted: the paragraph style is applied at offset, and
		// the character style is written into the attribute set passed to the insert.
		Style paraStyle = customContentHandler.getParagraphStyle(this, newChild, configItem, content);
		if (paraStyle != null) {
			RichTextEditorUtil.setParagraphStyle(this, offset, paraStyle);
		}

		Style charaStyle = customContentHandler.getCharacterStyle(this, newChild, configItem, content);
		if (charaStyle != null) {
            charaStyle.setSelfAttribute(as);
		}
	}

	private void removeTag(int offset) {
		// Removes exactly one placeholder character; the structure tree is not touched.
		removeBase(offset, TAG_CONTENT_STRING.length());
	}

	/**
     * Low-level handling of element specs. Not supported here.
     *
     */
    @Override
	protected void insert(int offset, ElementSpec[] data) {
        // Element-spec inserts would bypass the tag handling, so they are refused; content enters
        // only through insertStringBase.
        throw new UnsupportedOperationException();
    }

    /**
     * Base for insert string operation. All inserts are must be performed by this method.
     */
    private void insertStringBase(int offs, String str, AttributeSet a) {
        try {
            super.insertString(offs, str, a);
            // make sure the new content gets the given attributes, not those of the preceding character
            if (offs > 0) {
                // The check needs a preceding character, so at offset 0 the attributes set by the
                // super call are kept.
                AttributeSet a2 = getCharacterElement(offs - 1).getAttributes();
                if (!a.isEqual(a2)) {
                    setCharacterAttributes(offs, str.length(), a, true);
                }
            }
        } catch (BadLocationException e) {
            throw new RuntimeException(e); // should not happen
        }
    }

    /**
     * Inserts a string, delegating to the controller.
     *
     * @param offs
     * @param str
     * @param a
     */
    @Override
	public void insertString(int offs, String str, AttributeSet a)
	{
		// Public edits, as from the text component, are routed to the controller rather than
		// applied directly.
		controller.insertString(offs, str, a);
    }

    /**
     * Inserts text at the given offset.
     *
     * @param raw if true, the string is inserted as is. If false, the insert is handled
     *          by the text content manager.
     */
    public void insertText(int offs, String str, AttributeSet a, boolean raw) {
        // Raw text is inserted as is; otherwise the text content manager inserts it within the
        // enclosing node.
        if (raw) {
            insertStringBase(offs, str, a);
        }
		else {
			textContentManager.insertText(this, str, offs, StructuredDocumentUtil.getEnclosingNode(this, offs, offs));
        }
    }

	public int insertTextContent(int offs, TextContent textContent) {
		StructureNode enclosingNode = StructuredDocumentUtil.getEnclosingNode(this, offs, offs);
		return textContentManager.insertTextContent(this, textContent, offs, enclosingNode);
	}

	@Override
	public void remove(int offs, int len) {
        // Public removal goes through the controller, which handles the tag characters in the
        // range.
        controller.removeHandlingTags(offs, len);
    }

    private void removeBase(int offs, int len) {
        try {
            super.remove(offs, len);
        } catch (BadLocationException e) {
            throw new RuntimeException(e); // should not happen
        }
    }

	/**
     * Removes a range from the document and correctly handles the tag markers.
     *
     * @return the number of recreated tags
     */
	public int removeRange(int offs, int len) {
		// The text content manager sees the range before anything changes.
		textContentManager.beforeRemove(this, offs, len);
        int rangeStart = offs;
        int rangeEnd = offs + len;
        // The tree is cut first, collecting nodes that lose only one of their two tags; then the
        // characters are removed.
        List<RecreateTagInfo> recreateTagList = removeHandlingTagsSub(rangeStart, rangeEnd);

        removeBase(offs, len);
        // Recreated tags are inserted one after another at the removal offset, and each node's
        // position is set on its new character. Example: for "-ab-" with open tag at 0 and close
        // tag at 3, removing 0 to 2 drops "-a", collects the open tag and reinserts it at 0,
        // leaving "-b-".
        for (int i = 0; i < recreateTagList.size(); i++) {
            RecreateTagInfo rti = recreateTagList.get(i);
            Tag tag;
            if (rti.isCloseTag) {
                tag = tagFactory.getCloseTag(rti.node);
            }
			else {
                tag = getOpenTag(rti.node, offs + 1);
            }
            insertTag(offs++, tag);
            if (rti.isCloseTag) {
                rti.node.setContentEndPosition(createRightBiasPosition(offs-1));
            }
            else {
                rti.node.setStartPosition(createRightBiasPosition(offs-1));
            }
        }

        if (PARANOID) {
            rootNode.checkState();
        }

        return recreateTagList.size();
    }

	/**
	 * Wraps a selection in a new node of the given name, or returns null when start and end lie in
	 * different deepest nodes. Children between the two insert indices move into the new node,
	 * which takes their place in the parent.
	 */
	public StructureNode createStructureNode(String tagName, int selectionStart, int selectionEnd) {
		CustomContentHandler customContentHandler = model.getEditDef().getCustomContentHandler(tagName);

		StructureNode node = StructuredDocumentUtil.getDeepestNodeAt(rootNode, selectionStart);
		StructureNode node2 = StructuredDocumentUtil.getDeepestNodeAt(rootNode, selectionEnd);
		if (node2 != node) {
			return null;
		}

		int index1 = node.getInsertIndex(selectionStart, model.getEditDef());
		int index2 = node.getInsertIndex(selectionEnd, model.getEditDef());
		StructureNode newChild = StructureNode.createBranchNode(tagName, null, null);
		for (int i = index1; i < index2; i++) {
			newChild.addChild(node.getChild(i));
		}
		node.replaceChildren(index1, index2, newChild);

		if (customContentHandler != null && customContentHandler.getType() != CustomContentHandler.Type.TAGS) {
			// Custom element types collapse the selection to its start and insert a single
			// character there.
			selectionEnd = selectionStart;
			insertCustomElement(selectionStart, newChild, null, customContentHandler.getType());
			newChild.setStartPosition(createRightBiasPosition(selectionStart));
			newChild.setContentEndPosition(createRightBiasPosition(selectionStart));
		} else {
			Tag openTag = tagFactory.getOpenTag(newChild, newChild.getElementNamePath(), new ElementContentNode(tagName), readOnly, selectionStart);
			Tag closeTag = tagFactory.getCloseTag(newChild);
			// The close tag is inserted before the open tag, so selectionEnd is still the offset
			// in the text before either insert.
			insertTag(selectionEnd, closeTag);
			newChild.setContentEndPosition(createRightBiasPosition(selectionEnd));
			insertTag(selectionStart, openTag);
			newChild.setStartPosition(createRightBiasPosition(selectionStart));
			if (selectionEnd == 0) {
				// the close tag was moved to position 1 by the open tag insert
				newChild.setContentEndPosition(createRightBiasPosition(1));
			}
		}

		// The new node and everything below it are restyled.
		updateStyle(newChild);
		return newChild;
	}

	public void removeStructureNode(StructureNode node) {
		removeStructureNode(node, false);
	}

	/**
	 * Unwraps a node: its children take its place in the parent, starting at its index, and its
	 * tag characters are removed. With noTags only the start character goes, as for a
	 * single-character custom element; otherwise the node's type must have both tags. The root is
	 * never removed.
	 */
	public void removeStructureNode(StructureNode node, boolean noTags) {
		if (!noTags && !StructuredDocumentUtil.hasStartAndEndTag(model.getEditDef(), node.getElementName())) {
			throw new IllegalArgumentException("Not applicable to node without tags");
		}
		StructureNode parent = node.getParent();
		if (parent == null) {
			return; // can not remove root node
		}
		int nodeIndex = node.getIndex();

		node.removeFromParent();
		for (int i = 0; i < node.getChildCount(); i++) {
			parent.addChild(node.getChild(i), nodeIndex + i);
		}
		// The start tag is removed first; the content end offset is read afterwards from the
		// node's position.
		removeTag(node.getStartOffset());
		if (!noTags) {
			removeTag(node.getContentEndOffset());
		}
		updateStyle(parent);
	}

	/**
	 * Renames in place: attributes not defined for the new name are dropped, and both tag
	 * characters are replaced so they carry the new tag.
	 */
	public void renameNode(StructureNode node, String tagName) {
		if (node.getElementName().equals(tagName)) {
			return;
		}
		node.setElementName(tagName);
		StructureEditDef.AttributeDef[] attributeDefs = model.getEditDef().getAttributeDefs(tagName);
		for (String attrName : node.getAttributes().keySet()) {
			boolean isAllowed = false;
			if (attributeDefs != null) {
				for (StructureEditDef.AttributeDef ad : attributeDefs) {
					if (attrName.equals(ad.name)) {
						isAllowed = true;
						break;
					}
				}
			}
			if (!isAllowed) {
				node.removeAttribute(attrName);
			}
		}

		int startOffset = node.getStartOffset();
		// The close tag is the node's last character, one before its end offset.
		int endOffset = node.getEndOffset() - 1;
		removeBase(endOffset, 1);
		insertTag(endOffset, tagFactory.getCloseTag(node));
		removeBase(startOffset, 1);
		insertTag(startOffset, getOpenTag(node, startOffset));
		// New positions are created on the replaced tag characters.
		node.setStartPosition(createRightBiasPosition(startOffset));
		node.setContentEndPosition(createRightBiasPosition(endOffset));

		updateStyle(node);
	}

	/**
	 * Merges a node with its next sibling: the sibling's open tag and this node's close tag are
	 * removed, the sibling's close tag then ends the merged node, and the sibling's children are
	 * appended. Example: "-a--b-" with the node at 0 to 3 and the sibling at 3 to 6 becomes
	 * "-ab-", with the merged close tag at 3.
	 */
	public void mergeWithSuccessor(StructureNode node) {
		StructureNode parent = node.getParent();
		if (parent == null) {
			throw new IllegalArgumentException("Not possible on root node");
		}
		int index = node.getIndex();
		// Fails for the root and for the last child, which has no successor.
		if (index >= parent.getChildCount() - 1) {
			throw new IllegalArgumentException("Not possible on last node");
		}
		StructureNode nextNode = parent.getChild(index + 1);
		int nextNodeStart = nextNode.getStartOffset();
		removeBase(nextNodeStart, 1);

		removeBase(node.getEndOffset() - 1, 1);

		int nextNodeEnd = nextNode.getEndOffset();
		node.setContentEndPosition(createRightBiasPosition(nextNodeEnd - 1));
		nextNode.removeFromParent();
		for (int i = 0; i < nextNode.getChildCount(); i++) {
			node.addChild(nextNode.getChild(i));
		}
		updateStyle(node);
	}

	/**
	 * Builds a path's style from its parent's, cached per path. Example for "a/b": the slash is at
	 * 1, so "a" is resolved first as defaults plus the stylesheet entry for "a"; that set is
	 * copied and the entry for "a/b" applied on top. A path with no slash, or a slash only at 0,
	 * starts from defaults.
	 */
	public AttributeSet getStyleForTagPath(String tagPath) {
		AttributeSet as = styleCache.get(tagPath);
		if (as == null) {
			int i = tagPath.lastIndexOf('/');
			StyleSheet styleSheet = model.getEditDef().getStyleSheet();
			if (i > 0) {
				String parent = tagPath.substring(0, i);
				SimpleAttributeSet sas = new SimpleAttributeSet(getStyleForTagPath(parent));
				AttributeSet tagStyle = styleSheet.getAttributes(tagPath);
				if (tagStyle != null) {
					modifyAttributeSet(sas, tagStyle);
				}
				as = sas;
			} else {
				SimpleAttributeSet sas = new SimpleAttributeSet();
				DefaultStyleSheet.setDefaultAttributes(sas);
				AttributeSet tagStyle = styleSheet.getAttributes(tagPath);
				if (tagStyle != null) {
					modifyAttributeSet(sas, tagStyle);
				}
				as = sas;
			}

			styleCache.put(tagPath, as);
		}

		return as;
	}

	/**
	 * A relative font size is added to the inherited size rather than copied: inherited 12 with a
	 * difference of +2 gives 14. The difference is then stripped from the rest, which is added as
	 * is.
	 */
	private void modifyAttributeSet(MutableAttributeSet as, AttributeSet modifyAttributes) {
		SimpleAttributeSet restAttributeSet = new SimpleAttributeSet(modifyAttributes);

		int diffFontSize = EStyleConstants.getDiffFontSize(modifyAttributes);
		if (diffFontSize != 0) {
			int absFontSize = StyleConstants.getFontSize(as) + diffFontSize;
			StyleConstants.setFontSize(as, absFontSize);

			EStyleConstants.removeDiffFontSize(restAttributeSet);
		}

		as.addAttributes(restAttributeSet);
	}

////
    // -- helpers for remove handling tags
////

    /**
     * For internal use. Helper for the range removal,
     * to track the tags to recreate.
     */
    private static class RecreateTagInfo {
        final StructureNode node;
        final boolean isCloseTag;

        public RecreateTagInfo(StructureNode node, boolean isCloseTag) {
            this.node = node;
            this.isCloseTag = isCloseTag;
        }
    }

    /**
     * Pass over the root's children; the root itself has no tag characters to recreate.
     */
    private List<RecreateTagInfo> removeHandlingTagsSub(int rangeStart, int rangeEnd) {
        List<RecreateTagInfo> recreateTagInfoList = new ArrayList<RecreateTagInfo>();

        // top-level range removal. The END position is exclusive.
        for (int i = 0; i < rootNode.getChildCount(); ) {
            // The index only advances when a child stays, since removing one shifts later children
            // down.
            boolean isRemoved = removeHandlingTagsSub(rootNode.getChild(i), recreateTagInfoList, rangeStart, rangeEnd);
            if (!isRemoved) {
                i++;
            }
        }

        return recreateTagInfoList;
    }

    /**
     * Cuts part of node hierarchy. Adds nodes with removed tag if their content
     * is not removed completely. Returns true if current node is removed.
     */
    private boolean removeHandlingTagsSub(
            StructureNode node, List<RecreateTagInfo> recreateTagInfoList,
            int rangeStart, int rangeEnd) {
        int startOffset = node.getStartOffset();
        int endOffset = node.getEndOffset();

        // The open tag is the character at startOffset, the close tag the one at endOffset - 1,
        // and the range end is exclusive. Example: node 2 to 6, range 2 to 4: the open tag at 2 is
        // inside, the close tag at 5 is not, so only the open tag is recreated.
        boolean startInRange = rangeStart <= startOffset && startOffset + 1 <= rangeEnd;

        boolean endInRange = rangeStart <= endOffset - 1 && endOffset <= rangeEnd;
        if (startInRange && endInRange) {
            // entire node, with tags, shall be removed
            node.removeFromParent();
            // A node removed whole, with both tags, needs no recreated tags, and neither do its
            // descendants.
            removeCustomComponentFocusListeners(node);
            return true;
        }

        if (startInRange) {
            // Open tags are listed before the children and close tags after them, so the recreated
            // tags come out nested when inserted in list order.
            RecreateTagInfo rti = new RecreateTagInfo(node, false);
            recreateTagInfoList.add(rti);
        }
        for (int i = 0; i < node.getChildCount(); ) {
            boolean removed = removeHandlingTagsSub(node.getChild(i), recreateTagInfoList, rangeStart, rangeEnd);
            if (!removed) {
                i++;
            }
        }
        if (endInRange) {
            RecreateTagInfo rti = new RecreateTagInfo(node, true);
            recreateTagInfoList.add(rti);
        }
        return false;
    }

    /**
     * Walks the subtree depth-first, telling each element's handler about the removal and
     * detaching the shared focus listener; null is accepted for the case where no content was set
     * yet.
     */
    private void removeCustomComponentFocusListeners(StructureNode nodeOpt) {
        if (nodeOpt == null)
            return;

        StructureNode node = nodeOpt;
        JComponent customComponent = StructuredDocumentUtil.getCustomComponent(node);
        CustomContentHandler customContentHandler = model.getEditDef().getCustomContentHandler(node.getElementName());
        if (customContentHandler != null) {
            customContentHandler.handleNodeRemoved(this, node, customComponent);
        }

        if (customComponent != null) {
            customComponent.removeFocusListener(customComponentFocusListener);
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            removeCustomComponentFocusListeners(node.getChild(i));
        }
    }

	/**
	 * Updates the attributes of the node's range. Children of this node are updated recursively.
	 * @param node the node to update.
	 */
	public void updateStyle(StructureNode node) {
		// When the text content manager does not use tag styles, character attributes are left
		// alone.
		if (!textContentManager.useTagStyles()) {
            return;
        }

		String tagPath = node.getElementNamePath();
		AttributeSet style = getStyleForTagPath(tagPath);

		// Styles only the gaps between children and recurses into each child. Example: content 1
		// to 10 with one child at 3 to 6 sets this style on 1 to 3, restyles the child, then sets
		// 6 to 10.
		int offset = node.getContentStartOffset();
		for (int i = 0; i < node.getChildCount(); i++) {
			StructureNode child = node.getChild(i);

			int childStartOffset = child.getStartOffset();
			if (childStartOffset > offset) {
				// Replacing, not merging, so attributes of an earlier style do not linger.
				setCharacterAttributes(offset, childStartOffset - offset, style, true);
			}

			updateStyle(child);
			offset = child.getEndOffset();
		}

		int endOffset = node.getContentEndOffset();
		if (endOffset > offset) {
			setCharacterAttributes(offset, endOffset - offset, style, true);
		}
	}

	/**
	 * Rebuilds from a snapshot of the current content, keeping open-ended nodes, and restores the
	 * selection; used after option or read-only changes, and does nothing before content exists.
	 */
	private void recreateContent() {
		if (rootNode == null) {
			// no content yet
			return;
		}

		// Store selection range
		ElementContentNode content = StructuredDocumentUtil.getElementContent(this);
		int selStart = -1;
		int selEnd = -1;
		if (textComponent != null) {
			selStart = textComponent.getSelectionStart();
			selEnd = textComponent.getSelectionEnd();
		}

		// Rebuild the content, allowing open-ended nodes
		setContentImpl(content, true);

		// Reset selection range
		if (textComponent != null) {
			if (selStart >= 0 && selEnd >= 0) {
				textComponent.select(selStart, selEnd);
			}
			textComponent.repaint();
		}
	}

	/**
	 * One listener shared by all custom components; it maps the focused component back to its node
	 * through the client property and, when a handler is set, lets it show that node.
	 */
	private FocusListener customComponentFocusListener = new FocusAdapter() {
		@Override
		public void focusGained(FocusEvent e) {
			if (!(e.getSource() instanceof JComponent)) {
				return;
			}
			Object o = ((JComponent) e.getSource()).getClientProperty(STRUCTURE_NODE_CLIENT_PROPERTY);
			if (!(o instanceof StructureNode)) {
				StructureEditor.getLogger().warning("structure node client property not found at custom component");
				return;
			}
			StructureNode node = (StructureNode) o;
			// make sure node is visible in structure view
			if (customComponentFocusHandler != null) {
				customComponentFocusHandler.handleCustomComponentGainedFocus(node);
				if (textComponent instanceof StructureEditPane) {
					((StructureEditPane) textComponent).focusOnSubNote(node);
				}
			}
		}
	};

	@Override
	public Font getFont(AttributeSet attr) {
		// Fixed display font attributes override the character's own font attributes.
		if (fixedDisplayFontAttributes != null) {
			SimpleAttributeSet as = new SimpleAttributeSet(attr);
			as.addAttributes(fixedDisplayFontAttributes);
			attr = as;
		}
		Font font = super.getFont(attr);
		float scale = getScale();
		// The scale multiplies the resolved size: 12 points at scale 1.5 gives 18.
		if (scale != 1f) {
			font = font.deriveFont(font.getSize2D() * scale);
		}
		return font;
	}

	@Override
	public Color getForeground(AttributeSet attr) {
		// Printing and custom icon mode ignore the character's own foreground.
		if (isPrinting) {
            // printing uses plain text color
            return Color.BLACK;
        }
		if (useCustomComponentIcon) {
            return Colors.getForeground();
        }
		return super.getForeground(attr);
	}

	/**
	 * Sets the content document scale and updates the document accordingly
	 * @param scale
	 */
	private void setScale(float scale) {
		// The current scale is read in getFont, so rebuilding is enough here.
		recreateContent();
	}

	private float getScale() {
		// An unset value counts as scale 1.
		Float value = scaleOption.getValue();
		if (value != null) {
			return value;
		}
		return 1;
	}

	public Var<Float> getScaleOption() {
		return scaleOption;
	}

	public BooleanOption getShowSpecialCharactersOption() {
		return showSpecialCharactersOption;
	}

	public BooleanOption getHideTagsOption() {
		return hideTagsOption;
	}

	/**
	 * Fires a change event for the range of the given node.
	 * @param n
	 */
	public void fireNodeChanged(StructureNode n) {
		// The event covers the node with its tags: start 5 and end 9 give length 4.
		fireChangedUpdate(new ContentChangeEvent(n.getStartOffset(), n.getEndOffset() - n.getStartOffset()));

		// The element's handler, if any, is told about the change together with its custom
		// component.
		CustomContentHandler customContentHandler = model.getEditDef().getCustomContentHandler(n.elementName);
		if (customContentHandler != null) {
			customContentHandler.handleNodeAttributesChanged(this, n, StructuredDocumentUtil.getCustomComponent(n));
		}
	}

	private Tag getOpenTag(StructureNode node, int offset) {
		// The open tag is built from the node's current content as read back from this document.
		return tagFactory.getOpenTag(node, node.getElementNamePath(), StructuredDocumentUtil.getElementContent(this, node), readOnly, offset);
	}

	public Position createRightBiasPosition(int offset) {
		return positionManager.createRightBiasPosition(offset);
	}

	@Override
	public synchronized Position createPosition(int offs) {
		// Bad locations become unchecked exceptions, so callers need no try blocks.
		try {
			return super.createPosition(offs);
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
	}

	public void setSpecialCharacterColor(Color c) {
		specialCharacterColor = c;
	}

	public Color getSpecialCharacterColor() {
		return specialCharacterColor;
	}

	@Override
	public String getText(int offset, int length) {
		try {
			return super.getText(offset, length);
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Marks change events fired for node attribute changes so listeners can tell them apart by the
	 * interface.
	 */
	private class ContentChangeEvent extends AbstractDocument.DefaultDocumentEvent implements ContentChangeDocumentEvent {
        public ContentChangeEvent(int offs, int len) {
            super(offs, len, DocumentEvent.EventType.CHANGE);
        }
    }

	/**
	 * Advanced by CycleCounter once per event-dispatch pass in which a view was queued.
	 */
	private int cycleCount;

	private CycleCounter cycleCounter;

	private BreakSpotsResetter breakSpotsResetter;

	/**
	 * Only one resetter is pending at a time; later calls just add their view to it.
	 */
	public void resetBreakSpotsLater(ELabelView view) {
		if (breakSpotsResetter != null) {
			breakSpotsResetter.add(view);
		} else {
			breakSpotsResetter = new BreakSpotsResetter();
			breakSpotsResetter.add(view);
			SwingUtilities.invokeLater(breakSpotsResetter);
		}
	}

	private final class BreakSpotsResetter implements Runnable {

		private int myCount;

		private final Set<ELabelView> views = new HashSet<ELabelView>();

		private boolean resetActive;

		BreakSpotsResetter() {
			// Remembers the cycle it was created in, so add can tell when a later cycle has
			// started.
			myCount = cycleCount;
		}

		@Override
		public void run() {
			// Waits until 2000 ms have passed since the last change: a change 500 ms ago gives a
			// delta of 1500, and the run is retried after that delay.
			int delta = (int) (2000 - (System.currentTimeMillis() - changeTimestamp));
			if (delta > 0) {
				// if last change is little time ago, wait...
				invokeLater(this, delta);
            } else {
				// While the views are reset, add ignores new views, so the set is not changed
				// during the loop.
				resetActive = true;
				for (ELabelView view : views) {
                    // relayout breakpoints
                    view.resetBreakSpots();
                }

				// work done, clean up
				views.clear();
				// Clearing the field lets the next request create and schedule a new resetter.
				breakSpotsResetter = null;
				resetActive = false;
			}
		}

		public void add(ELabelView view) {
			if (!resetActive) {
				// A cycle counter is scheduled once per pass of the event queue.
				if (cycleCounter == null) {
					cycleCounter = new CycleCounter();
					SwingUtilities.invokeLater(cycleCounter);
				}
				// forget elder cycles
				if (myCount != cycleCount) {
                    // Views queued in an older cycle are dropped, so only those from the latest
                    // cycle are reset.
                    views.clear();
                    myCount = cycleCount;
                }
				views.add(view);
			}
		}

		private void invokeLater(final Runnable runnable, int delayMs) {
			// One-shot Swing timer, so the retry runs on the event-dispatch thread.
			Timer timer = new Timer(delayMs, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					runnable.run();
				}
			});
			timer.setRepeats(false);
			timer.start();
		}
	}

	private final class CycleCounter implements Runnable {
		@Override
		public void run() {
			// Clearing the field lets the next add schedule a new counter for the next pass.
			cycleCount++;
			cycleCounter = null;
        }
    }

}
