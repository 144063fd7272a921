package com.evtator.client.uisupport.dialogs;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.DialogImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.util.TypeConversion;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * A modal dialog showing table information.
 */
public class TableInfoAppDialog<E> extends AbstractWindow {

    private TableInfoDialog.TableInfoDialogImpl<E> impl;

    private final Window owner;
    private final String title;
    private final String message;
    private final SimpleTableModel<E> model;
    private final boolean addCancelButton;
    private final boolean addHorizontalScrollBar;

    private TableInfoAppDialog(String dialogKey, Window owner, String title, String message, SimpleTableModel<E> model,
            boolean addCancelButton, boolean addHorizontalScrollBar) {
        super(dialogKey);
        this.owner = owner;
        this.title = title;
        this.message = message;
        this.model = model;
        this.addCancelButton = addCancelButton;
        this.addHorizontalScrollBar = addHorizontalScrollBar;
    }

    @Override
    protected WindowImpl createWindowComponent() {
        DialogImpl dialog = DialogImpl.create(this, owner);
        // impl is only set here, when the window component is created; the methods below that use
        // impl depend on initWindow having run first.
        impl = new TableInfoDialog.TableInfoDialogImpl<>(dialog);
        return dialog;
    }

    @Override
    protected void init(Map<String, Object> properties) {
        setModal(true);
        JComponent mainPanel = impl.init(appSession, title, message, model, addCancelButton, addHorizontalScrollBar);
        getMainPane().add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Returns <code>true</code> if the dialog was canceled, <code>false</code> otherwise.
     *
     * @return A boolean value.
     */
    public boolean isCancel() {
        // Cancel means a false result, so isCancel is always the inverse of showDialog's return
        // value.
        return !impl.result;
    }

    @Override
    public synchronized Object getResult() {
        return impl.result;
    }

    /**
     * Returns the table used in this dialog.
     *
     * @return Table object.
     */
    public JTable getTable() {
        return impl.table;
    }

    /**
     * Returns the model used in this table.
     *
     * @return Model used in the table.
     */
    public AbstractTableModel getTableModel() {
        return (AbstractTableModel) impl.table.getModel();
    }

    /**
     * Create table info dialog.
     * @param <E> TableModel row entry type.
     * @param dialogKey key
     * @param appSession application session
     * @param parent parent window
     * @param title title
     * @param message message
     * @param model table model
     * @param addCancelButton show cancel button
     * @param addHorizontalScrollBar If set true, adds a horizontal scroll bar.
     * @return dialog
     */
    public static <E> TableInfoAppDialog<E> createDialog(String dialogKey, ApplicationSession appSession, Window parent,
            String title, String message, SimpleTableModel<E> model, boolean addCancelButton, boolean addHorizontalScrollBar) {

        // The window has to be built on the event dispatch thread; any other thread fails at once
        // instead of touching Swing off that thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("not in EDT");
        }

        TableInfoAppDialog<E> instance = new TableInfoAppDialog<E>(
                dialogKey, parent, title, message, model, addCancelButton, addHorizontalScrollBar);
        instance.initWindow();
        return instance;
    }

    /**
     * Displays the dialog and returns its result.
     *
     * @param dialog Dialog instance.
     * @return The dialog result, the opposite of {@link #isCancel()}.
     */
    public static <E> boolean showDialog(final TableInfoAppDialog<E> dialog) {
        if (SwingUtilities.isEventDispatchThread()) {
            return TableInfoAppDialog.showDialogInEDT(dialog);
        } else {
            // From another thread, the show is run on the event dispatch thread and this call
            // waits for its Boolean result.
            Boolean result = UIUtilities.invokeAndWait(new Task<Boolean>() {

                @Override
                public Boolean run() throws Exception {
                    return TableInfoAppDialog.showDialogInEDT(dialog);
                }
            });
            return result;
        }
    }

    private static <E> boolean showDialogInEDT(TableInfoAppDialog<E> dialog) {
        assert SwingUtilities.isEventDispatchThread(): "not in EDT";
        dialog.showWindow();
        // A result that is missing or not convertible counts as false, the same as a cancel.
        return TypeConversion.toBoolean(dialog.getResult(), false);
    }

}
