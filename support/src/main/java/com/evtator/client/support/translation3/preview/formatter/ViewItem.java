/*
 * Pairs a View with an AXml element, through two accessors that take no arguments.
 */
package com.evtator.client.support.translation3.preview.formatter;

import com.evtator.client.support.translation3.preview.view.View;
import com.evtator.support.xml.AXml;

public interface ViewItem<T>
{
    View<T> view();
    AXml xhtmlElement();
}
