package com.evtator.client.uisupport.preview;

import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.ComponentState;
import com.evtator.client.uisupport.docking.DockableComponent;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * Dockable AssetPreview component. Contains an AssetPreviewPane.
 */
public class AssetPreviewComponent extends AbstractDockableComponent {

 /**
  * Created in init; it stays null until init has run.
  */
 AssetPreviewPane previewPane;

    /**
     * Class for an asset preview component
     */
    public interface AssetPreview extends DockableComponent {
        /**
         * get the View, this preview represents
         * @return the view
         */
        PreviewView getView();

        /**
         * has a preview for the current selection
         * @return true, if this preview has a preview of the current selection
         */
        boolean hasPreview();

        /**
         * clear the previews content
         */
        void clear();
    }

    public AssetPreviewComponent() {
        super(new JPanel(new BorderLayout()));
    }

    /**
     * The pane is created without content centering. It receives the real context, and its
     * children get that context through a filter.
     */
    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);
        previewPane = new AssetPreviewPane(false);
        previewPane.init(context);

        JPanel panel = (JPanel)getComponent();
        panel.add(previewPane, BorderLayout.CENTER);
        panel.setMinimumSize(new Dimension(0, 0));
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        context.registerService(SelectionListener.class, new SelectionListener() {
            @Override
            public void selectionChanged(Selection selection) {
                // Selections are passed on only while the component is visible. On hide, the pane
                // drops its caches and the last selection hash, so the next selection shown is
                // always rendered in full.
                if(AssetPreviewComponent.this.getContext().getState().isVisible()) {
                    previewPane.selectionChanged(selection);
                }
            }
        });
    }

    @Override
    public void componentStateChanged(ComponentState oldState, ComponentState newState) {
        // This fires only on the transition from visible to hidden, not on every state change.
        if(!newState.isVisible() && oldState.isVisible()) {
            previewPane.onHidden();
        }
    }

    /**
     * sets the scale factor for a currently displayed image
     *
     * @param scaleFactor the scale factor
     */
    public final void setScaleFactor(double scaleFactor) {
        previewPane.setScaleFactor(scaleFactor);
    }

    @Override
    public boolean canClose() {
        return previewPane.canClose();
    }

    @Override
    public void componentResized() {
        previewPane.componentResized();
    }

    @Override
    public void setComponentEnabled(Object source, boolean enabled) {
        previewPane.setComponentEnabled(source, enabled);
    }

    @Override
    public void dispose() {
        previewPane.dispose();
        super.dispose();
    }

}
