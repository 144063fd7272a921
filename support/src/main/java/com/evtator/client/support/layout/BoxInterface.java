package com.evtator.client.support.layout;

import com.evtator.support.layout.AssetPlacementKey;
import com.evtator.support.layout.PlacementMethod;
import com.evtator.support.xml.AXml;

/**
 * Read-only view of a layout box; sizes and page positions are in millimetres.
 */
public interface BoxInterface {

	String getUid();

	/**
	 * Document of box.
	 */
	DocumentInterface getDocument();

	double getWidthMm();

	double getHeightMm();

	double getPageXMm();

	double getPageYMm();

	/**
	 * Boxes with the same group id are returned together by DocumentInterface.getBoxesByGroupId.
	 */
	int getGroupId();

	/**
	 * Content type of the box.
	 */
	String getContentType();

	boolean isTextBox();

	boolean isPictureBox();

	boolean isPageareaBox();

	boolean isMultiStateObject();

	String getPlacementCategory();

	String getTransformationKey();

	/**
	 * Priority for placing text into this box.
	 */
	int getPriority();

	/**
	 * Whether this box has a preceding box in its text link chain.
	 */
	boolean hasPreviousTextBox();

	/**
	 * Returns the first box in the link chain of this box.
	 */
	BoxInterface getFirstTextBox();

	/**
	 * Whether this box can be used to place into.
	 */
	boolean canPlaceContent();

	/**
	 * Whether this box can be used to place attributes into.
	 */
	boolean canPlaceAttributes();

	/**
	 * Placement method of box.
	 */
	PlacementMethod getPlacementMethod();

	/**
	 * Returns an array of mimetypes of possible text data.
	 */
	String[] getPlacableTextMimetypes();

	int getZOrder();

	AXml getMetadata();

	/**
	 * useOverride chooses whether an override key is taken into account.
	 */
	AssetPlacementKey getPlacementKey(boolean useOverride);

	boolean hasPlacedAsset();

	boolean isAutoFit();
}
