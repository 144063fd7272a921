package com.evtator.client.uisupport.groupedlistview;

import com.evtator.client.support.applet.misc.ListModel;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.Group;

import java.awt.Point;

public class GroupedListViewUtil
{

    /**
     * @param model
     * @param group
     * @return absolute (global) index of first group item, or -1 if the group is not in the model
     */
    public static <T> int absoluteStartIndex(ListModel<Group<T>> model, Group<T> group)
    {
        int absIndex = 0;
        for (int i = 0; i < model.size(); i++)
        {
            Group<T> g = model.get(i);
            if (g == group)
            {
                return absIndex;
            }
            absIndex += g.items.size();
        }

        return -1;
    }

    /**
     * @param absoluteIndices Absolute indices.
     * @return Given absolute indices that display items of specified group, as indices local to the group.
     */
    public static <T> int[] groupItemIndices(int[] absoluteIndices, ListModel<Group<T>> model, Group<T> group)
    {
        // The scratch array holds at most the group's item count; if the input repeats an index,
        // the count can overflow this array.
        int[] indices1 = new int[group.items.size()];
        // If the group is not in the model, the start is -1, so the range check runs from -1 up to
        // size-2.
        int absStartIndex = absoluteStartIndex(model, group);
        int n = 0;
        for (int i = 0; i < absoluteIndices.length; i++)
        {
            int absIndex = absoluteIndices[i];
            if (absIndex >= absStartIndex && absIndex < absStartIndex + group.items.size())
            {
                indices1[n++] = absIndex - absStartIndex;
            }
        }
        int[] indices2 = new int[n];
        System.arraycopy(indices1, 0, indices2, 0, n);
        return indices2;
    }

    /**
     * Return the absolute item index at coordinates. Coordinates are in the grouped
     * list view coordinates.
     * 
     * @return Returns absolute item index that is visible within the grouped list view,
     * or -1.
     */
    public static <T> int itemIndexAt(GroupedListViewInterface<T> groupedListView, int x, int y)
    {
        Point loc = new Point(x, y);
        GroupViewInterface<T> gv = groupedListView.groupViewAt(loc);
        int index = -1;
        if (gv != null)
        {
            index = gv.getItemIndex(loc, groupedListView.getComponent());
        }
        if (index >= 0)
        {
            return absoluteIndex(groupedListView, gv, index);
        }
        else
        {
            return -1;
        }
    }

    /**
     * @return Returns absolute item index of the given local index within the given group view.
     * @throws IllegalStateException if the group view's group is not in the model.
     */
    private static <T> int absoluteIndex(GroupedListViewInterface<T> groupedListView, GroupViewInterface<T> gv,
            int localIndex)
    {
        int addCount = 0;
        ListModel<Group<T>> model = groupedListView.getModel();
        for (int i = 0; i < model.size(); i++)
        {
            Group<?> g = model.get(i);
            if (MiscUtil.isEqual(g.id, gv.getGroup().id))
            {
                return addCount + localIndex;
            }
            addCount += g.items.size();
        }

        throw new IllegalStateException("No such group");
    }

    /**
     * @param absoluteIndex Index of an item in the grouped list view.
     * @return GroupView the item refers to, or null, if it is out of index range.
     */
    public static <T> GroupViewInterface<T> groupViewForAbsoluteIndex(GroupedListViewInterface<T> groupedListView,
            int absoluteIndex)
    {
        // Only an upper bound is checked, so a negative index maps to the first group; past the
        // last item it returns null.
        int addCount = 0;
        ListModel<Group<T>> model = groupedListView.getModel();
        for (int i = 0; i < model.size(); i++)
        {
            Group<T> g = model.get(i);
            if (absoluteIndex < addCount + g.items.size())
            {
                return groupedListView.getGroupView(i);
            }
            addCount += g.items.size();
        }
        return null;
    }

    /**
     * Return the group view for coordinates or null, if these aren't coordinates on some group's header.
     * Coordinates are in the grouped list view coordinates.
     */
    public static <T> GroupViewInterface<T> groupViewForHeaderAt(GroupedListViewInterface<T> groupedListView, int x,
            int y)
    {
        Point loc = new Point(x, y);
        GroupViewInterface<T> gv = groupedListView.groupViewAt(loc);
        if (gv == null)
        {
            return null;
        }
        // The point is a location in the list view, which isOnHeader receives together with that
        // component.
        if (gv.isOnHeader(loc, groupedListView.getComponent()))
        {
            return gv;
        }
        else
        {
            return null;
        }
    }

}
