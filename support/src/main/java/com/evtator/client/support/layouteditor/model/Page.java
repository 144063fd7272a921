package com.evtator.client.support.layouteditor.model;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetFormat;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.Check;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A page of a LayoutEditor document.
 *
 */
public final class Page extends Container {

  /** The document, in which this page is a part. */
  protected final Document document;
  /** The sequence index of this page in the document (starting from zero). */
  protected final int sequenceIndex;
  /**
   * StorageItem containing the preview image of the page, if available.<br>
   * Access by {@link #getPreviewStorage()}.
   */
  protected StorageItem previewStorage;
  /** Asset format of this page. */
  protected AssetFormat assetFormat;
  /** true, if this is a right page in a double sided document. */
  protected boolean isRightSide;

  /**
   * Atomic because the preview may be set and read from different threads; see setImageRef for how
   * it is validated.
   */
  private final AtomicReference<ComponentPreview> imageRef = new AtomicReference<ComponentPreview>();
  /**
   * All components (recursively collected) are stored in an ArrayList which
   * allows fast iteration. The order of components is the same as in the asset.
   */
  protected ArrayList<DocumentComponent> allComponents;

  /**
   * Constructs a new page.
   *
   * @param document
   *          the document, in which this page is a part.
   * @param actualAssetElement
   *          the {@link AssetElement} of this page, as it is in the asset.
   * @param sequenceIndex
   *          the sequence index of the page in the document.
   */
  Page(ComponentBuilder builder, Document document, AssetElement actualAssetElement, int sequenceIndex) {
    // Child components are built later by init(), once the element tree is available.
    super(builder, null, null, actualAssetElement, false);
    // Negative indexes are rejected, because getOppositePage() computes neighbours from this
    // index.
    if (sequenceIndex < 0)
      throw new IllegalArgumentException("sequenceIndex must be >= 0");
    this.document = document;
    this.sequenceIndex = sequenceIndex;
    // Only the first preview storage item is kept; it is null when the page has none.
    this.previewStorage = actualAssetElement.struct().getStorageItemIter(
        StorageItem.StorageItemKey.PREVIEW.getDBValue()).first();
    this.assetFormat = getAssetFormat(actualAssetElement);
    this.isRightSide = AssetUtil.isRightSide(actualAssetElement, assetFormat);
    // components are not created here; this is done later by init
  }

  /**
   * Falls back to the format of the target element when the page element has none. The result may
   * still be null.
   */
  private AssetFormat getAssetFormat(AssetElement actualAssetElement) {
    AssetFormat format = AssetUtil.getAssetFormat(actualAssetElement);
    if (format == null) {
      AssetElement targetElement = actualAssetElement.struct().getTargetElement();
      if (targetElement != null)
        format = AssetUtil.getAssetFormat(targetElement);
    }
    return format;
  }

  /**
   * Constructs a new instance of a Page by cloning the original.
   * Subcomponents are not cloned here.
   *
   * @param newDocument
   *          the document, on which the page will belong to.
   * @param other
   *          the original which will be cloned.
   */
  private Page(Document newDocument, Page other) {
    // The cloned preview is validated against the copied previewStorage. That is why
    // previewStorage is assigned before setImageRef.
    super(other);
    this.document = newDocument;
    this.sequenceIndex = other.sequenceIndex;
    this.previewStorage = other.previewStorage;
    this.isRightSide = other.isRightSide;
    setImageRef(other.imageRef.get());
    this.assetFormat = other.assetFormat;
  }

  protected void init(ComponentBuilder builder, int filterGroupId, AssetElement[] elementsTreeArr) {
    super.init(builder, elementsTreeArr, filterGroupId);

    // now collect all components into an array
    this.allComponents = new ArrayList<DocumentComponent>(elementsTreeArr.length);
    // Collected in depth-first asset order; the capacity is sized to the element count.
    this.getChildComponentsRecursive(this.allComponents);
  }

  @Override
  DocumentComponent clonePhase1(Document newDocument) {
    return new Page(newDocument, this);
  }

  @Override
  void clonePhase2(Document newDocument, DocumentComponent orgComponent) {
    super.clonePhase2(newDocument, orgComponent);
    Page other = (Page) orgComponent;
    this.allComponents = new ArrayList<DocumentComponent>(other.allComponents.size());
    for (DocumentComponent orgChild : other.allComponents) {
      DocumentComponent newChild = newDocument.resolve(orgChild);
      assert newChild != null;
      this.allComponents.add(newChild);
    }
  }

