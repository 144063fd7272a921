package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.pictureeditor.Handle;
import com.evtator.client.support.pictureeditor.ScalableComponent;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.preview.CachedPreviewImage;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLContentChangeListener;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.util.Slice;
import com.evtator.client.uisupport.xmleditor2.widgets.util.Slice.SLICE_TYPE;
import com.evtator.client.uisupport.xmleditor2.widgets.util.SliceToolCreateSliceDialog;
import com.evtator.client.uisupport.xmleditor2.widgets.util.SliceTreeWalkerUtil;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.DetailException;
import com.evtator.support.util.GraphicsUtil;
import com.evtator.support.util.LocalizableMessage;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.DXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

@SuppressWarnings("serial")
public class SliceToolWidget extends XMLWidget implements XMLContentChangeListener
{


	private Window ownerWindow = null;
	private int widgetWidth = -1;
	private int widgetHeight = -1;
	private int scaledImageWidth = -1;
	private int scaledImageHeight = -1;
	private int originalImageWidthPixel = -1;
	private int originalImageHeightPixel = -1;

	private XMLEditorExprEvaluator.ExprWrapper labelExpression = null;
	private String metadataDialogKey = "";
	private String url;
	private SlicedImageComponent imageComponent;
	public boolean mouseDragging;
	public SliceToolLabelFactory sliceToolLabelFactoryInstance = null;

	public ExprEvaluator evaluator = new ExprEvaluator();
	private SliceTreeWalkerUtil sliceTreeWalker = new SliceTreeWalkerUtil();

	private final int MINIMUM_SLICE_SIZE_PX = 5;
	private static final String SLICE_TOOL_FEATURE_KEY = "evtator:slice-tool.slice";


