/*
 * Shows an XML-editor dialog for building an asset search, and keeps the editor's
 * alternative-result data current by running background queries as the search tree changes. Editor
 * events reach the dialog through two listeners. After each model update, the flags liveAltResults
 * and workflowModified and the method needAltResults decide whether to query. executeQuery strips
 * incomplete conditions from a deep copy of the root and hands an XMLAssetQuery to QueryQueue.
 * QueryQueue runs one query at a time and remembers only the latest pending one. When a query
 * completes, queryFinished stores the returned XML in the editor's "altresults" slot and refreshes
 * the widgets. The queryDisabled flag is raised around rebuild cleanup and widget refresh, so
 * model updates fired while it is set start no query.
 */
package com.evtator.client.uisupport.dialogs;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.QueryAssetsAction;
import com.evtator.client.support.assetquery.AssetQuery;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.xmleditor2.AbstractXMLContentChangeListener;
import com.evtator.client.uisupport.xmleditor2.AbstractXMLEditorListener;
import com.evtator.client.uisupport.xmleditor2.XMLContentChangeListener;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorListener;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.xml.AXml;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("serial")
public class AssetQueryDialog4 extends XmlEditorAppDialog2 {

  public static final String DIALOG_KEY_ASSETSEARCH = "dialog-asset-search";

  /** If {@code false} (normal mode) then result alternative is updated only if query has changed (search node) */
  private final boolean liveAltResults;
  /** If {@code true} the next model update executes a query even if the query has not changed. */
  private boolean workflowModified;

  private final QueryQueue queryQueue = new QueryQueue();

  /** Refids of conditions already seen; a new refid means the query has changed (drill down search) */
  private final Set<String> knownRefIds = new HashSet<String>();

  /**
   * Holds the expanded-nodes values already seen on conditions; a value not seen before makes
   * needAltResults report a change. It is cleared together with knownRefIds when the editor
   * rebuilds.
   */
  private final Set<String> expandedNodesSet = new HashSet<String>();

  /** to prevent multiple queries for lot of changes */
  private boolean queryDisabled;

  /**
   * Marks workflow condition changes as they happen, then decides after each editor model update
   * whether to query again.
   */
  private final XMLContentChangeListener xmlContentChangeListener = new AbstractXMLContentChangeListener() {
    @Override
    public void attributeModified(AXml observable, AXml element, String attrName) {
      AXml[] content = getXMLEditor().getContentXml();

      // Nothing happens when the editor has no content, or when the change is to the sql attribute
      // of the root element. Any other attribute change on a condition named evtator:asset.wf_id
      // marks the workflow as modified, whichever attribute it was.
      if (content != null && content.length > 0 && ((content[0] != element) || !attrName.equals("sql"))) {
        if ("condition".equals(element.getNodeName())) {

          String conditionName = element.getAttr("name");

          // handle workflow change for updating 'Bearbeitende Abteilungen' & 'Bearbeitende Gruppen'
          if ("evtator:asset.wf_id".equals(conditionName)) {
            workflowModified = true;
          }
        }
      }
    }

    @Override
    public void endModelUpdate(XMLEditor xmlEditor) {
      // needAltResults runs only when the two cheaper flags are false, so it records refids and
      // expanded-nodes values only in that case. The call assumes the editor holds at least one
      // root. Example: with liveAltResults false and no workflow change, drilling into a condition
      // with a new refid makes needAltResults return true, and a query runs.
      if (!queryDisabled && (liveAltResults || workflowModified || needAltResults(xmlEditor.getContentXml()[0]))) {
        // The flag is reset before querying, so a workflow change forces exactly one extra query.
        workflowModified = false;
        executeQuery();
      }
    }
  };

  /**
   * Walks the whole tree depth first. It reports true if any condition has a refid not seen
   * before, an expanded-nodes value not seen before, or partial-load-tree set. Each visit records
   * what it saw, so a second call on an unchanged tree returns false unless some condition has
   * partial-load-tree true.
   */
  private boolean needAltResults(AXml root) {
    boolean needAltResults = false;
    if ("condition".equals(root.getNodeName())) {
      String queryConditionRefid = root.getAttr("refid");
      String expandedNodes = root.getAttr("expanded-nodes", "");

      // Set.add returns false on a duplicate, so this test both checks and records the refid. The
      // expanded-nodes value is checked only when the refid was already known, so a condition with
      // a new refid does not record its expanded-nodes value on that visit.
      if (knownRefIds.add(queryConditionRefid)) {
        needAltResults = true;
      } else if (expandedNodesSet.add(expandedNodes))  {
        needAltResults = true;
      } else {
        // conditions loading a partial tree always need fresh alternative results for drill down search
        if (root.getAttrBoolean("partial-load-tree", false)) {
          needAltResults = true;
        }
      }
    }
    // Children are visited even after a hit, so every node's values are recorded in the same pass.
    for (AXml child = root.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
      if (needAltResults(child)) {
        needAltResults = true;
      }
    }
    return needAltResults;
  }

