/*
 * Hosts the editor window for one schedule asset, drawing it both as a calendar graph and as a
 * table. Every editing action follows the same path: copy the current asset, change steps or
 * relations on the copy, then hand the copy to the schedule model, which recalculates and checks
 * it, records it for undo, and refreshes both views. The model is the shared state. It holds the
 * working asset, the registered asset reference, the undo/redo buffer and the selection that the
 * views, key shortcuts, drag and drop and dialogs all act on. init must run before any other
 * method, and dispose nulls the model, so no model-backed method may be called after it.
 */
package com.evtator.client.javaclient.schedule;

import com.evtator.client.javaclient.JavaClientApplication;
import com.evtator.client.javaclient.calendarcommon.AbstractCalendarScheduleComponent;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.undoredo.UndoRedoBufferListener;
import com.evtator.client.support.applet.undoredo.UndoRedoHandler;
import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.AssetSelectionNode;
import com.evtator.client.support.asset.control.AssetEventListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.asset.data.AssetScheduleDuration;
import com.evtator.client.support.asset.data.ScheduleUtil;
import com.evtator.client.support.asset.data.ScheduleUtil.DateType;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.filter.FilterChangeEvent;
import com.evtator.client.support.schedule.CalendarViewItemContainer;
import com.evtator.client.support.schedule.Schedule;
import com.evtator.client.support.schedule.ScheduleModel;
import com.evtator.client.support.schedule.ScheduleStepCalendarViewItem;
import com.evtator.client.support.schedule.Step;
import com.evtator.client.uisupport.application.AbstractWindowEditActions;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetEditWindow;
import com.evtator.client.uisupport.application.AssetEditWindowUtil;
import com.evtator.client.uisupport.application.HasUndoRedoHandler;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.preview.AssetWindow;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.ScheduleStep;
import com.evtator.model.corpus.impl.ScheduleStepRel;
import com.evtator.model.corpus.impl.ScheduleWfMap;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectUtil;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;

import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Complete Schedule UI implementation, including:
 * <ul>
 *   <li>Graphical calendar view</li>
 *   <li>Tabular view</li>
 * </ul>
 *
 */
