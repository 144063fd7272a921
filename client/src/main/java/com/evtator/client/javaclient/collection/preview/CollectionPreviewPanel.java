/*
 * Hosts a preview of one chosen collection, offered as web or print previews. It is built from the
 * given types and collections, and restores the last chosen type from the window's "preview"
 * preference element. A type change refills the top panel and saves and disposes the current
 * preview component before creating the next one. The component is not built in the constructor;
 * it appears only after a type change or ensurePreviewComponentCreated. Most public methods
 * forward to that component and do nothing, or return false or 1, while it is null.
 */
package com.evtator.client.javaclient.collection.preview;

import com.evtator.client.javaclient.incopyeditor.preview.CreatePreviewResult;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.applet.option.ui.ListItemSelector;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.actions.ImageScalingUIAction;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.ProgressStatusPanel;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The form panel for the incopyeditor collection preview.
 */
public class CollectionPreviewPanel extends JPanel {

  /**
   * Used only to warn when the stored type preference cannot be parsed.
   */
  private static Logger logger = Logger.getLogger(CollectionPreviewPanel.class.getName());

  /**
   * Constant names are written to preferences by savePreferences and read back with Type.valueOf,
   * so the names double as stored values.
   */
  public enum Type {
    WEB,
    PRINT
  }

  /** Preferences element within which the preview panel stores its settings. */
  private static final String PREFS_ELEMENT_NAME = "preview";

  /** Attribute name for the preferences element to store the selected collection type. */
  private static final String PREF_KEY_TYPE = "@type";

  /** The window of this panel. */
  private final AppWindow window;

  /**
   * May be null; handleTypeChanged checks it before asking for the scaling action to be updated.
   */
  private final UIActionController uiActionController;

  /**
   * Not read by the panel itself; it is only handed out through getLanguageOpt.
   */
  private final String languageOpt;

  private final boolean useLanguage;

  /** Selectable collection asset ref list option. */
  private ListItemOption<AssetRef> collectionOption;

  /** Selectable collection type list option. */
  private ListItemOption<Type> typeOption;

  /** Top panel contains only the highest layer to select preview type and optional collection. */
  private JPanel topPanel;

  /** The optional preview component. */
  private CollectionPreviewComponent previewComponentOpt;

  /** Optional progress panel, active only when given use own progress-bar. */
  private ProgressStatusPanel progressPanel;

  /** The status label for the progress panel. */
  private JLabel statusLabel;

  /** Selector for Type list option in top panel. */
  private ListItemSelector<Type> typeSelector;
  /** Selector for Collection Asset Ref list option in top panel. */
  private ListItemSelector<AssetRef> collectionSelector;

  /**
   * Offers every Type constant, in declaration order.
   */
  public CollectionPreviewPanel(AppWindow window, UIActionController uiActionController,
                                AssetRef[] collections, String languageOpt, boolean useLanguage, boolean useOwnProgressBar) {
    this(window, uiActionController, Type.values(), collections, languageOpt, useLanguage, useOwnProgressBar);
  }

