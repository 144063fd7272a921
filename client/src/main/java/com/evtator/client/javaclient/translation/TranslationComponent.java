/*
 * Provides a dockable Swing view for translating text assets, with an XML editor on the left that
 * edits the model's content and a preview panel on the right. init reads a TranslationModel from
 * the component context, registers the asset selection and two services, and builds the layout
 * with setup before observing the model. From then on, update refreshes the label, the editor
 * content, the read-only state, the master-version option or the whole layout, depending on the
 * model's event. Text widgets in the editor get a dictionary-lookup popup whose source and target
 * languages come from the selected version and the master. dispose removes the observers that init
 * registered.
 */
package com.evtator.client.javaclient.translation;

import com.evtator.client.javaclient.dictionary.DictionaryWindow;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.application.WritableAssetSelection;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.uisupport.actions.ImageScalingUIAction;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AppWindowListener;
import com.evtator.client.uisupport.application.AssetEditWindow;
import com.evtator.client.uisupport.application.AssetEditWindowUtil;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.misc.OptionOwnerService;
import com.evtator.client.uisupport.swing.SplitPane;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.AbstractXMLEditorListener;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.client.uisupport.xmleditor2.widgets.EditTextWidget;
import com.evtator.model.corpus.impl.Party;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * The view part of the translation app.
 */
