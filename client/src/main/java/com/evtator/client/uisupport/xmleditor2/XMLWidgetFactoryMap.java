package com.evtator.client.uisupport.xmleditor2;

import java.util.Map;

/**
 * A map that maps widget names to XMLWidgetFactories. The widget names correspond to the "name"
 * attributes from the "use-widget" nodes in the metainfo.<br><br>
 * Use the getFactory(...) method to retrieve the registered XMLWidgetFactory for a given widget-name.
 */
class XMLWidgetFactoryMap {

  /**
   * Map containing one XMLWidgetFactory instance for every widget-name.
   */
  private final Map<String, XMLWidgetFactory> widgetFactories;


  /**
   * The map is kept as given, not copied; a null map is allowed and makes every lookup return
   * null.
   */
  XMLWidgetFactoryMap(Map<String, XMLWidgetFactory> widgetFactories) {
    this.widgetFactories = widgetFactories;
  }

  /**
   * @param widgetName the widget name
   *
   * @return  An XMLWidgetFactory that is able to construct a widget for the given widgetName, or null if
   *          a widget for this widgetName cannot be constructed.
   */
  XMLWidgetFactory getFactory(String widgetName) {
    // A null map means no widget names are registered, so every name yields null instead of
    // throwing.
    if (widgetFactories == null) return null;
    // An unknown name also yields null; callers must treat null as "widget cannot be constructed".
    return widgetFactories.get(widgetName);
  }
}