  /**
   * Creates new instance with the given collections to be previewed.
   *
   * @param collections  array of collection asset ref to choose to preview must not be <code>null</code> or empty.
   */
  public CollectionPreviewPanel(AppWindow window, UIActionController uiActionController,
                                Type[] types, AssetRef[] collections, String languageOpt, boolean useLanguage, boolean useOwnProgressBar) {
    super(new BorderLayout());
    // Checked before any field is set, so a rejected call leaves no half-built panel state behind.
    if (collections == null || collections.length == 0) {
      throw new IllegalArgumentException("Collections must be given");
    }
    this.window = window;
    this.uiActionController = uiActionController;
    this.languageOpt = languageOpt;
    this.useLanguage = useLanguage;

    // Must follow the assignment of window, because getPreviewPrefElement reads preferences from
    // it.
    AXml prefElem = getPreviewPrefElement();

    ListItemOption.ItemList<Type> typeList = ListItemOption.ItemList.create();
    for (Type t : types) {
      // The label key is built from the constant name, so WEB looks up
      // "collection-preview-type-name-WEB".
      typeList.addValue(t, ApplicationSession.getSession().getLocalizedString("collection-preview-type-name-" + t, new Object[]{}));
    }
    // A null value from a type-less save is stored as the text "null"; valueOf rejects it, the
    // warning is logged and initialType stays null.
    String typeOptionStr = prefElem.get(PREF_KEY_TYPE);
    Type initialType = null;
    if (typeOptionStr != null) {
      try {
        initialType = Type.valueOf(typeOptionStr);
      }
      catch (Exception ex) {
        logger.warning("Invalid value for type option in preferences: '" + typeOptionStr + "'");
      }
    }
    typeOption = typeList.createOption(initialType);

    ListItemOption.ItemList<AssetRef> collectionList = ListItemOption.ItemList.create();
    for (AssetRef assetRef : collections) {
      collectionList.addValue(assetRef, assetRef.getDisplayName());
    }
    // Created without an initial value, unlike the type option.
    collectionOption = collectionList.createOption();

    // BoxLayout needs its target container, so the panel is created first and its layout set
    // afterwards.
    topPanel = new JPanel(null);
    topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
    add(topPanel, BorderLayout.NORTH);

    // A selector is made only when there is a real choice, and it is added to the top panel only
    // in handleTypeChanged.
    if (typeOption.getOptions().size() > 1) {
      typeSelector = ListItemSelector.create(typeOption);
      typeSelector.setFont(CSSwingUtilities.getSmallSystemFont());
    }
    if (collections.length > 1) {
      collectionSelector = ListItemSelector.create(collectionOption);
      collectionSelector.setFont(CSSwingUtilities.getSmallSystemFont());
    }

    // The bottom row always holds the status label; the progress panel is added only when
    // useOwnProgressBar is set, and executeAction then reports into it.
    Box progressPanelContainer = Box.createHorizontalBox();
    if (useOwnProgressBar) {
      progressPanel = new ProgressStatusPanel(ApplicationSession.getSession(), false);
      progressPanelContainer.add(progressPanel.getComponent());
      progressPanel.getProgressBar().putClientProperty("JProgressBar.style", "circular");
    }
    // A single space keeps the label's height even before any status text is set.
    statusLabel = new JLabel(" ");
    statusLabel.setFont(CSSwingUtilities.getSmallSystemFont());
    progressPanelContainer.add(statusLabel);
    progressPanelContainer.add(Box.createHorizontalGlue());
    add(progressPanelContainer, BorderLayout.SOUTH);

    // The listeners are attached after both options exist, so setting the initial values above
    // triggers no preview rebuild.
    typeOption.addChangeListener(new VarChangeListener() {
      public void varChanged(IVar var) {
        handleTypeChanged();
      }
    });
    collectionOption.addChangeListener(new VarChangeListener() {
      public void varChanged(IVar var) {
        // Collection changes are passed on only to an existing preview component.
        if (previewComponentOpt != null) {
          previewComponentOpt.handleCollectionChanged();
        }
      }
    });
  }

  /**
   * With no preview component the callback is never invoked.
   */
  public void rebuildPreview(CallBack<CreatePreviewResult> callback) {
    if (previewComponentOpt != null) {
      previewComponentOpt.rebuildPreview(callback);
    }
  }

  public AppWindow getWindow() {
    return window;
  }

  public AssetRef getCollectionAssetRef() {
    return collectionOption.getValue();
  }

  public String getLanguageOpt() {
    return languageOpt;
  }

  public boolean useLanguage() {
    return useLanguage;
  }

  /**
   * Called on collection preview type change.
   */
  private void handleTypeChanged() {
    // Clearing the top panel also drops components added through addTopPanelComponent; only the
    // two selectors are put back here.
    topPanel.removeAll();
    if (typeSelector != null) {
      topPanel.add(typeSelector);
    }
    if (collectionSelector != null) {
      topPanel.add(collectionSelector);
    }
    topPanel.revalidate();
    topPanel.repaint();

    // The old component saves its settings to the shared preference element before disposal, so a
    // new web component can read them back when it is created.
    if (previewComponentOpt != null) {
      previewComponentOpt.savePreferences(getPreviewPrefElement());
      remove(previewComponentOpt.getComponent());
      previewComponentOpt.dispose();
    }

    // This can be null when no type is selected, in which case the centre region is left empty.
    previewComponentOpt = createPreviewComponent();
    if (previewComponentOpt != null) {
      add(previewComponentOpt.getComponent(), BorderLayout.CENTER);
      previewComponentOpt.getComponent().revalidate();
      previewComponentOpt.getComponent().repaint();
    }

    // Scaling availability depends on which component is current, so the scaling UI action is
    // refreshed after each swap.
    if (uiActionController != null) {
      uiActionController.updateUIActions(ImageScalingUIAction.class);
    }
  }

