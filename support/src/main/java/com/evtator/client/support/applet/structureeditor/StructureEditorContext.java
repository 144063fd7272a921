/*
 * Callbacks through which the editor reaches its host: disposal state, the edited asset's id and
 * reference, registration of cut, copy and paste actions, and a focus request.
 */
package com.evtator.client.support.applet.structureeditor;

public interface StructureEditorContext {

	public boolean isDisposed();

	public long getContentAssetId();
	
	public Object getAssetRef();
	
	public void registerCutAction(StructureEditPane.StructureEditorAction cutAction);

	public void registerCopyAction(StructureEditPane.StructureEditorAction copyAction);

	public void registerPasteAction(StructureEditPane.StructureEditorAction pasteAction);
	
	public void gainFocus();
}
