/*
 * Resizes a box or pagearea box by working on a clone of the component's document. execute checks
 * that the model is writable and holds the model lock around executeInternal. executeInternal
 * finds the component's counterpart in the clone and lets the manager apply the new bounds. It
 * then installs the clone as the model's document and marks it dirty, modified and uncommitted.
 */
package com.evtator.client.support.layouteditor.actions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.layouteditor.model.Document;
import com.evtator.client.support.layouteditor.model.DocumentComponent;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;

import java.awt.geom.Rectangle2D;

/**
 * Action to resize PageareaBox or Box.
 */
public class ResizeComponentAction extends LayoutEditorAction
{
    /**
     * The cloned document, set only during execution.
     */
    private Document document;
    private DocumentComponent component;
    private final Rectangle2D.Double newBounds;


    /**
     * Resize pagearea box or box
     * @param appSession application session
     * @param model layout editor model
     * @param component pagearea box or box
     * @param newBounds new bounds
     */
    public ResizeComponentAction(ApplicationSession appSession,
        LayoutEditorModel model, DocumentComponent component, Rectangle2D.Double newBounds)
    {
        super(appSession, model);
        this.component = component;
        this.newBounds = newBounds;
    }


    @Override public String getDescription()
    {
        return component.isBox() ? appSession.getLocalizedString("layout-editor-action-resize-box") :
            appSession.getLocalizedString("layout-editor-action-resize-pagearea");
    }

    @Override protected void execute() throws Exception
    {
        if (model.isReadonly())
            throw new IllegalStateException(getClass().getName() + " called on readonly model");

        model.lockModel(this, 60000);
        try
        {
            executeInternal();
        }
        finally
        {
            model.unlockModel(this, true);
        }
    }

    private void executeInternal() throws Exception
    {
        // component is replaced below by its counterpart in the clone, so the caller's object is
        // kept here for the state-bit reset in finally.
        DocumentComponent orgComponent = component;
        try
        {
            document = model.cloneDocument(component.getDocument());
            component = document.findComponent(component);
            // The component no longer exists in the cloned document, so the model is left
            // unchanged.
            if (component == null)
                return;

            // Only boxes and pagearea boxes are accepted; anything else aborts before the model is
            // touched.
            if (!component.isPageareaBox() && !component.isBox())
                throw new IllegalArgumentException("cannot resize component: " + component + " (wrong type)");

            // the real work happens here:
            manager.resizeComponent(component, newBounds);

            // The model receives the clone only after the resize succeeded, so an exception leaves
            // the previous document in place.
            model.setDocument(document);
            model.setDirty(true);
            model.setModified(true);
            model.setHasUncommittedChanges(true);
        }
        finally
        {
            // reset state bit 6 on the original component
            orgComponent.setStateBits(false, new Integer[] { 6 });
        }
    }
}
