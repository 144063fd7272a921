/*
 * Dockable panel that renders the content editor's output as preview images, with a toolbar, a
 * scrollable image panel carrying a throbber overlay, and an error label at the bottom. Its input
 * comes from one of two places: a HasContent service in the context, whose asset and input form
 * are fixed at init, or asset selection events, which replace the asset each time.
 * ContentEditorPreviewModel holds the asset and the output-form option. Changes of the selected
 * output form, asset events that touch the previewed asset or form, and selection changes all lead
 * to showPreview. showPreview cancels any running action and starts a new one. init must run first
 * because it creates the panel, label and listeners the other methods use, and dispose removes the
 * listeners again.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.overlay.DefaultOverlayComponent;
import com.evtator.client.support.applet.misc.overlay.OverlayManager;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.applet.util.CallBackUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AbstractSelectionListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.TypedSelectionListener;
import com.evtator.client.support.asset.control.AssetEventListenerAdapter;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.contenteditor.ContentEditorPreviewAction;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.actions.ImageScalingUIAction;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.application.AsyncUIActionUtil;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.misc.OptionOwnerService;
import com.evtator.client.uisupport.util.ErrorLabel;
import com.evtator.client.uisupport.util.ImagePreviewPanel;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.io.FileBase;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JViewport;

public class ContentEditorPreviewComponent extends AbstractDockableComponent
implements ImageScalingUIAction.ImageViewerWindow, OptionOwnerService, ContentEditorPreviewComponentInterface {

	/**
	 * Instance-preference attribute holding the id of the chosen output form; written by
	 * savePreferencesIntern and read back by the model after forms load, to restore the choice.
	 */
	public static final String SELECTED_OUTPUT_FORM_ID = "selected-output-form-id";
	public static final String OUTPUT_FORM_OPTION = "output-form-option";
	/**
	 * Config attribute read in init; when it is absent, automatic refresh defaults to true.
	 */
	public static final String RERESH_PREVIEW_AUTOMATICALLY = "refresh-preview-automatically";

	private ImagePreviewPanel previewPanel;
	private OverlayManager overlayManager;
	private ContentEditorPreviewModel model = new ContentEditorPreviewModel();
	private VarChangeListener outputFormOptionListener;
	private ErrorLabel errorLabel;
	private AssetEventListenerAdapter assetEventListener;
	/**
	 * Most recently started preview action; kept so that the next showPreview can cancel it before
	 * starting another.
	 */
	private AsyncUIAction runningAction;
	
	public ContentEditorPreviewComponent() {
		super(new JPanel(new BorderLayout()));
	}

	@Override
	public void init( ComponentContext context ) throws Exception {
		super.init( context );
		context.registerService( OptionOwnerService.class, this );
		context.registerService( ImageScalingUIAction.ImageViewerWindow.class, this );
		context.registerService( ContentEditorPreviewComponentInterface.class, this );
		// Without a HasContent service the preview follows the asset selection; with one it
		// previews the editor's own content and asset.
		HasContent hasContent = getContext().getService( HasContent.class );
		if( hasContent == null ) {
			//register selection support
			context.registerService(TypedSelectionListener.class, new AbstractSelectionListener<AssetSelection>( AssetSelection.class ) {
				@Override
				public void selectionChanged( AssetSelection assetSelection ) {
					// The current output form id is stored before the selection replaces the
					// forms, so the reload in loadForms can select the same form again.
					savePreferencesIntern();
					assetSelectionChanged(assetSelection, true);
				}
			});
		} else {
			AssetRef companionAssetRef = hasContent.getAssetRef();
			model.setAssetRef( companionAssetRef );
			model.setInputForm( hasContent.getInputForm() );
			// No listener is passed because outputFormOptionListener is only created further down;
			// false means loading the forms does not start a preview by itself.
			model.loadForms(this, null, false);			
		}
		
		//change tracking
		assetEventListener = new AssetEventListenerAdapter() {
			@Override
			public void assetsChanged( AssetRef[] assetRefs ) {
				// The preview is refreshed if any changed asset equals the selected output form or
				// the previewed asset. The loop returns on the first match, so one event causes at
				// most one refresh.
				AssetRef currentOutputForm = model.getOutputFormOption().getValue();
				for(AssetRef assetRef : assetRefs) {
					if( currentOutputForm != null && currentOutputForm.isEqual(assetRef) ) {
						showPreview(false,null);
						return;
					}
					// The previewed asset only counts when its getCurrversion() is not -2.
					if( model.getAssetRef() != null && model.getAssetRef().getCurrversion()!=-2 && model.getAssetRef().isEqual(assetRef) ) {
						showPreview(false,null);
						return;
					}
				}
			}
		};
		AbstractApplication.getInstance().getAssetManager().addListener(assetEventListener);
		
		model.setRefreshPreviewAutomatically(context.getConfig().getConfigXml().getAttrBoolean(RERESH_PREVIEW_AUTOMATICALLY, true));
		
		// toolbar
		context.installToolbar( getComponent(), BorderLayout.NORTH );

		// preview
		EScrollPane scrollPane = new EScrollPane();
		previewPanel = new ImagePreviewPanel(scrollPane, AXml.createElement("xml") );
		previewPanel.setAllowScalingUpToFitWindow(true);
		scrollPane.setViewportView( previewPanel );
		scrollPane.getViewport().setScrollMode( JViewport.SIMPLE_SCROLL_MODE );
		// The scroll pane is wrapped in an overlay component so that overlayManager can show the
		// throbber over it while a preview is built.
		DefaultOverlayComponent wrappedScrollPane = new DefaultOverlayComponent();
		wrappedScrollPane.setChildComponent( scrollPane );
		overlayManager = new OverlayManager(wrappedScrollPane);

		errorLabel = new ErrorLabel();
		getComponent().add(  wrappedScrollPane, BorderLayout.CENTER );
		getComponent().add( errorLabel, BorderLayout.SOUTH );
		
		//listen to selected output form
		outputFormOptionListener = new VarChangeListener() {
			@Override
			public void varChanged( IVar var ) {
				showPreview( false, null );
			}
		};
		model.getOutputFormOption().addChangeListener(outputFormOptionListener);
	}

	/**
	 * Panel, model and error label are reset first, so an empty or multiple selection leaves an
	 * empty preview; only a single asset is loaded. showPreviewSynchron is passed to loadForms and
	 * lets it start a preview once the forms are in.
	 */
	protected void assetSelectionChanged(AssetSelection assetSelection, boolean showPreviewSynchron) {
		previewPanel.setup( new BufferedImage[0], 72 );
		model.setAssetRef(null);
		model.setInputForm(null);
		errorLabel.setText( "" );
		if( assetSelection.getAssets().length != 1 ) {
			return;
		}
		AssetRef assetRef = assetSelection.getAssets()[0];
		model.setAssetRef( assetRef );
		model.loadForms(this, outputFormOptionListener, showPreviewSynchron);
	}
	
	@Override
	public void showPreview( boolean openPDF, final CallBack<Void> callBack ) {
		// A running preview is cancelled so that only the latest request updates the panel.
		if( runningAction != null ) {
			runningAction.cancelExecution();
		}
		AXml contentXml = null;
		AssetRef assetRef = model.getAssetRef();
		if( assetRef != null ) { 
			// The preview works on the createTempAssetRef() result, not on the model's ref;
			// mergeMetadata is then applied to that temp ref.
			assetRef = assetRef.createTempAssetRef();
		}
		final HasContent hasContentService = getContext().getService( HasContent.class );
		if( hasContentService != null ) {
			// Invalid content shows a localized error and invokes the callback at once; no action
			// is started.
			if( !hasContentService.isContentValid() ) {
				String errorMsg = ApplicationSession.getSession().getLocalizedString( "content-editor-preview-content-not-valid" );
				errorLabel.setError(errorMsg, null);
				CallBackUtil.call( callBack, null );
				return;
			}
			contentXml = hasContentService.getContent( true );
			hasContentService.mergeMetadata( assetRef );
		}
		
		errorLabel.setError( null, null );
		
		final AXml fContentXml = contentXml; //might be null
		final AssetRef fAssetRef = assetRef; //might be null
		
		double actualImageScaleFactor = previewPanel.getActualScaleFactor();
		double origImageScaleFactor = previewPanel.getScaleFactor();
		// The resolution in dpi follows the panel's actual scale, so the images match the size
		// they are shown at, with 72 as the floor. A scale of 2.0 gives 144, 1.5 gives 108, and
		// 0.5 gives 36, which is raised to 72.
		final int resolution = Math.max(((int) (actualImageScaleFactor * 72.0)), 72 );
		runningAction = new AsyncUIAction( getController().getAppWindow(), ApplicationSession.getSession().getLocalizedString("content-editor-create-pdf-preview" ) ){
			// Volatile because it is written in execute and read in doInEventDispatchThread, which
			// may run on different threads.
			private volatile ContentEditorPreviewAction previewAction;
			@Override
			protected void execute() throws UserCancelledException, Throwable {
				try {
					previewAction = new ContentEditorPreviewAction(fContentXml, fAssetRef, 
							model.getOutputFormOption().getValue(), resolution);
					executeNextEx( previewAction );
				} finally {
					// The callback is invoked in finally, so the caller is notified even when
					// building the preview throws.
					CallBackUtil.call( callBack, null );
				}
			}

			@Override
			protected void doInEventDispatchThread() {
				// The panel is left alone if the model no longer has an asset or an output form,
				// or if the action object was never created.
				if( !isPreviewPossible() || previewAction == null ) {
					return;
				}

				// With openPDF set, the generated PDF is also opened in the system viewer; an
				// IOException is rethrown unchecked.
				if( openPDF ) {
					FileBase resultPDFFile = previewAction.getPDFFile();
					if( resultPDFFile != null ) {
						try {
							UIUtilities.launchFile( resultPDFFile );
						} catch( IOException ex ) {
							throw new RuntimeException( ex );
						}
					}
				}

				BufferedImage[] previewImages = previewAction.getPreviewImages();
				previewImages = MiscUtil.dflt(previewImages, new BufferedImage[0]);
				if (previewImages == null) {
					return;
				}
				previewPanel.setup( previewImages, resolution );
				// The scale factor read before the action started is put back after setup, so the
				// user's zoom survives a refresh.
				previewPanel.setScaleFactor( origImageScaleFactor );
				errorLabel.setError( previewAction.getErrorTitle(), previewAction.getErrorDetails() );
			}
		};
		// The throbber is shown over the preview while the action runs.
		AsyncUIActionUtil.attachThrobberOverlay(runningAction, overlayManager);
		runningAction.start();
	}
	
	public ContentEditorPreviewModel getModel() {
		return model;
	}

	@Override
	public boolean canScaleImageToFit() {
		return true;
	}

	@Override
	public double getImageScaleFactor() {
		return previewPanel.getScaleFactor();
	}

	@Override
	public boolean isImageScalingEnabled() {
		return true;
	}

	@Override
	public void setImageScaleFactor( double scale ) {
		previewPanel.setScaleFactor( scale );
	}

	@Override
	public Var<AssetRef> getOption( String key ) {
		if( OUTPUT_FORM_OPTION.equals( key ) ) {
			return model.getOutputFormOption();
		}
		return null;
	}
	
	@Override
	public void savePreferences( AXml commonPrefXml, AXml instancePrefXml ) {
		savePreferencesIntern();
	}
	
	private void savePreferencesIntern() {
		// Nothing is written when no output form is selected, so a previously stored id stays in
		// the preferences.
		if( model != null && model.getOutputFormOption() != null && model.getOutputFormOption().getValue() != null ) {
			getContext().getInstancePreferences().setAttr( SELECTED_OUTPUT_FORM_ID, model.getOutputFormOption().getValue().getId() );
		}
	}

	@Override
	public boolean isPreviewPossible() {
		return model.getAssetRef() != null && model.getOutputFormOption().getValue() != null;
	}

	@Override
	public void dispose() {
		// The asset manager is reached through the application singleton, so without removal its
		// listener would stay registered after the component is gone.
		model.getOutputFormOption().removeChangeListener( outputFormOptionListener );
		AbstractApplication.getInstance().getAssetManager().removeListener(assetEventListener);
	}
}