  /**
   * @param newDocumentAssetRef
   *          the new asset ref of the document's asset.
   * @param newActualElement
   *          the new asset element of this page's asset.
   */
  @Override
  void updateAssetElement(AssetRef newDocumentAssetRef, AssetElement newActualElement) {
    super.updateAssetElement(newDocumentAssetRef, newActualElement);
    this.assetFormat = getAssetFormat(newActualElement);
    this.isRightSide = AssetUtil.isRightSide(newActualElement, this.assetFormat);
    // A page that had a preview must still have storage with the same key and mimetype; otherwise
    // Check.notNull fails.
    if (this.previewStorage != null) {
      StorageItem newStorage = newActualElement.struct().getStorageItem(previewStorage.getKey(), previewStorage.getMimetype());
      Check.notNull(newStorage,
          "preview storage no longer exists for page {0} of document asset {1}",
          sequenceIndex, newDocumentAssetRef);
      this.previewStorage = newStorage;
    }
  }

  /**
   * Returns the document, in which this page is a part.
   *
   * @return the document, in which this page is a part.
   */
  @Override
  public Document getDocument() {
    return this.document;
  }

  @Override
  public LayoutEditorModel getModel() {
    return this.document.getModel();
  }

  private void setImageRef(ComponentPreview preview) {
    // A preview whose rel path no longer matches the preview storage is dropped (set to null)
    // rather than stored.
    if (previewStorage != null && preview != null
        && !TypeConversion.equals(preview.getRelPath(), previewStorage.getRelpath())) {
      // preview image is no longer matching the preview storage
      // for the page. Therefore, reset the preview image ref.
      this.imageRef.set(null);
    } else {
      this.imageRef.set(preview);
    }
  }

  public void dispose() {
    setImageRef(null);
  }

  /**
   * Copies the assigned attributes (preview image) from an other component.
   *
   * @param other
   *          the component, from which the attributes are taken.<br>
   *          It must be an instance of the same class.
   */
  @Override
  void copyAttributesFrom(DocumentComponent other) {
    Page otherPage = (Page) other;
    setImageRef(otherPage.imageRef.get());
  }

  /**
   * Returns the sequence index of this page in the document.
   *
   * @return the sequence index of this page in the document.
   */
  public int getSequenceIndex() {
    return this.sequenceIndex;
  }

  /**
   * Returns true for right sided pages in a double sided document.
   *
   * @return true for right sided pages in a double sided document.
   */
  public boolean isRightSide() {
    return this.isRightSide;
  }

  /**
   * Returns the storage item, which contains the preview image of the original
   * page.
   * <p>
   * <strong>Important:</strong> This storage item might be non-persistent!
   *
   * @return the storage item, which contains the preview image of the original
   *         page or null, if no preview item for the original page exists.<br>
   */
  @Override
  public StorageItem getPreviewStorage() {
    return this.previewStorage;
  }

  /**
   * Returns a list containing all components of this page.<br>
   * Remember: A component which belongs to a box is also a child of this page.
   *
   * @return a list containing all components of this page.
   */
  public final List<DocumentComponent> getAllComponents() {
    // This is the internal list, not a copy; callers must not modify it.
    return this.allComponents;
  }

  /**
   * Adds all components of this page to the result collector.
   *
   * @param result
   *          the result collector, in which all components of this page will be
   *          stored.
   */
  public final void getAllComponents(Collection<? super DocumentComponent> result) {
    result.addAll(this.allComponents);
  }

  /**
   * Adds all boxes of this page to the result collector.<br>
   *
   * @param result
   *          the result collector, in which all boxes of this page will be
   *          stored.
   */
  public void getAllBoxes(Collection<? super Box> result) {
    for (DocumentComponent component : this.allComponents) {
      if (component.isBox())
        result.add((Box) component);
    }
  }

  /**
   * Returns the number of all components on this page.
   *
   * @return the number of all components on this page.
   */
  public int getCountComponents() {
    return this.allComponents.size();
  }

  /**
   * Returns the number of all boxes on this page.
   *
   * @return the number of all boxes on this page.
   */
  public int getCountBoxes() {
    int count = 0;
    for (DocumentComponent component : this.allComponents) {
      if (component.isBox())
        count++;
    }
    return count;
  }

  /**
   * Returns the link to the image of this page, or null if no image is set.
   *
   * @return the link to the image of this page.
   */
  @Override
  public ComponentPreview getPreview() {
    return this.imageRef.get();
  }

