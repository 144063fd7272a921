/*
 * Switches the selected planning tiles between automatic and manual placement relative to the
 * planning's root asset. The enabled check inspects each selected tile's placement relations and
 * sets isAutoPlacement to the mode the action would switch to, which also drives the menu text.
 * When triggered, it asks the user to confirm, copies the selected assets and schedules background
 * work. That work edits the copies, saves them in one asset transaction and then sends one server
 * event per asset. Afterwards the enabled state is updated again on the event dispatch thread.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetUtil;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AsyncUIAction;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ParentAssetElementRel;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SwitchAutoPlacementModeUIAction extends PlanningUIAction
{
  /**
   * Target mode of the next switch, not the current mode of the selection: true means the
   * selection would become automatic.
   */
  private boolean isAutoPlacement = true;
  
  /**
   * Create a new UIAction for planning.
   * 
   * @param appSession the application session
   * @param window the window that this action is used in
   * @param actionXml the xml with the action definition
   */
  public SwitchAutoPlacementModeUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
  {
    super(appSession, window, actionXml);
    // Sets the first label from the default target mode.
    putValue("Name", getText());
  }

  @Override
  public boolean calculateEnabledState()
  {
    // Keeps the target mode from before the check, because the internal check may flip it. The
    // action name is rewritten only when it changed.
    boolean mode = isAutoPlacement;
    boolean result = calculateEnabledStateInternal();
    if (mode != isAutoPlacement)
      putValue("Name", getText());
    return result;
  }

  private boolean calculateEnabledStateInternal()
  {
    PlanningModel planningModel = planningModelRef.getService();
    if (appSession.isOnline() && planningModel != null)
    {
      if (planningModel.isReadOnlyPlanning() || planningModel.isUpdateInProgess())
        return false;
      if (!planningModel.hasPermissionPlanningElement())
        return false;
      if (tileSelection.isMainSelectionMode())
        return false;
      AssetRef rootAssetRef = planningModel.getRootAssetRef();
      if (rootAssetRef == null)
        return false;
      if (tileSelection.size() == 0)
        return false;
      
      int countManual = 0;
      int countAuto = 0;
      // Every tile must have a target element, a root element of the same type and at least one
      // parent relation to that root. A single failing tile disables the whole action.
      for (Tile tile : tileSelection.getTiles())
      {
        Asset asset = tile.getAsset();
        AssetElement element = asset.struct().getFirstInChildSequence(AssetTyping.AssetRelType.TARGET);

        if (element == null)
          return false;

        AssetElement rootElement = rootAssetRef.getAsset().struct().getRootAssetElement(element.getType());
        if (rootElement == null)
          return false;

        DataObjectIterable<ParentAssetElementRel> parentElemeRels = element.struct().getParentAssetElementRelIter(rootElement);
        if (!parentElemeRels.exists())
          return false;
        
        // Each relation is counted, so a tile with two relations adds two to the counts.
        for (ParentAssetElementRel parentElemRel : parentElemeRels)
        {
          if (parentElemRel.isAutoPlacement())
            countAuto++;
          else
            countManual++;
        }
      }
      // enabled only if the whole selection is in the same mode; the action switches to the other one
      if (countAuto == 0 && countManual > 0)
      {
        // All relations are manual, so the switch goes to automatic.
        isAutoPlacement = true;
        return true;
      }
      if (countAuto > 0 && countManual == 0)
      {
        // All relations are automatic, so the switch goes to manual.
        isAutoPlacement = false;
        return true;
      }
      // A mixed selection, for example 2 automatic and 1 manual, disables the action and keeps the
      // previous target mode.
      return false;
    }
    return false;
  }
  
  @Override
  public String getText() 
  {
    // The label comes from the text-auto attribute when switching to automatic and from
    // text-manual otherwise.
    String text = isAutoPlacement ? actionXml.get("@text-auto") : actionXml.get("@text-manual");
    return text;
  }
  
  /**
   * Snapshot passed to the background work, so that work does not read the selection or the
   * mutable target mode field after scheduling.
   */
  private static final class ActionParams
  {
    final public List<AssetRef> tempAssetRefs;
    public final boolean isAutoPlacement;
    
    ActionParams(List<AssetRef> tempAssetRefs, 
        boolean isAutoPlacement)
    {
      this.tempAssetRefs = tempAssetRefs;
      this.isAutoPlacement = isAutoPlacement;
    }
  }
  
  @Override
  public void planningUIActionPerformed(ActionEvent event, ActionStateListener stateListener) throws Exception
  {
    // Rerunning the check refreshes isAutoPlacement from the current selection, so the mode
    // captured below matches the label the user saw.
    if (!calculateEnabledState())
      return;
    
    // Forced execution skips the confirmation dialog.
    if (!isForce() && !showConfirmDialog())
      return;

    List<AssetRef> tempAssetRefs = new ArrayList<AssetRef>();
    for (Tile tile : tileSelection.getTiles())
    {
      // Deduplicates by asset id: three tiles where two show asset 7 give two copies. The
      // background work edits these deep clones rather than the tiles' own asset objects.
      if (AssetUtil.findById(tempAssetRefs, tile.getAsset().getId())==null)
        tempAssetRefs.add(new AssetRef(tile.getAsset().cloneDeep()));
    }
    scheduleAsync("SwitchAutoPlacementMode", getText(), new ActionParams(tempAssetRefs, isAutoPlacement), stateListener);
  }
  
  private boolean showConfirmDialog()
  {
    AXml prefsXml = PlanningUtil.getPlanningPreferences(appSession);
    boolean warnFixedPlacement = false;
    // The fixed-placement scan runs only when switching to manual and the preference, on by
    // default, is set.
    if (!isAutoPlacement && prefsXml.getBoolean("switch-auto-placement@show-fixed-placement-warning", true))
    {
      PlanningModel planningModel = planningModelRef.getService();
      AssetRef rootAssetRef = planningModel.getRootAssetRef();
      
      for (Tile tile : tileSelection.getTiles())
      {
        Asset asset = tile.getAsset();
        // Only relations with parent index 0 count. The break ends this tile's scan, but the
        // remaining tiles are still scanned after the flag is set.
        for (ParentAssetElementRel parentElemeRel : asset.struct().getParentAssetElementRelIter(rootAssetRef.getId(), 0, AssetTyping.AssetRelType.TARGET))
        {
          if (parentElemeRel.getParentIdx() == 0 && parentElemeRel.isFixedPlacement())
          {
            warnFixedPlacement = true;
            break;
          }
        }
      }
    }
    
    String title = appSession.getLocalizedString("switch-auto-placement-mode-confirm-title");
    String message;
    if (isAutoPlacement)
    {
      message = appSession.getLocalizedString("switch-auto-placement-mode-confirm-message-auto");
    }
    else
    {
      // When switching to manual, a different message is chosen if any selected asset had a fixed
      // placement at parent index 0.
      message = warnFixedPlacement ? appSession.getLocalizedString("switch-auto-placement-mode-confirm-message-manual-fixed") : appSession.getLocalizedString("switch-auto-placement-mode-confirm-message-manual");
    }
    return DialogFactory.showConfirmDialog(title, message, window.getWindowComponent());
  }

  @Override
  public void doAsync(Action action) throws Throwable
  {
    PlanningModel planningModel = planningModelRef.getService();
    // If no planning is available when the work runs, nothing is changed or sent.
    if (planningModel == null)
      return;
    ActionParams params = (ActionParams) action.getUserParam();
    AssetRef rootAssetRef = planningModel.getRootAssetRef();
    assert rootAssetRef != null;
    
    AXml prefsXml = PlanningUtil.getPlanningPreferences(appSession);
    // By default geometry locks are left alone and placement locks follow the switch.
    boolean changeGeometryLock = prefsXml.getBoolean("switch-auto-placement@change-geometry-lock", false); 
    boolean changePlacementLock = prefsXml.getBoolean("switch-auto-placement@change-placement-lock", true);

    // Switching to automatic locks the children, and switching to manual unlocks them.
    boolean locked = params.isAutoPlacement;
    for (AssetRef assetRef : params.tempAssetRefs)
    {
      Asset asset = assetRef.getAsset();
      for (ParentAssetElementRel parentElemeRel : asset.struct().getParentAssetElementRelIter(rootAssetRef.getId(), 0, AssetTyping.AssetRelType.TARGET))
      {
        // Only the parent index 0 relations to the root get the new placement mode.
        if (parentElemeRel.getParentIdx()==0)
          parentElemeRel.setIsAutoPlacement(params.isAutoPlacement);
      }
      if (changeGeometryLock || changePlacementLock)
      {
        for (AssetElement childElement : asset.struct().getTargetChildSequenceIter())
        {
          if (changeGeometryLock)
            childElement.setIsGeometryLocked(locked);
          if (changePlacementLock)
          {
            for (ParentAssetElementRel parentElemRel : childElement.struct().getParentAssetElementRelIter())
            {
              // Relations of child elements with parent index 0 keep their lock flag; only the
              // others change.
              if (parentElemRel.getParentIdx() != 0)
                parentElemRel.setIslocked(locked);
            }
          }
        }
      }
    }
    
    // All copies go into one transaction, which is handed to the running action through
    // executeNextEx.
    AssetTransaction transaction = new AssetTransaction(appSession);
    for (AssetRef assetRef : params.tempAssetRefs)
    {
      transaction.add(AssetApplicationManager.getInstance().getAssetApplication(assetRef.getAsset().getActualApplication()).createAssetAction(appSession, assetRef, 11));
    }
    action.executeNextEx(transaction);

    // Events are sent only after the transaction step returns; an exception from it propagates and
    // no events are sent.
    fireServerEvents(params.tempAssetRefs, rootAssetRef, params.isAutoPlacement);
  }
  
  /**
   * Builds one event element per asset, addressed to AutoPlacer with method
   * auto-placement-mode-changed. Each carries the asset id, its version, 0, the root id, and
   * "automatic" or "manual". All events are sent to the server in a single call.
   */
  private void fireServerEvents(Collection<AssetRef> assetRefs, AssetRef rootAssetRef, boolean isAutoPlacement) throws RMIClientCommandException
  {
    AXml appendXml = AXml.createElement("root");
    
    for (AssetRef assetRef : assetRefs)
    {
      AXml eventXml = AXml.createElement("event");
      eventXml.setAttr("target", "AutoPlacer");
      eventXml.setAttr("method", "auto-placement-mode-changed");
      eventXml.setAttr("param0", assetRef.getId());
      eventXml.setAttr("param1", assetRef.getVersion());
      eventXml.setAttr("param2", 0);
      eventXml.setAttr("param3", rootAssetRef.getId());
      eventXml.setAttr("param4", isAutoPlacement ? "automatic" : "manual");
      appendXml.appendChild(eventXml);
    }

    appSession.fireServerEvents(appendXml);
  }

  @Override
  public void doInEventDispatchThread(AsyncUIAction action, Action.ActionState state)
  {
    // Updates the enabled state once the background work has finished.
    updateEnabledState();
  }

}
