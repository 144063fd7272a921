/*
 * Shows an asset that the edited XML refers to, either as a numeric asset ID in the widget's
 * source value or as a REST URL in an xlink:href attribute, and lets the user drop assets,
 * templates or a single file onto it to set that reference. updateContent resolves the asset ID,
 * renders a first pass at once, and queues the widget in a static list shared by all instances.
 * One background action drains that list, at most 50 widgets per run: it loads each asset from the
 * client cache, renders phase 2 off the event thread, then renders phase 3 and registers the asset
 * on the event thread. A single listener per editor reloads widgets whose asset changed, and
 * drops, detach, context menu and double-click checkout all act on the current asset reference.
 */
package com.evtator.client.javaclient.xmleditor;

import com.evtator.client.javaclient.assettable.AssetTransferable;
import com.evtator.client.javaclient.contenteditor.assetplacements.ChildAssetRelUpdater;
import com.evtator.client.javaclient.uiactions.CheckoutUIAction;
import com.evtator.client.javaclient.util.JavaClientFlavorUtil;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.contenteditor.ServiceURLParser;
import com.evtator.client.support.applet.contenteditor.ServiceURLUtil;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.textediting.CueTextPainter;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.CheckinNewAction;
import com.evtator.client.support.asset.control.ClientAssetCache;
import com.evtator.client.support.asset.control.DefaultAssetManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetOwner;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetRegistry;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.template.ApplyTemplateActionNew;
import com.evtator.client.support.template.TemplateUtil;
import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.DefaultUIActionController;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.JContextMenuShower;
import com.evtator.client.uisupport.application.MenuBuilder;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.dnd.AbstractDragAndDropHandler;
import com.evtator.client.uisupport.dnd.DnDContext;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragAndDropHandler;
import com.evtator.client.uisupport.dnd.DragItemContainer;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.client.uisupport.dnd.DropContainer;
import com.evtator.client.uisupport.swing.AbstractDragAndDropPanel;
import com.evtator.client.uisupport.util.RestoreManager;
import com.evtator.client.uisupport.xmleditor2.FilterSet;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.WidgetModel.SlotContext;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.EditFieldWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.ForEachWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.HtmlWidget;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.fj.Tuple;
import com.evtator.support.io.FileBase;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import de.wim.outldd.OutlookDD;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Widget which shows data from an embedded asset (either as asset ID or as REST URL).
 */
public class AssetRefWidget extends XMLWidget implements AssetOwner {

  public static final String NAME = "assetref";

  /**
   * XLink namespace URI, written as xmlns:xlink when a link is stored in XLINK mode; detachAsset
   * removes it again.
   */
  private static final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";
  private static final String ATTR_XLINK_HREF = "xlink:href";
  private static final String ATTR_XLINK_ROLE = "xlink:role";

  /**
   * How the reference is stored: ID keeps the asset ID as the source value, XLINK keeps a REST URL
   * on a link element.
   */
  enum LinkMode {
    ID, XLINK;
    /**
     * Both "xlink+rest" and "xlink+rest+versioned" map to XLINK; the versioned variant is kept
     * apart in isVersionedLink. Any other string gives null, and then neither the ID nor the XLINK
     * branch in updateContent or writeLinkIntoModel runs.
     */
    public static LinkMode parse(String modeString) {
      if ("id".equals(modeString))
        return ID;
      if ("xlink+rest".equals(modeString))
        return XLINK;
      if ("xlink+rest+versioned".equals(modeString))
        return XLINK;
      return null;
    }
  }

  /**
   * Content object wrapping an asset reference for the render component.
   */
  private static class AssetRefContentObject implements AssetRefRenderComponent.ContentObject {

    /**
     * Wrapped so the render component gets both the reference (getObject) and its XML (getXml)
     * from one object.
     */
    private final AssetRef assetRef;

    AssetRefContentObject(AssetRef assetRef) {
      this.assetRef = assetRef;
    }

    @Override
    public Object getObject() {
      return assetRef;
    }

    @Override
    public AXml getXml() {
      return assetRef.xml();
    }
  }

  private final LinkMode linkMode;

  /**
   * True only for "xlink+rest+versioned"; writeLinkIntoModel then puts the expected version into
   * the URL, otherwise it passes -1.
   */
  private final boolean isVersionedLink;

  /**
   * Stays null in headless editors, because createComponents returns early there; updateContent
   * also returns early when headless, so it is never used.
   */
  private AssetRefRenderComponent renderComponent;

  /**
   * Asset currently shown and registered with this widget as owner; null when nothing is linked or
   * while the first evaluation is still pending. Drag, context menu, checkout and the drop checks
   * all read it.
   */
  private AssetRef assetRef;

  /**
   * Asset ID resolved by updateContent; -1 means no reference. The background evaluation reads it
   * from another thread to build the cache key.
   */
  private long myAssetId = -1l;

  /**
   * The evaluation action currently running, or null.
   */
  private static AsyncUIAction activeAction;

  /**
   * Widgets waiting for asynchronous evaluation of their linked asset references;
   * shared by all widgets so that they are evaluated by a single action.
   */
  private final static List<AssetRefWidget> asyncEvaluateList = Collections.synchronizedList(new ArrayList<AssetRefWidget>());

  /**
   * The task scheduled to start the evaluation action, or null if none is pending.
   */
  private static Runnable asyncEvaluateTask;

  /**
   * Drop filter.
   */
  private FilterSet dropFilter;

  /**
   * The asset display panel.
   */
  private MyDragContainer viewPanel;

  // data source for current drag-and-drop; only valid during DnD operation
  private transient DragSourceInfo dragSourceInfo;

  // assets to be dropped are allowed to drop; only valid during DnD operation
  private transient Boolean dropAllowed;

  /**
   * If set to true, it is allowed to drop a different asset into this
   * widget to replace the current asset.
   */
  private final boolean allowDropReplace;

  /**
   * Holds the single-asset selection that context menu actions work on; getContextMenu refreshes
   * it before each show.
   */
  private final AssetSelectionImpl assetSelection = new AssetSelectionImpl();

