/*
 * Saves the editor's current content back into the edited asset. The superclass is built with a
 * name taken from the window title, a delay read from the preferences and the editor component,
 * and performAutosave does the saving. It skips the save when the action has been disposed or the
 * asset is locked. Otherwise it converts the exported content to XML and stores it through a
 * StoreContentAction.
 */
package com.evtator.client.javaclient.incopyeditor;

import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.contenteditor.AbstractAutoSaveAction;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.LockedObjects;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.incopyeditor.IncopyEditorModel;
import com.evtator.client.support.misc.CXmlContentConversion;
import com.evtator.client.support.util.PreferencesUtil;
import com.evtator.support.xml.AXml;

/**
 * The Incopy-internal autosave into the original asset.
 */
public class AutoSaveAction extends AbstractAutoSaveAction {
    private IncopyEditorWindow window;

    public AutoSaveAction(IncopyEditorComponent component) {
        super(name(component), delayMS(), component.getEditorComponent());
        this.window = component.getWindow();
    }

    private static String name(IncopyEditorComponent component) {
        return "Auto save action for " + component.getWindow().getTitle();
    }
    
    private static int delayMS() {
        return PreferencesUtil.getAutoSaveDelayMs();
    }

    @Override
    protected void performAutosave() {
        // window is null only after dispose(), so a save requested after disposal just logs a
        // warning and returns.
        if (window == null) {
            logger.warning("performAutosave(): already disposed");
            return;
        }

        IncopyEditorModel model = window.getModel();

        LockedObjects lockManager = AbstractApplication.getInstance().getLockedObjects();

        // A locked asset is not overwritten. The save is dropped and only logged, not postponed.
        if (lockManager.isLocked(model.getAssetRef())) {
            logger.info("Can't save - asset currently locked: " + model.getAssetRef());
            return;
        }

        ElementTreeNode content = model.getContentForExport(false);

        AXml contentXml = CXmlContentConversion.createCXml(content);

        // Now we do the DB changes. No GUI interaction here:
        // We don't pass the component or the localizedStrings:
        AssetRef textAssetRef = model.getAssetRef().createTempAssetRef();

        // The store runs on a temporary copy of the model's asset ref together with the XML, and
        // is handed to ActionManager for execution.
        ActionManager.execute(new StoreContentAction(window, textAssetRef, contentXml));
    }

    @Override
    public void dispose() {
        // The window is cleared after super.dispose(), so any later performAutosave call takes the
        // early return at the null check.
        super.dispose();
        window = null;
    }
}
