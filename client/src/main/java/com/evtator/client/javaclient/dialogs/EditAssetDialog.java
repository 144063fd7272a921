/*
 * A dialog for editing one or more assets in an embedded XML editor panel, with OK and Cancel
 * buttons and, for several assets, side lists of assets and asset types. Picking entries in either
 * list narrows which assets the editor shows, and the two selection handlers share flags so that
 * each one's own list changes don't trigger the other. Pressing OK commits any pending edits,
 * validates every asset, and either goes to the first invalid one or submits. Submitting and
 * cancelling go to an optional close handler or else set the result and close the window. When
 * there are several assets, the split-pane divider positions are saved to instance preferences and
 * restored from them.
 */
package com.evtator.client.javaclient.dialogs;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.DialogDefinitionItem;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.misc.ListSet;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.DialogImpl;
import com.evtator.client.uisupport.application.FloatingDialogImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.etabbedpane.TabItem;
import com.evtator.client.uisupport.etabbedpane.TabbedPane;
import com.evtator.client.uisupport.swing.SplitPane;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectIterable;
import com.evtator.support.model.DataObjectXmlAttr;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JRootPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for asset editing.
 */
public class EditAssetDialog extends AbstractWindow {

   /**
    * Every asset the dialog was opened with, in the order used by both lists; selected indexes
    * always refer to positions in this array.
    */
   private final AssetRef[] assets;
   private final XMLDialogDescription dialogDesc;

   private EditAssetPanel xmlEditorPanel;
   private JList assetListBox;
   private JList typeListBox;
   private EScrollPane assetScrollPane;
   /**
    * True while the window is pinned always-on-top after showWindow; the first deactivation or a
    * one-second timer clears it.
    */
   private boolean lockedOnTop = true;
   /**
    * Indexes into assets of the last non-empty asset selection; getSelectedAssets reads these, not
    * the live list.
    */
   private int[] lastSelectedAssetIndexes;
   /**
    * Indexes into the type list's model of the last non-empty type selection; empty when the
    * selection came from the asset list.
    */
   private int[] lastSelectedTypeIndexes;
   private AssetListSelectionHandler assetListSelectionHandler;
   private TypeListSelectionHandler typeListSelectionHandler;

   private JButton buttonOK;
   private JButton buttonCancel;

   private SplitPane assetsAndTypesSplitPanel;
   private SplitPane leftRightSplitPanel;

   private DialogCloseHandler closeHandler;
   /**
    * Set only while a close handler callback runs, so a nested onSubmit or onCancel made by the
    * handler takes the plain close path instead of calling the handler again.
    */
   private boolean closeHandlerCalled;
   /**
    * Becomes true only after OK passes validation; windowClosed publishes it as the result.
    */
   private boolean ok;
   /**
    * Glass pane that was in place before setWindowEnabled(false) swapped in the disabling one;
    * restored on re-enable.
    */
   private Component origGlassPane;
   /**
    * Guards against replacing the glass pane twice, which would save the disabling pane as the
    * original.
    */
   private boolean disableGlassPaneSet;

   public EditAssetDialog(AssetRef[] assets, XMLDialogDescription dialogDesc) {
      this(assets, dialogDesc, null);
   }

   /**
    * The close handler may be null, in which case OK and Cancel set the result and close the
    * window directly.
    */
   public EditAssetDialog(AssetRef[] assets, XMLDialogDescription dialogDesc, DialogCloseHandler closeHandler) {
      // The window key gets a "-multiple" suffix for several assets, so the single and multi
      // layouts keep separate window preferences.
      super(assets.length == 1 ? dialogDesc.type : dialogDesc.type + "-multiple");

      // This check runs after the super call, which has already read assets.length.
      if (assets.length == 0)
         throw new IllegalArgumentException("Attempt to create an EditAssetDialog without assets");

      this.assets = assets;
      this.dialogDesc = dialogDesc;
      // Starts with every index selected, so for 3 assets this is {0, 1, 2}, matching the full
      // selection made in init.
      this.lastSelectedAssetIndexes = new int[assets.length];
      this.lastSelectedTypeIndexes = new int[0];
      for (int i = 0; i < assets.length; i++) {
         this.lastSelectedAssetIndexes[i] = i;
      }

      prepareXmlDataAttributes();

      this.closeHandler = closeHandler;
   }