  /**
   * Hidden window, kept out of the window list, whose selections contain assetSelection, so the UI
   * action controller has a window and a selection to resolve actions against.
   */
  private final AbstractWindow dummyWindow = new AbstractWindow("dummy") {
    {
      // Runs in the instance initializer, so the selection is registered before
      // uiActionController, declared after this field, reads getAppWindow.
      init(null);
    }

    @Override
    protected void init(Map<String, Object> properties) {
      getSelections().put(assetSelection);
    }

    @Override
    protected WindowImpl createWindowComponent() {
      return new FrameImpl(this);
    }

    @Override
    protected boolean isInWindowList() {
      return false;
    }
  };

  /**
   * Context is set to this widget in the constructor; the controller builds and updates the
   * context menu actions.
   */
  private final DefaultUIActionController uiActionController = new DefaultUIActionController(dummyWindow.getAppWindow());

  /**
   * Built once on first use from the application definition and then reused.
   */
  private JPopupMenu contextMenu;

  /**
   * Updater for child asset relations, used for content placements.
   */
  private ChildAssetRelUpdater childAssetRelUpdater;

  private final boolean isContentPlacement;

  /**
   * One instance per editor, registered as a window service; only assetsChanged does any work.
   */
  private static final class MyAssetEventListener implements AssetEventListener, Runnable {

    final XMLEditor xmlEditor;

    MyAssetEventListener(XMLEditor xmlEditor) {
      this.xmlEditor = xmlEditor;
    }

    @Override
    public void assetsAssigned(long[] assetIDs, int[] parties) {
    }

    @Override
    public void assetsChanged(AssetRef[] assets) {
      // Changes are ignored while the editor is destroyed, before editing has started, or while
      // the editor is running a content update.
      if (xmlEditor.isDestroyed() || !xmlEditor.isEditingStarted() || xmlEditor.isContentUpdateActive())
        return;
      // Each AssetRefWidget in the editor whose current assetRef matches one of the changed assets
      // reloads its content; widgets without an assetRef are skipped.
      for (AssetRefWidget widget : xmlEditor.getWidgets(AssetRefWidget.class)) {
        if (widget.assetRef != null && AssetUtil.containsSameAssetRef(assets, widget.assetRef))
          widget.doUpdateContent();
      }
    }

    @Override
    public void assetsNew(AssetRef[] assets) {
    }

    @Override
    public void assetsRemoved(AssetRef[] assets) {
    }

    // Deregister from window, see registration below
    @Override
    public void run() {
      // Added as an on-destroy task of the editor, so the window drops this listener when the
      // editor is destroyed; does nothing if the window is already gone.
      AbstractWindow window = xmlEditor.getAbstractWindow();
      if (window != null) {
        window.deregisterService(AssetEventListener.class, this);
      }
    }

  }

