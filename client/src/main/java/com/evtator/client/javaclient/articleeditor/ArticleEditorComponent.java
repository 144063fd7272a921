package com.evtator.client.javaclient.articleeditor;

import com.evtator.client.javaclient.contenteditor.ContentEditorAssetActionHelper;
import com.evtator.client.javaclient.contenteditor.HasContent;
import com.evtator.client.javaclient.contenteditor.StructureEditorContextResolver;
import com.evtator.client.javaclient.contenteditor.StructureEditorWidget;
import com.evtator.client.javaclient.xmleditor.XMLEditorProperties;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.misc.overlay.DefaultOverlayComponent;
import com.evtator.client.support.applet.misc.overlay.OverlayManager;
import com.evtator.client.support.applet.structureeditor.DefaultStructureEditorContext;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.articleeditor.ArticleEditorService;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.control.CheckinAction;
import com.evtator.client.support.asset.control.CheckoutAbortAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.support.services.SaveAble;
import com.evtator.client.support.transformation.TransformationDefs;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetEditWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.AsyncUIActionUtil;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.multiactionprogress.MultiActionProgressDialog;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.framework.DefaultComponentsController;
import com.evtator.client.uisupport.preview.AssetWindow;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.AbstractXMLContentChangeListener;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.generators.XMLEditorCachedTablesDataGeneratorFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.AbstractCXmlEventListener;
import com.evtator.support.xml.DXml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Panel that shows an XML editor for one or more assets.
 */
public class ArticleEditorComponent extends AbstractDockableComponent
{
    public static final String PROPERTY_CONTENTS = "contents";
    public static final String PROPERTY_DIALOG_XML = "dialogXml";
    public static final String PROPERTY_DIALOG_TRANSFORMATION_KEY = "dialogTransformationKey";
    public static final String PROPERTY_IS_READONLY = "isReadonly";
    public static final String PROPERTY_XML_CONTENT_TRANSFORMATION = "xmlContentTransformation";

    /** The App session. */
    private final ApplicationSession appSession = ApplicationSession.getSession();

    /** The editor configuration. */
    private AXml dialogXml;

    private JButton buttonOK;
    private JButton buttonCancel;

    private JButton buttonSaveVersion;

    private XMLEditor xmlEditor;

    /** The article editor service object delivered to panel components. */
    private final ArticleEditorServiceImpl service = new ArticleEditorServiceImpl();

    /**
     * The original glass pane (stored to restore after action end).
     */
    private Component origGlassPane;

    private boolean mustRebuildEditor;

    private DefaultOverlayComponent overlayPanel;
    private OverlayManager overlayManager;
    private MouseListener glassPaneMouseListener;

    /**
     * Set to true if article editor is for a readonly asset (html teaser).
     */
    private boolean isReadonly;
    /** Optional transformation */
    private AXml xmlContentTransformation;

    /**
     * Creates a new article editor instance.
     */
    public ArticleEditorComponent()
    {
        super(new DefaultOverlayComponent());
    }


