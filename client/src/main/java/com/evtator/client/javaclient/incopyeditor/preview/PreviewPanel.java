/*
 * Shows a zoomable preview of a text asset, letting the user switch between the layouts it is
 * placed on (print) and the collections that contain it. The constructor wires up renderer
 * availability, the saved zoom, an optional progress bar and story-change notifications, and
 * starts InitAction when the asset has a non-negative id. InitAction loads the asset and its
 * parents on a background thread and hands them to init on the Swing event thread. init rebuilds
 * the placement list, and setup picks a controller for the selected placement; setPreviewComponent
 * then swaps it into the center. The model's property set is shared state that other parts of the
 * editor window read, and dispose sets the model to null, which every later asynchronous callback
 * checks before touching the panel.
 */
package com.evtator.client.javaclient.incopyeditor.preview;

import com.evtator.client.javaclient.collection.preview.CollectionPreviewPanel;
import com.evtator.client.javaclient.incopyeditor.IncopyEditorWindow;
import com.evtator.client.javaclient.util.RendererAvailability;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.contenteditor.StoryChangedNotification;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.applet.misc.Publisher;
import com.evtator.client.support.applet.misc.Subscriber;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.CallBackUtil;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.control.AssetEventListenerAdapter;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.incopyeditor.TextAssetPreviewUtil;
import com.evtator.client.support.layouteditor.model.PageModel;
import com.evtator.client.support.layouteditor.model.Preview;
import com.evtator.client.support.misc.PreviewPreferences;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.ProgressStatusPanel;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.preview.CachedPreviewImage;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ParentAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Displays an overview of a text asset.
 * It contains controls for choosing between "print" and "collection" preview modes.
 */
public class PreviewPanel extends TransparentPanel
{
    /**
     * Name of the child element under the model's preferences parent that holds the saved zoom;
     * getPreferencesAndSetScaleFactor reads it and savePreferences writes it.
     */
    private static final String PREFS_NODE_NAME = "richtexteditor-preview";
    private static final String PREFKEY_SCALE = "scale";
    /**
     * Only the PRINT type adds actual layout placements in init; collection placements are listed
     * for any type.
     */
    private final CollectionPreviewPanel.Type previewType;
    /**
     * When true, a layout preview that has been shown registers an asset listener that reloads the
     * panel when that layout's content version changes.
     */
    private final boolean listenToAssetChanges;
    private final AbstractDockableComponent dockableComponent;
    /**
     * dispose sets this to null; init, createPreview, reload and the page-preview callback then do
     * nothing, because they treat null as "already disposed".
     */
    private ContentPreviewModel model;
    /**
     * The paint parameters.
     */
    protected double scaleFactor = -1;
    /**
     * Holds the placements offered for the asset and the current choice; every init rebuilds its
     * items, and once addOption has attached a listener, any change of its value reruns setup.
     */
    private ListItemOption<Placement> placementOption = new ListItemOption<Placement>();
    /**
     * Controller of the preview currently in the center; setPreviewComponent replaces it and
     * disposes the old one; it is null before the first setup and after dispose.
     */
    private PreviewComponentController previewComponentController;
    /**
     * Created only when the constructor is asked for its own progress bar; otherwise executeAction
     * falls back to the window's progress dialog.
     */
    private ProgressStatusPanel progressPanel;
    private PreviewPreferences previewPreferences;
    /**
     * The component added at CENTER, which is not always the controller itself: for layout
     * previews it is the surrounding scroll pane; it is kept so the next swap can remove it.
     */
    private JComponent component;
    /**
     * Kept in a field so dispose can remove this same listener instance from the global property.
     */
    private VarChangeListener rendererAvailabilityListener;
    /**
     * index of selected element in preview
     */
    private int selectedElementIdx;
    /**
     * Makes sure init attaches the change listener to placementOption only once, however often
     * reload runs.
     */
    private boolean placementListenerAdded;
    /**
     * At most one listener is registered at a time; setupAssetEventListener removes the previous
     * one before adding a new one.
     */
    private AssetEventListener assetEventListener;
    /**
     * Kept so dispose can unsubscribe; it stays null when the model has no publisher.
     */
    private Subscriber<StoryChangedNotification> storyChangeNotificationSubscriber;
    /**
     * Information about the Y position of the preview image so that
     * after reload at the same spot.
     */
    private LastScrollPosRecord lastPreviewScrollLocation;

