/*
 * Standalone frame window hosting the content editor, keyed by a window key that defaults to KEY.
 * On init it registers a fresh SaveContentAndUpdateAssetService and ContentEditorWindowService for
 * the window. It also carries an optional owner that is told when the window closes, and a
 * read-only flag reported through isReadOnly.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.javaclient.incopyeditor.IncopyEditorOwner;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.awt.event.ActionEvent;
import java.util.Map;

/**
 * The standalone content editor window
 *
 */
public final class ContentEditorWindow extends AbstractWindow {
	public static final String KEY = "content-editor-window";
	public static final String KEY_NO_PREVIEW = "content-editor-window-no-preview";
	
	/**
	 * Marker type for messages about this window; AssetPlacementFocused is one such message and
	 * carries the asset it refers to.
	 */
	public static interface ContentEditorWindowMessage {};
	
	public static class AssetPlacementFocused implements ContentEditorWindowMessage {
		public final AssetRef assetRef;
		
		public AssetPlacementFocused(AssetRef assetRef) {
			this.assetRef = assetRef;
		}
	}
	
	private final IncopyEditorOwner ownerOpt;
	private final boolean readOnly;

	public ContentEditorWindow(IncopyEditorOwner ownerOpt, String windowKeyOpt, boolean readOnly) {
		// A null window key falls back to KEY.
		super(MiscUtil.dflt(windowKeyOpt, KEY));
		this.ownerOpt = ownerOpt;
		this.readOnly = readOnly;
	}

	@Override
	protected WindowImpl createWindowComponent() {
		return new FrameImpl( this );
	}

	@Override
	protected void init(Map<String, Object> properties) {
		registerService(SaveContentAndUpdateAssetService.class, new SaveContentAndUpdateAssetService());
		registerService(ContentEditorWindowService.class, new ContentEditorWindowService());
	}

	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * @return owner or null, if there's none
	 */
	public IncopyEditorOwner getOwner() {
		return ownerOpt;
	}
	
	/**Notifies the owner, if any, that the window was closed.*/
	public void handleWindowClosed(AssetRef assetRef, boolean cancelled ) {
		// With no owner nothing happens; otherwise the app window, asset and cancel flag are
		// passed on unchanged.
		if( ownerOpt != null ) {
			ownerOpt.incopyEditorClosed( getAppWindow(), assetRef, cancelled );
		}
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}
	
	@Override
	protected String debugWindow() {
		// Debug output is the pretty XML of the editing component's temp asset ref, or a fixed
		// text when there is none.
		ContentEditorComponent c = getDockableComponentsController().getComponentByClass(ContentEditorComponent.class);
		AssetRef tempAssetRefOpt = c.getEditingComponent().getTempAssetRefOpt();
		if (tempAssetRefOpt != null) return tempAssetRefOpt.xml().toStringPretty();
		return "No temp asset ref";
	}
}