	public SliceToolWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel theModel)
	{
		super("slice-tool", widgetXml, xmlEditor, dialogPart, theModel, false);
		xmlEditor.addXMLContentChangeListener(this);
		this.ownerWindow = xmlEditor.getWindow();
		this.widgetWidth = widgetXml.getAttrInt("width", -1);
		this.widgetHeight = widgetXml.getAttrInt("height", -1);
		this.originalImageWidthPixel = widgetXml.getAttrInt("image-width-pixel", -1);
		this.originalImageHeightPixel = widgetXml.getAttrInt("image-height-pixel", -1);
		// The label expression is mandatory; without a parsed expression wrapper the widget
		// refuses to build.
		Object labelObject = widgetXml.getObject("@label-expression");
		if (labelObject instanceof XMLEditorExprEvaluator.ExprWrapper)
		{
			this.labelExpression = (XMLEditorExprEvaluator.ExprWrapper)labelObject;
			this.labelExpression.setEvaluator(this.evaluator);
			this.sliceToolLabelFactoryInstance = new SliceToolLabelFactory(xmlEditor, this.labelExpression);
			this.metadataDialogKey = widgetXml.get("@metadata-dialog-key", "");
		}
		else
		{
			throw new DetailException(new LocalizableMessage(this.getClass(), "Label expression in widget XML is not valid: " +
					this.labelExpression, new Object[] {}));
		}

	}


	@Override
	public void destroy(boolean removeFromTree)
	{
		// The images are flushed before the parent teardown to release their pixel memory.
		if (this.imageComponent != null)
		{
			this.imageComponent.destroy();
			this.imageComponent = null;
		}

		super.destroy(removeFromTree);
	}


	@Override
	protected void updateContent(boolean force)
	{
		if (this.imageComponent == null)
			return;
		this.imageComponent.updateImageSlicesAndHandles();
	}


	@Override
	protected void createComponents()
	{
		// In headless mode no component, image or slice model is created, so imageComponent stays
		// null and updateContent and destroy do nothing.
		if (xmlEditor.isHeadless())
			return;

		initSource();
		this.component = new TransparentPanel(new BorderLayout());
		SliceModel sliceModel = new SliceModel();
		sliceModel.setTreeWalker(this.sliceTreeWalker);
		this.imageComponent = new SlicedImageComponent(sliceModel);

		this.component.add(this.imageComponent, BorderLayout.CENTER);

		// The widget listens for changes on the four source pixel slots so external edits to the
		// slice coordinates reach this widget.
		model.registerAsCXmlEventListener(WidgetModel.getSourceKeyAndSlot(widgetXml, "source-x-pixel", null, null, null));
		model.registerAsCXmlEventListener(WidgetModel.getSourceKeyAndSlot(widgetXml, "source-y-pixel", null, null, null));
		model.registerAsCXmlEventListener(WidgetModel.getSourceKeyAndSlot(widgetXml, "source-width-pixel", null, null, null));
		model.registerAsCXmlEventListener(WidgetModel.getSourceKeyAndSlot(widgetXml, "source-height-pixel", null, null, null));

		applyStyles(this.component);

	}


	private void initSource()
	{
		this.url = XMLEditor.evalString(this.widgetXml.getAttrObject("image-url"), null);
		if (this.url != null)
		{
			// A URL is treated as relative, and the session's URL prefix is prepended, when it has
			// no colon or the first slash comes before the first colon, so "a/b:c" counts as
			// relative.
			int colonIndex = this.url.indexOf(':');
			int slashIndex = this.url.indexOf('/');
			if (colonIndex == -1 || (slashIndex != -1 && colonIndex > slashIndex))
			{
				this.url = ApplicationSession.getSession().getEvtatorUrlPrefix() + this.url;
			}
		}
	}

	/**
	 * Controller.
	 * The component in which the slices are displayed.
	 * Works closely with SliceModel. Updates and callbacks for the SliceModel should be done here,
	 * for example, there are calls to saveSliceDetailsToXml() here too.
	 */
	@SuppressWarnings("unused")
	private class SlicedImageComponent extends JComponent implements KeyListener, Observer,
		ScalableComponent
	{
		protected int MARGIN = 2;
		protected Image previewImage;
		protected Dimension size;
		private SliceModel sliceModel;
		private List<SliceToolHandle> sliceHandles = new ArrayList<SliceToolHandle>();
		private List<SliceToolLabel> sliceLabels = new ArrayList<SliceToolLabel>();

		private static final int HANDLE_SIZE = 6;
		private final Color SLICE_LINE_COLOR = Color.CYAN;
		private final Color LABEL_FOREGROUND_COLOR = Color.BLACK;
		private final Color LABEL_BACKGROUND_COLOR = Color.WHITE;
		private final Color HANDLE_FILL_COLOR = Color.WHITE;
		private final Color HANDLE_FRAME_COLOR = Color.BLACK;

		protected float previewScale;
		protected Image scaledPreviewImage;

		public SlicedImageComponent(SliceModel model)
		{
			CachedPreviewImage cachedImage = new CachedPreviewImage(this, url);
			this.previewImage = cachedImage.loadSync();
			cachedImage.clear();
			cachedImage = null;
			if (this.previewImage == null)
				throw new MessageException(" slice tool widget: the loading of image for url= " + url +
						"has failed.", new Object[] {});
			this.sliceModel = model;
			// The margin is forced to 0, so screen and preview coordinates differ only by
			// previewScale, which is 1.0.
			this.MARGIN = 0;
			//some sanity checks...
			if (originalImageWidthPixel <= 0)
			{
				logger.warning("the attribut image-width-pixel in slice tool widget xml has invalid value:" +
						originalImageWidthPixel);
				originalImageWidthPixel = previewImage.getWidth(null);
			}
			if (originalImageHeightPixel <= 0)
			{
				logger.warning("the attribut image-height-pixel in slice tool widget xml has invalid value:" +
						originalImageHeightPixel);
				originalImageHeightPixel = previewImage.getHeight(null);
			}


			//scale the image to fit the widget
			double scaleFactor = getSmallestScaleFactor(widgetWidth, widgetHeight);
			scaledImageWidth = (int)Math.round(originalImageWidthPixel * scaleFactor);
			scaledImageHeight = (int)Math.round(originalImageHeightPixel * scaleFactor);


			this.size = new Dimension(scaledImageWidth, scaledImageHeight);
			// The slice tree is read after the scaled size is set, since loading scales stored
			// coordinates to scaledImageWidth and scaledImageHeight.
			this.sliceModel.getSliceDetailsFromXml();

			this.setScale(1.0f);
			SliceToolWidgetMouseListener mouseListener =
				new SliceToolWidgetMouseListener(this, false, false);
			this.addMouseListener(mouseListener);
			this.addMouseMotionListener(mouseListener);
			this.addKeyListener(this);
			this.setFocusable(true);
			this.sliceModel.addObserver(this);
		}


		/**
		 * There is something necessary to show on screen
		 */
		@Override
		public void update(Observable o, Object arg)
		{
			updateImageSlicesAndHandles();
		}


		@Override
		public void setScale(float scale)
		{
			this.previewScale = scale;
			//since the source image is already scaled to match the widget size
			//we do not need to scale it.
			updateComponentSize();

			BufferedImage img = new BufferedImage(scaledImageWidth, scaledImageHeight,
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = img.createGraphics();
			g2.drawImage(this.previewImage, 0, 0, scaledImageWidth, scaledImageHeight, null);
			this.scaledPreviewImage = img;
			revalidate();
			repaint();
		}


		@Override
		protected void paintComponent(Graphics g)
		{
			paintPreview(g);
			drawSlicesAndHandles(g);
		}


		/**
		 * Draw the source under any overlay
		 *
		 * @param g
		 */
		protected void paintPreview(Graphics g)
		{
			g.drawImage(this.scaledPreviewImage, MARGIN, MARGIN, null);
		}


		/**
		 * Starting point for recursively drawing the tree.
		 *
		 * @param g
		 */
		private void drawSlicesAndHandles(Graphics g)
		{
			//if we update an exixsting tree (saved in model) we should reset the display
			this.sliceHandles.clear();
			this.sliceLabels.clear();
			Slice root = this.sliceModel.getRootSlice();
			Color color = g.getColor();
			g.setColor(this.SLICE_LINE_COLOR);
			drawOneSlice(g, root);
			g.setColor(color);
			for (SliceToolHandle handle : this.sliceHandles)
			{
				paintHandle(g, handle);
			}
			for (SliceToolLabel label : this.sliceLabels)
			{
				paintLabel(g, label);
			}

		}


		/**
		 * The method for drawing various things like the actual slice lines, the labels, and the handles.
		 * Is called recursively to draw an explored tree.
		 * TODO the calculation of label itself should be relocated somewhere else.
		 *
		 * @param g
		 * @param slice
		 */
		private void drawOneSlice(Graphics g, Slice slice)
		{
			if (g == null || slice == null)
				return;

			int x = slice.getX();
			int y = slice.getY();
			int width = slice.getWidth();
			int height = slice.getHeight();

			//if this slice now has children let's recursively draw those children
			//after drawing the handles of the current slice. Otherwise,
			//try to draw the current slice's label.
			g.drawRect(x, y, width, height);

			// Labels go only on non-root leaves wider than 8 pixels; narrower slices have no room
			// for text.
			if (slice.isLeaf() && slice.getWidth() > 8 && !slice.isRoot())
			{
				SliceToolLabel label =
					sliceToolLabelFactoryInstance.createLabel(slice, x, y, this.getModel());
				this.sliceLabels.add(label);
			}

			Slice firstChild = slice.getFirstChild();
			Slice secondChild = slice.getSecondChild();

			// A slice is split only when both children exist; children are drawn first and the
			// split's handle is collected afterwards.
			if (firstChild != null && secondChild != null)
			{
				drawOneSlice(g, firstChild);
				drawOneSlice(g, secondChild);
				SliceToolHandle sliceHandle = null;
				sliceHandle = getSliceHandle(x, y, width, height, slice);
				this.sliceHandles.add(sliceHandle);
			}

		}


		protected void paintHandle(Graphics g, Handle handle)
		{
			Point p = convertToScreenCoordinates(handle.previewX, handle.previewY);
			int x = p.x;
			int y = p.y;
			g.setColor(this.HANDLE_FILL_COLOR);
			g.fillRect(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE,
					HANDLE_SIZE);
			g.setColor(this.HANDLE_FRAME_COLOR);
			g.drawRect(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE,
					HANDLE_SIZE);
		}


		/**
		 * Print the previously calculated label on the slice
		 *
		 * @param g
		 * @param label
		 */
		protected void paintLabel(Graphics g, SliceToolLabel label)
		{
			Point p = convertToScreenCoordinates(label.getX(), label.getY());
			int x = p.x + 1;
			int y = p.y + 2;
			// The label background is clipped to the slice width minus 2, so text never spills
			// into the neighbouring slice.
			int maxWidth = label.getSlice().getWidth() - 2;
			String labelText = label.getLabelString();
			g.setFont(CSSwingUtilities.getSmallSystemFont());
			int rectWidth = Math.min(maxWidth, g.getFontMetrics().stringWidth(labelText) + 2);
			int rectHeight = g.getFontMetrics().getHeight();
			g.setColor(this.LABEL_BACKGROUND_COLOR);
			g.fillRect(x, y, rectWidth, rectHeight);
			g.setColor(this.LABEL_FOREGROUND_COLOR);
			GraphicsUtil.drawStringFit(g, labelText, x, y + g.getFontMetrics().getAscent(), rectWidth);
		}


		private SliceToolHandle getSliceHandle(int x, int y, int width, int height, Slice slice)
		{
			Cursor cursor = null;
			int handleX = 0;
			int handleY = 0;
			//TODO a little difficult to read.
			//with current representation of the X-Y coordinates and XML,
			//it is easier to keep the handle-data on the first-child

			Slice firstChild = slice.getFirstChild();
			// The handle data comes from the first child: for a vertical split it sits on the
			// bottom edge of the first child, centered horizontally; otherwise on its right edge,
			// centered vertically.
			SLICE_TYPE type = firstChild.getType();
			if (type == SLICE_TYPE.VERTICAL)
			{
				cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
				handleX = x + Math.round(width / 2);
				handleY = y + firstChild.getHeight();
			}
			else
			{
				cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
				handleX = x + firstChild.getWidth();
				handleY = y + Math.round(height / 2);
			}
			SliceToolHandle sliceHandle = new SliceToolHandle(handleX, handleY, cursor);
			sliceHandle.setHandleType(type);
			sliceHandle.setParentSlice(slice);
			return sliceHandle;

		}


		public SliceToolHandle getHandleAtScreenCoords(int x, int y)
		{
			for (SliceToolHandle h : this.sliceHandles)
			{
				Point handleLocScreen = convertToScreenCoordinates(h.previewX, h.previewY);
				int xx = handleLocScreen.x;
				int yy = handleLocScreen.y;
				// The hit area runs from half a handle size before the center to a full handle
				// size after it, so it is wider than the drawn square on the right and bottom.
				if (xx - HANDLE_SIZE / 2 <= x && x < xx + HANDLE_SIZE &&
						yy - HANDLE_SIZE / 2 <= y && y < yy + HANDLE_SIZE)
				{
					return h;
				}
			}
			return null;
		}


		protected void updateComponentSize()
		{
			int width = this.size.width + 2 * this.MARGIN;
			int height = this.size.height + 2 * this.MARGIN;
			setPreferredSize(new Dimension(width, height));
		}


		@Override
		public void keyTyped(KeyEvent e)
		{
		}


		@Override
		public void keyPressed(KeyEvent e)
		{
		}


		@Override
		public void keyReleased(KeyEvent e)
		{
		}


		private void destroy()
		{
			if (this.previewImage != null)
			{
				this.previewImage.flush();
				this.previewImage = null;
			}
			if (this.scaledPreviewImage != null)
			{
				this.scaledPreviewImage.flush();
				this.scaledPreviewImage = null;
			}
			this.removeAll();
		}


		private void updateImageSlicesAndHandles()
		{
			// The slot context is set for drawing and saving and always restored afterwards, even
			// when saving throws.
			WidgetModel.SlotContext ctx = model.setSlotContext();
			try
			{
				// Draws at once with a fresh Graphics of the component; before the component is
				// shown there is none, and its first paint draws the slices.
				Graphics g = getGraphics();
				if (g != null)
				{
					drawSlicesAndHandles(g);
					g.dispose();
				}
				repaint();
				imageComponent.sliceModel.saveSliceDetailsToXml();
			}
			finally
			{
				model.restoreSlotContext(ctx);
			}
		}


		public Point convertToPreviewCoordinates(int screenX, int screenY)
		{
			int previewX = Math.round((screenX - this.MARGIN) / this.previewScale);
			int previewY = Math.round((screenY - this.MARGIN) / this.previewScale);
			return new Point(previewX, previewY);
		}


		public Point convertToScreenCoordinates(int previewX, int previewY)
		{
			int screenX = Math.round(previewX * this.previewScale) + this.MARGIN;
			int screenY = Math.round(previewY * this.previewScale) + this.MARGIN;
			return new Point(screenX, screenY);
		}


		public Dimension getPreviewSize()
		{
			return this.size;
		}


		public void set()
		{
			this.sliceModel.saveToXML();
		}

		/**
		 * A helper function.
		 * Used to calculate scaling for the original image, so it fits inside the widget.
		 *
		 * @param realWidgetWidth
		 * @param realWidgetHeight
		 * @return smallest scale factor
		 */
		private double getSmallestScaleFactor(double realWidgetWidth, double realWidgetHeight)
		{
			double scaleFactor1 = realWidgetWidth / originalImageWidthPixel;
			double scaleFactor2 = realWidgetHeight / originalImageHeightPixel;
			return Math.min(scaleFactor1, scaleFactor2);
		}


		protected SliceModel getModel()
		{
			return this.sliceModel;
		}

	}//end of the class SlicedImageComponent

	/**
	 * Model.
	 */
	private class SliceModel extends Observable
	{
		private static final String SLICE_FEATURE_ATTRIBUTE_KEY = "evtator:slice-tool.slice";
		//hold the entire hierarchy of slices in memory
		private Slice rootSlice = null;
		private SliceTreeWalkerUtil treeWalkerUtil = null;


		private Slice getRootSlice()
		{
			return rootSlice;
		}


		private void setRootSlice(Slice rootSlice)
		{
			this.rootSlice = rootSlice;
		}


		private void saveSliceDetailsToXml()
		{
			//no saving while a slice is being dragged
			if (mouseDragging)
				return;
			saveToXML();
		}


		private void saveToXML()
		{
			// start/endModelUpdate wrap the write so the editor treats the replace as one update;
			// the finally ensures endModelUpdate runs even on the early return or an exception.
			xmlEditor.startModelUpdate();
			try
			{
				//retrieve the sourceKey, so that we can replace
				//the node designated by the key with the one containing our slice-xml hierarchy
				String sourceKey = model.getSourceNodeKey();
				AXml[] sourceXmls = model.getSourceXmls();
				// Saving needs exactly one source XML that is not marked deleted, and a root
				// slice; otherwise nothing is written, silently.
				if (sourceKey == null || sourceXmls == null ||
						sourceXmls.length != 1 || DXml.isDeleted(sourceXmls[0]) || rootSlice == null)
					return;
				//XML for the root slice
				float scaleFactor = getScaleFactorForBackConversion();
				AXml sliceTree = rootSlice.getEntireTreeAsXML(scaleFactor);
				AXml source = sourceXmls[0].find(sourceKey);
				//otherwise look for the key below the slice-tool feature node
				if (source == null)
				{
					// When the key is not found directly, it is searched below the asset_feature
					// node whose feature is the slice-tool key. That lookup is chained, so a
					// missing feature node fails inside the try and is rethrown as a
					// DetailException.
					source = sourceXmls[0].find("asset_feature@feature", SLICE_TOOL_FEATURE_KEY).find(sourceKey);
				}
				//fail if the source node was not found
				if (source == null)
				{
					throw new NullPointerException("Invalid source key provided: '" + sourceKey + "'");
				}
				source.replace(sliceTree);
			}
			catch (Exception ex)
			{
				throw new DetailException(new LocalizableMessage(getClass(),
						"Error while trying to save slice tree to XML. Details: " + ex.getMessage(),
						new Object[] {}));
			}
			finally
			{
				xmlEditor.endModelUpdate();
			}
		}


		/**
		 * Helper method. Returns the factor for converting the displayed
		 * slice coordinates back to the pixels of the original image.
		 *
		 * @return the smaller of the width and height factors
		 */
		private float getScaleFactorForBackConversion()
		{
			float scaledImageWidthAsFloat = TypeConversion.toFloat(scaledImageWidth, 0);
			float scaledImageHeightAsFloat = TypeConversion.toFloat(scaledImageHeight, 0);
			// Inverse of the load factor: a 1000x800 image shown at 500x400 gives 2.0 in both
			// directions, and the smaller one is used.
			float scaleFactor1 = originalImageWidthPixel / scaledImageWidthAsFloat;
			float scaleFactor2 = originalImageHeightPixel / scaledImageHeightAsFloat;
			float scaleFactor = Math.min(scaleFactor1, scaleFactor2);
			return scaleFactor;
		}


		private void getSliceDetailsFromXml()
		{
			// Reloading while a handle is dragged would overwrite the positions being changed, so
			// loading is skipped until release.
			if (mouseDragging)
				return;
			xmlEditor.startModelUpdate();
			try
			{
				if (!model.hasSource())
				{
					rootSlice = Slice.createRootSlice(scaledImageWidth, scaledImageHeight);
					return;
				}

				//retrieve the sourceKey, so that we can create the appropriate
				//xml in the element designated by the key
				String sourceKey = model.getSourceNodeKey();
				AXml[] sourceXmls = model.getSourceXmls();
				//exit if there is no single source
				if (sourceKey == null || sourceXmls == null || sourceXmls.length != 1)
					return;

				//create the root xml-node
				AXml rootSliceSource = sourceXmls[0].create(sourceKey);

				//a) there is nothing in the <slice/> node
				//b) the attribute name is not set, therefore the slice tool widget is used the very first time
				if (rootSliceSource.getAttr("name") == null)
				{
					rootSlice = Slice.createRootSlice(scaledImageWidth, scaledImageHeight);
				}
				else
				{
					//for reversing the scaling we need the dimensions
					//of image in DB as well as the image displayed
					float originalImageWidthPixelAsFloat =
						TypeConversion.toFloat(originalImageWidthPixel, 0);
					float originalImageHeightPixelAsFloat =
						TypeConversion.toFloat(originalImageHeightPixel, 0);
					// Displayed size over original size, e.g. 500/1000 = 0.5, to map stored
					// original-pixel coordinates into the displayed image.
					float scaleFactor1 = scaledImageWidth / originalImageWidthPixelAsFloat;
					float scaleFactor2 = scaledImageHeight / originalImageHeightPixelAsFloat;
					// A zero or negative factor would collapse or mirror every slice, so it is
					// rejected here; the catch below then falls back to a fresh root slice if none
					// exists yet.
					if (scaleFactor1 <= 0 || scaleFactor2 <= 0)
						throw new DetailException(new LocalizableMessage(this.getClass(),
								"Something weird must have happened, because we have scaling factors less than or equal to zero: " +
										scaleFactor1 + " and " + scaleFactor2, new Object[] {}));
					float scaleFactor = Math.min(scaleFactor1, scaleFactor2);
					//construct a real slice-tree
					rootSlice = Slice.buildSliceTreeFromRootXML(rootSliceSource,
							scaledImageWidth, scaledImageHeight, scaleFactor);
				}
			}
			catch (Exception e)
			{
				//if excaption occured
				//return a fresh rootSlice...
				logger.log(Level.WARNING, "Error reading the stored slice tree", e);
				if (rootSlice == null)
					rootSlice = Slice.createRootSlice(scaledImageWidth, scaledImageHeight);

			}
			finally
			{
				xmlEditor.endModelUpdate();
			}
		}


		public void addSliceAtPosition(Point clickLocation,
				SLICE_TYPE type,
				String firstChildName,
				String secondChildName)
		{
			int x = clickLocation.x;
			int y = clickLocation.y;

			Slice sliceAtPos = getSliceAtPosition(x, y);
			sliceAtPos.slice(type, firstChildName, secondChildName);
		}


		public void setNameOfSliceAtPosition(
				Point clickLocation,
				String sliceName)
		{
			int x = clickLocation.x;
			int y = clickLocation.y;
			Slice sliceAtPos = getSliceAtPosition(x, y);
			sliceAtPos.setName(sliceName);
		}


		public void deleteSliceAndSiblingAtPosition(int x, int y)
		{
			//if the slice is a leaf and if it's not rootslice, it can be deleted.
			//the slice's sibling is the one surviving.
			Slice sliceToDelete = getSliceAtPosition(x, y);

			// Only non-root leaves may be deleted; the sibling then replaces the parent, and
			// becomes the new root when the parent was the root.
			if (sliceToDelete.isRoot())
				return;
			if (sliceToDelete.hasChildren())
				return;
			Slice sibling = sliceToDelete.getSibling();
			Slice parent = sliceToDelete.getParentSlice();
			boolean parentIsRoot = parent.isRoot();
			parent.replaceWith(sibling);
			if (parentIsRoot)
				setRootSlice(sibling);

			sliceToDelete = null;

			//trigger refresh and save to xml
			imageComponent.sliceModel.saveSliceDetailsToXml();
			imageComponent.updateImageSlicesAndHandles();

		}


		private Slice getSliceAtPosition(int x, int y)
		{
			Slice currentSlice = rootSlice;

			boolean found = false;
			while (!found)
			{
				// Descends from the root into whichever child holds the point until it reaches a
				// leaf; if neither child contains the point, the current slice is returned.
				if (currentSlice.hasChildren())
				{
					if (currentSlice.getFirstChild().containsPoint(x, y))
					{
						currentSlice = currentSlice.getFirstChild();
					}
					else if (currentSlice.getSecondChild().containsPoint(x, y))
					{
						currentSlice = currentSlice.getSecondChild();
					}
					else
					{
						break;
					}
				}
				else
				{
					found = true;
				}
			}
			return currentSlice;
		}


		public void doEditSlice(int x, int y)
		{
			Slice clickedSlice = getSliceAtPosition(x,y);
			String oldName = clickedSlice.getName();

			//dialog values are stored to below variable
			AXml data = getSliceDataFromEditDialog(clickedSlice);
			if(data == null)  //dialog was canceled by the user clicking cancel
				return;
			String newName = data.getAttr("name");

			//if the name of the slice was changed
			if (!oldName.equals(newName))
			{
				//check for duplicates within the tree
				if (SliceToolWidget.this.sliceTreeWalker.treeContainsSliceName(newName, this.getRootSlice()))
				{
					String errorTitle = ApplicationSession.getSession()
							.getLocalizedString("slice-tool-duplicate-name-title", new Object[] {});
					String errorMessage = ApplicationSession.getSession()
							.getLocalizedString("slice-tool-duplicate-name-message", new Object[] {});
					DialogFactory.showErrorDialog(errorTitle, errorMessage, ownerWindow);
					//setting unique name failed
					return;
				}
			}
			//at this point data contains name and other xml attributes set to the slice - two possible scenarios
			//1. name of slice was not changed
			//2. name of slice was changed
			clickedSlice.setXmlNode(data.cloneMutableDeep());
			saveSliceDetailsToXml();
			if (newName != null && !oldName.equals(newName))
				clickedSlice.setName(newName);
			}


		public void doCreateSliceAbove(int x, int y)
		{
			Slice clickedSlice = getSliceAtPosition(x, y);

			SLICE_TYPE type = SLICE_TYPE.VERTICAL;
			// Determine position of new slice above old from relative position of y
			float pos = y - clickedSlice.getY();

			AXml data = getDataFromCreateDialog();
			if (data == null)
				return;

			String newSliceName = data.getAttr("name");
			String clickedSliceName = clickedSlice.getName();

			if (sliceNameIsValid(newSliceName, clickedSliceName))
			{
				// The clicked slice becomes the parent and gets a fresh unique name, so its old
				// name can pass to one of its children without a duplicate.
				String modifiedSliceName = getModifiedSliceName(clickedSliceName);
				clickedSlice.setName(modifiedSliceName);
				//slice the slice and get the result
				clickedSlice.slice(type, pos, newSliceName, clickedSliceName);
				//update the XML with the new child slices
				setXmlNodesOnChildSlicesAndClearParentXmlNode(clickedSlice, data, newSliceName, clickedSliceName);
			}
		}


		public void doCreateSliceBelow(int x, int y)
		{
			Slice clickedSlice = getSliceAtPosition(x, y);
			SLICE_TYPE type = SLICE_TYPE.VERTICAL;
			// Determine position of new slice below old from relative position of y
			float pos = y - clickedSlice.getY();

			AXml data = getDataFromCreateDialog();
			if (data == null)
				return;

			String newSliceName = data.getAttr("name");
			String clickedSliceName = clickedSlice.getName();

			if (sliceNameIsValid(newSliceName, clickedSliceName))
			{
				String modifiedSliceName = getModifiedSliceName(clickedSliceName);
				clickedSlice.setName(modifiedSliceName);
				//slice and get the result
				clickedSlice.slice(type, pos, clickedSliceName, newSliceName);
				//update the xml nodes and empty the parent xml-node
				setXmlNodesOnChildSlicesAndClearParentXmlNode(clickedSlice, data, newSliceName, clickedSliceName);
			}
		}


		public void doCreateSliceLeft(int x, int y)
		{
			Slice clickedSlice = getSliceAtPosition(x, y);

			SLICE_TYPE type = SLICE_TYPE.HORIZONTAL;
			// Determine position of new slice left of old from relative position of x
			float pos = x - clickedSlice.getX();

			AXml data = getDataFromCreateDialog();
			if (data == null)
				return;

			String newSliceName = data.getAttr("name");
			String clickedSliceName = clickedSlice.getName();
			if (sliceNameIsValid(newSliceName, clickedSliceName))
			{
				String modifiedSliceName = getModifiedSliceName(clickedSliceName);
				clickedSlice.setName(modifiedSliceName);
				//slice and get the result
				clickedSlice.slice(type, pos, newSliceName, clickedSliceName);
				//update the xml nodes and empty the parent xml-node
				setXmlNodesOnChildSlicesAndClearParentXmlNode(clickedSlice, data, newSliceName, clickedSliceName);
			}
		}


		public void doCreateSliceRight(int x, int y){
			Slice clickedSlice = getSliceAtPosition(x, y);
			//determine type
			SLICE_TYPE type = SLICE_TYPE.HORIZONTAL;
			// Determine position of new slice right of old from relative position of x
			float pos = x - clickedSlice.getX();

			AXml data = getDataFromCreateDialog();
			if (data == null)
				return;

			String newSliceName = data.getAttr("name");
			String clickedSliceName = clickedSlice.getName();

			if (sliceNameIsValid(newSliceName, clickedSliceName)) {
				String modifiedSliceName = getModifiedSliceName(clickedSliceName);
				clickedSlice.setName(modifiedSliceName);
				//slice the slice and get the result
				clickedSlice.slice(type, pos, clickedSliceName, newSliceName);
				//update the XML with the new child slices
				setXmlNodesOnChildSlicesAndClearParentXmlNode(clickedSlice, data, newSliceName, clickedSliceName);
			}
		}


		/**
		 * The parent's metadata moves to the child that keeps its name, the dialog data goes to
		 * the new child, and the parent node is cleared, so the data only lives on leaves.
		 */
		private void setXmlNodesOnChildSlicesAndClearParentXmlNode(Slice clickedSlice, AXml data, String newSliceName, String clickedSliceName)
		{
			//get the xml for the slice that was sliced
			AXml clickedSliceXmlNode = clickedSlice.getXmlNode().cloneMutableDeep();
			//set xml node on our newly created child
			clickedSlice.getChildSliceByName(newSliceName).setXmlNode(data);
			//set xml node on our previously created child
			clickedSlice.getChildSliceByName(clickedSliceName).setXmlNode(clickedSliceXmlNode);
			//empty the slice which was sliced
			clickedSlice.clearXmlNode();
		}


		/**
		 * Generates a name not yet used in the tree, based on the given slice name
		 * with the "_mod" suffix and, if needed, a running index.
		 *
		 * @param clickedSliceName
		 * @return the unique name
		 */
		private String getModifiedSliceName(String clickedSliceName)
		{
			String modName = "";
			String newModName = "";

			modName = clickedSliceName + "_mod";
			newModName = modName;
			// With "a_mod" taken, names are tried as a_mod1, a_mod2 and so on until one is free.
			if (this.treeWalkerUtil.treeContainsSliceName(modName, this.rootSlice))
			{
				int index = 1;
				newModName = modName + index;
				while (this.treeWalkerUtil.treeContainsSliceName(newModName, this.rootSlice))
				{
					index++;
					newModName = modName + index;
				}
			}
			return newModName;
		}


		private boolean sliceNameIsValid(String newSliceName, String clickedSliceName)
		{
			if (newSliceName == null || newSliceName.equals("") || newSliceName.isEmpty())
				return false;

			// A name equal to the clicked slice's own name is refused, even though that name moves
			// to a child.
			if (this.treeWalkerUtil.treeContainsSliceName(newSliceName, this.getRootSlice()) || newSliceName.equals(clickedSliceName))
			{
				String errorTitle = ApplicationSession.getSession()
						.getLocalizedString("slice-tool-duplicate-name-title", new Object[] {});
				String errorMessage = ApplicationSession.getSession()
						.getLocalizedString("slice-tool-duplicate-name-message", new Object[] {});
				DialogFactory.showErrorDialog(errorTitle, errorMessage, ownerWindow);
				return false;
			}

			return true;
		}


		private AXml getDataFromCreateDialog()
		{
			XMLDialogDescription desc = new XMLDialogDescription();
			AXml data = new CXml("slice");
			desc.type = SliceToolWidget.this.metadataDialogKey;
			desc.title = ApplicationSession.getSession().getLocalizedString("slice-tool-dialog-title-create", new Object[] {});
			desc.content = new AXml[] { data };
			desc.isModal = true;
			desc.owner = SliceToolWidget.this.ownerWindow;

			boolean isOk = SliceToolCreateSliceDialog.showDialog(desc);

			if (isOk == false)
				return null;

			return data;
		}

		private AXml getSliceDataFromEditDialog(Slice clickedSlice)
		{
			XMLDialogDescription desc = new XMLDialogDescription();
			desc.type = SliceToolWidget.this.metadataDialogKey;
			desc.title = ApplicationSession.getSession()
					.getLocalizedString("slice-tool-dialog-title-edit", new Object[] {});
			desc.content = new AXml[] { clickedSlice.getXML(getScaleFactorForBackConversion()) };
			desc.isModal = true;
			desc.owner = SliceToolWidget.this.ownerWindow;

			boolean isOk = SliceToolCreateSliceDialog.showDialog(desc);

			if (isOk == false)
				return null;

			return desc.content[0];
		}

		public void setTreeWalker(SliceTreeWalkerUtil sliceTreeWalker)
		{
			this.treeWalkerUtil = sliceTreeWalker;
		}

		public void deleteAllSlices()
		{
			rootSlice.deleteChildSlices();
			// Deleting all slices keeps the root as a single slice named "root".
			rootSlice.setName("root");
			saveSliceDetailsToXml();
		}

		public void deleteAllSlicesIncludingRootSlice()
		{
			if (rootSlice != null)
				rootSlice.deleteChildSlices();
			// Dropping the root leaves rootSlice null; later drawing skips it, and saveToXML then
			// writes nothing.
			rootSlice = null;
			saveSliceDetailsToXml();
		}
	}// end of SliceModel

	/**
	 * Controller.
	 * + view. The places where slice are created, destroyed etc.
	 * This is where they mainly change the model, as well as the view.
	 */
	private class SliceToolMouseListener implements MouseListener, MouseMotionListener, ActionListener
	{
		// Used to store the position of the click to
		// generate contextual menu actions
		private Point clickLocation = new Point();

		// All mouse actions executed on the handle, like dragging, clicking
		// will be performed on the relevant handle, accessed via this variable
		protected SlicedImageComponent previewComponent;
		protected SliceToolHandle currentHandle;

		// The menu, along with its items will only be created
		// when called for the first time
		private JPopupMenu contextMenu = null;

		// Constants to specify the actions to take place when clicked on a context menu
		private static final String ACTION_CREATE_SLICE_RIGHT = "create-slice-right";
		private static final String ACTION_CREATE_SLICE_LEFT = "create-slice-left";
		private static final String ACTION_CREATE_SLICE_BELOW = "create-slice-below";
		private static final String ACTION_CREATE_SLICE_ABOVE = "create-slice-above";
		private static final String ACTION_DELETE_SLICE = "delete-slice";
		private static final String ACTION_EDIT_SLICE = "edit-slice";


		public SliceToolMouseListener(SlicedImageComponent previewComponent)
		{
			this.previewComponent = previewComponent;
		}


		@Override
		public void mouseClicked(MouseEvent e)
		{

			if (e.getClickCount() == 2)
			{
				// The double-click location is used as a slice coordinate directly, which holds
				// because the margin is 0 and the scale is 1.
				Slice clickedSlice = previewComponent.sliceModel.getSliceAtPosition(e.getX(), e.getY());
				String oldName = clickedSlice.getName();

				//dialog values are stored to below variable
				AXml dialogData = doDoubleClick(clickedSlice);
				if(dialogData == null) //dialog was canceled by the user clicking cancel
					return;
				String sliceName = dialogData.getAttr("name");

				//if the name of the slice was changed
				if (!sliceName.equals(oldName))
				{
					//check for duplicates within the tree
					if (SliceToolWidget.this.sliceTreeWalker.treeContainsSliceName(sliceName, previewComponent.sliceModel.getRootSlice()))
					{
						String errorTitle = ApplicationSession.getSession()
								.getLocalizedString("slice-tool-duplicate-name-title", new Object[] {});
						String errorMessage = ApplicationSession.getSession()
								.getLocalizedString("slice-tool-duplicate-name-message", new Object[] {});
						DialogFactory.showErrorDialog(errorTitle, errorMessage, ownerWindow);
						//setting unique name failed
						return;
					}
				}
				//at this point data contains name and other xml attributes set to the slice - two possible scenarios
				//1. name of slice was not changed
				//2. name of slice was changed
				clickedSlice.setXmlNode(dialogData.cloneMutableDeep());
				previewComponent.sliceModel.saveSliceDetailsToXml();

				//stop here if the name was not changed
				if (sliceName.equals(oldName))
					return;

				//the slice name was changed, so rename the slice and update the UI
				previewComponent.sliceModel.setNameOfSliceAtPosition(e.getPoint(), sliceName);
				previewComponent.updateImageSlicesAndHandles();
			}
		}

		/**
		 * Shows the edit dialog for the given slice.
		 *
		 * @param clickedSlice
		 * @return the dialog data, or null if the dialog was canceled
		 */
		public AXml doDoubleClick(Slice clickedSlice)
		{
			XMLDialogDescription desc = new XMLDialogDescription();
			desc.type = SliceToolWidget.this.metadataDialogKey;
			desc.title = ApplicationSession.getSession()
					.getLocalizedString("slice-tool-dialog-title-edit", new Object[] {});
			AXml sliceXML = clickedSlice.getXML(
					previewComponent.getModel().getScaleFactorForBackConversion());
			desc.content = new AXml[] { sliceXML };
			desc.isModal = true;
			desc.owner = SliceToolWidget.this.ownerWindow;

			boolean isOk = SliceToolCreateSliceDialog.showDialog(desc);

			if (isOk == false)
				return null;

			return desc.content[0];
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			Point previewPoint = this.previewComponent.convertToPreviewCoordinates(e.getX(), e.getY());
			Dimension previewSize = this.previewComponent.getPreviewSize();

			if (this.currentHandle != null)
			{
				doTouchCurrentHandle(previewPoint, previewSize);
			}

		}


		@Override
		public void mouseEntered(MouseEvent e)
		{

		}


		@Override
		public void mouseExited(MouseEvent e)
		{

		}


		@Override
		public void mouseMoved(MouseEvent e)
		{

		}


		/**
		 * This method is the gateway for all kind of handle actions. Differrent usecases include
		 * mouse-clicks, drags, and even right clicks.
		 */
		@Override
		public void mousePressed(MouseEvent e)
		{
			// The flag is set on every press, not only when a handle is grabbed, so all loads and
			// saves through saveSliceDetailsToXml pause until release.
			SliceToolWidget.this.mouseDragging = true;
			// Check for a handle when making the mouse click.
			this.currentHandle = this.previewComponent.getHandleAtScreenCoords(e.getX(), e.getY());

			// Serve contextual menu attached to the components
			if (e.isPopupTrigger())
			{
				// Copy the clicked coordinates to be used in the menu
				// actions
				clickLocation.x = e.getX();
				clickLocation.y = e.getY();
				JPopupMenu menu = getContextMenu();

				menu.show(this.previewComponent, e.getX(), e.getY());
			}
		}


		@Override
		public void mouseReleased(MouseEvent e)
		{
			// Change in the slice size is saved when the mouse is released from the component.
			this.previewComponent.sliceModel.saveToXML();

			if (SliceToolWidget.this.mouseDragging)
			{
				SliceToolWidget.this.mouseDragging = false;
			}

			// Handle's job is done, when mouse is released, so de-reference it
			currentHandle = null;
			// Restore the default cursor
			this.previewComponent.setCursor(Cursor.getDefaultCursor());

			// Contextual menu trigger is different for different platforms
			// Check if this is a windows platform
			if (e.isPopupTrigger() && AppEnvironment.isWindows())
			{
				// Copy the clicked coordinates to be used in the menu actions
				clickLocation.x = e.getX();
				clickLocation.y = e.getY();
				JPopupMenu menu = getContextMenu();
				menu.show(this.previewComponent, e.getX(), e.getY());
			}
		}


		private JPopupMenu getContextMenu()
		{
			// Return the already created menu, if this is not the first
			// call to this method
			if (contextMenu != null)
				return contextMenu;

			contextMenu = new JPopupMenu();
			JMenuItem editItem = new JMenuItem(ApplicationSession.getSession()
					.getLocalizedString("slice-tool-menu-item-edit", new Object[] {}));
			editItem.addActionListener(this);
			editItem.setActionCommand(ACTION_EDIT_SLICE);
			contextMenu.add(editItem);

			JMenuItem deleteItem = new JMenuItem(ApplicationSession.getSession()
					.getLocalizedString("slice-tool-menu-item-delete", new Object[] {}));
			deleteItem.addActionListener(this);
			deleteItem.setActionCommand(ACTION_DELETE_SLICE);
			contextMenu.add(deleteItem);

			JMenuItem createAboveItem = new JMenuItem(ApplicationSession.getSession()
					.getLocalizedString("slice-tool-menu-item-create_above", new Object[] {}));
			createAboveItem.addActionListener(this);
			createAboveItem.setActionCommand(ACTION_CREATE_SLICE_ABOVE);
			contextMenu.add(createAboveItem);

			JMenuItem createBelowItem = new JMenuItem(ApplicationSession.getSession()
					.getLocalizedString("slice-tool-menu-item-ceate_below", new Object[] {}));
			createBelowItem.addActionListener(this);
			createBelowItem.setActionCommand(ACTION_CREATE_SLICE_BELOW);
			contextMenu.add(createBelowItem);

			JMenuItem createLeftItem = new JMenuItem(ApplicationSession.getSession()
					.getLocalizedString("slice-tool-menu-item-create_left", new Object[] {}));
			createLeftItem.addActionListener(this);
			createLeftItem.setActionCommand(ACTION_CREATE_SLICE_LEFT);
			contextMenu.add(createLeftItem);

			JMenuItem createRightItem = new JMenuItem(ApplicationSession.getSession()
					.getLocalizedString("slice-tool-menu-item-ceate_right", new Object[] {}));
			createRightItem.addActionListener(this);
			createRightItem.setActionCommand(ACTION_CREATE_SLICE_RIGHT);
			contextMenu.add(createRightItem);

			return contextMenu;
		}



		//TODO maybe be merged with SliceToolWidgetMouseListener.doTouchCurrentHandle?
		protected void doTouchCurrentHandle(Point previewPoint, Dimension previewSize)
		{
			int x = previewPoint.x;
			int y = previewPoint.y;
			// The point is clamped to the preview area, 0..width and 0..height, before it moves
			// the handle.
			x = Math.min(previewSize.width, x);
			y = Math.min(previewSize.height, y);
			x = Math.max(0, x);
			y = Math.max(0, y);
			boolean change = this.currentHandle.setPosition(x, y);
			if (change)
				this.previewComponent.set();
		}


		@Override
		public void actionPerformed(ActionEvent e)
		{

			SliceModel model = this.previewComponent.sliceModel;
			int x = (int)clickLocation.getX();
			int y = (int)clickLocation.getY();

			String action = e.getActionCommand();

			if (action.equals(ACTION_EDIT_SLICE))
			{

				model.doEditSlice(x, y);

			}
			else if (action.equals(ACTION_DELETE_SLICE))
			{

				model.deleteSliceAndSiblingAtPosition(x, y);

			}
			else if (action.equals(ACTION_CREATE_SLICE_ABOVE))
			{

				model.doCreateSliceAbove(x, y);

			}
			else if (action.equals(ACTION_CREATE_SLICE_BELOW))
			{

				model.doCreateSliceBelow(x, y);

			}
			else if (action.equals(ACTION_CREATE_SLICE_LEFT))
			{

				model.doCreateSliceLeft(x, y);
			}
			else if (action.equals(ACTION_CREATE_SLICE_RIGHT))
			{

				model.doCreateSliceRight(x, y);
			}
			// Every menu action ends with a save, which is skipped while mouseDragging is set.
			model.saveSliceDetailsToXml();
		}
	}


	/****************************************************************************************************
	 * The real controller for the widget! Spcializes the controller.
	 * Use the sliceModel to change the model.
	 * Must update the view here.
	 */
	private class SliceToolWidgetMouseListener extends SliceToolMouseListener
	{
		public SliceToolWidgetMouseListener(SlicedImageComponent previewComponent, boolean isFixedWidth,
				boolean isFixedHeight)
		{
			super(previewComponent);
		}


		@Override
		protected void doTouchCurrentHandle(Point previewPoint, Dimension previewSize)
		{
			int x = previewPoint.x;
			int y = previewPoint.y;
			//x and y cannot exceed width and height of the preview-window!!
			x = Math.min(previewSize.width, x);
			y = Math.min(previewSize.height, y);
			//cannot be negative values
			x = Math.max(0, x);
			y = Math.max(0, y);

			//get the max and min values for the handle movement
			//must be aligned with the
			//edges of the known slices. Do NOT allow overlap on
			//the edges.
			boolean changeX = false;
			boolean changeY = false;
			// Only the axis the handle controls counts as a move: a horizontal split handle reacts
			// to x changes only, a vertical one to y changes only, so drift on the other axis is
			// ignored.
			if (x != this.currentHandle.previewX
					&& this.currentHandle.getType() == SLICE_TYPE.HORIZONTAL)
			{
				changeX = true;
			}
			if (y != this.currentHandle.previewY
					&& this.currentHandle.getType() == SLICE_TYPE.VERTICAL)
			{
				changeY = true;
			}
			boolean change = this.currentHandle.setPosition(x, y);
			//set the relative positions on the parent
			Slice parent = this.currentHandle.getParentSlice();
			Slice firstChild = parent.getFirstChild();
			Slice secondChild = parent.getSecondChild();
			int newPos = -1;
			//get all leaves of this tree and find the nearest
			//leaf edges that delimit the slices to be moved
			Set<Slice> allLeaveSlices = parent.getAllLeaveSlices();
			// The current split position is the far edge of the first child, e.g. x=10 plus width
			// 40 gives 50; the leaf edges nearest to it on each side bound the drag.
			int currX = firstChild.getX() + firstChild.getWidth();
			int minX = getLowerLimitForX(allLeaveSlices, currX);
			int maxX = getUpperLimitForX(allLeaveSlices, currX);
			int currY = firstChild.getY() + firstChild.getHeight();
			int minY = getLowerLimitForY(allLeaveSlices, currY);
			int maxY = getUpperLimitForY(allLeaveSlices, currY);

			if (changeX)
			{
				int firstChildX = firstChild.getX();
				int secondChildX = secondChild.getX();
				//keep a minimum size for both children
				int newPosMinX = firstChildX + MINIMUM_SLICE_SIZE_PX;
				int newPosMaxX = secondChildX + secondChild.getWidth() - MINIMUM_SLICE_SIZE_PX;
				newPos = Math.max(newPosMinX, this.currentHandle.previewX);
				// The split may also not come within MINIMUM_SLICE_SIZE_PX of the nearest leaf
				// edge on either side, so a move never collapses a nested slice that shares that
				// edge.
				if (newPos < minX + MINIMUM_SLICE_SIZE_PX)
				{
					newPos = minX + MINIMUM_SLICE_SIZE_PX;
				}
				newPos = Math.min(newPosMaxX, newPos);
				if (newPos > maxX - MINIMUM_SLICE_SIZE_PX)
				{
					newPos = maxX - MINIMUM_SLICE_SIZE_PX;
				}
			}
			else if (changeY)
			{
				int firstChildY = firstChild.getY();
				int secondChildY = secondChild.getY();
				//keep a minimum size for both children
				int newPosMinY = firstChildY + MINIMUM_SLICE_SIZE_PX;
				int newPosMaxY = secondChildY + secondChild.getHeight() - MINIMUM_SLICE_SIZE_PX;
				newPos = Math.max(newPosMinY, this.currentHandle.previewY);
				if (newPos < minY + MINIMUM_SLICE_SIZE_PX)
				{
					newPos = minY + MINIMUM_SLICE_SIZE_PX;
				}
				newPos = Math.min(newPosMaxY, newPos);
				if (newPos > maxY - MINIMUM_SLICE_SIZE_PX)
				{
					newPos = maxY - MINIMUM_SLICE_SIZE_PX;
				}
			}

			// newPos stays -1 when neither axis changed, and positions clamped down to 0 are
			// skipped too, so the children are only moved for a real split position.
			if (newPos > 0)
			{
				// Both children get the same absolute position so the first child's far edge and
				// the second child's near edge stay together.
				firstChild.setAbsoluteSlicePos(newPos);
				secondChild.setAbsoluteSlicePos(newPos);
			}
			if (change)
			{
				//update the image as well as the handles
				this.previewComponent.updateImageSlicesAndHandles();
			}
		}


		private int getLowerLimitForX(Set<Slice> allLeaveSlices, int currX)
		{
			// -1 means no leaf starts before currX; the caller then adds MINIMUM_SLICE_SIZE_PX to
			// it.
			int limit = -1;
			int sliceX = 0;
			for (Slice slice : allLeaveSlices)
			{
				sliceX = slice.getX();
				if (sliceX > limit && sliceX < currX)
				{
					limit = sliceX;
				}
			}
			return limit;
		}


		private int getUpperLimitForX(Set<Slice> allLeaveSlices, int currX)
		{
			// 10000000 stands for "no leaf edge after currX" and is meant to be larger than any
			// slice coordinate.
			int limit = 10000000;
			int sliceX = 0;
			for (Slice slice : allLeaveSlices)
			{
				sliceX = slice.getX();
				if (sliceX < limit && sliceX > currX)
				{
					limit = sliceX;
				}
			}
			return limit;
		}


		private int getLowerLimitForY(Set<Slice> allLeaveSlices, int currY)
		{
			int limit = -1;
			int sliceY = 0;
			for (Slice slice : allLeaveSlices)
			{
				sliceY = slice.getY();
				if (sliceY > limit && sliceY < currY)
				{
					limit = sliceY;

				}
			}
			return limit;
		}


		private int getUpperLimitForY(Set<Slice> allLeaveSlices, int currY)
		{
			int limit = 10000000;
			int sliceY = 0;
			for (Slice slice : allLeaveSlices)
			{
				sliceY = slice.getY();
				if (sliceY < limit && sliceY > currY)
				{
					limit = sliceY;
				}
			}
			return limit;
		}

	}//end of class SliceToolWidgetMouseListener

	/**
	 * Factory for producing the slice-labels.
	 * Must be cleaned so that the resposibilities are used well.
	 */
	private class SliceToolLabelFactory
	{
		private XMLEditor ed = null;
		private XMLEditorExprEvaluator.ExprWrapper expression = null;


		public SliceToolLabelFactory(XMLEditor xmlEditor, XMLEditorExprEvaluator.ExprWrapper labelExpression)
		{
			this.ed = xmlEditor;
			this.expression = labelExpression;
		}


		public SliceToolLabel createLabel(Slice slice, int x, int y, SliceModel sliceModel)
		{
			//TODO the expression evalulation should be encapsuated
			SliceToolLabel label = new SliceToolLabel(slice, x, y);
			String labelString = "";
			// The slice XML in original-image pixels is bound as the default context and the
			// editor's first content slot as "content" before the label expression is evaluated.
			this.expression.getEvaluator().putXml("", slice.getXML(sliceModel.getScaleFactorForBackConversion()));
			this.expression.getEvaluator().putXml("content", this.ed.getSlot("content")[0]);
			labelString = TypeConversion.toString(this.expression.eval());
			label.setLabelString(labelString);
			return label;
		}
	}


	/**
	 * Simple labels for the slices.
	 */
	private class SliceToolLabel
	{
		private String labelString = "";
		private int x = -1;
		private int y = -1;
		private Slice slice = null;


		public SliceToolLabel(Slice slice, int x, int y)
		{
			this.setX(x);
			this.setY(y);
			this.setSlice(slice);
		}


		private String getLabelString()
		{
			return labelString;
		}


		private void setLabelString(String labelString)
		{
			this.labelString = labelString;
		}


		private int getX()
		{
			return x;
		}


		private void setX(int x)
		{
			this.x = x;
		}


		private int getY()
		{
			return y;
		}


		private void setY(int y)
		{
			this.y = y;
		}


		private Slice getSlice()
		{
			return slice;
		}


		private void setSlice(Slice slice)
		{
			this.slice = slice;
		}

	}


	@Override
	public void elementContentModified(AXml observable, AXml element)
	{
		//Do Nothing
	}


	@Override
	public void attributeModified(AXml observable, AXml element, String qName)
	{
		//DO nothing
	}


	@Override
	public void elementRemoved(AXml observable, AXml element, AXml parent)
	{
		//DO nothing
	}


	@Override
	public void elementAdded(AXml observable, AXml element, AXml parent)
	{
		//DO nothing
	}


	@Override
	public void startModelUpdate(XMLEditor xmlEditor)
	{
		//DO nothing
	}


	@Override
	public void endModelUpdate(XMLEditor xmlEditor)
	{
		//do nothing
	}


	@Override
	public void slotChanged(XMLEditor xmlEditor, String slotName, AXml[] contentXml)
	{
		//nothing
	}


	@Override
	public void elementStateChanged(AXml observable, AXml element)
	{
		//after remove slice-tool-feature now slice-nodes will not be changed
		//but deleted. recognize slice-feature-element deleted and delete all slices.
		if (this.imageComponent != null && element.getAttr("feature", "").equals(SLICE_TOOL_FEATURE_KEY) && DXml.isDeleted(element))
		{
			this.imageComponent.sliceModel.deleteAllSlicesIncludingRootSlice();
		}
	}

}