    /**
     * Constructor
     *
     * @param previewType
     * @param listenToAssetChanges
     * @param dockableComponent
     * @param model
     * @param useOwnProgressBar    if true, create own status panel
     */
    public PreviewPanel( CollectionPreviewPanel.Type previewType, boolean listenToAssetChanges,
            AbstractDockableComponent dockableComponent, ContentPreviewModel model, boolean useOwnProgressBar )
    {
        super( new BorderLayout() );
        this.previewType = previewType;
        this.listenToAssetChanges = listenToAssetChanges;
        this.dockableComponent = dockableComponent;
        this.model = model;
        // Taken from the model at construction; the story-change subscriber reads it again on each
        // notification.
        selectedElementIdx = model.selectedAssetElementIdx();
        RendererAvailability.addRendererAvailabilityObserver( this );
        // Each time the global renderer availability changes, it is copied into the model's
        // property set, with a missing value taken as false.
        this.rendererAvailabilityListener = new VarChangeListener()
        {
            public void varChanged( IVar var )
            {
                model.getPropertySet().put( IncopyEditorWindow.PROPERTY_KEY_RENDERER_AVAILABLE,
                        RendererAvailability.getIsRendererAvailableProperty().getValue( Boolean.FALSE ) );
            }
        };
        RendererAvailability.getIsRendererAvailableProperty().addChangeListener( rendererAvailabilityListener );

        previewPreferences = new PreviewPreferences();
        // No controller exists yet, so setScaleFactor only stores the value; setPreviewComponent
        // later passes it to each new controller.
        getPreferencesAndSetScaleFactor( model );

        if( useOwnProgressBar )
        {
            // The glue after the status component keeps the progress display at the left of the
            // bottom strip.
            Box progressPanelContainer = Box.createHorizontalBox();
            progressPanel = new ProgressStatusPanel( ApplicationSession.getSession(), false );
            progressPanelContainer.add( progressPanel.getComponent() );
            progressPanelContainer.add( Box.createHorizontalGlue() );
            progressPanel.getProgressBar().putClientProperty( "JProgressBar.style", "circular" );
            add( progressPanelContainer, BorderLayout.SOUTH );
        }

        // get changes of text asset ==> display asset identifier in preview
        if( model.publisher() != null )
        {
            // On every story change the selected element index is read again from the model and
            // the preview is repainted so it can mark the new element; it scrolls only when the
            // notification asks for it.
            storyChangeNotificationSubscriber = new Subscriber<StoryChangedNotification>()
            {
                @Override
                public void handleNotification( Publisher<StoryChangedNotification> publisher,
                        StoryChangedNotification notification )
                {
                    selectedElementIdx = model.selectedAssetElementIdx();
                    // A notification can arrive before setup has produced a controller; in that
                    // case only the index is updated.
                    if( previewComponentController != null )
                    {
                        if( notification.scrollToStoryStart )
                        {
                            previewComponentController.scrollToSelectedElement();
                        }
                        previewComponentController.getComponent().repaint();
                    }
                }
            };
            NotificationCenter.defaultInstance().addSubscriber( model.publisher(), StoryChangedNotification.class,
                    storyChangeNotificationSubscriber );
        }

        // A negative id means there is no stored asset to load, so the first load is skipped;
        // reload uses the same check.
        if( model.getAssetRef().getId() >= 0 )
        {
            executeAction( new InitAction() );
        }
    }

    /**
     * Returns resourceName of preview result to be displayed for instance for log messages
     */
    public String getID()
    {
        return "richtext"; //TODO I18N
    }

