/*
 * Holds the preview state (asset, input form, list of output forms and the auto-refresh flag) and
 * loads the output forms for the current asset. loadForms runs an async action in two phases. In
 * the background phase it resolves the input form, loads the form's USER child assets and keeps
 * those that are output forms. In the event-thread phase it installs the forms in the option,
 * restores the saved selection, refreshes the UI actions and may start a preview. inputForm is a
 * field shared by both phases and by later calls.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.contenteditor.ContentEditorUtil;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.support.model.DataObjectIterable;

import java.util.ArrayList;

public class ContentEditorPreviewModel {

	private AssetRef assetRef;
	private AssetRef inputForm;
	/**
	 * Candidate output forms plus the current choice; the preview component listens to this
	 * option.
	 */
	private ListItemOption<AssetRef> outputFormOption = new ListItemOption<>();
	private boolean refreshPreviewAutomatically;
	private ApplicationSession appSession = ApplicationSession.getSession();

	/**
	 * load forms and update gui. outputFormOptionListener is not notified while the option items are replaced.
	 */
	public void loadForms( final AbstractDockableComponent component, final VarChangeListener outputFormOptionListener, final boolean showPreviewSynchron ) {
		AsyncUIAction action = new AsyncUIAction( component.getController().getWindow(), appSession.getLocalizedString( "content-editor-load-forms" ) ) {
			private final ListItemOption.ItemList<AssetRef> outputFormItems = new ListItemOption.ItemList<>();
			@Override
			protected void execute() throws UserCancelledException, Throwable {
				// With no input form set, it is derived from the asset's "evtator:input-form"
				// template. With no asset, or a template id of 0 or less, execute returns and
				// outputFormItems stays empty.
				if( inputForm == null ) {
					if( assetRef == null ) {
						return;
					}
					long templateAssetID = AssetUtil.getTemplateAssetID(assetRef.getAsset(), "evtator:input-form");
					if( templateAssetID <= 0 ) {
						return;
					}					
					// The loaded input form is stored in the field, so later loads reuse it until
					// setInputForm replaces it, as assetSelectionChanged does with null.
					inputForm = LoadAssetsAction.loadAsset(this, new AssetCacheKey(templateAssetID, 0, 0) );
				}
				// Every USER child relation of the input form becomes a cache key, and all of them
				// are then loaded in a single batch call.
				DataObjectIterable<ChildAssetRel> assetRels = inputForm.getAsset().struct().getChildAssetRelIter( AssetTyping.AssetRelType.USER );
				final ArrayList<AssetCacheKey> assetCacheKeys = new ArrayList<>();
				for( ChildAssetRel childAssetRel : assetRels ) {
					assetCacheKeys.add( new AssetCacheKey( childAssetRel.getChildAssetO().longValue(), 0, 0 ) );
				}
				AssetRef[] loadAssets = LoadAssetsAction.loadAssets(this, assetCacheKeys.toArray( new AssetCacheKey[assetCacheKeys.size()] ));
				for( AssetRef possibleOutputForm : loadAssets ) {
					if( ContentEditorUtil.isOutputForm(possibleOutputForm) ) {
						// Only children that ContentEditorUtil recognizes as output forms become
						// items, each labelled with its asset name.
						outputFormItems.addValue( possibleOutputForm.ensureRegistered(component.getController().getWindow(), false), possibleOutputForm.getName() );
					}
				}
			}
			
			@Override
			protected void doInEventDispatchThread() {
				// The listener is detached so that replacing the items does not trigger
				// showPreview; finally re-attaches it even if setItems throws.
				if( outputFormOptionListener != null ) {
					outputFormOption.removeChangeListener(outputFormOptionListener);
				}
				try {
					outputFormOption.setItems( outputFormItems );
				} finally {
					if( outputFormOptionListener != null ) {
						outputFormOption.addChangeListener(outputFormOptionListener);
					}
				}
				// The stored id is matched against the new options, and the first form with an
				// equal id is selected; no match leaves the selection as setItems left it.
				Long selectedOutputForm = component.getContext().getInstancePreferences().getAttrLong( ContentEditorPreviewComponent.SELECTED_OUTPUT_FORM_ID );
				if( selectedOutputForm != null ) {
					for( AssetRef outputForm : outputFormOption.getOptions() ) {
						if( outputForm.getId() == selectedOutputForm.longValue() ) {
							outputFormOption.setValue( outputForm );
							break;
						}
					}
				}
				// UI actions are updated so that toolbar state reflects the new forms, for example
				// isPreviewPossible.
				component.getContext().getUIActionController().updateUIActions();
				// A preview starts only when auto-refresh is on, the caller asked for one, a form
				// is selected, and the component really is a ContentEditorPreviewComponent, since
				// the parameter is typed more generally.
				if( isRefreshPreviewAutomatically() && showPreviewSynchron && outputFormOption.getValue() != null && component instanceof ContentEditorPreviewComponent ) {
					ContentEditorPreviewComponent contentEditorPreviewComponent = (ContentEditorPreviewComponent)component;
					contentEditorPreviewComponent.showPreview( false, null );
				}
			}
		};
		// Progress for the action is reported through the context's progress window.
		Progress progress = component.getContext().getProgressWindow().getProgressListener( action, true );
		ActionManager.execute( action, progress, component.getContext().getDefaultActionStateListener() );
	}
	
	public AssetRef getAssetRef() {
		return assetRef;
	}

	public void setAssetRef( AssetRef assetRef ) {
		this.assetRef = assetRef;		
	}
	
	public void setInputForm( AssetRef inputForm ) {
		this.inputForm = inputForm;
	}

	public ListItemOption<AssetRef> getOutputFormOption() {
		return outputFormOption;
	}

	public void setRefreshPreviewAutomatically( boolean refreshPreviewAutomatically ) {
		this.refreshPreviewAutomatically = refreshPreviewAutomatically;
	}
	
	public boolean isRefreshPreviewAutomatically() {
		return refreshPreviewAutomatically;
	}
	
}
