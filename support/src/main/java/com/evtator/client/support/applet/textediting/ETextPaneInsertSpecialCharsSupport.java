/*
 * Adds a special-character submenu to the pane's context menu. install registers a provider with
 * the ETextPane. Each time the pane fills its popup menu, the provider builds the submenu from the
 * given character definitions through Util.createInsertSpecialCharMenu, passing the pane so a
 * chosen item can act on it.
 */
package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.setting.PrefsNode;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.structureeditor.ContextMenuItemProvider;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.Util;

import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ETextPaneInsertSpecialCharsSupport implements Installable {

   private final ETextPane textPane;
   private final List<RichTextEditorDef.UnicodeCharacterDef> specialCharacterDefs;

   public ETextPaneInsertSpecialCharsSupport(ETextPane textPane, List<RichTextEditorDef.UnicodeCharacterDef> specialCharacterDefs, PrefsNode prefsNode) {
      this.textPane = textPane;
      this.specialCharacterDefs = specialCharacterDefs;
   }
   
   
   public void install() {
      // The pane asks this provider for items every time it fills its popup menu, so the submenu
      // is built again on each popup rather than cached.
      textPane.addContextMenuItemProvider(new ContextMenuItemProviderImpl());
   }

   
   public void savePreferences() {
   }


   public void deinstall() {
   }

   
   
   private final class ContextMenuItemProviderImpl implements ContextMenuItemProvider {

      public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation, 
            StructureNode currentNode, Handler<JMenuItem> handler) {
         // With an empty list nothing reaches the handler, and ETextPane.fillPopupMenu then skips
         // this provider entirely, adding no separator for it.
         if (!specialCharacterDefs.isEmpty()) {
            JMenu specialCharMenu = Util.createInsertSpecialCharMenu(specialCharacterDefs, textPane);
            handler.handle(specialCharMenu);
         }
      }
      
   }
}
