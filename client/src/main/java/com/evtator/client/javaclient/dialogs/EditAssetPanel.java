/*
 * Lets a user edit the XML of one or more selected assets with a single XMLEditor, which moves
 * between tabs, one tab per dialog definition of the requested type. The constructor reads the
 * dialog definitions, builds the editor with cached tables filtered to the unique domains of the
 * selection, and wraps it in tabs. Switching tabs moves the shared content panel and rebuilds the
 * editor for that tab's dialog key. A content change listener refreshes the filtered tables or
 * revalidates when domains, workflow or category change. validateAssets runs a headless editor per
 * asset across every tab, and showInvalidWidget locates and scrolls to a widget it reports.
 */
package com.evtator.client.javaclient.dialogs;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.data.CachedTableGenerator;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.etabbedpane.TabItem;
import com.evtator.client.uisupport.etabbedpane.TabbedPane;
import com.evtator.client.uisupport.etabbedpane.TabbedPaneListener;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.xmleditor2.AbstractXMLContentChangeListener;
import com.evtator.client.uisupport.xmleditor2.AbstractXMLEditorListener;
import com.evtator.client.uisupport.xmleditor2.ValidationListener;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.generators.XMLEditorCachedTablesDataGeneratorFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Panel for asset editing. Contains XMLEditor.
 */
public class EditAssetPanel extends JPanel {

  private static final Logger logger = Logger.getLogger(EditAssetPanel.class.getName());
  private final XMLDialogDescription dialogDesc;
  private final ApplicationSession appSession;
  private final AbstractWindow window;
  private XMLEditor xmlEditor; // editor shared by all tabs
  private JPanel contentPane; // editor container panel shown in active tab
  /**
   * Replaced by setAssets and changeAssetAndView and read through getAssets; this code keeps the
   * array it is given without copying it.
   */
  private AssetRef[] selectedAssets;

  private TabbedPane tabbedPane; // tabs container
  /**
   * Position i in this list is tab i of tabbedPane, which activeTabChanged and indexOfDialogKey
   * rely on.
   */
  private List<TabView> dialogTabs = new ArrayList<>(); // list of tabs names and keys

  /**
   * True while the panel itself is moving the editor between tabs, so activeTabChanged returns
   * early instead of moving the content pane a second time if a tab change is reported during that
   * move.
   */
  private boolean tabChangeActive;

  /**
   * Tab description
   */
  private static final class TabView {

    /**
     * Passed to XMLEditor.rebuildAll to select which dialog layout the shared editor shows for
     * this tab.
     */
    public String dialogKey;
    public String title;

    TabView(String key, String title) {
      this.dialogKey = key;
      this.title = title;
    }
  }

