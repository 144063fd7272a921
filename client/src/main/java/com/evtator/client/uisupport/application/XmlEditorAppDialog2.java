/*
 * Shows an XML editor inside a dialog window and reports whether the user confirmed it. A dialog
 * is built either by reflection through createDialog or directly, and initWindow is called before
 * showWindow on both paths. The embedded XmlEditorWindowPanel sends its OK and Cancel actions to
 * onSubmit and onCancel. Those either close the window with a result or hand the decision to an
 * optional close handler, and the closeHandlerCalled flag lets that handler call back in to
 * actually close.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.DialogDefinitionItem;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.support.util.TypeConversion;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.logging.Level;

/**
 * Application Dialog using the Xml editor component.
 */
@SuppressWarnings("serial")
public class XmlEditorAppDialog2 extends AbstractWindow {

    /**
     * Shared with the embedded panel, which reads it and may fill editorDef and key. The
     * constructor fills its owner when that is unset.
     */
    protected final XMLDialogDescription dialogDesc;

    protected XmlEditorWindowPanel xmlEditorComponent;

    public XMLEditor getXmlEditor() {
        return xmlEditorComponent.xmlEditor;
    }

    private final Window owner;

    @Override
    protected WindowImpl createWindowComponent() {
        return DialogImpl.create(this, owner);
    }

    /**
     * The dialog class must have a public (XMLDialogDescription, Window) constructor, which
     * receives dialogDesc.owner as the owner. Runtime exceptions are rethrown unchanged. Checked
     * ones, such as a missing constructor or an exception thrown inside the constructor, are
     * wrapped in IllegalStateException.
     */
    public static <T extends XmlEditorAppDialog2> T createDialog(Class<T> dialogClass, XMLDialogDescription dialogDesc) {
        try {
            Constructor<T> constr = dialogClass.getConstructor(XMLDialogDescription.class, Window.class);
            T dialog = constr.newInstance(dialogDesc, dialogDesc.owner);
            dialog.initWindow();
            return dialog;
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                throw new IllegalStateException(e);
            }
        }
    }

    public static boolean showDialog(Class<? extends XmlEditorAppDialog2> dialogClass, XMLDialogDescription dialogDesc) {
        XmlEditorAppDialog2 dialog = createDialog(dialogClass, dialogDesc);
        // For a modal dialog this returns once the window closes, so the result read next is
        // final. onSubmit stores true and onCancel stores null, and toBoolean is given false as
        // the fallback.
        dialog.showWindow();
        return TypeConversion.toBoolean(dialog.getResult(), false);
    }

    public static boolean showDialog(XMLDialogDescription dialogDesc) {
        XmlEditorAppDialog2 dialog;
        if (dialogDesc.owner instanceof java.awt.Frame || dialogDesc.owner == null) {
            dialog = new XmlEditorAppDialog2(dialogDesc, dialogDesc.owner);
        } else {
            dialog = new XmlEditorAppDialog2(dialogDesc, dialogDesc.owner);
        }
        dialog.initWindow();
        dialog.showWindow();
        return TypeConversion.toBoolean(dialog.getResult(), false);
    }

    private AbstractWindow.DialogCloseHandler closeHandler;

    /**
     * If the description has no owner, the given owner is written back into it, so later code
     * reading dialogDesc.owner sees the same window. A null owner is still accepted but logged
     * with a stack trace to show where the dialog was created.
     */
    public XmlEditorAppDialog2(XMLDialogDescription dialogDesc, Window owner) {
        super(dialogDesc.type);
        this.dialogDesc = dialogDesc;
        this.owner = owner;
        if (dialogDesc.owner == null)
            dialogDesc.owner = owner;
        if (owner == null) {
            logger.log(Level.WARNING, "no owner defined for dialog \"" + dialogDesc.type + "\"", new Exception());
        }
    }

    public void setDialogCloseHandler(AbstractWindow.DialogCloseHandler handler) {
        closeHandler = handler;
    }

    public AbstractWindow.DialogCloseHandler getDialogCloseHandler() {
        return closeHandler;
    }

    protected void init(Map<String, Object> props) {
        setModal(dialogDesc.isModal);

        // The panel's constructor already calls configureXmlEditor before this assignment
        // completes. An override of configureXmlEditor therefore must not read xmlEditorComponent,
        // which is still null at that point.
        xmlEditorComponent = new XmlEditorWindowPanel(dialogDesc, this) {

            @Override
            protected void submit() {
                onSubmit();
            }

            @Override
            protected void cancel() {
                onCancel();
            }

            @Override
            protected void configureXmlEditor(XMLEditor editor) {
                XmlEditorAppDialog2.this.configureXmlEditor(editor);
            }

        };
        getMainPane().add(xmlEditorComponent, BorderLayout.CENTER);

        // The title comes from the description first, then from any title already set on the
        // window, then from the matching dialog definition item, and may stay null.
        String title = dialogDesc.title;
        if (title == null) {
            title = getTitle();
            if (title == null) {
                DialogDefinitionItem dialogItem = ApplicationSession.getDialogItem(dialogDesc.type, dialogDesc.editorDef);
                if (dialogItem != null) {
                    title = dialogItem.getWindowTitle();
                }
            }
        }
        setTitle(title);

        // This is a one-shot listener: on the first open it moves focus into the editor and then
        // removes itself, so later re-openings keep their focus.
        windowImpl.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                xmlEditorComponent.xmlEditor.transferFocusToFirstFocusableComponent();
                windowImpl.removeWindowListener(this);
            }
        });
    }

    private boolean closeHandlerCalled;

    /**
     * With a handler set, the first call goes to handler.onOk. If the handler calls onSubmit or
     * onCancel again during onOk, the flag is true and the window closes directly. For example,
     * handler onOk calls onSubmit, which sets the result to true and closes. The finally block
     * resets the flag even when the handler throws.
     */
    protected void onSubmit() {
        if (closeHandler == null || closeHandlerCalled) {
            result.setObject(true);
            close();
        } else {
            closeHandlerCalled = true;
            try {
                closeHandler.onOk(this);
            } finally {
                closeHandlerCalled = false;
            }
        }
    }

    /**
     * This mirrors onSubmit but stores null, which showDialog turns into false.
     */
    protected void onCancel() {
        if (closeHandler == null || closeHandlerCalled) {
            result.setObject(null);
            close();
        } else {
            closeHandlerCalled = true;
            try {
                closeHandler.onCancel(this);
            } finally {
                closeHandlerCalled = false;
            }
        }
    }

    /**
     * This goes through the close handler the same way as the Cancel button, but skips the panel's
     * doAction, so the panel's own result is not set to FALSE.
     */
    public void cancel() {
        onCancel();
    }

    /**
     * Overwrite to configure the created XMLEditor.
     * @param editor
     */
    protected void configureXmlEditor(XMLEditor editor) {
    }

    /**
     * Returns null before init has created the panel.
     */
    protected XMLEditor getXMLEditor() {
        if (xmlEditorComponent == null) {
            return null;
        } else {
            return xmlEditorComponent.getXmlEditor();
        }
    }

    @Override
    protected void cleanupOnClose() {
        // Relies on init having created the panel.
        xmlEditorComponent.cleanupOnClose();
    }

}
