package com.evtator.client.support.layouteditor.model;

import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.Check;
import com.evtator.support.util.Units;
import com.evtator.support.xml.AXml;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

/**
 * Base class of components in the layout document. This is
 * - A Page
 * - A Pagearea
 * - A content asset element
 *
 */
public abstract class DocumentComponent
{
	public interface State
	{
		int DIRTY = 0;
	
		int NEW = 1;
	
		int MODIFIED = 2;
		
		int DELETED = 3;
		
		int MOVED = 4;
	
		int LOCKED = 5;
		
		int RESIZING = 6;
		
		int RESIZED = 7;
		
		int HAS_PLACEMENT = 9;
		
		int PLACEMENT_NEW = 10;
		
		int PLACEMENT_DETACHED = 11;
		
		int PLACEMENT_TRANSFORMED = 12;
		
		int CONTENT_UPDATE = 13;
	}

	//Last index must be DocumentComponent.State.CONTENT_UPDATE
	final private static String[] STATE_NAMES =
	{
		"dirty",
		"new",
		"modified",
		"deleted",
		"moved",
		"locked",
		"resizing",
		"resized",
		null,
		"has_placement",
		"placement_new",
		"placement_detached",
		"placement_transformed",
		"content_update"
	};

	public final static Comparator<AssetElement> Z_ORDER_COMPARATOR = new Comparator<AssetElement>()
	{
		/**
		 * Assumes e1 and e2 both to be non-null.
		 */
		@Override
		public int compare(AssetElement e1, AssetElement e2)
		{
			// Plain int subtraction can overflow for sorting values far apart in sign, which flips
			// the sign of the result; components with higher sorting come first.
			return e2.getSorting() - e1.getSorting(); //negative if e1.sorting > e2.sorting
		}
	};

	/** Used to uniquely identify this component. */
	final protected String uid;

	/** Bitmap of State bits */
	private int stateBitmap;

	/**
	 * Z-order sorting value of the component.
	 */
	protected int sorting;

	/**
	 * Asset element stub with childElementRel and sorting as current
	 * runtime values.
	 */
	protected AssetElementStub assetElementStub;

	/** Width and height in mm */
	private double widthMm, heightMm;

	/** Offset to the parent component, width and height, in points */
	protected final Rectangle2D.Double bounds;

	/** x/y offset to page of this component (in pixels, includes parents' offset up to page) */
	protected final Point2D.Double pageOffset;

	//parent component
	protected Container parent;


	protected DocumentComponent(ComponentBuilder builder, Container parentComponent, AssetRef placedAssetRef,
		AssetElement actualAssetElement, boolean isNew)
	{
		this(builder, parentComponent, placedAssetRef,
			actualAssetElement, isNew, actualAssetElement.getWidthMm(), actualAssetElement.getHeightMm());
	}


