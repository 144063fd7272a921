/*
 * Shows the constraints and named constants of the one group box selected in the layout
 * application in a docked XML editor, and writes edits back to the layout document. Edits typed
 * into the editor are caught by the content listener at the end of each model update and queued
 * per document and box in pendingUpdates. The delayed updater later drains that queue in a
 * background action that locks the application, reports each document, compares old and new
 * constraints and executes the changes. Edit and new actions open a modal dialog on a cloned
 * element instead, but only once the queue is empty. update reloads the editor with the listener
 * disabled, so content set by code is not queued as a user edit.
 */
package com.evtator.client.javaclient.layout.dynamiclayout;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.GroupUtil;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutListener;
import com.evtator.client.javaclient.layout.LayoutMessage;
import com.evtator.client.javaclient.layout.docmodel.GroupSlug;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.docmodel.PageBasedDocument;
import com.evtator.client.javaclient.layout.events.DocClosingEvent;
import com.evtator.client.javaclient.layout.events.SelectionChangeEvent;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.CachedTablesListener;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.WidgetActionListener;
import com.evtator.client.uisupport.xmleditor2.XMLContentChangeListener;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.generators.XMLEditorCachedTablesDataGeneratorFactory;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.layout.dynamiclayout.Constraint;
import com.evtator.support.util.Check;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Node;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Component to edit the dynamic layout rules of a group via the constraints of the group.
 */
public class DynamicLayoutComponent extends AbstractDockableComponent {

    private static final Logger logger = Logger.getLogger(DynamicLayoutComponent.class.getName());

    /** The dialog key used by the editor dialog. */
    private String dialogKey;

    /** The XML editor used for the properties panel, or null. */
    private XMLEditor xmlEditor;

    /**
     * Taken from the context property in init; it supplies the selection, document reports, the
     * application lock and change execution.
     */
    private LayoutApplication layoutApplication;
    private LayoutListener layoutListener;

    /**
     * One instance reused across editor rebuilds; its disabled flag is switched off around every
     * content change made by code.
     */
    private ContentChangeListener contentChangeListener = new ContentChangeListener();

    /**
     * Built in init before initComponents, because createXmlEditor registers it on the new editor.
     */
    private WidgetActionListener actionListener;

    /**
     * The document and box uids of the group on show, null after clear; update uses them to skip
     * reloading the same box and to notice a switch of document.
     */
    private String currentDocumentUid;
    private String currentBoxUid;

    /**
     * Group slug XML given to the editor; the listener reads its constraints child when it queues
     * a request, and handleAction returns at once while it is null.
     */
    private AXml currentGroupXml;

    /**
     * Keyed by UpdateRequest.getKey, so repeated edits to one box replace the earlier request and
     * only the latest constraints are written. It is locked on its own monitor because the UI
     * thread fills it and a background action drains it.
     */
    private final Map<String, UpdateRequest> pendingUpdates = new HashMap<String, UpdateRequest>();

    /**
     * updateLater schedules this runnable, which drains the queue through executePendingUpdates.
     */
    private DelayedUpdater delayedUpdater = new DelayedUpdater(1000, new Runnable() {
        @Override
        public void run() {
            executePendingUpdates();
        }
    });

    public DynamicLayoutComponent() {
        super(new JPanel(new BorderLayout()));
    }

    /**
     * Holds information about a request to update changed rules or named constants.
     */
    private final class UpdateRequest {

        /**
         * constraintsXml may be null when the group has no constraints child; updateDocument then
         * removes the constraints from the group.
         */
        final String documentUid;
        final String boxUid;
        final AXml constraintsXml;

        UpdateRequest(String documentUid, String boxUid, AXml constraintsXml) {
            this.documentUid = documentUid;
            this.boxUid = boxUid;
            this.constraintsXml = constraintsXml;
        }

        /**
         * Joins the two uids with a dot, e.g. document "d1" and box "b7" give "d1.b7".
         */
        public String getKey() {
            return documentUid + "." + boxUid;
        }

        @Override
        public String toString() {
            return documentUid + ", " + boxUid + ":\n" + constraintsXml.toStringPretty();
        }
    }
    

