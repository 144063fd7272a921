/*
 * Lays out a vertical split with a detail panel supplied by a subclass on top and a scrollable
 * gallery (CellTableViewer) below, and answers nearly every AssetViewer call by delegating to that
 * gallery. The constructor subscribes to the application window's asset selection, when one
 * exists, and hands each change to handleSelectionChanged; dispose unsubscribes it.
 * savePreferences writes the divider position under one attribute and init reads it back. Because
 * createDetailPanel runs inside this constructor, before a subclass's own field initializers,
 * subclass fields it assigns must not carry explicit initializers or those would overwrite them
 * afterwards.
 */
package com.evtator.client.javaclient.assetquery2.detailview;

import com.evtator.client.javaclient.assettable.AssetTableModel;
import com.evtator.client.javaclient.assettable.AssetViewer;
import com.evtator.client.javaclient.assettable.AssetViewerDropHandler;
import com.evtator.client.javaclient.assettable.AssetViewerEventHandler;
import com.evtator.client.javaclient.assettable.CellTableViewer;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.ScheduledRunnable;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.ConstrainedSizePanel;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.Selection;
import com.evtator.client.support.application.SelectionListener;
import com.evtator.client.support.application.WritableAssetSelection;
import com.evtator.client.support.assetquery.AssetQueryModelInterface;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FocusManager;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.dialogdef.GalleryDef;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;

public abstract class AbstractAssetDetailView extends TransparentPanel implements AssetViewer {

    private static final String PREF_DIVIDER_LOCATION = "divider-location";

    /**
     * Vertical split whose divider location is persisted; the top holds previewPanel and the
     * bottom the scrolling gallery, each wrapped with a 96 pixel minimum height.
     */
    private final JSplitPane splitPane;
    /**
     * Current top component; resetTopComponent replaces it when a subclass swaps views.
     */
    private JComponent previewPanel;
    private final CellTableViewer galleryPanel;

    /**
     * Window-wide selection being listened to; null when no AbstractWindow could be resolved, in
     * which case no listener is registered at all.
     */
    private AssetSelection assetSelection;
    private SelectionListener selectionListener;


    public AbstractAssetDetailView(DockableComponent dockableComponent, AssetTableModel model, ExprEvaluator exprEvaluator,
            AssetViewerEventHandler assetViewerEventHandlerOpt, AssetViewerDropHandler dropHandler, GalleryDef galleryDef, String key)
    {
        super(new BorderLayout());
        // resolve may yield null, so the selection hookup further down is skipped rather than
        // failing.
        AbstractWindow window = AbstractWindow.resolve(dockableComponent.getContext().getController().getAppWindow());
        if(window != null) {
            this.assetSelection = window.getAssetSelection();
        }

        this.galleryPanel = new CellTableViewer(dockableComponent, model, exprEvaluator, assetViewerEventHandlerOpt, dropHandler, true);
        this.galleryPanel.setup(galleryDef, key);
        this.galleryPanel.scrollSelectionToVisible();

        // Abstract call from the constructor: the subclass object exists, but its constructor body
        // and field initializers have not run yet.
        this.previewPanel = createDetailPanel(dockableComponent);
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setContinuousLayout(true);
        splitPane.setTopComponent(new ConstrainedSizePanel(previewPanel).withMinHeight(96));

        ScrollableComponent sc = new ScrollableComponent(galleryPanel);
        // The gallery follows the viewport height and, with FILL_VIEWPORT, is stretched to the
        // viewport width.
        sc.setTrackViewportHeight(ScrollableComponent.TrackViewportSize.YES);
        sc.setTrackViewportWidth(ScrollableComponent.TrackViewportSize.FILL_VIEWPORT);
        final EScrollPane scrollPane = new EScrollPane(sc);
        splitPane.setBottomComponent(new ConstrainedSizePanel(scrollPane).withMinHeight(96));

        // Gives 80% of any extra height to the detail panel and 20% to the gallery when the split
        // pane is resized.
        splitPane.setResizeWeight(0.8);

        add(splitPane, BorderLayout.CENTER);

        if(assetSelection != null) {
            selectionListener = new SelectionListener() {
                @Override
                public void selectionChanged(Selection selection) {
                    handleSelectionChanged(selection);
                }
            };
            assetSelection.addSelectionListener(selectionListener);
        }

        // keep the gallery previews as high as the visible scroll area
        final int scrollBarWidth = new JScrollBar(JScrollBar.VERTICAL).getPreferredSize().width;
        // Preview height is the scroll pane height minus its top and bottom insets minus one
        // scroll bar thickness, e.g. 300 - 2 - 2 - 15 = 281. The disabled flag drops resize events
        // that arrive while setPreviewHeight is still running, so a resize it triggers cannot
        // re-enter this handler.
        scrollPane.addComponentListener(new ComponentAdapter() {
            private boolean disabled;
            @Override
            public void componentResized(ComponentEvent e) {
                if(disabled) {
                    return;
                }
                disabled = true;
                try {
                    Insets insets = scrollPane.getInsets();
                    galleryPanel.setPreviewHeight(scrollPane.getHeight() - insets.top - insets.bottom - scrollBarWidth);
                } finally {
                    disabled = false;
                }
            }
        });
    }