	protected DocumentComponent(ComponentBuilder builder, Container parentComponent, AssetRef placedAssetRef,
		AssetElement actualAssetElement, boolean isNew, double widthMm, double heightMm)
	{
		// Without an asset ref, a new component could not be linked to the asset it places.
		if (isNew && placedAssetRef == null)
			throw new NullPointerException("assetRef must be given for new components");
		
		if (actualAssetElement == null)
			throw new NullPointerException("assetElement is null");
		
		if (actualAssetElement.getType() != AssetTyping.AssetRelType.ACTUAL)
			throw new IllegalArgumentException("assetElement is not of type 'actual'");

		if (isNew)
		{
			setStateBits(State.NEW);
			// New components have no persistent external id yet, so a temporary uid from the
			// builder keeps equals and hashCode working.
			uid = builder.nextTempUid();
		}
		else
		{
			// Existing components use the persistent external id as uid, so it must be non-empty
			// to serve as a HashMap key.
			uid = actualAssetElement.getIdExtern();

			//check if exernal-id is set
			if (uid == null || uid.length() == 0)
				throw new IllegalStateException("element has no externalId: " + actualAssetElement);
		}

		assetElementStub = new AssetElementStub(placedAssetRef, actualAssetElement);
		this.widthMm = widthMm;
		this.heightMm = heightMm;
		this.bounds = new Rectangle2D.Double(actualAssetElement.getXoffsmm(), actualAssetElement.getYoffsmm(), widthMm, heightMm);

		AssetElement parentElement = actualAssetElement.struct().getParent();

		if (parentElement != null && "layout-group".equals(parentElement.getKind()))
		{
			/*
			 * Take into account x/y offset of layout-group itself.
			 */
			bounds.x += parentElement.getXoffsmm();
			bounds.y += parentElement.getYoffsmm();

			AssetElement parentParentElement = parentElement.struct().getParent();

			/*
			 * Take into account the page offsets if in layout-group-paste-stub we have inserted on a page
			 * in the document while the real document layout-group had been on a previous page.
			 */
			if ("page".equals(parentParentElement.getKind())
					&& parentComponent instanceof Page)
			{
				// Pages are matched by asset element index, not identity, because the
				// layout-group's page element and the real page element can be different objects.
				int realPageElementIndex = parentComponent.getAssetElement().getIdx();

				AssetElement pageElement = parentParentElement;
				// Walks forward from the layout-group's own page to the page this component is
				// really placed on, subtracting each page width in mm so x becomes relative to the
				// real page; for example, one 210 mm page in between turns an x of 250 into 40.
				while (pageElement.getIdx() != realPageElementIndex)
				{
					bounds.x -= pageElement.getWidthMm();
					pageElement = pageElement.struct().getNextInSequence();

					if (pageElement == null) //should not occur
						throw new IllegalStateException("Layout-group parent page is not before real page element: " + parentElement);
				}
			}
		}

		/*
		 * Convert bounds to points now.
		 */
		bounds.x = Units.mm2point(bounds.x);
		bounds.y = Units.mm2point(bounds.y);
		bounds.width = Units.mm2point(bounds.width);
		bounds.height = Units.mm2point(bounds.height);

		//init page offset
		this.pageOffset = new Point2D.Double(bounds.x, bounds.y);
		if (parentComponent != null)
		{
			this.pageOffset.x += parentComponent.pageOffset.x;
			this.pageOffset.y += parentComponent.pageOffset.y;
		}

		this.sorting = actualAssetElement.getSorting();
		this.parent = parentComponent;
	}


	/** Copy constructor to clone an object from an existing one. */
	protected DocumentComponent(DocumentComponent other)
	{
		this.uid = other.uid;
		this.stateBitmap = other.stateBitmap;
		this.sorting = other.sorting;
		this.assetElementStub = other.assetElementStub;
		this.widthMm = other.widthMm;
		this.heightMm = other.heightMm;
		// Bounds and page offset are copied so the clone can move or resize without changing the
		// original; the asset element stub is shared, and the parent is left null until
		// clonePhase2 resolves it in the new document.
		this.bounds = new Rectangle2D.Double(other.bounds.x, other.bounds.y, other.bounds.width, other.bounds.height);
		this.pageOffset = new Point2D.Double(other.pageOffset.x, other.pageOffset.y);
	}


	protected void init(ComponentBuilder builder)
	{
		//nothing here; here for subclasses
	}


	/** <p>Creates a new instance, to be used for copy-paste or undo/redo operation.
	 * The parent component is resolved afterwards in {@link #clonePhase2(Document, DocumentComponent)}.
	 * @param newDocument the document which the cloned instance will be part of.
	 */
	abstract DocumentComponent clonePhase1(Document newDocument);

	/**
	 * Needs the original component and its parent already present in newDocument so resolve can
	 * map the old parent to its clone.
	 */
	void clonePhase2(Document newDocument, DocumentComponent orgComponent)
	{
		Page orgPage = orgComponent.getPage();
		assert orgPage != null;
		Container orgParent = orgComponent.getParent();
		if (orgParent != null) //root does not have a parent
		{
			this.parent = newDocument.resolve(orgParent);
			assert this.parent != null;
		}
	}