   public void setDialogCloseHandler(DialogCloseHandler handler) {
      this.closeHandler = handler;
   }

   public DialogCloseHandler getDialogCloseHandler() {
      return this.closeHandler;
   }

   /**
    * With a handler, the handler decides whether to close; closeHandlerCalled makes a re-entrant
    * call from inside onOk fall through to the else branch, which sets TRUE and closes.
    */
   protected void onSubmit() {
      if (closeHandler != null && !closeHandlerCalled) {
         closeHandlerCalled = true;
         try {
            closeHandler.onOk(this);
         } finally {
            closeHandlerCalled = false;
         }
      } else {
         result.setObject(Boolean.TRUE);
         close();
      }
   }

   /**
    * Mirrors onSubmit: a handler gets onCancel once, and a nested call made from inside it sets a
    * null result and closes.
    */
   protected void onCancel() {
      if (closeHandler != null && !closeHandlerCalled) {
         closeHandlerCalled = true;
         try {
            closeHandler.onCancel(this);
         } finally {
            closeHandlerCalled = false;
         }
      } else {
         result.setObject(null);
         close();
      }
   }

   @Override
   public void cancel() {
      onCancel();
   }

   public AssetRef[] getAssets() {
      return assets;
   }

   /**
    * Ensure that all XML data attributes are managed.
    */
   private void prepareXmlDataAttributes() {
      // Only unregistered assets are walked; registered ones are skipped.
      for (AssetRef assetRef : assets) {
         if (!assetRef.isRegistered())
            prepareXmlDataAttributes((DataObject<?>) assetRef.getAsset());
      }
   }

   /**
    * Depth-first walk: an XML attribute node is made transactional recursively and its subtree is
    * not walked further, while any other node recurses into each child from getAll.
    */
   private void prepareXmlDataAttributes(DataObject<?> dto) {
      if ((Object) dto instanceof DataObjectXmlAttr) {
         dto.setTransactionalRecursive(true);
      } else {
         DataObjectIterable<?> children = dto.getAll();
         for (Iterator i = children.iterator(); i.hasNext();) {
            DataObject<?> child = (DataObject<?>) i.next();
            prepareXmlDataAttributes(child);
         }
      }
   }

   @Override
   protected WindowImpl createWindowComponent() {
      // Modal dialogs are attached to the owner from the description; non-modal ones become
      // floating dialogs.
      if (dialogDesc.isModal)
         return DialogImpl.create(this, dialogDesc.owner);
      else
         return new FloatingDialogImpl(this);
   }

