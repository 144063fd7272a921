package com.evtator.client.support.applet.misc;

/**
 * Interface for element which can be identified with other elements (e.g. objects of the same database entity).
 *
 */
public interface IdentifiableElement {

    /**
     * Returns true if the element's id the same as the id of object in question.
     *
     * @param object the object to compare with
     *
     * @return true if the element is the same
     */
    boolean isSameElement(Object object);
}