	void updateAssetElement(AssetRef newDocumentAssetRef, AssetElement newActualElement)
	{
		// New components keep their stub, because their element is not yet stored and has nothing
		// to replace.
		if (hasState(DocumentComponent.State.NEW))
			return;
		
		//Replace asset element with other element with actual/attachment asset.
		this.assetElementStub = assetElementStub.replaceElement(newActualElement);
	}


	/** Copies non-identity properties from the other component, e.g. after modifiying other.
	 * @param other the instance to copy properties from. Must be of the same class type.
	 */
	void copyAttributesFrom(DocumentComponent other)
	{
	}


	/** equals compares the uids (used as identity attribute when storing asset elements) */
	@Override
	public final boolean equals(Object obj)
	{
		// Equality is by class and uid only, so two instances of the same component from different
		// document copies compare equal; hashCode is consistent with this.
		if (obj == this)
			return true;
		
		//Only when same class
		if (obj == null || obj.getClass() != getClass())
			return false;

		//only compare uids
		return this.uid.equals(((DocumentComponent)obj).getUid());
	}


	@Override
	public final int hashCode()
	{
		return uid.hashCode();
	}


	public ComponentPreview getPreview()
	{
		return null;
	}


	public void setPreview(ComponentPreview preview)
	{
	}


	public StorageItem getPreviewStorage()
	{
		return null;
	}


	public boolean mustPaintPreview()
	{
		return false;
	}


	/** Returns true if this component paints a preview and the preview has to be loaded,
	 * i.e. if the page is dirty or no preview is present yet.
	 */
	public boolean mustLoadPreview()
	{
		// Throws if the component has no page, since getPage can return null.
		return mustPaintPreview() && (getPage().hasState(DocumentComponent.State.DIRTY) || getPreview() == null);
	}


	/**
	 * Returns the element with the given external id, or null if there is none.
	 */
	protected static AssetElement findAssetElementByExternalId(Iterable<AssetElement> elements, String externalId)
	{
		for (AssetElement el : elements)
			if (externalId.equals(el.getIdExtern()))
				return el;

		return null;
	}


	public final Container getParent()
	{
		return parent;
	}


	public final Pagearea getParentPagearea()
	{
		if (parent != null && parent.isPageareaBox())
		{
			return (Pagearea) parent;
		}
		else
		{
			return null;
		}
	}


	/** Returns the pagearea related to this component (including the possibility to return
	 * this instance if it itself is a pagearea) */
	public Pagearea getPagearea()
	{
		return getParentPagearea();
	}


	/** Returns the parent container (pagearea or page) of this component, or null */
	public Container getPageareaOrPage()
	{
		return (parent != null)? parent : null;
	}


	public final Page getPage()
	{
		DocumentComponent comp = this;
		// Walks up the parent chain; returns null if no Page is found above this component,
		// including when it has no parent.
		while (comp != null && !(comp instanceof Page))
			comp = comp.parent;

		return (Page) comp;
	}


	public final Spread getSpread()
	{
		return new Spread(getPage());
	}


	/** Returns the page before this page on the spread; if this page is on the left side
	 * of a page (or it has no page pair), this page is returned. Note the there is no support
	 * for more than two pages on the same spread.
 	 */
	public Page getFirstPageOnSpread()
	{
		Page page = getPage();
		// Only two pages per spread are handled: a right page returns its opposite page when there
		// is one.
		if (page.isRightSide())
		{
			Page leftPage = page.getOppositePage();
			if (leftPage != null)
				return leftPage;
		}
		return page;
	}


	public Document getDocument()
	{
		return getPage().getDocument();
	}


	public boolean isPlaceholderBox()
	{
		return false;
	}


	/** Pagearea box subclasses override this to return true */
	public boolean isPageareaBox()
	{
		return false;
	}


	public boolean isSnippet()
	{
		return false;
	}


	public boolean isBox()
	{
		return false;
	}


	public final int getZOrder()
	{
		return sorting;
	}


	public String getContentType()
	{
		return "none";
	}


	public final double getWidthMm()
	{
		return widthMm;
	}


	public final double getHeightMm()
	{
		return heightMm;
	}


