package com.evtator.client.support.layouteditor;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.layouteditor.model.LayoutEditorPreferences;

/**
 * Interface for the use from outside of the layout editor
 */
public interface LayoutEditorService extends AppService
{
  /**
   * The model backing the current layout editor session.
   */
  LayoutEditorModel getModel();

  LayoutEditorPreferences getPreferences();


  /**
   * Returns the current document.
   */
  public Document getDocument();


  /**
   * Returns the asset reference of the current document.
   */
  public AssetRef getDocumentAssetRef();


  /**
   * Checks, if the model has uncommitted changes.
   */
  boolean hasUncommittedChanges();


  /**
   * Returns the controller of the layout editor.
   */
  LayoutEditorControllerInterf getController();


  /**
   * Returns an asset-ref to a checked-out text asset.
   */
  public AssetRef getCheckedoutTextAsset();



  /**
   * Listener for changes of the model.
   */
  interface ModelListener extends AppService
  {
    /**
     * Called when the model has changed.
     */
    public void modelChanged( boolean fullUpdate );
  }

  /**
   * Executes the given action in the layout editor user interface.
   */
  void executeAction( Action action );


  /**
   * Executes the given actions in sequence in the layout editor user interface.
   */
  void executeActionSequence( Iterable<? extends Action> actions );

}
