/*
 * Declares what the helpers in GroupedListViewUtil use from a grouped list view: its group model,
 * its Swing component, group views by index or point, selection syncing, and selection change
 * listeners.
 */
package com.evtator.client.uisupport.groupedlistview;

import com.evtator.client.support.applet.misc.ListModel;
import com.evtator.client.support.misc.Group;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

public interface GroupedListViewInterface<T>
{

    public abstract ListModel<Group<T>> getModel();

    public abstract JComponent getComponent();

    public abstract GroupViewInterface<T> getGroupView(int index);

    public abstract GroupViewInterface<T> groupViewAt(Point p);

    public abstract void updateViewSelection();

    public abstract void addSelectionChangeListener(ChangeListener l);

    public abstract void removeSelectionChangeListener(ChangeListener l);

}