   @Override
   protected void init(Map<String, Object> properties) {
      // Fills in the session's dialog definition XML when the description has none; this writes
      // into the shared description object.
      if (dialogDesc.editorDef == null) {
         dialogDesc.editorDef  = appSession.getDialogDefinitionXml();
      }

      String title = dialogDesc.title;
      String quoteStart = appSession.getLocalizedString("quote-start");
      String quoteEnd = appSession.getLocalizedString("quote-end");
      // An explicit title is used unchanged; otherwise it comes from the definition's window title
      // plus asset details, for example "Edit" with one asset named Foo gives "Edit " + quoteStart
      // + "Foo" + quoteEnd, and "Edit" with 3 assets gives "Edit (3 " + the localized "assets" +
      // ")".
      if (title == null) {
         DialogDefinitionItem dialogItem = ApplicationSession.getDialogItem(
               dialogDesc.type, dialogDesc.editorDef);
         if (dialogItem != null)
            title = dialogItem.getWindowTitle();

         // For one asset with no name and no definition title, the localized no-name text is used;
         // a name with no definition title gives just the quoted name.
         if (assets.length == 1) {
            if (title != null && assets[0].getName() != null)
               title += " " + quoteStart + assets[0].getName() + quoteEnd;
            else if (assets[0].getName() != null)
               title = quoteStart + assets[0].getName() + quoteEnd;
            else if (title == null)
               title = appSession.getLocalizedString("asset-no-name");
         } else {
            if (title != null) {
               title += " (" + assets.length + " "
                  + appSession.getLocalizedString("assets") + ")";
            } else {
               title = assets.length + " "
                  + appSession.getLocalizedString("assets");
            }
         }
      }
      setTitle(title);

      // The editor reports content changes by source key: a name edit only repaints the asset
      // list, because entries read the name live in toString, while a type edit rebuilds the whole
      // type list model.
      xmlEditorPanel = new EditAssetPanel(dialogDesc, this, assets) {
         @Override
         protected void contentChanged(XMLWidget widget, String sourceKey) {
            if ("@name".equals(sourceKey)) {
               assetListBox.revalidate();
               assetListBox.repaint();
            } else if ("@type".equals(sourceKey)) {
               typeListBox.setModel(createAssetTypeListModel());
            }
         }
      };

      ActionListener actionListener = new ActionListener() {
         @Override
         public void actionPerformed(final ActionEvent e) {
            doAction(e);
         }
      };

      buttonOK = new JButton(AbstractUIApplication.getOkButtonText());
      buttonCancel = new JButton(AbstractUIApplication.getCancelButtonText());
      buttonOK.addActionListener(actionListener);
      buttonCancel.addActionListener(actionListener);
      JComponent buttonPane = CSSwingUtilities.createButtonPanel(buttonOK, buttonCancel);
      // avoid full resize of buttonPane to the splitPane size on maximize dialog:
      buttonPane.setMaximumSize(buttonPane.getPreferredSize());

      // The horizontal glue before the button pane pushes the buttons to the right edge.
      TransparentPanel bottomPane = new TransparentPanel();
      if (!Colors.isDarkLookAndFeel())
         bottomPane.setBackground(Colors.getDockableBackgroundOpaque());
      bottomPane.setLayout(new BoxLayout(bottomPane, BoxLayout.X_AXIS));

      bottomPane.add(Box.createHorizontalGlue());
      bottomPane.add(buttonPane);

      // Both lists hold ListEntry objects, which the shared renderer needs in order to draw text
      // and icon.
      assetListBox = new JList(createAssetListModel());
      typeListBox = new JList(createAssetTypeListModel());
      MyListCellRenderer renderer = new MyListCellRenderer();
      assetListBox.setCellRenderer(renderer);
      typeListBox.setCellRenderer(renderer);

      assetListBox.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      typeListBox.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      // All assets start selected, and this happens before the listeners are attached, so the
      // initial selection does not trigger updateAssetSelection.
      assetListBox.getSelectionModel().addSelectionInterval(0, assets.length - 1);

      assetListSelectionHandler = new AssetListSelectionHandler();
      assetListBox.addListSelectionListener(assetListSelectionHandler);

      typeListSelectionHandler = new TypeListSelectionHandler();
      typeListBox.addListSelectionListener(typeListSelectionHandler);

      assetScrollPane = new EScrollPane(assetListBox);
      EScrollPane typeScrollPane = new EScrollPane(typeListBox);
      assetScrollPane.setShowBorderWhenViewNotFocused(false);
      typeScrollPane.setShowBorderWhenViewNotFocused(false);
      assetScrollPane.setPreferredSize(new Dimension(150, 80));
      typeScrollPane.setPreferredSize(new Dimension(150, 80));

      // put each list into its own single tab panel
      SingleTabPanel box1 = new SingleTabPanel(appSession.getLocalizedString("assets"), assetScrollPane);
      SingleTabPanel box2 = new SingleTabPanel(appSession.getLocalizedString("asset-types"), typeScrollPane);

      // 0: assets above types
      assetsAndTypesSplitPanel = new SplitPane(0, box1, box2);

      JComponent mainPanel = getMainPane();
      mainPanel.add(bottomPane, BorderLayout.SOUTH);

      // Only several assets get the lists; a single asset puts the editor straight into the
      // center, and the split panes are then never registered or saved.
      if (assets.length > 1) {
         // 1: lists left of the editor
         leftRightSplitPanel = new SplitPane(1, assetsAndTypesSplitPanel, xmlEditorPanel);
         mainPanel.add(leftRightSplitPanel, BorderLayout.CENTER);
      } else {
         mainPanel.add(xmlEditorPanel, BorderLayout.CENTER);
      }

      JRootPane rootPane = getRootPane();
      // Enter triggers OK through the root pane's default button.
      rootPane.setDefaultButton(buttonOK);

      // One-shot listener: focus goes to the editor's first field when the window first opens, and
      // the listener then removes itself.
      windowImpl.addWindowListener(new WindowAdapter() {
         @Override
         public void windowOpened(WindowEvent e) {
            xmlEditorPanel.getXmlEditor().transferFocusToFirstFocusableComponent();
            windowImpl.removeWindowListener(this);
         }
      });


      // The defaults of 200 and 300 apply when no saved position exists; savePreferences writes
      // the same attribute names back.
      if (assets.length > 1) {
         registerSplitable(assetsAndTypesSplitPanel);
         registerSplitable(leftRightSplitPanel);
         AXml prefs = getInstancePreferenceElement(true);
         leftRightSplitPanel.setSavedDividerPosition(
            prefs.getAttrInt("horizontal-divider", 200));

         assetsAndTypesSplitPanel.setSavedDividerPosition(
            prefs.getAttrInt("vertical-divider", 300));
      }
   }