    /**
     * returns bean model for this panel, exposed because content of bean could have changed
     */
    public ContentPreviewModel getModel()
    {
        return model;
    }

    public PreviewPreferences getPreviewPreferences()
    {
        return previewPreferences;
    }

    /**
     * Returns index of selected element in preview
     */
    public int getSelectedElementIndex()
    {
        return selectedElementIdx;
    }

    public AbstractDockableComponent getDockableComponent()
    {
        return dockableComponent;
    }

    public CollectionPreviewPanel.Type getPreviewType()
    {
        return previewType;
    }

    /**
     * Current JPanel implementation is ready
     */
    public JComponent getComponent()
    {
        return this; //JPanel ready for use
    }

    public void ensurePreviewComponentCreated()
    {
        // nothing
    }

    private void getPreferencesAndSetScaleFactor( ContentPreviewModel model )
    {
        // Falls back to 1.0 (100%) when the model has no preferences parent, the node is absent or
        // the attribute is missing; a stored 0.75, for example, starts the panel at 75%.
        double initialScale = 1.0;
        AXml prefs = model.getPreferencesParentElement();
        if( prefs != null )
        {
            prefs = prefs.find( PREFS_NODE_NAME );
        }
        if( prefs != null )
        {
            // user preferences saved last time
            initialScale = prefs.getAttrDouble( PREFKEY_SCALE, 1.0 );
        }
        setScaleFactor( initialScale );
    }

    public void savePreferences()
    {
        // Without a preferences parent the zoom is not saved at all.
        AXml prefs = model.getPreferencesParentElement();
        if( prefs == null )
        {
            return;
        }
        prefs = prefs.create( PREFS_NODE_NAME );
        // Writes the current zoom under the node, where getPreferencesAndSetScaleFactor looks for
        // it when a panel is built on the same preferences parent.
        prefs.setAttr( PREFKEY_SCALE, scaleFactor );
    }

    public boolean canCreatePreview( Handler<String> messageHandler )
    {
        // Returns false before the first setup and after dispose; otherwise the current controller
        // decides.
        return previewComponentController != null && previewComponentController.canCreatePreview( messageHandler );
    }

    public void createPreview( AssetRef textAssetRefOpt, boolean saveContent, final CallBack<CreatePreviewResult> callback )
    {
        // After dispose, and below when there is no controller yet, the callback still runs, with
        // null, so callers are never left waiting.
        if( model == null )
        {
            CallBackUtil.call( callback, null );
            return;
        }
        if( previewComponentController != null )
        {
            if( textAssetRefOpt == null )
            {
                // A null asset ref means the model's own asset.
                textAssetRefOpt = model.getAssetRef();
            }

            PropertySet ps = model.getPropertySet();
            // The running flag is true for the whole creation; the wrapped callback clears it only
            // after the caller's callback has run, so that callback still sees it as true.
            ps.put( IncopyEditorWindow.PROPERTY_KEY_PREVIEW_CREATION_RUNNING, Boolean.TRUE );
            CallBack<CreatePreviewResult> wrappedCallBack = new CallBack<CreatePreviewResult>()
            {
                @Override
                public void call( CreatePreviewResult arg )
                {
                    CallBackUtil.call( callback, arg );
                    ps.put( IncopyEditorWindow.PROPERTY_KEY_PREVIEW_CREATION_RUNNING, Boolean.FALSE );
                }
            };
            previewComponentController.createPreview( textAssetRefOpt, saveContent, wrappedCallBack );
        }
        else
        {
            CallBackUtil.call( callback, null );
        }
    }

    public boolean canCreatePDF()
    {
        return previewComponentController != null && previewComponentController.canCreatePDF();
    }

    public void createPDF()
    {
        if( previewComponentController != null )
        {
            previewComponentController.createPDF();
        }
    }

    /**
     * called e.g. from Text AssetWindow to refresh prev
     */
    public void reload()
    {
        // Ignored after dispose and for assets without a stored id; otherwise InitAction reruns
        // the whole load, which rebuilds the placements and the preview component.
        if( model == null || model.getAssetRef() == null || model.getAssetRef().getId() < 0 )
        {
            return;
        }
        executeAction( new InitAction() );
    }

