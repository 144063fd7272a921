/*
 * Lets the user choose the font family and size of an ETextPane through a settings dialog opened
 * from the pane's context menu. Two Var settings are bound to a preferences node under font-family
 * and font-size. An updater bound to both rebuilds the pane's plain font when either changes,
 * falling back to the default font's family and size for unset values. The dialog edits these same
 * Vars through setting components, and is shown through
 * Binding.showModalDialogAndPerformCollectiveChanges. A preview text area inside it follows the
 * values currently entered in those components.
 */
package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.setting.InvalidValueException;
import com.evtator.client.support.applet.misc.setting.PrefsNode;
import com.evtator.client.support.applet.misc.settingui.AbstractSettingsDialog;
import com.evtator.client.support.applet.misc.settingui.EnumSettingComponent;
import com.evtator.client.support.applet.misc.settingui.IntSettingComponent;
import com.evtator.client.support.applet.misc.var.Binding;
import com.evtator.client.support.applet.misc.var.Preferences;
import com.evtator.client.support.applet.misc.var.Updater;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.structureeditor.ContextMenuItemProvider;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.applet.util.ParsableValues;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * This {@link Installable} adds font selection action to the context menu and handles font selection itself.
 */
public class FontSelectionSupport implements Installable {

   private final ETextPane textPane;
   private final Font dfltFont;
   private final Var<String> fontFamilySetting;
   private final Var<Integer> fontSizeSetting;
   private final PrefsNode prefsNode;

   public FontSelectionSupport(ETextPane textPane, Font dfltFont, PrefsNode preferences) {
	  this.textPane = textPane;
	  this.dfltFont = dfltFont;
	  prefsNode = preferences;
	  fontFamilySetting = Var.create();
	  fontSizeSetting = Var.create();
   }

   @Override
   public void install() {
	  // Preferences are bound before the updater, so the explicit update below reads any stored
	  // family and size.
	  Preferences.bind(fontFamilySetting, prefsNode, "font-family", ParsableValues.stringInstance());
	  Preferences.bind(fontSizeSetting, prefsNode, "font-size", ParsableValues.integerInstance());

	  final Updater updater = new Updater() {
		 @Override
		 public void update() {
			updateTextPaneFont();
		 }

	  };
	  Binding.bind(fontFamilySetting, updater, false);
	  Binding.bind(fontSizeSetting, updater, false);

	  // Called directly so the pane gets its font at install time, not only on a later change.
	  updater.update();

	  // The provider adds the font item to every context menu, whatever the offset, selection or
	  // nodes.
	  textPane.addContextMenuItemProvider(new ContextMenuItemProviderImpl());
   }

   @Override
   public void savePreferences() {
	  // nothing to do here
   }

   @Override
   public void deinstall() {
   }

   /**
    * Unset settings fall back to the default font; for example, an unset family with size 14 gives
    * the default family at 14 pt, always in Font.PLAIN.
    */
   private void updateTextPaneFont() {
	  Font f = new Font(
		  fontFamilySetting.getValue(dfltFont.getFamily()),
		  Font.PLAIN,
		  fontSizeSetting.getValue(dfltFont.getSize()).intValue());
	  textPane.setFont(f);
   }

   private class ChooseFontAction extends AbstractAction {

	  public ChooseFontAction() {
		 super(Resources.getLocalizedString("font") + "...");
	  }

	  @Override
	  public void actionPerformed(ActionEvent e) {
		 // find the frame
         Frame owner = null;
		 // The dialog owner is the pane's window only when that window is a Frame; otherwise null
		 // is passed.
		 Window w = SwingUtilities.getWindowAncestor(textPane);
		 if (w instanceof Frame) {
			owner = (Frame)w;
		 }
		 AbstractSettingsDialog dialog = new SettingDialogImpl(owner);
		 // Packing before centring lets setLocationRelativeTo use the dialog's final size.
		 dialog.pack();
		 dialog.setLocationRelativeTo(owner);
		 Binding.showModalDialogAndPerformCollectiveChanges(dialog);
	  }
   }

   private class ContextMenuItemProviderImpl implements ContextMenuItemProvider {
	  @Override
	  public void provideItems(int offset, boolean onSelection, StructureNode nodeAtLocation, StructureNode currentNode,
			Handler<JMenuItem> handler) {
		 handler.handle(new JMenuItem(new ChooseFontAction()));
	  }
   }

   private class SettingDialogImpl extends AbstractSettingsDialog {

	  public SettingDialogImpl(Frame owner) {
		 super(owner, Resources.getLocalizedString("font"), Resources.localizer);
		 addSettings();
	  }

	  private void addSettings() {
		 // font name
		 EnumSettingComponent.KeyLocalizer keyLocalizer = new EnumSettingComponent.KeyLocalizer() {
			@Override
			public String displayName(String value) {
			   if (value == null) {
				  return "";
			   }
			   return value;
			}
		 };
		 String[] availableFontFamilyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		 String[] fontFamilyValues = new String[availableFontFamilyNames.length + 1];
		 // Index 0 holds null for the default family, which the localizer above shows as an empty
		 // label; the system families follow, shifted by one.
		 fontFamilyValues[0] = null; // dflt
		 for (int i = 0; i < availableFontFamilyNames.length; i++) {
			fontFamilyValues[i + 1] = availableFontFamilyNames[i];
		 }

		 EnumSettingComponent familySC = new EnumSettingComponent(fontFamilySetting, dfltFont.getFamily(), keyLocalizer, fontFamilyValues);
		 addSetting("font-family", familySC);

		 // font size
		 IntSettingComponent sizeSC = new IntSettingComponent(fontSizeSetting, 6, 144, true, "" + dfltFont.getSize(), "pt");
		 addSetting("font-size", sizeSC);

		 addStrut(10);

		 // preview
		 PreviewComponent preview = new PreviewComponent(familySC, sizeSC, this);
		 // The preview is built last, after both components it listens to exist.
		 addComponent("preview", preview);
	  }
   }

   /**
    * Previews the family and size entered in the dialog's components rather than the stored
    * settings, and repacks the dialog after each change because a new font size changes its
    * preferred size.
    */
   private class PreviewComponent extends JTextArea implements Handler<Void> {

	  private final EnumSettingComponent familySC;
	  private final IntSettingComponent sizeSC;
	  private final SettingDialogImpl dialog;

	  public PreviewComponent(EnumSettingComponent familySC, IntSettingComponent sizeSC, SettingDialogImpl dialog) {
		 super("Lorem ipsum\ndolor sit amet.", 3, 15);
		 this.familySC = familySC;
		 this.sizeSC = sizeSC;
		 this.dialog = dialog;

		 updateFont();

		 familySC.addChangeListener(this);
		 sizeSC.addChangeListener(this);
	  }

	  @Override
	  public void handle(Void object) {
		 updateFont();
		 dialog.pack();
	  }

	  public void updateFont() {
		 try {
			String family = familySC.getValue();
			// A null family makes Font use its default name; an InvalidValueException from either
			// getValue leaves the preview font unchanged.
			Font f = new Font(family, Font.PLAIN, MiscUtil.dflt(sizeSC.getValue(), dfltFont.getSize()));
			setFont(f);
		 } catch (InvalidValueException e) {
			// TODO: display errror
		 }
	  }

   }
}
