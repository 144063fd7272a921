/*
 * Callback notified after the filter settings changed and were applied.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

public interface FilterWidgetListener {

  void filterChanged();

}
