package com.evtator.client.support.layouteditor.model;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.xml.AXml;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Container document components represent containers (pages and pageareas) as part of a document.
 * <p>
 * A container holds its immediate child components: pageareas and boxes built from the asset elements that are
 * direct children of the container element, or children of a {@code layout-group} element belonging to it.
 *
 */
public abstract class Container extends DocumentComponent {

	//-----------------------------------------------------------------------------------------------------------------

	public static final class MovedComponent {

		/**
		 * The uid of the moved component.
		 */
		public final String externalId;

		/**
		 * The bounds of the component before it was moved.
		 */
		public final Rectangle2D.Double originalBounds;

		/**
		 * Initialize a moved child component info instance.
		 * @param externalId         the external id
		 * @param originalBounds     the original bounds of the moved component
         */
		MovedComponent(String externalId, Rectangle2D.Double originalBounds) {
			// The external id is stored as given; only the bounds are copied.
			this.externalId = externalId;
			// Clone the original bounds (don't use the reference directly)
			this.originalBounds = new Rectangle2D.Double(originalBounds.x, originalBounds.y, originalBounds.width,
                    originalBounds.height);
		}

		/**
		 * Copies an existing instance.
		 * @param source an existing instance to copy
		 */
		MovedComponent(MovedComponent source) {
			// Unlike the constructor above, this shares the source's rectangle instance rather
			// than copying it.
			externalId = source.externalId;
			originalBounds = source.originalBounds;
		}

	}

	//-----------------------------------------------------------------------------------------------------------------
	//  Attributes
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * The (immediate) child components.
	 */
	protected ArrayList<DocumentComponent> childComponents;

	/**
	 * The moved child components.
	 * @see MovedComponent
	 */
	protected LinkedList<MovedComponent> movedChildComponents;

	//-----------------------------------------------------------------------------------------------------------------
	//  Initialization & Cloning
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Creates a new container component.
	 * @param parentComponent    the parent document component should be the (immediate) parent of this container
	 * @param assetRef           the asset ref
	 * @param actualAssetElement the actual asset element of this component
     * @param isNew              true if the component is a new component
	 */
	protected Container(ComponentBuilder builder, Container parentComponent, AssetRef assetRef, AssetElement actualAssetElement,
			boolean isNew) {
		super(builder, parentComponent, assetRef, actualAssetElement, isNew);
	}

	/**
	 * Walks down the selected asset element tree (not the whole asset element tree!) to create subordinate
	 * components.
	 * @param builder             the builder
	 * @param elementsTree        the tree of asset elements of the page {@code actualAssetElement} resides on
	 * @param filterGroupId       > 0 to include only placeholders of this group
	 */
	protected void init(ComponentBuilder builder, AssetElement[] elementsTree, int filterGroupId) {
		super.init(builder);

		// State 1 marks a new component, and children created here inherit that flag.
		boolean isNew = this.hasState(1);
		AssetRef assetRef = assetElementStub.getAssetRef();
		AssetElement actualAssetElement = assetElementStub.getAssetElement();

		// --- Walk down the asset element tree and create components
		childComponents = new ArrayList<>();
		// elementsTree holds the whole page tree. The filter below keeps only the elements that
		// belong directly to this container.
		for (AssetElement element : elementsTree) {

			// -- Check if element should be part of this document model
			if (! isIncludeAssetElementIntoModel(element, actualAssetElement, builder)) {
				continue;
			}

			if (element.isPagearea()) {
				Pagearea pagearea = builder.createPagearea(this, assetRef, element, isNew);
				// Recurses with the same full tree; the pagearea then picks out its own children.
				pagearea.init(builder, elementsTree, filterGroupId);
				childComponents.add(pagearea);

			} else {
				// The group filter applies only to boxes. Pageareas are always kept so that boxes
				// nested inside them can still be reached.
				if (filterGroupId > 0 && !(element.isPlaceholder() && filterGroupId == element.getPlaceholderGroupId())) {
					continue;
				}
				childComponents.add(builder.createBox(this, assetRef, element, isNew));
			}
		}
	}

