/*
 * Opens a window named in the action XML. The constructor reads a window key and loads a window
 * class. The action is enabled only when both are known. Performing it reuses the window
 * registered under the key, or creates and initializes a new one, and then shows it.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

public class OpenWindowUIAction extends UIAction {

  private Class<? extends AbstractWindow> windowClass;
  private String windowKey;

  public OpenWindowUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml) {
    super(uiActionController, actionXml, menuItemXml);

    // Both attributes default to null when absent. If the class cannot be loaded, the failure is
    // logged and windowClass stays null, which keeps the action disabled.
    windowKey = actionXml.getAttr("window-key", null);
    String className = actionXml.getAttr("window-class", null);
    if (className != null) {
      try {
        windowClass = (Class<? extends AbstractWindow>) Class.forName(className);
      } catch (Exception e) {
        logger.log(Level.WARNING, "Cannot load window class \"" + className + "\"", e);
      }
    }
  }

  @Override
  public boolean calculateEnabledState() {
    return windowKey != null && windowClass != null && super.calculateEnabledState();
  }

  @Override
  public void uiActionPerformed(ActionEvent event) throws Exception {
    AbstractWindow window = AbstractWindow.cast(WindowRegistry.getWindow(windowKey));
    if (window == null) {
      // initWindow runs only for a freshly created window, before it is first shown.
      window = windowClass.newInstance();
      window.initWindow();
    }
    
    window.showWindow();
  }

}
