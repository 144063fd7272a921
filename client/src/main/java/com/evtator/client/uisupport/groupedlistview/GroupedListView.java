/*
 * Displays a model of groups as a vertical stack of GroupView components, one per group, each
 * drawing its items with the shared renderer. Any change to the model's group list, or to the
 * items of any group, rebuilds every group view and then reapplies the selection. A
 * SelectionManager holds the selection as absolute item indices, counted across the groups in
 * model order, and updateViewSelection copies it into each group's local list selection. A drag
 * cue marker is painted over the children, and tooltips show an item's full text when it is wider
 * than its group view. dispose removes the listeners this view put on the model and its groups.
 */
package com.evtator.client.uisupport.groupedlistview;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.DefaultListModel;
import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.misc.ListModel;
import com.evtator.client.support.applet.misc.ScheduledRunnable;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.misc.Group;
import com.evtator.client.uisupport.dnd.CueMarker;
import com.evtator.client.uisupport.util.ListSelectionManager;
import com.evtator.client.uisupport.util.RestoreManager;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeListener;

/**
 * A list box view that allows groups and items in groups.
 * Each GroupedListView has an associated {@link ListModel} that is a list of {@link Group}s.
 * Each group has for itself a header and the list of items.
 */
public class GroupedListView<T> extends TransparentPanel implements GroupedListViewInterface<T>, Disposable
{
    private final ListModel<Group<T>> model;
    private final ItemRenderer<T> renderer;
    /**
     * Applied to every group view when it is created and again whenever setRowHeight changes it.
     */
    private int rowHeight = 20;
    /**
     * Kept in model order, so element i is the view of model.get(i); index lookups and
     * absolute-index counting depend on this.
     */
    private final List<GroupView<T>> groupViews = new ArrayList<GroupView<T>>();
    private ListModel.GenericListModelListener modelListener;
    private SelectionManager<T> selectionManager;
    /**
     * One shared instance is added to every group, so detachGroupModelListener can remove the same
     * object.
     */
    private Group.GroupListener groupListener = new GroupListenerImpl();
    private CueMarker cueMarker;
    /**
     * Receives the cue marker's bounds, or null, each time the marker is set.
     */
    private RestoreManager restoreManager = new RestoreManager(this);