	private boolean isIncludeAssetElementIntoModel(AssetElement element, AssetElement containerElement,
			ComponentBuilder builder) {
		// layout-group elements never become components themselves; only their children can.
		if ("layout-group".equals(element.getKind())) {
			return false;
		}
		AssetElement parentElement = element.struct().getParent();
		if (parentElement == null) {
			return false;
		}
		// Accepts direct children of the container, and children of a layout-group whose owner
		// matches the rules below.
		if (parentElement != containerElement) {
			if (! "layout-group".equals(parentElement.getKind())) {
				return false;
			}
			// Is a child element of layout-group element. Check if the layout-group element is a child of a page
			// element or a page area element and determine if it should be included in this component.
			AssetElement parentParentElement = parentElement.struct().getParent();
			if (parentParentElement == null) {
				throw new IllegalStateException("Asset element of kind layout-group has no parent element: " +
						element);
			}
			String parentParentElementKind = parentParentElement.getKind();
			if ("pagearea".equals(parentParentElementKind)) {
				// The parent element is included if its 'parent' is the container element,
				if (parentParentElement != containerElement) {
					return false;
				}

			} else if ("page".equals(parentParentElementKind)) {
				// The element is included if its referenced page id is the same as the container id.
				String pageUid = containerElement.getIdExtern();
				if (pageUid == null) {
					throw new IllegalStateException("No id_extern is defined for container asset element: " +
							element);
				}
				AXml boxXml = element.getBoxXml();
				if (boxXml == null) {
					throw new IllegalStateException(
							"Asset element is a child of a layout-group element but has no box XML defined: " +
									element);
				}
				if (! pageUid.equals(boxXml.getAttr("page"))) {
					return false;
				}
			} else {
				// A layout-group whose parent is neither a page nor a pagearea is treated as a
				// corrupt model.
				throw new IllegalStateException("Asset element " + parentElement +
						" of kind layout-group has parent of kind " + parentParentElementKind);
			}
		}

		// Hidden elements and elements on hidden layers are left out of the model entirely.
		if (! isVisible(element)) {
			return false;
		}

		if (element.isPagearea()) {
			return true;
		}
		if (element.isPlaceholder()) {
			return true;
		}

		if (builder.isIncludeFrameBoxes()) {
			// A frame box is included only if it has an id_extern and at least one child element
			// rel.
			return element.getIdExtern() != null && element.struct().getChildAssetElementRelIter().exists();
		}

		return false;
	}

	private static boolean isVisible(AssetElement element) {
		AXml xmlData = element.getXmldata();
		if (xmlData != null) {
			AXml boxXml = xmlData.find("box");
			if (boxXml != null) {
				// A missing attribute counts as visible. The element is hidden if either visible
				// or layer_visible is false.
				return boxXml.getAttrBoolean("visible", true) &&
						boxXml.getAttrBoolean("layer_visible", true);
			}
		}
		return true;
	}

	protected Container(Container source) {
		// childComponents is not copied here. It is rebuilt in clonePhase2 once all components of
		// the new document exist.
		super(source);
		if (source.movedChildComponents != null) {
			movedChildComponents = new LinkedList<>();
			for (MovedComponent movedComponent : source.movedChildComponents) {
				movedChildComponents.add(new MovedComponent(movedComponent));
			}
		}
	}

    @Override
    void clonePhase2(Document newDocument, DocumentComponent orgComponent) {
        super.clonePhase2(newDocument, orgComponent);
        Container source = (Container)orgComponent;
        // Requires every original child to be resolvable in newDocument. If one is not, the assert
        // fails, or null is added when assertions are off.
        childComponents = new ArrayList<>(source.childComponents.size());
        for (DocumentComponent orgChild : source.childComponents) {
        	DocumentComponent newChild = newDocument.resolve(orgChild);
            assert newChild != null;
            childComponents.add(newChild);
        }
    }

	//-----------------------------------------------------------------------------------------------------------------
	//  Model Data Access
	//-----------------------------------------------------------------------------------------------------------------

	@Override
	public boolean isContainer() {
		return true;
	}

	@Override
	public final boolean hasChildren() {
		// Throws an NPE until init or clonePhase2 has set childComponents.
		return ! childComponents.isEmpty();
	}

	/**
	 * Returns the immediate child components of this container.
	 * <p>
	 * Do not modify the list directly. Side effect is that the internal data may not be consistent afterwards.
	 * </p>
	 * @return a list of components
	 */
	@Override
	public List<DocumentComponent> getChildComponents() {
		// Returns the live list, not a copy.
		return this.childComponents;
	}

	/**
	 * Returns the moved child components list. Can be {@code null}.
	 * @return the immediate moved child components of this component, see {@link #movedChildComponents}.
	 */
	public List<MovedComponent> getMovedChildComponents() {
		return movedChildComponents;
	}

	public void getChildPageareas(Collection<? super Pagearea> result) {
		for (DocumentComponent component : childComponents) {
			if (component.isPageareaBox()) {
				result.add((Pagearea)component);
			}
		}
	}

	@Override
	public void getChildPageareasRecursive(Collection<? super Pagearea> result) {
		// Order is post-order: descendants of all children are added before the direct children.
		for (DocumentComponent component : childComponents) {
			component.getChildPageareasRecursive(result);
		}
		// --- Add the direct children:
		for (DocumentComponent component : childComponents) {
			if (component.isPageareaBox()) {
				result.add((Pagearea)component);
			}
		}
	}

	@Override
	public void getChildBoxesRecursive(Collection<? super Box> result) {
		for (DocumentComponent component : childComponents) {
			component.getChildBoxesRecursive(result);
		}
		// --- Add the direct children:
		for (DocumentComponent component : childComponents) {
			if (component.isBox()) {
				result.add((Box)component);
			}
		}
	}

