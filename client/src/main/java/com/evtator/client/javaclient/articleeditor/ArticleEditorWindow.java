/*
 * Floating article editor window that takes part in the shared window edit actions.
 * findOpenInstance looks up an editable window already open for a root asset, which the local
 * checkout command uses to bring that window to the front instead of opening another. Save goes to
 * the window's ArticleEditorService together with the current keyboard focus owner, while cut,
 * copy and paste are passed to every structure editor context registered as a service of the
 * window. Duplicate, edit, new, open, delete and select all do nothing and report false.
 */
package com.evtator.client.javaclient.articleeditor;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.articleeditor.ArticleEditorService;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.DefaultProgressDialog;
import com.evtator.client.uisupport.application.FloatingDialogImpl;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.Map;

/**
 * Article Editor Window, which contains Window and Dockable Component specific behavior.
 *
 */
@SuppressWarnings("serial")
public class ArticleEditorWindow extends AbstractWindow implements WindowEditActions
{
	/**
	 * Passed to the base class constructor, so every instance of this window shares the same key.
	 */
	public static final String WINDOW_KEY = "article-editor-window";
	
//-------------------------------------------------------------------------------------------------
// C'tor methods
//-------------------------------------------------------------------------------------------------

	public ArticleEditorWindow() {
		super(WINDOW_KEY);
	}

	/**
	 * A window matches when its service reports this asset's id as root and its component is not
	 * read-only, so read-only windows for the same asset are skipped; the first match is returned,
	 * or null if none.
	 */
	public static ArticleEditorWindow findOpenInstance(AssetRef assetRef) {
		long assetId = assetRef.getId();

		for (ArticleEditorWindow win : WindowRegistry.getWindows(ArticleEditorWindow.class)) {
			ArticleEditorService service = win.getService(ArticleEditorService.class);
			ArticleEditorComponent articleEditorComponent = win.getDockableComponentsController().getComponentByClass(ArticleEditorComponent.class);
			if (   service != null && service.getRootAssetId() == assetId
				&& !articleEditorComponent.isReadonly()) {
	
				return win;
			}
		}
		return null;
	}

	@Override
	protected WindowImpl createWindowComponent() {
		// The window is hosted in a floating dialog rather than a docked frame.
		return new FloatingDialogImpl(this);
	}

	@Override
	protected void init(Map<String, Object> properties)
	{
	}

	@Override
	protected void cancelByESC()
	{
	}

	@Override
	public Progress getProgressListener(Action action, boolean disableWindow) {
		// A progress dialog waits 5000 ms before deciding whether to pop up, so short actions show
		// none; other progress types are returned unchanged.
		Progress progress = super.getProgressListener (action, disableWindow);
		if (progress instanceof DefaultProgressDialog) {
			((DefaultProgressDialog)progress).setMillisToDecideToPopup(5000);
		}
		return progress;
	}

	@Override
	public void selectAll() {
	}

	@Override
	public boolean canSelectAll() {
		return false;
	}

	@Override
	public void doOpen() throws Exception {
	}

	@Override
	public boolean canOpen() {
		return false;
	}

	@Override
	public void doDelete() throws Exception {
	}

	@Override
	public boolean canDelete() {
		return false;
	}

	@Override
	public void doSave() throws Exception {
		ArticleEditorService service = getService(ArticleEditorService.class);
		// Without a service nothing is saved, even though canSave always reports true.
		if (service != null) {
			/*
			 * Get current focus context
			 */
			KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			Component focus = null;
			if (focusManager != null) {
				focus = focusManager.getFocusOwner();
			}

			service.save(focus);
		}
	}

	@Override
	public boolean canSave() {
		return true;
	}

	@Override
	public void doCut() {
		// Every structure editor context registered on the window gets the action, not only the
		// focused one; copy and paste below work the same way.
		for (ArticleEditorComponent.StructureEditorContextImpl context : getServices(ArticleEditorComponent.StructureEditorContextImpl.class)) {
			context.triggerCutActions();
		}
	}

	@Override
	public boolean canCut() {
		return true;
	}

	@Override
	public void doCopy() throws Exception {
		for (ArticleEditorComponent.StructureEditorContextImpl context : getServices(ArticleEditorComponent.StructureEditorContextImpl.class)) {
			context.triggerCopyActions();
		}
	}

	@Override
	public boolean canCopy() {
		return true;
	}

	@Override
	public void doDuplicate() throws Exception {
	}

	@Override
	public boolean canDuplicate() {
		return false;
	}

	@Override
	public void doEdit() throws Exception {
	}

	@Override
	public boolean canEdit() {
		return false;
	}

	@Override
	public void doNew() throws Exception {
	}

	@Override
	public boolean canNew() {
		return false;
	}

	@Override
	public void doPaste() {
		for (ArticleEditorComponent.StructureEditorContextImpl context : getServices(ArticleEditorComponent.StructureEditorContextImpl.class)) {
			context.triggerPasteActions();
		}
	}

	@Override
	public boolean canPaste() {
		return true;
	}
}
