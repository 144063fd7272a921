package com.evtator.client.uisupport.xmleditor2;

import com.evtator.client.support.application.AppService;
import com.evtator.support.xml.AXml;

/**
 * Interface for Service that gives access to the {@link XMLEditor} slots.
 *
 */
public interface XMLEditorServiceInterface extends AppService {

    /**
     * Gets slot XML for given slot key.
     *
     * <em>Keep consistent with {@link XMLEditorExprEvaluator#setContext(XMLEditor)}.</em>
     *
     * @param  key slot name
     * @return slot XML or {@code null} if not existing slot is requested
     */
    AXml[] getSlot(String key);

    /**
     *  Gets currently used slot names - does not place any content into slot.
     *
     * @return slot names
     */
    Iterable<String> getSlotNames();

}
