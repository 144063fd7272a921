package com.evtator.client.uisupport.groupedlistview;

import com.evtator.client.support.misc.Group;

import java.awt.Component;
import java.awt.Point;

/**
 * Interface for implementations to lay out the content of a group.
 *
 * @param <T> the item type
 */
public interface GroupViewInterface<T> {

	/**
	 * @return	the {@link Component} itself
	 */
	Component getComponent();
	
	/**
	 * @return the group assigned to this GroupView
	 */
	Group<T> getGroup();
	
	/**
	 * retrieves the index of an item belonging to the group at a given location
	 * @param location the location relative to the component
	 * @param component the component
	 * @return the index of the item at the given location or -1 if no item is at the location.
	 */
	int getItemIndex(Point location, Component component);
	
	/**
	 * Checks whether a location lies on the group's header.
	 * @param location the location relative to the component to check
	 * @param component the component on which the point refers to.
	 * @return true if the location is on the header
	 */
	boolean isOnHeader(Point location, Component component);
	
	/**
	 * Scroll to make this item visible. 
	 * @param index the index of the item within the group
	 */
	void show(int index);

	/**
	 * Returns the preferred width of an item's content 
	 * @param index the index of the item within the group
	 * @return the preferred width
	 */
	int getItemPreferedWidth(int index);

	/**
	 * Returns the text of an item.
	 * @param index the index of the item within the group
	 * @return the item's text, or null if it has none
	 */
	String getItemText(int index);
}
