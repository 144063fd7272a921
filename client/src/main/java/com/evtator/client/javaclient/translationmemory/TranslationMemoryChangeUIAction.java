package com.evtator.client.javaclient.translationmemory;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.EnumMap;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** UIAction for changing translation memory entries */
public class TranslationMemoryChangeUIAction extends UIAction implements ListSelectionListener {

    /** The dockable component of the translation memory window */
    protected TranslationMemoryComponent windowDockableComp;

    /** A list of currently selected elements. */
    protected Object[] selected;

    /** Mapping of translation memory target to edit dialog name */
    protected static final EnumMap<TranslationMemoryUtil.Target, String> editDialogNamesMap = new EnumMap<TranslationMemoryUtil.Target, String>(TranslationMemoryUtil.Target.class);
    /**
     * Fills the target to dialog name map once, when the class loads, for both targets.
     */
    static
    {
       editDialogNamesMap.put(TranslationMemoryUtil.Target.TRANSLATION, "dialog-edit-translationmemory-entry");
       editDialogNamesMap.put(TranslationMemoryUtil.Target.TERMINOLOGY, "dialog-edit-terminologymemory-entry");
    }

    /** Initializes the UIAction */
    public TranslationMemoryChangeUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    /**
     * Left empty here; subclasses supply the actual change behaviour.
     */
    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        // Subclass should implement UI action
    }

    /** Adds this action as ListSelectionListener to the translation memory table */
    @Override
    public void initPhase2() {
        super.initPhase2();

        // The table listener is only registered inside a translation memory window. In other
        // windows windowDockableComp stays null and valueChanged is never called.
        if (getAbstractWindow() instanceof TranslationMemoryWindow) {
            windowDockableComp = (TranslationMemoryComponent) getAbstractWindow()
                    .getDockableComponentsController()
                    .getComponentByKey(TranslationMemoryComponent.COMPONENT_KEY);
            windowDockableComp.getTable().getSelectionModel().addListSelectionListener(this);
        }
        // Sets the starting enabled state before any selection event has arrived.
        setEnabled(calculateEnabledState());
    }

    /** Must be called to release resources related to translation memory window */
    @Override
    public void dispose() {
        // Guards against a window other than the translation memory one, and against a component
        // whose table was already released.
        if(windowDockableComp != null && windowDockableComp.getTable() != null){
            windowDockableComp.getTable().getSelectionModel().removeListSelectionListener(this);
        }
        // Drops the selection so the action holds no references to table entries after disposal.
        selected = null;
        super.dispose();
    }

    /** implement ListSelectionListener */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Keeps the cached selection in step with the table before the enabled state is worked out
        // again.
        selected = windowDockableComp.getTable().getSelectedElements();
        setEnabled(calculateEnabledState());
    }

}