public class ScheduleComponent extends AbstractCalendarScheduleComponent implements AssetEventListener,
    AssetEditWindow {

  /**
   * Component key.
   */
  public static final String COMPONENT_KEY = "schedule";

  /**
   * Owning window, cast from the controller in init; its root pane carries the content-modified
   * marker.
   */
  private ScheduleWindow window;
  /**
   * Holds the working asset, its undo/redo buffer and the selection; null before init and after
   * dispose.
   */
  private ScheduleModel scheduleModel;

  /**
   * Which date set (target, deadline or actual) the keyboard shortcuts change;
   * handleUserPrefsChanged resets it from the preferences.
   */
  private DateType changeDateType = DateType.TARGET_DATE;
  /**
   * Kept in a field so dispose can remove the same listener instance it added.
   */
  private ListSelectionListenerImpl listSelectionListenerImpl;
  /**
   * Stays null for read-only windows, because initKeyListener installs nothing then; dispose
   * checks for that.
   */
  private KeyAdapter keyListener;

  /**
   * Free-day lookup tables for the asset's domain access; moveDate uses them to skip free days.
   */
  private FilteredCachedTables filteredCachedTables;

  /**
   * DURATION changes only the length, END_DATE shifts the end date, and BOTH changes the length
   * and then shifts the end by the same amount.
   */
  private enum ModifyStepMode {
    DURATION, END_DATE, BOTH
  }

  /**
   * Order matters here: the model must exist before setup, the first calculation and the title,
   * because all of them read from it.
   */
  @Override
  public void init(ComponentContext context) throws Exception {
    super.init(context);

    this.window = (ScheduleWindow) context.getController().getWindow();

    // The asset reference and the read-only flag come as context properties set by whoever opened
    // the window.
    AssetRef assetRef = (AssetRef) context.getProperty("assetRef");
    isReadOnly = TypeConversion.toBoolean(context.getProperty("readOnly"));
    context.registerService(AssetEditWindow.class, this);

    // An id of -1 marks an asset not yet stored, so it is not registered and the registered
    // reference stays null.
    boolean newAsset = assetRef.getAsset().getId() == -1;
    AssetRef registeredAssetRef = null;
    if (!newAsset) {
      registeredAssetRef = assetRef.ensureRegistered(this, true);
    }

    listSelectionListenerImpl = new ListSelectionListenerImpl();
    this.selectionModel.addListSelectionListener(listSelectionListenerImpl);

    // add drop support
    DnDUtil.registerDnDFrame(this.getController().getWindowComponent());

    // Tables are built for the single domain access of the edited asset.
    filteredCachedTables = appSession.getFilteredCachedTableGenerator(
        new DomainAccess[] { assetRef.getAsset().getDomainAccess() }, true, false);

    // setup data model
    this.scheduleModel = new ScheduleModel(appSession, assetRef, registeredAssetRef, isReadOnly, selectionModel,
        true, filterScheduleStepTypes, isDayModePref, newAsset, filteredCachedTables);

    setup();

    // The first load goes through a temporary copy with change=false, so opening the window is not
    // recorded as a modification.
    calcSetAssetRef(assetRef.createTempAssetRef(), false);

    handleUserPrefsChanged();

    JavaClientApplication.getInstance().getAssetManager().addListener(this);
    initKeyListener();

    Schedule schedule = scheduleModel.getSchedule();
    graphicalViewComponent.setup(schedule);
    tabularViewComponent.setup(schedule);

    setTitle();
    stateChanged();

    context.registerService(AssetWindow.class, new AssetWindow() {
      
      @Override
      public AssetRef getWindowAssetRef() {
        return ScheduleComponent.this.scheduleModel.getAssetRef();
      }
    });

    // Each undo or redo state change rebuilds the views and refreshes the modified marker through
    // update.
    scheduleModel.getUndoRedoBuffer().addListener(new UndoRedoBufferListener() {

      public void undoRedoStateChanged(UndoRedoHandler undoRedoManager) {
        update();
      }

      // Returning true lets every undoable operation proceed without asking.
      public boolean handleUndoableOperationInvoked() {
        return true;
      }
    });

    context.registerService(HasUndoRedoHandler.class, new HasUndoRedoHandler() {

      public UndoRedoHandler getUndoRedoHandler() {
        return scheduleModel.getUndoRedoBuffer();
      }
    });

    // Select all selects rows 0 through count-1 of the current view items, and does nothing when
    // the schedule has no items.
    context.registerService(WindowEditActions.class, new AbstractWindowEditActions() {

      public void selectAll() {
        CalendarViewItemContainer vic = ScheduleComponent.this.getViewItemContainer();
        int count = vic.getItemCount();
        if (count > 0) {
          ScheduleComponent.this.getSelectionModel().setSelectionInterval(0, count - 1);
        }
      }

      public boolean canSelectAll() {
        return true;
      }
    });

    filteredCachedTables = appSession.getFilteredCachedTableGenerator(
        new DomainAccess[] { assetRef.getAsset().getDomainAccess() }, true, false);
  }

  /**
   * Resyncs the asset selection, views and modified marker after the model's asset changed; the
   * modified state comes from the undo buffer, so undoing back to the saved state clears it.
   */
  private void update() {
    this.setAssetSelection(scheduleModel.getAssetRef());
    setup();
    getComponent().repaint();
    setModifiedStatus(scheduleModel.getUndoRedoBuffer().isChanged());
  }

  /**
   * The parent class updates the step-type filter first; the model then takes the new filter and
   * the views are rebuilt from it.
   */
  @Override
  protected void handleFilterChanged(FilterChangeEvent e) {
    super.handleFilterChanged(e);

    scheduleModel.setFilterScheduleStepTypes(filterScheduleStepTypes);
    update();
  }

  /**
   * A modified window gets "*" appended to its context title; the window title set in setTitle is
   * left as it is.
   */
  private void setModifiedStatus(boolean isModified) {
    String title = this.createTitle();
    this.getContext().setTitle(isModified ? title + "*" : title);
    UIUtilities.setContentModified(window.getRootPane(), isModified, title);
  }

  public ScheduleModel getModel() {
    return scheduleModel;
  }

  /**
   * Publishes the current asset as the only selected node, so listeners see the version the model
   * now holds.
   */
  private void setAssetSelection(AssetRef assetRef) {
    AssetSelectionNode selNode = new AssetSelectionNode(assetRef);
    this.assetSelection.setSelection(new AssetSelectionNode[] { selNode }, true);
  }

  /**
   * Shortcuts require exactly the menu shortcut modifier (or it plus Shift), because the masks are
   * compared with ==, so extra modifiers are ignored. On the Mac, minus and plus are matched by
   * character; elsewhere they are matched by key code.
   */
  private void initKeyListener() {
    if (!isReadOnly) {
      final int cmdMask = this.getComponent().getToolkit().getMenuShortcutKeyMask();

      keyListener = new KeyAdapter() {

        public void keyPressed(final KeyEvent e) {
          boolean handled = true;
          if (e.getModifiers() == cmdMask) {
            if (AppEnvironment.isMacintosh()) {
              if (e.getKeyChar() == '-') {
                handleKeyEvent(ModifyStepMode.DURATION, -1);
              } else if (e.getKeyChar() == '+') {
                handleKeyEvent(ModifyStepMode.DURATION, 1);
              } else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                handleKeyEvent(ModifyStepMode.END_DATE, -1);
              } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                handleKeyEvent(ModifyStepMode.END_DATE, 1);
              } else if (e.getKeyCode() == KeyEvent.VK_I) {
                openSelectedItems();
              } else {
                handled = false;
              }
            } else {
              if (e.getKeyCode() == KeyEvent.VK_MINUS) {
                handleKeyEvent(ModifyStepMode.DURATION, -1);
              } else if (e.getKeyCode() == KeyEvent.VK_PLUS) {
                handleKeyEvent(ModifyStepMode.DURATION, 1);
              } else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                handleKeyEvent(ModifyStepMode.END_DATE, -1);
              } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                handleKeyEvent(ModifyStepMode.END_DATE, 1);
              } else if (e.getKeyCode() == KeyEvent.VK_I) {
                openSelectedItems();
              } else {
                handled = false;
              }
            }
          } else if (e.getModifiers() == (cmdMask | InputEvent.SHIFT_MASK)) {
            if (e.getKeyCode() == KeyEvent.VK_LEFT) {
              handleKeyEvent(ModifyStepMode.BOTH, -1);
            } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
              handleKeyEvent(ModifyStepMode.BOTH, 1);
            } else {
              handled = false;
            }

          } else {
            handled = false;
          }

          // Only handled keys are consumed, so other keys still reach the view and list
          // components.
          if (handled) {
            e.consume();
          }
        }

        // The change runs as an Action but is done on the event thread through invokeAndWait,
        // because it touches the selection and the Swing views.
        private void handleKeyEvent(final ModifyStepMode mode, final int diff) {
          ActionManager.execute(new Action() {

            protected void execute() throws UserCancelledException, Throwable {
              SwingUtilities.invokeAndWait(new Runnable() {

                public void run() {
                  int hours;
                  int days;
                  // In the day view one key press means one hour; in every other view it means one
                  // day. For example, menu+Right in the week view calls END_DATE with 0 hours and
                  // +1 day.
                  if (Mode.GRAPHICAL_VIEW_DAY.equals(viewMode)) {
                    hours = diff;
                    days = 0;
                  } else {
                    hours = 0;
                    days = diff;
                  }
                  addToScheduleStepsDuration(changeDateType, hours, days, mode, filteredCachedTables);
                }
              });
            }
          });
        }
      };

      graphicalViewComponent.getViewComponent().addKeyListener(keyListener);
      graphicalViewComponent.getListComponent().addKeyListener(keyListener);
    }
  }

  /**
   * Both views are rebuilt from the model's current Schedule object, so they must be called again
   * after the model swaps assets.
   */
  @Override
  public void setup() {

    Schedule schedule = scheduleModel.getSchedule();

    graphicalViewComponent.setup(schedule);
    tabularViewComponent.setup(schedule);

    stateChanged();
  }

  /**
   * A new asset gets a title without a name, and read-only windows use their own title key.
   */
  private String createTitle() {
    String assetName = scheduleModel.getAssetRef().getAsset().getName();

    if (scheduleModel.isNewAsset()) {
      return appSession.getLocalizedString("windowschedule-new-title");
    }

    String key = "windowschedule-title";
    if (isReadOnly) {
      key = "windowschedule-title-readonly";
    }

    return appSession.getLocalizedString(key, assetName);
  }

  private void setTitle() {
    String title = createTitle();
    this.getContext().setTitle(title);
    this.getContext().setWindowTitle(title);
  }

  /**
   * Returns null before init and after dispose, since both leave the model null.
   */
  @Override
  public AssetRef getAssetRef() {
    if (scheduleModel == null) {
      return null;
    }
    return scheduleModel.getAssetRef();
  }

  @Override
  public CalendarViewItemContainer getViewItemContainer() {
    return scheduleModel.getSchedule();
  }

  /**
   * Any value other than "actual" or "deadline", or no preference element at all, falls back to
   * target dates.
   */
  @Override
  protected void handleUserPrefsChanged() {
    changeDateType = DateType.TARGET_DATE;

    AXml prefsElement = getCalendarSchedulePreferenceXml(false);
    if (prefsElement != null) {
      String changeDateTypeKey = prefsElement.get("@key-change-date-type");
      if ("actual".equals(changeDateTypeKey)) {
        changeDateType = DateType.ACTUAL_DATE;
      } else if ("deadline".equals(changeDateTypeKey)) {
        changeDateType = DateType.DEADLINE_DATE;
      } else {
        changeDateType = DateType.TARGET_DATE;
      }
    }
  }

  /**
   * Edit methods work on this copy instead of the model's current asset; the copy goes back to the
   * model only when the edit is complete.
   */
  private AssetRef createTempAssetRef() {
    AssetRef result = scheduleModel.getAssetRef().createTempAssetRef();
    DataObjectUtil.createDataObjectsRec((DataObject) result.getAsset(), true);
    return result;
  }

  /**
   * A selection change only needs a repaint of the graphical view to show the new highlight.
   */
  private class ListSelectionListenerImpl implements ListSelectionListener {

    public void valueChanged(ListSelectionEvent e) {
      graphicalViewComponent.repaint();
    }
  }

  /**
   * Builds one XML element per selected step from a temporary copy, so the dialog edits the copy.
   * Only when the dialog returns true is the copy recalculated, checked and set; a dialog error is
   * logged without changing anything.
   */
  public void openSelectedItems() {
    int[] selectedStepNos = scheduleModel.getSelectedStepNos();
    if (selectedStepNos.length == 0) {
      return;
    }

    AssetRef tempAssetRef = createTempAssetRef();
    AXml[] xmls = new AXml[selectedStepNos.length];
    for (int i = 0; i < selectedStepNos.length; i++) {
      // Steps are looked up by step number, not by row index, because the copy has no view
      // ordering.
      ScheduleStep step = ScheduleUtil.getScheduleStepWithStepNoEx(tempAssetRef.getAsset(), selectedStepNos[i]);
      xmls[i] = step.xml();
    }

    try {
      if (EditScheduleStepDialog.showDialog(tempAssetRef, xmls, this)) {
        // check plausibility and set asset
        scheduleModel.calcCheckSetAssetRef(tempAssetRef, true, new ErrorCallBack());
      }
    } catch (XMLEditorException e) {
      logger.log(Level.SEVERE, "cannot open dialog", e);
    }
  }

  @Override
  public String getPreferenceElementName() {
    return COMPONENT_KEY;
  }

  /**
   * Builds a new Schedule over the current asset with the same filter and day-mode settings, for
   * printing, without changing the one the views use.
   */
  @Override
  public CalendarViewItemContainer getPrintViewItemContainer() {
    Schedule schedule = new Schedule(scheduleModel.getAssetRef().getAsset(), null, true, filterScheduleStepTypes,
        isDayModePref, appSession, filteredCachedTables);
    return schedule;
  }

  /**
   * Dropping step A onto step B makes B a predecessor of A. A transferable of another flavor is
   * logged and ignored.
   */
  public void handleDrop(ScheduleStepCalendarViewItem targetStepItem, Transferable transferable, int modifiers) {
    ScheduleStepTransferable scheduleStepTransferable = null;
    try {
      scheduleStepTransferable = (ScheduleStepTransferable) transferable
          .getTransferData(ScheduleStepTransferable.SCHEDULE_STEP_FLAVOR);
    } catch (Exception e) {
      logger.warning("Received: unexpected type of transferable.");
      return;
    }

    ScheduleStepCalendarViewItem draggedItem = scheduleStepTransferable.getScheduleStepItem();

    Step draggedStep = draggedItem.getScheduleStep();
    Step targetStep = targetStepItem.getScheduleStep();

    logger.info("Drag: " + draggedStep.getStep().getName() + " -> " + targetStep.getStep().getName());

    // create dependency targetStep -> draggedStep
    int toStepNo = draggedStep.getStep().getStep();
    int fromStepNo = targetStep.getStep().getStep();

    AssetRef tempAssetRef = createTempAssetRef();
    ScheduleStep tempFromScheduleStep = ScheduleUtil.getScheduleStepWithStepNoEx(tempAssetRef.getAsset(), fromStepNo);
    ScheduleStep tempToScheduleStep = ScheduleUtil.getScheduleStepWithStepNoEx(tempAssetRef.getAsset(), toStepNo);

    String title;
    String message;
    // if new link would produce a cycle, don't add link
    if (ScheduleUtil.hasNextRelToTransitive(tempFromScheduleStep, toStepNo)
        || ScheduleUtil.hasNextRelToTransitive(tempToScheduleStep, fromStepNo)) {
      title = appSession.getLocalizedString("error");
      message = appSession.getLocalizedString("schedule-error-create-relation");
      DialogFactory.showErrorDialog(title, message, this.getController().getWindowComponent());
      return;
    }

    // The relation is added on the copy, and the predecessor's target end date is cleared before
    // the copy is recalculated.
    ScheduleUtil.addNextStepRel(tempFromScheduleStep, toStepNo);
    tempFromScheduleStep.setTargetDateEnd(null);

    // The confirmation dialog appears only when the schedule calculates without error and the drop
    // modifiers ask for confirmation; cancelling leaves the model unchanged.
    if (calcAndCheckTempAssetRef(tempAssetRef, true)) {
      if (JavaClientApplication.doConfirmAction(modifiers)) {
        title = appSession.getLocalizedString("confirm");
        String name1 = tempFromScheduleStep.getName();
        String name2 = tempToScheduleStep.getName();
        message = appSession.getLocalizedString("schedule-confirm-create-relation", name1, name2);
        if (!DialogFactory.showConfirmDialog(title, message, this.getController().getWindowComponent())) {
          return;
        }
      }

      // The change goes through setAssetRef, which records it as undoable and keeps the selection.
      setAssetRef(tempAssetRef, true);
    }
  }

  /**
   * Runs the schedule calculation on the copy. A ScheduleException becomes a dialog whose title is
   * "error" or "warning" depending on the flag, and the method returns false; the copy is not set
   * here.
   */
  public boolean calcAndCheckTempAssetRef(AssetRef tempAssetRef, boolean error) {
    try {
      Schedule.calcAndCheckAssetRef(tempAssetRef, appSession, isDayModePref);
      return true;
    } catch (Schedule.ScheduleException e) {
      String title = null;
      if (error) {
        title = appSession.getLocalizedString("error");
      } else {
        title = appSession.getLocalizedString("warning");
      }

      DialogFactory.showErrorDialog(title, e.getMessage(), this.getController().getWindowComponent());
      return false;
    }
  }

  public boolean isConsistent() {
    return scheduleModel.isConsistent();
  }

  /**
   * After a save the new version becomes the base: problems only raise warnings, and resetting the
   * undo buffer clears both history and the changed state.
   */
  public void updateAssetAfterSaveVersion(AssetRef assetRef) {
    AssetRef tempAssetRef = assetRef.createTempAssetRef();

    scheduleModel.calcSetAssetRef(tempAssetRef, false, new WarningCallBack());
    scheduleModel.getUndoRedoBuffer().reset();
  }

  /**
   * The selection is saved as step numbers, not indices, because rows can be reordered by the
   * recalculated schedule. For example, if step 7 sat at row 2 and is now at row 4, row 4 is
   * selected again; step numbers no longer present are simply dropped.
   */
  private void setAssetRef(AssetRef tempAssetRef, boolean change) {
    int[] selectedStepNos = scheduleModel.getSelectedStepNos();

    scheduleModel.setAssetRefUndoable(tempAssetRef, change);
    setAssetSelection(scheduleModel.getAssetRef());
    setup();

    selectionModel.clearSelection();
    for (int selectedStepNo : selectedStepNos) {
      // A linear scan per selected step; break stops at the first row holding that step number.
      for (int i = 0; i < scheduleModel.getSchedule().getItemCount(); i++) {
        if (scheduleModel.getSchedule().get(i).getScheduleStep().getStep().getStep() == selectedStepNo) {
          selectionModel.addSelectionInterval(i, i);
          break;
        }
      }
    }

    getComponent().repaint();
  }

  /**
   * The model creates the step, and continueNewScheduleStep receives the dialog's result, so a
   * cancelled dialog is passed on as false.
   */
  public void newScheduleStep(int predecessorStepNo, final int successorStepNo) throws XMLEditorException {
    ScheduleStep newStep = scheduleModel.newScheduleStep(predecessorStepNo, successorStepNo);

    scheduleModel.continueNewScheduleStep(EditScheduleStepDialog.showDialog(scheduleModel.getAssetRef(),
        new AXml[] { newStep.xml() }, this), new ErrorCallBack());
  }

  public void removeScheduleSteps(int[] stepNos) {
    scheduleModel.removeScheduleSteps(stepNos, new ErrorCallBack());
  }

  /**
   * False from the model means the relation graph could not be ordered; the error dialog is the
   * only result and the steps stay as they were.
   */
  public void sortScheduleSteps() {
    if (isReadOnly) {
      return;
    }

    boolean success = scheduleModel.sortScheduleSteps(isDayModePref);
    if (!success) {
      String title = appSession.getLocalizedString("error");
      String message = appSession.getLocalizedString("schedule-error-graph-inconsistent");
      DialogFactory.showErrorDialog(title, message, this.getController().getWindowComponent());
      return;
    }
  }

  /**
   * Both indices and step numbers are passed, so the model can map moved rows back to steps.
   */
  public void move(boolean up) {
    if (isReadOnly) {
      return;
    }

    int[] selectedIndices = scheduleModel.getSelectedIndices();
    int[] selectedStepNos = scheduleModel.getSelectedStepNos();
    if (selectedIndices.length == 0) {
      return;
    }

    scheduleModel.move(up, selectedIndices, selectedStepNos);
  }

  /**
   * Removes the link from each listed predecessor to one successor, then recalculates the copy;
   * failures go to ErrorCallBack.
   */
  public void deletePreviousRels(int nextStepNo, int[] prevStepNos) {
    AssetRef tempAssetRef = createTempAssetRef();
    Asset tempAsset = tempAssetRef.getAsset();

    for (int i = 0; i < prevStepNos.length; i++) {
      ScheduleStep prevStep = ScheduleUtil.getScheduleStepWithStepNoEx(tempAsset, prevStepNos[i]);
      ScheduleUtil.removeNextStepRel(prevStep, nextStepNo);
    }
    scheduleModel.calcCheckSetAssetRef(tempAssetRef, true, new ErrorCallBack());
  }

  /**
   * The mirror of deletePreviousRels: one predecessor loses its links to each listed successor.
   */
  public void deleteNextRels(int prevStepNo, int[] nextStepNos) {
    AssetRef tempAssetRef = createTempAssetRef();
    Asset tempAsset = tempAssetRef.getAsset();

    ScheduleStep prevStep = ScheduleUtil.getScheduleStepWithStepNoEx(tempAsset, prevStepNo);
    for (int i = 0; i < nextStepNos.length; i++) {
      ScheduleUtil.removeNextStepRel(prevStep, nextStepNos[i]);
    }
    scheduleModel.calcCheckSetAssetRef(tempAssetRef, true, new ErrorCallBack());
  }

  /**
   * Removes links between every ordered pair of selected steps, in both directions. For selection
   * {2, 5}, both 2→5 and 5→2 are removed; links to unselected steps remain, and a single selected
   * step removes nothing.
   */
  public void deleteRels() {
    int[] selectedStepNos = scheduleModel.getSelectedStepNos();

    AssetRef tempAssetRef = createTempAssetRef();
    Asset tempAsset = tempAssetRef.getAsset();

    for (int i = 0; i < selectedStepNos.length; i++) {
      ScheduleStep step = ScheduleUtil.getScheduleStepWithStepNoEx(tempAsset, selectedStepNos[i]);
      for (int j = 0; j < selectedStepNos.length; j++) {
        if (i != j) {
          ScheduleUtil.removeNextStepRel(step, selectedStepNos[j]);
        }
      }
    }

    scheduleModel.calcCheckSetAssetRef(tempAssetRef, true, new ErrorCallBack());
  }

  /**
   * Replaces all steps and relations with copies of the template's steps and relations. Template
   * step numbers are offset above the highest number in use, so new numbers never match numbers of
   * the removed steps.
   */
  public void applyTemplate(AssetRef templateAssetRef) {
    AssetRef tempAssetRef = createTempAssetRef();
    Asset templateAsset = templateAssetRef.getAsset();

    // Stays 0 when the schedule has no steps, which makes the offset 1.
    int maxExistingStepNo = 0;
    for (ScheduleStep step : tempAssetRef.getAsset().getAll(ScheduleStep.class)) {
      maxExistingStepNo = Math.max(step.getStep(), maxExistingStepNo);
    }

    // Relations are deleted before steps, and each step's workflow maps are removed before the
    // step itself.
    for (ScheduleStepRel rel : tempAssetRef.getAsset().getAll(ScheduleStepRel.class)) {
      rel.delete();
    }
    for (ScheduleStep step : tempAssetRef.getAsset().getAll(ScheduleStep.class)) {
      ScheduleUtil.removeAllWorkflowMaps(step);
      ScheduleUtil.removeRec(step);
    }

    // Offset = highest existing number + 1. For example, with existing steps 1–4 the offset is 5:
    // template step 1 becomes 6 and template relation 1→2 becomes 6→7.
    maxExistingStepNo++;
    for (ScheduleStep templateStep : templateAsset.getAll(ScheduleStep.class)) {
      ScheduleStep step = ScheduleUtil.createScheduleStep(tempAssetRef.getAsset(), templateStep);
      // Workflow maps refer to step numbers, so they receive the same offset as their step.
      for (ScheduleWfMap wfMap : step.getAll(ScheduleWfMap.class)) {
        wfMap.setStep(wfMap.getStep() + maxExistingStepNo);
      }
      step.setStep(step.getStep() + maxExistingStepNo);
      tempAssetRef.getAsset().addChild((DataObject) step);
    }

    for (ScheduleStepRel templateRel : templateAsset.getAll(ScheduleStepRel.class)) {
      ScheduleStepRel rel = ScheduleUtil.createScheduleStepRel(tempAssetRef.getAsset(), templateRel);
      rel.setPrevStep(rel.getPrevStep() + maxExistingStepNo);
      rel.setNextStep(rel.getNextStep() + maxExistingStepNo);
      tempAssetRef.getAsset().addChild((DataObject) rel);
    }

    // The selection is cleared because none of the old step numbers exist any more.
    scheduleModel.calcCheckSetAssetRef(tempAssetRef, true, new ErrorCallBack());
    scheduleModel.getSelectionModel().clearSelection();
  }

  public void syncDeadlineWithTargetSchedules(int[] stepNos) {
    scheduleModel.syncDeadlineWithTargetSchedules(stepNos, new ErrorCallBack());
  }

  public void syncDeadlineToActualSchedules(int[] stepNos) {
    scheduleModel.syncDeadlineToActualSchedules(stepNos, new ErrorCallBack());
  }

  /**
   * Applies the change to each selected step on one copy, pairing indices and step numbers by
   * position. Any failed DURATION or END_DATE change makes a beep, but the copy is still
   * recalculated and set, so the steps that succeeded stay changed. BOTH results are not recorded,
   * so that mode never beeps.
   */
  public void addToScheduleStepsDuration(DateType dateType, int hourDiff, int dayDiff, ModifyStepMode mode,
      FilteredCachedTables filteredCachedTables) {
    int[] selectedIndices = scheduleModel.getSelectedIndices();
    int[] selectedStepNos = scheduleModel.getSelectedStepNos();
    if (selectedIndices.length == 0) {
      return;
    }

    AssetRef tempAssetRef = createTempAssetRef();
    boolean failed = false;

    for (int i = 0; i < selectedIndices.length; i++) {
      int stepNo = selectedStepNos[i];
      ScheduleStep step = ScheduleUtil.getScheduleStepWithStepNoEx(tempAssetRef.getAsset(), stepNo);

      switch (mode) {
      case DURATION:
        boolean success = modifyStepDuration(step, dateType, hourDiff, dayDiff, filteredCachedTables);
        if (!success) {
          failed = true;
        }
        break;

      case END_DATE:
        success = modifyStepEndDate(step, dateType, hourDiff, dayDiff, filteredCachedTables);
        if (!success) {
          failed = true;
        }
        break;

      case BOTH:
        modifyStepDurationAndEndDate(step, dateType, hourDiff, dayDiff, filteredCachedTables);
        break;
      }
    }

    if (failed) {
      logger.warning("addToScheduleStepsDuration: not possible");
      getComponent().getToolkit().beep();
    }
    scheduleModel.calcCheckSetAssetRef(tempAssetRef, true, new ErrorCallBack());
  }

  /**
   * Milestones have no duration to change. For target and deadline, days and hours are changed on
   * their own terms, each only if the result stays at or above zero. For example, a duration of 0
   * days 3 hours with dayDiff -1 leaves everything unchanged and returns false.
   */
  private boolean modifyStepDuration(ScheduleStep step, DateType dateType, int hourDiff, int dayDiff,
      FilteredCachedTables filteredCachedTables) {

    if (step.isMilestone()) {
      return false;
    }

    boolean changed = false;
    AssetScheduleDuration duration = null;
    switch (dateType) {
    case TARGET_DATE:
    case DEADLINE_DATE:
      duration = ScheduleUtil.getDuration(step, appSession, dateType);

      int days = duration.getCountDays();
      if (dayDiff != 0 && days + dayDiff >= 0) {
        duration.setCountDays(days + dayDiff);
        changed = true;
      }
      int hours = duration.getCountHours();
      if (hourDiff != 0 && hours + hourDiff >= 0) {
        duration.setCountHours(hours + hourDiff);
        changed = true;
      }

      if (changed) {
        ScheduleUtil.setDuration(step, dateType, duration);
        return true;
      } else {
        return false;
      }

    // For actual dates the duration is changed by moving the start the opposite way. +1 day moves
    // the start one day earlier, and a start that would pass the end is refused.
    case ACTUAL_DATE:
      Date startDate = step.getActualDateStart();
      Date endDate = step.getActualDateEnd();

      if (startDate == null || endDate == null) {
        break;
      }

      startDate = moveDate(startDate, -hourDiff, -dayDiff, filteredCachedTables);
      if (!startDate.after(endDate)) {
        step.setActualDateStart(startDate);
        return true;
      }

      break;
    }

    return false;
  }

  /**
   * For target and deadline only the end date moves; a step with no end date gives null from
   * moveDate and returns false.
   */
  private boolean modifyStepEndDate(ScheduleStep step, DateType dateType, int hourDiff, int dayDiff,
      FilteredCachedTables filteredCachedTables) {
    Date endDate;
    switch (dateType) {
    case TARGET_DATE:
    case DEADLINE_DATE:
      endDate = ScheduleUtil.getEndDate(step, dateType);
      endDate = moveDate(endDate, hourDiff, dayDiff, filteredCachedTables);
      if (endDate != null) {
        ScheduleUtil.setEndDate(step, dateType, endDate);
        return true;
      } else {
        break;
      }

    case ACTUAL_DATE:
      Date startDate = step.getActualDateStart();
      endDate = step.getActualDateEnd();

      if (startDate == null || endDate == null) {
        break;
      }

      // move start and end date with same step
      startDate = moveDate(startDate, hourDiff, dayDiff, filteredCachedTables);
      endDate = moveDate(endDate, hourDiff, dayDiff, filteredCachedTables);
      step.setActualDateStart(startDate);
      step.setActualDateEnd(endDate);
      return true;
    }

    return false;
  }

  /**
   * Needs an end date before anything changes. It changes the duration as modifyStepDuration does,
   * then reads the end date again after setting the duration and shifts it by the same amount.
   */
  private boolean modifyStepDurationAndEndDate(ScheduleStep step, DateType dateType, int hourDiff, int dayDiff,
      FilteredCachedTables filteredCachedTables) {
    if (step.isMilestone()) {
      return false;
    }
    Date endDate = ScheduleUtil.getEndDate(step, dateType);
    if (endDate == null) {
      return false;
    }

    boolean changed = false;
    AssetScheduleDuration duration = null;
    switch (dateType) {
    case TARGET_DATE:
    case DEADLINE_DATE:
      duration = ScheduleUtil.getDuration(step, appSession, dateType);

      int days = duration.getCountDays();
      if (dayDiff != 0 && days + dayDiff >= 0) {
        duration.setCountDays(days + dayDiff);
        changed = true;
      }
      int hours = duration.getCountHours();
      if (hourDiff != 0 && hours + hourDiff >= 0) {
        duration.setCountHours(hours + hourDiff);
        changed = true;
      }

      if (!changed) {
        return false;
      }

      ScheduleUtil.setDuration(step, dateType, duration);
      endDate = ScheduleUtil.getEndDate(step, dateType);
      endDate = moveDate(endDate, hourDiff, dayDiff, filteredCachedTables);
      ScheduleUtil.setEndDate(step, dateType, endDate);
      return true;

    // For actual dates only the end moves, and the move is refused if it would put the end before
    // the start.
    case ACTUAL_DATE:
      Date startDate = step.getActualDateStart();
      endDate = step.getActualDateEnd();

      if (startDate == null || endDate == null) {
        break;
      }

      endDate = moveDate(endDate, hourDiff, dayDiff, filteredCachedTables);
      if (!endDate.before(startDate)) {
        step.setActualDateEnd(endDate);
        return true;
      }

      break;
    }

    return false;
  }

  /**
   * The do-while always moves at least once, then keeps moving in the same step while the result
   * falls on a free day. For example, if weekends are free days, Friday +1 day lands on Saturday,
   * then Sunday, then stops on Monday. A negative step skips backwards in the same way.
   */
  private Date moveDate(Date d, int hourDiff, int dayDiff, FilteredCachedTables filteredCachedTables) {
    if (d == null) {
      return null;
    }

    Calendar c = new GregorianCalendar();
    c.setTime(d);
    // keep moving until the date is no longer a free day
    do {
      c.add(Calendar.HOUR_OF_DAY, hourDiff);
      c.add(Calendar.DAY_OF_YEAR, dayDiff);
    } while (appSession.getIsFreeDay(c, filteredCachedTables));

    return c.getTime();
  }

  /**
   * Returns the XML of the model's current asset, which is the calculated working copy and may
   * hold unsaved changes.
   */
  public AXml getData() {
    return scheduleModel.getAssetRef().getAsset().xml();
  }

  /**
   * Listeners and registrations are removed before the model is nulled, because the unregister
   * step still reads the registered reference from the model.
   */
  @Override
  public void dispose() {
    selectionModel.removeListSelectionListener(listSelectionListenerImpl);
    DnDUtil.unregisterDnDFrame(this.getController().getWindowComponent());

    JavaClientApplication.getInstance().getAssetManager().removeListener(this);
    if (scheduleModel.getRegisteredAssetRef() != null) {
      scheduleModel.getRegisteredAssetRef().ensureUnregistered(this);
    }
    scheduleModel = null;

    // The key listener exists only for editable windows, hence the null check.
    if (keyListener != null) {
      graphicalViewComponent.getViewComponent().removeKeyListener(keyListener);
      graphicalViewComponent.getListComponent().removeKeyListener(keyListener);
    }

    super.dispose();
  }

  public void assetsAssigned(long[] assetIDs, int[] partyIDs) {
    // not interested
  }

  /**
   * For this asset's current version, the window is closed if the asset is no longer checked out
   * by the current user. New, unsaved assets are skipped.
   */
  public void assetsChanged(AssetRef[] assetRefs) {
    if (scheduleModel.isNewAsset()) {
      return;
    }

    for (int i = 0; i < assetRefs.length; i++) {
      AssetRef ref = assetRefs[i];
      if (scheduleModel.getAssetRef().isEqualCurrVersion(ref)) {
        Asset asset = ref.getAsset();
        if (!asset.isCheckedout() || asset.getCheckedOutBy() != appSession.getUserID()) {
          assetNoLongerCheckedout();
        }
      }
    }
  }

  public void assetsNew(AssetRef[] assetRefs) {
    // not interested
  }

  /**
   * Removing the edited asset closes the window the same way a lost checkout does.
   */
  public void assetsRemoved(AssetRef[] assetRefs) {
    if (scheduleModel.isNewAsset()) {
      return;
    }

    for (int i = 0; i < assetRefs.length; i++) {
      AssetRef ref = assetRefs[i];
      if (scheduleModel.getAssetRef().isEqualCurrVersion(ref)) {
        assetNoLongerCheckedout();
      }
    }
  }

  /**
   * Shows a warning first, then closes the window with the force flag set on the close parameters.
   */
  private void assetNoLongerCheckedout() {
    DialogFactory.showErrorDialog(appSession.getLocalizedString("warning"),
        appSession.getLocalizedString("schedule-application-not-checkedout"),
        getController().getWindowComponent());
    // force closing this window
    AppWindowBase.CloseParameters cp = new AppWindowBase.CloseParameters();
    cp.force = true;
    getController().getAppWindow().close(cp);
  }

  public Mode[] getViewModes() {
    return new Mode[] {
        Mode.GRAPHICAL_VIEW_DAY,
        Mode.GRAPHICAL_VIEW_WEEK,
        Mode.GRAPHICAL_VIEW_MONTH,
        Mode.GRAPHICAL_VIEW_ALL};
  }

  public boolean isReadOnly() {
    return isReadOnly;
  }

  /**
   * Editable windows are treated as checked out, so this is always the inverse of the read-only
   * flag.
   */
  public boolean isAssetCheckedOut() {
    return !isReadOnly;
  }

  public boolean isAssetChanged() {
    return scheduleModel.isChanged();
  }

  public boolean isCloseEnabled() {
    return true;
  }

  public boolean isNewAsset() {
    return scheduleModel.isNewAsset();
  }

  public AppWindow getAppWindow() {
    return getController().getAppWindow();
  }

  public void executeCloseAction(String uiActionKey, boolean showNoDialog) {
    // delegate the UI action to AssetEditWindowUtil
    AssetEditWindowUtil.fireUIAction(this, uiActionKey, showNoDialog);
  }

  /**
   * The consistency flag comes from the check, with "warning" as the dialog title, but the copy is
   * set either way, so an inconsistent schedule can still be shown and edited.
   */
  public void calcSetAssetRef(AssetRef tempAssetRef, boolean change) {
    scheduleModel.setConsistent(calcAndCheckTempAssetRef(tempAssetRef, false));
    setAssetRef(tempAssetRef, change);
  }

  /**
   * Reports a failed model action in an error dialog, wrapping the exception message in the
   * "action failed" text.
   */
  private class ErrorCallBack implements CallBack<Schedule.ScheduleException> {

    public void call(Schedule.ScheduleException e) {
      String msg = appSession.getLocalizedString("schedule-error-action-failed", e.getMessage());
      Window windowComponent = getController().getWindowComponent();
      DialogFactory
          .showErrorDialog(appSession.getLocalizedString("error"), msg, windowComponent);
    }
  }

  /**
   * Used after a save, where problems are shown as warnings with the raw exception message.
   */
  private class WarningCallBack implements CallBack<Schedule.ScheduleException> {

    public void call(Schedule.ScheduleException e) {
      Window windowComponent = getController().getWindowComponent();
      DialogFactory.showWarningDialog(appSession.getLocalizedString("warning"), e.getMessage(), 
          windowComponent);
    }
  }

  /**
   * This window reports itself as not refreshable, and refresh does nothing.
   */
  @Override
  public boolean isRefreshable() {
    return false;
  }

  @Override
  public void refresh() {
    // nothing to refresh
  }
}