    public GroupedListView(ListModel<Group<T>> model, ItemRenderer<T> renderer,
            ListSelectionManager.ItemActionHandler itemActionHandlerOpt)
    {
        this.model = model;
        this.renderer = renderer;

        // The wrapper selects the items before a context menu opens and flags the group views
        // while it is shown.
        ItemActionHandlerWrapper wrappedContextMenuHandler = null;
        if (itemActionHandlerOpt != null)
        {
            wrappedContextMenuHandler = new ItemActionHandlerWrapper(itemActionHandlerOpt);
        }
        // Must exist before createGroupViews runs, because that method calls
        // selectionManager.update() and isSelected.
        selectionManager = new SelectionManager<T>(this, wrappedContextMenuHandler);
        selectionManager.install();

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        createGroupViews();
        attachGroupModelListener();

        // Every model event is handled by a full rebuild, whatever range it reports. Detaching
        // first uses the old views' groups, so groups that have left the model stop calling back;
        // attaching afterwards covers the groups that are now in the model.
        modelListener = new ListModel.GenericListModelListener()
        {

            public void dataChanged(ListModel<?> listModel)
            {
                detachGroupModelListener();
                createGroupViews();
                attachGroupModelListener();
            }

            public void elementsAdded(ListModel<?> listModel, int startIndex, int endIndex)
            {
                detachGroupModelListener();
                createGroupViews();
                attachGroupModelListener();
            }

            public void elementsChanged(ListModel<?> listModel, int startIndex, int endIndex)
            {
                detachGroupModelListener();
                createGroupViews();
                attachGroupModelListener();
            }

            public void elementsRemoved(ListModel<?> listModel, int startIndex, int endIndex)
            {
                detachGroupModelListener();
                createGroupViews();
                attachGroupModelListener();
            }
        };
        // Added only after the first views are built and their groups are listened to.
        model.addListener(modelListener);


        addFocusListener(new FocusListener()
        {

            public void focusLost(FocusEvent e)
            {
                // Repaint whenever the focus changes.
                GroupedListView.this.repaint();
            }

            public void focusGained(FocusEvent e)
            {
                GroupedListView.this.repaint();
            }
        });

        // Opaque with the list background, so the space below the last group is filled.
        this.setOpaque(true);
        this.setBackground(Colors.getListBackground());

        // Registration makes Swing ask getToolTipText(MouseEvent) for this component.
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    /*
     * (non-Javadoc)
     * @see com.evtator.client.uisupport.groupedlistview.GroupedListViewInterface#getModel()
     */
    public ListModel<Group<T>> getModel()
    {
        return model;
    }

    /*
     * (non-Javadoc)
     * @see com.evtator.client.uisupport.groupedlistview.GroupedListViewInterface#getComponent()
     */
    public JComponent getComponent()
    {
        return this;
    }

    /*
     * (non-Javadoc)
     * @see com.evtator.client.uisupport.groupedlistview.GroupedListViewInterface#getGroupView(int)
     */
    public GroupViewInterface<T> getGroupView(int index)
    {
        return groupViews.get(index);
    }

    /*
     * (non-Javadoc)
     * @see com.evtator.client.uisupport.groupedlistview.GroupedListViewInterface#groupViewAt(java.awt.Point)
     */
    public GroupViewInterface<T> groupViewAt(Point p)
    {
        // Group views are children of this panel, so their bounds share p's coordinate system; the
        // first hit wins, and a point below the last group gives null.
        for (GroupView<T> gv : groupViews)
        {
            if (gv.getBounds().contains(p))
            {
                return gv;
            }
        }
        return null;
    }

    public List<GroupView<T>> getGroupViews()
    {
        // Read-only view of the live list, so its contents change on the next rebuild.
        return Collections.unmodifiableList(groupViews);
    }

    /**
     * @param index absolute item index
     * @return coordinates of the item in the group list view's coordinate system
     */
    public Rectangle itemBounds(int index)
    {
        // Example: with groups of 3 and 2 items, absolute index 4 lies in group 1, which starts at
        // absolute index 3, so local index 1 is asked for.
        int groupIndex = GroupedListUtil.groupIndex(model, index);
        if (groupIndex < 0)
        {
            return null;
        }
        GroupView<T> groupView = groupViews.get(groupIndex);
        int groupStartIndex = GroupedListViewUtil.absoluteStartIndex(model, model.get(groupIndex));
        Rectangle itemBounds = groupView.itemBounds(index - groupStartIndex);
        // Convert from group view coordinates to entire list view coordinates.
        Point loc = SwingUtilities.convertPoint(groupView, itemBounds.getLocation(), this);
        itemBounds.x = loc.x;
        itemBounds.y = loc.y;
        return itemBounds;
    }

    public void setCueMarker(CueMarker cueMarker)
    {
        this.cueMarker = cueMarker;
        Rectangle bounds = cueMarker == null ? null : cueMarker.getBounds();
        restoreManager.restore(bounds);
    }

    /**
     * Sets the height of all rows.
     */
    public void setRowHeight(int rowHeight)
    {
        // An unchanged height does nothing; a new height is pushed to every existing view.
        if (rowHeight != this.rowHeight)
        {
            this.rowHeight = rowHeight;
            for (GroupView<T> gv : groupViews)
            {
                gv.setRowHeight(rowHeight);
            }
        }
    }

    /**
     * Creates group views for all the groups in the model.
     */
    private void createGroupViews()
    {
        // Old views are disposed and removed from the panel before new ones are made from the
        // current model contents.
        clearGroupViews();
        this.removeAll();
        for (int i = 0; i < model.size(); i++)
        {
            Group<T> group = model.get(i);
            GroupView<T> gv = new GroupView<T>(group, renderer);
            gv.setRowHeight(rowHeight);
            groupViews.add(gv);
            this.add(gv);
        }

        // New views start with empty list selections, so the manager is updated first and its
        // selection is then copied into them.
        selectionManager.update();
        updateViewSelection();

        this.revalidate();
        this.repaint();
    }

    /**
     * Does not touch group listeners; detachGroupModelListener must run before this, since it
     * walks groupViews.
     */
    private void clearGroupViews()
    {
        for (GroupView<T> gv : groupViews)
        {
            gv.dispose();
        }
        groupViews.clear();
    }

    private void attachGroupModelListener()
    {
        for (GroupView<T> gv : groupViews)
        {
            gv.getGroup().addListener(groupListener);
        }
    }

    private void detachGroupModelListener()
    {
        for (GroupView<T> gv : groupViews)
        {
            gv.getGroup().removeListener(groupListener);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.evtator.client.uisupport.groupedlistview.GroupedListViewInterface#updateViewSelection()
     */
    public void updateViewSelection()
    {
        // index runs over all items in model order. Example: with groups of 3 and 2 items, item
        // j=0 of the second group has absolute index 3.
        int index = 0;
        for (int i = 0; i < groupViews.size(); i++)
        {
            GroupView<T> gv = groupViews.get(i);
            // Cleared first so that items no longer selected do not stay highlighted.
            gv.getListSelectionModel().clearSelection();
            for (int j = 0; j < gv.getGroup().items.size(); j++)
            {
                if (selectionManager.isSelected(index))
                {
                    gv.getListSelectionModel().addSelectionInterval(j, j);
                }
                index++;
            }
        }
        repaint();
    }

    @Override
    public void paint(Graphics g)
    {
        // Painted after super.paint so the marker is drawn over the group views.
        super.paint(g);

        if (cueMarker != null)
        {
            cueMarker.paint(g);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.evtator.client.support.applet.misc.Disposable#dispose()
     */
    public void dispose()
    {
        // Group listeners are detached before the views, the views and the model listener are
        // released.
        detachGroupModelListener();
        // Runs after the detach, because detaching finds the groups through the views that this
        // clears.
        clearGroupViews();
        model.removeListener(modelListener);
    }

    /**
     * An item change inside a group leaves the model's group list as it is, so only the views are
     * rebuilt and each group keeps its listener.
     */
    private class GroupListenerImpl implements Group.GroupListener
    {
        public void dataChanged(Group<?> g)
        {
            createGroupViews();
        }

        public void elementsAdded(Group<?> g, int startIndex, int endIndex)
        {
            createGroupViews();
        }

        public void elementsChanged(Group<?> group, int startIndex, int endIndex)
        {
            createGroupViews();
        }

        public void elementsRemoved(Group<?> group, int startIndex, int endIndex)
        {
            createGroupViews();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.evtator.client.uisupport.groupedlistview.GroupedListViewInterface#addSelectionChangeListener(javax.swing.event.ChangeListener)
     */
    public void addSelectionChangeListener(ChangeListener l)
    {
        selectionManager.addSelectionChangeListener(l);
    }

    /*
     * (non-Javadoc)
     * @see com.evtator.client.uisupport.groupedlistview.GroupedListViewInterface#removeSelectionChangeListener(javax.swing.event.ChangeListener)
     */
    public void removeSelectionChangeListener(ChangeListener l)
    {
        selectionManager.removeSelectionChangeListener(l);
    }

    public List<T> selectedItems()
    {
        return selectionManager.selectedItems();
    }

    public int[] selectedIndices()
    {
        // Checks every absolute index in ascending order, then trims the array to the n hits.
        // Example: with 5 items and 1 and 4 selected, the result is [1, 4].
        int itemCount = GroupedListUtil.itemCount(model);
        int[] indices = new int[itemCount];
        int n = 0;
        for (int i = 0; i < itemCount; i++)
        {
            if (selectionManager.isSelected(i))
            {
                indices[n++] = i;
            }
        }
        int[] indices2 = new int[n];
        System.arraycopy(indices, 0, indices2, 0, n);
        return indices2;
    }

    public void select(int index)
    {
        selectionManager.select(index);
    }

    public void select(List<T> items)
    {
        int[] indices = new int[items.size()];
        for (int i = 0; i < indices.length; i++)
        {
            int index = GroupedListUtil.indexOf(model, items.get(i));
            indices[i] = index;
        }
        select(indices);
    }

    public void select(int[] indices)
    {
        // Only if the selection really is different.
        int[] existingSelectedIndices = selectedIndices();
        // Both arrays are sorted so the comparison ignores order; note that this sorts the
        // caller's array in place.
        Arrays.sort(existingSelectedIndices);
        Arrays.sort(indices);

        if (Arrays.equals(existingSelectedIndices, indices))
        {
            return; // Already has that selection.
        }
        // Reached only when the sorted sets differ.
        selectionManager.select(indices);
    }

    /**
     * Passes double clicks straight through; for context menus it adds selection and the shown
     * flag around the wrapped handler.
     */
    private class ItemActionHandlerWrapper implements ListSelectionManager.ItemActionHandler
    {
        private final ListSelectionManager.ItemActionHandler itemActionHandler;

        public ItemActionHandlerWrapper(ListSelectionManager.ItemActionHandler contextMenuHandler)
        {
            itemActionHandler = contextMenuHandler;
        }

        public void handleDoubleClickOnItem(int item, MouseEvent event)
        {
            itemActionHandler.handleDoubleClickOnItem(item, event);
        }

        public void showContextMenuForItems(final int[] items, MouseEvent event,
                final CallBack<Void> contextMenuClosedCallBackOpt)
        {
            // Selects exactly the menu's items, so the selection matches what the menu acts on.
            select(items);
            CallBack<Void> callBack = new CallBack<Void>()
            {

                // Runs the caller's optional callback first, then clears the flag on the views
                // that exist at close time.
                public void call(Void arg)
                {
                    if (contextMenuClosedCallBackOpt != null)
                    {
                        contextMenuClosedCallBackOpt.call(null);
                    }
                    for (GroupView<T> gv : groupViews)
                    {
                        gv.setIsContextMenuShown(false);
                    }
                }
            };
            // Flags are set before the handler opens the menu.
            for (GroupView<T> gv : groupViews)
            {
                gv.setIsContextMenuShown(true);
            }
            itemActionHandler.showContextMenuForItems(items, event, callBack);
        }
    }

    public void scrollSelectionToVisible()
    {
        int[] selectedIndices = selectedIndices();
        if (selectedIndices.length == 0)
            return;
        // The union spans from the first to the last selected item, including unselected rows
        // between them; scrollRectToVisible asks the enclosing viewport to show it.
        Rectangle r = itemBounds(selectedIndices[0]);
        for (int i = 1; i < selectedIndices.length; i++)
        {
            r = r.union(itemBounds(selectedIndices[i]));
        }
        scrollRectToVisible(r);
    }

    /**
     * Demo with three groups; the first scheduled task adds an item to group 1, which rebuilds
     * through the group listener, and the second inserts a group at model index 1, which rebuilds
     * through the model listener.
     */
    public static void main(String[] args)
    {
        SwingUtilities.invokeLater(new Runnable()
        {

            public void run()
            {
                JFrame f = new JFrame("Grouped list box view");

                final Group<String> g1 =
                    createTestGroup("id1", "Group 1", "1A xxxxxxxxxxxxxxxxxxxxxx", "1B xxxxxxxxxxxxxxxxxxxxxx",
                        "1C xxxxxxxxxxxxxxxxxxxxxx");
                Group<String> g2 =
                    createTestGroup("id2", "Group 2", "2A xxxxxxxxxxxxxxxxxxxxxx", "2B xxxxxxxxxxxxxxxxxxxxxx",
                        "2C xxxxxxxxxxxxxxxxxxxxxx");
                Group<String> g3 =
                    createTestGroup("id3", "Group 3", "3A xxxxxxxxxxxxxxxxxxxxxx", "3B xxxxxxxxxxxxxxxxxxxxxx",
                        "3C xxxxxxxxxxxxxxxxxxxxxx");
                final DefaultListModel<Group<String>> g = new DefaultListModel<Group<String>>();
                g.insert(g.size(), g1);
                g.insert(g.size(), g2);
                g.insert(g.size(), g3);

                ItemRenderer<String> renderer = new ItemRenderer<String>()
                {
                    // One data object is reused and overwritten on every call.
                    private ItemRenderData data = new ItemRenderData();

                    public ItemRenderData getRenderData(String item, boolean isSelected, Color bgColor)
                    {
                        data.icon = Resources.getIcon("warn.png");
                        data.text = item;
                        data.rhsIcon = Resources.getIcon("arrow-right.png");
                        return data;
                    }
                };

                GroupedListView<String> glv = new GroupedListView<String>(g, renderer, null);

                ScrollableComponent sc = new ScrollableComponent(glv);
                sc.setTrackViewportWidth(true);
                sc.setTrackViewportHeight(false);
                f.getContentPane().add(new JScrollPane(sc));
                f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                f.setSize(700, 500);
                f.setVisible(true);

                glv.requestFocusInWindow();

                CSSwingUtilities.schedule(new ScheduledRunnable()
                {
                    public void execute()
                    {
                        g1.items.insert(0, "New Item!");
                    }
                }, 5000);

                // Test inserting a group between existing groups.
                CSSwingUtilities.schedule(new ScheduledRunnable()
                {
                    public void execute()
                    {
                        Group<String> g4 =
                            createTestGroup("id4", "Group 4", "4A xxxxxxxxxxxxxxxxxxxxxx",
                                "4B xxxxxxxxxxxxxxxxxxxxxx", "4C xxxxxxxxxxxxxxxxxxxxxx");

                        g.insert(1, g4);
                    }
                }, 10000);
            }
        });

    }

    /**
     * Wraps the items in a DefaultListModel and passes null as the group's last constructor
     * argument.
     */
    private static Group<String> createTestGroup(String id, String name, String... items)
    {
        DefaultListModel<String> list = new DefaultListModel<String>(Arrays.asList(items));
        return new Group<String>(id, name, list, null);
    }

    //--- Tooltip ----------------------------------------------------------------------------------------------------

    public String getToolTipText(MouseEvent event)
    {
        // If we're on an item, show the tooltip with the full text.
        // We need this, because there may be no enough space to view entire text field.
        Point p = event.getPoint();
        // No tooltip outside the group views or, below, off any item.
        GroupViewInterface<T> gv = groupViewAt(p);
        if (gv == null)
            return null;
        int index = gv.getItemIndex(p, getComponent());
        if (index < 0)
            return null;
        int componentWidth = gv.getComponent().getWidth();
        int prefferedWidth = gv.getItemPreferedWidth(index);
        String text = gv.getItemText(index);
        // A tooltip appears only when the item is wider than its view, i.e. clipped. Example:
        // preferred width 300 in a view 250 wide gives the full text; returning null shows no
        // tooltip.
        if (prefferedWidth > componentWidth && text != null)
            return text;
        return null; // No tooltip
    }
}
