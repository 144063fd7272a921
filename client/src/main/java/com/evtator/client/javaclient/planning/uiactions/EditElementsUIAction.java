/*
 * Edits the selected planning elements in an XML editor dialog and updates the affected assets
 * only if something actually changed. For each selected tile, the asset is fetched from the
 * planning model's asset ref map by id and deep-cloned once per asset id. The matching element in
 * the clone has its version raised and is collected. Before the dialog opens, snapshots of the
 * elements are taken. After OK, each element's XML text is compared with its snapshot: a
 * difference leads to setGeometryUpdateFlag and updateAssets, while cancel or no difference calls
 * restoreAssetTree. editElements is public and also handles adding new elements, where it returns
 * the requested count through an AtomicReference.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

public class EditElementsUIAction extends PlanningUIAction {

	public EditElementsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
		super(appSession, window, actionXml);
	}

	@Override
	public boolean calculateEnabledState() {
		PlanningModel planningModel = planningModelRef.getService();
		return appSession.isOnline() && planningModel != null && !planningModel.isReadOnlyPlanning()
			&& planningModel.hasPermissionPlanningElement() && planningModel.isTargetPlanning()
			&& !planningModel.isUpdateInProgess() && tileSelection.size() > 0;
	}

	@Override
	public void planningUIActionPerformed(ActionEvent e, ActionStateListener stateListener) throws Exception {
		logger.finer(getClass().getName() + ".uiActionPerformed:" + e);

		final PlanningModel planningModel = planningModelRef.getService();
		if (planningModel == null) {
			return;
		}

		Tile[] selection = tileSelection.getTiles();
		if (selection == null || selection.length == 0) {
			return;
		} // nothing selected

		Map<Long, AssetRef> assetMap = new HashMap<Long, AssetRef>();

		// find selected elements
		List<AssetElement> elements = new ArrayList<AssetElement>();
		for (int ii = 0; ii < selection.length; ii++) {
			if (selection[ii].getElement() != null) {
				Asset asset = selection[ii].getAsset();

				// The tile's asset is replaced with the planning model's copy for the same id
				// before cloning, so the edit starts from the model's state.
				asset = planningModel.getAssetRefTreeMap().get(asset.getId()).getAsset();
				AssetRef assetRef = assetMap.get(asset.getIdO());
				if (assetRef == null) {
					assetRef = new AssetRef(asset.cloneDeep());
					assetMap.put(asset.getIdO(), assetRef);
				}

				AssetElement element = assetRef.getAsset().struct().getAssetElementByIndex(
					selection[ii].getElement().getType(), selection[ii].getElement().getIdx());

				// Several tiles can point at the same element of one clone. The contains check
				// keeps that element once, so its version is raised only once.
				if (!elements.contains(element)) {
					element.increaseVersion();
					elements.add(element);
				}
			}
		}

		// The snapshots are taken after the version bump, so the bump alone never counts as a
		// change.
		List<AssetElement> elementsBeforeEdit = new ArrayList<AssetElement>();
		for (AssetElement element : elements) {
			elementsBeforeEdit.add(element.cloneDeep());
		}

		boolean isOk = editElements(elements, null, false, null, null);
		boolean foundChanges = true;
		// The comparison is done position by position on the XML text. For example, with two
		// elements where only the second one's text differs, foundChanges is true. If both texts
		// are identical, it is false and the tree is restored. When OK was not chosen,
		// foundChanges stays true, but isOk is false, so the else branch still runs.
		if (isOk && elements.size() == elementsBeforeEdit.size()) {
			foundChanges = IntStream.range(0, elements.size())
				.anyMatch(pos -> !elements.get(pos).xml().toString(null, true).equals(elementsBeforeEdit.get(pos).xml()
					.toString(null, true)));
		}

		if (isOk && foundChanges) {
			planningModel.setGeometryUpdateFlag(elements);
			updateAssets(assetMap.values(), stateListener);
		}
		else {
			// This runs both on cancel and on an OK that changed nothing.
			planningModel.restoreAssetTree();
		}
	}

	/**
	 * The dialog type defaults to the add or the edit dialog when dialogType is null. The table
	 * filter is built from the distinct domain accesses of all the elements' assets. The method
	 * returns false unless the dialog result reads as true. When adding, elementCountResult must
	 * be non-null, because it receives the count from the editor's temp slot.
	 */
	public boolean editElements(List<AssetElement> elements, String dialogType, boolean isAddNewElements, String windowTitle,
		AtomicReference<Integer> elementCountResult) throws XMLEditorException {
		AXml[] elXml = new AXml[elements.size()];
		Set<DomainAccess> domainAccesses = new HashSet<DomainAccess>();
		for (int ii = 0; ii < elements.size(); ii++) {
			AssetElement assetElement = elements.get(ii);
			elXml[ii] = assetElement.xml();
			domainAccesses.add(assetElement.getAssetDTO().getDomainAccess());
		}

		XMLDialogDescription desc = new XMLDialogDescription();
		if (dialogType == null) {
			desc.type = isAddNewElements ? "dialog-planning-add-asset-elements" : "dialog-planning-edit-asset-element";
		}
		else {
			desc.type = dialogType;
		}
		desc.title = windowTitle;
		desc.content = elXml;
		desc.cachedTableGenerator = appSession.getCachedTableGenerator();
		desc.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(
			domainAccesses.toArray(new DomainAccess[domainAccesses.size()]), true, false);
		desc.isModal = true;
		desc.owner = window.getWindowComponent();
		XmlEditorAppDialog2 dialog = XmlEditorAppDialog2.createDialog(XmlEditorAppDialog2.class, desc);
		dialog.showWindow();
		// false is the fallback value, so a result that gives no boolean counts as cancelled.
		boolean ok = TypeConversion.toBoolean(dialog.getResult(), false);

		if (!ok) {
			return false;
		}

		if (isAddNewElements) {
			// The add dialog must leave the element count on the first XML of the "temp" slot. A
			// missing slot, or a count of zero or less, throws IllegalStateException instead of
			// returning.
			AXml[] tempSlot = dialog.getXmlEditor().getSlot("temp");
			if (tempSlot == null || tempSlot.length == 0) {
				throw new IllegalStateException("Temp slot not found");
			}

			// For example, number-of-elements="3" stores 3, while a missing attribute reads as 0
			// and leads to the exception below.
			int elementCount = tempSlot[0].getAttrInt("number-of-elements", 0);

			if (elementCount <= 0) {
				throw new IllegalStateException("Number of elements not set: " + elementCount);
			}

			elementCountResult.set(elementCount);
		}

		return true;
	}

	@Override
	protected boolean performReload() {
		return false;
	}

}