    /**
     * The xml change listener which queues an update request for the constraints
     * after changes to the xml editor content. It can be disabled while the content is set programmatically.
     */
    private final class ContentChangeListener implements XMLContentChangeListener {

        /** flag if content changes are ignored */
        private boolean disabled;

        /**
         * Each modification callback overwrites this with !disabled, so a change reported while
         * disabled also clears an earlier mark.
         */
        private boolean wasModified;

        @Override
        public void elementStateChanged(AXml observable, AXml element) {
        }

        @Override
        public void elementContentModified(AXml observable, AXml element) {
            wasModified = !this.disabled;
        }

        @Override
        public void attributeModified(AXml observable, AXml element, String qName) {
            wasModified = !this.disabled;
        }

        @Override
        public void elementRemoved(AXml observable, AXml element, AXml parent) {
            wasModified = !this.disabled;
        }

        @Override
        public void elementAdded(AXml observable, AXml element, AXml parent) {
            wasModified = !this.disabled;
        }

        @Override
        public void startModelUpdate(XMLEditor xmlEditor) {
        }

        @Override
        public void endModelUpdate(XMLEditor xmlEditor) {
            // Collapses all callbacks of one model update into at most one queued request, taking
            // the uids shown at this moment.
            if (wasModified && !this.disabled) {
                wasModified = false;

                // find may return null when the group has no constraints; the request then asks
                // for their removal.
                UpdateRequest updateRequest = new UpdateRequest(currentDocumentUid, currentBoxUid, currentGroupXml.find("constraints"));
                synchronized (pendingUpdates) {
                    pendingUpdates.put(updateRequest.getKey(), updateRequest);
                }
                // start timer to execute changes, if not yet running
                delayedUpdater.updateLater();
            }
        }

        @Override
        public void slotChanged(XMLEditor xmlEditor, String slotName, AXml[] contentXml) {
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }
    }