   private DefaultListModel createAssetListModel() {
      DefaultListModel assetListModel = new DefaultListModel();
      for (AssetRef asset : assets) {
         assetListModel.addElement(new AssetListEntry(asset, appSession.getAssetIcon(asset.getAsset())));
      }
      return assetListModel;
   }

   private DefaultListModel createAssetTypeListModel() {
      // Distinct type codes are collected from the assets, then each is resolved to a display
      // entry.
      List<String> assetTypes = new ListSet();
      for (AssetRef asset : assets) {
         assetTypes.add(asset.getType());
      }

      List<TypeListEntry> typeListEntries = new ArrayList<TypeListEntry>();
      CachedTables cachedTables = appSession.getCachedTables();
      for (String type : assetTypes) {
         // When the cached tables have no typedef, the raw type code serves as the display name
         // and "default" as the application used for the icon lookup.
         AssetTypedef assetTypeDef = (AssetTypedef) (Object) cachedTables.getEntry(AssetTypedef.newPk(type));
         String typeName = assetTypeDef != null
            ? assetTypeDef.getName()
            : type;
         String application = assetTypeDef != null
            ? assetTypeDef.getDefApplication()
            : "default";
         Icon icon = appSession.getMenuItemIcon(type, application);
         typeListEntries.add(new TypeListEntry(type, typeName, icon));
      }

      // Entries are ordered by display name with the default-locale Collator, so the order follows
      // locale rules rather than plain char codes.
      Collections.sort(typeListEntries, new Comparator<TypeListEntry>() {
         private final Collator collator = Collator.getInstance();

         @Override
         public int compare(TypeListEntry o1, TypeListEntry o2) {
            return collator.compare(o1.name, o2.name);
         }
      });

      DefaultListModel typeListModel = new DefaultListModel();
      for (TypeListEntry entry : typeListEntries) {
         typeListModel.addElement(entry);
      }
      return typeListModel;
   }

   /**
    * Lets one renderer draw both asset and type entries, which differ only in how text and icon
    * are obtained.
    */
   private static interface ListEntry {
      Icon getIcon();
   }

   private static final class AssetListEntry implements ListEntry {
      public final AssetRef assetRef;
      public final Icon icon;

      AssetListEntry(AssetRef assetRef, Icon icon) {
         this.assetRef = assetRef;
         this.icon = icon;
      }

