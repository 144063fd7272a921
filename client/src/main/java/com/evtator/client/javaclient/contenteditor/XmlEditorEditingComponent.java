/*
 * Hosts an XMLEditor built from an editor definition and one content element, and wraps it in a
 * panel with a word and character statistics label underneath. init must run first, because it
 * creates the editor, the panel, the label and the content change listener, and later methods rely
 * on them. Each finished model update marks the component changed, refreshes the window title,
 * notifies the registered listeners and schedules a delayed statistics refresh. Several operations
 * walk the widget tree recursively from the root widget, giving structure editor widgets and asset
 * reference widgets special handling. A temporary asset ref feeds the editor's "asset" slot; it is
 * rebuilt when the asset changes and can be merged into another asset.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.javaclient.contenteditor.assetplacements.ChildAssetRelUpdater;
import com.evtator.client.javaclient.incopyeditor.ContentSelectionImpl;
import com.evtator.client.javaclient.xmleditor.AssetRefWidget;
import com.evtator.client.javaclient.xmleditor.XMLEditorProperties;
import com.evtator.client.support.applet.contenteditor.AssetRelSupport;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.applet.structureeditor.impl.StatisticsInfo;
import com.evtator.client.support.applet.undoredo.UndoRedoHandler;
import com.evtator.client.support.applet.util.DelayedUpdater;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.misc.CXmlContentConversion;
import com.evtator.client.support.transformation.TransformationDefs;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindowEditActions;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.AbstractXMLContentChangeListener;
import com.evtator.client.uisupport.xmleditor2.TextWidget;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.model.corpus.impl.ChildAssetRel;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectUtil;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class XmlEditorEditingComponent implements EditingComponent {

  private static final Logger logger = MiscUtil.getLogger();

  /**
   * The five final fields are only stored by the constructor; no UI is built until init runs.
   */
  private final StructureEditorContext     context;
  private final AssetRef                   assetRef;
  private final boolean                    readOnly;
  private final TransformationDefs         transformationDefs;
  /**
   * Optional; it is handed to the editor as a property only when non-null.
   */
  private final ChildAssetRelUpdater       childAssetRelUpdater;

  /**
   * Stays null until init runs with a non-null editor definition. Only getContent,
   * getSwingComponent, checkContent, stopEditing and putSlot check for null.
   */
  private XMLEditor                        xmlEditor;
  /**
   * Captured once when the component is constructed; the preference lookups below call
   * ApplicationSession.getSession() again.
   */
  private ApplicationSession               appSession = ApplicationSession.getSession();

  /**
   * Set to true by every endModelUpdate of the listener below and reset by handleCommit, whether
   * or not the content actually differs.
   */
  private boolean                          isChanged = false;
  private ContentEditorComponentInterface  component;
  private JPanel                           jp;
  /**
   * Listeners are notified in registration order. Duplicates are allowed, and removal drops only
   * the first matching entry.
   */
  private ArrayList<ContentEditorChangeListener>      contentChangeListeners = MiscUtil.newArrayList();
  /**
   * Kept in a field so dispose can detach the same instance from the editor.
   */
  private AbstractXMLContentChangeListener abstractXMLContentChangeListener;
  /**
   * Null until init gets past createTempAssetRef, or until createTempAssetRef or
   * handleAssetChanged install one.
   */
  private AssetRef                         tempAssetRef;
  /**
   * Delay handed to the DelayedUpdater that refreshes the statistics label after edits.
   */
  private static final int                 UPDATE_TEXT_DELAY = 100;
  private JLabel                           statisticsInfoLabel;
  /**
   * Defaults to shown; init and handleUserPreferencesChanged read it from the "show-statistics"
   * preference.
   */
  private boolean                          showStatistics = true; 

  public XmlEditorEditingComponent(StructureEditorContext context, AssetRef assetRef, boolean readOnly,
      TransformationDefs transformationDefs, ChildAssetRelUpdater childAssetRelUpdater) {
    this.context = context;
    this.assetRef = assetRef;
    this.readOnly = readOnly;
    this.transformationDefs = transformationDefs;
    this.childAssetRelUpdater = childAssetRelUpdater;
  }

  /**
   * Initialize component.
   */
  public void init(AXml editorDef, AXml content, ContentEditorComponentInterface component) {
    // Stored before the early return, so the controller and window component stay reachable even
    // when no editor is built.
    this.component = component;

    // Without a definition xmlEditor stays null, so getSwingComponent returns null and most other
    // methods must not be called.
    if (editorDef == null) {
      return;
    }

    // May be null when the definition has no template child; that case is handled below.
    AXml inputForm = editorDef.find("template");

    xmlEditor = new XMLEditor(appSession);
    xmlEditor.setReadonly(readOnly);
    if (transformationDefs != null) {
      xmlEditor.putProperty(XMLEditorProperties.PROPERTY_TRANSFORMATION_DEFS, transformationDefs);
    }
    if (childAssetRelUpdater != null) {
      xmlEditor.putProperty(XMLEditorProperties.CHILD_REL_UPDATER, childAssetRelUpdater);
    }
    // Requires component.getController() to be non-null.
    xmlEditor.setAppWindow(component.getController().getAppWindow());

    // every widget resolves to this component's structure editor context
    xmlEditor.putProperty(StructureEditorContextResolver.KEY_CONTEXT_RESOLVER, new StructureEditorContextResolver() {
      @Override
      public StructureEditorContext getContext(XMLWidget widget) {
        return context;
      }
    });
    xmlEditor.init();

    if (inputForm == null) {
      // create example input form
      inputForm = editorDef.cloneDeep();
      inputForm.setNodeName("template");
      // remove possibly invalid input form content
      inputForm.remove("localization");
      inputForm.remove("xe:part");
    }
    // The input form also goes into the slots map passed to rebuildXMLEditor below, so it is
    // present both before and during the rebuild.
    xmlEditor.putSlot("inputform", new AXml[] { inputForm });

    Check.notNull(editorDef, "No editor definition. Must be set in window constructor.");

    try {
      // Requires a non-null assetRef. If this throws, tempAssetRef stays null and the catch block
      // still runs.
      tempAssetRef = assetRef.createTempAssetRef();
      Map<String, AXml[]> slots = MiscUtil.newHashMap();
      slots.put("asset", new AXml[] { tempAssetRef.xml() });
      slots.put("inputform", new AXml[] { inputForm });
      // Content is wrapped in a one-element array; getContent later reads element 0 of the
      // editor's content.
      AbstractUIApplication.getInstance().rebuildXMLEditor(xmlEditor, "input", editorDef, new AXml[] { content },
          appSession.getCachedTableGenerator(),
          appSession.getFilteredCachedTableGenerator(appSession.getPParty().getAllDomains(), true, false), readOnly,
          slots);
    } catch (RuntimeException e) {
      // On any RuntimeException the user sees an error dialog, and the editor is rebuilt with a
      // different mode string and no slots, so the content can still be displayed. An exception
      // from this second rebuild propagates out of init.
      String message = appSession.getLocalizedString("content-editor-error-xmleditor-dialog");
      DialogFactory.showErrorDialog(
          appSession.getLocalizedString("error"), message, component.getController().getWindowComponent());
      AbstractUIApplication.getInstance().rebuildXMLEditor(xmlEditor, "**NO_DIALOG**", editorDef, new AXml[] { content },
          true);
    }

    // Initial counts are taken right after the rebuild. The localized text gets the word count
    // first, then the character count.
    statisticsInfoLabel = new JLabel(StructureEditor.localizer.getLocalizedString("statistics-text", countWords(xmlEditor.getWidget()),
        countChars(xmlEditor.getWidget())));
    // With no "content-editor" preferences element the label keeps its default visibility; a
    // missing attribute also means shown.
    AXml contentEditorPreferences = ApplicationSession.getSession().getUserPreferencesXml().find("content-editor");
    if (contentEditorPreferences != null) {
      this.showStatistics = contentEditorPreferences.getAttrBoolean("show-statistics", true);
      statisticsInfoLabel.setVisible(showStatistics);
    }
    
    // Each run recomputes both counts with a full walk over the widget tree.
    DelayedUpdater delayedUpdater = new DelayedUpdater(UPDATE_TEXT_DELAY, new Runnable() {
      @Override
      public void run() {
        StatisticsInfo si = getStatisticsInfo();
        statisticsInfoLabel.setText(StructureEditor.localizer.getLocalizedString("statistics-text", si.getWordCount(), si.getCharCount()));        
      }
    });
    abstractXMLContentChangeListener = new AbstractXMLContentChangeListener() {
      // This callback is left empty; the component reacts only once a whole model update has
      // ended.
      @Override
      public void elementContentModified(AXml observable, AXml element) {
      }

      @Override
      public void endModelUpdate(XMLEditor xmlEditor) {
        isChanged = true;
        // The title is rebuilt each time, so it tracks the asset's current id, name and read-only
        // state.
        UIUtilities.setContentModified(component.getComponent(), isChanged, createWindowTitle());
        for (ContentEditorChangeListener contentChangeListener : contentChangeListeners) {
          contentChangeListener.contentChanged();
        }
        // The statistics refresh is deferred to the DelayedUpdater instead of being done inside
        // the update callback.
        delayedUpdater.updateLater();
      }
    };
    xmlEditor.addXMLContentChangeListener(abstractXMLContentChangeListener);
    Box infoPanel = Box.createHorizontalBox();
    // The glue takes the free width, so the statistics label sits at the right edge.
    infoPanel.add(Box.createHorizontalGlue());
    infoPanel.add(statisticsInfoLabel);
    EScrollPane eScrollPane = xmlEditor.getScrollPane();
    // The editor may have no scroll pane, so the border option is applied only when one exists.
    if (eScrollPane != null) {
      eScrollPane.setShowBorderWhenViewNotFocused(true);
    }
    jp = new JPanel(new BorderLayout());
    // Added without a constraint, so the editor fills the BorderLayout center and the info panel
    // sits below it.
    jp.add(xmlEditor.getSwingComponent());
    jp.add(infoPanel, BorderLayout.SOUTH);
  }

  @Override
  public UndoRedoHandler getUndoRedoHandler() {
    // No undo/redo support is offered through this interface.
    return null;
  }

  @Override
  public AXml getContent(boolean omitDocTypeDecl) {
    if (xmlEditor == null) {
      return null;
    }

    // Any edit still in progress is ended before the content is read.
    stopEditing();
    return xmlEditor.getContentXml()[0].cloneMutableDeep();
  }

  @Override
  public List<CustomContentHandler.ChildAssetInfo> getChildAssetInfos() {
    // A new list is built on every call. xmlEditor must already exist.
    List<CustomContentHandler.ChildAssetInfo> result = MiscUtil.newArrayList();
    collectChildAssetInfos(xmlEditor.getWidget(), result);
    return result;
  }

  private void collectChildAssetInfos(XMLWidget widget, List<CustomContentHandler.ChildAssetInfo> result) {
    // A structure editor widget supplies infos from its model, and its children are not visited.
    // An asset reference widget adds one info only when it is a content placement with a non-null
    // ref, using -1 and nulls for the other fields, and also stops the descent. Any other widget
    // recurses into its children.
    if (widget instanceof StructureEditorWidget) {
      StructureEditorWidget seWidget = (StructureEditorWidget)widget;
      StructureEditor se = seWidget.getStructureEditor();
      result.addAll(AssetRelSupport.getChildAssetInfos(se.getModel()));
      return;
    } else if (widget instanceof AssetRefWidget) {
        AssetRefWidget arWidget = (AssetRefWidget)widget;
        if (arWidget.isContentPlacement()) {
          AssetRef assetRef = arWidget.getAssetRef();
          if (assetRef != null) {
            result.add(new CustomContentHandler.ChildAssetInfo(assetRef.getId(), -1, null, null));
          }
        }
        return;
    }

    for (XMLWidget childWidget : widget.getChildWidgets()) {
      collectChildAssetInfos(childWidget, result);
    }
  }

  @Override
  public void fixAssetPlacements(AssetRef contentAssetRef) {
    fixAssetPlacements(xmlEditor.getWidget(), contentAssetRef);
  }

  private void fixAssetPlacements(XMLWidget widget, AssetRef contentAssetRef) {
    // Unlike collectChildAssetInfos, this walk has no early return, so children of handled widgets
    // are visited too.
    if (widget instanceof StructureEditorWidget) {
      StructureEditorWidget seWidget = (StructureEditorWidget)widget;
      StructureEditor se = seWidget.getStructureEditor();
      List<CustomContentHandler.Placement> placements = AssetRelSupport.getPlacements(se.getModel());
      ContentEditorAssetApplication.fixAssetPlacements(se.getStructuredDocument(), placements, contentAssetRef);
    } else if (widget instanceof AssetRefWidget) {
      AssetRefWidget arWidget = (AssetRefWidget) widget;
      if (arWidget.isContentPlacement()) {
        // Finds the child relation whose original id matches the widget's current asset id, then
        // repoints the widget to that relation's child asset and version.
        ChildAssetRel assetRel = ContentEditorAssetApplication.findChildAssetRelWithOrgID(contentAssetRef.getAsset(), arWidget.getAssetID());
        if (assetRel != null) {
          logger.info("Update asset (asset ref widget) to id: " + assetRel.getChildAsset());
          arWidget.setAssetID(assetRel.getChildAsset(), assetRel.getChildVersion());
        }
      }
    }

    for (XMLWidget childWidget : widget.getChildWidgets()) {
      fixAssetPlacements(childWidget, contentAssetRef);
    }
  }
  
  @Override
  public StatisticsInfo getStatisticsInfo() {
    // Words and characters are counted in two separate walks over the same tree.
    int wordCount = countWords(xmlEditor.getWidget());
    int charCount = countChars(xmlEditor.getWidget());
    // The constructor takes the character count first and the word count second.
    return new StatisticsInfoImpl(charCount, wordCount);
  }

  /**
   * Count the characters inside a widget and recursively in sub-widgets.
   * 
   * @param widget
   * @return
   */
  private int countChars(XMLWidget widget) {
    int charCount = 0;
    // A structure editor widget's own count is assigned, not added; its children are still added
    // on top. A text widget adds its full text length, including spaces and newlines, so "ab cd"
    // gives 5.
    if (widget instanceof StructureEditorWidget) {
      StructureEditorWidget structureEditorWidget = (StructureEditorWidget) widget;
      StatisticsInfo statisticInfo = structureEditorWidget.getStatisticInfo();
      charCount = statisticInfo.getCharCount();
    } else if (isTextWidget(widget)) {
      JTextComponent textComponent = ((TextWidget) widget).getTextComponent();
      charCount += textComponent.getText().length();
    }
    for (XMLWidget xmlWidget : widget.getChildWidgets()) {
      charCount += countChars(xmlWidget);
    }
    return charCount;
  }    
  
  /**
   * Count the words inside a widget and recursively in sub-widgets.
   * 
   * @param widget
   * @return
   */
  private int countWords(XMLWidget widget) {
    int wordCount = 0;
    if (widget instanceof StructureEditorWidget) {
      StructureEditorWidget structureEditorWidget = (StructureEditorWidget) widget;
      StatisticsInfo statisticInfo = structureEditorWidget.getStatisticInfo();
      wordCount = statisticInfo.getWordCount();
    } else if (isTextWidget(widget)) {
      JTextComponent textComponent = ((TextWidget) widget).getTextComponent();
      // The text is split on newline, tab and space. Runs of separators produce empty pieces,
      // which the length check skips. For example, "a  b\tc" splits into "a", "", "b", "c" and
      // counts 3. Empty text yields one empty piece and counts 0. Trimming also drops pieces made
      // only of other whitespace, such as a lone carriage return.
      String[] words = textComponent.getText().split("[\n\t ]");
      for (int i = 0; i < words.length; i++) {
        String word = words[i].trim();
        if (word.length() > 0) {
          wordCount++;
        }
      }
    }
    for (XMLWidget xmlWidget : widget.getChildWidgets()) {
      wordCount += countWords(xmlWidget);
    }
    return wordCount;
  }    
  
  /**
   * Check if given widget is a text widget whose source is neither a variable nor an attribute.
   * 
   * @param widget
   * @return
   */
  private boolean isTextWidget(XMLWidget widget) {
    // Non-text widgets, and text widgets without widget XML, are never counted.
    if (!(widget instanceof TextWidget)) {
      return false;
    }
    AXml widgetXml = widget.getWidgetXml();
    if (widgetXml == null) {
      return false;
    }
    // Sources starting with a single "$" or containing "@" are excluded. So "$name" and
    // "title/@lang" give false, while "$$name" and an empty or missing source give true.
    String src = widgetXml.getAttr("source", "");
    if (src.startsWith("$") && !src.startsWith("$$")) {
      return false;
    }
    if (src.indexOf('@') >= 0) {
      return false;
    }
    return true;
  }

  @Override
  public JComponent getSwingComponent() {
    // Null before init, or when init got no editor definition.
    if (xmlEditor == null) {
      return null;
    }

    return jp;
  }



  private String createWindowTitle() {
    String title;
    // A non-positive id means an unsaved asset, which gets the "new" title without a name.
    if (assetRef.getId() <= 0) {
      title = appSession.getLocalizedString("content-editor-title-new");
    } else if (readOnly) {
      title = appSession.getLocalizedString("content-editor-title-readonly", assetRef.getName());
    } else {
      title = appSession.getLocalizedString("content-editor-title", assetRef.getName());
    }
    return title;
  }

  @Override
  public boolean checkContent() {
    // With no editor or no definition there is nothing to validate, so the content counts as
    // valid.
    if (xmlEditor == null || xmlEditor.getEditorDef() == null) {
      return true;
    }

    stopEditing();
    // The structure check runs only when the editor itself reports valid content.
    return xmlEditor.hasValidContent() && checkStructureContent(xmlEditor.getWidget());
  }

  @Override
  public boolean isAllowInvalidContent() {
    // Invalid content is never accepted from this component.
    return false;
  }

  private boolean checkStructureContent(XMLWidget widget) {
    // A structure editor widget's own result decides for its whole subtree. Otherwise the walk
    // stops at the first child that fails.
    if (widget instanceof StructureEditorWidget) {
      StructureEditorWidget seWidget = (StructureEditorWidget)widget;
      return seWidget.checkStructureContent();
    }

    for (XMLWidget childWidget : widget.getChildWidgets()) {
      if (!checkStructureContent(childWidget)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean isChanged() {
    // Ends any edit in progress before the flag is read.
    stopEditing();
    return isChanged;
  }

  @Override
  public void handleCommit() {
    // Also resets the title and modified marker through the same UIUtilities call that
    // endModelUpdate uses.
    isChanged = false;
    UIUtilities.setContentModified(component.getComponent(), isChanged, createWindowTitle());
  }

  @Override
  public void stopEditing() {
    if (xmlEditor != null) {
      xmlEditor.stopEditing();
    }
  }

  @Override
  public void addContentChangeListener(ContentEditorChangeListener contentChangeListener) {
    contentChangeListeners.add(contentChangeListener);
  }

  @Override
  public void removeContentChangeListener(ContentEditorChangeListener contentChangeListener) {
    contentChangeListeners.remove(contentChangeListener);
  }

  @Override
  public ContentSelectionImpl getContentSelection() {
    // Returns a new, empty selection on every call.
    return new ContentSelectionImpl();
  }

  @Override
  public WindowEditActions getWindowEditActions() {
    // A new instance on each call. Its checks look at the keyboard focus owner at the moment they
    // run.
    return new WindowEditActionsImpl();
  }

  /**
   * Clipboard, select-all and delete operations act only when the current focus owner is a
   * JTextField. Any other focused component gets false from the can-methods, and the do-methods do
   * nothing.
   */
  private class WindowEditActionsImpl extends AbstractWindowEditActions {
    public WindowEditActionsImpl() {
    }

    @Override
    public boolean canCopy() {
      Component focusOwner = DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      if (focusOwner instanceof JTextField) {
        return true;
      }

      return false;
    }

    @Override
    public boolean canCut() {
      Component focusOwner = DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      if (focusOwner instanceof JTextField) {
        return true;
      }

      return false;
    }

    @Override
    public boolean canPaste() {
      Component focusOwner = DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      if (focusOwner instanceof JTextField) {
        return true;
      }

      return false;
    }

    @Override
    public boolean canSelectAll() {
      Component focusOwner = DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      if (focusOwner instanceof JTextField) {
        return true;
      }

      return false;
    }

    @Override
    public void doCopy() throws Exception {
      Component focusOwner = DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      if (focusOwner instanceof JTextField) {
        ((JTextField)focusOwner).copy();
      }
    }

    @Override
    public boolean canSave() {
      // Saving is offered unless the component was created read-only.
      return !readOnly;
    }

    @Override
    public boolean canDelete() {
      Component focusOwner = DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      if (focusOwner instanceof JTextField) {
        return true;
      }

      return false;
    }

    @Override
    public void doCut() {
      Component focusOwner = DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      if (focusOwner instanceof JTextField) {
        ((JTextField)focusOwner).cut();
      }
    }

    @Override
    public void doPaste() {
      Component focusOwner = DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      if (focusOwner instanceof JTextField) {
        ((JTextField)focusOwner).paste();
      }
    }

    @Override
    public void selectAll() {
      Component focusOwner = DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      if (focusOwner instanceof JTextField) {
        ((JTextField)focusOwner).selectAll();
      }
    }

    @Override
    public void doDelete() throws Exception {
      Component focusOwner = DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      // Replacing the selection with an empty string deletes the selected text; with no selection
      // nothing changes.
      if (focusOwner instanceof JTextField) {
        ((JTextField)focusOwner).replaceSelection("");
      }
    }

    @Override
    public void doSave() throws Exception {
      if (readOnly) {
        return;
      }

      // The flag is cleared only after save returns. If save throws, handleCommit is skipped and
      // the component stays marked as changed.
      component.save();
      handleCommit();
    }

  }

  @Override
  public void handleAssetChanged() {
    // Ends the current edit, builds a fresh temp ref from the asset, and merges the old temp
    // asset's changes into it before swapping, so edits made to the old temp asset are carried
    // over.
    stopEditing();

    AssetRef newTempAssetRef = assetRef.createTempAssetRef();

    if (tempAssetRef != null) {
      DataObjectUtil.createDataObjectsRec((DataObject)tempAssetRef.getAsset(), true);
      DataObjectUtil.mergeChangesRec((DataObject)tempAssetRef.getAsset(), (DataObject)newTempAssetRef.getAsset());
    }

    // Installing the new ref also replaces the editor's "asset" slot and rebuilds all widgets.
    setTempAssetRef(newTempAssetRef);
  }

  @Override
  public void mergeMetadata(AssetRef destinationAssetRef) {
    // Does nothing when no temp ref exists. Otherwise it applies the same prepare-and-merge steps
    // as handleAssetChanged, this time into the given destination asset.
    if (tempAssetRef != null) {
      DataObjectUtil.createDataObjectsRec((DataObject)tempAssetRef.getAsset(), true);
      DataObjectUtil.mergeChangesRec((DataObject)tempAssetRef.getAsset(), (DataObject)destinationAssetRef.getAsset());
    }
  }

  @Override
  public void handleUserPreferencesChanged() {
    // When the preferences element yields no tree node, an empty "content-editor" branch is used,
    // so every structure editor still receives a node.
    ElementTreeNode prefsNd = CXmlContentConversion.getCXmlElementTreeNode(ApplicationSession.getSession().getUserPreferencesXml().find("content-editor"));
    if (prefsNd == null) {
      prefsNd = ElementTreeNode.createBranchNode("content-editor");
    }

    // The structure editor map is an editor property and may be absent. In that case only the
    // statistics visibility is refreshed.
    Map<?, StructureEditor> structureEditorMap = xmlEditor.getProperty(XMLEditorProperties.PROPERTY_STRUCTURE_EDITOR_MAP);
    if (structureEditorMap != null) {
      for (StructureEditor e : structureEditorMap.values()) {
        e.handleUserPreferencesChanged(prefsNd);
      }
    }
    
    AXml contentEditorPreferences = ApplicationSession.getSession().getUserPreferencesXml().find("content-editor");
    if (contentEditorPreferences != null) {
      this.showStatistics = contentEditorPreferences.getAttrBoolean("show-statistics", true);
      // Requires init to have created the label.
      statisticsInfoLabel.setVisible(showStatistics);
    }
    
  }
  
  /**
   * Holds one pair of counts taken at a single moment; it does not follow later edits.
   */
  private class StatisticsInfoImpl implements StatisticsInfo {
    private int charCount;
    private int wordCount;

    public StatisticsInfoImpl(int charCount, int wordCount) {
      this.charCount = charCount;
      this.wordCount = wordCount;
    }

    @Override
    public int getCharCount() {
      return charCount;
    }

    @Override
    public int getWordCount() {
      return wordCount;
    }
  }

  @Override
  public void savePreferences(AXml instancePrefXml) {

  }

  @Override
  public boolean showNotification(String text) {
    // Notifications are not supported; false is always returned.
    return false;
  }

  @Override
  public void createTempAssetRef(AssetRef assetRef) {
    // Uses the ref passed in, not the assetRef field, and then rebuilds the editor through
    // setTempAssetRef.
    setTempAssetRef(assetRef.createTempAssetRef());
  }

  @Override
  public AssetRef getTempAssetRefOpt() {
    // May be null. See the tempAssetRef field.
    return tempAssetRef;
  }

  private void setTempAssetRef(AssetRef assetRef) {
    tempAssetRef = assetRef;
    // xmlEditor must exist. rebuildAll makes the widgets reflect the new "asset" slot.
    xmlEditor.putSlot("asset", new AXml[] { tempAssetRef.xml() });
    xmlEditor.rebuildAll();
  }

  public void putSlot(String slot, AXml[] slotXmls) {
    // Ignored before init, or when no editor was built.
    if (xmlEditor != null) {
      xmlEditor.putSlot(slot, slotXmls);
    }
  }

  @Override
  public Action getFindAction() {
    // This component offers no find, find-next or find-previous actions.
    return null;
  }

  @Override
  public Action getFindNextAction() {
    return null;
  }

  @Override
  public Action getFindPreviousAction() {
    return null;
  }

  /* (non-Javadoc)
   * @see com.evtator.client.javaclient.contenteditor.EditingComponent#getScaleOption()
   */
  @Override
  public Var<Float> getScaleOption() {
    // Scaling is not supported; every call throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public void dispose() {
    // Detaches the listener that init added, so later editor updates no longer mark this component
    // changed. xmlEditor must exist.
    xmlEditor.removeXMLContentChangeListener(abstractXMLContentChangeListener);
  }
}
