package com.evtator.client.support.layout;

import java.util.List;

/**
 * Read-only view of a layout document and lookup of its boxes.
 */
public interface DocumentInterface {

	/**
	 * Return boxes that belong to the group {@code groupId}
	 */
	List<? extends BoxInterface> getBoxesByGroupId(int groupId);

	/**
	 * Return the boxes that are in the same group as {@code belongingToBox}
	 */
	List<? extends BoxInterface> getBoxesOfSameGroup(BoxInterface belongingToBox);

	/**
	 * Mimetype of document.
	 */
	String getMimetype();

	LayoutPreferences getPreferences();

	/**
	 * Looks up a box by the same uid that BoxInterface.getUid returns.
	 */
	BoxInterface getBoxByUid(String uid);
}