      @Override
      public Icon getIcon() {
         return icon;
      }

      /**
       * Reads the name from the asset each time, so a repaint shows renamed assets without
       * rebuilding the model.
       */
      @Override
      public String toString() {
         return assetRef.getName();
      }
   }

   private static final class TypeListEntry implements ListEntry {
      public final String assetType;
      public final String name;
      public final Icon icon;

      TypeListEntry(String assetType, String name, Icon icon) {
         this.assetType = assetType;
         this.name = name;
         this.icon = icon;
      }

      @Override
      public Icon getIcon() {
         return icon;
      }

      @Override
      public String toString() {
         return name;
      }
   }

   /**
    * Renders any list value as a ListEntry; another value type would fail the cast.
    */
   private static final class MyListCellRenderer extends DefaultListCellRenderer {
      @Override
      public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
         // The super call supplies selection colours and focus border before the text and icon are
         // replaced.
         super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         ListEntry item = (ListEntry) value;
         setText(item.toString());
         setIcon(item.getIcon());
         return this;
      }
   }

   private void doAction(ActionEvent e) {
      // Button events after the window has closed are ignored.
      if (isClosed())
         return;

      Object eventSource = e.getSource();
      if (eventSource == buttonCancel) {
         logger.info(getKey() + ": cancel");
         cancel();
      } else if (eventSource == buttonOK) {
         logger.info(getKey() + ": ok");
         // make focused editors lose focus and commit their values:
         buttonOK.requestFocusInWindow();
         // Clearing the global focus owner and stopping the editor make a field that is still
         // being edited commit its value before validation.
         KeyboardFocusManager
            .getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
         xmlEditorPanel.getXmlEditor().stopEditing();

         // Validation is deferred to a later event-queue turn so that commits from focus loss have
         // been processed first; the window is checked again because it may have closed meanwhile.
         SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
               if (isClosed())
                  return;

               // Every asset is validated, not only the selected ones; a non-null result names the
               // first invalid asset, the editor view key and its invalid widgets.
               EditAssetPanel.Invalid invalid = xmlEditorPanel.validateAssets(Arrays.asList(assets));
               if (invalid != null) {
                  int index = Arrays.asList(assets).indexOf(invalid.assetRef);
                  // Both handlers are disabled so that the programmatic selection below does not
                  // reset selections or reload the editor, and the finally block re-enables them
                  // even if navigation throws.
                  assetListSelectionHandler.disabled = true;
                  typeListSelectionHandler.disabled = true;
                  try {
                     assetListBox.setSelectedIndex(index);
                     Rectangle bounds = assetListBox.getCellBounds(index, index);
                     assetListBox.scrollRectToVisible(bounds);
                     xmlEditorPanel.changeAssetAndView(invalid.assetRef, invalid.dialogKey);
                     xmlEditorPanel.showInvalidWidget(invalid.invalidWidgets.get(0));
                  } finally {
                     assetListSelectionHandler.disabled = false;
                     typeListSelectionHandler.disabled = false;
                  }
                  // The error dialog is shown after navigation, and the return skips submitting,
                  // so ok stays false.
                  showValidationErrorDialog();
                  return;
               }

               ok = true;
               onSubmit();
            }
         });
      }
   }

   /**
    * Must run on the event thread; commits pending edits without validating or closing, and does
    * nothing once closed.
    */
   public void stopEditing() {
      CSSwingUtilities.checkOnEDTEx();

      if (isClosed())
         return;

      KeyboardFocusManager
         .getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
      xmlEditorPanel.getXmlEditor().stopEditing();
   }

   /**
    * Synchronous version of the OK check: a closed dialog counts as valid, the current editor
    * content is checked before every asset is, and the result is false on any failure regardless
    * of showDialog.
    */
   public boolean validateSync(boolean showDialog) {
      CSSwingUtilities.checkOnEDTEx();

      if (isClosed())
         return true;

      KeyboardFocusManager
         .getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
      xmlEditorPanel.getXmlEditor().stopEditing();

      // When the open editor content is invalid, false is returned before per-asset validation and
      // without moving the selection.
      if (!xmlEditorPanel.hasValidContent()) {
         if (showDialog)
            showValidationErrorDialog();
         return false;
      }

      // Unlike the OK path, this only moves to the invalid asset and view and does not highlight
      // the invalid widget itself.
      EditAssetPanel.Invalid invalid = xmlEditorPanel.validateAssets(Arrays.asList(assets));
      if (invalid != null) {
         if (showDialog) {
            int index = Arrays.asList(assets).indexOf(invalid.assetRef);
            assetListSelectionHandler.disabled = true;
            typeListSelectionHandler.disabled = true;
            try {
               assetListBox.setSelectedIndex(index);
               Rectangle bounds = assetListBox.getCellBounds(index, index);
               assetListBox.scrollRectToVisible(bounds);
               xmlEditorPanel.changeAssetAndView(invalid.assetRef, invalid.dialogKey);
            } finally {
               assetListSelectionHandler.disabled = false;
               typeListSelectionHandler.disabled = false;
            }
            showValidationErrorDialog();
         }
         return false;
      }

      return true;
   }

   /**
    * Publishes the ok flag as the result when it runs, so this value is TRUE only after a
    * validated OK and Boolean false otherwise.
    */
   @Override
   protected void windowClosed() {
      result.setObject(ok);
   }


   /**
    * Pins the window on top after showing it and then releases the pin on the first deactivation
    * or after about one second, whichever comes first.
    */
   @Override
   public void showWindow() {
      super.showWindow();

      // The deactivation listener is never removed, so lockedOnTop keeps its body from running
      // more than once.
      if (windowImpl != null) {
         windowImpl.setAlwaysOnTop(true);
         windowImpl.addWindowListener(new WindowListener() {
            @Override
            public void windowDeactivated(WindowEvent e) {
               if (lockedOnTop // avoids multiple execution, listeners are not removed
                  && xmlEditorPanel != null && xmlEditorPanel.getXmlEditor() != null
                  && windowImpl != null) {
                  xmlEditorPanel.getXmlEditor().transferFocusToFirstFocusableComponent();
                  windowImpl.setAlwaysOnTop(false);
                  lockedOnTop = false;
               }
            }

            @Override
            public void windowOpened(WindowEvent e) { }

            @Override
            public void windowIconified(WindowEvent e) { }

            @Override
            public void windowDeiconified(WindowEvent e) { }

            @Override
            public void windowClosing(WindowEvent e) { }

            @Override
            public void windowClosed(WindowEvent e) { }

            @Override
            public void windowActivated(WindowEvent e) { }
         });
      }
      // Background timer: after sleeping about 1000 ms it drops always-on-top if the editor and
      // window still exist, and clears lockedOnTop in every case so later deactivations do
      // nothing.
      new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               Thread.sleep(1000);
            } catch (InterruptedException ex) {
               // ignore
            }
            if (xmlEditorPanel != null && xmlEditorPanel.getXmlEditor() != null
               && windowImpl != null) {
               windowImpl.setAlwaysOnTop(false);
            }
            lockedOnTop = false;
         }
      }).start();
   }

   /**
    * Shows a generic localized error over this window; it does not name the failing field.
    */
   protected void showValidationErrorDialog() {
      logger.fine("xmleditor data failed validation");
      String title = appSession.getLocalizedString("invalid-title");
      String msg = appSession.getLocalizedString("invalid-desc");
      DialogFactory.showErrorDialog(title, msg, getWindowComponent());
   }

   /**
    * Turns user selection in the asset list into the editor's asset set and clears the type
    * selection.
    */
   private final class AssetListSelectionHandler implements ListSelectionListener {

      /**
       * Set by doAction and validateSync around programmatic selection so that those changes are
       * ignored.
       */
      private boolean disabled;

      /**
       * True from the start of handling until the next event-queue turn; this swallows the events
       * caused by this handler's own selection changes and, through the check in the type handler,
       * by clearing the type list.
       */
      private boolean selectedByUser;

      @Override
      public void valueChanged(ListSelectionEvent e) {
         if (disabled)
            return;

         if (selectedByUser)
            return;

         // A change caused by the type handler, such as updateAssetSelectionByTypes selecting
         // assets, is not handled again here.
         if (typeListSelectionHandler.selectedByUser)
            return;

         selectedByUser = true;
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
               selectedByUser = false;
            }
         });

         int[] selectedIndexes = assetListBox.getSelectedIndices();

         // Deferred safety net: if the list ends up with no selection after events settle, the
         // last remembered selection is put back.
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
               if (assetListBox.getSelectedIndex() == -1) {
                  assetListBox.setSelectedIndices(lastSelectedAssetIndexes);
                  return;
               }
            }
         });

         // An empty selection, for example when ctrl-click deselects the only selected asset, is
         // undone by restoring the last selection; those restoring events are swallowed because
         // selectedByUser is already true.
         if (selectedIndexes.length == 0) {
            assetListBox.setSelectedIndices(lastSelectedAssetIndexes);
            return;
         }

         // A new asset selection invalidates any type selection, so the type list is cleared and
         // its remembered indexes reset.
         lastSelectedAssetIndexes = selectedIndexes;
         lastSelectedTypeIndexes = new int[0];
         typeListBox.clearSelection();

         updateAssetSelection(selectedIndexes);
      }
   }

   /**
    * Turns a type-list choice into the set of assets of that type; it mirrors the asset handler,
    * including the shared flags.
    */
   private final class TypeListSelectionHandler implements ListSelectionListener {

      private boolean disabled;

      private boolean selectedByUser;

      @Override
      public void valueChanged(ListSelectionEvent e) {
         if (disabled)
            return;

         if (selectedByUser)
            return;

         if (assetListSelectionHandler.selectedByUser)
            return;

         selectedByUser = true;
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
               selectedByUser = false;
            }
         });

         int[] selectedIndexes = typeListBox.getSelectedIndices();

         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
               // When no type was chosen before, the first entry, index 0, is used as the fallback
               // selection.
               if (typeListBox.getSelectedIndex() == -1) {
                  if (lastSelectedTypeIndexes.length == 0)
                     lastSelectedTypeIndexes = new int[] {0};
                  typeListBox.setSelectedIndices(lastSelectedTypeIndexes);
                  return;
               }
            }
         });

         // The type list is never left empty: a cleared selection goes back to the last type, or
         // to the first entry.
         if (selectedIndexes.length == 0) {
            if (lastSelectedTypeIndexes.length == 0)
               lastSelectedTypeIndexes = new int[] {0};
            typeListBox.setSelectedIndices(lastSelectedTypeIndexes);
            return;
         }

         lastSelectedTypeIndexes = selectedIndexes;

         // The selected entries are TypeListEntry objects, and their type codes drive the asset
         // matching.
         Object[] selectedTypes = typeListBox.getSelectedValues();
         updateAssetSelectionByTypes(selectedTypes);
      }
   }

   /**
    * Maps list indexes to assets, for example indexes {0, 2} give assets[0] and assets[2], and
    * hands them to the editor; the caller has already ensured the array is not empty.
    */
   private void updateAssetSelection(int[] selectedIndexes) {
      AssetRef[] newAssets = new AssetRef[selectedIndexes.length];
      for (int i = 0; i < selectedIndexes.length; i++) {
         newAssets[i] = assets[selectedIndexes[i]];
      }
      xmlEditorPanel.setAssets(newAssets);
   }

   /**
    * Assets for given asset types are selected.
    *
    * @param selectedTypes selected asset types
    */
   public void updateAssetSelectionByTypes(Object[] selectedTypes) {
      // Collects asset indexes type by type in ascending index order, for example type "image"
      // with asset types [doc, image, image] gives {1, 2}.
      int n = assets.length;
      List<Integer> selectedIndexes = new ArrayList<Integer>(n);
      for (Object t : selectedTypes) {
         String type = ((TypeListEntry) t).assetType;
         for (int i = 0; i < n; i++) {
            if (type.equals(assets[i].getType()))
               selectedIndexes.add(i);
         }
      }
      int[] selected = new int[selectedIndexes.size()];
      AssetRef[] selectedAssets = new AssetRef[selectedIndexes.size()];
      for (int i = 0; i < selected.length; i++) {
         selected[i] = selectedIndexes.get(i);
         selectedAssets[i] = assets[selectedIndexes.get(i)];
      }

      // Updates the remembered asset indexes, the asset list selection and the editor together, so
      // getSelectedAssets matches what the editor shows.
      lastSelectedAssetIndexes = selected;
      assetListBox.setSelectedIndices(selected);
      xmlEditorPanel.setAssets(selectedAssets);
   }

   /**
    * Resets the editor to show all assets; the list selections and remembered indexes are left
    * unchanged.
    */
   public void rebuild() {
      xmlEditorPanel.setAssets(assets);
   }

   /**
    * Writes divider positions only in the multi-asset layout, where the split panes exist, under
    * the attribute names init reads back.
    */
   @Override
   protected void savePreferences(AXml windowPrefXml, AXml instancePrefXml) {
      if (assets.length > 1) {
         instancePrefXml.setAttr("vertical-divider",
            assetsAndTypesSplitPanel.getDividerLocation());
         instancePrefXml.setAttr("horizontal-divider",
            leftRightSplitPanel.getDividerLocation());
      }
   }

   /**
    * Allows to get currently selected assets.
    *
    * @return currently selected array of assets
    */
   public AssetRef[] getSelectedAssets() {
      // Built from the remembered indexes, so a temporarily empty list selection still returns the
      // last real one.
      AssetRef[] selectedAssets = new AssetRef[lastSelectedAssetIndexes.length];
      for (int i = 0; i < selectedAssets.length; i++) {
         selectedAssets[i] = assets[lastSelectedAssetIndexes[i]];
      }
      return selectedAssets;
   }

   /**
    * Does nothing once closing has started; otherwise toggles both buttons, delegates to the
    * superclass and swaps the glass pane.
    */
   @Override
   public void setWindowEnabled(Object context, boolean enabled) {
      if (isClosing())
         return;

      buttonOK.setEnabled(enabled);
      buttonCancel.setEnabled(enabled);
      super.setWindowEnabled(context, enabled);

      JRootPane rootPane = windowImpl.getRootPane();
      if (!enabled) {
         // Repeated disables keep the first saved original pane, and enabling restores it and
         // allows the next disable to save again.
         if (!disableGlassPaneSet) {
            disableGlassPaneSet = true;
            JComponent glassPane = AppletUtil.createDisableWinGlassPane(true, false);
            origGlassPane = rootPane.getGlassPane();
            rootPane.setGlassPane(glassPane);
            glassPane.setVisible(true);
         }
      } else {
         disableGlassPaneSet = false;
         rootPane.setGlassPane(origGlassPane);
      }
      rootPane.revalidate();
      rootPane.repaint();
   }

   @Override
   protected void cleanupOnClose() {
      // The editor panel is disposed before the superclass cleanup runs.
      xmlEditorPanel.dispose();
      super.cleanupOnClose();
   }

   /**
    * A tabbed pane holding a single fixed tab, used to give each list a titled frame.
    */
   private static final class SingleTabPanel extends TabbedPane {

      public SingleTabPanel(String title, JComponent component) {
         TabItem tabItem = new TabItem(title, null, component, false, null);
         addTab(tabItem);
      }
   }

   /**
    * Returns null before init has built the editor or when the panel has no editor.
    */
   public Map<String, AXml[]> getXmlEditorSlots() {
      if (xmlEditorPanel != null && xmlEditorPanel.getXmlEditor() != null) {
         return xmlEditorPanel.getXmlEditor().getSlots();
      }
      return null;
   }
}
