/*
 * Shows the dialogs an action asks for while it runs, and writes the user's answer back into the
 * action's data. Each dialog method first hides the action and then builds its dialog inside a
 * task passed to UIUtilities.invokeAndWait. A null or false outcome becomes
 * UserCancelledException, thrown before action.show(500), so the action is shown again only after
 * a confirmed dialog. Choices come back as an index into the array the data supplied and are
 * stored as selectedDialogOption. The asset-editing branch copies its edited slots back into the
 * data.
 */
package com.evtator.client.javaclient.util;

import com.evtator.client.javaclient.assetelements.AssetPlacementDialog;
import com.evtator.client.javaclient.assettemplates.SelectTemplateDialog;
import com.evtator.client.javaclient.dialogs.EditAssetDialog;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.ActionControllerUIBase;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Handle UI features of an action execution controller.
 */
public class ActionControllerUI extends ActionControllerUIBase {

	/**
	 * Shared instance handed out by getInstance; this class declares no instance fields of its
	 * own.
	 */
	private static final ActionControllerUI DEFAULT_INSTANCE = new ActionControllerUI();

	/**
	 * Returned as the base type, so callers depend only on ActionControllerUIBase.
	 */
	public static ActionControllerUIBase getInstance() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * Dispatches on the dialog kind. select_placement and select_asset store the chosen index
	 * under selectedDialogOption, and placement_info stores nothing. Any other kind falls through
	 * with no dialog shown and data left unchanged.
	 */
	@Override
	protected void handleSpecialDialog(ActionData data, ActionData.DialogKind dialogKind, final Action action) throws UserCancelledException {
		if (dialogKind == ActionData.DialogKind.select_placement) {
            int selectedIndex = showSelectPlacementDialog(action, data);
            data.setProperty("selectedDialogOption", selectedIndex);
		} else if (dialogKind == ActionData.DialogKind.placement_info) {
            showPlacementInfoDialog(action, data);
		} else if (dialogKind == ActionData.DialogKind.select_asset) {
            int selectedIndex = showSelectAssetDialog(action, data);
            data.setProperty("selectedDialogOption", selectedIndex);
		}
	}

	/**
	 * Hides the action, shows the placement chooser over the action's owner window, and returns
	 * the chosen placement's position in data.getPlacements(). For example, picking the third of
	 * three placements returns 2.
	 */
	private int showSelectPlacementDialog(final Action action, ActionData data) throws UserCancelledException {
		action.hide();
        // The list wraps the placements array and is kept, so the lookup at the end searches the
        // same elements the dialog offered. indexOf uses AssetPlacement.equals and gives -1 for an
        // element it cannot find.
        final List<AssetPlacement> itemList = Arrays.asList(data.getPlacements());
        final AssetPlacementDialog.Config config = new AssetPlacementDialog.Config();
        config.dialogKey = data.getPropertyString("dialogKey");
        config.tableKey = data.getPropertyString("tableKey");
        config.placements = itemList;
        config.dialogTitle = data.getPropertyString("dialogTitle");
        config.dialogCaption = data.getPropertyString("dialogMessage");
        config.owner = action.getOwnerWindowComponent();

        // invokeAndWait runs the task and blocks this thread until the task returns the dialog's
        // selection.
        AssetPlacement item = UIUtilities.invokeAndWait(new Task<AssetPlacement>() {

            public AssetPlacement run() throws Exception {
                return AssetPlacementDialog.showDialog(config);
            }
        });

        // A null selection means nothing was chosen and is treated as a cancel.
        if (item == null) {
            throw new UserCancelledException();
        }

        action.show(500);
        return itemList.indexOf(item);
	}

    /**
     * Works like placement selection, but offers data.getAssetRefs() to a SelectTemplateDialog
     * under the assets property. It returns the chosen ref's position in that array.
     */
    private int showSelectAssetDialog(final Action action, final ActionData data) throws UserCancelledException {
        action.hide();
        // Final, so the anonymous task and the later index lookup both use this one array.
        final AssetRef[] assetRefs = data.getAssetRefs();
        AssetRef selectedAsset = UIUtilities.invokeAndWait(new Task<AssetRef>() {
            public AssetRef run() throws Exception {
                String dialogKey = data.getPropertyString("dialogKey");
                String title = data.getPropertyString("dialogTitle");
                Map<String, Object> properties = Collections.singletonMap("assets", (Object)assetRefs);

                // The dialog is created, initialised and shown inside the task. Modality is set
                // before showWindow, and getResult is read once showWindow returns.
                SelectTemplateDialog dialog = new SelectTemplateDialog(dialogKey, title, action.getOwnerWindowComponent(), null);
                dialog.initWindow(properties);
                dialog.setModal(true);
                dialog.showWindow();
                return (AssetRef)dialog.getResult();
            }
        });
        if (selectedAsset == null) {
            throw new UserCancelledException();
        }

        action.show(500);
        // Example: with three refs and the second one chosen, this returns 1.
        return Arrays.asList(assetRefs).indexOf(selectedAsset);
    }