	/** Returns the x coordinate relative to the corner of the page, in millimiters, converted
	 * from page offset in pixel, which are converted from mm of the asset element. */
	public double getPageXMm()
	{
		return Units.pixel2mm(pageOffset.x);
	}


	/** Returns the y coordinate relative to the corner of the page, in millimiters, converted
	 * from page offset in pixel, which are converted from mm of the asset element. */
	public double getPageYMm()
	{
		return Units.pixel2mm(pageOffset.y);
	}


	/** Returns the x offset relative to the pagearea offset, in millimiters, converted from
	 * bounds, which are in pixel and inherited from the asset element */
	public final double getXOffsetMm()
	{
		return Units.pixel2mm(getBounds().x);
	}


	/** Returns the y offset relative to the pagearea offset, in millimiters, converted from
	 * bounds, which are in pixel and inherited from the asset element */
	public final double getYOffsetMm()
	{
		return Units.pixel2mm(getBounds().y);
	}


	/** True if this component contains the given x/y location (relative to
	 * the corner of the page) */
	final public boolean containsPagePoint(double x, double y)
	{
		return x >= pageOffset.x && x < pageOffset.x + bounds.width &&
			y >= pageOffset.y && y < pageOffset.y + bounds.height;
	}


	/** Returns the uid of the component.
	 * Must not return null or empty string, since this uid must be allowed to be put into a HashMap. */
	public final String getUid()
	{
		return uid;
	}


	/**
	 * Returns the uid of the element, similar to {@link #getUid()}, with
	 * the difference that the correct original uid is returned
	 * for both new and old components:
	 * if new, the persistent id-extern is returned,
	 * if old, the uid is returned.
	 */
	public final String getOriginalUid()
	{
		// For new components the uid is temporary, so the stored element's external id is the one
		// to return.
		return hasState(State.NEW) ? getAssetElement().getIdExtern() : getUid();
	}


	/** Returns this box's bounds, in pixel, with x/y offsets relative to
	 * the corner of the page (or to the parent component). Note that the
	 * result instance is not a clone of the internal managed bounds rectangle. */
	public final Rectangle2D.Double getBounds()
	{
		return bounds;
	}


	public final Rectangle2D.Double getBounds(Rectangle2D.Double result)
	{
		result.setRect(bounds);
		return result;
	}


	/** Returns a rectangle describing the x/y coordinates of this component, in pixel, relative to the spread
	 * start at zero coordinate */
	public final Rectangle2D.Double getSpreadBounds()
	{
		Rectangle2D.Double result = new Rectangle2D.Double();
		return getSpreadBounds(result);
	}


	public final Rectangle2D.Double getSpreadBounds(Rectangle2D.Double result)
	{
		Page page = getPage();
		Page leftPage = getFirstPageOnSpread();
		result.x = getPageOffsetX();
		result.y = getPageOffsetY();
		result.width = getBounds().width;
		result.height = getBounds().height;
		// Components on the right page of a spread are shifted by the left page's width, so x is
		// measured from the left edge of the spread.
		if (leftPage != page)
			result.x += leftPage.getBounds().width;

		return result;
	}


	/** Returns the page x offset of this component, in pixel (page part of bounds). */
	public final double getPageOffsetX()
	{
		return pageOffset.x;
	}


	/** Returns the page y offset of this component, in pixel (page part of bounds). */
	public final double getPageOffsetY()
	{
		return pageOffset.y;
	}


	/** Computes the x/y offset of this component relative to the given predecessor container,
	 * summing up the bounds offsets of all components in between.
	 */
	public final void getOffsetToPredecessor(Container predecessor, Point2D.Double result)
	{
		DocumentComponent component = this;
		double x = 0, y = 0;
		// Adds the parent-relative offsets from this component up to predecessor; passing this
		// component itself gives (0, 0).
		while (component != predecessor)
		{
			x += component.bounds.x;
			y += component.bounds.y;

			component = component.getParent();
			// Reaching the root without meeting predecessor means it is not above this component.
			if (component == null)
				throw new IllegalArgumentException("component" + predecessor + " is not a predecessor of " + this);
		}

		result.x = x;
		result.y = y;
	}


