/*
 * Shows a confirmation dialog that either keeps or discards the asset changes made in the planning
 * tree. show() builds and displays the dialog, then puts planning into read-only mode and
 * refreshes the window's UI actions. The Apply button stores the changed assets, and the Dismiss
 * button or the close box restores the asset tree. Both then call dispose(), which ends read-only
 * mode and refreshes the actions again.
 */
package com.evtator.client.javaclient.planning;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractWindow;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog for applying or dismissing changes made in the planning tree.
 */
public class ApplyDismissDialog extends JDialog {

    private PlanningComponent planningComponent;
    private Set<AssetRef> changedAssets;

    public ApplyDismissDialog(PlanningComponent owner, String title, Set<AssetRef> changedAssets) {
        // The owner's application window component must be a Frame, or this cast throws a
        // ClassCastException.
        super((Frame) owner.getController().getAppWindow().getWindowComponent(), title);
        this.planningComponent = owner;
        this.changedAssets = changedAssets;
        getContentPane().setLayout(new BorderLayout());
        ApplicationSession appSession = ApplicationSession.getSession();
        JLabel msgLabel = new JLabel(appSession.getLocalizedString("planning-confirm-changes"));
        getContentPane().add(msgLabel, BorderLayout.CENTER);
        JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        getContentPane().add(buttonPane, BorderLayout.SOUTH);
        // The applyAction and dismissAction field initializers run before this constructor body,
        // even though they appear later in the source, so both actions already exist here.
        JButton applyButton = new JButton(applyAction);
        applyButton.setText(appSession.getLocalizedString("apply"));
        JButton dismissButton = new JButton(dismissAction);
        dismissButton.setText(appSession.getLocalizedString("dismiss"));
        buttonPane.add(dismissButton);
        buttonPane.add(applyButton);
        getRootPane().setDefaultButton(applyButton);
        // The window's close box dismisses the changes, like the Dismiss button.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dismissAction.actionPerformed(null);
            }
        });
    }

    /**
     * This JDialog constructor makes a non-modal dialog, so setVisible returns at once and the
     * read-only mode set just after it lasts while the dialog is open.
     */
    public static void show(PlanningComponent planningComponent, Set<AssetRef> changedAssets) {
        String confirmStr = ApplicationSession.getSession().getLocalizedString("confirm");
        ApplyDismissDialog applyDismissDialog = new ApplyDismissDialog(planningComponent, confirmStr, changedAssets);
        applyDismissDialog.pack();
        applyDismissDialog.setLocationRelativeTo(planningComponent.getComponent());
        applyDismissDialog.setVisible(true);
        planningComponent.getModel().setReadOnlyPlanning(true);
        AbstractWindow abstractWindow = planningComponent.getController().getWindow();
        abstractWindow.getUIActionController().updateUIActions();
    }

    /**
     * The changed set passed to the constructor is stored before dispose(), so the model has its
     * changes before planning becomes editable again.
     */
    private AbstractAction applyAction = new AbstractAction("Apply") {
        public void actionPerformed(ActionEvent e) {
            planningComponent.getModel().storeAssetChanges(changedAssets);
            dispose();
        }
    };

    /**
     * The changed set is ignored here; the whole asset tree is restored from the model.
     */
    private AbstractAction dismissAction = new AbstractAction("Dismiss") {
        public void actionPerformed(ActionEvent e) {
            planningComponent.getModel().restoreAssetTree();
            dispose();
        }
    };

    /**
     * Every path that closes the dialog ends here, so read-only mode is always lifted after the
     * window is released, whichever button or close box was used.
     */
    @Override
    public void dispose() {
        super.dispose();
        planningComponent.getModel().setReadOnlyPlanning(false);
        AbstractWindow abstractWindow = planningComponent.getController().getWindow();
        abstractWindow.getUIActionController().updateUIActions();
    }
}
