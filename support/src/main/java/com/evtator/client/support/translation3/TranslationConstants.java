/*
 * Holds the element name and header attribute used for group elements.
 */
package com.evtator.client.support.translation3;

public class TranslationConstants {

    public final static String GROUP_ELEMENT_NAME = "$group$";

    public final static String GROUP_HEADER_ATTR = "header";

}