	@Override
	public void getChildComponentsRecursive(Collection<DocumentComponent> result) {
		for (DocumentComponent component : childComponents) {
			component.getChildComponentsRecursive(result);
		}
		// --- Add the direct children:
		result.addAll(childComponents);
	}

	@Override
	public Iterable<DocumentComponent> getChildComponentsRecursive() {
		// The capacity is only a size estimate and allows for one extra level of nesting.
		ArrayList<DocumentComponent> result = new ArrayList<>(Math.max(10, childComponents.size() * 2));
		getChildComponentsRecursive(result);
		return result;
	}

	@Override
	public Container getPageareaOrPage() {
		return this;
	}

	@Override
	protected AXml toDebugXml(String elementName) {
		AXml xml = super.toDebugXml(elementName);

		for (DocumentComponent component : childComponents) {
			AXml childXml = component.toDebugXml();
			xml.appendChild(childXml);
		}
		return xml;
	}


	//-----------------------------------------------------------------------------------------------------------------
	//  Model Data Modification
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * For internal use only!
	 * Records the uid and the current bounds of the given child component in the moved components list before it
	 * is moved, unless the child component is new.
	 *
	 * @param childComponent a direct child of this container component.
	 */
	void prepareMoveOfChildComponent(DocumentComponent childComponent) {
		// The child must still be in this container, so call this before detaching it.
		assert this.childComponents.contains(childComponent) : childComponent + " is not a child of container " + this;
		if (childComponent.hasState(1)) {
			// New components are not recorded.
			return;
		}

		// The bounds are recorded before the move, so they hold the original geometry.
		MovedComponent movedComp = new MovedComponent(childComponent.getUid(), childComponent.getBounds());
		if (movedChildComponents == null) {
			movedChildComponents = new LinkedList<>();
		}
		movedChildComponents.add(movedComp);
	}

	/**
	 * Removes the given component from this component.
	 * @param component the component to remove.
	 */
	final void childComponentRemoved(DocumentComponent component) {
		this.childComponents.remove(component);
		// Only unlinks the child; the page and document registrations are left untouched.
		component.parent = null;
	}

	/**
	 * For internal use only!
	 * <p>
     * Adds a component to be a direct child of this container. No geometry change is performed on the given component.
     * <br>
     * The component must not be already attached to a parent.<br>
     * The component and all its child components are moved on top of all document components in z-order.
     * </p>
	 *
	 * @param component the component, which is to add
	 */
	void addChildComponent(DocumentComponent component) {
		Page page = getPage();
		if (page == null)            throw new IllegalArgumentException("parent component not yet attached to a page: " + this);
		Document document = getDocument();
		if (document == null)        throw new IllegalArgumentException("parent component not yet attached to a document: " + this);
		// The component is attached only if it is not already attached somewhere else.
		if (component.getParent() != null) throw new IllegalArgumentException("component " + component + " is already attached to a parent: " +
				component.getParent());

        // Finds the highest z-order in the whole document and rounds it up to the next multiple of
        // 1000 above it. For example, a maximum of 2345 gives 3000, 2999 gives 3000, and 0 gives
        // 1000.
        int nextSorting = 0;
        for (DocumentComponent c : document.getComponents()) {
            nextSorting = Math.max(nextSorting, c.getZOrder());
        }
		nextSorting++;
		if (nextSorting % 1000 != 0) {
			nextSorting = (nextSorting / 1000 + 1) * 1000;
		}

		// -- Update component _and all child components of component_
		childComponents.add(0, component);

        changeZOrderRecursive(component, nextSorting);
        component.parent = this;
        // The parent is set before the page is notified, so the page sees the component already
        // attached.
        page.componentAddedToPage(component);

        // Only components not yet known to the document are registered, which avoids registering
        // the same component twice.
        if (document.resolve(component) == null) {
			this.getDocument().addComponentToDocument(component);
		}
	}

    /**
     * Add z-order offset and recursively add sorting offset to all child components.
     * @param component       component to add z-order recursively
     * @param sortingOffset    OrderOffset to add
     */
    private void changeZOrderRecursive(DocumentComponent component, int sortingOffset) {
        // A positive sorting keeps its relative order under the offset. A zero or negative sorting
        // is replaced by the offset itself.
        if (component.sorting > 0) {
            component.sorting += sortingOffset;
        } else {
            component.sorting = sortingOffset;
        }
        for (DocumentComponent child : component.getChildComponents()) {
             changeZOrderRecursive(child, sortingOffset);
        }
    }

    public List<Box> getChildBoxesByGroupName(String groupName) {

        ArrayList<Box> result = new ArrayList<>();
        for (DocumentComponent child: childComponents) {
            // Only placeholder boxes that are direct children are matched; nested pageareas are
            // not searched.
            if (child.isPlaceholderBox() && groupName.equals(((Box) child).getGroupName())) {
                result.add((Box) child);
            }
        }

        return result;
    }

}