    protected abstract JComponent createDetailPanel(DockableComponent dockableComponent);

    protected abstract void handleSelectionChanged(Selection selection);

	/**
	 * Restores the divider saved by savePreferences; a null prefXml or a missing attribute (read
	 * as -1) leaves the split pane's default layout untouched.
	 */
	public void init(AXml prefXml) {
        if (prefXml != null) {
            int dividerLoc = prefXml.getAttrInt(PREF_DIVIDER_LOCATION, -1);
            if (dividerLoc >= 0) {
                splitPane.setDividerLocation(dividerLoc);
            }
        }
	}

	/**
	 * Replaces the top component of the split pane.
	 *
	 * @param jcomponent
	 */
	protected void resetTopComponent(JComponent jcomponent){
		splitPane.remove(this.previewPanel);
		// The new component gets the same 96 pixel minimum-height wrapper as the first one, and
		// setTopComponent replaces whatever top component is currently installed.
		this.previewPanel   = jcomponent;
		splitPane.setTopComponent(new ConstrainedSizePanel(previewPanel).withMinHeight(96));
	}


	@Override
    public void addNotify() {
        // Runs once the view joins a displayable hierarchy; scrolling and the focus request are
        // deferred by a task scheduled with a delay of 100 so they run after this call returns.
        super.addNotify();
        new ScheduledRunnable() {
            @Override
            public void execute() {
                galleryPanel.scrollSelectionToVisible();
                galleryPanel.getCellTableViewerComponent().requestFocusInWindow();
            }
        }.schedule(100);
    }

	@Override
	public boolean isActive() {
		return galleryPanel.isActive();
	}

	@Override
	public AssetQueryModelInterface getAssetQueryModel() {
		return galleryPanel.getAssetQueryModel();
	}

	/**
	 * Reports the gallery's own selection, not the window selection held in assetSelection.
	 */
	@Override
	public AssetSelection getAssetSelection() {
		return galleryPanel.getAssetSelection();
	}

	@Override
	public void getAssetSelection(WritableAssetSelection assetSelection) {
		galleryPanel.getAssetSelection(assetSelection);
	}

	@Override
	public void clearSelection() {
		galleryPanel.clearSelection();
	}

	@Override
	public void selectAll() {
		galleryPanel.selectAll();
	}

	@Override
	public void dispose() {
        // Unregisters the listener added in the constructor; skipped when no window selection was
        // found.
        if(assetSelection != null) {
            assetSelection.removeSelectionListener(selectionListener);
        }
		galleryPanel.dispose();
	}

	@Override
	public JComponent getViewerComponent() {
		return this;
	}

	@Override
	public void setFocusManager(FocusManager focusManager) {
		galleryPanel.setFocusManager(focusManager);
	}

	@Override
	public void expandTopLevelNodes(AssetTableModel.ExpansionListener listener) {
		galleryPanel.expandTopLevelNodes(listener);
	}

	@Override
	public void savePreferences(AXml componentPref) {
		galleryPanel.savePreferences(componentPref);
        // Stored in the same element as the gallery's preferences so init can read it back.
        componentPref.setAttr(PREF_DIVIDER_LOCATION, splitPane.getDividerLocation());
	}

	/**
	 * Left empty: the gallery's preview height is driven by the resize listener on the scroll pane
	 * instead.
	 */
	@Override
	public void setPreviewHeight(int previewHeight) {
	}

	@Override
	public boolean isScalable() {
		// Zoom is not offered, so the slider range methods below all report 0.
		return false;
	}

    @Override
    public int getMinimumSliderValue() {
        return 0;
    }

    @Override
    public int getMaximumSliderValue() {
        return 0;
    }

    @Override
    public int getDefaultSliderValue() {
        return 0;
    }

    @Override
	public void restoreAssetTreeState() {
		galleryPanel.restoreAssetTreeState();
	}

	@Override
	public void scrollSelectionToVisible() {
		galleryPanel.scrollSelectionToVisible();
	}

	@Override
	public boolean canPrint() {
		return false;
	}

    @Override
    public void setHandleDragByParent(boolean handleDragByParent) {
        this.galleryPanel.setHandleDragByParent(handleDragByParent);
    }

    @Override
    public boolean wrapInScrollPane() {
        // The view already places the gallery inside its own EScrollPane.
        return false;
    }

    @Override
    public void setFocused(boolean isFocused) {
        galleryPanel.setFocused(isFocused);
    }

    @Override
    public void setDropMode(DropMode dropMode) {
        // not used
    }

    @Override
    public int[] getViewSelection() {
        return galleryPanel.getViewSelection();
    }

    @Override
    public void setViewSelection(int[] indices) {
        galleryPanel.setViewSelection(indices);
    }

}
