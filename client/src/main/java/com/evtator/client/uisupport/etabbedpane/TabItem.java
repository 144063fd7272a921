/*
 * Holds what a tabbed pane needs for one tab: a title, an icon, the content component, whether the
 * user may close it, and a menu item generator. The title is resolved through a client property on
 * the component, which takes priority over the title given to the constructor.
 */
package com.evtator.client.uisupport.etabbedpane;

import com.evtator.client.support.applet.misc.Generator;
import com.evtator.client.support.applet.util.AppletUtil;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class TabItem {
   /**
    * This field is private because callers must go through getTitle, which may return a client
    * property instead.
    */
   private final String title;
   public final Icon icon;
   public final Component component;
   public final boolean closeableByUser;
   public final Generator<JMenuItem> menuItemGeneratorOpt;

   public TabItem(String title, Icon icon, Component component, Generator<JMenuItem> menuItemGeneratorOpt) {
      // This constructor makes the tab closeable by the user by default.
      this(title, icon, component, true, menuItemGeneratorOpt);
   }

   public TabItem(String title, Icon icon, Component component, boolean closeableByUser, Generator<JMenuItem> menuItemGeneratorOpt) {
      this.title = title;
      this.icon = icon;
      this.component = component;
      this.closeableByUser = closeableByUser;
      this.menuItemGeneratorOpt = menuItemGeneratorOpt;
   }

   public String getTitle() {
      if (component instanceof JComponent) {
         // The constructor title is used when the component is not a JComponent or when the
         // property is null.
         String t = AppletUtil.getClientProperty((JComponent)component, "tab-title-client-property", String.class);
         if (t != null) {
            return t;
         }
      }
      return title;
   }
}
