/*
 * Builds the dialog's contents in init from the window properties: a single-selection list of
 * AssetRefs, shown as name and ID, with OK and Cancel buttons. The list is filled from a passed
 * array or from the application's template cache. When the cache is not initialized, a one-shot
 * listener refills the list on the cache's first change, and a load is started unless one is
 * running. OK, a double click on a selected entry, and Cancel each store the outcome in result
 * before closing or handing off to the close handler.
 */
package com.evtator.client.javaclient.assettemplates;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.template.TemplateCache;
import com.evtator.client.support.template.TemplateCacheListener;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.DialogImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Dialog selecting one template asset: the assets given in the property "assets" (AssetRef[]),
 * or else the templates of the template cache. The result is the selected AssetRef, null if
 * cancelled. With a close handler, OK and cancel go to the handler, which closes the dialog.
 */
public class SelectTemplateDialog extends AbstractWindow {
    private final String title;
    private final Window owner;
    private final AbstractWindow.DialogCloseHandler closeHandler;
    private final DefaultListModel<AssetRef> listModel = new DefaultListModel<AssetRef>();
    private final JList<AssetRef> list = new JList<AssetRef>(listModel);

    public SelectTemplateDialog(String dialogKey, String title, Window owner, AbstractWindow.DialogCloseHandler closeHandler) {
        super(dialogKey);
        this.title = title;
        this.owner = owner;
        this.closeHandler = closeHandler;
    }

    /** Opens the (non modal) dialog on the templates of the template cache. */
    public static SelectTemplateDialog showDialog(Component owner, AppWindow appWindow, AbstractWindow.DialogCloseHandler closeHandler) {
        // Gives the dialog a Window owner: the component itself if it is one, else its window
        // ancestor, which is null when it is in no window.
        Window ownerWindow = owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
        SelectTemplateDialog dialog = new SelectTemplateDialog("select-template-dialog",
                appWindow.getSession().getLocalizedString("select-template"), ownerWindow, closeHandler);
        dialog.initWindow();
        dialog.showWindow();
        return dialog;
    }

    @Override
    protected WindowImpl createWindowComponent() {
        return DialogImpl.create(this, owner);
    }

    @Override
    protected void init(Map<String, Object> properties) {
        setTitle(title);
        // Properties may be null; an absent "assets" entry, or anything other than an AssetRef
        // array, falls back to the template cache.
        Object assets = properties != null ? properties.get("assets") : null;
        if (assets instanceof AssetRef[]) {
            for (AssetRef assetRef : (AssetRef[]) assets) {
                listModel.addElement(assetRef);
            }
        } else {
            final TemplateCache templateCache = JavaClientApplication.getInstance().getTemplateCache();
            if (!templateCache.isInitialized()) {
                // the cache loads in the background (started by getTemplateCache): fill the list when it is there
                templateCache.addListener(new TemplateCacheListener() {
                    @Override
                    public void templateCacheChanged() {
                        // Removed first, so the list is refilled once, on the first change only.
                        templateCache.removeListener(this);
                        // Cleared because the list may already hold entries added below from the
                        // cache before it finished loading.
                        listModel.clear();
                        for (AssetRef assetRef : templateCache.getTemplates()) {
                            listModel.addElement(assetRef);
                        }
                        // Preselects the first entry only if nothing is selected yet, so an
                        // earlier pick is not overridden.
                        if (!listModel.isEmpty() && list.getSelectedIndex() < 0) {
                            list.setSelectedIndex(0);
                        }
                    }
                });
                // Starts a load only when none is running, so a load in progress is not started
                // again.
                if (!templateCache.isLoading()) {
                    templateCache.load(false);
                }
            }
            // Adds what the cache holds now; for an uninitialized cache this may be partial or
            // empty until the listener refills it.
            for (AssetRef assetRef : templateCache.getTemplates()) {
                listModel.addElement(assetRef);
            }
        }
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
                AssetRef assetRef = (AssetRef) value;
                // Entries show the name followed by the ID, e.g. "Report (ID 42)".
                String text = assetRef.getAsset().getName() + " (ID " + assetRef.getId() + ")";
                return super.getListCellRendererComponent(l, text, index, selected, focus);
            }
        });
        // The first entry is selected up front, so OK is enabled as soon as any entry exists.
        if (!listModel.isEmpty()) {
            list.setSelectedIndex(0);
        }
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click acts as OK only while an entry is selected.
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    onOk();
                }
            }
        });

        JButton okButton = new JButton(appSession.getLocalizedString("ok"));
        okButton.addActionListener(e -> onOk());
        JButton cancelButton = new JButton(appSession.getLocalizedString("cancel"));
        cancelButton.addActionListener(e -> onCancel());
        // OK follows the selection; the next line sets the initial state, since the listener fires
        // only on later changes.
        list.getSelectionModel().addListSelectionListener(e -> okButton.setEnabled(list.getSelectedValue() != null));
        okButton.setEnabled(list.getSelectedValue() != null);

        getMainPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getMainPane().add(CSSwingUtilities.createButtonPanel(okButton, cancelButton), BorderLayout.SOUTH);
    }

    private void onOk() {
        // Set before the handler or close runs, so either can read the chosen asset.
        result.setObject(list.getSelectedValue());
        if (closeHandler != null) {
            closeHandler.onOk(this);
        } else {
            close();
        }
    }

    private void onCancel() {
        // Cancel sets the result to null, which means cancelled.
        result.setObject(null);
        if (closeHandler != null) {
            closeHandler.onCancel(this);
        } else {
            close();
        }
    }
}