  /**
   * Keeps at most one query running and one waiting. A query submitted while another runs replaces
   * any earlier waiting query, so a burst of edits yields the running query plus only the latest
   * one.
   */
  private final class QueryQueue {

    /** query waiting for execution as soon active query returns */
    private AssetQuery waitingQuery;
    /** query being currently executed */
    private AssetQuery activeQuery;

    /**
     * Example: queries B and C arrive while A runs. C replaces B, and when A finishes, C starts
     * and A's results are still applied if A completed.
     */
    public void executeQuery(AssetQuery query) {
      if (activeQuery != null) {
        waitingQuery = query;
      } else {
        this.waitingQuery = null;
        this.activeQuery = query;
        final QueryAssetsAction queryAssetsAction = new QueryAssetsAction(query);
        // Only alternative results are requested; queryFinished uses getAlternateResultsXml from
        // this action.
        queryAssetsAction.setOnlyAltResults(true);
        AsyncUIAction action = new AsyncUIAction(AssetQueryDialog4.this, queryAssetsAction) {
          @Override
          protected void doInEventDispatchThread(Action.ActionState actionState) {
            // activeQuery must be cleared before the waiting query is resubmitted, otherwise
            // executeQuery would see a running query and park the waiting one again instead of
            // starting it.
            AssetQuery waitingQuery = QueryQueue.this.waitingQuery;
            QueryQueue.this.waitingQuery = null;
            QueryQueue.this.activeQuery = null;
            if (waitingQuery != null) {
              executeQuery(waitingQuery);
            }
            // The waiting query is started before the finished one's results are applied. Results
            // are applied only in the COMPLETED state; any other state just moves on to the
            // waiting query.
            if (actionState == Action.ActionState.COMPLETED) {
              queryFinished(query, queryAssetsAction.getAlternateResultsXml());
            }
          }
        };
        action.setShowProgress(false);
        action.start();
      }
    }

  }

  /**
   * Reached only through showDialog; dialogCloseHandler is null when the boolean overload is used.
   */
  private AssetQueryDialog4(XMLDialogDescription xmlDialogDescription, boolean liveAltResults, AppWindowBase parentWindow, AbstractWindow.DialogCloseHandler dialogCloseHandler) {
    super(xmlDialogDescription, parentWindow.getWindowComponent());
    setDialogCloseHandler(dialogCloseHandler);
    this.liveAltResults = liveAltResults;
  }

  /**
   * We use this recursive function to remove all empty conditions. Empty means a condition
   * node without 'name' attribute or, unless empty values are kept, one with a null value
   * and a non-unary operator.
   * removeEmptyQueryConditions() should be called on a copy as it strips nodes from
   * the XML tree recursively
   *
   * @param r root node of the asset query
   * @param keepEmptyValues true to keep conditions that only lack a value
   */
  private static void removeEmptyQueryConditions(AXml r, boolean keepEmptyValues) {
    if ("condition".equals(r.getNodeName())) {
      // if it is an empty condition, remove it
      String name = r.getAttr("name", null);
      Object value = r.getAttrObject("value");

      String op = r.getAttr("op");
      // if 'name' == null => remove
      // if 'value' == null && !keepEmptyValues && op is not a unary operator => remove
      if (name == null || (!keepEmptyValues && value == null && !XMLAssetQuery.isUnaryOperator(op))) {
        // Returning here skips the children, since the whole subtree goes with the removed node.
        r.remove();
        return;
      }
    }

    for (AXml child : r.findAll()) {
      removeEmptyQueryConditions(child, keepEmptyValues);
    }
  }

  @Override
  protected void configureXmlEditor(XMLEditor xmlEditor) {
    super.configureXmlEditor(xmlEditor);
    // These two listeners start every query after the one run when the window is realized.
    xmlEditor.addXMLContentChangeListener(xmlContentChangeListener);
    xmlEditor.addListener(xmlEditorListener);
  }

  /**
   * Must be called on the event dispatch thread, and owner must not be null. Builds the
   * description from the session's domains and table generators, opens the dialog and returns its
   * boolean result. Unlike the other overload, it leaves isModal untouched and attaches no close
   * handler.
   */
  public static boolean showDialog(String dialogKey, AXml searchXml, boolean liveAltResults, AppWindowBase owner) {
    CSSwingUtilities.checkOnEDTEx();

    if (owner == null) {
      throw new IllegalArgumentException("No owner given for AssetQueryDialog4");
    }

    XMLDialogDescription xmlDialogDescription = new XMLDialogDescription();
    xmlDialogDescription.type = dialogKey;
    xmlDialogDescription.content = new AXml[] {searchXml};
    xmlDialogDescription.owner = owner.getWindowComponent();

    ApplicationSession appSession = ApplicationSession.getSession();
    DomainAccess[] domains = appSession.getPParty().getAllDomains();
    xmlDialogDescription.cachedTableGenerator = appSession.getCachedTableGenerator();
    xmlDialogDescription.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(domains, false, true);

    AssetQueryDialog4 assetQueryDialog = new AssetQueryDialog4(xmlDialogDescription, liveAltResults, owner, null);
    assetQueryDialog.initWindow();
    assetQueryDialog.showWindow();

    return assetQueryDialog.getBooleanResult();
  }

