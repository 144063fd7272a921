/*
 * Stands in as the structure editor context when no content asset exists. It never reports itself
 * as disposed, reports -1 as the asset id and null as the asset reference, and ignores registered
 * cut, copy and paste actions and focus requests.
 */
package com.evtator.client.support.applet.structureeditor;

/**
 * The default implementation of the context for the structure editor panel,
 * without a content asset.
 */
public class DefaultStructureEditorContext implements StructureEditorContext {

  @Override
  public boolean isDisposed() {
    return false;
  }
  
  @Override
  public long getContentAssetId() {
    return -1;
  }

  @Override
  public String toString() {
    return "DefaultStructureEditorContext[#" + System.identityHashCode(this) + "]";
  }

  @Override
  public Object getAssetRef() {
    return null;
  }
  
  /**
   * Registered actions are discarded, so nothing outside the editor invokes them.
   */
  @Override
  public void registerCutAction(StructureEditPane.StructureEditorAction cutActionImpl) { }
  
  @Override
  public void registerCopyAction(StructureEditPane.StructureEditorAction copyActionImpl) { }
  
  @Override
  public void registerPasteAction(StructureEditPane.StructureEditorAction pasteActionImpl) { }
  
  @Override
  public void gainFocus() { }
}