	/** Returns the offset bounds according to bounds ane scale factor given */
	public final void getScaledBoundsInt(double scaleFactor, Rectangle result)
	{
		result.x = (int) Math.round(bounds.x * scaleFactor);
		result.y = (int) Math.round(bounds.y * scaleFactor);
		result.width = (int) Math.round(bounds.width * scaleFactor);
		result.height = (int) Math.round(bounds.height * scaleFactor);
	}


	/** Returns the offset bounds on page level according to bounds ane scale factor given */
	public final void getScaledBoundsPageInt(double scaleFactor, Rectangle result)
	{
		result.x = (int) Math.round(pageOffset.x * scaleFactor);
		result.y = (int) Math.round(pageOffset.y * scaleFactor);
		result.width = (int) Math.round(bounds.width * scaleFactor);
		result.height = (int) Math.round(bounds.height * scaleFactor);
	}


	public final AssetElementStub getAssetElementStub()
	{
		return assetElementStub;
	}


	public final AssetElement getAssetElement()
	{
		return assetElementStub.getAssetElement();
	}


	public LayoutEditorModel getModel()
	{
		return getDocument().getModel();
	}


	public final ChildAssetElementRel getChildElementRel()
	{
		return assetElementStub.getChildElementRel();
	}


	public final int getAssetElementIndex()
	{
		return assetElementStub.getIndex();
	}


	/** Returns true if there is any component in this layout (recursive in the
	 * tree structure) marked as detached. */
	public final boolean isAnyComponentDetached()
	{
		// A DELETED state counts as detached; the check goes through the whole subtree and stops
		// at the first hit.
		if (hasState(DocumentComponent.State.DELETED))
			return true;
		
		if (hasChildren())
		{
			for (DocumentComponent child : getChildComponents())
			{
				if (child.isAnyComponentDetached())
					return true;
			}
		}

		return false;
	}


	/** Returns true if this component can be dragged, i.e. if the user is allowed to drag this
	 * component (with left mouse button pressed). */
	public boolean isDraggable()
	{
		return false;
	}


	protected final void calculatePageOffset()
	{
		pageOffset.x = bounds.x;
		pageOffset.y = bounds.y;

		if (parent != null)
		{
			pageOffset.x += parent.pageOffset.x;
			pageOffset.y += parent.pageOffset.y;
		}
	}


	/**
	 * Parents update before children because each child's page offset adds its parent's page
	 * offset.
	 */
	final void calculatePageOffsetRecursive()
	{
		calculatePageOffset();

		if (hasChildren())
		{
			for (DocumentComponent child : getChildComponents())
			{
				child.calculatePageOffsetRecursive();
			}
		}
	}


	public static <T extends DocumentComponent> T findComponent(Iterable<? extends DocumentComponent> components, T searchFor)
	{
		for (DocumentComponent component : components)
		{
			if (component.equals(searchFor))
				return (T)component;
		}

		return null;
	}


	public static <T extends DocumentComponent> T findComponent(DocumentComponent[] components, T searchFor)
	{
		for (DocumentComponent component : components)
		{
			if (component.equals(searchFor))
				return (T)component;
		}

		return null;
	}


	public final boolean isDescendant(DocumentComponent parent)
	{
		// A component is not its own descendant; a null argument returns true once the walk passes
		// the root.
		if (parent == this)
			return false;

		DocumentComponent child = this;
		do
		{
			child = child.parent;
			if (child == parent)
				return true;
		}
		while (child != null);

		return false;
	}


	@Override
	public String toString()
	{
		return "[" + uid + "]";
	}


	public String toDebugString()
	{
		return "[id=" + uid
			+ ", content=" + getContentType()
			+ ", page=" + getPage().getSequenceIndex()
			+ ", idx=" + assetElementStub.getIndex()
			+ ", bounds=(" + bounds.x + ", " + bounds.y + ", " + bounds.width + ", " + bounds.height + ")"
			+ "]";
	}