    @Override
    public void init(ComponentContext context) throws Exception
    {
        super.init(context);

        dialogXml = (AXml)context.getProperty(PROPERTY_DIALOG_XML);
        // A lone xe:part is wrapped in an editordef root so the builder always receives a full
        // definition. A missing definition becomes an empty "dummy" element, which yields the
        // fallback dialog key.
        if (dialogXml == null)
        {
            dialogXml = AXml.createElement("dummy");
        }
        else if (dialogXml.getNodeName().equals("xe:part"))
        {
            AXml tmp = AXml.createElement("editordef");
            tmp.appendChild(dialogXml);
            dialogXml = tmp;
        }

        @SuppressWarnings("unchecked")
        List<AbstractContent> contentItems = (List<AbstractContent>)context.getProperty(PROPERTY_CONTENTS);
        // An empty list is rejected because the root asset, title and content XML are all taken
        // from item 0.
        Check.notNull(contentItems, "Cannot create article editor: No content items given");
        Check.isTrue(!contentItems.isEmpty(), "Cannot create article editor: No assets given");
        isReadonly = false;
        // A missing property unboxes null and throws, which the catch turns into the default
        // false; a non-Boolean value ends the same way.
        try {
            isReadonly = (Boolean) context.getProperty(PROPERTY_IS_READONLY);
        } catch (Exception e) {
            // ignore
        }
        xmlContentTransformation = (AXml) context.getProperty(PROPERTY_XML_CONTENT_TRANSFORMATION);
        // The service is initialised before the editor is built, because createXmlEditor reads its
        // content items and the service's checks must already have passed.
        service.init(contentItems);

        overlayPanel = (DefaultOverlayComponent)getComponent();
        overlayPanel.setOptimizedDrawingEnabled(true);

        TransparentPanel mainPanel = new TransparentPanel(new BorderLayout());
        overlayPanel.setChildComponent(mainPanel);
        overlayManager = new OverlayManager(overlayPanel);

        ActionListener actionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doAction(e);
            }
        };

        buttonOK = new JButton(context.getLocalizedString("save-and-close"));
        buttonCancel = new JButton(AbstractUIApplication.getCancelButtonText());
        buttonSaveVersion = new JButton(context.getLocalizedString("save-version"));
        // In read-only mode the buttons get no listener at all and stay disabled.
        // setComponentEnabled below still re-enables them, but clicks then do nothing.
        if (isReadonly)
        {
            buttonOK.setEnabled(false);
            buttonCancel.setEnabled(false);
            buttonSaveVersion.setEnabled(false);
        }
        else
        {
            buttonOK.addActionListener(actionListener);
            buttonCancel.addActionListener(actionListener);
            buttonSaveVersion.addActionListener(actionListener);
        }
        // Save-version is kept out of focus traversal, so clicking it leaves the focus in the
        // editor; doAction records that focus owner and restores it after the save.
        buttonSaveVersion.setFocusable(false);

        JComponent buttonPane = CSSwingUtilities.createButtonPanel(new JButton[] {buttonOK, buttonSaveVersion, buttonCancel });
        // Capping the button panel at its preferred size keeps BoxLayout from stretching it; the
        // glue before it pushes the buttons to the right.
        buttonPane.setMaximumSize(buttonPane.getPreferredSize());

        TransparentPanel bottomPane = new TransparentPanel();

        // The opaque dockable background is only applied for light look and feels; dark ones keep
        // the panel transparent.
        if (!Colors.isDarkLookAndFeel())
        {
            bottomPane.setBackground(Colors.getDockableBackgroundOpaque());
        }

        bottomPane.setLayout(new BoxLayout(bottomPane, BoxLayout.X_AXIS));

        bottomPane.add(Box.createHorizontalGlue());
        bottomPane.add(buttonPane);

        mainPanel.add(bottomPane, BorderLayout.SOUTH);

        xmlEditor = createXmlEditor(service.getContentItems(), isReadonly);

        mainPanel.add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);

        // Register optional data listeners to dialog sub assets
        ArticleEditorDialogInterface dialogAdaptor = new ArticleEditorDialogInterface();
        // Every item receives the dialog adaptor, but only items whose dialog data is backed by an
        // Asset get a domain listener.
        for (AbstractContent content : contentItems)
        {
            // inject dialog interface
            content.injectDialog(dialogAdaptor);
            // optional asset listener to update dialog on changed domains
            AXml data = content.getDialogData();
            if (data != null)
            {
                DXml dto = DXml.cast(data);
                // Dialog data is expected to be attached to a data object; the assert shows the
                // data if it is not.
                assert dto != null : "DXml not attached to slot data " + data.cloneMutableFlat();
                // Only Asset data is listened to, because the listener casts the observable to
                // Asset.
                if (dto instanceof Asset)
                {
                    dto.getEventManager(true).addCXmlEventListener(new AbstractCXmlEventListener()
                    {
                        @Override
                        public void attributeModified(AXml observable, AXml element, String qName)
                        {
                            dialogAssetAttributeModified((Asset)DXml.cast(observable), element, qName);
                        }
                    });
                }
            }
        }

        String title;
        if (isReadonly)
        {
            // Read-only titles come from the session's strings, the normal title from the
            // component context.
            title = appSession.getLocalizedString("article-editor-title-readonly", service.getRootAsset().getName());
        }
        else
        {
            title = context.getLocalizedString("article-editor-title", service.getRootAsset().getName());
        }
        context.setWindowTitle(title);

        registerServices();
    }

    private void registerServices()
    {
        getContext().registerService(AssetWindow.class, new AssetWindow()
        {
            @Override
            public AssetRef getWindowAssetRef()
            {
                return service.getRootAsset();
            }
        });
        getContext().registerService(AssetEditWindow.class, new AssetEditWindow()
        {
            /**
             * Indicates if the close operation is allowed for the asset edit window.
             *
             * @return true if allowed, false otherwise
             */
            @Override
            public boolean isCloseEnabled()
            {
                // During application shutdown closing is always allowed, even while locked or
                // busy.
                if (AppEnvironment.isShutdown())
                {
                    return true;
                }

                LockedObjects lockManager = AbstractApplication.getInstance().getLockedObjects();
                // Closing is refused while an action disables the component or the root asset is
                // locked, for example while a checkin is running.
                if (isComponentEnabled() && !lockManager.isLocked(service.getRootAsset()))
                {
                    return true;
                }

                return false;
            }

            /**
             * Indicates if the asset is checked out.
             *
             * @return true if asset checked out, false otherwise
             */
            @Override
            public boolean isAssetCheckedOut()
            {
                // Outside read-only mode the editor only ever holds checked-out versions, as
                // enforced in the service's init.
                return !isReadonly;
            }

            /**
             * Indicates if the asset is changed (contains unsaved modifications).
             *
             * @return true if asset changed, false otherwise
             */
            @Override
            public boolean isAssetChanged()
            {
                // Read-only or disposed editors always report no changes, so closing never asks to
                // save them.
                if (xmlEditor != null && !getContext().getState().isDisposed() && !isReadonly)
                {
                    // The stop/start pair flushes a pending cell edit into the model before the
                    // modified flags are read; otherwise an unfinished edit would not count as a
                    // change.
                    xmlEditor.stopEditing();
                    xmlEditor.startEditing();
                    return service.isContentModified();
                }
                else
                {
                    return false;
                }
            }

            /**
             * Indicates if the asset is new (not yet saved to server).
             *
             * @return false
             */
            @Override
            public boolean isNewAsset()
            {
                return false;
            }

            /**
             * Executes a close action (checkin or checkoutabort) for the asset in the edit window.
             *
             * @param uiActionKey
             *        the UI action key of the action to execute
             * @param showNoDialog
             *        if a dialog to confirm the action shall be shown (false) or not (true)
             */
            @Override
            public void executeCloseAction(String uiActionKey, boolean showNoDialog)
            {
                logger.info("executeCloseAction: " + uiActionKey);
                // Unknown action keys are ignored. Both known close actions run without a
                // confirmation dialog.
                if ("asset-checkoutabort".equals(uiActionKey))
                {
                    // NO prompt on abort
                    cancel(false);
                }
                else if ("asset-checkin".equals(uiActionKey))
                {
                    checkin(false);
                }
            }

            /**
             * Gets the App window containing the asset edit window.
             *
             * @return The App window
             */
            @Override
            public AppWindow getAppWindow()
            {
                return getController().getAppWindow();
            }
        });
        getContext().registerService(ArticleEditorService.class, service);
        getContext().registerService(HasContent.class, new HasContent()
        {
            @Override
            public boolean isContentValid()
            {
                // This component does not provide content, validity or input form through
                // HasContent; only the asset ref is available.
                throw new UnsupportedOperationException();
            }

            @Override
            public AXml getContent(boolean omitDocTypeDecl)
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public AssetRef getInputForm()
            {
                throw new UnsupportedOperationException();
            }

            /**
             * Gets the asset ref of the article.
             *
             * @return The asset ref of the article
             */
            @Override
            public AssetRef getAssetRef()
            {
                return service.getRootAsset();
            }

            /**
             * Merges the asset data into the given asset.
             *
             * @param tmpAssetRef
             *        the target asset
             */
            @Override
            public void mergeMetadata(AssetRef tmpAssetRef)
            {
                throw new UnsupportedOperationException();
            }
        });
        // Read-only editors hold no checkout, so they do not listen for asset changes or removals
        // and are never force-closed by them.
        if (!isReadonly)
        {
            getContext().registerService(AssetEventListener.class, new AssetEventListener()
            {
                /**
                 * Called when the given assets have been assigned (received).
                 *
                 * @param assetIDs
                 *        IDs of the assigned assets
                 * @param partyIDs
                 *        the user or party IDs that receive the assigned assets
                 */
                @Override
                public void assetsAssigned(long[] assetIDs, int[] partyIDs)
                {
                    // do nothing
                }

                /**
                 * Called when asset(s) has been changed.
                 *
                 * @param assetRefs
                 *        the changed asset(s)
                 */
                @Override
                public void assetsChanged(AssetRef[] assetRefs)
                {
                    Iterable<AssetRef> registeredAssets = service.getRegisteredAssets();
                    boolean mustBeClosed = false;

                    // One matching asset is enough to close; the loop stops at the first hit.
                    for (AssetRef ref : assetRefs)
                    {
                        if (isChangedAssetInRegisteredAssets(ref, registeredAssets))
                        {
                            mustBeClosed = true;
                            break;
                        }
                    }
                    if (mustBeClosed)
                    {
                        showWarningAndCloseWindow();
                    }
                }

                /**
                 * Checks whether a changed asset (current or checked out version) equals a registered asset in id
                 * and is not checked out by the current user.
                 *
                 * @param changedRef
                 *        changed asset
                 * @param registeredAssets
                 *        all registered assets
                 * @return true if the changed asset is in registered assets and not checked out by the current user, otherwise false.
                 */
                private boolean isChangedAssetInRegisteredAssets(final AssetRef changedRef, final Iterable<AssetRef> registeredAssets)
                {
                    for (AssetRef registeredAssetRef : registeredAssets)
                    {
                        // Assets are matched by id only; the version test comes afterwards.
                        if (changedRef.getId() == registeredAssetRef.getId())
                        {
                            // Currversion at or below zero covers the current version (0) and the
                            // checked-out version (-2). A change to an older stored version never
                            // closes the editor.
                            if (changedRef.getCurrversion() <= 0)
                            {
                                Asset changedAsset = changedRef.getAsset();
                                // The editor is closed when the asset is no longer checked out, or
                                // is checked out by another user. For example, a forced checkin or
                                // abort from elsewhere leaves this window without its lock.
                                if (!changedAsset.isCheckedout() || changedAsset.getCheckedOutBy() != appSession.getUserID())
                                {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                }

                /**
                 * Called when asset(s) are created.
                 *
                 * @param assetRefs
                 *        the created asset(s)
                 */
                @Override
                public void assetsNew(AssetRef[] assetRefs)
                {
                    // do nothing
                }

                /**
                 * Called when asset(s) have been removed.
                 *
                 * @param assetRefs
                 *        the removed asset(s)
                 */
                @Override
                public void assetsRemoved(AssetRef[] assetRefs)
                {
                    Iterable<AssetRef> registeredAssets = service.getRegisteredAssets();
                    boolean mustBeClosed = false;

                    for (AssetRef ref : assetRefs)
                    {
                        if (isRemovedAssetInRegisteredAssets(ref, registeredAssets))
                        {
                            mustBeClosed = true;
                            break;
                        }
                    }
                    if (mustBeClosed)
                    {
                        showWarningAndCloseWindow();
                    }
                }

                /**
                 * checks whether a removed asset equals in id and already existing version.
                 * if so returns true, otherwise false.
                 *
                 * @param removedRef
                 *        removed asset
                 * @param registeredAssets
                 *        all registered assets
                 * @return true if removed asset is in registered assets, otherwise false.
                 */
                private boolean isRemovedAssetInRegisteredAssets(final AssetRef removedRef, final Iterable<AssetRef> registeredAssets)
                {
                    for (AssetRef registeredAssetRef : registeredAssets)
                    {
                        // A removal matters only when both id and current version match a
                        // registered asset. Removing some other version of the same asset leaves
                        // the editor open.
                        if (registeredAssetRef.isEqualCurrVersion(removedRef))
                        {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // The same service object is registered twice, as ArticleEditorService and as SaveAble.
        getContext().registerService(SaveAble.class, service);
    }


    @Override
    public void windowRealized()
    {
        // Services registered during init are announced again once the window exists, so listeners
        // attached to the window see them.
        super.windowRealized();
        ((DefaultComponentsController)getContext().getController()).fireActiveServiceChangedForAllServices();
    }


    //
    // ACTION CONTROL
    //

    /**
     * Cancels the editing of the asset.
     *
     * @param showDialog
     *        if a dialog asking to confirm the cancel is to be shown (true)
     *        or the cancel is to be performed without confirmation (false)
     */
    private void cancel(boolean showDialog)
    {
        LockedObjects lockManager = AbstractApplication.getInstance().getLockedObjects();
        // Cancel does nothing while an action runs or the root asset is locked; the same guard
        // protects checkin and save.
        if (!isComponentEnabled() || lockManager.isLocked(service.getRootAsset()))
        {
            return;
        }

        // The list holds each checked-out asset once, root first, even when several items share an
        // asset.
        List<AssetRef> assets = toUniqueAssetList(service.getContentItems());
        AssetRef[] assetArr = assets.toArray(new AssetRef[assets.size()]);

        CheckoutAbortAction action = CheckoutAbortAction.createInstance(appSession, assetArr, showDialog, null);
        action.setOwner(getContext().getController().getWindow());
        action.setActionController(AbstractApplication.getInstance().getActionController());
        action.addStateListener(getContext().getDefaultActionStateListener());

        action.setActionContext(new Action.ActionContext(action.getDescription(), null));

        // With a confirmation dialog the window stays enabled so the dialog can be used; without
        // one it is disabled at once for the whole action.
        if (!showDialog)
        {
            getContext().getController().getWindow().disableWindowDuringAction(action);
        }
        ActionManager.execute(action);
    }

    /**
     * Shows a warning message and closes the window.
     */
    private void showWarningAndCloseWindow()
    {
        DialogFactory.showErrorDialog(appSession.getLocalizedString("warning", new Object[0]),
            appSession.getLocalizedString("article-editor-not-checkedout", new Object[0]),
            this.getController().getWindowComponent());

        // The close is forced, so no save prompt appears after the warning.
        AppWindowBase.CloseParameters closeParams = new AppWindowBase.CloseParameters();
        closeParams.force = true;
        this.getController().getAppWindow().close(closeParams);
    }

    /**
     * Checks in the asset.
     *
     * @param keepOpen
     *        if the asset is to be kept open after the checkin (true)
     *        or closed after the checkin (false)
     */
    private void checkin(boolean keepOpen)
    {
        checkin(keepOpen, null);
    }

    /**
     * Checks in the asset.
     *
     * @param keepOpen
     *        if the asset is to be kept open after the checkin (true)
     *        or closed after the checkin (false)
     * @param focus
     *        the component on which the focus is to be set after the asset
     *        has been checked in, or null
     */
    private void checkin(boolean keepOpen, Component focus)
    {
        LockedObjects lockManager = AbstractApplication.getInstance().getLockedObjects();
        if (!isComponentEnabled() || lockManager.isLocked(service.getRootAsset()))
        {
            return;
        }

        // Stopping edit mode before the checkin commits any value still in an open cell editor.
        xmlEditor.stopEditing();

        List<AssetRef> assets = toUniqueAssetList(service.getContentItems());
        AssetRef[] assetArr = assets.toArray(new AssetRef[assets.size()]);

        CheckinAction action = CheckinAction.createInstance(appSession, assetArr, keepOpen, false, false, null, focus);
        action.setOwner(getContext().getController().getWindow());
        action.setActionController(AbstractApplication.getInstance().getActionController());
        action.addStateListener(getContext().getDefaultActionStateListener());

        action.setActionContext(new Action.ActionContext(action.getDescription(), null));
        // Unlike cancel, checkin always disables the window because it never shows its own
        // confirmation.
        getContext().getController().getWindow().disableWindowDuringAction(action);
        ActionManager.execute(action);
    }


    // -------------------------------------------------------------------------------------
    // DIALOG ADAPTION
    // -------------------------------------------------------------------------------------


    /**
     * Called by listener on dialog sub asset for modified attributes.
     *
     * @param asset
     *        the asset
     * @param element
     *        the asset part
     * @param attrName
     *        the modified attribute
     */
    private void dialogAssetAttributeModified(Asset asset, AXml element, String attrName)
    {
        if (xmlEditor == null)
        {
            return;
        }

        // Only changes of domain or domain2 matter, since those decide the filtered cached tables
        // the dialog offers.
        if ("domain".equals(attrName) || "domain2".equals(attrName))
        {
            if (logger.isLoggable(Level.INFO)) logger.info("Domain changed on asset " + asset);
            // mark for rebuilding editor
            // ATTENTION: Must not recreate xmlEditor while in widget event method
            // Must be executed after updateData call to avoid duplicate calls of widgets
            mustRebuildEditor = true;
        }
    }

    /**
     * Creates a unique asset list ensuring that the root article asset is first.
     *
     * @param contentItems
     *        a list of all text elements in the edit window
     * @return list of actually checked out assets
     */
    private List<AssetRef> toUniqueAssetList(List<AbstractContent> contentItems)
    {
        // Ensure the content items order the content assets
        ListSet<AssetRef> result = new ListSet<>();
        for (AbstractContent content : contentItems)
        {
            result.add(content.getCheckedOutAsset());
        }

        return result;
    }


    @Override
    public void dispose()
    {
        // The glass pane listener exists only while an action runs. It is removed so the root pane
        // does not keep this component alive.
        if (glassPaneMouseListener != null)
        {
            JRootPane rootPane = getController().getWindow().getWindowImpl().getRootPane();
            Component glassPane = rootPane.getGlassPane();
            glassPane.removeMouseListener(glassPaneMouseListener);
        }

        service.dispose();
        if (xmlEditor != null)
        {
            xmlEditor.destroy();
        }

        // Help GC
        glassPaneMouseListener = null;
        dialogXml = null;
        buttonOK = null;
        buttonCancel = null;
        buttonSaveVersion = null;
        xmlEditor = null;
        origGlassPane = null;
        overlayPanel = null;
        overlayManager = null;

        // The children are removed before the base dispose, after the editor has been destroyed.
        getComponent().removeAll();
        super.dispose();
    }


    /**
     * Returns unique domain accesses from given content items.
     * If no domain found, ROOT is set as default.
     *
     * @param contents
     *        content items with domain
     *
     * @return domain accesses
     */
    private static DomainAccess[] getUniqueDomains(Iterable<AbstractContent> contents)
    {
        List<DomainAccess> result = new ArrayList<>();
        for (AbstractContent content : contents)
        {
            DomainAccess domainAccess = content.getDomainAccess();
            // Null domains are skipped and duplicates are removed with equals, keeping first-seen
            // order.
            if (domainAccess != null && !result.contains(domainAccess))
            {
                result.add(domainAccess);
            }
        }

        // With no domain on any item, ROOT is used, so the filtered tables always get at least one
        // domain.
        if (result.isEmpty())
        {
            result.add(DomainAccess.ROOT);
        }

        return result.toArray(new DomainAccess[result.size()]);
    }

    /**
     * Creates XML editor with given data.
     *
     * @param contentItems
     *        slot data items
     * @param readonly
     *        readonly
     *
     * @return XML editor
     */
    protected XMLEditor createXmlEditor(List<AbstractContent> contentItems,
                                        boolean readonly)
    {
        Map<String, AXml[]> slots = new HashMap<>();
        for (AbstractContent content : contentItems)
        {
            AXml data = content.toDialogData();
            if (data != null)
            {
                // Slots are keyed by slot name. Two items with the same name would leave only the
                // last one, and items without dialog data get no slot at all.
                slots.put(content.getSlotName(), new AXml[] { data });
            }
        }

        // The filtered tables cover the union of all items' domains; see getUniqueDomains for the
        // ROOT fallback.
        final FilteredCachedTables filteredCachedTables = appSession.getFilteredCachedTableGenerator(getUniqueDomains(contentItems), true, false);
        // create other processors
        final String dialogKey = dialogXml.get("xe:part@id", "**NO_DIALOG**");
        logger.info("Dialog key: " + dialogKey);

        XMLEditor xmlEditor =
            AbstractUIApplication.AppXMLEditorBuilder.create().setEditorDefXml(dialogXml)
                .setCachedTablesGenerator(appSession.getCachedTableGenerator())
                .setFilteredCachedTablesGenerator(filteredCachedTables)
                .setOwnerWindow(getContext().getController().getWindow())
                .setDialogKey(dialogKey)
                .setReadonly(readonly)
                .setContentXml(contentItems.get(0).getDialogData())
                .setSlots(slots).build();
        xmlEditor.addXMLContentChangeListener(new AbstractXMLContentChangeListener()
        {
            @Override
            public void endModelUpdate(XMLEditor xmlEditor)
            {
                // The flag is cleared before the rebuild, so a model update triggered by the
                // rebuild itself does not start another one.
                if (xmlEditor != null && mustRebuildEditor)
                {
                    mustRebuildEditor = false;
                    cheapRebuildXMLEditor();
                }
            }
        });
        xmlEditor.putProperty(StructureEditorContextResolver.KEY_CONTEXT_RESOLVER,
            new StructureEditorContextResolver()
        {
            @Override
            public StructureEditorContext getContext(XMLWidget widget)
            {
                assert widget instanceof StructureEditorWidget : "getContext called from widget " + widget;
                AbstractContent contentItem = null;

                AXml[] sourceXmls = widget.getSourceXmls();
                // A context is resolved only for widgets bound to exactly one source XML. The slot
                // is found by identity of its root node, not by equal content, so the widget must
                // sit on the very AXml stored in the slot.
                if (sourceXmls != null && sourceXmls.length == 1)
                {
                    AXml slotXml = sourceXmls[0].getRootNode();
                    // find in slots
                    for (Map.Entry<String, AXml[]> entry : xmlEditor.getSlots().entrySet())
                    {
                        AXml[] slot = entry.getValue();
                        if (slot != null && slot.length == 1 && slot[0] == slotXml)
                        {
                            String slotName = entry.getKey();
                            for (AbstractContent content : contentItems)
                            {
                                // Slot name leads back to the content item, relying on slot names
                                // being unique per item.
                                if (content.getSlotName().equals(slotName))
                                {
                                    contentItem = content;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (contentItem != null)
                {
                    return new StructureEditorContextImpl(contentItem);
                }
                else
                {
                    // Unresolvable widgets still get a working default context rather than null,
                    // and the widget XML is logged for diagnosis.
                    logger.warning("Cannot resolve context for StructureEditorWidget: "
                        + widget.widgetXml.cloneMutableFlat());
                    return new DefaultStructureEditorContext();
                }
            }
        });

        TransformationDefs transfDefs = ContentEditorAssetActionHelper.getTransformationDefs();
        xmlEditor.putProperty(XMLEditorProperties.PROPERTY_TRANSFORMATION_DEFS, transfDefs);
        // The transformation definitions and the context resolver are put before init, so they are
        // already present when widgets are created.
        xmlEditor.init();

        return xmlEditor;
    }

    /**
     * Implementation for StructureEditorContext.
     */
    public final class StructureEditorContextImpl implements StructureEditorContext, AppService
    {
        private final AbstractContent contentItem;
        private boolean isActive = false;
        private StructureEditPane.StructureEditorAction cutActions = new StructureEditPane.StructureEditorAction()
        {
            @Override
            public void performAction()
            {
                // do nothing
            }
        };
        private StructureEditPane.StructureEditorAction copyActions;
        private StructureEditPane.StructureEditorAction pasteActions;

        /**
         * All three actions start out as one shared no-op, so triggering before registration does
         * nothing.
         */
        StructureEditorContextImpl(final AbstractContent contentItem)
        {
            this.contentItem = contentItem;
            this.copyActions = cutActions;
            this.pasteActions = cutActions;
            // Each context registers itself, which is how gainFocus finds all contexts of this
            // editor.
            ArticleEditorComponent.this.getContext().registerService(StructureEditorContextImpl.class, this);
        }

        @Override
        public boolean isDisposed()
        {
            return ArticleEditorComponent.this.getContext().getState().isDisposed();
        }

        @Override
        public long getContentAssetId()
        {
            return contentItem.getAssetId();
        }

        @Override
        public String toString()
        {
            return "Article Editor[#" + System.identityHashCode(this) + ", asset " + contentItem.getAssetId() + "]";
        }

        @Override
        public AssetRef getAssetRef()
        {
            return contentItem.getAssetRef();
        }

        public void registerCutAction(final StructureEditPane.StructureEditorAction sea)
        {
            synchronized (cutActions)
            {
                this.cutActions = sea;
            }
        }

        public void registerCopyAction(final StructureEditPane.StructureEditorAction sea)
        {
            synchronized (copyActions)
            {
                this.copyActions = sea;
            }
        }

        public void registerPasteAction(final StructureEditPane.StructureEditorAction sea)
        {
            synchronized (pasteActions)
            {
                this.pasteActions = sea;
            }
        }

        public boolean triggerCutActions()
        {
            // Inactive contexts return false, so the caller can hand the action elsewhere.
            if (isActive)
            {
                // prevent asynchronous call
                synchronized (cutActions)
                {
                    cutActions.performAction();
                }
                return true;
            }
            return false;
        }

        public boolean triggerCopyActions()
        {
            if (isActive)
            {
                // prevent asynchronous call
                synchronized (copyActions)
                {
                    copyActions.performAction();
                }
                return true;
            }
            return false;
        }

        public boolean triggerPasteActions()
        {
            if (isActive)
            {
                // prevent asynchronous call
                synchronized (pasteActions)
                {
                    pasteActions.performAction();
                }
                return true;
            }
            return false;
        }

        public void gainFocus()
        {
            // only one context of this editor is active at a time
            for (StructureEditorContextImpl seci : ArticleEditorComponent.this.getContext().getServices(StructureEditorContextImpl.class))
            {
                seci.isActive = false;
            }
            isActive = true;
        }
    }

    private void cheapRebuildXMLEditor()
    {
        logger.info("Rebuilding editor");

        // The filtered tables are recomputed from the current domains of all content items. The
        // cheap rebuild then only swaps this generator and refreshes widgets, keeping slots and
        // content XML.
        final FilteredCachedTables filteredCachedTables = appSession.getFilteredCachedTableGenerator(getUniqueDomains(service.getContentItems()), true, false);
        xmlEditor.putXmlDataGeneratorFactory("filtered_cachedtables",
            new XMLEditorCachedTablesDataGeneratorFactory(filteredCachedTables));

        // The controller parameters should keep the "filtered_cachedtables" generator
        // and also the destination xml and the resolver so now all we have to do
        // is recalc all regenerating components
        xmlEditor.updateContentOfAllWidgets();
    }

    private void fullRebuildXMLEditor()
    {
        logger.info("Rebuilding editor (full)");

        // A full rebuild also replaces every slot with the item's current dialog data and resets
        // the content XML to the root item's data, so deleted nodes disappear from the editor.
        final FilteredCachedTables filteredCachedTables = appSession.getFilteredCachedTableGenerator(getUniqueDomains(service.getContentItems()), true, false);
        xmlEditor.putXmlDataGeneratorFactory("filtered_cachedtables",
                        new XMLEditorCachedTablesDataGeneratorFactory(filteredCachedTables));

        List<AbstractContent> contentItems = service.getContentItems();
        for (AbstractContent contentItem : contentItems)
        {
            AXml data = contentItem.getDialogData();
            // Every content item must have dialog data here. createXmlEditor skips items without
            // data, but this method would put a null slot.
            assert data != null;
            xmlEditor.putSlot(contentItem.getSlotName(), new AXml[] { data });
        }
        // As in createXmlEditor, the content XML is always the first (root) item's dialog data.
        xmlEditor.setContentXml(contentItems.get(0).getDialogData());
        xmlEditor.rebuildAll();
    }


    private void doAction(ActionEvent e)
    {
        // Button events arriving while the window closes or after disposal are dropped.
        if (getContext().getState().isClosing() || getContext().getState().isDisposed())
        {
            return;
        }

        AssetEditWindow editService = getContext().getOwnService(AssetEditWindow.class);
        assert editService != null : "Own service 'AssetEditWindow' not found";

        Object eventSource = e.getSource();
        if (eventSource == buttonCancel)
        {
            cancel(true);
        }
        else if (eventSource == buttonOK)
        {
            // Ensure that everything in temporary edit mode is updated
            buttonOK.requestFocusInWindow();
            KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
            xmlEditor.stopEditing();
            checkin(false);
        }
        else if (eventSource == buttonSaveVersion)
        {
            KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            // The focus owner is captured before editing stops, so the checkin can return focus
            // there when the editor stays open.
            Component focus = kfm.getFocusOwner();
            // Ensure that everything in temporary edit mode is updated
            xmlEditor.stopEditing();
            checkin(true, focus);
        }
    }


    /**
     * Enables or disables the TextEdit component (the complete component should be locked from user input). Puts a images with text on a glass pane in the center of
     * the panel. The Component is removed resp. reseted to the former once the task is done (async operations).
     *
     * @param context
     *        the action (trigger)
     * @param enabled
     *        if the TextEdit component is to be enabled (true) or disabled (false)
     */
    @Override
    public void setComponentEnabled(Object context, boolean enabled)
    {
        // Calls before the editor exists, or after dispose cleared it, are ignored; the buttons
        // would be null as well.
        if (xmlEditor == null)
        {
            return;
        }

        // This will set isComponentEnabled flag, so isComponentEnabled() works (up to finished);
        super.setComponentEnabled(context, enabled);

        buttonOK.setEnabled(enabled);
        buttonSaveVersion.setEnabled(enabled);
        buttonCancel.setEnabled(enabled);

        if (context instanceof Action)
        {
            Action action = (Action)context;

            AbstractWindow window = getController().getWindow();
            WindowImpl windowImpl = window.getWindowImpl();

            if (!enabled) // start action?
            {
                JRootPane rootPane = windowImpl.getRootPane();
                // The glass pane is replaced only when it is not already a disable pane. A nested
                // action then cannot overwrite origGlassPane with the disable pane itself, which
                // keeps restoring possible.
                if (!(rootPane.getGlassPane() instanceof AppletUtil.GlassPaneImpl))
                {
                    AsyncUIActionUtil.attachAndShowThrobberOverlay(action, overlayManager);
                    // Replacement GlassPane
                    AppletUtil.GlassPaneImpl glassPane = AppletUtil.createDisableWinGlassPane(false, false);
                    origGlassPane = rootPane.getGlassPane();
                    rootPane.setGlassPane(glassPane);
                    glassPane.setVisible(true);
                    // call to update GlassPane
                    rootPane.revalidate();
                    rootPane.repaint();
                    this.glassPaneMouseListener = new GlassPaneMouseListener(glassPane, overlayPanel);
                    glassPane.addMouseListener(glassPaneMouseListener);
                }
            }
            // finished
            else
            {
                JRootPane rootPane = windowImpl.getRootPane();
                // The original pane is restored only when a disable pane is installed, so an
                // enable without a matching disable leaves the root pane alone.
                if (rootPane.getGlassPane() instanceof AppletUtil.GlassPaneImpl)
                {
                    rootPane.getGlassPane().removeMouseListener(glassPaneMouseListener);
                    this.glassPaneMouseListener = null;
                    rootPane.setGlassPane(origGlassPane);
                    rootPane.revalidate();
                    rootPane.repaint();
                }
            }
        }
    }

    //
    // NESTED TYPES
    //

    /**
     * Mouse listener class for the glass pane used for view deactivation.
     */
    private static final class GlassPaneMouseListener extends MouseAdapter
    {
        private final JComponent glassPane;
        private final JComponent overlayPanel;

        GlassPaneMouseListener(JComponent glassPane, JComponent overlayPanel)
        {
            this.glassPane = glassPane;
            this.overlayPanel = overlayPanel;
        }

        /**
         * Handles mouse click events for TextEdit deactivation: Double-click on the throbber dialog opens the operations list.
         *
         * @param e
         *        the mouse event
         */
        @Override
        public void mouseClicked(MouseEvent e)
        {
            // Only double-clicks count; single clicks on the glass pane are swallowed so the
            // disabled window takes no input.
            if (e.getClickCount() == 2)
            {
                // Click coordinates arrive relative to the glass pane, which covers the whole root
                // pane, so they must be converted into overlay panel coordinates before they are
                // compared with the panel centre.
                Point clickPoint = SwingUtilities.convertPoint(glassPane, new Point(e.getX(), e.getY()), overlayPanel);
                int width = overlayPanel.getWidth();
                int height = overlayPanel.getHeight();
                // size of the centered throbber
                int throbberSize = 56;
                // The hit test is a square of throbberSize centred on the overlay panel. For an
                // 800x600 panel the centre is (400,300) and the half size is 28, so a double-click
                // at (420,320) opens the progress dialog and one at (430,300) does not. Integer
                // division rounds odd widths down by half a pixel.
                if (Math.abs(clickPoint.x - width / 2) <= throbberSize / 2 && Math.abs(clickPoint.y - height / 2) <= throbberSize / 2)
                {
                    MultiActionProgressDialog.showProgressDialog();
                }
            }
        }
    }

    /**
     * The service that can be delivered to the components inside the Article Editor.
     */
    private final class ArticleEditorServiceImpl implements ArticleEditorService, ArticleEditorService.DebugInterface
    {
        private long rootAssetId;
        /** Article */
        private AssetRef rootAsset;
        /** Text elements (slots) (text, layout) to edit */
        private List<AbstractContent> contentItems;

        ArticleEditorServiceImpl()
        {
        }

        void init(List<AbstractContent> contentItems)
        {
            for (AbstractContent contentItem : contentItems)
            {
                // In read-only mode the content items need not be checked out, so the
                // checked-out-version check is skipped. The current-version check below still
                // applies in both modes.
                if (!isReadonly)
                {
                    // -2 is the currversion of a checked out asset
                    Check.isTrue(contentItem.getCheckedOutAsset().getCurrversion() == -2,
                        "Cannot create article editor: Asset {0} is not the checked out version", contentItem.getCheckedOutAsset());
                }
                // Currversion 0 marks the current version. Each content item must carry both that
                // and, unless read-only, the checked-out copy.
                Check.isTrue(contentItem.getCurrVersionAsset().getCurrversion() == 0, "Cannot create article editor: Asset {0} is not the current version", contentItem.getCurrVersionAsset());
                // Registers the item's assets with the owning window. The readonly flag is passed
                // so the registration can differ for read-only editors.
                contentItem.registerAssetsForOwner(getContext().getController().getWindow(), isReadonly);
            }
            // The first content item is the root article. The window title, lock checks, the
            // AssetWindow service and the first slot's content XML all depend on this order.
            rootAsset = contentItems.get(0).getCheckedOutAsset();
            this.contentItems = contentItems;

            rootAssetId = contentItems.get(0).getCheckedOutAsset().getId();
        }

        void dispose()
        {
            // Help GC
            this.contentItems = null;
            this.rootAsset = null;
        }

        AssetRef getRootAsset()
        {
            return rootAsset;
        }

        List<AbstractContent> getContentItems()
        {
            return contentItems;
        }

        @Override
        public long getRootAssetId()
        {
            return rootAssetId;
        }

        /**
         * Indicates if the content elements are modified.
         *
         * @return true if article content was user modified, but not modified programatically
         */
        boolean isContentModified()
        {
            for (AbstractContent content : contentItems)
            {
                if (content.isModified())
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Closes the window. Should only be used to close window without warnings when the article is checked in.
         */
        @Override
        public void closeWindow(final boolean force)
        {
            // The close is queued on the EDT without waiting, and skipped if the window is already
            // closing or disposed by then.
            UIUtilities.invokeNoWait(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getContext().getState().isClosing() || getContext().getState().isDisposed())
                    {
                        return;
                    }

                    AppWindowBase.CloseParameters cp = new AppWindowBase.CloseParameters();
                    cp.force = force;
                    getContext().getController().getWindow().close(cp);
                }
            });
        }

        /**
         * Perform widget validation for all widgets in the main editor.
         */
        @Override
        public boolean validateDocument(AssetRef rootAssetRef) throws Exception
        {
            // Both steps below need the EDT, so the caller must be a worker thread; calling
            // invokeAndWait from the EDT would not work here.
            assert !SwingUtilities.isEventDispatchThread() : "validateDocument must not be called on EDT";

            UIUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    // A window that is closing or disposed is skipped; validation then returns
                    // false.
                    if (getContext().getState().isClosing() || getContext().getState().isDisposed())
                    {
                        return;
                    }

                    // Ensure that everything in temporary edit mode is updated
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
                    xmlEditor.stopEditing();
                }
            });

            // The cast unboxes the task result; the task never returns null.
            return UIUtilities.invokeAndWaitEx(new Task<Boolean>()
            {
                @Override
                public Boolean run() throws Exception
                {
                    if (getContext().getState().isClosing() || getContext().getState().isDisposed())
                    {
                        return false;
                    }

                    // Validate
                    List<XMLWidget> invalidWidgets = new ArrayList<XMLWidget>();
                    xmlEditor.validateAllWidgets(invalidWidgets);
                    if (!invalidWidgets.isEmpty())
                    {
                        if (logger.isLoggable(Level.INFO))
                        {
                            for (XMLWidget widget : invalidWidgets)
                            {
                                logger.info("Invalid: " + widget.widgetXml.cloneMutableFlat());
                            }
                        }
                        // Edit mode is resumed so the user can correct the first invalid widget,
                        // which is shown and scrolled into view.
                        xmlEditor.startEditing();
                        final XMLWidget invalidWidget = invalidWidgets.get(0);
                        // show Widget
                        invalidWidget.showWidget();
                        final String title = appSession.getLocalizedString("invalid-title");
                        final String msg = appSession.getLocalizedString("invalid-desc");

                        scrollWidgetToVisible(invalidWidget);
                        // Scrolling is repeated after pending layout has run, because the widget
                        // bounds may change once showWidget has taken effect. The error dialog
                        // follows so it does not block the scroll.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollWidgetToVisible(invalidWidget);
                                DialogFactory.showErrorDialog(title, msg, getController().getWindowComponent());
                            }
                        });
                        return false;
                    }

                    return true;
                }
            });
        }

        /**
         * Scrolls until widget is visible.
         *
         * @param widget
         *        to be scrolled to visible
         */
        private void scrollWidgetToVisible(XMLWidget widget)
        {
            Rectangle rec = widget.getSwingComponent().getBounds();
            // The x offset is zeroed so scrolling only moves vertically to the widget.
            rec.x = 0;

            Component component = widget.getSwingComponent();
            Component parent = component.getParent();
            // Every enclosing viewport is scrolled, so nested scroll panes all bring the widget
            // into view.
            while (component != null)
            {
                if (component instanceof JViewport)
                {
                    JViewport jvp = (JViewport)component;
                    jvp.scrollRectToVisible(SwingUtilities.convertRectangle(parent, rec, jvp));
                }
                component = component.getParent();
            }
        }

        /**
         * Prepare checkins, i.e. transformations and data changes. Data
         * slots must be updated before shared assets!<br>
         * Must not be called on EDT.
         *
         * @param ta
         *        the transaction
         * @param articleAssets
         *        the checked out assets (including main article asset)
         * @throws Exception
         *         if an errors occurred
         */
        @Override
        public void prepareCheckIn(AssetTransaction ta, final List<AssetRef> articleAssets) throws Exception
        {
            assert !SwingUtilities.isEventDispatchThread() : "prepareCheckin must not be called on EDT";

            // Get dialog data (XMLContent)
            UIUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    for (AbstractContent contentItem : contentItems)
                    {
                        AXml[] slot = xmlEditor.getSlot(contentItem.getSlotName());
                        // Checkin relies on each slot holding a single AXml, as built in
                        // createXmlEditor.
                        assert slot.length == 1;
                        contentItem.updateFromDialog(slot[0], true);
                        // The optional transformation is applied only to XMLContent items, after
                        // their data has been taken from the dialog.
                        if (xmlContentTransformation != null)
                        {
                            if (contentItem instanceof XMLContent)
                            {
                                contentItem.transformData(xmlContentTransformation);
                            }
                        }
                    }
                }
            });
        }

        private AssetRef getCurrVersion(long assetId)
        {
            AssetRef assetRef = appSession.getAssetRegistry().getCurrentVersion(assetId);
            assert assetRef != null : "Current version of asset " + assetId + " not found in registry";
            return assetRef;
        }


        /**
         * Perform checkins, i.e. transactional data changes before checkin.<br>
         * Data slots must be updated before shared assets!<br>
         * Called in worker thread (not EDT).
         *
         * @param ta
         *        the transaction
         * @param articleAssets
         *        the checked out assets (including main article asset)
         * @param keepOpen
         *        if the editor should stay open after checkin
         */
        @Override
        public void checkInData(AssetTransaction ta, final List<AssetRef> articleAssets, boolean keepOpen) throws Exception
        {
            assert !SwingUtilities.isEventDispatchThread() : "prepareCheckin must not be called on EDT";

            // Items are written in contentItems order, root first; per the contract above, data
            // slots must be updated before shared assets.
            for (AbstractContent contentItem : contentItems)
            {
                // Every content item's checked-out asset must be in the transaction list, which is
                // looked up by id. The assert documents that this lookup never fails.
                AssetRef assetRef = AssetUtil.findById(articleAssets, contentItem.getCheckedOutAsset().getId());
                assert assetRef != null : "Asset " + contentItem.getCheckedOutAsset() + " not part of asset transaction";
                contentItem.checkInData(ta, assetRef, keepOpen);
            }

            // Check modification
            for (AssetRef assetRef : articleAssets)
            {
                // Check content
                boolean isContentModified = assetRef.struct().getStorageItemIter().addFilter(new DataObjectIterable.Filter<StorageItem>()
                {
                    @Override
                    public boolean filter(StorageItem storage)
                    {
                        return storage.isNewDeletedOrModified();
                    }
                }).exists();
                // A storage item that is new, deleted or modified counts as a content change, and
                // the asset keeps the content version the checkin assigns.
                if (isContentModified)
                {
                    logger.info("Content of asset " + assetRef + " was modified");
                }
                else if (assetRef.getVersion() == assetRef.getAsset().getContentVersion())
                {
                    logger.info("Resetting content version of asset " + assetRef + " (content not modified)");
                    // make sure content version equals last current version
                    AssetRef currVersionAsset = getCurrVersion(assetRef.getId());
                    assetRef.getAsset().setContentVersion(currVersionAsset.getAsset().getContentVersion());
                }
            }
        }

        /**
         * Prepare checkin, before transaction is commited and checked in final version is stored.<br>
         * Updating for slots (only special class AbstractContent) and shared assets.<br>
         * Updates dialog data, so they contain the 'final' values.<br>
         * Called in worker thread.
         */
        @Override
        public void checkInPreCommit(AssetTransaction ta, final List<AssetRef> articleAssets, boolean keepOpen)
        {
            assert !SwingUtilities.isEventDispatchThread() : "checkinFinished must not be called on EDT";

            // Dialog data is only refreshed before commit when the editor stays open; a closing
            // editor needs no update.
            if (keepOpen)
            {
                UIUtilities.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (AbstractContent contentItem : contentItems)
                        {
                            AssetRef assetRef = AssetUtil.findById(articleAssets, contentItem.getCheckedOutAsset().getId());
                            assert assetRef != null : "Asset " + contentItem.getCheckedOutAsset() + " not part of asset transaction";
                            contentItem.updateDialogDataPreCommit(assetRef, false);
                        }
                    }
                });
            }
        }

        /**
         * Prepare checkin, when transaction is already commited and checked in final version is stored.<br>
         * Called in worker thread.
         */
        @Override
        public void checkInPostCommit(AssetTransaction ta, final List<AssetRef> articleAssets, final boolean keepOpen)
        {
            assert !SwingUtilities.isEventDispatchThread() : "checkinFinished must not be called on EDT";

            UIUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    // Kept open, the editor reloads the stored data and rebuilds fully. Otherwise
                    // the window is force-closed with no save prompt.
                    if (keepOpen)
                    {
                        for (AbstractContent contentItem : contentItems)
                        {
                            AssetRef assetRef = AssetUtil.findById(articleAssets, contentItem.getCheckedOutAsset().getId());
                            assert assetRef != null : "Asset " + contentItem.getCheckedOutAsset() + " not part of asset transaction";
                            contentItem.updateDialogDataPostCommit(assetRef, false);
                        }
                        fullRebuildXMLEditor();
                    }
                    else
                    {
                        AppWindowBase.CloseParameters param = new AppWindowBase.CloseParameters();
                        param.force = true;
                        getContext().getController().getWindow().close(param);
                    }
                }
            });
        }

        /**
         * checkin has failed, so reactivate the editor.
         */
        @Override
        public void checkInRollback(AssetTransaction ta, final List<AssetRef> articleAssets)
        {
            assert !SwingUtilities.isEventDispatchThread() : "checkInRollback must not be called on EDT";
            UIUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    // Editing is resumed only when the window still exists.
                    if (!getContext().getState().isDisposed())
                    {
                        xmlEditor.startEditing();
                    }
                }
            });
        }

        /**
         * Checkout Abort has failed, so reactivate the editor.
         */
        @Override
        public void checkoutAbortRollback(AssetTransaction ta, final List<AssetRef> articleAssets)
        {
            assert !SwingUtilities.isEventDispatchThread() : "checkoutAbortRollback must not be called on EDT";
            UIUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!getContext().getState().isDisposed())
                    {
                        xmlEditor.startEditing();
                    }
                }
            });
        }

        public boolean canSave()
        {
            return !isReadonly();
        }

        /**
         * Saves the current data directly to the server.
         *
         * @throws Exception
         */
        public void save() throws Exception
        {
            save(null, (Component)null);
        }

        @Override
        public void save(Component focus) throws Exception {
            save(null, focus);
        }

        /**
         * Save the editor content as version (async).
         */
        public void save(CallBack<Throwable> callbackOpt)
        {
            save(callbackOpt, (Component)null);
        }

        /**
         * Save the editor with explicit focus to set.
         *
         * @param callbackOpt
         *        the optional callback when ready
         * @param focus
         *        the component on which the focus is to be set after the assets
         *        have been saved, or null
         */
        private void save(CallBack<Throwable> callbackOpt, final Component focus)
        {
            assert SwingUtilities.isEventDispatchThread() : "save must be called on EDT";

            // Read-only and busy editors skip the save, but an optional callback is still called
            // with a null error so callers always hear back.
            if (isReadonly())
            {
                if (callbackOpt != null)
                {
                    callbackOpt.call(null);
                }
                return;
            }

            LockedObjects lockManager = AbstractApplication.getInstance().getLockedObjects();
            if (!isComponentEnabled() || lockManager.isLocked(service.getRootAsset()))
            {
                if (callbackOpt != null)
                {
                    callbackOpt.call(null);
                }
                return;
            }

            logger.info("save");

            String descr = getContext().getLocalizedString("save");
            AsyncUIAction action = new AsyncUIAction(getController().getWindow(), descr)
            {
                @Override
                protected void execute() throws UserCancelledException, Throwable
                {
                    doSave(this);
                    // Focus is requested after the save, so save-version returns to where the user
                    // was typing.
                    if (focus != null) {
                        focus.requestFocusInWindow();
                    }
                }
            };
            // No progress dialog is shown; the window is disabled and the throbber overlay appears
            // instead.
            action.setShowProgress(false);
            action.setActionContext(new Action.ActionContext(descr, null));

            getContext().getController().getWindow().disableWindowDuringAction(action);
            if (callbackOpt != null)
            {
                action.addStateListener(new ActionStateListener()
                {
                    @Override
                    public void stateChanged(Action action, Action.ActionState newState)
                    {
                        if (newState.isCompleteState())
                        {
                            // The callback runs once on the EDT when the action completes,
                            // receiving the last exception or null on success.
                            callbackOpt.call(action.lastException());
                        }
                    }

                    @Override
                    public boolean invokeOnEDT()
                    {
                        return true;
                    }

                    @Override
                    public boolean invokeAndWait()
                    {
                        return false;
                    }

                });
            }
            action.start();
        }

        /**
         * Saves the actual data directly to the server. Should generally be called inside action for user info.
         *
         * @param action
         *        the action executing the save ({@link AsyncUIAction})
         * @throws Exception
         *         if a checkout error occurred
         */
        private void doSave(Action action) throws Exception
        {
            assert !SwingUtilities.isEventDispatchThread() : "save must not be called on EDT";
            assert action != null;

            // The editor is Swing state, so reading it happens on the EDT while this method runs
            // on the action's worker thread. invokeAndWait blocks until the slots are read.
            UIUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!getContext().getState().isDisposed())
                    {
                        // Ensure that everything in temporary edit mode is updated
                        // Do this indirectly by stopping and starting edit mode again thereby forcing content update in editor data model
                        xmlEditor.stopEditing();
                        xmlEditor.startEditing();
                        for (AbstractContent contentItem : contentItems)
                        {
                            AXml[] slot = xmlEditor.getSlot(contentItem.getSlotName());
                            // Each slot is built from exactly one AXml in createXmlEditor and
                            // fullRebuildXMLEditor; index 0 relies on that.
                            assert slot.length == 1;
                            // False here marks a plain save, while prepareCheckIn passes true for
                            // the checkin path.
                            contentItem.updateFromDialog(slot[0], false);
                        }
                    }
                }
            });

            // Commit changes to db
            Iterable<AssetRef> registeredAssets = getRegisteredAssets();

            // Create temporary asset refs to leave the permanent ones untouched
            List<AssetRef> tempAssets = new ArrayList<AssetRef>();
            for (AssetRef assetRef : registeredAssets)
            {
                tempAssets.add(assetRef.createTempAssetRef());
            }

            // If it is "not cheap', the data should be completely updated in the editor model
            // (XmlEditor). So rebuild the editor then
            boolean haveDeletedObjects = false;
            boolean mergeChanges = true;
            AssetTransaction ta = new AssetTransaction();
            try
            {
                AssetRef rootAssetRef = AssetUtil.findById(tempAssets, contentItems.get(0).getAssetId());
                assert rootAssetRef != null : "Root asset " + contentItems.get(0).getAssetId() + " not part of asset transaction";
                // The root asset is always marked modified, so every save produces an update for
                // the article even when only a sub asset changed.
                rootAssetRef.getAsset().setModified(true);

                for (AbstractContent contentItem : contentItems)
                {
                    AssetRef assetRef = AssetUtil.findById(tempAssets, contentItem.getAssetId());
                    assert assetRef != null : "Asset " + contentItem.getCheckedOutAsset() + " not part of asset transaction";
                    contentItem.saveData(ta, assetRef);
                    // Every content asset is sent with the "update" command, whether or not its
                    // data changed.
                    assetRef.setAssetManagerCmd("update");
                    // Once one asset has deleted objects the search stops for the rest; a single
                    // deletion is enough to switch to the full rebuild.
                    if (!haveDeletedObjects)
                    {
                        haveDeletedObjects = isAnythingDeleted(assetRef);
                    }
                }
                // Merging dialog data into the open editor is only possible without deletions.
                // With deleted objects the editor model would still hold removed nodes, so the
                // post-commit step rebuilds the editor fully instead.
                mergeChanges = !haveDeletedObjects;
                // The server step runs before the pre-commit dialog update, so the dialog data
                // sees the server-side result of the save.
                ta.executeServerStep(tempAssets);
                for (AbstractContent contentItem : contentItems)
                {
                    AssetRef assetRef = AssetUtil.findById(tempAssets, contentItem.getCheckedOutAsset().getId());
                    assert assetRef != null : "Asset " + contentItem.getCheckedOutAsset() + " not part of asset transaction";
                    contentItem.updateDialogDataPreCommit(assetRef, mergeChanges);
                }
                ta.commit();
            }
            catch (Throwable e)
            {
                // Any failure, including errors, rolls back the transaction and is rethrown
                // unchanged, so the action reports it and the post-commit UI update below is
                // skipped.
                ta.rollback();
                AssetTransaction.throwThrowable(e);
            }

            // A final copy is needed because the anonymous Runnable can only capture effectively
            // final locals.
            final boolean _mergeChanges = mergeChanges;
            UIUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    // The window may have been closed while the server step ran on the worker
                    // thread. In that case the editor is already destroyed and must not be
                    // touched.
                    if (!getContext().getState().isDisposed())
                    {
                        for (AbstractContent contentItem : contentItems)
                        {
                            AssetRef assetRef = AssetUtil.findById(tempAssets, contentItem.getCheckedOutAsset().getId());
                            assert assetRef != null : "Asset " + contentItem.getCheckedOutAsset() + " not part of asset transaction";
                            contentItem.updateDialogDataPostCommit(assetRef, _mergeChanges);
                        }

                        // After a merge only the widget contents are refreshed. Without a merge
                        // the slots are replaced and every widget is rebuilt.
                        if (_mergeChanges)
                        {
                            // Now after complete update the contents of the editor model are flushed in the editors (widget.updateContent).
                            xmlEditor.updateContentOfAllWidgets();
                        }
                        else
                        {
                            fullRebuildXMLEditor();
                        }
                    }
                }
            });
        }

        /**
         * Checks if anything is marked for deletion.
         *
         * @param assetRef
         *        check asset
         * @return true if deletable element, otherwise false
         */
        private boolean isAnythingDeleted(AssetRef assetRef)
        {
            return isAnythingDeleted(assetRef.xml());
        }

        private boolean isAnythingDeleted(AXml xml)
        {
            if (DXml.isDeleted(xml))
            {
                return true;
            }

            // The whole XML tree is searched depth first and stops at the first node marked
            // deleted.
            for (AXml childXml = xml.getFirstChildElement(); childXml != null; childXml = childXml.getNextSiblingElement())
            {
                if (isAnythingDeleted(childXml))
                {
                    return true;
                }
            }

            return false;
        }

        //
        // DebugInterface
        //

        @Override
        public DebugInterface debugService()
        {
            return this;
        }

        @Override
        public void rebuildEditor()
        {
            fullRebuildXMLEditor();
        }

        @Override
        public Iterable<AssetRef> getEditorAssets()
        {
            // ListSet drops duplicates while keeping content item order.
            List<AssetRef> result = new ListSet<AssetRef>();
            for (AbstractContent contentItem : getContentItems())
            {
                AssetRef assetRef = contentItem.getEditorAsset();
                result.add(assetRef);
            }
            return result;
        }

        @Override
        public Iterable<AssetRef> getRegisteredAssets()
        {
            List<AssetRef> result = new ListSet<AssetRef>();
            for (AbstractContent contentItem : getContentItems())
            {
                result.add(contentItem.getCheckedOutAsset());
            }
            return result;
        }

        @Override
        public Iterable<ArticleEditorContent> getContents()
        {
            List<ArticleEditorContent> result = new ArrayList<ArticleEditorContent>();
            for (AbstractContent contentItem : getContentItems())
            {
                AssetRef assetRef = contentItem.getEditorAsset();
                // Items without an editor asset report their checked-out asset.
                if (assetRef == null)
                {
                    assetRef = contentItem.getCheckedOutAsset();
                }
                AXml contentXml = null;
                if (contentItem instanceof XMLContent)
                {
                    contentXml = ((XMLContent)contentItem).getDialogData();
                }
                result.add(new ArticleEditorContentImpl(assetRef, contentXml, contentItem.isModified()));
            }
            return result;
        }
    }


    /**
     * Debug implementation
     */
    private static final class ArticleEditorContentImpl implements ArticleEditorService.ArticleEditorContent
    {
        private final AssetRef assetRef;
        private final AXml contentXml;
        private final boolean modified;

        ArticleEditorContentImpl(AssetRef assetRef, AXml contentXml, boolean modified)
        {
            this.assetRef = assetRef;
            this.contentXml = contentXml;
            this.modified = modified;
        }

        @Override
        public AssetRef getAsset()
        {
            return assetRef;
        }

        @Override
        public AXml getContent()
        {
            return contentXml;
        }

        @Override
        public boolean isModified()
        {
            return modified;
        }
    }

    /**
     * Gives content items access to their current slot XML in the live editor.
     */
    private final class ArticleEditorDialogInterface implements XMLContent.DialogInterface
    {
        @Override
        public AXml getDialogContentXml(AbstractContent contentItem)
        {
            // Index 0 relies on every slot holding exactly one AXml.
            return xmlEditor.getSlot(contentItem.getSlotName())[0];
        }
    }


    public boolean isReadonly() {
        return isReadonly;
    }

    public AssetRef getRootAssetRef()
    {
        return service.getRootAsset();
    }
}