  /**
   * Only the web component receives the preference element. With a null type there is no
   * component.
   */
  private CollectionPreviewComponent createPreviewComponent() {
    if (typeOption.getValue() == null) {
      return null;
    }
    switch (typeOption.getValue()) {
      case WEB:
        return new WebCollectionPreviewComponent(this, getPreviewPrefElement());
      case PRINT:
        return new PrintCollectionPreviewComponent(this);
    }
    return null;
  }

  public void addTopPanelComponent(Component component) {
    topPanel.add(component);
  }

  public void removeTopPanelComponent(Component component) {
    topPanel.remove(component);
  }

  public void updateTopPanelLayout() {
    topPanel.revalidate();
    topPanel.repaint();
  }

  /**
   * Returns false without calling the message handler when there is no preview component.
   */
  public boolean canCreatePreview(Handler<String> messageHandlerOpt) {
    if (previewComponentOpt == null) {
      return false;
    }
    return previewComponentOpt.canCreatePreview(messageHandlerOpt);
  }

  public void createPreview(AXml contentXml, AssetRef checkedoutTextAssetRef, CallBack<CreatePreviewResult> callback) {
    if (previewComponentOpt != null) {
      previewComponentOpt.createPreview(contentXml, checkedoutTextAssetRef, callback);
    }
  }

  public boolean canCreatePDF(Handler<String> messageHandlerOpt) {
    if (previewComponentOpt == null) {
      return false;
    }
    return previewComponentOpt.canCreatePDF(messageHandlerOpt);
  }

  public void createPDF(AXml contentXml, AssetRef checkedoutTextAssetRef) {
    if (previewComponentOpt != null) {
      previewComponentOpt.createPDF(contentXml, checkedoutTextAssetRef);
    }
  }

  /**
   * Error text is shown in red and other text in black.
   */
  public void setStatusText(String text, boolean isError) {
    statusLabel.setText(text);
    statusLabel.setForeground(isError ? Color.RED : Color.BLACK);
  }

  public void savePreferences() {
    savePreferences(getPreviewPrefElement());
  }

  /**
   * Concatenating with "" turns a null type into the text "null".
   */
  public void savePreferences(AXml prefElem) {
    prefElem.put(PREF_KEY_TYPE, typeOption.getValue() + "");
    if (previewComponentOpt != null) {
      previewComponentOpt.savePreferences(prefElem);
    }
  }

  public AXml getPreviewPrefElement() {
    return window.getPreferenceElement(true).create(PREFS_ELEMENT_NAME);
  }

  /**
   * Builds the component lazily through the same path a type change takes, and only when none
   * exists yet.
   */
  public void ensurePreviewComponentCreated() {
    if (previewComponentOpt == null) {
      handleTypeChanged();
    }
  }

  /**
   * Executes an action using the default action state listener; progress is shown in the own
   * progress panel if present, otherwise in a progress dialog.
   *
   * @param action
   *          action to execute
   */
  public void executeAction(Action action) {
    executeAction(action, null);
  }

  /**
   * The component is disposed, but the field still refers to it.
   */
  public void dispose() {
    if (previewComponentOpt != null) {
      previewComponentOpt.dispose();
    }
  }

  /**
   * Executes an action; progress is shown in the own progress panel if present, otherwise in a
   * progress dialog.
   *
   * @param action
   *          action to execute
   * @param listener
   *          action state listener, or <code>null</code> to use the window's default one
   */
  public void executeAction(final Action action, ActionStateListener listener) {
    // The owner is set before execution, and a null listener is replaced by the window's default
    // one.
    action.setOwner(window);
    if (listener == null) {
      listener = window.getDefaultActionStateListener();
    }
    // The panel's own progress panel takes priority; otherwise the window supplies a progress
    // dialog for this action.
    Progress progressListener = progressPanel != null ? progressPanel : window.getProgressDialog(action);
    ActionManager.execute(action, progressListener, listener);
  }

  public double getPreviewScaleFactor() {
    if (previewComponentOpt != null) {
      return previewComponentOpt.getPreviewScaleFactor();
    }
    // 1 is the neutral scale reported when there is no component.
    return 1;
  }

  public void setPreviewScaleFactor(double scale) {
    if (previewComponentOpt != null) {
      previewComponentOpt.setPreviewScaleFactor(scale);
    }
  }

  public boolean isPreviewScalingEnabled() {
    return previewComponentOpt != null && previewComponentOpt.isScalingEnabled();
  }

}