    //------------------------------------------------------------------------------
    @Override
    public void init(ComponentContext context) throws Exception {
        // Read before super.init so a missing property fails here through Check.notNull.
        this.layoutApplication = (LayoutApplication) context.getProperty("layoutApplication");
        Check.notNull(this.layoutApplication, "no layout application given");
        super.init(context);

        // While disabled, further editor actions are reported as handled (true) but dropped, so
        // clicks made during the wait for queued updates do not start more dialogs.
        this.actionListener = new WidgetActionListener() {
            private boolean disabled;
            
            @Override
            public boolean actionPerformed(XMLWidget widget, String method, Object eventParam) {
                if (disabled) {
                    return true;
                }
                if ("action-dynamic-layout-edit-constraint".equals(method)
                 || "action-dynamic-layout-edit-named-constant".equals(method)
                 || "action-dynamic-layout-new-constraint".equals(method)
                 || "action-dynamic-layout-new-named-constant".equals(method)) {
                    // The source XMLs are the editor elements the widget acts on; handleAction
                    // edits only when there is exactly one.
                    AXml[] sourceXmls = widget.getSourceXmls();
                    handleActionOrWaitForPendingActions(method, sourceXmls);
                    return true;
                }
                return false;
            }

            // Re-posts itself every 50 ms through UIUtilities.invokeNoWait until pendingUpdates is
            // empty. This way editRule reports the document only after queued editor changes have
            // been written to it.
            private void handleActionOrWaitForPendingActions(final String method, final AXml[] sourceXmls) {
                boolean mustWait;
                synchronized (pendingUpdates) {
                    mustWait = !pendingUpdates.isEmpty();
                }
                if (mustWait) {
                    disabled = true;
                    // wait for 50ms and try again
                    UIUtilities.invokeNoWait(new Runnable() {
                        @Override
                        public void run() {
                            handleActionOrWaitForPendingActions(method, sourceXmls);
                        }
                    }, 50);
                } else {
                    disabled = false;
                    handleAction(method, sourceXmls);
                }
            }
        };

        // The editor's dialog definition key comes from the component's config attribute
        // "@dialog-key"; applicationEvent re-reads it when window definitions change.
        this.dialogKey = context.getConfig().getConfigXml().getEx("@dialog-key");
        initComponents();
        // Cached tables and user preferences feed the editor's generators, so either change
        // rebuilds it, but only while the component is visible.
        context.registerService(CachedTablesListener.class, new CachedTablesListener() {
            @Override
            public void tablesChanged() {
                if (getContext().getState().isVisible()) {
                    rebuildXMLEditor();
                }
            }

            @Override
            public void tableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords) {
            }
        });
        context.registerService(UserPreferencesListener.class, new UserPreferencesListener() {
            @Override
            public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml) {
                if (getContext().getState().isVisible()) {
                    rebuildXMLEditor();
                }
            }
        });

        // Only selection changes are handled, with force false, so selecting the same box again
        // does not reload the editor.
        this.layoutListener = new LayoutListener() {
            @Override
            public void layoutOnlineStateChanged(boolean isOnline) {
            }

            @Override
            public void layoutDocumentClosing(DocClosingEvent event) {
            }

            @Override
            public void layoutApplicationRestarted() {
            }

            @Override
            public void layoutApplicationQuit() {
            }

            @Override
            public void layoutDocumentSelectionChanged(SelectionChangeEvent event) {
                update(false);
            }

            @Override
            public void layoutApplicationActivationChanged(boolean isActivated) {
            }
        };
        this.layoutApplication.addLayoutListener(this.layoutListener);
    }

    /**
     * Replaces the panel content with a newly built editor. Any Throwable is logged, not thrown,
     * so a failure leaves the panel empty.
     */
    private void initComponents() {
        try {
            JPanel panel = (JPanel) getComponent();
            panel.removeAll();
            // createXmlEditor already assigns the field; the assignment here stores the same
            // editor.
            this.xmlEditor = createXmlEditor();
            panel.add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);
            panel.setMinimumSize(new Dimension(0, 0));
            panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error creating AssetInfoComponent", e);
        }
    }

    /**
     * Builds the editor with empty content, which update fills later, and attaches the content
     * listener and action listener before returning it.
     */
    private XMLEditor createXmlEditor() {
        ApplicationSession appSession = ApplicationSession.getSession();
        AbstractUIApplication.AppXMLEditorBuilder builder = AbstractUIApplication.AppXMLEditorBuilder.create()
                .setDialogKey(this.dialogKey)
                .setEditorDefXml(appSession.getDialogDefinitionXml())
                .setContentXml(new AXml[] { })
                .setCachedTablesGenerator(appSession.getCachedTableGenerator())
                .setWithUserPreferencesSlot(true);
        this.xmlEditor = builder.build();
        this.xmlEditor.setAppWindow(getController().getAppWindow());
        this.xmlEditor.init();
        this.xmlEditor.addXMLContentChangeListener(contentChangeListener);
        this.xmlEditor.addActionListener(this.actionListener);
        return xmlEditor;
    }

    /**
     * Rebuilds the editor definitions in place while keeping its current content; the listener is
     * disabled so the rebuild's events are not queued as edits.
     */
    public void rebuildXMLEditor() {
        if (this.xmlEditor != null) {
            ApplicationSession appSession = ApplicationSession.getSession();
            AbstractUIApplication.AppXMLEditorBuilder builder = AbstractUIApplication.AppXMLEditorBuilder.create()
                    .setDialogKey(this.dialogKey)
                    .setEditorDefXml(appSession.getDialogDefinitionXml())
                    .setContentXml(this.xmlEditor.getContentXml())
                    .setCachedTablesGenerator(appSession.getCachedTableGenerator())
                    .setWithUserPreferencesSlot(true);
            contentChangeListener.setDisabled(true);
            builder.rebuild(this.xmlEditor);
            contentChangeListener.setDisabled(false);
        }
    }

    @Override
    public void applicationEvent(ApplicationEvent event) {
        // A new window definition may change the dialog key, so the key is re-read and the whole
        // editor recreated.
        if (ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED == event.getKey()) {
            this.dialogKey = getContext().getConfig().getConfigXml().getEx("@dialog-key");
            initComponents();
        }
        // The group was edited elsewhere, so a forced reload is needed even though the same box is
        // still selected.
        if (GroupUtil.EVENT_LAYOUT_GROUP_EDITED == event.getKey()) {
            update(true);
        }
    }

    @Override
    public void dispose() {
        // Unregisters from the layout application before destroying the editor so no selection
        // event reaches a destroyed editor.
        this.layoutApplication.removeLayoutListener(this.layoutListener);
        if (xmlEditor != null && !xmlEditor.isDestroyed()) {
            xmlEditor.destroy();
        }
        super.dispose();
    }

    /**
     * Acts only when a box is shown. The listener is left disabled afterwards, so nothing is
     * queued until update loads a box and re-enables it.
     */
    public void clear() {
        if (currentBoxUid != null) {
            currentBoxUid = null;
            currentDocumentUid = null;
            currentGroupXml = null;
            if (xmlEditor != null) {
                contentChangeListener.setDisabled(true);
                xmlEditor.setContentXml(new AXml[] { });
                xmlEditor.rebuildAll();
            }
        }
    }

    /**
     * update returns early while hidden, so selection changes made then were ignored; a forced
     * update catches up on becoming visible.
     */
    @Override
    public void componentStateChanged(ComponentState oldState, ComponentState newState) {
        // if we are made visible we need to update the view with the current asset
        if (newState.isVisible() && !oldState.isVisible()) {
            update(true);
        }
    }

    
    
    /**
     * Loads the group of the single selected box into the editor. It clears on no selection, on
     * more than one box or on a box without a group. With force false it returns when the same
     * document and box are already shown.
     */
    private void update(boolean force) {
        if (!getContext().getState().isVisible()) {
            return;
        }

        DocumentSelection selection = this.layoutApplication.getCurrentDocumentSelection();
        // An empty selection, or none at all, empties the editor.
        if (selection == null || selection.countElements() == 0) {
            clear();
            return;
        }

        LayoutElementBox[] boxes = selection.getSelectedBoxes();
        // Constraints are edited for one group at a time, so a selection of several boxes also
        // clears.
        if (boxes.length != 1) {
            clear();
            return;
        }
        LayoutElementBox selectedBox = boxes[0];
        if (selectedBox.getGroupSlug().isNull()) {
            clear();
            return;
        }

        // Without force, reselecting the shown box keeps the editor and any edits in progress.
        if (!force
                && selectedBox.getDocument().getUid().equals(currentDocumentUid)
                && selectedBox.getUid().equals(currentBoxUid)) {
            return;
        }
        
        // The filtered cached tables depend on the document's domains, so they are rebuilt only
        // when the document changes. The domains come from the document asset ref if there is one,
        // else from all domains of the session's PParty.
        if (!selectedBox.getDocument().getUid().equals(currentDocumentUid))
        {
            // make sure we got the correct cached tables
            ApplicationSession appSession = ApplicationSession.getSession();
                        
            DomainAccess[] domains;
            // try to get restricted domains from document asset ref
            AssetRef documentAssetRef = this.layoutApplication.getCurrentDocumentAssetRef();
            if (documentAssetRef != null) {
                domains = new DomainAccess[] { documentAssetRef.getAsset().getDomainAccess() };
            } else {
                domains = appSession.getPParty().getAllDomains();
            }

            FilteredCachedTables filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(
                    domains,
                    true,
                    false);
            // The editor definitions reach these tables under the generator name
            // "filtered_cachedtables".
            xmlEditor.putXmlDataGeneratorFactory("filtered_cachedtables", new XMLEditorCachedTablesDataGeneratorFactory(filteredCachedTableGenerator));
        }

        currentDocumentUid = selectedBox.getDocument().getUid();
        currentBoxUid = selectedBox.getUid();
        currentGroupXml = selectedBox.getGroupSlug().getXml();

        // Adds label attributes used for display; updateDocument removes them again before
        // comparing, so they never reach the document.
        new DynamicLayoutConstraintsLabelUpdater().addConstraintsLabelAttributes(currentGroupXml.find("constraints"));

        // Setting content and rebuilding fire change events; the listener is disabled so they are
        // not queued as user edits.
        contentChangeListener.setDisabled(true);
        xmlEditor.setContentXml(currentGroupXml);
        xmlEditor.rebuildAll();
        contentChangeListener.setDisabled(false);
    }


    /**
     * The emptiness check avoids starting a background action when nothing is queued.
     */
    private void executePendingUpdates() {
        synchronized (pendingUpdates) {
            if (pendingUpdates.isEmpty()) {
                return;
            }            
        }
        
        // Runs in the background without progress so typing in the editor is not blocked while the
        // document is written.
        AsyncUIAction action = new AsyncUIAction(getController().getAppWindow(), "execute document changes") {

            @Override
            protected void execute() {
                executePendingUpdatesAction(this);
            }
        };
        action.setBackgroundAction(true);
        action.setShowProgress(false);
        action.start();
    }

    /**
     * Waits up to the value 1000 for the application lock. If the lock is not gained, the queue is
     * left untouched and the updater is rescheduled. The queue is drained only after the lock is
     * held, so requests added before that point go into this batch.
     */
    private void executePendingUpdatesAction(Action action) {
        try {
            if (this.layoutApplication.lockApplication(action, 1000)) {
                try {
                    List<UpdateRequest> requests = new ArrayList<UpdateRequest>();
                    synchronized (pendingUpdates) {
                        requests.addAll(pendingUpdates.values());
                        pendingUpdates.clear();
                    }

                    // Requests are grouped by document, e.g. requests for d1.b1, d1.b2 and d2.b5
                    // give two updateDocument calls, d1 with two requests and d2 with one.
                    Set<String> documentUids = new HashSet<String>(4);
                    for (UpdateRequest request : requests) {
                        documentUids.add(request.documentUid);
                    }

                    for (String uid : documentUids) {
                        // create a final variable of the uid element value to use in
                        // the filter closure
                        final String documentUid = uid;

                        Iterable<UpdateRequest> requestsOfDocument
                                = IterableFj.filter(requests, new FunctionalJava.F<UpdateRequest, Boolean>() {
                            @Override
                            public Boolean f(UpdateRequest request) {
                                return request.documentUid.equals(documentUid);
                            }
                        });
                        updateDocument(uid, requestsOfDocument);
                    }
                    
                    // Re-reports the selection so listeners see the group state after the writes.
                    this.layoutApplication.reportSelection();
                    

                } finally {
                    this.layoutApplication.unlockApplication(action);
                }
            } else {
                delayedUpdater.updateLater();
                
            }
        } catch (Exception e) {
            // Requests already drained from the queue are not re-queued when the update fails;
            // only the log records them.
            logger.log(Level.WARNING, "Failed to update pending changes: " + e.getMessage(), e);
        }
    }

    /**
     * Fetches a minimal report of the document, writes each request's constraints into its box's
     * group, and then executes the document changes once. Boxes no longer in the document or
     * without a group are skipped.
     */
    private void updateDocument(String documentUid, Iterable<UpdateRequest> requests) throws Exception {
        PageBasedDocument document = (PageBasedDocument) this.layoutApplication.reportDocument(documentUid,
                new LayoutMessage.ReportOptions("minimal", "minimal"));
        for (UpdateRequest request : requests) {
            LayoutElementBox box = document.getBoxByUid(request.boxUid);
            if (box != null) {
                GroupSlug groupSlug = box.getGroupSlug();
                if (!groupSlug.isNull()) {
                    AXml groupXml = groupSlug.getXml();
                    AXml oldConstraintsXml = groupXml.find("constraints");
                    // Cloned so that removing label attributes and normalizing do not alter the
                    // XML held by the request.
                    AXml newConstraintsXml = request.constraintsXml != null
                            ? request.constraintsXml.cloneMutableDeep()
                            : null;

                    new DynamicLayoutConstraintsLabelUpdater().removeConstraintsLabelAttributes(newConstraintsXml);

                    boolean modified = false;
                    // Both sides are normalized before the XML comparison so that formatting alone
                    // does not count as a change.
                    if (oldConstraintsXml != null && newConstraintsXml != null) {
                        oldConstraintsXml.normalize();
                        newConstraintsXml.normalize();
                        modified = !CXmlUtil.isEqualXml(oldConstraintsXml, newConstraintsXml);
                    } else {
                        // With a null on either side, the group is modified only when exactly one
                        // of the two is null; both null means no change.
                        modified = oldConstraintsXml != newConstraintsXml;
                    }
                    if (modified) {
                        if (newConstraintsXml != null) {
                            // Creates the constraints child if it is absent and replaces it with
                            // the new XML.
                            groupXml.create("constraints").replace(newConstraintsXml);
                        } else {
                            groupXml.remove("constraints");
                        }
                        // Marks the slug so the later executeDocumentChanges picks up this group.
                        groupSlug.markChanged();
                    }
                }
            }
        }
        // Runs once per document, even when no request changed anything.
        this.layoutApplication.executeDocumentChanges(document);
    }

    /**
     * Prepares the element for the dialog: a marked clone of the selected element for edit
     * actions, or a new child in a copy of the constraints for new actions. The editor's own XML
     * is never handed to the dialog.
     */
    private void handleAction(String method, AXml[] sourceXmls) {
        if (currentGroupXml == null)
            return;
        
        // Stays disabled until editConstraintOrNamedConstant's finally block, or the branch below
        // when there is not exactly one source element.
        contentChangeListener.setDisabled(true);
        
        if ("action-dynamic-layout-edit-constraint".equals(method)
         || "action-dynamic-layout-edit-named-constant".equals(method)) {
            if (sourceXmls != null && sourceXmls.length == 1) {

                AXml selectedElement = sourceXmls[0];    
                // if this is a change from the constraints tree, we need to find the constraint
                // to modify again in a cloned document to prevent any side-effect. To identify the
                // constraint, we are setting an attribute on the constraint element, which we will 
                // remove again later.
                
                // set attribute to identify selected element
                selectedElement.setAttr("__selected__", "true");
                // Cloning the whole parent constraints element lets the dialog result be written
                // back as a full constraints replacement.
                AXml constraintsXml = selectedElement.getParentNode().cloneMutableDeep();
                // Finds the clone of the selected element by its node name and the temporary
                // marker value.
                AXml elementXml = constraintsXml.find(selectedElement.getNodeName() + "@__selected__", "true");
                if (elementXml == null)
                    throw new IllegalStateException("not found");
                // remove temporary identifying attribute
                selectedElement.setAttr("__selected__", null);
                // The clone's marker is removed too so it is not written into the document.
                elementXml.setAttr("__selected__", null);

                editConstraintOrNamedConstant(method, elementXml);

            } else {
                contentChangeListener.setDisabled(false);
            }
        } else {

            // A copy of the existing constraints, or a new empty element, becomes the parent of
            // the new child.
            AXml constraintsXml;
            if (currentGroupXml.find("constraints") != null) {
                constraintsXml = currentGroupXml.find("constraints").cloneMutableDeep();
            } else {
                constraintsXml = AXml.createElement("constraints");
            }
            final AXml newElementXml;
            if ("action-dynamic-layout-new-constraint".equals(method)) {
                // A new constraint starts enabled with the eq relational operator; a named
                // constant gets no default attributes.
                newElementXml = constraintsXml.appendNewChild("constraint");
                newElementXml.setAttr("enabled", "true");
                newElementXml.setAttr("operator", Constraint.RelationalOperator.eq.name());
            } else {
                newElementXml = constraintsXml.appendNewChild("named-constant");
            }

            editConstraintOrNamedConstant(method, newElementXml);
        }
    }

    /**
     * Runs the dialog edit as a background action holding the application lock. A cancelled dialog
     * is silently ignored, other exceptions are logged, and the listener is re-enabled in every
     * case.
     */
    private void editConstraintOrNamedConstant(final String method, final AXml contentXml) {
        AsyncUIAction action = new AsyncUIAction(getController().getAppWindow(),
                "edit rule") {
            @Override
            protected void execute() {
                try {
                    layoutApplication.lockApplication(this, 5000);
                    try {
                        layoutApplication.activateApplicationAtEndOfAction();
                        editRule(this, method, contentXml);
                    } finally {
                        layoutApplication.unlockApplication(this);
                    }

                } catch (UserCancelledException ex) {
                    // ignore cancellation
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                } finally {
                    contentChangeListener.setDisabled(false);
                }
            }
        };
        action.setBackgroundAction(true);
        action.setShowProgress(false);
        action.start();
    }

    /**
     * Derives the dialog from the action name, e.g. "action-dynamic-layout-new-named-constant"
     * gives isNew true, isConstraint false and the title key "add-named-constant", while
     * "action-dynamic-layout-edit-constraint" gives "edit-constraint".
     */
    private void editRule(Action action, String method, AXml contentXml) throws Exception {
        boolean isNew = method.contains("-new-");
        boolean isConstraint = method.contains("constraint");
        String suffix = isConstraint ? "constraint" : "named-constant";

        // report current document and current element so we can match actual changes
        PageBasedDocument document = (PageBasedDocument) this.layoutApplication.getFrontDocumentReport(
                new LayoutMessage.ReportOptions("minimal", "minimal"));
        // The box may have left the front document while the action waited, in which case nothing
        // is edited.
        LayoutElementBox box = document.getBoxByUid(currentBoxUid);
        if (box == null) {
            return;
        }
        // The page groups and the group slug go to the dialog as extra slots, keyed there by their
        // node names.
        AXml pageGroupsXml = GroupUtil.createPageGroupsXml(Collections.singletonList(box));
        AXml groupSlugXml = box.getGroupSlug().getXml();

        AssetRef documentAssetRef = this.layoutApplication.getCurrentDocumentAssetRef();
        // Uses its own fixed dialog key, not the one read from the component config.
        String dialogKey = "dialog-dynamic-layout-edit";
        String title = ApplicationSession.getSession().getLocalizedString((isNew ? "add-" : "edit-") + suffix);
        showXMLEditorDialog(documentAssetRef, dialogKey, title, contentXml, pageGroupsXml, groupSlugXml);
        // clean namespace attributes that should have been on generated element
        for (Node attr : contentXml.getAttributes()) {
            if(attr.getNodeName().startsWith("xmlns:")) {
                attr.setNodeValue(null);
            }
        }
        // Passes the parent, the cloned constraints including the edited or new child, so the
        // group's whole constraints are replaced. The write happens immediately rather than
        // through the queue.
        UpdateRequest updateRequest = new UpdateRequest(document.getUid(), box.getUid(), contentXml.getParentNode());
        updateDocument(document.getUid(), Collections.singleton(updateRequest));

        this.layoutApplication.reportSelection();
        
        // update in AWT thread after current update dispatching is done
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                update(true);
            }
        });
    }

    /**
     * Builds the dialog description with the content, extra slots and domain-filtered cached
     * tables, and shows the dialog on the UI thread through invokeAndWait. A result that does not
     * convert to true, with false as the default, becomes a UserCancelledException.
     * XMLEditorException is rethrown unchecked, so the caller logs it.
     */
    private void showXMLEditorDialog(AssetRef documentAssetRef, String dialogKey, String title, AXml content, AXml... additionalSlotXmls) throws UserCancelledException {
        try {
            ApplicationSession appSession = this.layoutApplication.getSession();

            final XMLDialogDescription desc = new XMLDialogDescription();
            desc.type = dialogKey;
            desc.content = new AXml[] { content };
            desc.cachedTableGenerator = appSession.getCachedTableGenerator();
            desc.title = title;
            for (AXml xml : additionalSlotXmls) {
                desc.slots.put(xml.getNodeName(), new AXml[] {xml});
            }

            DomainAccess[] domains;
            if (documentAssetRef != null) {
                domains = new DomainAccess[] { documentAssetRef.getAsset().getDomainAccess() };
            } else {
                domains = appSession.getPParty().getAllDomains();
            }
            desc.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(
                    domains,
                    true,
                    false);

            desc.owner = getController().getWindowComponent();

            boolean ok = UIUtilities.invokeAndWait(new Task<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    XmlEditorAppDialog2 dialog = XmlEditorAppDialog2.createDialog(XmlEditorAppDialog2.class, desc);
                    dialog.showWindow();
                    return TypeConversion.toBoolean(dialog.getResult(), false);
                }
            });
            if (!ok) {
                throw new UserCancelledException();
            }
        } catch (XMLEditorException e) {
            throw new RuntimeException(e);
        }
    }
    
    
}