	protected AXml toDebugXml(String elementName)
	{
		AXml xml = AXml.createElement(elementName);
		xml.setAttr("external-id", uid);
		Page page = getPage();
		xml.setAttr("page", page != null ? page.getSequenceIndex() : "null");
		xml.setAttr("parent", parent != null ? parent.getUid() : "null");
		xml.setAttr("index=", assetElementStub.getIndex());
		if (hasState(State.NEW))
			xml.setAttr("is-new", true);
		if (hasState(State.DELETED))
			xml.setAttr("is-detached", true);
		if (hasState(State.MODIFIED))
			xml.setAttr("is-modified", true);
		if (isDraggable())
			xml.setAttr("is-draggable", true);
		xml.setAttr("state", getStateString());
		xml.setAttr("x", bounds.x);
		xml.setAttr("y", bounds.y);
		xml.setAttr("width", bounds.width);
		xml.setAttr("height", bounds.height);
		xml.setAttr("page-x", pageOffset.x);
		xml.setAttr("page-y", pageOffset.y);
		xml.setAttr("sorting", sorting);

		return xml;
	}


	public abstract AXml toDebugXml();


	final void removeFromParentAndPage()
	{
		if (parent != null)
		{
			// The page is looked up before detaching from the parent, because afterwards getPage
			// could no longer reach it.
			Page page = getPage();

			parent.childComponentRemoved(this);
			page.componentRemovedFromPage(this);
		}
		else
		{
			// Root components such as pages have no parent and cannot be removed this way.
			throw new IllegalStateException("removeFromParent: component has no parent: " + this);
		}
	}


	public final int getLevel()
	{
		int level = 0;
		DocumentComponent comp = parent;
		while (comp != null)
		{
			level++;
			comp = comp.parent;
		}

		return level;
	}


	/** Returns true if the component can display a tool tip. */
	public boolean hasToolTip()
	{
		return false;
	}


	/** Returns a key object for the given position, relative to this component's top left. By default, this
	 * instance is returned (if hasTooltip() returns true), however, it can be overridden to delegate the
	 * tooltip to a contained (child) component.
	 * @param x in pixel, relative to this component's top left corner
	 * @param y in pixel, relative to this component's top left corner
	 * @param componentBoundsPx this component's bounds in pixel (to reuse)
	 * @return the tooltip object (use equals() for comparison to last returned tooltip object) or null to display no tooltip
	 */
	public Object getToolTipKey(int x, int y, Rectangle componentBoundsPx)
	{
		if (!hasToolTip())
			return null;

		return this;
	}


	/** Returns the tooltip test for the given key object */
	public String getToolTipText(Object key)
	{
		return null;
	}


	/**
	 * Returns the copy root of the parent pagearea if this component is new,
	 * otherwise null.
	 */
	public Pagearea getCopyRoot()
	{
		if (!hasState(State.NEW))
			return null;

		Pagearea pagearea = getParentPagearea();
		return pagearea != null ? pagearea.getCopyRoot() : null;
	}


	/** Returns true if this component can have children */
	public boolean isContainer()
	{
		return false;
	}


	/** Returns true if this component is a container and has a non-empty list of children; in any other case,
	 * return false. */
	public boolean hasChildren()
	{
		return false;
	}


	/** Returns the direct list of child components or an empty list; you must not modify the list,
	 * use addComponent/removeComponent instead */
	public List<DocumentComponent> getChildComponents()
	{
		return Collections.emptyList();
	}


	/** Fills the result collection with all components recursively, selecting this component, and all its children components (and
	 * optionally their children too). */
	public void getChildComponentsRecursive(Collection<DocumentComponent> result)
	{
	}


	/** Returns all child components of this pagearea recursively, including in complete tree (including this) */
	public Iterable<DocumentComponent> getChildComponentsRecursive()
	{
	    	return Collections.emptyList();
	}


	/** Fills the result collection with all child pagearea components (essentially, just instanceof match for Pagearea),
	 * including in complete tree (including <code>this</code>). */
	public void getChildPageareasRecursive(Collection<? super Pagearea> result)
	{
	}

 
	/**
	 * Fills the result collection with all box components (essentially, just instanceof match for Box),
	 * including in complete tree (including <code>this</code>).
	 */
	public void getChildBoxesRecursive(Collection<? super Box> result)
	{
		return;
	}


