/*
 * Shows a centred icon that the editor looks up from the widget XML's key attribute; nothing is
 * built in headless mode, and a missing key or an unknown icon only logs a warning and leaves the
 * label blank.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class IconWidget extends XMLWidget {

  private JLabel label;

  /**
   * <code>
   *   <xew:widget type="icon">
   *     <xe:attr name="key" object-type="String">arrow.down</xe:attr>
   *   </xew:widget>
   * </code>
   */
  public IconWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
    super("icon", widgetXml, xmlEditor, dialogPart, model, false);
  }

  @Override
  protected void createComponents() {
    if (xmlEditor.isHeadless())
      return; // RETURN
    component = label = new JLabel("", SwingConstants.CENTER);

    String iconKey = widgetXml.getAttr("key", null);
    if (iconKey != null) {
      Icon icon = xmlEditor.getIcon(iconKey);
      if (icon != null) {
        label.setIcon(icon);
      }
      else {
        logger.warning("icon \"" + iconKey + "\" not found for widget " + toDebugString());
      }
    }
    else {
      logger.warning("missing icon key for widget " + toDebugString());
    }

    // Styles are applied even when no icon was found, so a failed lookup still gives a styled,
    // empty label.
    applyStyles(component);
  }

}