  /**
   * Create a new assetref widget.
   * @param widgetXml contains widget definition
   * @param xmlEditor the editor containing the widget
   * @param dialogPart part the widget occurs in
   */
  public AssetRefWidget(final AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
    super(NAME, widgetXml, xmlEditor, dialogPart, model, false);

    // The "link-mode" attribute defaults to "id".
    String modeString = widgetXml.getAttr("link-mode", "id");
    linkMode = LinkMode.parse(modeString);
    // Given parse, this holds only for "xlink+rest+versioned".
    isVersionedLink = linkMode == LinkMode.XLINK && modeString.endsWith("+versioned");
    allowDropReplace = widgetXml.getBoolean("@allow-drop-replace", false);
    uiActionController.setContext(this);

    // Headless editors register nothing and get no child relation updater.
    if (!xmlEditor.isHeadless()) {
      AbstractWindow window = xmlEditor.getAbstractWindow();
      if (window != null) {
        // Matched by deregisterAssetOwner in destroy.
        window.registerAssetOwner(this);

        // check if have registered a listener before (only one needed per dialog/Window)
        boolean listenerAlreadyRegistered = false;
        // All widgets of one editor share a single listener: the first widget registers it and
        // later widgets find it here by comparing the editor instance.
        for (AssetEventListener listener : window.getServices(AssetEventListener.class)) {
          if (listener instanceof MyAssetEventListener && ((MyAssetEventListener)listener).xmlEditor == xmlEditor) {
            listenerAlreadyRegistered = true;
            break;
          }
        }
        if (!listenerAlreadyRegistered) {
          MyAssetEventListener listener = new MyAssetEventListener(xmlEditor);
          window.registerService(AssetEventListener.class, listener);
          // avoid memory leak
          xmlEditor.addOnDestroyTask(listener);
        }
      }
      // Stays null in headless editors, so code that uses it checks for null first.
      childAssetRelUpdater = xmlEditor.getProperty(XMLEditorProperties.CHILD_REL_UPDATER);
    }
    isContentPlacement = widgetXml.getBoolean("@is-content-placement", false);
    // Optional "cuetext" attribute; MyDropContainer paints it while the widget is empty.
    cueText = widgetXml.getAttrObject("cuetext");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void createComponents() {
    // Headless editors get no Swing components at all; updateContent relies on this same check.
    if (xmlEditor.isHeadless())
      return;

    renderComponent = AssetRefRenderComponent.createRenderComponent(this);
    // Filter from the "xe:drop-filter" definition; null means every single dropped asset is
    // accepted.
    dropFilter = WidgetModel.getFilterSet(xmlEditor, widgetXml, null, "xe:drop-filter", false);

    // Nesting from outside in: MyDropContainer (the widget component), an optional EScrollPane,
    // MyDragContainer, and the render component.
    viewPanel = new MyDragContainer();
    viewPanel.setOpaque(false);
    viewPanel.add(renderComponent.getComponent(), BorderLayout.CENTER);

    final JComponent viewComponent;
    if (widgetXml.getAttrBoolean("scrollpane", false)) {
      EScrollPane scrollPane = new EScrollPane(viewPanel);
      viewComponent = scrollPane;
    }
    else {
      viewComponent = viewPanel;
    }

    // Color and font styles go to the render component; border styles go to the outer container
    // below.
    applyColorStyles(renderComponent.getComponent(), style);
    applyFontStyle(renderComponent.getComponent(), style);

    MyDropContainer container = new MyDropContainer();
    container.setOpaque(false);
    container.setDragHandler(new MyDropHandler());
    container.add(viewComponent, BorderLayout.CENTER);

    applyBorderStyles(container);

    component = container;

    // Before each show, the factory sets the selection through getContextMenu and then updates the
    // UI actions, so enabled states match the current asset. It returns null when no asset is
    // linked.
    JContextMenuShower contextMenuShower = new JContextMenuShower(new JContextMenuShower.PopupMenuFactory() {

      JPopupMenu contextMenu;

      @Override
      public JPopupMenu createPopupMenu() {
        contextMenu = getContextMenu();
        uiActionController.updateUIActions();
        return contextMenu;
      }

    });

    renderComponent.getComponent().addMouseListener(contextMenuShower);
    renderComponent.getComponent().addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A left-button double click checks out the current asset.
        if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
          checkout(e);
      }
    });
  }

  @Override
  public Font getDefaultFont() {
    // Shares the default font of HtmlWidget.
    return HtmlWidget.DEFAULT_FONT;
  }

  /**
   * Drag source around the render component; MyDragHandler offers the current asset and passes
   * drops up to the parent drop container.
   */
  private final class MyDragContainer extends AbstractDragAndDropPanel {

    MyDragContainer() {
      super(new MyDragHandler());
    }

    /**
     * Lets checkDropConditions recognise drags that start in another AssetRefWidget, or in this
     * one.
     */
    public AssetRefWidget getWidget() {
      return AssetRefWidget.this;
    }

    @Override
    public String toString() {
      // Shows the loaded reference if there is one, otherwise only the resolved ID.
      return "AssetRefWidget.DragContainer[" + (assetRef != null ? assetRef : myAssetId) + ", destroyed=" + isDestroyed() + "]";
    }

  }

  /**
   * Panel which handles drop of assets and displays outline rectangle during
   * a drop operation.
   */
  private final class MyDropContainer extends AbstractDragAndDropPanel {

    /**
     * Outline drawn while an allowed drag hovers; null when hidden.
     */
    private Rectangle cueRectangle;

    private final RestoreManager restoreManager = new RestoreManager(this);

    /**
     * Created only when a cue text is configured.
     */
    private CueTextPainter cueTextPainter;

    MyDropContainer() {
      if (cueText != null) {
        cueTextPainter = new CueTextPainter(this) {
          // activeAction is static, so an evaluation running in any widget hides the cue text, and
          // so does an asset already linked here.
          protected boolean mustPaintCueTextForComponent() {
            // Display cue text only if there are currently no async actions on going and nothing was dropped yet
            // (Note: current content display (name and file icon) is not affected by this method
            return activeAction == null && assetRef == null;
          }

          @Override
          protected void getTextDrawPosition(Graphics g, Insets insets, Point position) {
            // Centers the text. With width 200, insets 5/5 and a text width of 90: x = 5 + (190 -
            // 90) / 2 = 55. Text wider than the space clamps to the left inset. getY is the
            // negative ascent, so subtracting it moves the baseline down: height 40, insets 2/2,
            // text height 16, y -12 gives 2 + 10 + 12 = 24.
            Rectangle2D stringBounds = g.getFontMetrics().getStringBounds(getCueText(), g);
            position.x = (int)(insets.left + Math.max((getWidth() - insets.left - insets.right - stringBounds.getWidth()) / 2d, 0d));
            position.y = (int)(insets.top+(getHeight() - insets.top - insets.bottom - stringBounds.getHeight()) / 2d - stringBounds.getY());
          }
        };
        cueTextPainter.setCueText(new EditFieldWidget.WidgetCueTextResolver(AssetRefWidget.this, cueText));
        cueTextPainter.setPaintCueTextWhenFocused(true);
      }
    }

    @Override
    public void paint(Graphics g) {
      // Always draws a 1-pixel frame on the outer edge. During a drag it also draws the outline
      // one pixel inside it: at size 100x30, drawRect(1, 1, 97, 27) covers x 1..98 inside the
      // frame at 0..99.
      DesktopRenderingHints.setHints(g);
      super.paint(g);
      g.setColor(Colors.getForeground());
      g.drawRect(0, 0, (getWidth()) - 1, (getHeight()) - 1);
      if (cueRectangle != null) {
        g.drawRect(cueRectangle.x + 1, cueRectangle.y + 1, cueRectangle.width - 3, cueRectangle.height - 3);
      }
      if (cueTextPainter != null)
        cueTextPainter.paintCueText(g);
    }

    void setDropRectangleVisible(boolean visible) {
      if (visible) {
        // Covers the whole container at its current size, with the origin at 0,0.
        cueRectangle = new Rectangle(getSize());
      }
      else {
        cueRectangle = null;
      }
      restoreManager.restore(cueRectangle);
    }

    @Override
    public String toString() {
      return "MyDropContainer#" + System.identityHashCode(this);
    }

    @Override
    public void handleDrag(int dragX, int dragY) {
      super.handleDrag(dragX, dragY);
      // Drags are also passed to the enclosing drop target, so outer containers can react as well.
      DnDUtil.handleDragAtParent(this, dragX, dragY);
    }

    @Override
    public boolean handleDrop(Transferable transferable, int dropX, int dropY, int dropAction, int modifiers) {
      // When this container refuses the drop, the enclosing drop target gets a chance to take it.
      return super.handleDrop(transferable, dropX, dropY, dropAction, modifiers) || DnDUtil.handleDropAtParent(this, transferable, dropX, dropY, dropAction, modifiers);
    }
  }

  private final class MyDropHandler extends AbstractDragAndDropHandler {

    @Override
    public void handleDrag(JComponent component, int dragX, int dragY) {
      try {

        // When dropping here is not allowed, no outline is shown at all.
        if (!checkDropConditions()) {
          return;
        }

        Transferable transferable = DnDContext.getReceivedTransferable();
        if (transferable == null) {
          return;
        }

        // Only asset tree nodes, templates and file lists are considered.
        if (!transferable.isDataFlavorSupported(AssetTransferable.ASSET_TREE_NODE_FLAVOR)
            && !transferable.isDataFlavorSupported(TemplateUtil.TEMPLATE_TREE_NODE_FLAVOR)
            && !JavaClientFlavorUtil.hasFileListDataFlavor(transferable)
        ) {
          return;
        }

        // Compared by identity. A new drag source resets the cached decision, so the filter runs
        // once per drag and not on every mouse move.
        if (dragSourceInfo != DnDContext.getDragSourceInfo()) {
          // new data source
          clearDnDContext();
          dragSourceInfo = DnDContext.getDragSourceInfo();
        }

        // Any file list is allowed at this point; the filter is applied later in handleFileDrop,
        // once a temporary asset exists. A drag that is not one single asset returns with
        // dropAllowed still null, so the decision is tried again on the next move.
        if (dropAllowed == null) {
          dropAllowed = Boolean.FALSE;
          if (JavaClientFlavorUtil.hasFileListDataFlavor(transferable)) {
            dropAllowed = Boolean.TRUE;
          }
          else {
            AssetRef dragAssetRef = getTransferredAsset(transferable);

            if (dragAssetRef != null) {
              if (dropFilter == null) {
                //if there is no dropfilter, allow each dropped asset
                dropAllowed = Boolean.TRUE;
              }
              else {
                // The slot context is set so the filter sees this widget's slot, and it is
                // restored in finally even if the filter throws.
                SlotContext ctx = model.setSlotContext();
                try {
                  dropAllowed = dropFilter.applyFilters(dragAssetRef.xml());
                }
                finally {
                  model.restoreSlotContext(ctx);
                }
              }
            }
            else {
              return;
            }
          }
        }

        // show drop rectangle only if file can be imported;
        // don't draw drop rectangle if drop operation is not allowed
        if (!dropAllowed.booleanValue()) {
          return;
        }

        MyDropContainer dropContainer = (MyDropContainer)component;
        // A call with both coordinates negative, such as -1,-1, hides the outline; any other
        // position shows it.
        dropContainer.setDropRectangleVisible(dragX >= 0 || dragY >= 0);

      }
      catch (Exception ex) {
        // Errors are only logged, so a failing check never breaks the drag.
        logger.log(Level.SEVERE, "cannot handle drag", ex);
      }
    }

    @Override
    public Point getActualDropLocation(JComponent component, Transferable transferable, Rectangle dragBounds, Point dragLocation) {
      return null;
    }

    @Override
    public boolean handleDrop(JComponent component, Transferable transferable, int dropX, int dropY, int dropAction, int modifiers) {
      try {
        ((MyDropContainer)component).setDropRectangleVisible(false);
        // Refuses drops without a source key, before editing has started, in headless editors, or
        // after the widget is destroyed.
        if (model.getSourceKey() == null || !editingStarted || xmlEditor.isHeadless() || isDestroyed()) {
          return false;
        }

        if (!checkDropConditions()) {
          return false;
        }

        AssetRef newAssetRef = getTransferredAsset(transferable);
        if (newAssetRef == null) {
          // The second argument is true only on Windows when the native drag helper reports data
          // available.
          FileBase[] files = JavaClientFlavorUtil.getTransferFiles(transferable, AppEnvironment.isWindows() && (OutlookDD.isDataAvail()));
          // only one file supported so far
          if (files != null && files.length == 1) {
            // This returns straight out of the try, so the doUpdateContent below is skipped; the
            // checkin action refreshes the content itself when it finishes.
            return handleFileDrop(files[0], modifiers);
          }
          return false;
        }
        else {
          SlotContext slotContext = model.setSlotContext();
          try {
            if (dropFilter != null && !dropFilter.applyFilters(newAssetRef.xml())) {
              //if a drop filter exists and rejects the asset, return
              return false;
            }
            else {
              // Templates are turned into new assets asynchronously; plain assets are linked at
              // once with their ID and version.
              if (!transferable.isDataFlavorSupported(TemplateUtil.TEMPLATE_TREE_NODE_FLAVOR)) {
                writeLinkIntoModel(newAssetRef.getId(), newAssetRef.getVersion());
              }
              else {
                handleTemplateDrop(newAssetRef, modifiers);
              }
            }
          }
          finally {
            model.restoreSlotContext(slotContext);
          }
        }
      }
      finally {
        // Runs on every path, early returns included, so the next drag starts with fresh state.
        clearDnDContext();
      }

      // Reached only after a plain asset or template drop that passed the filter.
      doUpdateContent();
      return true;
    }

    /**
     * Checks the template flavor first. An asset tree node yields a result only when it carries
     * exactly one asset. Any exception gives null, which callers treat the same as "no asset".
     */
    private AssetRef getTransferredAsset(Transferable transferable) {
      try {
        AssetRef dragAssetRef = null;
        if (transferable.isDataFlavorSupported(TemplateUtil.TEMPLATE_TREE_NODE_FLAVOR)) {
          dragAssetRef = TemplateUtil.getTransferredAsset(transferable);
        }
        else if (transferable.isDataFlavorSupported(AssetTransferable.ASSET_TREE_NODE_FLAVOR)) {
          AssetTransferable assetQueryTransferable = (AssetTransferable)transferable.getTransferData(AssetTransferable.ASSET_TREE_NODE_FLAVOR);
          AssetRef[] dragAssetRefs = assetQueryTransferable.getTransferAssets();
          dragAssetRef = dragAssetRefs.length == 1 ? dragAssetRefs[0] : null;
        }
        return dragAssetRef;
      }
      catch (Throwable e) {
        // continue
        return null;
      }
    }

    private boolean handleFileDrop(FileBase file, int modifiers) {
      logger.info("Dropped file: " + file);

      // Without the permission to check in new assets, file drops are refused.
      if (!AssetPermissionManager.getPermissionCheckinNew()) {
        return false;
      }

      // Tests both the extended and the older ALT mask, so either form of the modifiers counts.
      boolean isAltModifier = (modifiers & InputEvent.ALT_DOWN_MASK) != 0 || (modifiers & InputEvent.ALT_MASK) != 0;
      ApplicationSession appSession = ApplicationSession.getSession();
      boolean nameWithoutExtension = DefaultAssetManager.isCreateNewAssetsWithoutFileExtension(appSession);
      // The file becomes a temporary asset first, so the drop filter can test its XML like any
      // other asset.
      final AssetRef newAssetRef = AssetFactory.createTempAsset(appSession, file, null, nameWithoutExtension);
      if (dropFilter != null) {
        SlotContext ctx = model.setSlotContext();
        try {
          if (!dropFilter.applyFilters(newAssetRef.xml())) {
            return false;
          }
        }
        finally {
          model.restoreSlotContext(ctx);
        }
      }
      // Shows the temporary asset right away, before the checkin has finished.
      setTempAsset(newAssetRef);
      CheckinNewAction checkInAction = CheckinNewAction.createInstance(appSession,
          null,
          new AssetRef[] {newAssetRef},
          null,
          false,
          !isAltModifier);
      // On completion the new asset's ID and version are written into the model; in any other end
      // state the render is cleared. The content is reloaded either way. The drop already counts
      // as handled when this starts.
      new AsyncUIAction(xmlEditor.getAbstractWindow(), checkInAction) {
        @Override
        protected void doInEventDispatchThread(Action.ActionState state) {
          if (state == Action.ActionState.COMPLETED) {
            setAssetID(newAssetRef.getId(), newAssetRef.getVersion());
          }
          else {
            renderComponent.clear();
          }
          doUpdateContent();
        }
      }.start();
      return true;
    }

    /**
     * Runs in the background: loads the template's current version, applies it (with a dialog
     * unless Alt is held), shows the first result as a temporary asset, and checks in all results.
     */
    private void handleTemplateDrop(final AssetRef dragAssetRef, final int modifiers) {
      final long dragAssetId = dragAssetRef.getId();
      final ApplicationSession appSession = ApplicationSession.getSession();

      new AsyncUIAction(xmlEditor.getAbstractWindow(), "Apply template") {
        private volatile ApplyTemplateActionNew templateAction;
        private volatile AssetRef[] newAssetRefs;

        @Override
        protected void execute() throws UserCancelledException, Throwable {
          AssetRef templateAssetRef = LoadAssetsAction.loadAssetCurrVersion(this, dragAssetId, 0);
          // A template that can no longer be loaded makes the action fail here.
          Check.notNull(templateAssetRef, "drag asset with id {0} not found in database", new Object[] {dragAssetId});

          boolean isAltModifier = (modifiers & InputEvent.ALT_DOWN_MASK) != 0 || (modifiers & InputEvent.ALT_MASK) != 0;
          templateAction = new ApplyTemplateActionNew(templateAssetRef);
          templateAction.setShowDialog(!isAltModifier, null);
          this.executeNextEx(templateAction);
          newAssetRefs = templateAction.getResultAssetRefs();
          // setTempAsset touches Swing and starts another action, so it runs on the event thread,
          // and this thread waits for it.
          SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
              setTempAsset(newAssetRefs[0]);
            }
          });
          CheckinNewAction checkInAction = CheckinNewAction.createInstance(appSession,
              null,
              newAssetRefs,
              null,
              false,
              false
              );
          checkInAction.setOption(21, Boolean.FALSE);
          executeNextEx(checkInAction);
        }

        // Only the first result is linked to the widget, even though all results were checked in.
        @Override
        protected void doInEventDispatchThread() {
          AssetRef newAssetRef = newAssetRefs[0];
          setAssetID(newAssetRef.getId(), newAssetRef.getVersion());
          doUpdateContent();
        }
      }.start();
    }

    /**
     * @return true if dropping on this widget is allowed
     */
    private boolean checkDropConditions() {
      // Read-only widgets never accept drops.
      if (isReadonly()) {
        return false;
      }

      // unless it is allowed to drop a different asset onto this widget,
      // do not accept a new asset if this widget already has an asset
      // assigned or an evaluation is running
      if (!allowDropReplace && (activeAction != null || assetRef != null)) {
        return false; // already has asset assigned
      }

      // Drags that start in this widget are refused, and so are drags between two widgets inside
      // the same for-each element. When neither widget has a for-each parent, the drop is allowed.
      DragItemContainer origin = DnDContext.getDragOrigin();
      if (origin instanceof MyDragContainer) {
        AssetRefWidget sourceWidget = ((MyDragContainer)origin).getWidget();
        if (sourceWidget == AssetRefWidget.this) {
          return false; // does not make sense to drag to same widget
        }
        XMLWidget forEachWidget = sourceWidget.findParentWidget(ForEachWidget.class);
        if (forEachWidget != null && forEachWidget == findParentWidget(ForEachWidget.class)) {
          return false; // does not make sense to drag to other widget inside same for-each element
        }
      }
      return true;
    }

  }

  /**
   * Default drag handler: dispatches drop event to parent drop container.
   */
  private final class MyDragHandler implements DragAndDropHandler {
    @Override
    public void handleDrag(JComponent component, int dragX, int dragY) {
      // The nearest drop container above is normally this widget's MyDropContainer, so drags over
      // the displayed asset reach MyDropHandler.
      DropContainer parentDropContainer = getParentDropContainer(component);
      if (parentDropContainer != null) {
        parentDropContainer.handleDrag(dragX, dragY);
      }
    }
    @Override
    public Point getActualDropLocation(JComponent component, Transferable transferable, Rectangle dragBounds, Point dragLocation) {
      return null;
    }
    private DropContainer getParentDropContainer(Component component) {
      // Starts at the parent, so the component itself is never returned.
      for (component = component.getParent(); component != null; component = component.getParent()) {
        if (component instanceof DropContainer) {
          return (DropContainer)component;
        }
      }
      return null;
    }
    @Override
    public boolean handleDrop(JComponent component, Transferable transferable, int dragX, int dragY, int dropAction, int modifiers) {
      DropContainer parentDropContainer = getParentDropContainer(component);
      if (parentDropContainer != null) {
        return parentDropContainer.handleDrop(transferable, dragX, dragY, dropAction, modifiers);
      }
      return false;
    }
    @Override
    public Rectangle getItemBounds(JComponent component, Object item) {
      // The whole component stands for the dragged asset.
      if (!(item instanceof AssetRef))
        return null;
      return new Rectangle(component.getSize());
    }
    @Override
    public Object getItemAt(JComponent component, int dragX, int dragY) {
      // The current asset is returned wherever the press happens.
      return assetRef;
    }
    @Override
    public Object[] getDragItems(JComponent component, Point dragOrigin) {
      // Clears stale per-drag state as a new drag begins.
      clearDnDContext();
      if (assetRef == null)
        return null; // currently no asset to drag

      // A source value marked as deleted is not offered for dragging.
      Value value = model.getSourceValue();
      if (value.isDeletedObject())
        return null; // current asset is being deleted

      return new Object[] { assetRef };
    }
    @Override
    public boolean useVisibleRectangleForDragImage(JComponent component) {
      return true;
    }
    @Override
    public boolean useActualDropLocationInDestination(JComponent component) {
      return false;
    }
    @Override
    public Transferable createTransferable(JComponent component, Object[] items) {
      // getDragItems only ever returns one asset.
      assert items.length == 1;
      return new AssetTransferable(xmlEditor.getAppWindow(), new AssetRef[] { (AssetRef)items[0] });
    }
    @Override
    public DragSourceInfo getCustomDragSourceInfo(JComponent component, Point dragOrigin) {
      return null;
    }
    @Override
    public void dragCanceled(JComponent component) {
      clearDnDContext();
    }

  }

  private void clearDnDContext() {
    // Resets both per-drag caches; called when a new source appears, on drop, at drag start and on
    // cancel.
    dropAllowed = null;
    dragSourceInfo = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void updateContent(boolean updateVisuals) {
    // No components exist in headless editors, so nothing is resolved or rendered.
    if (xmlEditor.isHeadless())
      return;

    Asset newAsset = null;
    boolean isDeletedElement = false;
    // ID mode reads the asset ID from the source value, with -1 as the default.
    if (LinkMode.ID == linkMode) {
      if (model.hasSource()) {
        Value value = model.getSourceValue();
        isDeletedElement = value.isDeletedObject();
        myAssetId = value.toLong(-1l);
      }
      else {
        // Without a source value, exactly one ref-path element is needed. It is either backed by
        // an Asset object or is an <asset> element copied into a new Asset; in both cases newAsset
        // keeps the loaded XML, so no cache load is needed.
        AXml[] sourceXmls = model.getRefPathSourceXmls();
        if (sourceXmls != null && sourceXmls.length == 1) {
          AXml assetXml = sourceXmls[0];

          if (assetXml.getDataInterface() instanceof Asset) {
            // elements <asset_feature> and <child_asset_rel> can have an asset as child node
            newAsset = (Asset) sourceXmls[0].getDataInterface();
            isDeletedElement = newAsset.isDeleted();
            myAssetId = newAsset.getId();
          }
          else if (assetXml.getNodeName().equals("asset")) {
            // element <asset_property> can have an <asset> element as child node
            newAsset = AssetFactory.createAsset(ApplicationSession.getSession().getDatabaseName(), assetXml.cloneMutableDeep());
            isDeletedElement = newAsset.isDeleted();
            myAssetId = newAsset.getId();
          }
        }
      }
    }
    else if (LinkMode.XLINK == linkMode) {
      // Reset first, so a missing, empty or unparsable href leaves the widget without a reference.
      myAssetId = -1l;
      AXml linkElement = getLinkElement(false);
      if (linkElement != null) {

        String restURL = linkElement.getAttr(ATTR_XLINK_HREF);
        try {
          // ATTENTION -- this should never fail unless someone messes with the XML content directly manually
          if (restURL != null && !restURL.isEmpty()) {
            ServiceURLParser parser = new ServiceURLParser(restURL);
            myAssetId = parser.getAssetId();
          }
        }
        catch (Exception e) {
          logger.warning("Cannot parse REST URL in " + ATTR_XLINK_HREF + " attribute: "
              + restURL + ": " + e.getMessage());
        }
      }
    }

    // No reference, or a reference that is deleted: the old asset is unregistered and the render
    // cleared, and no evaluation is queued.
    if (myAssetId < 0 || isDeletedElement) {
      if (assetRef != null) {
        assetRef.ensureUnregistered(this);
        assetRef = null;
      }
      renderComponent.clear();
      return;
    }

    // The reference now points to a different asset, so the old one is released.
    if (assetRef != null && assetRef.getId() != myAssetId) {
      assetRef.ensureUnregistered(this);
      assetRef = null;
    }
    if (assetRef == null && newAsset != null) {
      // try to use asset XML that's already loaded
      assetRef = new AssetRef(newAsset.cloneDeep()).ensureRegistered(this, false);
    }
    // Null when only the ID is known; phase 1 then renders without asset data until the background
    // evaluation loads it.
    AssetRefContentObject content = (assetRef != null) ? new AssetRefContentObject(assetRef) : null;

    renderComponent.renderPhase1Sync(content);
    // Each widget is queued once. Only the first widget queued creates the task, which runs later
    // on the event thread: if three widgets update in one pass, the first posts the task, the
    // other two only join the list, and a single action evaluates all three.
    if (!asyncEvaluateList.contains(this)) {
      asyncEvaluateList.add(this);
      if (asyncEvaluateTask == null) {
        asyncEvaluateTask = new Runnable() {
          @Override
          public void run() {
            startAsyncEvaluateAction();
          }
        };
        SwingUtilities.invokeLater(asyncEvaluateTask);
      }
    }
  }

  private void startAsyncEvaluateAction() {
    // asynchronously evaluate expressions after widget is currently
    // displayed
    activeAction = new AsyncUIAction(xmlEditor.getAppWindow(), "Evaluate expression") {
      private volatile List<Tuple.P2<AssetRefWidget, AssetRef>> resultList;

      @Override
      protected void execute() throws UserCancelledException, Throwable {
        // Sized from the current queue length, with room for widgets added while the action runs.
        resultList = new ArrayList<Tuple.P2<AssetRefWidget,AssetRef>>(asyncEvaluateList.size() + 10);

        // At most 50 live widgets per run; destroyed widgets are removed without counting. With
        // 120 live widgets queued, three runs handle 50, 50 and 20, because the finish handler
        // posts the task again while the list is not empty.
        for (int doneCount = 0; asyncEvaluateList.size() > 0 && doneCount < 50;) {
          AssetRefWidget widget = asyncEvaluateList.get(0);
          if (!widget.isDestroyed()) {
            ++doneCount;
            // Read once into a local, since the event thread may change the field during this
            // loop.
            AssetRef theAssetRef = widget.assetRef; // thread safety
            if (theAssetRef == null) {
              ClientAssetCache cache = ClientAssetCache.getInstance();
              theAssetRef = cache.getSync(this, new AssetCacheKey(widget.myAssetId, 0, 0));

              // Important: do not register cache assets! Because the widget
              // is sharing the asset with the cache, it must not change it.
              if (theAssetRef != null && theAssetRef.isRegistered()) {
                // Registered assets are held by the cache, so a temporary copy is used instead.
                theAssetRef = theAssetRef.createTempAssetRef();
              }
            }
            if (theAssetRef != null) {
              AssetRefContentObject content = new AssetRefContentObject(theAssetRef);
              widget.renderComponent.renderPhase2Async(content);
            }
            // Added even when no asset was found, so the finish step still runs the child relation
            // update for this widget.
            resultList.add(new Tuple.P2<AssetRefWidget, AssetRef>(widget, theAssetRef));
          }
          // Removed only after processing, so updateContent's contains check does not queue the
          // widget again while it is being evaluated.
          asyncEvaluateList.remove(0);
        }
      }

      @Override
      protected void doInEventDispatchThread(Action.ActionState state) {
        // On the event thread: widgets still alive register and render the loaded asset when the
        // action completed, or clear on error. Other end states change nothing.
        for(Tuple.P2<AssetRefWidget, AssetRef> result : resultList) {
          AssetRefWidget widget = result._1();
          AssetRef theAssetRef = result._2();
          if (!widget.isDestroyed()) {
            if (state == Action.ActionState.COMPLETED) {
              if (theAssetRef != null) {
                AssetRefContentObject content = new AssetRefContentObject(theAssetRef);
                widget.assetRef = theAssetRef.ensureRegistered(widget, false);
                widget.renderComponent.renderPhase3Sync(content);
              }
              if (widget.isContentPlacement && widget.childAssetRelUpdater != null)
                widget.childAssetRelUpdater.updateLater();
            } else if (state == Action.ActionState.ERROR) {
              widget.renderComponent.clear();
            }
          }
        }
        // Cleared before any rescheduling, so drops and cue text become possible again.
        activeAction = null;

        // Widgets left over beyond the 50, or added during the run, get another pass through the
        // same task; otherwise the task is cleared so the next updateContent posts a new one.
        if (!asyncEvaluateList.isEmpty()) {
          SwingUtilities.invokeLater(asyncEvaluateTask);
        } else {
          asyncEvaluateTask = null;
        }
      }
    };
    // Marked as a background action before it starts.
    activeAction.setBackgroundAction(true);
    activeAction.start();
  }

  /**
   * Renders a not yet checked-in asset through all three phases without registering it. While this
   * runs, activeAction is set, which blocks drops and hides the cue text.
   */
  private void setTempAsset(AssetRef assetRef) {
    final AssetRefContentObject content = new AssetRefContentObject(assetRef);
    renderComponent.renderPhase1Sync(content);

    // asynchronously evaluate expressions after widget is currently
    // displayed
    activeAction = new AsyncUIAction(xmlEditor.getAppWindow(), "Evaluate expression") {
      @Override
      protected void execute() throws UserCancelledException, Throwable {
        renderComponent.renderPhase2Async(content);
      }

      @Override
      protected void doInEventDispatchThread(Action.ActionState state) {
        if (state == Action.ActionState.COMPLETED) {
          renderComponent.renderPhase3Sync(content);
        }
        else if (state == Action.ActionState.ERROR) {
          renderComponent.clear();
        }
        activeAction = null;
      }
    };
    activeAction.setBackgroundAction(true);
    activeAction.start();
  }

  /**
   * Get the XML element containing the linking information. If this element
   * does not exist, it will be created if the argument is set to true (for
   * drag-and-drop purposes).
   * @return an existing or a new element, or null if the widget has no
   *   single source element
   */
  private AXml getLinkElement(boolean create) {
    // A link element needs a source, a source node key and exactly one source XML element;
    // otherwise null.
    if (!model.hasSource())
      return null;
    String sourceKey = model.getSourceNodeKey();
    AXml[] sourceXmls = model.getSourceXmls();
    if (sourceKey == null || sourceXmls == null || sourceXmls.length != 1)
      return null;

    if (create) {
      // With create true the element is created if needed, so writing a link can also add the
      // node.
      return sourceXmls[0].create(sourceKey);
    }
    else {
      return sourceXmls[0].find(sourceKey);
    }
  }

  @Override
  public void destroy(boolean removeFromTree) {
    // unregister from asset change listener
    AssetRegistry.unregisterAllAssetsOf(this);
    if (xmlEditor != null && !xmlEditor.isHeadless()) {
      AbstractWindow window = xmlEditor.getAbstractWindow();
      if (window != null) {
        window.deregisterAssetOwner(this);
      }
    }
    super.destroy(removeFromTree);
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      // A widget that was never destroyed still releases its asset registrations here.
      if (!isDestroyed()) {
        AssetRegistry.unregisterAllAssetsOf(this);
      }
    } finally {
      super.finalize();
    }
  }

  @Override
  protected void renderWidgetState(Value value, boolean checkEnabledStates) {
    // nothing to do here
  }

  @Override
  protected void renderEnabledAndReadonlyState(Value value) {
    // nothing to do here
  }

  /**
   * Returns the context menu for the widget.
   * @return the context menu, {@code null} if no asset is assigned or context menu could not be found.
   */
  private JPopupMenu getContextMenu() {
    if (assetRef == null) {
      return null;
    }
    // The selection is reset every time, so menu actions target the asset shown now.
    assetSelection.setSelection(new AssetRef[] {assetRef});
    if (contextMenu == null) {
// create menuXml only once
      AXml menuXml = ApplicationSession.getSession().getApplicationDefinitionXml().find("context-menu@key", "assetref-menu");
      if (menuXml != null) {
        contextMenu = MenuBuilder.createContextMenu(menuXml, uiActionController);
      }
    }
    return contextMenu;
  }


  boolean canDetach() {
    // Detach needs a linked asset and a widget that is not read-only.
    return assetRef != null && !isReadonly();
  }

  void detachAsset() {
    // Does nothing before editing starts, in headless editors, after destroy, or when read-only.
    if (!editingStarted || xmlEditor.isHeadless() || isDestroyed() || isReadonly()) {
      return;
    }
    SlotContext slotContext = model.setSlotContext();
    try {
      AXml linkElement = getLinkElement(false);
      if (linkElement == null) {
        return;
      }
      // An explicit "delete-node-on-detach" attribute decides. Without it, XLINK links delete the
      // node, and ID mode deletes it only for asset_feature, child_asset_rel and parent_asset_rel
      // elements.
      boolean deleteNode = false;
      if (widgetXml.getAttrObject("delete-node-on-detach") != null) {
        deleteNode = XMLEditor.getBooleanAttr(widgetXml, "delete-node-on-detach", false);
      }
      else if (linkMode == LinkMode.XLINK) {
        deleteNode = true;
      }
      else {
        if (("asset_feature".equals(linkElement.getNodeName()))
            || ("child_asset_rel".equals(linkElement.getNodeName()))
            || ("parent_asset_rel".equals(linkElement.getNodeName()))
        ) {
          deleteNode = true;
        }
      }
      if (!deleteNode) {
        // Keeping the node in XLINK mode removes xmlns:xlink and every attribute starting with
        // "xlink:" in one model update.
        if (linkMode == LinkMode.XLINK) {
          xmlEditor.startModelUpdate();
          linkElement.setAttr("xmlns:xlink", null);
          for (String name : linkElement.getAttrNames()) {
            if (name.startsWith("xlink:")) {
              linkElement.setAttr(name, null);
            }
          }
          xmlEditor.endModelUpdate();
        }
        else {
          deleteSourceValue(false);
        }
      }
      else {
        deleteSourceValue(true);
      }
    }
    finally {
      model.restoreSlotContext(slotContext);
    }
    // Runs after the slot context is restored, so the render reflects the changed model.
    doUpdateContent();
    if (isContentPlacement && childAssetRelUpdater != null)
      childAssetRelUpdater.updateLater();
  }

  /**
   * Returns the rendered asset ref.
   * @return the rendered asset ref
   */
   public AssetRef getAssetRef() {
    return assetRef;
  }

   /**
    * Returns the asset ID stored in the widget's source value.
    * @return the asset ID, or -1 if the widget does not refer to an asset
    */
   public long getAssetID() {
     // Reads the model directly, unlike assetRef, which only changes after evaluation.
     return model.getSourceValue().toLong(-1l);
   }

   /**
    * Wraps writeLinkIntoModel in this widget's slot context; the asynchronous drop handlers call
    * it once their checkin has finished.
    */
   public void setAssetID(long assetID, int expectedVersion) {
     SlotContext slotContext = model.setSlotContext();
     try {
       writeLinkIntoModel(assetID, expectedVersion);
     }
     finally {
       model.restoreSlotContext(slotContext);;
     }
   }

   private void writeLinkIntoModel(long assetID, int expectedVersion) {
      // The element is created if missing; null means the widget has no single source element, and
      // nothing is written.
      AXml linkElement = getLinkElement(true);
      if (linkElement == null) {
        return;
      }

      // Bracketed by endModelUpdate in finally, so a failure cannot leave the update open.
      xmlEditor.startModelUpdate();
      try {
        if (LinkMode.ID == linkMode) {
          model.setSourceValue(assetID);
        }
        else if (LinkMode.XLINK == linkMode) {
          linkElement.setAttr("xmlns:xlink", XLINK_NAMESPACE);
          // A versioned link embeds the expected version; otherwise -1 is passed.
          int versionNumber = isVersionedLink ? expectedVersion : -1;
          linkElement.setAttr(ATTR_XLINK_HREF, ServiceURLUtil.createURLString(assetID, versionNumber));

          // The optional "link-role" value is evaluated and stored as xlink:role.
          Object role = widgetXml.getAttrObject("link-role");
          if (role != null) {
            linkElement.setAttr(ATTR_XLINK_ROLE, XMLEditor.evalString(role, null));
          }

          xmlEditor.applyInitItems(linkElement, widgetXml);
        }
        // Clears any deleted mark, so dropping onto a node that was detached revives it.
        DXml dxml = DXml.cast(linkElement);
        if (dxml != null) {
          dxml.undelete();
        }
        else {
          DXml.setDeleted(linkElement, false);
        }
      }
      finally {
        xmlEditor.endModelUpdate();
      }
   }

  public boolean isContentPlacement() {
    return isContentPlacement;
  }

  private void checkout(MouseEvent e) {
    if (assetRef == null)
      return;

    logger.info("check out asset "+assetRef);

    // The older modifier masks give the Alt, Shift and Ctrl flags that are passed to the checkout.
    int modifiers = e.getModifiers();
    boolean isModifierAlt = (modifiers & InputEvent.ALT_MASK) == InputEvent.ALT_MASK;
    boolean isModifierShift = (modifiers & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK;
    boolean isModifierControl = (modifiers & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK;

    AbstractWindow window = xmlEditor.getAbstractWindow();
    // Without a window there is nothing to check out into, so the double click is ignored.
    if (window == null)
      return;
    CheckoutUIAction.checkout(
        ApplicationSession.getSession(),
        window.getAppWindowAdapter(),
        new AssetRef[] { assetRef },
        AbstractApplication.getInstance().getAssetManager(),
        false,
        null,
        window.getDefaultActionStateListener(),
        isModifierAlt,
        isModifierShift,
        isModifierControl);

  }

  /**
   * Cue text shown while no asset is assigned to the widget.
   */
  private final Object cueText;
}