  @Override
  public void setPreview(ComponentPreview preview) {
    setImageRef(preview);
  }

  public DocumentComponent getComponentAtOffset(double x, double y) {
    // Returns the first hit in asset order, which may be a container rather than its inner
    // component.
    for (DocumentComponent component : getAllComponents()) {
      if (component.containsPagePoint(x, y)) {
        return component;
      }
    }
    return null;
  }

  public void getComponentsAtOffset(double x, double y, Collection<DocumentComponent> result) {
    for (DocumentComponent component : getAllComponents()) {
      if (component.containsPagePoint(x, y)) {
        result.add(component);
      }
    }
  }

  public Box getBoxAtOffset(double x, double y) {
    for (DocumentComponent component : getAllComponents()) {
      if (component.isBox() && component.containsPagePoint(x, y)) {
        return (Box) component;
      }
    }
    return null;
  }

  public void getBoxesAtOffset(double x, double y, Collection<? super Box> result) {
    for (DocumentComponent component : getAllComponents()) {
      if (component.isBox() && component.containsPagePoint(x, y)) {
        result.add((Box) component);
      }
    }
  }

  @Override
  public String toDebugString() {
    StringBuilder buf = new StringBuilder("[");
    buf.append("sequence-idx=").append(this.sequenceIndex);
    buf.append(", element-idx=").append(this.assetElementStub.getIndex());
    buf.append(", width=").append(this.bounds.width);
    buf.append(", height=").append(this.bounds.height);
    buf.append(", isRightSide=").append(this.isRightSide);
    buf.append(", components=").append(this.allComponents);
    buf.append("]");
    return buf.toString();
  }

  /**
   * Returns the sequence index and the id of this page.
   *
   * @return the string representation of this page.
   */
  @Override
  public String toString() {
    return "page[" + this.sequenceIndex + ", id " + this.uid + "]";
  }

  /**
   * Returns the XML representation of this page for debugging purposes.
   *
   * @return the XML representation of this page for debugging purposes.
   */
  @Override
  public AXml toDebugXml() {
    AXml xml = super.toDebugXml("page");
    xml.setAttr("right-side", this.isRightSide);
    // State bit 2 is reported as "modified".
    if (hasState(2))
      xml.setAttr("modified", true);
    if (this.previewStorage != null)
      xml.setAttr("preview-storage-rel-path", this.previewStorage.getRelpath());
    ComponentPreview preview = this.imageRef.get();
    if (preview != null)
      xml.setAttr("preview-rel-path", preview.getRelPath());
    return xml;
  }

  final void componentRemovedFromPage(DocumentComponent component) {
    // Works on an array copy: removeFromArr marks removed entries, and non-null entries are copied
    // back in their original order. Descendants of the component are removed too.
    DocumentComponent[] components = new DocumentComponent[this.allComponents.size()];
    this.allComponents.toArray(components);
    boolean removed = DocumentHelper.removeFromArr(component, components);
    assert removed : "component" + component + " is not a child of page " + getSequenceIndex();
    if (component.hasChildren()) {
      for (DocumentComponent child : component.getChildComponentsRecursive()) {
        removed = DocumentHelper.removeFromArr(child, components);
        assert removed : "component" + child + " is not a child of page " + getSequenceIndex();
      }
    }
    this.allComponents.clear();
    for (DocumentComponent c : components) {
      if (c != null)
        this.allComponents.add(c);
    }
  }

  final void componentAddedToPage(DocumentComponent component) {
    assert component.parent != null : "component has not yet a parent: " + component;
    assert component.parent.getPage() == this : "parent of component " + component +
        " does not belong to page " + this;
    // Rebuilt from the tree instead of inserted, to keep asset order. This costs a full traversal
    // on each add.
    this.allComponents.clear();
    this.getChildComponentsRecursive(this.allComponents);
    assert this.allComponents.contains(component) : "component " + component +
        " is not added to any container of page " + this;
  }

  public AssetFormat getAssetFormat() {
    return this.assetFormat;
  }

  public Page getOppositePage() {
    if (!document.isDoubleSided())
      return null;
    // A right page pairs with the previous index and a left page with the next one. For example,
    // the right page at index 3 pairs with index 2. Index 0 on a right page yields null.
    int otherPageIndex = isRightSide ? getSequenceIndex() - 1 : getSequenceIndex() + 1;
    return otherPageIndex >= 0 ? document.getPage(otherPageIndex) : null;
  }
}
