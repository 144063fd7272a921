/*
 * Builds a menu of script sub-actions for its layout window, listing the scripts that match the
 * current document and the number of selected boxes. Scripts are read from the cached
 * resource_asset table once per document and reloaded when the document or that table changes. The
 * selection-count filter and a locale-aware sort by name run on every rebuild. Choosing a script
 * checks it against the current document again and schedules it with the script as user parameter.
 * doAsync then runs it on the selected box uids and shows any non-null result in a text dialog.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.javaclient.layout.DocumentSelection;
import com.evtator.client.javaclient.layout.LayoutApplication;
import com.evtator.client.javaclient.layout.LayoutListener;
import com.evtator.client.javaclient.layout.LayoutQueryService;
import com.evtator.client.javaclient.layout.actions.LayoutScriptAction;
import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.javaclient.layout.docmodel.LayoutElementBox;
import com.evtator.client.javaclient.layout.events.DocClosingEvent;
import com.evtator.client.javaclient.layout.events.SelectionChangeEvent;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.uisupport.application.AbstractMenuUIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.resourceassets.ScriptResourceAsset;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

public class LayoutScriptsUIAction extends AbstractMenuUIAction {

	/**
	 * This is the id of the document the cached script list was loaded for; -1 forces a reload.
	 */
	private long currentDocumentAssetId = -1;
	private LayoutApplication layoutApplication;
	private LayoutListener layoutListener;
	/**
	 * The resource type used by both filters, set only for the two supported application ids.
	 */
	private String scriptAssetType;
	/**
	 * Cached scripts for currentDocumentAssetId, rebuilt in getSubActions.
	 */
	private List<ScriptResourceAsset> allResourceAssets = new ArrayList<>();
	/**
	 * Compares display names by the session locale when the menu entries are sorted.
	 */
	private final Collator collator = Collator.getInstance(appSession.getLocale());


	public LayoutScriptsUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml) {
		super(uiActionController, actionXml, menuItemXml);
	}

	@Override
	public void cachedTableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords) {
		// Any change to resource_asset records can add, remove or alter scripts, so the menu is
		// rebuilt.
		if ("resource_asset".equals(tableName)) {
			currentDocumentAssetId = -1;	// invalidate script list
			updateSubActions();
		}
	}

	@Override
	public final void initPhase2() {
		super.initPhase2();

		// Windows without LayoutQueryService keep layoutApplication null, which makes
		// getSubActions return an empty list.
		LayoutQueryService layoutQueryService = window.getService(LayoutQueryService.class);
		if (layoutQueryService == null) {
			return; // this is not a layout window
		}
		layoutApplication = layoutQueryService.getLayoutApplication();
		if (layoutApplication == null) {
			throw new RuntimeException("No layout application attached to window"); // shouldn't happen we found a LayoutQueryService
		}

		// get script asset type
		if (layoutApplication.getID() == "indesign") {
			scriptAssetType = ResourceAsset.ResourceType.SCRIPT_INDESIGN;
		} else if(layoutApplication.getID() == "incopy") {
			scriptAssetType = ResourceAsset.ResourceType.SCRIPT_INCOPY;
		} else {
			// Any other application id also clears layoutApplication, so no listener is added and
			// the menu stays empty.
			layoutApplication = null;
		}

		// add app listener if application type ok
		if (layoutApplication != null && layoutListener == null) {
			// Each layout event just rebuilds the sub-actions, so the entries follow online state,
			// the document and the selection.
			layoutListener = new LayoutListener() {
				@Override
				public void layoutOnlineStateChanged(boolean isOnline) {
					updateSubActions();
				}
				@Override
				public void layoutDocumentSelectionChanged(SelectionChangeEvent event) {
					updateSubActions();
				}
				@Override
				public void layoutDocumentClosing(DocClosingEvent event) {
					updateSubActions();
				}
				@Override
				public void layoutApplicationRestarted() {
					updateSubActions();
				}
				@Override
				public void layoutApplicationQuit() {
					updateSubActions();
				}
				@Override
				public void layoutApplicationActivationChanged(boolean isActivated) {
					updateSubActions();
				}
			};
			layoutApplication.addLayoutListener(layoutListener);
		}
		updateSubActions();
	}

	@Override
	public void dispose() {
		// Only a listener added in initPhase2 is removed; when none was added, nothing happens.
		if (layoutListener != null) {
			layoutApplication.removeLayoutListener(layoutListener);
		}
	}

	@Override
	protected List<Action> getSubActions() {
		if (layoutApplication == null) {
			allResourceAssets.clear();
			return Collections.emptyList();
		}

		// check of resource assets need an update (changed current document)
		AssetRef documentAssetRef = layoutApplication.getCurrentDocumentAssetRef();
		// With no open document the cache is cleared and the id reset, so the next document loads
		// fresh.
		if (documentAssetRef == null) {
			currentDocumentAssetId = -1;
			allResourceAssets.clear();
			return Collections.emptyList();
		}
		// For example, switching from document 12 to document 15 reloads the scripts for 15, while
		// selection changes within 15 reuse the cached list.
		if (documentAssetRef.getId() != currentDocumentAssetId) {
			currentDocumentAssetId = documentAssetRef.getId();

			// get all script assets for this document type
			FilteredCachedTables tables = appSession.getFilteredCachedTableGenerator(false, true);
			ResourceAsset.ResourceAssetFilter<ScriptResourceAsset> filter = ScriptResourceAsset.createFilter()
					.setType(scriptAssetType)
					.setTargetAsset(documentAssetRef.getAsset());
			allResourceAssets.clear();
			for (ScriptResourceAsset resourceAsset : filter.filter(tables.getRecords(ResourceAsset.class))) {
				allResourceAssets.add(resourceAsset);
			}
		}

		// check action enable state by asset selection and current document
		DocumentSelection selection = layoutApplication.getCurrentDocumentSelection();
		// With no selection the count is 0, so only scripts enabled for zero boxes are listed.
		LayoutElementBox[] selectedBoxes = selection != null ? selection.getSelectedBoxes() : new LayoutElementBox[0];
		List<Action> result	= new ArrayList<>();
		for (ScriptResourceAsset resourceAsset : allResourceAssets) {
			if (resourceAsset.isEnabledForSelection(selectedBoxes.length)) {
				result.add(new ScriptAction(resourceAsset));
			}
		}

		// sort actions by name
		Collections.sort(result, new Comparator<Action>() {
			@Override
			public int compare(Action action1, Action action2) {
				return collator.compare(getName(action1), getName(action2));
			}
			private String getName(Action action) {
				// Entries without a String name sort as an empty string.
				Object name = action.getValue(Action.NAME);
				return name instanceof String ? (String) name : "";
			}
		});

		return result;
	}

	private final class ScriptAction extends AbstractAction {

		private final ScriptResourceAsset resourceAsset;

		public ScriptAction(ScriptResourceAsset resourceAsset) {
			super(resourceAsset.getDisplayName(appSession.getLocale()));
			// The menu entry keeps a transient clone, separate from the cached record.
			this.resourceAsset = resourceAsset.cloneAndMakeTransient();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			AssetRef documentAssetRef = layoutApplication.getCurrentDocumentAssetRef();
			if (documentAssetRef == null) {
				return;
			}
			// The document may have changed since the menu was built, so the script is checked
			// against the current one and ignored if it does not fit.
			ResourceAsset.ResourceAssetFilter<ScriptResourceAsset> filter = ScriptResourceAsset.createFilter()
					.setType(scriptAssetType)
					.setTargetAsset(documentAssetRef.getAsset());
			if (!filter.acceptsT(resourceAsset)) {
				return; // script is not valid for current doc!
			}

			// The script travels as the user parameter, and doAsync reads it back from the action.
			LayoutScriptsUIAction.this.scheduleAsync(resourceAsset.getName(), resourceAsset);
		}
	}

	@Override
	public void doAsync(com.evtator.client.support.action.Action action) throws Throwable {
		// The cast relies on ScriptAction having passed a ScriptResourceAsset as the user
		// parameter.
		ScriptResourceAsset resourceAsset = (ScriptResourceAsset) action.getUserParam();

		DocumentSelection selection = layoutApplication.getCurrentDocumentSelection();
		if (selection == null) {
			return;
		}
		LayoutDocument document = selection.getDocument();
		if (document == null) {
			return;
		}
		LayoutElementBox[] selectedBoxes = selection.getSelectedBoxes();
		// The selection count is checked again because it may have changed between the click and
		// this run.
		if (!resourceAsset.isEnabledForSelection(selectedBoxes.length)) {
			return;
		}

		LayoutScriptAction scriptAction = new LayoutScriptAction(document, resourceAsset);
		// Boxes are passed to the script by uid, in selection order.
		List<String> boxUids = IterableFj.map(Arrays.asList(selectedBoxes), new FunctionalJava.F<LayoutElementBox, String>() {
			@Override
			public String f(LayoutElementBox box) {
				return box.getUid();
			}
		}).toList();
		scriptAction.setBoxUids(boxUids);

		action.executeNextEx(scriptAction);

		// The result is read after executeNextEx returns; a null result ends the run without a
		// dialog.
		String result = scriptAction.getResult();
		if (result != null) {

			// there is a non-null result, show it to the user
			action.getProgressListener().hide(); // hide progress window to have user gesture to dialog
			final String title = appSession.getLocalizedString("script-result-dialog-title", resourceAsset.getDisplayName());
			final String message = appSession.getLocalizedString("script-result-dialog-message", resourceAsset.getDisplayName());
			// invokeAndWait runs the dialog call on the Swing event thread and blocks this thread
			// until that call returns.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					DialogFactory.showTextareaDialog(window.getWindowComponent(), title, message, result, 40, 6, false);
				}
			});
		}
	}
}