	/**
	 * Shows the placements through showInfoDialog. Only a true result counts as confirmation,
	 * false raises UserCancelledException, and nothing is written back to data.
	 */
	private void showPlacementInfoDialog(final Action action, ActionData data) throws UserCancelledException {
		action.hide();
        final List<AssetPlacement> itemList = Arrays.asList(data.getPlacements());
        final AssetPlacementDialog.Config config = new AssetPlacementDialog.Config();
        config.dialogKey = data.getPropertyString("dialogKey");
        config.tableKey = data.getPropertyString("tableKey");
        config.placements = itemList;
        config.dialogTitle = data.getPropertyString("dialogTitle");
        config.dialogCaption = data.getPropertyString("dialogMessage");
        config.owner = action.getOwnerWindowComponent();

        // The Boolean from the task is unboxed into a primitive here, so a null result would throw
        // NullPointerException at this assignment.
        boolean result = UIUtilities.invokeAndWait(new Task<Boolean>() {

            public Boolean run() throws Exception {
                return AssetPlacementDialog.showInfoDialog(config);
            }
        });

        if (!result) {
            throw new UserCancelledException();
        }
        action.show(500);
	}

	/**
	 * Picks one of two editors. When the data carries content XML, XmlEditorAppDialog2 shows it.
	 * Otherwise EditAssetDialog edits the data's asset refs. Any XMLEditorException is rethrown
	 * unchecked as RuntimeException.
	 */
	@Override
	protected void showXMLEditorDialog(final Action action, final ActionData data) throws UserCancelledException {
        try {

            action.hide();

            final AXml[] contentXml = data.getContentXml();
            if (contentXml != null) {
                final XMLDialogDescription dialogDesc = new XMLDialogDescription();
                dialogDesc.content = contentXml;
                dialogDesc.isModal = data.isModalDialog(true);
                dialogDesc.owner = action.getOwnerWindowComponent();
                dialogDesc.readonly = data.getPropertyBoolean("dialogReadonly", false);
                dialogDesc.type = data.getDialogType();
                // Slots whose XML is null are left out of the description rather than stored as
                // null.
                for (String slot : data.getSlotNames()) {
                    AXml[] slotData = data.getSlotXml(slot);
                    if (slotData != null) {
                        dialogDesc.slots.put(slot, slotData);
                    }
                }
                boolean ok = UIUtilities.invokeAndWait(new Task<Boolean>() {
                    public Boolean run() throws Exception {
                        return XmlEditorAppDialog2.showDialog(dialogDesc);
                    }
                });
                if (!ok) {
                    throw new UserCancelledException();
                }
            } else {
                String dialogType = data.getPropertyString("dialogType");
                final String dialogTitle = data.getPropertyString("dialogTitle");

                boolean readonly = data.getPropertyBoolean("dialogReadonly", false);
                // Validation is off for read-only dialogs, whatever dialogValidating says. For
                // example, dialogReadonly=true with dialogValidating=true gives false.
                final boolean validating = !readonly && data.getPropertyBoolean("dialogValidating", false);

                AssetRef[] assetRefs = data.getAssetRefs();
                // For read-only editing, each ref is replaced by the one createTempAssetRef
                // returns, so the dialog never receives the original refs. An empty array stays
                // empty.
                if (readonly) {
                    AssetRef[] tmp = new AssetRef[assetRefs.length];
                    for (int i = 0; i < assetRefs.length; i++) {
                        tmp[i] = assetRefs[i].createTempAssetRef();
                    }
                    assetRefs = tmp;
                }
                // assetRefs may be reassigned above, so the anonymous task cannot capture it. This
                // final local holds whichever array was chosen.
                final AssetRef[] dialogAssetRefs = assetRefs;

                final String permissionKey = data.getPermissionKey();

                final XMLDialogDescription dialogDesc = new XMLDialogDescription();
                dialogDesc.type = dialogType;
                dialogDesc.isModal = data.isModalDialog(false);
                dialogDesc.title = dialogTitle;
                dialogDesc.permissionKey = permissionKey;
                dialogDesc.owner = action.getOwnerWindowComponent();
                dialogDesc.validating = validating;
                for (String slot : data.getSlotNames()) {
                    AXml[] slotData = data.getSlotXml(slot);
                    if (slotData != null) {
                        dialogDesc.slots.put(slot, slotData);
                    }
                }

                // Only creation and display run inside invokeAndWait. The task returns the shown
                // window straight away instead of its result.
                AbstractWindow dialog = UIUtilities.invokeAndWait(new Task<AbstractWindow>() {
                    public AbstractWindow run() throws Exception {
                        EditAssetDialog dialog = new EditAssetDialog(dialogAssetRefs, dialogDesc);
                        dialog.initWindow();
                        dialog.showWindow();
                        return dialog;
                    }
                });

                // Waiting happens here, outside invokeAndWait. The result is converted with false
                // as the fallback, and anything that does not convert to true counts as a cancel.
                boolean ok = TypeConversion.toBoolean(dialog.waitForResult(), false);
                if (!ok) {
                    throw new UserCancelledException();
                }

                // The cast holds because the task above always creates an EditAssetDialog. Each
                // edited slot is then written back into data under its key.
                Map<String, AXml[]> xmlEditorSlots = ((EditAssetDialog) dialog).getXmlEditorSlots();
                for (String key : xmlEditorSlots.keySet()) {
                    data.setSlotXml(key, xmlEditorSlots.get(key));
                }
            }

            action.show(500);
        } catch (XMLEditorException e) {
            throw new RuntimeException(e);
        }
	}

}
