package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.TextViewRenderer;
import com.evtator.client.support.applet.richtexteditor.footnoteeditor.FootnoteContentHandler;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.TextContent;
import com.evtator.client.support.applet.structureeditor.impl.BaselineIcon;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.Tag;
import com.evtator.client.support.applet.textediting.TextEditingUtil;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.CachedIcon;
import com.evtator.client.support.applet.util.Pair;
import com.evtator.client.support.applet.util.SimpleCacheStore2;
import com.evtator.client.support.applet.util.Value;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.model.corpus.impl.Party;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class RichTextEditorUtil
{
	public static class PreviewInfo
	{
		public final StructuredDocument document;
		public final Icon preview;
		
		public PreviewInfo(StructuredDocument document, Icon preview)
		{
			this.document = document;
			this.preview = preview;
		}
	}
	
	public static class PreviewEngine
	{
		private final RichTextEditorDef editDef;
		private final Locale contentLocale;
		private final ElementTreeNode prefsOpt;
		private final ViewFactory cellPreviewViewFactory;

		private final SimpleCacheStore2<Icon> iconCache;
		
		public PreviewEngine(RichTextEditorDef editDef, Locale contentLocale, ElementTreeNode prefsOpt, float scale)
		{
			this.editDef = editDef;
			this.contentLocale = contentLocale;
			this.prefsOpt = prefsOpt;

			RichTextEditorModel rteModel = new RichTextEditorModel(editDef, false, contentLocale, prefsOpt);
			rteModel.init(new ElementContentNode());
			RichTextEditor editor = new RichTextEditor(rteModel, false);
			cellPreviewViewFactory = editor.getEditPane().getEditorKit().getViewFactory();
			
			// The cache is bounded by count: every icon has amount 1, so at most 500 preview icons
			// are held.
			iconCache = new SimpleCacheStore2<Icon>(500)
			{
				@Override
				protected int amount(Icon cachedObject)
				{
					return 1;
				}
			};
		}
		
		
		public PreviewInfo createPreviewInfo(final ElementContentNode content, final int width, final int pad, float scale)
		{
			RichTextEditorModel rteModel = new RichTextEditorModel(editDef, false, contentLocale, prefsOpt);
			rteModel.init(content);
			final StructuredDocument cellPreviewDocument = rteModel.getStructureModel().getStructuredDocument();
			cellPreviewDocument.setUseCustomComponentIcon(true);
			cellPreviewDocument.getScaleOption().setValue(scale);
			cellPreviewDocument.setContentImpl(content, false);
			
			// The preview is rendered lazily on first use; the rendered icon is added to the
			// shared cache so it can be evicted and rebuilt later.
			CachedIcon preview = new CachedIcon(iconCache, new Value<Icon>()
			{
				@Override
				public Icon get()
				{
					Icon icon = createPreview(cellPreviewDocument, cellPreviewViewFactory, null, width, pad, false).icon;
					iconCache.add(icon);
					return icon;
				}
			});
			return new PreviewInfo(cellPreviewDocument, preview);
		}
		
		public Pair<Rectangle,Rectangle> getRangeBounds(ElementContentNode content, int rangeStart, int rangeEnd, int width, int pad, float scale)
		{
			StructuredDocument document = createDocument(content, scale);
			View view = cellPreviewViewFactory.create(document.getDefaultRootElement());
			// The height is unbounded so the view lays out all lines at the given width; the real
			// height is set from the preferred span below.
			Rectangle2D.Float allocation = new Rectangle2D.Float(0, 0, width-2*pad, Float.MAX_VALUE);
			TextViewRenderer renderer = new TextViewRenderer(cellPreviewViewFactory, view);
			renderer.setSize(allocation.width, allocation.height);

			// The allocation height must be the laid-out height before modelToView, otherwise
			// positions would be computed against Float.MAX_VALUE.
			allocation.height = renderer.getPreferredSpan(View.Y_AXIS) + 2*pad;
			
			try
			{
				Rectangle first = view.modelToView(rangeStart, allocation, Position.Bias.Forward).getBounds();
				Rectangle second = view.modelToView(rangeEnd, allocation, Position.Bias.Forward).getBounds();
				return Pair.create(first, second);
			}
			catch (BadLocationException e)
			{
				throw new RuntimeException(e);
			}
		}
		
		private StructuredDocument createDocument(ElementContentNode content, float scale)
		{
			RichTextEditorModel rteModel = new RichTextEditorModel(editDef, false, contentLocale, prefsOpt);
			rteModel.init(content);
			final StructuredDocument cellPreviewDocument = rteModel.getStructureModel().getStructuredDocument();
			cellPreviewDocument.setUseCustomComponentIcon(true);
			cellPreviewDocument.getScaleOption().setValue(scale);
			cellPreviewDocument.setContentImpl(content, false);
			return cellPreviewDocument;
		}
	}		
	
	/**
	 * Component to wrap Icon so we can have a simple border on top.
	 */
	public static class PreviewComponent extends JComponent
	{
		private final Icon icon;
		private Dimension size;
		
		
		public PreviewComponent(Icon icon)
		{
			this.icon = icon;
			init();
		}
		
		private void init()
		{
			setOpaque(false);
			this.size = new Dimension(icon.getIconWidth(), icon.getIconHeight());
		}
		
		@Override
		public void paint(Graphics g)
		{
			super.paint(g);
			icon.paintIcon(this, g, 0, 0);
			g.setColor(Colors.isDarkLookAndFeel() ? Color.LIGHT_GRAY : Color.DARK_GRAY);
			g.drawRect(0, 0, getWidth(), getHeight());
		}
		
		@Override
		public Dimension getPreferredSize()
		{
			return size;
		}
		
		@Override
		public Dimension getMinimumSize()
		{
			return size;
		}
		
		@Override
		public Dimension getMaximumSize()
		{
			return size;
		}
	}
	
	/** Attribute key */
	private static final Object NEXT_PARAGRAPH_STYLE_KEY = new Object();
	

	/**
	 * @param document
	 * @param rangeStart
	 * @param rangeEnd
	 * @return list of all paragraphs element covered by the given range
	 */
	public static List<Element> getParagraphElements(StructuredDocument document, int rangeStart, int rangeEnd)
	{
		List<Element> result = new ArrayList<Element>();
		// The loop includes rangeEnd, so an empty range (start == end) still yields the one
		// paragraph at that offset. Each step jumps to the paragraph's end offset, which is the
		// start of the next paragraph, so no paragraph is added twice.
		for (int currentOffset = rangeStart; currentOffset <= rangeEnd; /*done below*/)
		{
			Element paragraphElement = document.getParagraphElement(currentOffset);
			result.add(paragraphElement);
			currentOffset = paragraphElement.getEndOffset();
		}
		return result;
	}

	/**
	 * @param document document the element belongs to
	 * @param elem element.
	 * @return the style element, or null if element has no style.
	 */
	public static Style getStyle(StructuredDocument document, Element elem)
	{
		AttributeSet as = elem.getAttributes();
		return Style.getStyle(as);
	}

	/**
	 * @param document document the element belongs to
	 * @param elem element.
	 * @param defaultStyle default style to be used if no style can be determined
	 * @return the style element, or defaultStyle if element has no style.
	 */
	public static Style getStyle(StructuredDocument document, Element elem, Style defaultStyle)
	{
		Style s = getStyle(document, elem);
		if (s == null)
			return defaultStyle;
		else
			return s;
	}
	
	
	/**
	 * Sets the given paragraph style for the given paragraph in a structured document
	 * @param document
	 * @param paragraphElement
	 * @param paragraphStyle
	 */
	public static void setParagraphStyle(StructuredDocument document, Element paragraphElement,
			Style paragraphStyle)
	{
		int startOffset = paragraphElement.getStartOffset();
		// Paragraph terminator is a real character, cut off here.
		int endOffset = paragraphElement.getEndOffset();
		// The length is end-start-1 so the paragraph terminator is not restyled; the final true
		// replaces the existing paragraph attributes instead of merging into them.
		document.setParagraphAttributes(startOffset, endOffset-startOffset-1, paragraphStyle, true);
	}
	
	
	/**
	 * Sets the paragraph style for the paragraph that covers the given offset.
	 * @param document document to update
	 * @param offset character offset in that paragraph
	 * @param paragraphStyle style to set
	 */
	public static void setParagraphStyle(StructuredDocument document, int offset, Style paragraphStyle)
	{
		Element paragraphElement = document.getParagraphElement(offset);
		setParagraphStyle(document, paragraphElement, paragraphStyle);
	}

	/** @return debug info */
	public static String showAttributes(AttributeSet as)
	{
		StringBuilder sb = new StringBuilder();
		Set<Object> nameSet = getAttributeNameSet(as);
		for (Object name : nameSet)
		{
			// Names are collected from the whole resolve-parent chain, but each value is looked up
			// through the set itself, so a resolved value is shown.
			sb.append(name +":" + as.getAttribute(name) + " ");
		}
		return sb.toString();
	}

	/**
	 * @return attribute names of this attribute set
	 */
	private static Set<Object> getAttributeNameSet(AttributeSet as)
	{
		Set<Object> nameSet = new HashSet<Object>();
		if (as.getResolveParent() != null)
		{
			nameSet.addAll(getAttributeNameSet(as.getResolveParent()));
		}
		Enumeration<?> names = as.getAttributeNames();
		while (names.hasMoreElements())
		{
			nameSet.add(names.nextElement());
		}
		return nameSet;
	}
	
	/**
	 * @param document document
	 * @param rangeStart start offset
	 * @param rangeEnd end offset
	 * @param defaultStyle default style (to be used if none is set)
	 * @return the unique paragraph style in the given range, or null if
	 *   there is not exactly one paragraph style.
	 */
	public static Style getParagraphStyle(StructuredDocument document, int rangeStart, int rangeEnd, Style defaultStyle)
	{
		List<Element> paragraphElements = RichTextEditorUtil.getParagraphElements(document, rangeStart, rangeEnd);
		if (paragraphElements.size() == 0)
			return null;

		Style style = RichTextEditorUtil.getStyle(document, paragraphElements.get(0));
		if (style == null)
			style = defaultStyle;
		
		for (int i = 1; i < paragraphElements.size(); i++)
		{
			Style style2 = RichTextEditorUtil.getStyle(document, paragraphElements.get(i));
			if (style2 == null)
				style2 = defaultStyle;
			// Styles are compared by identity, so two equal but distinct Style objects count as
			// different and give null.
			if (style2 != style)
				return null;
		}
	
		return style;
	}
	
	/**
	 * @param document document
	 * @param rangeStart start offset
	 * @param rangeEnd end offset
	 * @return the unique logical character style in the given range, or null if
	 * there is not exactly one character style.
	 */
	public static Style getCharacterStyle(StructuredDocument document, int rangeStart, int rangeEnd)
	{
		List<Element> paragraphElements = RichTextEditorUtil.getParagraphElements(document, rangeStart, rangeEnd);
		
		Style style = null;
		
		for (int i = 0; i < paragraphElements.size(); i++)
		{
			Element paragraphElement = paragraphElements.get(i);
		
			for (int j = 0; j < paragraphElement.getElementCount(); j++)
			{
				Element characterElement = paragraphElement.getElement(j);
				
				if (Tag.isTag(characterElement.getAttributes()))
					// ignore
					continue;
				
				// check if this element is in the range.
				if (characterElement.getStartOffset() < rangeEnd &&
						characterElement.getEndOffset() > rangeStart)
				{
					// yes
					Style characterElementStyle = RichTextEditorUtil.getStyle(document, characterElement);
					if (characterElementStyle != null)
					{
						// get logical style
						characterElementStyle = characterElementStyle.getLogicalStyle();
						
						if (style == null)
							style = characterElementStyle;
						else if (characterElementStyle != style)
							// different characters styles
							return null;
					}
				}
				// else: not in range
			}
		}
		// null here is possible if there is no character at all.
		return style;
	}
	

	/**
	 * @param document document
	 * @param offset insert offset
	 * @param defaultStyle default style (to be used if none is set)
	 * @return the logical character style for inserting text at the <code>offset</code>. 
	 * Inside a paragraph the character before the offset (<code>offset-1</code>) is used,
	 * at paragraph start the character at <code>offset</code>. If that character has no style,
	 * the preceding offsets are searched.
	 * The defaultStyle is used, if no logical style can be determined.
	 */
	public static Style getLogicalCharacterStyleAtOffset(StructuredDocument document,
			int offset, Style defaultStyle)
	{
		// At offset 0 there is no preceding character, so the character at the offset itself is
		// used and no recursion is possible.
		if (offset == 0)
		{
			Element characterElement = document.getCharacterElement(offset);
			Style style = RichTextEditorUtil.getStyle(document, characterElement);
			if (style == null)
				return defaultStyle;

			style = style.getLogicalStyle();
			if (style == null)
				return defaultStyle;
			
			return style;
		}
		Element pElement = document.getParagraphElement(offset);
		boolean isParagraphStart = offset == pElement.getStartOffset();
		int offset2;
		// Inside a paragraph the style of the preceding character is inherited; at a paragraph
		// start the preceding character belongs to the previous paragraph, so the character at the
		// offset is used instead.
		if (isParagraphStart)
			offset2 = offset;
		else
			offset2 = offset-1;
		Style style = RichTextEditorUtil.getStyle(document, document.getCharacterElement(offset2));
		if (style != null)
		{
			style = style.getLogicalStyle();
			if (style == null)
				style = defaultStyle;
			return style;
		}
		else
		{
			// char element above
			return getLogicalCharacterStyleAtOffset(document, offset-1, defaultStyle);
		}
	}

	/**
	 * Sets the given next (allowed) paragraph style to work as next paragraph style in an editor
	 * @param attributes
	 * @param nextParagraphStyleKey
	 */
	public static void setNextParagraphStyle(MutableAttributeSet attributes, String nextParagraphStyleKey)
	{
		attributes.addAttribute(NEXT_PARAGRAPH_STYLE_KEY, nextParagraphStyleKey);
	}

	/**
	 * Returns next paragraph style for the given current paragraph style
	 * @param editorDef
	 * @param currentParagraphStyle
	 * @return the next paragrpah style, or null.
	 */
	public static Style getNextParagraphStyle(RichTextEditorDef editorDef,  Style currentParagraphStyle)
	{
		// The next-style key is stored as a plain attribute by setNextParagraphStyle; anything
		// other than a String means no next style is configured.
		Object nextParagraphStyleKey = currentParagraphStyle.getAttribute(NEXT_PARAGRAPH_STYLE_KEY);
		String currentParagraphStyleKey = currentParagraphStyle.getBaseStyle().getKey();
		if (!(nextParagraphStyleKey instanceof String))
			return null;
		
		String nextParagraphStyleKeyString = (String)nextParagraphStyleKey;
		// A next style equal to the current base style means "keep the current style", which is
		// reported as null just like a missing configuration.
		if (nextParagraphStyleKeyString.equals(currentParagraphStyleKey))
			return null;
		
		// search for fitting style in editor def
		Style[] paragraphStyles = editorDef.getParagraphStyles();
		for (Style paragraphStyle : paragraphStyles)
		{
			if (nextParagraphStyleKeyString.equals(paragraphStyle.getKey()))
				return paragraphStyle;
		}
		
		return null;
	}
	
	public static ElementTreeNode createTextVariableConfigNode(RichTextEditorDef.TextVariableDef d)
	{
		Map<String,String> attributes = new HashMap<String, String>();
		attributes.put("Name", d.name);
		attributes.put("Self", d.key);
		return ElementTreeNode.createBranchNode("TextVariableInstance", attributes);
	}
	
	public static void addTextVariable(ElementContentNode content, Style paragraphStyle, Style characterStyle, ElementTreeNode configNode)
	{
		String name = configNode.getAttr("Name");
		if (name == null)
		{
			throw new IllegalStateException("Missing attribute 'Name'");
		}
		Color iconColor = Colors.getLookAndFeelForegroundColor(Color.BLUE);
		AtomicElementCharacterStyle style = AtomicElementCharacterStyle.create(configNode, 
				characterStyle, new SmallTextIcon("<"+name+">", iconColor, false, CSSwingUtilities.getSmallSystemFont()));
		content.append(new RichTextContent(paragraphStyle, style , "-"));
	}
	
	/**
	 * Creates icon for the given document and its background color.
	 * @param document document to create the icon for
	 * @param viewFactory view factory used to create the views of the document
	 * @param bgColorOpt background color (or null)
	 * @param width width of the icon, the text spreads in this width minus the padding
	 * @param pad padding to use for borders
	 * @param useActualWidthForSingleLine use the actual text width for single line content
	 */
	public static CreatePreviewResult createPreview(StructuredDocument document, ViewFactory viewFactory, 
			Color bgColorOpt, int width, final int pad, boolean useActualWidthForSingleLine)
	{
		View view = viewFactory.create(document.getDefaultRootElement());
		// Text is laid out within the width minus padding on both sides; for example width 200 and
		// pad 4 give a text width of 192.
		final Rectangle2D.Float allocation = new Rectangle2D.Float(0, 0, width-2*pad, Float.MAX_VALUE);
		final TextViewRenderer renderer = new TextViewRenderer(viewFactory, view);
		renderer.setBackgroundColorOpt(bgColorOpt);
		renderer.setSize(allocation.width, allocation.height);
		if (document.getController().getChangeTrackingHandler() != null)
		{
			document.getController().getChangeTrackingHandler().installTextViewRendererHighlighters(renderer, allocation);
		}

		allocation.height = renderer.getPreferredSpan(View.Y_AXIS) + 2*pad;
		
		boolean isSingleLine = TextEditingUtil.isSingleLine(renderer);
		// For a single line the icon shrinks to the actual text width plus padding instead of the
		// requested width.
		if (useActualWidthForSingleLine && isSingleLine)
			width = TextEditingUtil.getActualWidth(renderer) + 2*pad;
		final int fWidth = width;
		final float baselineOffset;
		if (isSingleLine)
			baselineOffset = TextEditingUtil.getBaselineOffset(renderer);
		else
			baselineOffset = -1;
		
		return new CreatePreviewResult(new BaselineIcon()
		{
			@Override
			public int getIconWidth()
			{
				return fWidth;
			}

			@Override
			public int getIconHeight()
			{
				// One extra pixel is added and the result is at least 1, so empty content still
				// gives a non-empty icon.
				return Math.max(1, Math.round(allocation.height+1));
			}

			@Override
			public float getBaseLineOffset()
			{
				return baselineOffset;
			}

			@Override
			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				// Painting uses a clipped copy of the graphics, shifted by the padding, and
				// disposes it so the caller's context is unchanged.
				g = g.create(x, y, getIconWidth(), getIconHeight());
				AppletUtil.setDesktopRenderingHints(g);
				g.translate(pad, pad);
				renderer.paint(g, allocation);
				g.dispose();
			}
		}, isSingleLine);
	}
	
	public static class CreatePreviewResult
	{
		/** created icon */
		public final BaselineIcon icon;
		public final boolean isSingleLine;
		
		public CreatePreviewResult(BaselineIcon icon, boolean isSingleLine)
		{
			this.icon = icon;
			this.isSingleLine = isSingleLine;
		}
	};
	

	/**
	 * @param node ElementTreeNode, either element or PI
	 * @param characterStyle
	 * @return new CharacterStyleRun with create AtomicElementCharacterStyle for node and the 'useFrame' flag true.
	 */
	public static CharacterStyleRun createAtomicElementStyleRun(ElementTreeNode node, Style characterStyle)
	{
		return createAtomicElementStyleRun(node, characterStyle, true);
	}
	
	/**
	 * @param node ElementTreeNode, either element or PI
	 * @param characterStyle
	 * @param useFrame
	 * @return new CharacterStyleRun with an AtomicElementCharacterStyle for node
	 */
	public static CharacterStyleRun createAtomicElementStyleRun(ElementTreeNode node, Style characterStyle, boolean useFrame)
	{
		if (characterStyle == null)
			throw new IllegalArgumentException("character style must be defined");
		
		AtomicElementInfo info = getAtomicElementInfo(node);
		Color iconColor = Colors.getLookAndFeelForegroundColor(Color.BLUE);
		Icon icon = new SmallTextIcon(info.displayName, iconColor, useFrame, CSSwingUtilities.getSmallSystemFont());
		AtomicElementCharacterStyle style = AtomicElementCharacterStyle.create(node.copySubtree(), 
				characterStyle, icon);
		// Each atomic element occupies exactly one character in the text: a newline for break-like
		// specials, otherwise a dash.
		return new CharacterStyleRun(info.useNewline ? "\n" : "-", style);
	}
	
	private static AtomicElementInfo getAtomicElementInfo(ElementTreeNode node)
	{
		if (node.isElementNode())
		{
			String name = node.getAttr("Name");
			// Both "Name" and "name" are accepted; "Name" wins when both are present.
			if (name == null)
				name = node.getAttr("name");
			if (name != null)
			{
				if ("Special".equals(node.elementName))
				{
					// Names ending in "Break" become line breaks except discretionary ones, which
					// stay inline.
					boolean useNewLine = name.endsWith("Break") && !name.startsWith("Discretionary");
					return new AtomicElementInfo(name, useNewLine);
				}
				else
					return new AtomicElementInfo(node.elementName +": "+ name, false);
			}
			else
				return new AtomicElementInfo(node.elementName, false);
		}
		else if (node.isProcessingInstructionNode())
		{
			if ("ACE".equalsIgnoreCase(node.piInfo.target))
			{
				String code = node.piInfo.data.trim();
				if ("3".equals(code))
					return new AtomicElementInfo("EndNestedFormat", false);
				else if ("7".equals(code))
					return new AtomicElementInfo("IndentToHere", false);
				else if ("8".equals(code))
					return new AtomicElementInfo("RightIndentTab", false);
				else if ("18".equals(code))
					return new AtomicElementInfo("CurrentPageNumber", false);
				else if ("19".equals(code))
					return new AtomicElementInfo("SectionMark", false);
				else if (FootnoteContentHandler.NUMBER_PROCESSING_INSTR.data.equals(code))
					return new AtomicElementInfo(FootnoteContentHandler.NUMBER_PROCESSING_INSTR.displayName, false);
			}
			// Unknown processing instructions, and ACE codes not listed above, show their raw
			// target and data.
			return new AtomicElementInfo(node.piInfo.target +" "+ node.piInfo.data, false);
		}
		else
			return new AtomicElementInfo("?", false);
	}
	
	
	/**
	 * Helper class for RichTextEditorUtil.getAtomicElementInfo().
	 */
	private static class AtomicElementInfo
	{
		/** display name */
		public final String displayName;
		/** use new line for icon */
		public final boolean useNewline;

		
		public AtomicElementInfo(String displayName, boolean useNewline)
		{
			this.displayName = displayName;
			this.useNewline = useNewline;
		}
		
	}
	
	
	/**
	 * Creates a generic outline shape.
	 * @param xOffset x offset for transformation
	 * @param yOffset y offset for transformation
	 * @param width width of the area this outline wraps
	 * @param r1 start rectangle
	 * @param r2 end rectangle
	 * @return outline shape
	 */
	public static Shape createSegmentOutline(int xOffset, int yOffset, int width, Rectangle r1, Rectangle r2)
	{
		
		TranslatedGeneralPath outline = new TranslatedGeneralPath(xOffset, yOffset);
		int x1 = r1.x;
		int x2 = r2.x;
		int y1 = r1.y;
		int y2 = r1.y + r1.height;
		int y3 = r2.y;
		int y4 = r2.y + r2.height;
		// If the end rectangle starts near the left edge (x below 4), the range ends at a line
		// start, so the outline is extended to the full width and the end row is taken as the line
		// above: y3 moves up by one line height but never above y2+1, and y4 becomes the old y3.
		if (x2 < 4)
		{
			x2 = width;
			int tmp = y3;
			y3 = Math.max(y3-r2.height, y2+1);
			y4 = tmp;
		}
		// When the end row lies below the start row, the outline is an eight-point polygon: from
		// the start x to the right edge, down to the end row, back to the left edge and up to the
		// start row. Otherwise both ends share a row and a simple rectangle from x1 to x2
		// suffices.
		if (y3 >= y2)
		{
			outline.moveTo(x1, y1);
			outline.lineTo(width, y1);
			outline.lineTo(width, y3);
			outline.lineTo(x2, y3);
			outline.lineTo(x2, y4);
			// The left edge is drawn at x=1 instead of 0 so the stroke stays inside the visible
			// area.
			outline.lineTo(1, y4);
			outline.lineTo(1, y2);
			outline.lineTo(x1, y2);
			outline.lineTo(x1, y1);
		}
		else
		{
			outline.moveTo(x1, y1);
			outline.lineTo(x2, y1);
			outline.lineTo(x2, y4);
			outline.lineTo(x1, y4);
			outline.closePath();
		}
		return outline.getPath();
	}	

	/**
	 * Wrapper around a {@link GeneralPath}, it translates (offset) for all given coordinates.
	 */
	private static class TranslatedGeneralPath
	{
		final int xOffset;
		final int yOffset;
		GeneralPath path;
		
		public TranslatedGeneralPath(int xOffset, int yOffset)
		{
			this.xOffset = xOffset;
			this.yOffset = yOffset;
			this.path = new GeneralPath();
		}
		
		public void moveTo(int x, int y)
		{
			path.moveTo(x + xOffset, y + yOffset);
		}

		public void lineTo(int x, int y)
		{
			path.lineTo(x + xOffset, y + yOffset);
		}

		public void closePath()
		{
			path.closePath();
		}
		
		public GeneralPath getPath()
		{
			return path;
		}
	}

	/**
	 * Copies a part of a RichTextContent to a separated object.
	 * @param content
	 * @param rangeStart
	 * @param rangeEnd range [rangeStart, rangeEnd[
	 * @return the partial copy of RichTextContent
	 */
	public static RichTextContent copy(RichTextContent content, int rangeStart, int rangeEnd)
	{
		int pStart = 0;
		List<Paragraph> newParagraphList = new ArrayList<Paragraph>();
		for (int i = 0; i < content.paragraphs.length; i++)
		{
			// Paragraph length counts only run text; a paragraph terminator is not counted in
			// these offsets.
			int pEnd = pStart + paragraphLength(content.paragraphs[i]);
			// Only paragraphs overlapping the half-open range are copied; offsets passed down are
			// relative to the paragraph start and may be negative or exceed its length, which the
			// helpers clip.
			if (rangeStart < pEnd && pStart < rangeEnd)
			{
				Paragraph newParagraph = copy(content.paragraphs[i], rangeStart-pStart, rangeEnd-pStart);
				newParagraphList.add(newParagraph);
				pStart = pEnd;
			}
			else // before or after the given range
				pStart = pEnd;
		}
		Paragraph[] newParagraphs = new Paragraph[newParagraphList.size()];
		newParagraphs = newParagraphList.toArray(newParagraphs);
		RichTextContent newRichTextContent = new RichTextContent(content.defaultParagraphStyleOpt, newParagraphs);
		return newRichTextContent;
	}

	/**
	 * @return display name of user that is logged in (or null if it cannot be determined.
	 */
	public static String getCurrentUserName()
	{
		ApplicationSession session = ApplicationSession.getSession();
		if (session == null)
			return null;
		Party party = session.getParty();
		if (party == null)
			return null;
		return party.getDisplayName(session.getLocale());
	}
	
	/**
	 * Copies a part of a Paragraph to a separated object.
	 * @param content
	 * @param rangeStart
	 * @param rangeEnd range [rangeStart, rangeEnd[
	 * @return the partial copy of Paragraph
	 */
	private static Paragraph copy(Paragraph content, int rangeStart, int rangeEnd)
	{
		int cStart = 0;
		// A range starting before this paragraph is clipped to its start; runs not overlapping the
		// range are dropped entirely.
		rangeStart = Math.max(0, rangeStart);
		List<CharacterStyleRun> newCharacterStyleRunList = new ArrayList<CharacterStyleRun>();
		for (int i = 0; i < content.characterStyleRuns.length; i++)
		{
			int cEnd = cStart + content.characterStyleRuns[i].text.length();
			if (rangeStart < cEnd && cStart < rangeEnd)
			{
				String text = copy(content.characterStyleRuns[i].text, rangeStart-cStart, rangeEnd-cStart);
				Style style = content.characterStyleRuns[i].characterStyle;
				CharacterStyleRun newStyleRun = new CharacterStyleRun(text, style);
				newCharacterStyleRunList.add(newStyleRun);
				cStart = cEnd;
			}
			else // before or after the given range
				cStart = cEnd;
		}
		CharacterStyleRun[] newStyleRuns = new CharacterStyleRun[newCharacterStyleRunList.size()];
		newStyleRuns = newCharacterStyleRunList.toArray(newStyleRuns);
		Paragraph newParagraph = new Paragraph(content.paragraphStyle, newStyleRuns);
		return newParagraph;
	}

	/**
	 * Substring helper that clips the range to the bounds of the text.
	 * @param text
	 * @param rangeStart
	 * @param rangeEnd
	 * @return part of String within the clipped range
	 */
	private static String copy(String text, int rangeStart, int rangeEnd)
	{
		// Clipping both ends keeps substring in bounds when the range spans beyond this run.
		rangeStart = Math.max(0, rangeStart);
		rangeEnd = Math.min(rangeEnd, text.length());
		return text.substring(rangeStart, rangeEnd);
	}

	private static int paragraphLength(Paragraph p)
	{
		int l = 0;
		for (CharacterStyleRun csr : p.characterStyleRuns)
		{
			l += csr.text.length();
		}
		return l;
	}

	public static RichTextContent emptyRichTextContent(Style defaultParagraphStyle)
	{
		return new RichTextContent(defaultParagraphStyle, new Paragraph[0]);
	}
	
	/**
	 * Concenates two RichTextContent
	 * @param content1
	 * @param content2
	 * @return concenated RichTextContent from both
	 */
	public static RichTextContent append(RichTextContent content1, RichTextContent content2)
	{
		List<Paragraph> newParagraphList = new ArrayList<Paragraph>();
		for (Paragraph p : content1.paragraphs)
			newParagraphList.add(p);
		
		for (Paragraph p : content2.paragraphs)
			newParagraphList.add(p);

		// The result keeps the default paragraph style of content1; that of content2 is dropped.
		return new RichTextContent(content1.defaultParagraphStyleOpt, newParagraphList.toArray(new Paragraph[newParagraphList.size()]));
	}

	/**
	 * Returns Paragraph and CharacterStyle of RteContent in position pos. 
	 * @param content
	 * @param pos position
	 * @return pair of Paragraph and CharacterStyle in position pos, a pair of null values if pos is out of range.
	 */
	public static Pair<Style, Style> getParagraphStyleAndCharacterStyleAt(RichTextContent content, int pos)
	{
		int pos2 = 0;
		 
		for (Paragraph p : content.paragraphs)
		{
			for (CharacterStyleRun c : p.characterStyleRuns)
			{
				// Positions are counted over run text only, without paragraph separators; a
				// position past the last character gives a pair of nulls.
				if (pos >= pos2 && (pos < (pos2+c.text.length())))
					return new Pair<Style, Style>(p.paragraphStyle, c.characterStyle);
				else
					pos2 += c.text.length();
			}
		}
		
		return new Pair<Style, Style>(null, null);
	}

	/**
	 * Creates a placeholder for autotranslation
	 * @param autoTranslatedContent
	 * @return ElementContentNode as @placeholder to use in ElementContentAutoTranslatedContent
	 */
	public static ElementContentNode createPlaceholder(int id, ElementContentNode autoTranslatedContent)
	{
      ElementContentNode result = new ElementContentNode("$placeholder$");
      result.getAttributes().put("index", ""+id);
      if (autoTranslatedContent.isTextContentNode())
      {
      	// The placeholder keeps the text content's styling but its text becomes a single dash, so
      	// it occupies one character.
      	result.append(autoTranslatedContent.getTextContent().replaceText("-"));
      }
      else
      {
      	result.append(new PlainTextContent("-"));
      }
		return result;
	}

	/**
	 * @return style of first paragraph in given content node, or null
	 */
	public static Style getInitialParagraphStyle(ElementContentNode content)
	{
		// Only the first child is examined; if it is not rich text, null is returned even when
		// later children are.
		if (content.getChildren().size() == 0)
			return null;
		ElementContentNode child = content.getChildren().get(0);
		if (child.isTextContentNode())
		{
			TextContent textContent = child.getTextContent();
			if (textContent instanceof RichTextContent)
			{
				RichTextContent richTextContent = (RichTextContent)textContent;
				Pair<Style, Style> styles = getParagraphStyleAndCharacterStyleAt(richTextContent, 0);
				return styles.first;
			}
			else
				return null;
		}
		else
			return null;
	}

}
