/*
 * Lets an ETextPane show otherwise invisible characters, switched by a boolean setting stored in
 * preferences under "show-invisibles". install binds the setting to the prefs node, adds a context
 * menu toggle for it, and swaps in an editor kit. That kit keeps the pane's existing document, and
 * its view factory renders text runs as ELabelView, handing over the same setting and character
 * definitions. Icon leaves become EIconView, and every other element falls through to the default
 * styled view factory.
 */
package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.setting.PrefsNode;
import com.evtator.client.support.applet.misc.var.Preferences;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.option.ui.BooleanOptionMenuItem;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorDef;
import com.evtator.client.support.applet.structureeditor.ContextMenuItemProvider;
import com.evtator.client.support.applet.structureeditor.impl.EIconView;
import com.evtator.client.support.applet.structureeditor.impl.ELabelView;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.Util;
import com.evtator.client.support.applet.util.ParsableValues;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class ETextPaneShowSpecialCharsSupport implements Installable {

   private final ETextPane textPane;
   private final List<RichTextEditorDef.UnicodeCharacterDef> unicodeCharacterDefsOpt;
   private final PrefsNode prefsNode;
   /**
    * Starts as true until install binds it to preferences. The same Var instance is given to the
    * menu toggle and to each ELabelView the factory creates.
    */
   private final Var<Boolean> setting;


   public ETextPaneShowSpecialCharsSupport(ETextPane textPane, List<RichTextEditorDef.UnicodeCharacterDef> unicodeCharacterDefsOpt, PrefsNode prefsNode) {
      this.textPane = textPane;
      this.unicodeCharacterDefsOpt = unicodeCharacterDefsOpt;
      this.prefsNode = prefsNode;
      this.setting = Var.create(true);
   }
   
   
   public void install() {
      Preferences.bind(setting, prefsNode, "show-invisibles", ParsableValues.booleanInstance());
      textPane.addContextMenuItemProvider(new ContextMenuItemProviderImpl());
      // The document is read before setEditorKit runs. JEditorPane.setEditorKit installs
      // kit.createDefaultDocument(), which here returns that same document, so existing text and
      // document listeners stay attached.
      textPane.setEditorKit(new EditorKitImpl(textPane.getDocument()));
   }


   public void savePreferences() {
   }


   public void deinstall() {
   }
   
   
   public class EditorKitImpl extends StyledEditorKit {

      private final Document document;
      private ViewFactory viewFactoryWrapper;

      public EditorKitImpl(Document document) {
         this.document = document;
      }

      @Override
      public ViewFactory getViewFactory() {
         // Built lazily and cached, so repeated calls return one wrapper around the
         // StyledEditorKit default factory.
         if (viewFactoryWrapper == null) {
            viewFactoryWrapper = new ViewFactoryWrapper(super.getViewFactory());
         }
         return viewFactoryWrapper;
      }

      @Override
      public Document createDefaultDocument() {
         return document;
      }
   }


   private class ViewFactoryWrapper implements ViewFactory {

      private ViewFactory parent;


      public ViewFactoryWrapper(ViewFactory parent) {
         this.parent = parent;
      }


      public View create(Element elem) {
         // "content" is the name AbstractDocument gives to leaf text runs. Testing it first sends
         // every text run to ELabelView before the icon check is reached.
         if ("content".equals(elem.getName())) {
            List<RichTextEditorDef.UnicodeCharacterDef> charDefs = unicodeCharacterDefsOpt;
            // A null definition list is replaced by an empty one, so ELabelView always receives a
            // list.
            if (charDefs == null) {
               charDefs = Collections.emptyList();
            }
            return new ELabelView(elem, setting, charDefs, Util.SPECIAL_CHAR_COLOR);
         }
         AttributeSet attributes = elem.getAttributes();
         Icon icon = StyleConstants.getIcon(attributes);
         if (icon != null) {
            return new EIconView( elem );
         }
         return parent.create(elem);
      }
   }
   
   
   private class ContextMenuItemProviderImpl implements ContextMenuItemProvider {

      public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation, 
               StructureNode currentNode, Handler<JMenuItem> handler) {
         // Each popup gets a fresh item bound to the shared setting, so its checked state shows
         // the current value and toggling it changes that setting.
         handler.handle(new BooleanOptionMenuItem(setting, Resources.getLocalizedString("show-invisibles")));
      }
   }
}
