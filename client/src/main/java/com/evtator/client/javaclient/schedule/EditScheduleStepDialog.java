package com.evtator.client.javaclient.schedule;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectUtil;
import com.evtator.support.xml.AXml;

/**
 * A dialog to edit schedule step using XMLEditor.
 * 
 */
public class EditScheduleStepDialog extends XmlEditorAppDialog2 {

    /** Type of dialog. */
    private static final String TYPE = "dialog-schedule-edit-item";

    /** Flag if view should be readonly. */
    private boolean isReadonly;
    
    /**
     * Constructor.
     * @param scheduleAsset ref of schedule asset.
     * @param scheduleStepXmls schedule step XMLs to edit.
     * @param ownerComponent owner ScheduleComponent.
     * @param dialogType type of dialog.
     */
    private EditScheduleStepDialog(AssetRef scheduleAsset, AXml[] scheduleStepXmls, ScheduleComponent ownerComponent, String dialogType) {
        // The description is built in a static helper because the super call must come first, so
        // no instance field can be set before it.
        super(
            getDialogDescription(scheduleAsset, scheduleStepXmls, ownerComponent, dialogType),
            ownerComponent.getController().getWindowComponent());
        // Read once at construction; configureXmlEditor uses this value, so later changes to the
        // component's read-only state do not reach an open dialog.
        isReadonly = ownerComponent.isReadOnly();
    }

    /**
     * The table generators are filtered to the schedule asset's own domain, so lookups in the
     * editor offer only values valid for that asset.
     */
    private static XMLDialogDescription getDialogDescription(AssetRef scheduleAsset, AXml[] contents,
            ScheduleComponent ownerComponent, String dialogType)
    {
        XMLDialogDescription desc = new XMLDialogDescription();
        desc.type = dialogType;
        desc.content = contents;
        // Modal, so showDialog blocks until the user closes the dialog and the result can be read
        // right after.
        desc.isModal = true;
        desc.owner = ownerComponent.getController().getWindowComponent();
        desc.title = ApplicationSession.getSession().getLocalizedString("schedule-title-edit-step");
        DomainAccess domains = scheduleAsset.getAsset().getDomainAccess();

        ApplicationSession appSession = ApplicationSession.getSession();
        desc.cachedTableGenerator = appSession.getCachedTableGenerator();
        desc.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(new DomainAccess[] { domains }, true, false);
        return desc;
    }

    @Override
    protected void configureXmlEditor(XMLEditor xmlEditor) {
        xmlEditor.setReadonly(isReadonly);
    }

    /**
     * Shows the dialog.
     * @param scheduleAsset ref of schedule asset.
     * @param scheduleStepXmls schedule step XMLs to edit.
     * @param ownerComponent owner ScheduleComponent.
     * @return TRUE on OK.
     * @throws XMLEditorException on error.
     */
    public static boolean showDialog(AssetRef scheduleAsset, AXml[] scheduleStepXmls, ScheduleComponent ownerComponent) throws XMLEditorException {
        EditScheduleStepDialog dg = new EditScheduleStepDialog(scheduleAsset, scheduleStepXmls, ownerComponent, TYPE);
        dg.initWindow();
        dg.showWindow();
        // Runs after the modal dialog returns, whether the user confirmed or cancelled, rebuilding
        // the object cache of the schedule asset from its current state.
        DataObjectUtil.createDataObjectsRec((DataObject)scheduleAsset.getAsset(), true);
        return dg.getBooleanResult();
    }

}
