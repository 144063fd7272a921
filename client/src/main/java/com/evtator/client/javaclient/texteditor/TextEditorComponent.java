/*
 * Builds a dockable editor for the plain text of one asset. init reads the asset's master text
 * through TextEditorModel into an ETextPane and installs editing services: undo/redo,
 * find/replace, fonts, wrapping, indent, special characters, line moves, MIME-type handling and
 * optional spell checking. It also registers services that the surrounding application queries for
 * the asset, the change state, the pane and the edit actions. isChanged reads the undo/redo
 * handler, which is switched off while the initial text loads and then reset, so loading is not an
 * edit; handleCommit resets it again. A delayed validator recounts words and characters after
 * caret moves, save commits the asset and shows a short notice, and dispose detaches listeners and
 * auto-save.
 */
package com.evtator.client.javaclient.texteditor;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.javaclient.contenteditor.AutoSaveAction;
import com.evtator.client.javaclient.incopyeditor.ContentSelectionImpl;
import com.evtator.client.javaclient.util.AssetApplicationWindowAssetEventListener;
import com.evtator.client.javaclient.util.AutoSaveAble;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.Painter;
import com.evtator.client.support.applet.misc.RecurringActionSupport;
import com.evtator.client.support.applet.misc.TextUtil;
import com.evtator.client.support.applet.misc.overlay.NotificationDescr;
import com.evtator.client.support.applet.misc.overlay.NotificationOverlayManager;
import com.evtator.client.support.applet.misc.overlay.OverlayComponent;
import com.evtator.client.support.applet.misc.overlay.OverlayFactory;
import com.evtator.client.support.applet.misc.overlay.TextIcon;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckStatusLabel;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingProgressIndicator;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingTextEditorService;
import com.evtator.client.support.applet.textediting.AutoIndentSupport;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.ETextPaneShowSpecialCharsSupport;
import com.evtator.client.support.applet.textediting.ETextPaneUndoRedoSupport;
import com.evtator.client.support.applet.textediting.EditOperationsSupport;
import com.evtator.client.support.applet.textediting.ErrorMarkerScrollPane;
import com.evtator.client.support.applet.textediting.FindReplaceSupport;
import com.evtator.client.support.applet.textediting.FontSelectionSupport;
import com.evtator.client.support.applet.textediting.Gutter;
import com.evtator.client.support.applet.textediting.LineWrappingPolicySupport;
import com.evtator.client.support.applet.textediting.MoveLinesActionSupport;
import com.evtator.client.support.applet.textediting.validation.DelayedValidator;
import com.evtator.client.support.applet.textediting.validation.ValidateAction;
import com.evtator.client.support.applet.textediting.validation.ValidateActionOwner;
import com.evtator.client.support.applet.undoredo.UndoRedoBufferListener;
import com.evtator.client.support.applet.undoredo.UndoRedoHandler;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelectionImpl;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.incopyeditor.SpellCheckingServiceImpl;
import com.evtator.client.support.misc.XmlPrefsNode;
import com.evtator.client.uisupport.application.AbstractWindowEditActions;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetEditWindow;
import com.evtator.client.uisupport.application.AssetEditWindowUtil;
import com.evtator.client.uisupport.application.HasUndoRedoHandler;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.misc.MimeTypeHandler;
import com.evtator.client.uisupport.preview.AssetWindow;
import com.evtator.client.uisupport.util.HasTextPane;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Xml;

import java.awt.BorderLayout;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentListener;

/**
 * Implements AutoSaveAble so that the AutoSaveAction created in init can act on this editor.
 * Nearly every field is first set in init, so getText, savePreferences, dispose, isChanged and
 * handleCommit assume init has run.
 */
public class TextEditorComponent extends AbstractDockableComponent implements AutoSaveAble
{
   /**
    * Delay in milliseconds (1000 = one second) passed to the statistics validator, used between a
    * caret change and the recount it schedules.
    */
   public static final int UPDATE_TEXT_DELAY = 1000;

   private ETextPane textPane;
   private AssetSelectionImpl assetSelection;
   private TextEditorModel model;
   private ApplicationSession appSession = ApplicationSession.getSession();
   private DocumentListener documentListener;
   private CaretListener caretListener;
   private AutoSaveAction autoSaveAction;
   /**
    * Recounts words and characters for the status bar; the caret listener invalidates it and
    * schedules a new run, and the text pane disposes it.
    */
   private DelayedValidator statisticsUpdater;