    /**
     * Called when loaded the data in async thread
     */
    private void init(
            final AssetRef contentAssetRef, final AssetRef[] parentAssetRefs,
            final AssetRef[] collections )
    {
        if( model == null )
        {
            // already disposed
            return;
        }
        // The selection is captured before the item list is replaced, so it can be restored
        // afterwards if it is still offered.
        Placement currentPlacement = placementOption.getValue();
        boolean isEmpty = true;

        ListItemOption.ItemList<Placement> itemList = new ListItemOption.ItemList<Placement>();
        // add layouts (produced by print AWF jobs)
        if( previewType == CollectionPreviewPanel.Type.PRINT && parentAssetRefs.length > 0 )
        {
            String actualPlacementHeader = "- "
                    + ApplicationSession.getSession().getLocalizedString( "incopy-editor-actual-placements-header" ) + " -";
            itemList.addSeparator( actualPlacementHeader );
            for( AssetRef parentAssetRef : parentAssetRefs )
            {
                if( parentAssetRef == null )
                {
                    // parent asset was removed
                    continue;
                }
                // Each parent layout becomes one placement; a null entry in the loaded array is
                // skipped above.
                ActualPlacement ap = new ActualPlacement( contentAssetRef, parentAssetRef.getId(),
                        parentAssetRef.getDisplayName() );
                // For the placement equal to the previous choice, every page of that layout that
                // has a preview storage must have a positive dpi; one page with dpi 0 logs and
                // leaves init at once, so the list, the selection and the preview stay as they
                // were.
                if( ap.equals( currentPlacement ) )
                {
                    // preserve current placement
                    for( AssetElement pageElement : parentAssetRef.struct().getActualChildSequenceIter() )
                    {
                        StorageItem storage = AssetPermissionManager.getPreviewStorage( pageElement );
                        if( storage == null )
                        {
                            continue;
                        }
                        int dpi = storage.getDpi();
                        if( dpi <= 0 )
                        {
                            Logger.getLogger( PreviewPanel.class.getName() )
                                    .severe( "dpi is not correct positive number: " + dpi );
                            return;
                        }
                    }
                    // The newly built instance, which carries the freshly loaded layout, becomes
                    // the value to select again.
                    currentPlacement = ap;
                }
                itemList.addValue( ap );
                isEmpty = false;
            }
        }

        if( collections.length > 0 )
        {
            String collectionsHeader = "- "
                    + ApplicationSession.getSession().getLocalizedString( "incopy-editor-collections-header" );
            itemList.addSeparator( collectionsHeader );
            // Duplicates are dropped through AssetRef equality; for example collections [C1, C2,
            // C1] give two entries, C1 and C2.
            Set<AssetRef> collectionAssets = new HashSet<AssetRef>(); // just to contain unique collection assetRefs
            for( AssetRef collection : collections )
            {
                if( !collectionAssets.contains( collection ) )
                {
                    collectionAssets.add( collection );
                    itemList.addValue( new CollectionPlacement( contentAssetRef, collection ) );
                    isEmpty = false;
                }
            }
        }
        placementOption.setItems( itemList );
        // If the previous placement is no longer among the items, it is not restored, and setup
        // uses whatever value placementOption holds after setItems.
        if( currentPlacement != null && placementOption.isValidValue( currentPlacement ) )
        {
            // select correct placement
            placementOption.setValue( currentPlacement );
        }
        // The listener is attached only once there is at least one placement; with an empty list,
        // setup still runs below without it.
        if( !isEmpty && !placementListenerAdded )
        {
            // The change listener is added to the option only once; repeated init through
            // reload does not register another one.
            addOption( placementOption );
            placementListenerAdded = true;
        }
        validate();
        repaint();

        // Runs even when nothing is selectable; a value that is neither an actual nor a collection
        // placement gives the no-preview controller.
        setup();
    }

