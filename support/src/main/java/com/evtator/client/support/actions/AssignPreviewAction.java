/*
 * Lets the user take the preview from one of an asset's child assets and asks the server to assign
 * it to that asset. execute first collects the child relations and loads those children. It keeps
 * only the children that have a first-page preview and shows them, sorted by name, in a selection
 * dialog by pausing the action. It then sends the target asset id, the chosen source asset id and
 * that preview's element index as parameters of a synchronous server command. No child, or no
 * child with a preview, ends in a MessageException; cancelling the dialog or choosing nothing ends
 * in a UserCancelledException.
 */
package com.evtator.client.support.actions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.action.CancelerImpl;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetPermissionManager;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.asset.placement.AssetPlacementUtil;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.server.rmi.RMIRequest;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Assigns the preview of another asset to preview version of the asset.
 *
 */
public class AssignPreviewAction extends Action {

  /**
   * Server command template run as the last step of execute.
   */
  private static final String COMMAND = "asset.assign-preview";
  /**
   * Asset that receives the preview; the candidate sources are its child assets.
   */
  private final AssetRef assetRef;

  public AssignPreviewAction(ApplicationSession appSession, ActionData data) {
    super(appSession, data);

    AssetRef[] assetRefs = data.getAssetRefs();
    // Rejects any other selection count, e.g. two selected assets, before any work starts.
    Check.isTrue(assetRefs.length == 1, "AssignPreviewAction needs exactly one asset");
    this.assetRef = assetRefs[0];
  }

  public AssignPreviewAction(ApplicationSession appSession, AssetRef assetRef) {
    super(appSession);
    this.assetRef = assetRef;
  }

  @Override
  public String getDescription() {
    return appSession.getLocalizedString("assign-preview");
  }

  @Override
  protected void execute() throws UserCancelledException, Throwable {
    // collect CHILD_OF assets
    Set<AssetCacheKey> keys = new HashSet<AssetCacheKey>();
    // Keys go into a set, so a child reached through several relations is loaded only once.
    for (ChildAssetRel childRel : assetRef.struct().getChildAssetRelIter()) {
      keys.add(new AssetCacheKey(childRel.getChildAsset()));
    }
    if (keys.isEmpty()) {
      throw new MessageException("assign-preview-error-no-child-asset-found");
    }
    // load CHILD_OF assets and collect available previews
    AssetRef[] childAssetsArr = LoadAssetsAction.loadAssetsByKeys(this, keys);
    List<AssetPlacement> elements = new ArrayList<AssetPlacement>(childAssetsArr.length);
    for (AssetRef childAsset : childAssetsArr) {
      // Entries of the loaded array may be null and are skipped.
      if (childAsset != null) {
        StorageItem storage = AssetPermissionManager.getPreviewStorageOfFirstPage(childAsset.getAsset());
        if (storage != null) {
          // Each placement pairs the child with its first-page preview storage and that storage's
          // element, whose index is sent to the server later.
          elements.add(AssetPlacementUtil.createAssetPlacement(childAsset, storage.getElementEx(), storage));
        }
      }
    }
    if (elements.isEmpty()) {
      throw new MessageException("assign-preview-error-no-child-asset-found");
    }
    // Sorting by asset name fixes the order shown in the dialog; the chosen option index refers to
    // this sorted order.
    Collections.sort(elements, AssetPlacementUtil.createComparatorByAssetName());

    // choose which child asset belongs to the preview
    ActionData data = new ActionData();
    String title = getDescription();
    AssetPlacement[] placementsArr = elements.toArray(new AssetPlacement[elements.size()]);
    data.setSelectPlacementDialog("asset-placement-dialog", "table-asset-preview-dialog", title, null, placementsArr);
    // Suspends execution until the dialog hands back its result data.
    data = pauseAction(data);
    if (data.isCanceled()) {
      throw new UserCancelledException();
    }

    // get the selected asset-placement
    int selectedIndex = data.getSelectedOptionIndex();
    // A negative index means no option was chosen, which is treated the same as a cancel.
    if (selectedIndex < 0) {
      throw new UserCancelledException();
    }
    // The index is valid here because the dialog was given this exact array.
    AssetPlacement selectedPlacement = placementsArr[selectedIndex];

    // create rmi request
    AXml appendXml = AXml.createElement("append");
    AXml params = appendXml.create("params");
    // The destination is this asset; the source is the chosen child together with the index of its
    // preview element.
    params.setAttr("destination-asset-id", this.assetRef.getId());
    params.setAttr("source-asset-id", selectedPlacement.getAssetRef().getId());
    params.setAttr("source-element-index", selectedPlacement.getAssetElement().getIdx());

    RMIRequest request = new RMIRequest();
    request.setAppendData("", appendXml);

    // execute the server command
    appSession.executeSyncRmiCommand(COMMAND, request, new CancelerImpl(this));
  }
}