  /**
   * Preconditions: the session must provide dialog definition XML, or IllegalStateException is
   * thrown. At least one dialog of dialogDesc.type must survive the experimental filter, because
   * createXmlEditor reads dialogTabs.get(0) and initTabbedViews fills tab 0.
   */
  public EditAssetPanel(XMLDialogDescription dialogDesc, AbstractWindow window, AssetRef[] assetRefs) {
    super(new BorderLayout());
    this.window = window;
    this.selectedAssets = assetRefs;
    this.dialogDesc = dialogDesc;

    // lets build parts of or whole dialog in xml
    appSession = AbstractApplication.getInstance().getSession();
    AXml dialogDef = appSession.getDialogDefinitionXml();
    if (dialogDef == null) {
      throw new IllegalStateException("no dialog definition file found");
    }

    // build from dialog tabs list, where each tab has its dialog key
    // check dialog type and experimental-mode: add for usage only, if right one
    for (AXml dialogElement : dialogDef.findAll("dialogs.dialog")) {
      String type = dialogElement.getAttr("type", "");
      if (type.equals(dialogDesc.type)) {
        // A missing attribute counts as false, so the dialog is listed; flagged dialogs are listed
        // only when the application runs in experimental mode.
        boolean isExperimental = dialogElement.getAttrBoolean("experimental-mode-only", false);
        if (!isExperimental || AppEnvironment.isExperimentalMode()) {
          dialogTabs.add(new TabView(dialogElement.getAttr("key", ""), dialogElement.getAttr("title")));
        }
      }
    }

    // dialogTabs must be filled first, because the editor is built with the key of the first tab.
    this.xmlEditor = createXmlEditor(dialogTabs);
    this.xmlEditor.addListener(new AbstractXMLEditorListener() {
      @Override
      public void contentChanged(XMLWidget widget, String sourceKey) {
        EditAssetPanel.this.contentChanged(widget, sourceKey);
      }
    });
    // contentPane must exist before initTabbedViews, which puts it into the first tab.
    this.contentPane = new JPanel(new BorderLayout());
    this.contentPane.add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);
    this.tabbedPane = initTabbedViews(dialogTabs);
    this.add(this.tabbedPane, BorderLayout.CENTER);
  }

  public void dispose() {
    if (xmlEditor!= null) {
      xmlEditor.destroy();
    }
  }

  public final XMLEditor getXmlEditor() {
    return xmlEditor;
  }

  /**
   * Empty hook that subclasses may override; it receives every content change reported by the
   * editor's listener.
   */
  protected void contentChanged(XMLWidget widget, String sourceKey) {
  }

  public void tidyUp() {
  }

  public boolean hasValidContent() {
    // With validation off, content always counts as valid; otherwise the editor decides, and the
    // editor carries the validation listener registered in createXmlEditor.
    if (dialogDesc.validating == false) {
      return true;
    }
    return xmlEditor.hasValidContent();
  }

  private AXml[] getAssetXmls() {
    AssetRef[] assets = getAssets();
    // One XML per selected asset, in selection order; an empty selection gives an empty array.
    AXml[] xmls = new AXml[assets.length];
    int i = 0;
    for (AssetRef assetRef : assets) {
      xmls[i++] = assetRef.getAsset().xml();
    }
    return xmls;
  }

  /**
   * Changing assets. Put content into editor in later thread, to read all data in AWT thread.
   */
  public void setAssets(AssetRef[] assets) {
    this.selectedAssets = assets;
    // Editing is stopped at once, while the reload below is deferred to the event thread.
    xmlEditor.stopEditing();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        AssetRef[] assetRefs = getAssets();
        DomainAccess[] domains = getUniqueDomains(assetRefs);
        FilteredCachedTables newFilteredCachedTables = getFilteredCachedTables(domains);
        // The filtered tables are replaced before the content is set and rebuilt, so widgets fill
        // their choices from the domains of the new selection.
        xmlEditor.putXmlDataGeneratorFactory("filtered_cachedtables", new XMLEditorCachedTablesDataGeneratorFactory(newFilteredCachedTables));
        xmlEditor.setContentXml(getAssetXmls());
        xmlEditor.rebuildAll();
      }
    });
  }

  private AssetRef[] getAssets() {
    return this.selectedAssets;
  }

  /**
   * Creating editor and add asset metadata to the editor view
   */
  protected XMLEditor createXmlEditor(List<TabView> dialogTabs) {
    // Builds the editor for the first tab from the current selection. The cached table generator
    // comes from the dialog description, or from the session when that is null. The filtered
    // tables are derived from the selection's unique domains.
    AssetRef[] assetRefs = getAssets();
    AXml[] assetXmls = getAssetXmls();
    String key = dialogTabs.get(0).dialogKey;
    CachedTableGenerator cachedTables = dialogDesc.cachedTableGenerator;
    cachedTables = cachedTables != null ? cachedTables : appSession.getCachedTableGenerator();
    DomainAccess[] domains = getUniqueDomains(assetRefs);
    FilteredCachedTables filteredCachedTables = getFilteredCachedTables(domains);

    XMLEditor xmlEditor = AbstractUIApplication.AppXMLEditorBuilder.create().setEditorDefXml(dialogDesc.editorDef)
        .setCachedTablesGenerator(cachedTables).setFilteredCachedTablesGenerator(filteredCachedTables)
        .setOwnerWindow(window).setDialogKey(key).setContentXml(assetXmls).setReadonly(dialogDesc.readonly)
        .setSlots(dialogDesc.slots).setWithUserPreferencesSlot(true).build();
    xmlEditor.addValidationListener(new ValidationListener() {
      @Override
      public boolean hasValidContent(XMLWidget widget, String sourceKey, Value value) {
        return EditAssetPanel.this.hasValidContent(widget, sourceKey, value);
      }
    });
    xmlEditor.addXMLContentChangeListener(new ContentChangeListener());

    // init may rewrite the asset XML, so each asset's domain pair is recorded before and after it.
    // For example, "X,null" before and "X,Y" after do not match, and the tables are rebuilt for
    // the new domains.
    Map<AssetRef, String> domainsBeforeInit = getDomainMap(assetRefs);
    xmlEditor.init();
    Map<AssetRef, String> domainsAfterInit = getDomainMap(assetRefs);
    if (equalDomains(domainsBeforeInit, domainsAfterInit) == false) {
      // Filtered cached tables are build before init, determined by asset xml.
      // Rebuild filtered cached tables if initialization has changed the domains of an asset xml.
      domains = getUniqueDomains(assetRefs);
      FilteredCachedTables newFilteredCachedTables = getFilteredCachedTables(domains);
      xmlEditor.putXmlDataGeneratorFactory("filtered_cachedtables", new XMLEditorCachedTablesDataGeneratorFactory(newFilteredCachedTables));
      xmlEditor.updateContentOfAllWidgets();
    }
    return xmlEditor;
  }

  private Map<AssetRef, String> getDomainMap(AssetRef[] refs) {
    // Each value is "domain,domain2" as formatted by String.format, so a null domain2 appears as
    // the text null and still compares equal when unchanged.
    Map<AssetRef, String> domainMap = new HashMap<AssetRef, String>();
    for (AssetRef ref : refs) {
      String domainString = String.format("%s,%s", ref.getAsset().getDomain(), ref.getAsset().getDomain2());
      domainMap.put(ref, domainString);
    }
    return domainMap;
  }

  private boolean equalDomains(Map<AssetRef, String> map1, Map<AssetRef, String> map2) {
    // Only map1's keys are walked, which is enough because both maps here are built from the same
    // refs; a key missing from map2 counts as a difference.
    for (AssetRef ref : map1.keySet()) {
      String domain1 = map1.get(ref);
      String domain2 = map2.get(ref);
      if (domain2 == null || domain1.equals(domain2) == false) {
        return false;
      }
    }
    return true;
  }

  /**
   * Creates tabbed pane and places editor to the currently active tab
   */
  private TabbedPane initTabbedViews(List<TabView> dialogTabs) {

    // Each tab gets an empty BorderLayout panel, and only the active tab ever holds contentPane.
    TabbedPane tabbedPane = new TabbedPane();
    for (int i = 0; i < dialogTabs.size(); i++) {
      TabView view = dialogTabs.get(i);
      Component comp = new JPanel(new BorderLayout());
      // show just one title if list contains only one TabView
      String title = view.title;
      if (dialogTabs.size() == 1) {
        // A single tab takes a localized generic title, trying "edit-meta-data-tab-title" first
        // and then "meta-data", instead of its dialog title.
        title = appSession.getLocalizedString("edit-meta-data-tab-title");
        if (title == null) {
          title = appSession.getLocalizedString("meta-data");
        }
      }

      TabItem tabItem = new TabItem(title, null, comp, false, null);
      tabbedPane.addTab(tabItem);
    }

    // put the editor panel inside the first (active) tab
    ((JPanel) tabbedPane.getComponentAtIndex(0)).add(contentPane, BorderLayout.CENTER);

    tabbedPane.addListener(new TabbedPaneListener() {
      public void activeTabChanged(TabbedPane tabbedPane, int prevActiveIndex, int newActiveIndex) {

        // ignore tab changes made while a change is in progress
        if (tabChangeActive) {
          return;
        }

        // The flag is set before the panels change and is cleared in finally, so an exception from
        // rebuildAll does not leave later tab changes ignored.
        tabChangeActive = true;
        try {
          //  remove from previously selected tab
          JPanel panel = (JPanel) tabbedPane.getComponentAtIndex(prevActiveIndex);
          // The content pane is taken off the old tab first, so the shared editor has only one
          // place in the view.
          panel.removeAll();

          //  move to currently selected tab
          panel = (JPanel) tabbedPane.getComponentAtIndex(newActiveIndex);
          panel.add(contentPane, BorderLayout.CENTER);
          
          // Any running edit is stopped before the widgets are rebuilt for the new tab's dialog
          // key.
          xmlEditor.stopEditing();
          xmlEditor.rebuildAll(dialogTabs.get(newActiveIndex).dialogKey);
        } catch (XMLEditorException e) {
          // By this point the content pane has already moved, so the new tab shows the editor even
          // if the rebuild failed.
          ExceptionDialog.showDialog(window, e, null, logger);
        } finally {
          tabChangeActive = false;
        }
      }

      public void tabWillBeShown(TabbedPane tabbedPane, int tabIndex) {
        // nop
      }

      public void tabClosed(TabbedPane tabbedPane, TabItem tabItem, int tabIndex) {
        // nop
      }

      public boolean canCloseTab(TabbedPane tabbedPane, TabItem tabItem, int tabIndex) {
        // never close
        return false;
      }
    });

    return tabbedPane;
  }

  // updates or validates the xmleditor if relevant asset props have been modified
  private final class ContentChangeListener extends AbstractXMLContentChangeListener {

    /**
     * These flags collect events during one model update and are consumed in endModelUpdate. Once
     * mustRebuild is set, further events are skipped because the rebuild covers them.
     */
    private boolean mustRebuild;
    private boolean mustValidate;

    public void attributeModified(AXml observable, AXml element, String name) {
      // Changing an asset's domain or domain2 changes which filtered tables apply, so widgets must
      // be refilled. Workflow id or step changes only need revalidation, and only when the dialog
      // validates.
      if (mustRebuild) {
        return;
      }
      if ("asset".equals(element.getNodeName())) {
        if ("domain".equals(name) || "domain2".equals(name)) {
          mustRebuild = true;
        } else if (dialogDesc.validating && ("wf_id".equals(name) || "wf_step".equals(name))) {
          mustValidate = true;
        }
      } else if ("asset_feature".equals(element.getNodeName())) {
        // An asset_feature element whose feature is evtator:category also forces a rebuild.
        String feature = element.getAttr("feature", "");
        if (feature.equals("evtator:category")) {
          mustRebuild = true;
        }
      }
    }

    public void elementContentModified(AXml observable, AXml element) {
    }

    public void elementAdded(AXml observable, AXml element, AXml parent) {
      // Adding an evtator:category feature forces a rebuild in the same way as editing one.
      if (mustRebuild) {
        return;
      }
      // evtator:category asset feature added
      if ("asset_feature".equals(element.getNodeName())) {
        String feature = element.getAttr("feature", "");
        if (feature.equals("evtator:category")) {
          mustRebuild = true;
        }
      }
    }

    public void elementRemoved(AXml observable, AXml element, AXml parent) {
      // Removing an evtator:category feature forces a rebuild.
      if (mustRebuild) {
        return;
      }
      // evtator:category asset feature removed
      if ("asset_feature".equals(element.getNodeName())) {
        String feature = element.getAttr("feature", "");
        if (feature.equals("evtator:category")) {
          mustRebuild = true;
        }
      }
    }

    public void elementStateChanged(AXml observable, AXml element) {
      // A state change on an evtator:category feature forces a rebuild.
      if (mustRebuild) {
        return;
      }
      // evtator:category asset feature state changed
      if ("asset_feature".equals(element.getNodeName())) {
        String feature = element.getAttr("feature", "");
        if (feature.equals("evtator:category")) {
          mustRebuild = true;
        }
      }
    }

    public void startModelUpdate(XMLEditor xmlEditor) {
    }

    /**
     * End model update: update the content of all widgets or validate them
     */
    public void endModelUpdate(XMLEditor xmlEditor) {
      // A rebuild clears both flags, so a pending validation is dropped for that update. It
      // replaces the filtered tables for the current selection and refreshes every widget at once.
      if (mustRebuild) {
        mustRebuild = mustValidate = false;
        AssetRef[] assetRefs = getAssets();
        DomainAccess[] domains = getUniqueDomains(assetRefs);
        FilteredCachedTables newFilteredCachedTables = getFilteredCachedTables(domains);
        xmlEditor.putXmlDataGeneratorFactory("filtered_cachedtables", new XMLEditorCachedTablesDataGeneratorFactory(newFilteredCachedTables));
        xmlEditor.updateContentOfAllWidgets();

      } else if (mustValidate) {
        mustValidate = false;
        // invokeLater: this call called during model update -> but the model update must be finished before updating widget
        final XMLEditor editor = xmlEditor;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            editor.validateAllWidgets();
          }
        });
      }
    }
  }

  protected void showValidationErrorDialog() {
    logger.fine("xmleditor data failed validation");
    String title = appSession.getLocalizedString("invalid-title");
    String msg = appSession.getLocalizedString("invalid-desc");
    DialogFactory.showErrorDialog(title, msg, window.getWindowComponent());
  }

  /**
   * Called by the editors for each widget check. In a headless editor the asset is the user object
   * set by validateAssets, and a missing one passes. Otherwise the current selection is used, and
   * an empty selection passes.
   */
  protected boolean hasValidContent(XMLWidget widget, String sourceKey, Value value) {
    // validation disabled?
    if (dialogDesc.validating == false) {
      return true;
    }

    XMLEditor xmlEditor = widget.getXmlEditor();
    AssetRef[] assetRefs;
    // situation validate asset in headless xmle
    if (xmlEditor.isHeadless()) {
      AssetRef assetRef = (AssetRef) xmlEditor.getUserObject();
      if (assetRef == null) {
        return true;
      }
      assetRefs = new AssetRef[] { (AssetRef) xmlEditor.getUserObject() };

    } else {
      assetRefs = getAssets();
      if (assetRefs.length == 0) {
        return true;
      }
    }

    if ("@domain".equals(sourceKey) || "@domain2".equals(sourceKey)) {
      // Domain fields are checked as one permission question over all the assets together.
      return hasDomainPermission(assetRefs);

    } else if ("@wf_id".equals(sourceKey) || "@wf_step".equals(sourceKey)) {
      // Each asset is judged against tables built for its own domain alone, so a selection
      // spanning domains is checked per domain. With A1 and A2 in D1 and A3 in D2, tables are
      // built twice and count reaches 3, matching the assertion.
      DomainAccess[] domains = getUniqueDomains(assetRefs);
      int count = 0;
      for (DomainAccess domain : domains) {
        FilteredCachedTables filteredCachedTables = getFilteredCachedTables(new DomainAccess[] { domain });
        for (AssetRef assetRef : assetRefs) {
          if (domain.equals(assetRef.getAsset().getDomainAccess())) {
            count++;
            if ("@wf_id".equals(sourceKey)) {
              if (isWorkflowVisible(assetRef, filteredCachedTables) == false) {
                return false;
              }
              if (isWorkflowStepVisible(assetRef, filteredCachedTables) == false) {
                return false;
              }
            }
          }
        }
      }
      assert count == assetRefs.length;
    }

    return true;
  }

  private DomainAccess[] getUniqueDomains(AssetRef[] assets) {
    // Zero and one asset are answered directly, and only larger selections go through
    // AssetUtil.getUniqueDomains.
    if (assets.length == 0) {
      return new DomainAccess[0];
    }
    if (assets.length == 1) {
      return new DomainAccess[] { assets[0].getAsset().getDomainAccess() };
    }
    return AssetUtil.getUniqueDomains(assets);
  }

  private FilteredCachedTables getFilteredCachedTables(DomainAccess[] domains) {
    // Every filtered table set in this class is obtained through this single session call with the
    // same fixed flags.
    return appSession.getFilteredCachedTableGenerator(domains, true, false);
  }

  private boolean hasDomainPermission(AssetRef[] assetRefs) {
    // Without a permission key in the dialog description, any domain is accepted.
    if (dialogDesc.permissionKey == null) {
      // assume there is no domain restriction
      return true;
    }

    return AssetPermissionManager.hasAssetPermission(dialogDesc.permissionKey, assetRefs, true);
  }

  private static boolean isWorkflowVisible(AssetRef assetRef, FilteredCachedTables filteredCachedTables) {
    Asset asset = assetRef.getAsset();
    int wfId = asset.getWfId();
    // A workflow id of -1 means the asset has no workflow, which is always accepted.
    if (wfId == -1) {
      return true;
    }
    return filteredCachedTables.isWorkflowVisible(wfId);
  }

  private boolean isWorkflowStepVisible(AssetRef[] assetRefs, FilteredCachedTables filteredCachedTables) {
    // An empty array passes, and the first asset whose step is not visible makes the whole
    // selection fail.
    if (assetRefs.length > 0) {
      // check visibility of wf_id/wf_step for all (it may have multi-selection with different domain)
      for (int i = 0; i < assetRefs.length; i++) {
        if (isWorkflowStepVisible(assetRefs[i], filteredCachedTables) == false) {
          return false;
        }
      }
    }
    return true;
  }

  private static boolean isWorkflowStepVisible(AssetRef assetRef, FilteredCachedTables filteredCachedTables) {
    Asset asset = assetRef.getAsset();
    int wfId = asset.getWfId();
    if (wfId == -1) {
      // Allow "no workflow", when user does not have workflow visibility.
      // Visibility of wf_id is check in another method.
      return true;
    }

    // Only reached with a real workflow id; a step of -1 passes, and any other step must be
    // visible in the given tables.
    int wfStep = asset.getWfStep();
    if (wfStep == -1) {
      // Allow "no workflow step"
      return true;
    }

    return filteredCachedTables.isWorkflowStepVisible(wfId, wfStep);
  }

  // check content and show error message
  protected boolean checkXmlEditorContent(AssetRef[] assetRefs) {
    // validation disabled
    if (dialogDesc.validating == false) {
      // Both failures show the same localized error dialog. Permission is checked first, and step
      // visibility is checked only once permission passes.
      return true;
    }

    // no permission
    if (hasDomainPermission(assetRefs) == false) {
      showValidationErrorDialog();
      return false;
    }

    // no visibility
    DomainAccess[] domains = getUniqueDomains(assetRefs);
    // Unlike hasValidContent, this builds one table set for all the selection's domains together.
    FilteredCachedTables filteredCachedTables = getFilteredCachedTables(domains);
    if (!isWorkflowStepVisible(assetRefs, filteredCachedTables)) {
      showValidationErrorDialog();
      return false;
    }

    return true;
  }

  // create a headless XMLEditor to validate XML element
  // uses the first dialog definition of the dialog type
  protected XMLEditor createHeadlessXmlEditor() {

    // The key is taken from the first dialog element of the requested type, without the
    // experimental filter used in the constructor.
    AXml dialogDef = appSession.getDialogDefinitionXml();
    AXml elementDialogs = dialogDef.find("dialogs");
    String key = null;

    for (AXml dialogElRes : elementDialogs.findAll("dialog")) {
      String type = dialogElRes.get("@type", "");
      if (type.equals(dialogDesc.type)) {
        key = dialogElRes.get("@key", "");
        break;
      }
    }

    // If no dialog matches, key stays null, and this assertion only reports it when assertions are
    // enabled.
    assert key != null : "definition for dialog with type " + dialogDesc.type + " not found";
    CachedTableGenerator cachedTables = dialogDesc.cachedTableGenerator;
    cachedTables = cachedTables != null ? cachedTables : appSession.getCachedTableGenerator();
    // The filtered tables start as the full cached tables and no content is set; validateAssets
    // replaces both for each asset.
    XMLEditor xmlEditor = AbstractUIApplication.AppXMLEditorBuilder.create().setEditorDefXml(dialogDesc.editorDef)
        .setCachedTablesGenerator(cachedTables).setFilteredCachedTablesGenerator(cachedTables)
        .setOwnerWindow(window).setDialogKey(key).setContentXml(new AXml[0]).setReadonly(dialogDesc.readonly)
        .setSlots(dialogDesc.slots).setHeadless(true).setWithUserPreferencesSlot(true).build();
    xmlEditor.addValidationListener(new ValidationListener() {
      @Override
      public boolean hasValidContent(XMLWidget widget, String sourceKey, Value value) {
        return EditAssetPanel.this.hasValidContent(widget, sourceKey, value);
      }
    });
    xmlEditor.init();
    return xmlEditor;
  }

  /**
   * Invalid. Class of refs and invalid widgets, if validation failed.
   */
  public static final class Invalid {

    /**
     * Identifies the first failure found: the asset, the dialog key of the tab where it failed,
     * and that tab's invalid widgets.
     */
    public final AssetRef assetRef;
    public final String dialogKey;
    public final List<XMLWidget> invalidWidgets;

    Invalid(AssetRef assetRef, String dialogKey, List<XMLWidget> invalidWidgets) {
      this.assetRef = assetRef;
      this.dialogKey = dialogKey;
      this.invalidWidgets = invalidWidgets;
    }
  }

  /**
   * Validate assets for all tabs/widgets using headless XMLEditor. If validation failed then return the invalid
   * asset ref and the invalid widgets otherwise return null;
   */
  public Invalid validateAssets(Iterable<AssetRef> assetsRefs) {

    // Returns null when validation is off, when every asset passes on every tab, or when any
    // Throwable occurs, which is logged at WARNING level and treated as a pass.
    if (dialogDesc.validating == false) {
      return null;
    }

    try {
      XMLEditor xmlEditor = createHeadlessXmlEditor();
      // The headless editor is given the visible editor's "temp" slot, so both work on the same
      // slot object.
      xmlEditor.putSlot("temp", this.xmlEditor.getSlot("temp"));
      for (AssetRef assetRef : assetsRefs) {
        // limit cached tables to need, as assets may from different domains
        FilteredCachedTables newFilteredCachedTables = getFilteredCachedTables(new DomainAccess[] { assetRef.getAsset()
            .getDomainAccess() });
        xmlEditor.putXmlDataGeneratorFactory("filtered_cachedtables", new XMLEditorCachedTablesDataGeneratorFactory(newFilteredCachedTables));
        xmlEditor.setContentXml(assetRef.getAsset().xml());
        // The user object lets hasValidContent find which asset a headless widget belongs to.
        xmlEditor.setUserObject(assetRef);
        // rebuild each tab and collect its invalid widgets
        for (TabView view : dialogTabs) {
          // Assets are checked in iteration order and tabs in dialogTabs order, and the search
          // stops at the first tab that has invalid widgets.
          xmlEditor.rebuildAll(view.dialogKey);
          // invalid check
          List<XMLWidget> invalidWidgets = new ArrayList<XMLWidget>();
          xmlEditor.validateAllWidgets(invalidWidgets);
          if (invalidWidgets.isEmpty() == false) {
            // The level check avoids cloning widget XML when INFO messages would be discarded.
            if (logger.isLoggable(Level.INFO)) {
              for (XMLWidget widget : invalidWidgets) {
                logger.info("Invalid: " + widget.widgetXml.cloneMutableFlat());
              }
            }
            return new Invalid(assetRef, view.dialogKey, invalidWidgets);
          }
        }
      }

    } catch (Throwable e) {
      // ignore validating problem
      logger.log(Level.WARNING, "Error during validation using headless XMLEditor", e);
    }
    return null;
  }

  // shows the given asset in the tab of the given dialog key
  public void changeAssetAndView(AssetRef assetRef, String dialogKey) {
    try {
      // The selection becomes this single asset, with tables limited to its domain, and the work
      // runs at once rather than being deferred like setAssets.
      this.selectedAssets = new AssetRef[] { assetRef };
      // cached tables limited to the domain of the asset
      FilteredCachedTables newFilteredCachedTables = getFilteredCachedTables(new DomainAccess[] { assetRef.getAsset()
          .getDomainAccess() });
      xmlEditor.putXmlDataGeneratorFactory("filtered_cachedtables", new XMLEditorCachedTablesDataGeneratorFactory(newFilteredCachedTables));
      xmlEditor.setContentXml(assetRef.getAsset().xml());
      int activeTabIndex = tabbedPane.getActiveTabIndex();
      // A dialog key not found in dialogTabs throws IllegalStateException, which the catch below
      // does not handle.
      int newTabIndex = indexOfDialogKey(dialogKey);
      if (activeTabIndex != newTabIndex) {
        // Raising the flag keeps activeTabChanged from repeating the move if showTab reports the
        // change.
        tabChangeActive = true;
        try {
          // remove from previously selected tab
          JPanel panel = (JPanel) tabbedPane.getComponentAtIndex(activeTabIndex);
          panel.removeAll();
          // rebuild for the new dialog
          xmlEditor.rebuildAll(dialogKey);
          // move to currently selected tab
          panel = (JPanel) tabbedPane.getComponentAtIndex(newTabIndex);
          panel.add(contentPane, BorderLayout.CENTER);
          // The editor is rebuilt and placed before the tab is shown, so the new tab appears with
          // its content.
          tabbedPane.showTab(newTabIndex);
        } finally {
          tabChangeActive = false;
        }
        return;
      }
      xmlEditor.rebuildAll(dialogKey);

    } catch (XMLEditorException e) {
      ExceptionDialog.showDialog(window, e, null, logger);
    }
  }

  private int indexOfDialogKey(String dialogKey) {
    // Returns the position in dialogTabs, which equals the tab index.
    int index = 0;
    for (TabView view : dialogTabs) {
      if (view.dialogKey.equals(dialogKey)) {
        return index;
      }
      index++;
    }
    throw new IllegalStateException();
  }

  /**
   * Shows the editor widget matching the invalid widget and scrolls it into view. Checks if it exists and is the
   * same widget type.
   */
  public void showInvalidWidget(final XMLWidget invalidWidget) {
    // The widget reported by the headless editor is matched in the visible editor by sequence
    // number. It is accepted if it is the same instance, or if it has the same class and either
    // the same widgetXml or equal flat clones of it.
    final XMLWidget widget = xmlEditor.getWidgetBySequenceNumber(invalidWidget.getSequenceNumber());
    if (widget == null) {
      return;
    }

    if (widget != invalidWidget) {
      if (widget.getClass() != invalidWidget.getClass()) {
        return;
      }
      if (widget.widgetXml!=invalidWidget.widgetXml) {
        if (((Object) widget.widgetXml.cloneMutableFlat()).equals(invalidWidget.widgetXml.cloneMutableFlat())==false) {
          return;
        }
      }
    }

    widget.showWidget();
    // The scroll is repeated after the events already queued, so a position that changes once
    // showWidget's layout settles is scrolled again.
    scrollWidgetToVisible(widget);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        scrollWidgetToVisible(widget);
      }
    });
  }

  private static void scrollWidgetToVisible(XMLWidget widget) {
    // Bounds are in the parent's coordinates; zeroing x scrolls horizontally to the left edge.
    Rectangle rec = widget.getSwingComponent().getBounds();
    rec.x = 0;
    // scroll Detail panel so click location is visible
    Component component = widget.getSwingComponent();
    Component parent = component.getParent();
    // Every enclosing JViewport is asked to scroll, so nested scroll panes each bring the widget
    // into view, with the rectangle converted from the widget's parent into that viewport's
    // coordinates.
    while (component != null) {
      if (component instanceof JViewport jvp) {
        jvp.scrollRectToVisible(SwingUtilities.convertRectangle(parent, rec, jvp));
      }
      component = component.getParent();
    }
  }
}