public class TranslationComponent extends AbstractDockableComponent implements Observer, AssetEditWindow,
    ImageScalingUIAction.ImageViewerWindow, OptionOwnerService {

  public final static String COMPONENT_KEY = "translation2";
  
  /**
   * Context property key under which init expects the TranslationModel; the cast yields null if it
   * is absent, and setup then fails with a NullPointerException on the first model call.
   */
  protected final static String PROPERTY_MODEL  = "model";
  
  /**
   * Key passed, together with the session's dialog definition XML, each time setup rebuilds the
   * editor.
   */
  public final static String TRANSLATION_DIALOG_KEY = "dialog-translation";

  private TranslationModel model;
  private SplitPane splitPane;
  private XMLEditor xmlEditor;
  private TranslationPreview previewPanel;
  private JLabel assetInfoLabel;
  /**
   * Exposed through getOption under "master-version"; setupMasterVersionOption fills its items,
   * and MasterVersionChangeListener reacts when its value changes.
   */
  private final ListItemOption<AssetRef> masterVersionOption = new ListItemOption<>();

  protected WritableAssetSelection assetSelection;
  private final ApplicationSession appSession;
  /**
   * Held in a field so that dispose removes the very instance that init added to the application.
   */
  private final UserPreferencesObserver userPreferencesObserver = new UserPreferencesObserver();

  
  /**
   * standard constructor.
   */
  public TranslationComponent() {
    // BorderLayout is needed because setup places the toolbar at NORTH and the main pane at
    // CENTER.
    super(new JPanel(new BorderLayout()));
    appSession = ApplicationSession.getSession();
  }

  @Override
  public void init(ComponentContext context) throws Exception {
    super.init(context);
    
    model = (TranslationModel)getContext().getProperty(PROPERTY_MODEL);
    assetSelection = new AssetSelectionImpl();

    context.registerSelection(assetSelection);
    context.registerService(ImageScalingUIAction.ImageViewerWindow.class, this);
    context.registerService(OptionOwnerService.class, this);

    // The model observer is added only after setup, because update uses xmlEditor and splitPane,
    // which setup creates.
    setup();

    model.addObserver(this);

    masterVersionOption.addChangeListener(new MasterVersionChangeListener());
    appSession.getApplication().addUserPreferencesListener(userPreferencesObserver);
  }

  public TranslationModel getModel() {
    return model;
  }

  /**
   * Rebuilds the whole view from the model; it runs once from init and again on each ALL event, so
   * it first tears down what an earlier call built.
   */
  private void setup() throws XMLEditorException {
    if (xmlEditor != null) xmlEditor.destroy();

    AssetRef selectedAssetRef = model.getSelectedTextAssetRef();
    if (selectedAssetRef != null) assetSelection.setSelection(new AssetSelectionNode[] {new AssetSelectionNode(selectedAssetRef)}, true);
    else assetSelection.clear();

    // Clearing the panel keeps repeated setup calls from stacking a second toolbar and main pane.
    getComponent().removeAll();
    getContext().installToolbar(getComponent(), BorderLayout.NORTH);

    JPanel mainPane = new JPanel(new BorderLayout());
    getComponent().add(mainPane, BorderLayout.CENTER);

    assetInfoLabel = new JLabel(" ");
    assetInfoLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    setupAssetInfoLabel();
    mainPane.add(assetInfoLabel, BorderLayout.NORTH);

    splitPane = new SplitPane(SplitPane.HORIZONTAL_SPLIT);
    splitPane.setOneTouchExpandable(true);
    mainPane.add(splitPane, BorderLayout.CENTER);
    
    AXml[] contentXmls;
    AXml content = model.getContent();
    // Without content the editor still gets exactly one root, an empty "xml" element.
    if (content == null) {
      AXml dummyXml = AXml.createElement("xml");
      contentXmls = new AXml[] {dummyXml};
    } else {
    	contentXmls = new AXml[] {content};
    }
    
    // Editing is allowed only while a text asset is checked out; later CHECKOUT events flip this
    // flag without a full rebuild.
    boolean readonly = model.getCheckedOutTextAssetRef() == null;
    // setup xml editor
    xmlEditor = new XMLEditor(appSession);
    xmlEditor.setAppWindow(getController().getAppWindow());
    xmlEditor.init();

    AbstractUIApplication.getInstance().rebuildXMLEditor(xmlEditor, TRANSLATION_DIALOG_KEY,
        appSession.getDialogDefinitionXml(), contentXmls, readonly);

    // Must run after rebuildXMLEditor, since it walks the widget tree that the rebuild produced.
    createContextMenus();

    // Every edit marks the model changed, which isAssetChanged reports while an asset is checked
    // out.
    xmlEditor.addListener(new AbstractXMLEditorListener() {
      @Override
      public void contentChanged(XMLWidget widget, String sourceKey) {
        model.setContentChanged(true);
      }
    });
    splitPane.setLeftComponent(xmlEditor.getSwingComponent());

    // setup preview
    previewPanel = new TranslationPreview(this);
    EScrollPane scrollPane = new EScrollPane(previewPanel);
    splitPane.setRightComponent(scrollPane);

    // Restores the divider stored under "@splitterx" on ALL events and on window close; if none is
    // positive, it uses half the width, e.g. 800 gives 400, or 300 while the panel has no width
    // yet.
    int divLocation = getController().getAppWindow().getPreferenceElement(true).getInt("@splitterx");
    if (divLocation > 0)
      splitPane.setDividerLocation(divLocation);
    else {
      int width = getComponent().getWidth();
      splitPane.setDividerLocation(width > 0 ? width / 2 : 300);
    }

    // title
    String title = appSession.getLocalizedString("title-translation");
    // Prefers the layout asset's name; otherwise it uses the first text asset, so at least one
    // must exist.
    if (model.getLayoutAssetRef() != null)
      getContext().setTitle(title + " ('" + model.getLayoutAssetRef().getAsset().getName() +  "')");	
    else 
      getContext().setTitle(title + " ('" + model.getTextAssetRef(0).getAsset().getName() +  "')");
  }
  
  public XMLEditor getXMLEditor() {
    return xmlEditor;
  }
  
  public TranslationPreview getPreviewPanel() {
    return previewPanel;
  }

  /**
   * Shows the name, the one-based position, a localized "of" word and the count, so index 1 of 5
   * assets reads as position 2 of 5.
   */
  private void setupAssetInfoLabel() {
    if (model.getSelectedTextAssetRef() != null) {
      assetInfoLabel.setText(model.getSelectedTextAssetRef().getAsset().getName()
              + " (" + (model.getSelectedTextAssetRefIndex() + 1) + " " +
              appSession.getLocalizedString("translation-label-of") + " " + model.getTextAssetCount() + ")");
      assetInfoLabel.setIcon(AbstractUIApplication.getUIInstance().getIcon(model.getSelectedTextAssetRef()));
    } else {
      assetInfoLabel.setText(" ");
      assetInfoLabel.setIcon(null);
    }
  }

  /**
   * Same selection step as in setup; update runs it on every notification.
   */
  private void setSelection() {
	AssetRef selectedAssetRef = model.getSelectedTextAssetRef();
	if (selectedAssetRef != null) assetSelection.setSelection(new AssetSelectionNode[] {new AssetSelectionNode(selectedAssetRef)}, true);
	else assetSelection.clear();
  }
  
  @Override
  public void update(Observable o, Object arg) {
    try {
      setSelection();
      if (arg == null) return;

      switch ((TranslationModel.UpdateEvt)arg) {
        case SELECTION:
          setupAssetInfoLabel();
          break;
        case CONTENT: {
          // Context menus are reattached after each rebuild, because they are attached to the
          // widget tree's text areas.
          xmlEditor.setContentXml(model.getContent());
          xmlEditor.rebuildAll();
          createContextMenus();
          break; }
        case CHECKOUT: {
          // Both branches rebuild and reattach menus; only the read-only flag differs.
          if (model.getCheckedOutTextAssetRef() != null) {
            xmlEditor.setReadonly(false);
            xmlEditor.rebuildAll();
            createContextMenus();
		  } else {
			xmlEditor.setReadonly(true);
			xmlEditor.rebuildAll();
	        createContextMenus();
		  } 
          break; }
        case SCALE: {
          // Only stores the scale preference; the preview itself is updated in
          // setImageScaleFactor.
          AXml prefElem = getController().getAppWindow().getPreferenceElement(true);
          prefElem.put("@previewScale", model.getPreviewScale());
          break; }
        case MASTER_VERSIONS  :
          setupMasterVersionOption();
          break;
        case ALL:
          // The divider position is saved before setup so that the rebuilt split pane restores it
          // from "@splitterx".
          AXml prefElem = getController().getAppWindow().getPreferenceElement(true);
          prefElem.put("@splitterx", splitPane.getDividerLocation());
          setup();
          break;
      }
    } catch (XMLEditorException e) {
      logger.log(Level.SEVERE, "cannot rebuild XMLEditor", e);
    }
  }

  /**
   * Window listener that ignores other windows, asks for confirmation when closing with a
   * checked-out asset, saves divider and scale preferences, and disposes the view after close.
   */
  class AppWindowListenerImpl implements AppWindowListener {
    @Override
    public void winCreated(AppWindow win) {
      // NOP
    }

    @Override
    public boolean winClosing(AppWindow win) {
      // Windows other than this component are always allowed to close.
      if (!win.equals(TranslationComponent.this))
        return true;

      // is any asset checked out?
      if (model.getCheckedOutTextAssetRef() != null) {
        String title = appSession.getLocalizedString("confirm");
        String message = appSession.getLocalizedString("translationapp-confirm-close-desc");
        boolean confirm = DialogFactory.showConfirmDialog(title, message, getController().getWindowComponent());
        if (!confirm)
          return false;
      }

      // Preferences are written only once the close is going ahead.
      AXml prefElem = getController().getAppWindow().getPreferenceElement(true);
      prefElem.put("@splitterx", splitPane.getDividerLocation());
      prefElem.put("@previewScale", model.getPreviewScale());
      return true;
    }

    @Override
    public void winClosed(AppWindow win) {
      if (win.equals(TranslationComponent.this))
        dispose();
    }

    @Override
    public void titleChanged(AppWindow win, String newTitle) {
      // NOP
    }
  }

  /**
   * Closes the whole application window rather than just rebuilding the view.
   */
  protected void connectionStateChanged() {
    getController().getAppWindow().close();
  }

  @Override
  public boolean canClose() {
    // is any asset checked out?
    if (model.getCheckedOutTextAssetRef() != null) {
      String title = appSession.getLocalizedString("confirm");
      String message = appSession.getLocalizedString("translationapp-confirm-close-desc");
      boolean confirm = DialogFactory.showConfirmDialog(title, message, getController().getWindowComponent());
      if (!confirm)
        return false;
    }
    return true;
}

  @Override
  public void dispose() {
    logger.finer("TranslationAppWindow: disposing...");

    // The model and the application outlive this view, so the observers are removed to stop
    // updates reaching a disposed component.
    model.deleteObserver(this);
    appSession.getApplication().removeUserPreferencesListener(userPreferencesObserver);
    // Preview is released before the superclass dispose runs.
    previewPanel.dispose();
    super.dispose();    
  }
  
  private class UserPreferencesObserver implements UserPreferencesListener {

    @Override
    public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml) {
      // Any preference change rebuilds the preview, whichever setting changed.
      previewPanel.setup();
    }
  }

  /**
   * Starts at the editor's root widget with no inherited locale.
   */
  private void createContextMenus() {
	createContextMenus(xmlEditor.getWidget(), null);
  }

  private void createContextMenus(XMLWidget widget, String locale) {
	if (widget == null)	return;
	
	if (locale == null && widget.getWidgetXml() != null) { 
		if ("content.root.normstory.p".equals(widget.getWidgetXml().get("@source"))) 
			locale = "version";
		else if ("original".equals(widget.getWidgetXml().get("@source"))) 
			locale = "original";
	}

	// An explicit "@locale" wins, with the derived or inherited value as its default.
	if (widget.getWidgetXml() != null) 
		locale = widget.getWidgetXml().get("@locale", locale);
		
	if (widget instanceof EditTextWidget) {
	  String inLanguage = null, outLanguage = null;
	  if ("version".equals(locale)) {
		  inLanguage = getVersionLanguage();
		  outLanguage = getOriginalLanguage();
	  } else if ("original".equals(locale)) {
		  inLanguage = getOriginalLanguage();
		  outLanguage = getVersionLanguage();
	  }
	  
      JTextComponent textArea = ((EditTextWidget)widget).getTextArea();
      DictionaryContextMenu contextMenu = new DictionaryContextMenu(textArea, inLanguage, outLanguage);
      textArea.addMouseListener(contextMenu);
	} else {
	  // Non-text widgets pass their locale down, so a whole subtree inherits one setting.
	  for (XMLWidget child : widget.getChildWidgets())
		createContextMenus(child, locale);
	}
  }

  private String getVersionLanguage() {
	// Null when no text asset is selected; the lookup then gets a null language.
	if (model.getSelectedTextAssetRef() == null) return null;  
	return model.getSelectedTextAssetRef().getAsset().getLanguage();
  }

  private String getOriginalLanguage() {
	// Null when the model has no master.
	if (model.getMaster() == null) return null;
	return model.getMaster().getAsset().getLanguage();
  }

  /**
   * Acts both as the popup and as the mouse listener that opens it; its single action looks up the
   * selected text between the two languages fixed at creation.
   */
  private class DictionaryContextMenu extends JPopupMenu implements MouseListener {

	JTextComponent textArea;
	
    public DictionaryContextMenu(JTextComponent textArea, String inLanguage, String outLanguage) {
      this.textArea = textArea;
      
      String actionText = appSession.getLocalizedString("action-translation-lookup");
      add(new AbstractAction(actionText) {
        @Override
        public void actionPerformed(ActionEvent e) {
          try {
			// The selection is read when the action fires, not when the menu opened.
			String searchTerm = textArea.getSelectedText();
            DictionaryWindow.lookup(appSession, searchTerm, inLanguage, outLanguage);
          } catch (XMLEditorException ex) {
            // Lookup failures are shown in a dialog tied to this window.
            ExceptionDialog.showDialog(getController().getAppWindow(), ex, null, logger);
          }
        }});
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      // NOP
    }

    @Override
    public void mouseEntered(MouseEvent e) {
      // NOP
    }

    @Override
    public void mouseExited(MouseEvent e) {
      // NOP
    }

	@Override
	public void mousePressed(MouseEvent e) {
	  // The popup opens only over a non-empty selection; press and release are both checked
	  // because Swing platforms differ on which event is the popup trigger.
	  String selection = textArea.getSelectedText();
      if (selection == null || selection.length() == 0)	return;
      if (isPopupTrigger(e))
        UIUtilities.showPopupMenu(this, textArea, e.getX(), e.getY());
	}	

    @Override
    public void mouseReleased(MouseEvent e) {
      String selection = textArea.getSelectedText();
      if (selection == null || selection.length() == 0)	return;
      if (isPopupTrigger(e))
        UIUtilities.showPopupMenu(this, textArea, e.getX(), e.getY());
    }
  }
  
  @Override
  public boolean isAssetCheckedOut() {
    return model.getCheckedOutTextAssetRef() != null;
  }

  @Override
  public boolean isAssetChanged() {
    // Reports no change unless an asset is checked out, even if the changed flag is still set.
    if (model.getCheckedOutTextAssetRef() == null) return false;
    return model.getContentChanged();
  }

  @Override
  public boolean isCloseEnabled() {
    return true;
  }

  @Override
  public boolean isNewAsset() {
    return false;
  }
  
  @Override
  public void executeCloseAction(String uiActionKey, boolean showNoDialog) {
    AssetEditWindowUtil.fireUIAction(this, uiActionKey, showNoDialog);    
  }

  @Override
  public com.evtator.client.uisupport.application.AppWindow getAppWindow() {
    return getController().getAppWindow();
  }

  @Override
  public boolean isImageScalingEnabled() {
    return true;
  }

  @Override
  public void setImageScaleFactor(double scale) {
	// The model is updated first because the preview reads the scale from it.
	model.setPreviewScale(scale);
	previewPanel.handlePreviewScaleChanged();
  }

  @Override
  public boolean canScaleImageToFit() {
    return false;
  }

  @Override
  public double getImageScaleFactor() {
	return model.getPreviewScale();
  }
  
  /**
   * Builds one item per master version, described by a localized pattern with the version, the
   * modifier's name (empty if no Party entry matches) and the modified date. The option is updated
   * only when the list is non-empty and a master exists; otherwise it keeps its previous items and
   * value.
   */
  private void setupMasterVersionOption() {
	AssetRef[] masterVersions = model.getMasterVersions();
    AssetRef master = model.getMaster();
	ListItemOption.ItemList<AssetRef> itemList = ListItemOption.ItemList.create();
	if (masterVersions != null) {
	  for (AssetRef assetRef : masterVersions) {
		CachedTable<Party> partyTable = appSession.getCachedTables().getTable(Party.class);
		Party party = partyTable.getEntry(Party.newPk(assetRef.getAsset().getModifiedBy()));
		String modBy = party != null ? party.getName() : "";
		String descr =  appSession.getLocalizedString("translation-masterversion-name", assetRef.getVersion(), modBy, assetRef.getAsset().getModifiedDate());
		itemList.addValue(assetRef, descr);
	  }
	}

	if (!itemList.getItems().isEmpty() && master != null) {
      masterVersionOption.setItems(itemList);
      masterVersionOption.setValue(master);
	}
  }

  private class MasterVersionChangeListener implements VarChangeListener {

	@Override
	public void varChanged(IVar var) {
	  // A null value is ignored; otherwise the model switches master and reloads the editor
	  // content.
	  AssetRef masterVersion = masterVersionOption.getValue();
	  if (masterVersion != null) {
		model.selectedMasterVersion(masterVersion);
		model.loadXMLEditorContent();
	  }
	}
  }

  @Override
  public Var<?> getOption(String key) {
    // Only "master-version" is served; any other key gives null.
    if ("master-version".equals(key))
    	return masterVersionOption;

    return null;
  }

}