   /**
    * Unlike most fields it is created with the component; init registers it with the context and
    * the caret listener keeps it updated.
    */
   private final ContentSelectionImpl contentSelection = new ContentSelectionImpl();

   /**
    * Shows the saved message over the text pane; while it is null, save falls back to the window
    * status text.
    */
   private NotificationOverlayManager notificationOverlayManager;
   /**
    * Kept so that dispose can remove it from the asset manager; it is null if init failed before
    * creating it.
    */
   private AssetApplicationWindowAssetEventListener assetEventListener;

   public TextEditorComponent()
   {
      // This panel becomes getComponent(): init places the toolbar at NORTH, the scroll pane at
      // CENTER and the status bar at SOUTH.
      super(new JPanel(new BorderLayout()));
   }

   @Override
   public void init(final ComponentContext context) throws Exception
   {
      super.init(context);
      // The model reads the readOnly and assetRef properties from the context, so both must be set
      // before the component is initialised.
      model = new TextEditorModel(context);
      context.installToolbar(getComponent(), BorderLayout.NORTH);

      assetSelection = new AssetSelectionImpl();
      context.registerSelection(assetSelection);
      context.registerSelection(contentSelection);
      // The asset selection holds the edited asset as a one-element array.
      assetSelection.setSelection(new AssetRef[] { model.getAssetRef() } );

      context.registerService(AssetWindow.class, new AssetWindow() {
         @Override
         public AssetRef getWindowAssetRef() {
            return model.getAssetRef();
         }
      });
      // Closing is always allowed, and isAssetChanged delegates to isChanged, so close handling
      // sees the undo/redo state.
      context.registerService(AssetEditWindow.class, new AssetEditWindow() {
         @Override
         public boolean isCloseEnabled() {
            return true;
         }
         @Override
         public boolean isNewAsset() {
            return model.isNewAsset();
         }
         @Override
         public boolean isAssetCheckedOut() {
            return model.isCheckedOut();
         }
         @Override
         public boolean isAssetChanged() {
            return isChanged();
         }
         @Override
         public AppWindow getAppWindow() {
            return getController().getAppWindow();
         }
         @Override
         public void executeCloseAction(String uiActionKey, boolean showNoDialog) {
            AssetEditWindowUtil.fireUIAction(this, uiActionKey, showNoDialog);
         }
      });
      context.registerService(HasTextPane.class, new HasTextPane() {
         @Override
         public ETextPane getTextPane() {
            return textPane;
         }
      });
      final WindowEditActionsImpl windowEditActions = new WindowEditActionsImpl();
      context.registerService(WindowEditActions.class, windowEditActions);

      // Per-MIME-type settings node: find-dialog and font settings get their own child elements,
      // while wrapping, indent, special-character and MIME handling share the node itself.
      final Xml prefs = settingsXml();

      textPane = new ETextPane();
      // Read-only assets get a non-editable pane, but every editing service below is still
      // installed.
      if (model.isReadOnly()) {
         textPane.setEditable(false);
      }
      final EScrollPane scrollPane = new EScrollPane(textPane);
      ErrorMarkerScrollPane markerScrollPane = new ErrorMarkerScrollPane(scrollPane, textPane );
      Gutter gutter = new Gutter(textPane);
      scrollPane.setRowHeaderView(gutter);

      final ETextPaneUndoRedoSupport undoRedoService = new ETextPaneUndoRedoSupport(textPane);
      // Recording stays off until the file text has been set at the end of init, so loading it
      // does not become an undoable edit.
      undoRedoService.switchOff();
      textPane.install(undoRedoService);
      textPane.install(new EditOperationsSupport(textPane));
      textPane.install(new FindReplaceSupport(textPane, new XmlPrefsNode(prefs.create("find-dialog")) ) );
      textPane.install(new FontSelectionSupport(textPane, UIUtilities.getMonospacedFont(), new XmlPrefsNode( prefs.create("font"))));
      textPane.install(new LineWrappingPolicySupport(textPane, false, new XmlPrefsNode(prefs )));
      textPane.install(new AutoIndentSupport(textPane, new XmlPrefsNode(prefs )));
      textPane.install(new ETextPaneShowSpecialCharsSupport(textPane, null, new XmlPrefsNode( prefs )));
      // Line moves go into the same undo buffer as typing, so they are undone in the same
      // sequence.
      textPane.install(new MoveLinesActionSupport(textPane, undoRedoService.getUndoRedoBuffer()));
      textPane.setupTabs(2);

      context.registerService(HasUndoRedoHandler.class, new HasUndoRedoHandler() {
         @Override
         public UndoRedoHandler getUndoRedoHandler() {
            return undoRedoService.getUndoRedoHandler();
         }
      });
      // Each undo/redo state change refreshes the window's modified marker and title from the
      // handler's changed state.
      undoRedoService.getUndoRedoBuffer().addListener(new UndoRedoBufferListener() {
         @Override
         public void undoRedoStateChanged(UndoRedoHandler undoRedoManager) {
            UIUtilities.setContentModified(getComponent(), undoRedoManager.isChanged(), createWindowTitle());
         }
         public boolean handleUndoableOperationInvoked() {
            return true;
         }
      });

      final String assetLanguage = getModel().getAssetRef().getAsset().getLanguage();
      // Returns null when no spell-checking locale is defined for the asset's language; the pane
      // then gets no spell checker, but the indicator and status label below are still created and
      // shown.
      SpellCheckingServiceImpl service = SpellCheckingServiceImpl.createIfSpellCheckingLocaleDefined(assetLanguage);
      if (service != null)
      {
         SpellCheckingTextEditorService checkingTextEditorService = new SpellCheckingTextEditorService(textPane, service, assetLanguage);
         textPane.install(checkingTextEditorService);
      }

      SpellCheckingProgressIndicator checkingProgressIndicator = new SpellCheckingProgressIndicator(textPane.getProperties(), SpellCheckingTextEditorService.PROPERTY_KEY_SPELLCHECK_ACTIVE);
      SpellCheckStatusLabel checkStatusLabel = new SpellCheckStatusLabel(textPane);
      // The first counts are taken before the file text is loaded further down; the validator
      // replaces them on its first run.
      final JLabel statisticsInfoLabel = new JLabel(StructureEditor.localizer.getLocalizedString("statistics-text", TextUtil.countWords(textPane.getText()), textPane.getText().length()));
      statisticsUpdater = new DelayedValidator(UPDATE_TEXT_DELAY, textPane, new ValidateAction() {
         // Counts the whole text and, if start and end of the selection differ, also the
         // selection. For example, 120 words and 700 characters overall with 3 words and 15
         // characters selected fill all four placeholders of the selected variant.
         public void startValidation(ValidateActionOwner validator, int dirtyRangeStart, int dirtyRangeEnd)
         {
            try
            {
               String text = textPane.getText();
               if (textPane.getSelectionEnd() != textPane.getSelectionStart())
               {
                  String selectedText = textPane.getSelectedText();
                  statisticsInfoLabel.setText(StructureEditor.localizer.getLocalizedString("statistics-text-selected",
                        TextUtil.countWords(text), text.length(), TextUtil.countWords(selectedText), selectedText.length()));
               }
               else
               {
                  statisticsInfoLabel.setText(StructureEditor.localizer.getLocalizedString("statistics-text", TextUtil.countWords(text), text.length()));
               }
            } finally
            {
               // Placed in finally so that the validator learns the run ended even if counting
               // throws.
               validator.validateActionFinished();
            }

         }

         // The count runs inline in startValidation, so there is no background work to cancel.
         public void cancelBackgroundTask()
         {
         }

         // Blanks the label while the counts are stale, between an invalidation and the next run.
         public void invalidate(ValidateActionOwner validator)
         {
            statisticsInfoLabel.setText("");
         }
      }, "text editor document stats");
      statisticsUpdater.install();
      // Handed to the pane so that textPane.dispose() in dispose also covers the validator.
      textPane.addDisposable(statisticsUpdater);

      caretListener = new CaretListener() {
         @Override
         public void caretUpdate(CaretEvent e) {
            // Every caret move or selection change marks all statistics stale and schedules a
            // recount. It then tells the content selection whether a non-empty range is selected.
            statisticsUpdater.invalidateAll();
            statisticsUpdater.validateLater();

            contentSelection.setContentSelected(textPane.getSelectionEnd() != textPane.getSelectionStart());
         }
      };
      textPane.addCaretListener(caretListener);

      // Receives the model's MIME type, which is text/plain when the asset has no master storage
      // item, together with the marker pane and gutter.
      MimeTypeHandler mimeTypeHandler = new MimeTypeHandler(markerScrollPane, textPane, gutter, getModel().getMimeType(), new XmlPrefsNode(prefs ));
      textPane.install(mimeTypeHandler);

      // Text is loaded only after every service is installed. The caret is moved to the start,
      // recording is switched on and the buffer is reset, so the freshly loaded text counts as
      // unchanged.
      textPane.setText(model.readText());
      textPane.select(0,0);
      undoRedoService.switchOn();
      undoRedoService.getUndoRedoBuffer().reset();

      final JPanel statusPanel = new JPanel();
      statusPanel.setOpaque(false);
      statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS) );
      // Glue pushes the spell-check label, statistics and progress indicator to the right end of
      // the bottom bar.
      statusPanel.add(Box.createGlue());
      statusPanel.add(checkStatusLabel);
      statusPanel.add(statisticsInfoLabel);
      statusPanel.add(checkingProgressIndicator);
      getComponent().add(statusPanel, BorderLayout.SOUTH);
      getComponent().add(markerScrollPane, BorderLayout.CENTER);
      getContext().setWindowTitle(createWindowTitle());

      // Auto-save works through this component's AutoSaveAble methods; dispose disposes the action
      // again.
      autoSaveAction = new AutoSaveAction(TextEditorComponent.this);
      RecurringActionSupport.install(autoSaveAction);

      // notification overlay painted on the text pane
      notificationOverlayManager = new NotificationOverlayManager(new OverlayComponent()
      {
         public void setOverlayPainter( Painter painter )
         {
            textPane.setNotificationOverlayPainter(painter);
         }
         public JComponent getComponent()
         {
            return textPane;
         }
         public void repaintOverlay()
         {
            textPane.repaint();
         }
      });

      // Watches asset-manager events for this asset with its new and read-only flags; dispose
      // removes it.
      assetEventListener = new AssetApplicationWindowAssetEventListener(getController().getAppWindow(), model.getAssetRef(), model.isNewAsset(), model.isReadOnly());
      JavaClientApplication.getInstance().getAssetManager().addListener(assetEventListener);

      // Focus is requested only once the pane is visible, since requestFocusInWindow has no effect
      // on a component that is not yet displayed.
      CSSwingUtilities.onComponentBecomesVisible(textPane, true, true, new Runnable() {
         @Override
         public void run() {
            textPane.requestFocusInWindow();
         }
      });
   }

   private AXml settingsXml() {
      // Looks up the settings element whose mimetype attribute equals the model's MIME type, so
      // each MIME type keeps its own editor settings. If none is found, it creates and tags a new
      // one. For example, a text/xml asset and a text/plain asset use separate elements.
      AXml settings = getContext().getInstancePreferences().find("settings@mimetype", model.getMimeType());
      if (settings == null) {
         settings = getContext().getInstancePreferences().create("settings<*>");
         settings.setAttr("mimetype", model.getMimeType());
      }
      return settings;
   }

   /**
    * Backs the registered WindowEditActions: save, paste and select-all need only the pane, while
    * cut and copy also need a selection whose start and end differ.
    */
   private class WindowEditActionsImpl extends AbstractWindowEditActions
   {
      @Override
      public boolean canSave()
      {
         return textPane != null;
      }

      @Override
      public void doSave() throws Exception
      {
         save();
      }

      @Override
      public boolean canCut()
      {
         return textPane != null && textPane.getSelectionEnd() != textPane.getSelectionStart();
      }

      @Override
      public void doCut()
      {
         textPane.cut();
      }

      @Override
      public boolean canCopy()
      {
         return textPane != null && textPane.getSelectionEnd() != textPane.getSelectionStart();
      }

      @Override
      public void doCopy()
      {
         textPane.copy();
      }

      @Override
      public boolean canPaste()
      {
         return textPane != null;
      }

      @Override
      public void doPaste()
      {
         textPane.paste();
      }

      @Override
      public boolean canSelectAll()
      {
         return textPane != null;
      }

      @Override
      public void selectAll()
      {
         textPane.selectAll();
      }
   }

   private String createWindowTitle()
   {
      String supplement = "";
      // The read-only marker follows the application window's flag, not the model's.
      boolean readOnly = getController().getAppWindow().isReadOnly();
      String title;
      // Without an asset ref the title is the generic new-document text; otherwise the asset name
      // is inserted into the localized title. A read-only window then yields "title (read-only
      // text)".
      if (model.getAssetRef() == null)
      {
         title = appSession.getLocalizedString("text-editor-title-new");
         if (readOnly) {
            supplement = addTitleSupplement(supplement, appSession.getLocalizedString("window-read-only"));
         }
      }
      else
      {
         title = appSession.getLocalizedString("text-editor-title", model.getAssetRef().getAsset().getName());
         if (readOnly) {
            supplement = addTitleSupplement(supplement, appSession.getLocalizedString("window-read-only"));
         }
      }
      if (supplement.length() > 0) {
         title = title + " (" + supplement + ")";
      }
      return title;
   }

   /**
    * Joins title supplements with a comma: "" plus "a" gives "a", and "a" plus "b" gives "a, b".
    */
   private String addTitleSupplement( String supplement, String text ) {
      if (supplement.length() > 0) {
         return supplement + ", " + text;
      }
      return text;
   }

   public TextEditorModel getModel()
   {
      return model;
   }

   public String getText()
   {
      return textPane.getText();
   }

   @Override
   public void savePreferences(AXml commonPrefXml, AXml instancePrefXml)
   {
      // Ignores both XML arguments and lets the text pane save its own preferences.
      textPane.savePreferences();
   }

   @Override
   public void dispose()
   {
      // Listeners and auto-save are released before the pane is disposed; the asset listener is
      // removed only if init created it.
      textPane.getStyledDocument().removeDocumentListener(documentListener);
      textPane.removeCaretListener(caretListener);
      MiscUtil.dispose(autoSaveAction);
      textPane.dispose();
      if (assetEventListener != null)
         JavaClientApplication.getInstance().getAssetManager().removeListener(assetEventListener);
      super.dispose();
   }

   @Override
   public void save()
   {
      // Commits the asset and then confirms with a timestamped message. It does not reset the undo
      // buffer; handleCommit does that.
      TextEditorAssetAction.commitContent(getModel().getAssetRef());
      String msg = appSession.getLocalizedString("incopy-editor-saved-msg", new Date());
      if (notificationOverlayManager != null) {
         NotificationDescr nd = new NotificationDescr();
         nd.overlayFactory = OverlayFactory.createIconOverlayFactory(new TextIcon(msg));
         nd.hAlign = SwingConstants.CENTER;
         nd.vAlign = SwingConstants.BOTTOM;
         // Shown for 4000 ms, centred at the bottom of the pane, with 2-pixel padding; the
         // status-text fallback shows it for 5 * 1000 = 5000 ms.
         nd.showDurationMS = 4000;
         nd.padX = 2;
         nd.padY = 2;
         notificationOverlayManager.showNotification(nd);
      } else {
         getController().getWindow().setStatusText(msg, 5 * 1000);
      }
   }

   @Override
   public boolean isChanged()
   {
      // With no undo service installed it answers true, so the content is then always treated as
      // changed.
      ETextPaneUndoRedoSupport undoRedoService = textPane.getInstalledService(ETextPaneUndoRedoSupport.class);
      if (undoRedoService != null) {
         return undoRedoService.getUndoRedoHandler().isChanged();
      } else {
         return true;
      }
   }

   public void handleCommit()
   {
      // Resets the undo buffer so that the committed text becomes the new unchanged baseline; it
      // does nothing if no undo service is installed.
      ETextPaneUndoRedoSupport undoRedoService = textPane.getInstalledService(ETextPaneUndoRedoSupport.class);
      if (undoRedoService != null) {
         undoRedoService.getUndoRedoBuffer().reset();
      }
   }

}