	void moveComponent(double x, double y)
	{
		assert isPageareaBox() || isBox() : "cannot move component " + this;
		// The state is set and checked before the bounds change, so an invalid state combination
		// throws with the old geometry still in place.
		setStateBits(State.MOVED, State.MODIFIED);
		checkState();

		bounds.x = x;
		bounds.y = y;
		// Children's page offsets depend on this one, so the whole subtree is recomputed.
		calculatePageOffsetRecursive();
	}


	void resizeComponent(Rectangle2D.Double newBounds)
	{
		assert isPageareaBox() || isBox() : "cannot resize component " + this;
		setStateBits(State.RESIZED, State.MODIFIED);
		checkState();

		// Moving is only done when the origin changes, so a pure resize does not also set MOVED.
		if (bounds.x != newBounds.x || bounds.y != newBounds.y)
			moveComponent(newBounds.x, newBounds.y); //will in turn update pageOffset

		bounds.width = newBounds.width;
		bounds.height = newBounds.height;
		// The stored mm sizes are derived from the new point values so getWidthMm and getHeightMm
		// stay consistent with bounds.
		widthMm = Units.point2mm(bounds.width);
		heightMm = Units.point2mm(bounds.height);
	}


	public boolean isContentLocked()
	{
		return getDocument().getModel().isReadonly();
	}


	public boolean hasLayoutEditorPermission(String permissionKey)
	{
		// Either the specific permission or the general layout editor permission on the document
		// asset is enough.
		return AssetPermissionManager.hasAssetPermission(permissionKey, getDocument().getDocumentAsset())
			|| AssetPermissionManager.hasAssetPermission("app_layout_editor_all", getDocument().getDocumentAsset());
	}


	public boolean isResizable()
	{
		return false;
	}


	public void setResizeActive()
	{
		setStateBits(State.RESIZING);
	}


	public void setResizeCanceled()
	{
		setStateBits(false, State.RESIZING);
	}


	// --- component state methods ----------------------------------------------

	protected final int getStateBitmap()
	{
		return stateBitmap;
	}


	public String getStateString()
	{
		StringBuilder buf = new StringBuilder();
		// Iterates over every index of STATE_NAMES, so the array must have an entry for each State
		// value up to the highest one; the null entry at index 8 matches the gap between RESIZED
		// and HAS_PLACEMENT.
		for (int bit = 0, maxBit = STATE_NAMES.length; bit < maxBit; bit++)
		{
			if (hasState(bit))
			{
				if (buf.length() > 0)
					buf.append(",");
				buf.append(STATE_NAMES[bit]);
			}
		}

		return buf.toString();
	}


	/** Used as CSS suffix for the element/view. By default, no state specific
	 * CSS is applied (result is empty string ''), but subclasses can override it to enable custom state-specific styling in their view class.
	 * @return The remaining element name suffix (besides this instance's type name) for the list cell element.
	 */
	public String getStateCSSSuffix()
	{
		return "";
	}


	/** Sets the specified state, by setting the bit for the specified index.
	 * @param states the bit indices to set
	 */
	public final void setStateBits(Integer... states)
	{
		setStateBits(true, states);
	}


	/** Sets or clears the specified state, by setting/clearing the bit for the specified index.
	 * @param b true to set the state(s), false to clear.
	 * @param states the bit indices to set or clear
	 */
	public final void setStateBits(boolean b, Integer... states)
	{
		if (b)
		{
			for (int bit : states)
			{
				// Bit index n maps to value 1 << n, so State.CONTENT_UPDATE (13) is 8192; every
				// index must stay below 31 or the > 0 tests in hasState and the clear branch fail
				// on the sign bit.
				stateBitmap |= (1 << bit);
			}
		}
		else
		{
			for (int bit : states)
			{
				// The bit is toggled only when it is already set, so clearing a state that is not
				// set leaves the bitmap unchanged instead of setting it.
				if ((stateBitmap & (1 << bit)) > 0)
					//unset bit
					stateBitmap ^= (1 << bit);
			}
		}
	}


