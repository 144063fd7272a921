/*
 * Shows a read-only XML editor for an asset's XML in the top half of a vertical split pane, with a
 * caller-supplied edit component in the bottom half. The editor is built from the session's dialog
 * definition for a dialog type. If that type is unknown, a label is shown instead. The divider
 * position is kept in the user preferences under one item per window key, written by
 * saveDividerLocation and read back at construction by restoreDividerLocation.
 */
package com.evtator.client.uisupport.util;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.DialogDefinitionItem;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTableGenerator;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Wraps an additional editor component in a panel together with an XML editor showing info to the asset of
 * the editor component.
 */
public class AssetEditPane extends JPanel {

  /**
   * Passed to ExceptionDialog when the XML editor cannot be built.
   */
  private static Logger logger = Logger.getLogger(AssetEditPane.class.getName());

  public static final String ASSET_INFO_DIALOG_TYPE = "dialog-asset-edit-info";

  /** Window the edit pane belongs to. */
  private AppWindow window;
  /** Asset reference used to set up the editor component with. */
  private AssetRef assetRef;
  /** Dialog type of the XML editor showing the asset info. */
  private String dialogType;

  /** XML editor component instance. */
  private XMLEditor xmlEditor;
  /** Split pane for resizing between asset editor pane and component. */
  private JSplitPane splitPane;
  
  /**
   * The preference element holds one item per window key, each with its saved divider location.
   */
  private static final String PREF_ELEMENT_NAME = "asset_edit_pane";
  
  public AssetEditPane(AppWindow window, AssetRef assetRef, JComponent editComponent) {
    this(window, assetRef, editComponent, ASSET_INFO_DIALOG_TYPE);
  }
  
  public AssetEditPane(AppWindow window, AssetRef assetRef, JComponent editComponent, String dialogType) {
    super(new BorderLayout());
    this.window = window;
    this.assetRef = assetRef;
    this.dialogType = dialogType;

    // The split pane is created before setup(), which puts the XML editor or a message label into
    // its top half.
    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    setup();
    splitPane.setBottomComponent(editComponent);
    // enable to set divider to min or max
    splitPane.setOneTouchExpandable(true);
    add(splitPane, BorderLayout.CENTER);
    // This runs after the bottom component is set and the pane is added, so a saved position
    // replaces the split pane's default.
    restoreDividerLocation();
  }

  /**
   * (Re-)initializes all needed data from server and/or GUI components in order to update the displayed values.
   */
  public void setup() {
    ApplicationSession appSession = window.getSession();
    AXml editorDef = appSession.getDialogDefinitionXml();
    AXml[] assetXml;
    // A null assetRef gives the editor an empty content array instead of one XML.
    if (assetRef != null) {
      // The editor receives a deep clone rather than the asset's own XML.
      assetXml = new AXml[] {assetRef.getAsset().xml().cloneMutableDeep()};
    } else {
      assetXml = new AXml[0];
    }
    CachedTableGenerator cachedTables = appSession.getCachedTableGenerator();

    DialogDefinitionItem dialogDefItem = appSession.getDialogItem(dialogType);
    // An unknown dialogType shows a label naming it in the top half instead of an editor.
    if (dialogDefItem != null) {
      try {
        AbstractUIApplication.AppXMLEditorBuilder builder = AbstractUIApplication.AppXMLEditorBuilder.create()
            .setOwnerWindow(window)
            .setDialogKey(dialogDefItem.getKey())
            .setEditorDefXml(editorDef)
            .setContentXml(assetXml)
            .setCachedTablesGenerator(cachedTables)
            .setReadonly(true);
        xmlEditor = builder.build();
        xmlEditor.init();
        splitPane.setTopComponent(new SplitPaneComponentWrapper(xmlEditor.getSwingComponent()));
      } catch (XMLEditorException e) {
        // On failure the error is shown to the user and the top half is left empty, while the
        // bottom edit component stays in place.
        ExceptionDialog.showDialog(window, new RuntimeException("Error while setting up XML editor", e), null, logger);
        splitPane.setTopComponent(null);
      }
    } else {
      splitPane.setTopComponent(new SplitPaneComponentWrapper(new JLabel("No such dialog type: " + dialogType)));
    }

    // refresh divider location
    int savedDividerLoc = splitPane.getDividerLocation();
    splitPane.setDividerLocation(savedDividerLoc);
  }

  /**
   * Replaces the editor content with a fresh clone of the given asset's XML and rebuilds it.
   * Nothing happens for a null ref or when setup never built an editor.
   */
  public void updateXmlEditorComponentAssetRef(AssetRef assetRef) {
    if (assetRef != null && xmlEditor != null) {
      xmlEditor.setContentXml(assetRef.getAsset().xml().cloneMutableDeep());
      xmlEditor.rebuildAll();
    }
  }
  
  /**
   * Stores the current divider position under the item for this window's key, creating the
   * preference element and the item when they are absent. A later pane in a window with the same
   * key can then restore it.
   */
  public void saveDividerLocation() {
    UserPreferences prefs = window.getSession().getUserPreferences();
    AXml prefXml = prefs.getXml().find(PREF_ELEMENT_NAME);
    if (prefXml == null) {
      prefXml = prefs.getXml().create(PREF_ELEMENT_NAME);
    }
    AXml winPrefXml = prefXml.find("item@win-key", window.getKey());
    if (winPrefXml == null) {
      winPrefXml = prefXml.create("item");
      winPrefXml.put("@win-key", window.getKey());
    }
    winPrefXml.put("@divider-loc", splitPane.getDividerLocation());
  }
  
  public void restoreDividerLocation() {
    UserPreferences prefs = window.getSession().getUserPreferences();
    AXml prefXml = prefs.getXml().find(PREF_ELEMENT_NAME);
    if (prefXml == null) {
      return;
    }
    AXml winPrefXml = prefXml.find("item@win-key", window.getKey());
    if (winPrefXml == null) {
      return;
    }
    splitPane.setDividerLocation(winPrefXml.getInt("@divider-loc", 0));
  }
  
  /**
   * A zero minimum size lets the divider move all the way to either edge, since JSplitPane does
   * not shrink a side below its component's minimum size.
   */
  private static class SplitPaneComponentWrapper extends JPanel {
    
    public SplitPaneComponentWrapper(Component component) {
      super(new BorderLayout());
      add(component);
    }
    
    @Override
    public Dimension getMinimumSize() {
      return new Dimension(0, 0);
    }
  }
  
  public AssetRef getAssetRef() {
    return assetRef;
  }
}