  /**
   * Uses the same setup as the boolean overload, but makes the dialog modal except in experimental
   * mode, attaches dialogCloseHandler, and returns the dialog instance after showWindow.
   */
  public static AssetQueryDialog4 showDialog(String dialogKey, AXml searchXml, boolean liveAltResults, AppWindowBase owner, AbstractWindow.DialogCloseHandler dialogCloseHandler) {
    CSSwingUtilities.checkOnEDTEx();

    if (owner == null) {
      throw new IllegalArgumentException("No owner given for AssetQueryDialog4");
    }

    XMLDialogDescription xmlDialogDescription = new XMLDialogDescription();
    xmlDialogDescription.type = dialogKey;
    xmlDialogDescription.content = new AXml[] {searchXml};
    xmlDialogDescription.isModal = !AppEnvironment.isExperimentalMode();
    xmlDialogDescription.owner = owner.getWindowComponent();

    ApplicationSession appSession = ApplicationSession.getSession();
    DomainAccess[] domains = appSession.getPParty().getAllDomains();
    xmlDialogDescription.cachedTableGenerator = appSession.getCachedTableGenerator();
    xmlDialogDescription.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(domains, false, true);

    AssetQueryDialog4 assetQueryDialog = new AssetQueryDialog4(xmlDialogDescription, liveAltResults, owner, dialogCloseHandler);
    assetQueryDialog.initWindow();
    assetQueryDialog.showWindow();

    return assetQueryDialog;
  }

  @Override
  protected void init(Map<String, Object> params) {
    super.init(params);
    // Moves focus into the editor the first time the window opens, then removes itself so that
    // later openings do not repeat it.
    this.windowImpl.addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) {
        XMLEditor xmlEditor = getXMLEditor();
        if (xmlEditor != null) {
          xmlEditor.transferFocusToFirstFocusableComponent();
        }
        windowImpl.removeWindowListener(this);
      }

    });
  }

  private final XMLEditorListener xmlEditorListener = new AbstractXMLEditorListener() {

    @Override
    public void editorRebuildBegin(String dialogKey) {
      // Empty conditions, including ones that only lack a value, are removed from the live editor
      // content here rather than from a copy. Queries are held off meanwhile. Both seen-sets are
      // cleared, so the next needAltResults pass treats every condition as new.
      queryDisabled = true;
      try {
        XMLEditor xmlEditor = getXMLEditor();
        AXml[] contentXml = xmlEditor.getContentXml();
        if ((contentXml != null) && (contentXml.length > 0)) {
          removeEmptyQueryConditions(contentXml[0], false);
        }
        knownRefIds.clear();
        expandedNodesSet.clear();
      } finally {
        queryDisabled = false;
      }
    }

    @Override
    public void editorRebuildEnd(String dialogKey) {
      // After a rebuild a query always runs, unless queries are disabled at that moment.
      if (!queryDisabled) {
        executeQuery();
      }
    }

  };

  @Override
  protected void windowRealized() {
    super.windowRealized();
    // Runs the first query once the window is realized, unless an editor event has already run
    // one.
    if (!haveExecutedInitialSearch) {
      executeQuery();
    }
  }

  /**
   * Set only when executeQuery gets as far as queuing a query; the early returns leave it false.
   */
  private boolean haveExecutedInitialSearch = false;

  private void executeQuery() {
    // No queries run during initialization; windowRealized starts the first one afterwards.
    if (isInitializationActive()) {
      return;
    }

    final XMLEditor xmlEditor = getXMLEditor();
    AXml[] contentXml = xmlEditor.getContentXml();
    if (contentXml == null || contentXml.length == 0) {
      return;
    }

    // work on a copy, the editor content must stay untouched
    AXml queryXml = contentXml[0].cloneMutableDeep();

    // The copy carries sql=true in normal mode; in live mode the attribute is not set.
    if (!liveAltResults) {
      queryXml.setAttr("sql", true);
    }

    // With keepEmptyValues true, only conditions without a name are dropped from the copy.
    removeEmptyQueryConditions(queryXml, true);

    haveExecutedInitialSearch = true;

    AssetQuery query = new XMLAssetQuery(-1, null, queryXml);

    queryQueue.executeQuery(query);
  }

  private void queryFinished(AssetQuery queryTilEnd, AXml altResultsXml) {
    // Results that are missing, or that arrive after the dialog started closing, are dropped.
    if (isClosing() || isClosed() || altResultsXml == null) {
      return;
    }

    final XMLEditor xmlEditor = getXMLEditor();
    if (xmlEditor == null) {
      return;
    }

    xmlEditor.putSlot("altresults", new AXml[] {altResultsXml});
    // Queries are disabled during the widget refresh, so model updates it fires cannot queue
    // another query and loop.
    queryDisabled = true;
    try {
      xmlEditor.updateContentOfAllWidgets();
    } finally {
      queryDisabled = false;
    }
  }

}