	/** Returns true if the specified state is set, i.e. returns true if the bit for the given state is set in the state bitmap */
	public final boolean hasState(int state)
	{
		// Index 8 is unused in State, so hasState(8) stays false unless a caller sets bit 8
		// directly.
		return (stateBitmap & (1 << state)) > 0;
	}


	/**
	 * Returns true if any of the given states is set.
	 * There is an early exit (for performance reason).
	 *
	 * @param states the bit indices to check
	 * @return true if at least one of the states is set
	 */
	public boolean hasAnyState(Integer... states)
	{
		for (int state : states)
		{
			if (hasState(state))
				return true;
		}

		return false;
	}


	/** Internal check; throws if there is an internal state error */
	public void checkState()
	{
		try
		{
			// A box with a placement must carry HAS_PLACEMENT and cannot be detached; any other
			// component must carry none of the placement or content-update states.
			if (this instanceof Box && ((Box)this).getPlacement() != null)
			{
				//a box with placement must have HAS_PLACEMENT set and must not be detached
				Check.isTrue(hasState(State.HAS_PLACEMENT), "wrong state for {0}: {1}", this, getStateString());
				Check.isTrue(!hasState(State.PLACEMENT_DETACHED), "wrong state for {0}: {1}", this, getStateString());
			}
			else
			{
				Check.isTrue(!hasState(State.HAS_PLACEMENT), "wrong state for {0}: {1}", this, getStateString());
				Check.isTrue(!hasState(State.CONTENT_UPDATE), "wrong state for {0}: {1}", this, getStateString());
				Check.isTrue(!hasState(State.PLACEMENT_NEW), "wrong state for {0}: {1}", this, getStateString());
				Check.isTrue(!hasState(State.PLACEMENT_TRANSFORMED), "wrong state for {0}: {1}", this, getStateString());
			}
			// Persisted components that changed content, position or placement must also be marked
			// MODIFIED; new and deleted ones are exempt.
			if (!hasState(State.NEW) && !hasState(State.DELETED))
			{
				if (hasState(State.CONTENT_UPDATE) || hasState(State.MOVED) || hasState(State.PLACEMENT_DETACHED) || hasState(State.PLACEMENT_NEW) || hasState(State.PLACEMENT_TRANSFORMED))
				{
					Check.isTrue(hasState(State.MODIFIED), "wrong state for {0}: {1}", this, getStateString());
				}
			}
			// PLACEMENT_NEW, PLACEMENT_DETACHED and CONTENT_UPDATE exclude each other in pairs;
			// each pair is checked from both sides.
			if (hasState(State.PLACEMENT_NEW))
				Check.isTrue(!hasState(State.PLACEMENT_DETACHED), "wrong state for {0}: {1}", this, getStateString());
	
			if (hasState(State.PLACEMENT_DETACHED))
				Check.isTrue(!hasState(State.PLACEMENT_NEW), "wrong state for {0}: {1}", this, getStateString());
	
			if (hasState(State.CONTENT_UPDATE))
				Check.isTrue(!hasState(State.PLACEMENT_NEW), "wrong state for {0}: {1}", this, getStateString());
	
			if (hasState(State.PLACEMENT_NEW))
				Check.isTrue(!hasState(State.CONTENT_UPDATE), "wrong state for {0}: {1}", this, getStateString());
	
			if (hasState(State.CONTENT_UPDATE))
				Check.isTrue(!hasState(State.PLACEMENT_DETACHED), "wrong state for {0}: {1}", this, getStateString());
	
			if (hasState(State.PLACEMENT_DETACHED))
				Check.isTrue(!hasState(State.CONTENT_UPDATE), "wrong state for {0}: {1}", this, getStateString());
		}
		catch (RuntimeException e)
		{
			// Logs the document debug XML before rethrowing so the bad state can be inspected;
			// getDocument itself throws if the component has no page.
			Document document = getDocument();
			if (document != null)
				LayoutEditorModel.logger.log(Level.SEVERE, e.getMessage(), document.toDebugXml());

			throw e;
		}
	}

}
