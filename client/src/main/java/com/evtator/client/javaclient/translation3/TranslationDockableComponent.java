/*
 * The main editing pane of a translation window. init builds one TranslationPanel per story,
 * either alone or in tabs, and tracks which panel is active. It also writes the active panel's
 * selected source segment into the shared model and registers the window-context services. The
 * services read activeTranslationPanel when they are called, so they follow tab switches; the
 * action-map service is additionally re-registered on each switch. saveContent asks whether to
 * discard committed changes, then exports the target content through
 * TranslationContentExporterImpl. That exporter uploads the bytes and points the asset's storage
 * item at the upload.
 */
package com.evtator.client.javaclient.translation3;

import com.evtator.client.javaclient.collection.preview.CollectionPreviewPanel;
import com.evtator.client.javaclient.contenteditor.CommittableService;
import com.evtator.client.javaclient.contenteditor.SaveContentAndUpdateAssetService;
import com.evtator.client.javaclient.contenteditor.SaveContentService;
import com.evtator.client.javaclient.incopyeditor.preview.ContentPreviewModel;
import com.evtator.client.javaclient.translation3.contenttranslationapp.ContentTranslationAssetApplication;
import com.evtator.client.javaclient.translation3.translationpanel.TranslationPanel;
import com.evtator.client.javaclient.translation3.translationpanel.TranslationPanelController;
import com.evtator.client.javaclient.translation3.translationpanel.TranslationPanelModel;
import com.evtator.client.support.applet.contenteditor.ContentEditorType;
import com.evtator.client.support.applet.contenteditor.EditorNotification;
import com.evtator.client.support.applet.contenteditor.StoryChangedNotification;
import com.evtator.client.support.applet.misc.NotificationCenter;
import com.evtator.client.support.applet.misc.ParseException;
import com.evtator.client.support.applet.misc.Publisher;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.DetailedException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.ContentTranslationUtil;
import com.evtator.client.support.translation3.Segment;
import com.evtator.client.support.translation3.SegmentNodeInfo;
import com.evtator.client.support.translation3.Translation3Model;
import com.evtator.client.support.translation3.TranslationContentExporter;
import com.evtator.client.support.translation3.TranslationEnvironment;
import com.evtator.client.support.translation3.TranslationMemory;
import com.evtator.client.support.translation3.TranslationStory;
import com.evtator.client.uisupport.application.ActionMapService;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetEditWindow;
import com.evtator.client.uisupport.application.AssetEditWindowUtil;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.io.FileLocator;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * It implements Publisher so it can be the source of StoryChangedNotification and the publisher
 * handed out by the content preview service.
 */
public class TranslationDockableComponent extends AbstractDockableComponent implements Publisher<EditorNotification>
{
	private Translation3Window window;
	private AssetSelectionImpl assetSelection;
	/**
	 * This is the sole panel or the first tab's panel, replaced on each tab change; it stays null
	 * for an empty story list or a metadata window without segments.
	 */
	private TranslationPanel activeTranslationPanel;
	
	public TranslationDockableComponent()
	{
		super(new TransparentPanel( new BorderLayout() ));
	}