    private void setup()
    {
        if( previewComponentController != null )
        {
            // The outgoing controller saves its preferences before setup replaces it.
            previewComponentController.savePreferences();
        }
        Placement placement = placementOption.getValue();
        if( placement instanceof ActualPlacement )
        {
            ActualPlacement actualPlacement = (ActualPlacement) placement;
            // Layout previews load asynchronously; the swap happens only in the action's
            // event-thread callback, so the previous component stays visible until then.
            executeAction( new LoadPagePreviewsAction( actualPlacement ) );
        }
        else if( placement instanceof CollectionPlacement )
        {
            CollectionPreviewComponentController collectionPreviewComponent = new CollectionPreviewComponentController(
                    this, (CollectionPlacement) placement );
            // Starts building the preview for the model's asset, with saveContent set and no
            // callback, before the controller is installed.
            collectionPreviewComponent.createPreview( this.model.getAssetRef(), true, null );
            setPreviewComponent( collectionPreviewComponent, collectionPreviewComponent );
        }
        else
        {
            NoPreviewComponentController npc = new NoPreviewComponentController();
            setPreviewComponent( npc, npc );
        }
    }

    private void setPreviewComponent( PreviewComponentController previewComponent, JComponent component )
    {
        // Order matters: the old controller is disposed and the old component removed before the
        // new ones are installed, so only one preview is ever in the center.
        if( previewComponentController != null )
        {
            previewComponentController.dispose();
        }
        if( this.component != null )
        {
            remove( this.component );
        }
        previewComponentController = previewComponent;
        this.component = component;
        // The new controller receives the panel's zoom, so a zoom chosen earlier survives a change
        // of placement.
        previewComponent.setScaleFactor( scaleFactor );
        add( component, BorderLayout.CENTER );
        previewComponent.onShow();
        validate();
        revalidate();
        repaint();
        // Replaces the availability flag written by rendererAvailabilityListener with the new
        // controller's own answer, which holds until the global property changes again; the
        // controller itself is published for other parts of the editor window.
        this.model.getPropertySet().put( IncopyEditorWindow.PROPERTY_KEY_RENDERER_AVAILABLE,
                previewComponent.canCreatePreview( null ) );
        this.model.getPropertySet().put( IncopyEditorWindow.PROPERTY_KEY_PREVIEW_COMPONENT_CONTROLLER,
                previewComponentController );
    }

    private void addOption( Var<?> option )
    {
        // Any change of the option's value reruns setup, which replaces the preview with one for
        // the new placement.
        option.addChangeListener( new VarChangeListener()
        {
            public void varChanged( IVar var )
            {
                PreviewPanel.this.setup();
            }
        } );
    }

    /**
     * Background action that loads the content asset, its layout parents and its collection
     * parents, then passes them to init on the event thread.
     */
    private class InitAction extends Action
    {
        private AssetRef assetRef;

        public InitAction()
        {
            super( ApplicationSession.getSession() );
            // The asset ref is captured when the action is built, so a later change of the model
            // does not affect a load already running.
            this.assetRef = PreviewPanel.this.model.getAssetRef();
        }

        @Override
        public String getDescription()
        {
            return appSession.getLocalizedString( "incopy-editor-preview-action-name-init" );
        }

