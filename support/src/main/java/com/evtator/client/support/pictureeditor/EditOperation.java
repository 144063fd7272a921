/*
 * A picture edit that produces the edited picture and its XML record.
 */
package com.evtator.client.support.pictureeditor;

import com.evtator.support.xml.AXml;

public interface EditOperation {

    Picture createTargetPicture(Picture sourcePicture);

    AXml createOpXml(Picture sourcePicture);

}