	@Override
	public void init( ComponentContext context ) throws Exception
	{
		super.init( context );
		
		window = (Translation3Window)getController().getWindow();
		TransparentPanel p = (TransparentPanel)getComponent();
		context.installToolbar( p, BorderLayout.NORTH );
		
		assetSelection = new AssetSelectionImpl();
		context.registerSelection( assetSelection );
		// The selection always holds exactly the model's one asset.
		assetSelection.setSelection( new AssetRef[] { window.getModel().assetRef } );
		
		TranslationEnvironment env = window.getModel().env;
		
		List<TranslationStory> stories = window.getModel().translationStories;
		
		if (stories.size() == 1)
		{
			// Handle no source language segment for translation metadata
			TranslationStory story = stories.get( 0 );
			// A metadata window whose only story has zero segments shows an error and returns
			// early, so no service is registered and no window title is set.
			if (story.segmentCount == 0 && window.getKey().equals( Translation3Window.WINDOW_KEY_TRANSLATION_METADATA ))
			{
				// invokeLater defers the dialog so that init returns first.
				SwingUtilities.invokeLater( new Runnable()
				{
					@Override
					public void run()
					{
						ExceptionDialog.showDialog( window, new DetailedException( ApplicationSession.getSession().getLocalizedString( "translation3-error-no-source-language-segment" ) ), null, logger );
					}
				} );
				return;
			}
			TranslationPanelModel model = new TranslationPanelModel( story, env );
			TranslationPanel tc = new TranslationPanel( model, env, window );
			// The controller is attached after construction because it needs the finished panel.
			tc.setController( new TranslationPanelController( window.getModel(), model, tc ) );
			p.add( tc, BorderLayout.CENTER );
			activeTranslationPanel = tc;
		}
		else
		{
			// Both several stories and zero stories take this branch; each tab is titled with its
			// story's title.
			JTabbedPane tabbedPane = new JTabbedPane();
			for ( TranslationStory story : stories )
			{
				TranslationPanelModel model = new TranslationPanelModel( story, env );
				TranslationPanel tc = new TranslationPanel( model, env, window );
				tc.setController( new TranslationPanelController( window.getModel(), model, tc ) );
				// The first story's panel becomes active, which matches the tab JTabbedPane
				// selects when the first tab is added.
				if (activeTranslationPanel == null)
				{
					activeTranslationPanel = tc;
				}
				tabbedPane.add( story.title, tc );
				tabbedPane.addChangeListener( new ChangeListener()
				{
					@Override
					public void stateChanged( ChangeEvent e ) 
					{
						// On a tab change the active panel, the shared segment selection and the
						// action map are updated, then a StoryChangedNotification is published
						// with this component as its source.
						activeTranslationPanel = (TranslationPanel)tabbedPane.getSelectedComponent();
						updateSelectedSourceSegment();

						registerActionMapService();
						NotificationCenter.defaultInstance().publish( TranslationDockableComponent.this, new StoryChangedNotification( true ) );
					}
				} );
			}
			p.add( tabbedPane, BorderLayout.CENTER );
		}
		// With an empty story list no panel exists, so focus and segment selection are skipped.
		if (activeTranslationPanel != null)
		{
			CSSwingUtilities.requestFocusInWindowLater( activeTranslationPanel.targetSegmentEditor.getEditPane() );
			updateSelectedSourceSegment();
		}
		// This runs even with no panel; getAction then returns null for every key.
		registerActionMapService();
		registerAssetEditWindowService();
		registerContentPreviewService();
		registerCommittableService();
		registerSaveContentAndUpdateAssetService();
		registerSaveContentService();

		ApplicationSession appSession = ApplicationSession.getSession();
		// The title is built from the asset name, and read-only windows get the localized suffix
		// in parentheses.
		String title = appSession.getLocalizedString( "translation3-title", window.getModel().assetRef.getName() );
		if (window.getModel().readOnly)
		{
			title += " (" + appSession.getLocalizedString( "window-read-only" ) + ")";
		}
		getContext().setWindowTitle( title );
	}

	public Translation3Window getWindow()
	{
		return window;
	}
	
	public TranslationPanel getActiveTranslationPanel()
	{
		return activeTranslationPanel;
	}
	
	public void applyTMEntry( TranslationMemory.TMEntry tmEntry )
	{
		if (activeTranslationPanel != null)
		{
			activeTranslationPanel.getController().applyTMEntry( tmEntry );
		}
	}

	public void commitEntry() {
		window.commitEntry();
	}

	private void updateSelectedSourceSegment()
	{
		// A negative index means no segment is selected, and the shared value is then set to null.
		int index = activeTranslationPanel.model.selectedSegmentIndex.getValue();
		if (index >= 0)
		{
			TranslationStory story = activeTranslationPanel.model.story;
			// The index addresses story.sourceLeafNodes, and each node's info must be a
			// SegmentNodeInfo. For example, index 2 yields the segment of the third source leaf
			// node.
			Segment s = ((SegmentNodeInfo)((Nd)story.sourceLeafNodes.get( index )).getInfo()).segment;
			window.getModel().selectedSourceSegmentInfo.setValue( new Translation3Model.SelectedSourceSegmentInfo( s, activeTranslationPanel.model.story ) );
		}
		else 
		{
			window.getModel().selectedSourceSegmentInfo.setValue( null );
		}
	}
	
	private void registerActionMapService()
	{
		// Deregistering first leaves only one ActionMapService in the context after each tab
		// switch.
		getContext().deregisterServices( ActionMapService.class );
		getContext().registerService( ActionMapService.class, new ActionMapService()
		{
			@Override
			public Action getAction( String key )
			{
				// Could be null on unsuccessful set-up, e.g. no source segment
				if (activeTranslationPanel == null)
				{
					return null;
				}
				try {
					// An unknown key string raises ParseException, which is returned as null;
					// Translation3Window.commitEntry then does nothing.
					TranslationPanelController.ActionKey actionKey = MiscUtil.getEnumConst( key, TranslationPanelController.ActionKey.class );
					return activeTranslationPanel.getController().getActionMap().get( actionKey );
				} catch ( ParseException e ) {
					return null;
				}
			}
		});
	}
	