        protected void execute() throws UserCancelledException, Throwable
        {
            progressMessage( getDescription() );

            // load asset
            AssetCacheKey key = new AssetCacheKey( assetRef.getId(), 0, 0 );
            LoadAssetsAction la = new LoadAssetsAction( appSession, key );
            la.startExecution();
            final AssetRef[] resultAssetRefs = la.getResultAssetRefs();
            // The first load was given a single key, so only the first result is used.
            final AssetRef currentAssetRef = resultAssetRefs[0];

            // load actual parents (placements = placed on spread "sheets"/layouts)
            List<AssetCacheKey> keys = new ArrayList<AssetCacheKey>();
            for( ParentAssetRel parentRel : currentAssetRef.getAsset().struct()
                    .getParentAssetRelIter( AssetTyping.AssetRelType.ACTUAL ) )
            {
                // Only actual-parent relations whose getParentCurrversion is 0 are loaded as
                // layout placements.
                if( parentRel.getParentCurrversion() == 0 )
                {
                    keys.add( new AssetCacheKey( parentRel.getParentAsset(), 0, 0 ) );
                }
            }
            la = new LoadAssetsAction( appSession, keys.toArray( new AssetCacheKey[keys.size()] ) );
            la.startExecution();
            final AssetRef[] parentAssetRefs = la.getResultAssetRefs();

            // load all parents (collections)
            keys.clear();
            // This second pass covers all parent relations, including the actual ones loaded
            // above; only results whose application is "collection" are kept.
            for( ParentAssetRel parentRel : currentAssetRef.getAsset().struct().getParentAssetRelIter() )
            {
                keys.add( new AssetCacheKey( parentRel.getParentAsset(), 0, 0 ) );
            }
            la = new LoadAssetsAction( appSession, keys.toArray( new AssetCacheKey[keys.size()] ) );
            la.startExecution();
            List<AssetRef> collectionList = new ArrayList<AssetRef>();
            for( AssetRef assetRef : la.getResultAssetRefs() )
            {
                // Null results are skipped, as are parents of any other application.
                if( assetRef != null && "collection".equals( assetRef.getAsset().getActualApplication() ) )
                {
                    collectionList.add( assetRef );
                }
            }
            final AssetRef[] collections = collectionList.toArray( new AssetRef[collectionList.size()] );

            // init changes Swing components, so it is posted to the event dispatch thread rather
            // than run on the action's thread.
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    PreviewPanel.this.init( currentAssetRef, parentAssetRefs, collections );
                }
            } );
        }
    }

    /**
     * starts an action in a new thread as long as this frame has focus
     */
    public void executeAction( Action action )
    {
        // Progress goes to the panel's own progress bar when there is one, otherwise to the
        // window's progress dialog for this action; the dockable component must already be
        // attached to a window controller.
        AbstractWindow window = dockableComponent.getController().getWindow();
        Progress progressListener = this.progressPanel != null ? this.progressPanel : window.getProgressDialog( action );
        ActionManager.execute( action, progressListener, window.getDefaultActionStateListener() );
    }

    /**
     * Adapts the page preview infos to PageModel for the layout controller; one cached preview
     * image is built per page up front, so getPagePreview only indexes the array.
     */
    private class PageModelImpl implements PageModel
    {
        private final TextAssetPreviewUtil.PagePreviewInfo[] pagePreviewInfos;
        private final boolean isDoubleSided;
        private final Preview[] previews;

        public PageModelImpl( TextAssetPreviewUtil.PagePreviewInfo[] pagePreviewInfos )
        {
            this.pagePreviewInfos = pagePreviewInfos;
            previews = new Preview[pagePreviewInfos.length];
            for( int i = 0; i < previews.length; i++ )
            {
                previews[i] = new CachedPreviewImage( null, pagePreviewInfos[i].previewStorage );
            }

            // The model counts as double-sided as soon as any page is a right-hand page; for
            // example left, right, left gives true, and all-left pages give false.
            boolean haveRightPages = false;
            for( TextAssetPreviewUtil.PagePreviewInfo info : pagePreviewInfos )
            {
                if( info.isRightSide )
                {
                    haveRightPages = true;
                    break;
                }
            }
            this.isDoubleSided = haveRightPages;
        }

        @Override
        public int getPageCount()
        {
            return previews.length;
        }

        @Override
        public double getPageWidthPt( int pageIndex )
        {
            return pagePreviewInfos[pageIndex].widthPx;
        }

        @Override
        public double getPageHeightPt( int pageIndex )
        {
            return pagePreviewInfos[pageIndex].heightPx;
        }

        @Override
        public Preview getPagePreview( int pageIndex )
        {
            return previews[pageIndex];
        }

        @Override
        public boolean isDoubleSided()
        {
            return this.isDoubleSided;
        }

        @Override
        public boolean isRightSidePage( int pageIndex )
        {
            return pagePreviewInfos[pageIndex].isRightSide;
        }

        @Override
        public boolean isSectionStart( int pageIndex )
        {
            // Checked explicitly because the result for page n depends on page n-1.
            if( pageIndex < 0 || pageIndex >= getPageCount() )
            {
                throw new IndexOutOfBoundsException( String.valueOf( pageIndex ) );
            }
            if( pageIndex == 0 )
            {
                return true;
            }
            else
            {
                // A section starts wherever a page's layout name differs from the previous page's;
                // for example the names A, A, B give true, false, true.
                return !TypeConversion.equals( getSectionName( pageIndex - 1 ), getSectionName( pageIndex ) );
            }
        }

        @Override
        public String getSectionName( int pageIndex )
        {
            return pagePreviewInfos[pageIndex].layoutName;
        }
    }

    /**
     * Loads the layout of the chosen actual placement and its page preview infos in the
     * background, then builds and installs the layout controller on the event thread.
     */
    private class LoadPagePreviewsAction extends Action
    {
        private final ActualPlacement placement;

        /**
         * Constructor
         */
        public LoadPagePreviewsAction( ActualPlacement placement )
        {
            super( ApplicationSession.getSession() );
            this.placement = placement;
        }

        @Override
        public String getDescription()
        {
            return appSession.getLocalizedString( "incopy-editor-preview-action-name-load-page-previews" );
        }

        protected void execute() throws UserCancelledException, Throwable
        {
            progressMessage( getDescription() );
            final AssetRef layoutAssetRef = LoadAssetsAction.loadAsset( this,
                    new AssetCacheKey( placement.parentAssetId ) );
            final TextAssetPreviewUtil.PagePreviewInfo[] pagePreviewInfos = TextAssetPreviewUtil.createPagePreviewInfos(
                    appSession, layoutAssetRef, placement.contentAssetRef, false );
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    // The panel may have been disposed while the load was running; in that case
                    // the results are dropped.
                    if( PreviewPanel.this.model == null )
                    {
                        // already disposed
                        return;
                    }
                    // The scroll pane, not the controller's own component, is what
                    // setPreviewComponent adds and later removes.
                    EScrollPane scrollPane = new EScrollPane();
                    PreviewComponentController previewComponent = new LayoutPreviewComponentController(
                            PreviewPanel.this, scrollPane, placement, pagePreviewInfos,
                            new PageModelImpl( pagePreviewInfos ) );
                    scrollPane.getViewport().setView( previewComponent.getComponent() );
                    PreviewPanel.this.setPreviewComponent( previewComponent, scrollPane );
                    JViewport viewport = scrollPane.getViewport();
                    // One listener handles both presses and drags on the viewport, so the preview
                    // can be scrolled by dragging.
                    ScrollByDragViewportMouseListener ml = new ScrollByDragViewportMouseListener( viewport );
                    viewport.addMouseListener( ml );
                    viewport.addMouseMotionListener( ml );

                    // Set up after the swap; setupAssetEventListener drops any listener left from
                    // an earlier layout before adding the new one.
                    if( listenToAssetChanges )
                    {
                        // reload when the content version of the layout changes
                        PreviewPanel.this.setupAssetEventListener( layoutAssetRef );
                    }

                    if( mustFetchCharStartInfo( pagePreviewInfos ) )
                    {
                        logger.info( "Must fetch boxCharCount information ==> creating preview" );
                        // The delayed task checks canCreatePreview again when it runs, because the
                        // placement or the controller may have changed during the 2 seconds.
                        UIUtilities.invokeNoWait( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if( PreviewPanel.this.canCreatePreview( null ) )
                                {
                                    // must create preview text unit run /word count per TextFrame
                                    PreviewPanel.this.createPreview( null, false, null );
                                }
                            }
                        }, 2000 ); // 2 s delay before calling createPreview();
                    }

                }

                // Returns true as soon as the layout's text frame count, summed over the pages,
                // passes one; for example pages with 1 and 1 frames reach 2 on the second page and
                // give true, while a single frame in total gives false.
                private boolean mustFetchCharStartInfo( TextAssetPreviewUtil.PagePreviewInfo[] pagePreviewInfos )
                {
                    int countTextFrames = 0;
                    for( TextAssetPreviewUtil.PagePreviewInfo page : pagePreviewInfos )
                    {
                        countTextFrames += page.textFrames.length;
                        if( countTextFrames > 1 )
                        {
                            return true;
                        }
                    }
                    return false;
                }
            } );
        }
    }

    public ListItemOption<Placement> getPlacementOption()
    {
        return placementOption;
    }

    /**
     * Current Zoom value (1.0 ==> 100%)
     */
    public double getScaleFactor()
    {
        return scaleFactor;
    }

    /**
     * Stores the zoom and forwards it to the current controller, if any; savePreferences persists
     * the stored value.
     */
    public void setScaleFactor( double scaleFactor )
    {
        this.scaleFactor = scaleFactor;
        if( previewComponentController != null )
        {
            previewComponentController.setScaleFactor( scaleFactor );
        }
    }

    private void setupAssetEventListener( final AssetRef assetRef )
    {
        // The previous listener is always removed first, so passing null just stops listening.
        if( assetEventListener != null )
        {
            AbstractApplication.getInstance().getAssetManager().removeListener( assetEventListener );
            assetEventListener = null;
        }
        if( assetRef != null )
        {
            assetEventListener = new AssetEventListenerAdapter()
            {
                // Starts from the version at registration; a change from 3 to 4 triggers one
                // reload, and a later event still at 4 does not.
                private int prevContentVersion = assetRef.getAsset().getContentVersion();

                @Override
                public void assetsChanged( AssetRef[] assetRefs )
                {
                    for( AssetRef a : assetRefs )
                    {
                        // Compared by id, so a different AssetRef instance of the same asset still
                        // matches.
                        if( a.isEqualID( assetRef ) && a.getAsset().getContentVersion() != prevContentVersion )
                        {
                            this.prevContentVersion = a.getAsset().getContentVersion();
                            PreviewPanel.this.reload();
                        }
                    }
                }
            };
            AbstractApplication.getInstance().getAssetManager().addListener( assetEventListener );
        }
    }

    public void dispose()
    {
        // The controller saves its preferences before it is disposed, as in setup.
        if( previewComponentController != null )
        {
            previewComponentController.savePreferences();
            previewComponentController.dispose();
        }
        RendererAvailability.getIsRendererAvailableProperty().removeChangeListener( rendererAvailabilityListener );
        RendererAvailability.removeRendererAvailabilityObserver( this );
        if( progressPanel != null )
        {
            progressPanel.dispose();
            progressPanel = null;
        }
        if( assetEventListener != null )
        {
            AbstractApplication.getInstance().getAssetManager().removeListener( assetEventListener );
        }
        if( storyChangeNotificationSubscriber != null )
        {
            NotificationCenter.defaultInstance().removeSubscriber( storyChangeNotificationSubscriber );
        }

        // With the model set to null, the asynchronous callbacks still pending return early
        // instead of touching the panel.
        model = null;
        previewComponentController = null;
        component = null;
        rendererAvailabilityListener = null;
        assetEventListener = null;
        storyChangeNotificationSubscriber = null;
        // Listeners are removed from the option before the reference is dropped.
        placementOption.removeAllListeners();
        placementOption = null;
    }

    /**
     * Kept on the panel rather than on a controller, so it outlives the controller swap that every
     * reload performs.
     */
    protected LastScrollPosRecord getLastPreviewScrollLocation()
    {
        return lastPreviewScrollLocation;
    }

    protected void setLastPreviewScrollLocation( LastScrollPosRecord lastPreviewScrollLocation )
    {
        this.lastPreviewScrollLocation = lastPreviewScrollLocation;
    }
}
