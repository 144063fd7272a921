/*
 * Offers the toolbar customization command and runs the editing session it opens. The action is
 * enabled only when the window's ToolBarController has a toolbar that is editable and not already
 * being edited; performing it switches that toolbar into editing mode and opens CustomizeDialog
 * just below it. The dialog shows StockItemPanel, a grid of the available elements that acts as a
 * drag source for adding and a drop target for removing, plus a text/icon combo, a reset button
 * and a done button. Done closes the dialog, ends editing, saves the toolbar to preferences and
 * refreshes the toolbars of other windows that share this window's key.
 */
package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.ToolBar;
import com.evtator.client.uisupport.application.ToolBarController;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.dnd.DragItemContainer;
import com.evtator.client.uisupport.dnd.DragSourceInfo;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Implements the 'Customize Toolbar' menu command
 *
 */
public class CustomizeToolbarUIAction extends UIAction {
    /**
     * May be null when the window offers no such service; calculateEnabledState then returns
     * false.
     */
    private final ToolBarController toolbarController;

    public CustomizeToolbarUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        toolbarController = window.getService(ToolBarController.class);
    }

    @Override
    public boolean calculateEnabledState() {
        return toolbarController != null
            && toolbarController.getToolbar() != null
            && toolbarController.getToolbar().isEditable()
            && !toolbarController.getToolbar().isEditing();
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        // Only frame windows get a dialog, since CustomizeDialog needs a Frame owner; for any
        // other window the command does nothing.
        Window win = window.getWindowComponent();
        if (win instanceof JFrame) {
            ToolBar toolbar = toolbarController.getToolbar();
            // check again for safety
            if (toolbar == null || !toolbar.isEditable() || toolbar.isEditing()) {
                return;
            }

            // Editing is switched on before the dialog is built, so from here on element
            // createComponent calls, such as ButtonGroupToolbarElement's, wrap their results in
            // EditToolbarComponent.
            toolbar.setEditing(true);
            CustomizeDialog dialog = new CustomizeDialog((Frame) win, toolbar);
            // pack() must come first, because attachToParent centers the dialog using its width,
            // which is zero before packing.
            dialog.pack();
            dialog.attachToParent();
            dialog.setVisible(true);
        }
    }

    /**
     * Show the customize dialog.
     *
     */
    private class CustomizeDialog extends JDialog {
        private Frame frame;
        private ToolBar toolbar;
        private StockItemPanel itemPanel;
        private JButton doneButton;
        private JButton resetButton;
        private String showOptionIconText;
        private String showOptionIcon;
        private String showOptionText;

        public CustomizeDialog(Frame frame, ToolBar toolbar) {
            super(frame, false);
            this.frame = frame;
            this.toolbar = toolbar;
            init();
        }

        /**
         * Builds the borderless, always-on-top, non-modal dialog: the scrollable stock grid in the
         * center and, along the bottom, the show-options combo with reset and done on the right.
         */
        public void init() {
            setAlwaysOnTop(true);
            setUndecorated(true);
            getRootPane().setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
            DnDUtil.registerDnDFrame(this);

            Container contentPane = getContentPane();
            contentPane.setLayout(new BorderLayout());
            itemPanel = new StockItemPanel();
            JScrollPane scrollPane = new JScrollPane(itemPanel);
            contentPane.add(scrollPane, BorderLayout.CENTER);

            JPanel bottomPanel = new JPanel(new BorderLayout());
            doneButton = new JButton(appSession.getLocalizedString("toolbar-customize-done"));
            // Done is also made the root pane's default button below, so Enter ends the session
            // the same way.
            doneButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dispose();
                    toolbarController.getToolbar().setEditing(false);
                    toolbarController.getToolbar().saveToPreferences();
                    updateOtherWindows();
                }
            });

            resetButton = new JButton(appSession.getLocalizedString("toolbar-customize-reset"));
            resetButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Reset only calls toolbar.reset(); the dialog stays open and editing
                    // continues.
                    toolbarController.getToolbar().reset();
                }
            });


            JPanel buttonPanel = new JPanel(new FlowLayout());
            buttonPanel.add(resetButton);
            buttonPanel.add(doneButton);
            bottomPanel.add(buttonPanel, BorderLayout.EAST);

            getRootPane().setDefaultButton(doneButton);

            JPanel showOptionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            showOptionsPanel.add(new JLabel("Show:"));

            JComboBox showOptionsCombo = new JComboBox<Object>();


            showOptionIconText = appSession.getLocalizedString("toolbar-show-icon-text");
            showOptionIcon = appSession.getLocalizedString("toolbar-show-icon");
            showOptionText = appSession.getLocalizedString("toolbar-show-text");

            // The combo items are the very String objects kept in the fields, which
            // configureShowOptions later compares by reference.
            showOptionsCombo.addItem(showOptionIconText);
            showOptionsCombo.addItem(showOptionIcon);
            showOptionsCombo.addItem(showOptionText);

            // The initial selection mirrors the toolbar: icon plus text gives the combined option,
            // icon alone gives the icon option, and any other state, including neither, gives the
            // text option.
            if (toolbar.getShowIcon() && toolbar.getShowText()) {
                showOptionsCombo.setSelectedItem(showOptionIconText);
            } else if (toolbar.getShowIcon()) {
                showOptionsCombo.setSelectedItem(showOptionIcon);
            } else {
                showOptionsCombo.setSelectedItem(showOptionText);
            }
            showOptionsCombo.addItemListener(new ItemListener() {
                Object currentItem = null;
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // currentItem starts as null, so each event whose item differs from the last
                    // one handled reconfigures the toolbar, and the last event handled decides the
                    // final setting.
                    if (e.getItem() != currentItem) { // we get the event twice
                        configureShowOptions(e.getItem());
                        currentItem = e.getItem();
                        // relayout at the next event cycle (so that the updated ui has first been validated)
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                attachToParent();
                            }
                        });
                    }
                }
            });
            showOptionsPanel.add(showOptionsCombo);
            bottomPanel.add(showOptionsPanel, BorderLayout.CENTER);

            contentPane.add(bottomPanel, BorderLayout.SOUTH);

            // The dialog follows the frame: every frame move recomputes its screen position.
            frame.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentMoved(ComponentEvent e) {
                    attachToParent();
                }
            });
        }

        // always report the dialog as active
        @Override
        public boolean isActive() {
            return true;
        }

        /**
         * Puts the dialog's top edge just below the toolbar. x centers the dialog on the frame's
         * width but is measured from the toolbar's origin: with a frame 1000 wide and a dialog 600
         * wide, x is 200, so the dialog starts 200 pixels right of the toolbar's left edge.
         */
        public void attachToParent() {
            int x = (frame.getWidth() / 2) - (getWidth() / 2);
            Point p = new Point(x, toolbar.getHeight());
            SwingUtilities.convertPointToScreen(p, toolbar);
            setLocation(p.x, p.y);
        }

        /**
         * Comparison is by reference, which works because the combo holds exactly these three
         * String objects; the combined option gives setShow(true, true), text only gives (false,
         * true), and any other item, meaning icon only, gives (true, false).
         */
        private void configureShowOptions(Object showOption) {
            if (showOption == showOptionIconText) {
                toolbar.setShow(true, true);
            } else if (showOption == showOptionText) {
                toolbar.setShow(false, true);
            } else { // image
                toolbar.setShow(true, false);
            }
        }
    }


    /**
     * Shows a grid with all available toolbar elements.
     * This panel also implements the drop part to remove
     * toolbar element at the 'stock'.
     *
     */
    private class StockItemPanel extends JPanel implements DragItemContainer, Scrollable  {
        /**
         * Fixed column count of the stock grid; the row count is derived from it.
         */
        private static final int COLUMNS = 8;

        public StockItemPanel() {
            ToolbarElement[] toolbarElements = toolbarController.getToolbarElements();
            // With no element array the panel keeps the JPanel default layout and stays empty.
            if (toolbarElements != null) {
                int n = toolbarElements.length;
                // Rows are the element count divided by COLUMNS, rounded up: 17 elements give 2
                // full rows plus 1 for the remainder, so 3 rows. Null entries still count toward
                // the rows but add no component.
                int rows = n / COLUMNS;
                if ((n % COLUMNS) != 0) {
                    rows++;
                }
                setLayout(new GridLayout(rows, COLUMNS));
                for (int i = 0; i < toolbarElements.length; i++) {
                    if (toolbarElements[i] == null) {
                        logger.warning("found null toolbar element");
                        continue;
                    }
                    JComponent component = toolbarElements[i].createStockComponent();
                    add(component);
                }
            }

            DnDUtil.createDragGestureRecognizer(this);

            // disable autoscrolling of the DnD manager
            putClientProperty("disable-autoscrolling", Boolean.TRUE);

            setOpaque(false);
            // Registration with ToolTipManager is what makes Swing call getToolTipText(MouseEvent)
            // below.
            ToolTipManager.sharedInstance().registerComponent(this);

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Transferable createTransferable(Object[] items) {
            return new ToolbarComponentTransferable(items);

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Point getActualDropLocation(Transferable transferable, Rectangle dragBounds, Point dragLoc) {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public JComponent getComponent() {
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public DragSourceInfo getCustomDragSourceInfo(Point dragOrigin) {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object[] getDragItems(Point dragOrigin) {
            // At most one item is dragged: the component under the press point, or null when that
            // component is not a toolbar component.
            Object item = getItemAt(dragOrigin.x, dragOrigin.y);
            return item != null ? new Object[] { item  } : null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getItemAt(int x, int y) {
            Component c = getComponentAt(x, y);
            return (c instanceof ToolbarComponent) ? c : null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Rectangle getItemBounds(Object item) {
            if (item instanceof ToolbarComponent) {
                return ((ToolbarComponent)item).getBounds();
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handleDrag(int x, int y) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
            // A drop here removes the dragged element from the toolbar it came from, at its index,
            // and marks that toolbar's model as no longer the default. Stock copies have no
            // toolbar, so dropping one back onto the stock returns false and changes nothing.
            ToolbarComponent draggedComponent = ToolbarComponentTransferable.getDraggedToolbarComponent(transferable);
            if (draggedComponent == null)
                return false;
            ToolBar container = draggedComponent.getToolbar();
            if (container == null)
                return false;
            container.getModel().remove(draggedComponent.getIndex());
            container.getModel().setIsDefault(false);
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean useActualDropLocationInDestination() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean useVisibleRectangleForDragImage() {
            return true;
        }

        /**
         * Width follows the grid, while height is capped at 400, so a grid preferring 450 is shown
         * 400 high and scrolls.
         */
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            Dimension d = getPreferredSize();
            d.height = Math.min(400, d.height);
            return d;
        }

        /**
         * A block scroll moves by the visible extent less 16, keeping a 16-pixel strip of the
         * previous view in sight; a unit scroll is a fixed 16.
         */
        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            if (orientation == SwingConstants.VERTICAL) {
                return visibleRect.height - 16;
            }
            return visibleRect.width - 16;
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        /**
         * Neither dimension tracks the viewport, so the panel keeps its preferred size and the
         * scroll pane adds scroll bars when it does not fit.
         */
        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            // Only the direct child under the pointer is checked; text is returned only when that
            // child is a ToolbarItem.
            Component c  = getComponentAt(event.getPoint());
            if (c == null) {
                return null;
            }
            if (c instanceof ToolbarItem) {
                ToolbarItem toolbarItem = (ToolbarItem)c;
                return toolbarItem.getToolTipText();
            }
            return null;
        }

    }


    /**
     * Update all other toolbars that have the same key.
     */
    private void updateOtherWindows() {
        // Only windows whose key equals this window's key count. The window that ran the dialog is
        // skipped, since it was edited in place, and windows without a ToolBarController are
        // ignored.
        for (AppWindowBase w : WindowRegistry.getWindows()) {
            if (w == window || !w.getKey().equals(window.getKey())) {
                continue;
            }
            ToolBarController controller = w.getService(ToolBarController.class);
            if (controller != null) {
                controller.updateToolbar();
            }
        }
    }
}
