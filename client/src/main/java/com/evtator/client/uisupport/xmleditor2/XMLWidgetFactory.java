package com.evtator.client.uisupport.xmleditor2;

import com.evtator.support.xml.AXml;

/**
 * Implementations build one widget per use-widget node; XMLWidgetFactoryMap holds one instance per
 * widget name, so an instance may serve many nodes.
 */
public interface XMLWidgetFactory {

  /**
   * Creates an XMLWidget.
   * @param xml
   *        the &lt;use-widget ...&gt; node, needed to access the attributes and child-elements describing the widget.
   * @param xmlEditor
   *        the XMLEditor instance, needed in case the widget contains child widgets.
   * @param dialog
   *        the XMLDialogPart to which the use-widget node belongs.
   * @param model
   *        the widget model.
   *
   * @return An XMLWidget
   */
  XMLWidget createWidget(AXml xml, XMLEditor xmlEditor, XMLDialogPart dialog, WidgetModel model);
}
