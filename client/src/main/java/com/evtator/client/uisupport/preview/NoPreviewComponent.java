/*
 * Stands in as a dockable component when there is no preview: it reports the NOPREVIEW view, init
 * adds an empty transparent scroll pane, and clear removes the panel's contents again.
 */
package com.evtator.client.uisupport.preview;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;

import java.awt.BorderLayout;

public class NoPreviewComponent extends AbstractDockableComponent implements AssetPreviewComponent.AssetPreview {

    public NoPreviewComponent() {
        super(new TransparentPanel(new BorderLayout()));
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);
        // Added in init rather than in the constructor, so content exists only after the context
        // is set; each further init call adds another scroll pane.
        EScrollPane sp = new EScrollPane(new TransparentPanel());
        this.getComponent().add(sp);
    }

    @Override
    public void clear() {
        // Removes everything from the panel, including the scroll pane added by init.
        this.getComponent().removeAll();
    }

    @Override
    public PreviewView getView() {
        return PreviewView.NOPREVIEW;
    }

    @Override
    public boolean hasPreview() {
        return true;
    }
}