	private void registerAssetEditWindowService()
	{
		getContext().registerService( AssetEditWindow.class, new AssetEditWindow() {
			@Override
			public boolean isCloseEnabled() {
				return true;
			}
			@Override
			public void executeCloseAction(String uiActionKey, boolean showNoDialog) {
				UIAction uiAction = getContext().getUIActionController().getUIAction( uiActionKey );
				AssetEditWindowUtil.fireUIAction( uiAction, this, showNoDialog );
			}
			@Override
			public AppWindow getAppWindow() {
				return getController().getAppWindow();
			}
			@Override
			public boolean isAssetChanged() {
				// Both flags come from readOnly: an editable window always counts as changed and
				// checked out, and a read-only window as neither.
				return !window.getModel().readOnly;
			}
			@Override
			public boolean isAssetCheckedOut() {
				return !window.getModel().readOnly;
			}
			@Override
			public boolean isNewAsset() {
				return false;
			}
		});
	}
	
	private void registerContentPreviewService()
	{
		getContext().registerService( ContentPreviewModel.class, new ContentPreviewModel()
		{
			private final PropertySet propertySet = new PropertySet();
			@Override public PropertySet getPropertySet() {
				return propertySet;
			}
			@Override public AXml getPreviewContent() throws ContentEditorType.ContentNotValidException {
				return null;
			}
			@Override public int selectedAssetElementIdx() {
				if (activeTranslationPanel == null)
				{
					// -1 stands for "no element" when no panel exists.
					return -1;
				}
				return activeTranslationPanel.model.story.elementIdx;
			}
			@Override public boolean isReadOnly() {
				return window.getModel().readOnly;
			}
			@Override public AXml getPreferencesParentElement() {
				return getContext().getInstancePreferences();
			}
			@Override public AssetRef getAssetRef() {
				return window.getModel().assetRef;
			}
			@Override public Publisher<EditorNotification> publisher() {
				return TranslationDockableComponent.this;
			}
			@Override public EnumSet<CollectionPreviewPanel.Type> getSupportedPreviewTypes() {
				// Every preview type is offered.
				return EnumSet.allOf( CollectionPreviewPanel.Type.class );
			}
		});		
	}
	
	private void registerCommittableService()
	{
		getContext().registerService( CommittableService.class, new CommittableService()
		{
			@Override
			public void commitChanges()
			{
			}
		});
	}
	
	private void registerSaveContentAndUpdateAssetService()
	{
		getContext().registerService( SaveContentAndUpdateAssetService.class, new SaveContentAndUpdateAssetService() ); 
	}

	private void registerSaveContentService()
	{
		getContext().registerService( SaveContentService.class, new SaveContentService()
		{
			@Override
			public void saveContent( AssetRef tempAssetRef ) throws Exception
			{
				// Confirm discard if target is committed (reused logic from ContentTranslationAssetApplication)
				Boolean canceled = CSSwingUtilities.invokeAndWait( new Callable<Boolean>()
				{
					@Override
					public Boolean call() throws Exception
					{
						TranslationPanelController.ConformDiscardChangesOption option = ContentTranslationAssetApplication.confirmDiscardCommittedChanges( TranslationDockableComponent.this );
						if (option == TranslationPanelController.ConformDiscardChangesOption.CANCEL)
						{
							return true;
						}
						else
						{
							return false;
						}
					}
				});
				if (MiscUtil.dflt( canceled, false ))
				{
					// Cancelling aborts the save before anything is exported.
					throw new UserCancelledException();
				}
				
				// The target content is written for tempAssetRef; the exporter receives the bytes
				// together with the element index.
				ContentTranslationUtil.exportTargetContent( window.getModel(), tempAssetRef, new TranslationContentExporterImpl() );
			}
		} );
	}
	
	private static class TranslationContentExporterImpl implements TranslationContentExporter
	{
		@Override
		public void export( byte[] content, AssetRef assetRef, int elementIdx ) throws Exception
		{
			// The target is the "master" storage item of the given element.
			StorageItem storage = assetRef.struct().getStorageItem( "master", elementIdx );
			ApplicationSession appSession = ApplicationSession.getSession();
			// The upload locator uses the asset's domain access and the storage item's mimetype.
			FileLocator targetFileLocator = appSession.getRMIConnection().createFileLocatorForUpload( assetRef.getAsset().getDomainAccess(), storage.getMimetype() );
			InputStream in = new ByteArrayInputStream( content );
			appSession.getRMIConnection().putInputStream( in, targetFileLocator, 0, -1L, null );
			// The storage item is repointed only after the upload call has returned, so it refers
			// to the file that was written.
			storage.setTempFileSysAndPath( targetFileLocator.getFsName(), targetFileLocator.getRelURL() );
		}
	}
}
