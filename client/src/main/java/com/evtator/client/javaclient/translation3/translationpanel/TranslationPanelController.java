/*
 * Coordinates selection, committing and merging of segments for one story's translation panel.
 * Selection flows both ways: a pick in either view goes through selectSegmentUser, which can ask
 * whether to commit or discard pending edits before setting model.selectedSegmentIndex. A binding
 * on that index pushes it back into both views and, while the panel is visible, into the window
 * model's selected source segment. Six actions live in actionMap, five of them bound to keystrokes
 * on the target editor's edit pane. After each selection change or commit, updateActions
 * re-evaluates whether each action is enabled. The constructor reads the view's content panel and
 * editors, so the view must be fully built first.
 */
package com.evtator.client.javaclient.translation3.translationpanel;

import com.evtator.client.javaclient.translation3.preview.ViewComponent;
import com.evtator.client.support.applet.misc.var.Binding;
import com.evtator.client.support.applet.misc.var.Updater;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.Segment;
import com.evtator.client.support.translation3.SegmentNodeInfo;
import com.evtator.client.support.translation3.SourceTargetMatcher;
import com.evtator.client.support.translation3.Translation3Model;
import com.evtator.client.support.translation3.Translation3Util;
import com.evtator.client.support.translation3.TranslationMemory;
import com.evtator.client.support.translation3.TranslationProperties;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.DialogOption;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class TranslationPanelController {
    
  private static final Logger logger = MiscUtil.getLogger();

  /**
   * Keys used both in actionMap and in the edit pane's ActionMap and InputMap entries.
   */
  public static enum ActionKey {
    COMMIT_SEGMENT, UNION_SEGMENTS, SELECT_PREV, SELECT_NEXT, SELECT_PREV_NONTRANSLATED, SELECT_NEXT_NONTRANSLATED, 
  }
  
  /**
   * Answers to the unsaved-changes dialog; each constant carries the resource key that
   * DialogOptionImpl passes on as the option's label.
   */
  public static enum ConformDiscardChangesOption {
    CANCEL("cancel"), DISCARD("translation3-action-discard-changes"), COMMIT("translation3-action-commit-changes");
    
    private String resKey;
    private ConformDiscardChangesOption(String resKey) { this.resKey = resKey; }
    public String resKey() { return resKey; }
  }

  private final TranslationPanelModel model;
  private final TranslationPanel view;
  /**
   * Holds every action created in the constructor; updateActions walks its values and getActionMap
   * exposes it to callers.
   */
  private Map<ActionKey, Action> actionMap = MiscUtil.newHashMap();
  
  public TranslationPanelController(Translation3Model windowModel, TranslationPanelModel model, TranslationPanel view) {
    this.model = model;
    this.view = view;
    
    final ViewComponent sourceViewComponent = view.contentPanel.sourceViewComponent;
    // A selection made in a view goes through selectSegmentUser, so the selectability test and the
    // unsaved-changes prompt apply to clicks in either view.
    Binding.bind(sourceViewComponent.getSelectionModel(), new Updater() {
      @Override
      public void update() {
        selectSegmentUser(sourceViewComponent.getSelectionModel().getValue());
      }
    });
    
    final ViewComponent targetViewComponent = view.contentPanel.targetViewComponent;
    Binding.bind(targetViewComponent.getSelectionModel(), new Updater() {
      @Override
      public void update() {
        selectSegmentUser(targetViewComponent.getSelectionModel().getValue());
      }
    });
    
    // This is the model-to-view direction. If setting the views' selection feeds back into the
    // bindings above, selectSegmentUser sees the index already selected and returns at once.
    Binding.bind(model.selectedSegmentIndex, new Updater() {
      @Override
      public void update() {
        int selectedIdx = model.selectedSegmentIndex.getValue();

        sourceViewComponent.getSelectionModel().setValue(selectedIdx);
        targetViewComponent.getSelectionModel().setValue(model.selectedSegmentIndex.getValue());
        
        if (UIUtilities.isVisible(view)) {
          logger.fine("Update global selected source segment for story " + model.story.title);

          // update global model when visible only
          Nd<SegmentNodeInfo> nd = Translation3Util.findSegmentNode(model.story.sourceSegmentTree, selectedIdx);
          // When findSegmentNode returns null, the window-wide selection is cleared rather than
          // left on an earlier segment.
          if (nd != null) {
            Segment s = nd.getInfo().segment;
            windowModel.selectedSourceSegmentInfo.setValue(new Translation3Model.SelectedSourceSegmentInfo(s, model.story));
          } else {
            windowModel.selectedSourceSegmentInfo.setValue(null);
          }
        }
      }
    });
    
    UnionAction unionAction = new UnionAction();
    actionMap.put(ActionKey.UNION_SEGMENTS, unionAction);

    CommitAction commitAction = new CommitAction();
    actionMap.put(ActionKey.COMMIT_SEGMENT, commitAction);
    
    SelectPrevAction selectPrevAction = new SelectPrevAction();
    actionMap.put(ActionKey.SELECT_PREV, selectPrevAction);

    SelectNextAction selectNextAction = new SelectNextAction();
    actionMap.put(ActionKey.SELECT_NEXT, selectNextAction);
    
    SelectPrevNontranslatedAction selectPrevNontranslatedAction = new SelectPrevNontranslatedAction();
    actionMap.put(ActionKey.SELECT_PREV_NONTRANSLATED, selectPrevNontranslatedAction);
    
    SelectNextNontranslatedAction selectNextNontranslatedAction = new SelectNextNontranslatedAction();
    actionMap.put(ActionKey.SELECT_NEXT_NONTRANSLATED, selectNextNontranslatedAction);
    
    // All keystrokes use the platform menu shortcut modifier. With Enter it commits, and with Left
    // or Right it jumps to the previous or next nontranslated segment. Adding Shift to Left or
    // Right moves to the previous or next selectable segment instead. UNION_SEGMENTS gets no
    // keystroke.
    addKeyboardAction(ActionKey.COMMIT_SEGMENT, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, view.getToolkit().getMenuShortcutKeyMask()), commitAction);
    addKeyboardAction(ActionKey.SELECT_PREV, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, view.getToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK), selectPrevAction);
    addKeyboardAction(ActionKey.SELECT_NEXT, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, view.getToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK), selectNextAction);
    addKeyboardAction(ActionKey.SELECT_PREV_NONTRANSLATED, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, view.getToolkit().getMenuShortcutKeyMask()), selectPrevNontranslatedAction);
    addKeyboardAction(ActionKey.SELECT_NEXT_NONTRANSLATED, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, view.getToolkit().getMenuShortcutKeyMask()), selectNextNontranslatedAction);
    
    // init selects the first segment whose target state is not MATCH; the following updateActions
    // sets the enabled states from whatever selection results.
    init();
    
    updateActions();
  }
  
  /**
   * First asks UIUtilities to remove the pane's existing binding for the keystroke. It then maps
   * keystroke to key and key to action in the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, so the
   * action fires while the pane or a child has focus. Storing ACCELERATOR_KEY lets menu items
   * built from the action show the shortcut.
   */
  private void addKeyboardAction(ActionKey key, KeyStroke ks, UpdatableAction action) {
    UIUtilities.removeKeyBinding(view.targetSegmentEditor.getEditPane(), ks);
    view.targetSegmentEditor.getEditPane().getActionMap().put(key, action);
    InputMap inputMap = view.targetSegmentEditor.getEditPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    inputMap.put(ks, key);
    action.putValue(Action.ACCELERATOR_KEY, ks);
  }
  
  public TranslationPanelModel getModel() {
    return model;
  }
  
  public Map<ActionKey, Action> getActionMap() {
    return actionMap;
  }
  
  /**
   * Reads each target leaf's state, treating a missing property as NO_MATCH, and selects the first
   * index that is not MATCH. For example, states MATCH, MATCH, NO_MATCH select index 2. If every
   * segment matches, nothing is selected.
   */
  public void init() {
    logAction();

    for (int i=0; i<model.story.segmentCount; ++i) {
      SourceTargetMatcher.TargetState targetState = model.story.targetLeafNodes.get(i).getInfo().segment.properties.get(TranslationProperties.PROP_TARGET_STATE, SourceTargetMatcher.TargetState.NO_MATCH);
      if (targetState != SourceTargetMatcher.TargetState.MATCH) {
        selectSegmentUser(i);
        break;
      }
    }
    updateActions();
  }
  
  /**
   * Entry point for user-driven selection. An unselectable index becomes -1, meaning no selection,
   * and an index equal to the current one returns at once. Otherwise pending edits may be
   * confirmed. On CANCEL both views are set back to the model's index, so their highlight matches
   * what is really selected.
   */
  public void selectSegmentUser(int segmentIndex) {
    logAction(segmentIndex);
    
    if (!model.story.isSelectable(segmentIndex)) {
      segmentIndex = -1;
    }
    
    if (model.selectedSegmentIndex.getValue() == segmentIndex) {
      return;
    }
    
    ConformDiscardChangesOption option = confirmDiscardChanges();
    if (option == ConformDiscardChangesOption.CANCEL) {
      int selectedIndex = model.selectedSegmentIndex.getValue();
      view.contentPanel.sourceViewComponent.getSelectionModel().setValue(selectedIndex);
      view.contentPanel.targetViewComponent.getSelectionModel().setValue(selectedIndex);
      return;
    }

    selectSegmentInternal(segmentIndex);
    updateActions();
  }
  
  /**
   * Sets the index and loads both segments' placeholder content into the model with no
   * confirmation step. An index of -1 loads empty ElementContentNode values and makes the target
   * edit pane uneditable and disabled. Every index of 0 or more must have a node in both trees,
   * since each result is dereferenced without a null check.
   */
  private void selectSegmentInternal(int segmentIndex) {
    logAction(segmentIndex);
    model.selectedSegmentIndex.setValue(segmentIndex);
    if (segmentIndex >= 0) {
      Nd<SegmentNodeInfo> segmentNode = Translation3Util.findSegmentNode(model.story.sourceSegmentTree, segmentIndex);
      Segment segment = segmentNode.getInfo().segment;
      model.sourceSegmentContent.setValue(segment.autoTranslatedContentInfo.contentWithPlaceholders);
          
      segmentNode = Translation3Util.findSegmentNode(model.story.targetSegmentTree, segmentIndex);
      segment = segmentNode.getInfo().segment;
      model.targetSegmentContent.setValue(segment.autoTranslatedContentInfo.contentWithPlaceholders);
    } else {
      model.sourceSegmentContent.setValue(new ElementContentNode());
      model.targetSegmentContent.setValue(new ElementContentNode());
    }
    view.targetSegmentEditor.getEditPane().setEditable(segmentIndex >= 0);
    view.targetSegmentEditor.getEditPane().setEnabled(segmentIndex >= 0);
    
    updateActions();
  }
  
  /**
   * Does nothing without a selection or when model.commitSegment reports failure. On success it
   * marks the editor unchanged and moves to the first nontranslated segment after the current one.
   * If no such segment exists, the selection stays.
   */
  public void commitSegment() {
    int selectedIndex = model.selectedSegmentIndex.getValue();
    if(selectedIndex < 0) {
      return;
    }
    logAction();
    boolean success = model.commitSegment();
    if (!success) {
      return;
    }
    
    // The editor is marked unchanged before the move, so the following selectSegmentUser finds no
    // uncommitted changes and shows no prompt for text just committed.
    view.targetSegmentEditor.setUnchanged();
    
    int nextNontransladedIndex = nextNontransladedIndex();
    if (nextNontransladedIndex >= 0) {
      selectSegmentUser(nextNontransladedIndex);
    }
    updateActions();
  }
  
  /**
   * Same commit as commitSegment, but the selection stays; UnionAction uses it before merging.
   */
  public void commitSegmentWithoutAdvancingSegmentIndex() {
    int selectedIndex = model.selectedSegmentIndex.getValue();
    if(selectedIndex < 0) {
      return;
    }
    logAction();
    boolean success = model.commitSegment();
    if (!success) {
      return;
    }

    view.targetSegmentEditor.setUnchanged();

    updateActions();
  }
  
  /**
   * Only replaces the model's target content; nothing is committed until commitSegment runs.
   */
  public void applyTMEntry(TranslationMemory.TMEntry tmEntry) {
    model.targetSegmentContent.setValue(tmEntry.targetContent.copyTree());
  }
  
  /**
   * The log line is built only when FINE is enabled. The caller's method name is cut to the part
   * from its last dot onward, so a name such as a.b.C.init becomes .init, followed by the
   * arguments as a list.
   */
  private void logAction(Object... args) {
    if (logger.isLoggable(Level.FINE)) {
      String name = AppletUtil.getCallerMethodName();
      name = name.substring(name.lastIndexOf('.'));
      logger.fine("** " + name + Arrays.asList(args));
    }
  }

  /**
   * Every action's enabled state depends on the selected index, so this runs after each selection
   * change and commit.
   */
  private void updateActions() {
    for (Action a : actionMap.values()) {
      if (a instanceof TranslationPanelController.UpdatableAction) {
        ((UpdatableAction) a).updateEnabledState();
      }
    }
  }

  /**
   * Adds updateEnabledState so updateActions can refresh every action the same way.
   */
  private abstract class UpdatableAction extends AbstractAction {
    public abstract void updateEnabledState();
  }
  
  private class UnionAction extends UpdatableAction {
    
    @Override
    public void actionPerformed(ActionEvent e) {
      logAction();
      // With uncommitted edits, the same three-way dialog as confirmDiscardChanges is shown.
      // Closing it or choosing cancel aborts the merge. Choosing commit keeps the selection and
      // aborts if changes still remain. Choosing discard goes on, and the edits are replaced when
      // the content reloads below.
      if (view.targetSegmentEditor.hasUncommittedChanges()) {
        ApplicationSession appSession = ApplicationSession.getSession();
        String title = appSession.getLocalizedString("confirm");
        String msg = appSession.getLocalizedString("translation3-confirm-segment-editor-changes");
        DialogOptionImpl cancelOption = new DialogOptionImpl(ConformDiscardChangesOption.CANCEL); 
        DialogOptionImpl commitOption = new DialogOptionImpl(ConformDiscardChangesOption.COMMIT); 
        DialogOptionImpl discardOption = new DialogOptionImpl(ConformDiscardChangesOption.DISCARD); 
        List<DialogOptionImpl> options = Arrays.asList(new DialogOptionImpl[] {
            discardOption, commitOption, cancelOption
        });
        DialogOptionImpl res = (DialogOptionImpl) DialogFactory.showOptionDialog(title, msg, options, cancelOption, SwingUtilities.getWindowAncestor(view));
        if (res == null || res == cancelOption) {
          return;
        }
        if (res == commitOption) {
          commitSegmentWithoutAdvancingSegmentIndex();
          if (view.targetSegmentEditor.hasUncommittedChanges()) {
            return;
          }
          // The views refresh right after the commit, before the merge is tried, so they show the
          // committed text even if the merge fails.
          model.fireEvent(new TranslationPanelModel.TranslationStoryChanged());
        }
      }
      // On failure the merge stops here, leaving the selection and content unchanged.
      boolean success = model.tryExpandSelectedSegments();
      if (!success) {
        return;
      }
      int selectedIndex = model.selectedSegmentIndex.getValue();
      // Passing through -1 makes selectedSegmentIndex change twice, so its bindings run even
      // though the final index equals the old one. The second call also reloads both segments'
      // content from the modified trees.
      selectSegmentInternal(-1);
      selectSegmentInternal(selectedIndex);
      model.fireEvent(new TranslationPanelModel.TranslationStoryChanged());
    }
    @Override
    public void updateEnabledState() {
      // Merging needs a selected segment that is not the last one.
      if (model.selectedSegmentIndex.getValue() >= 0) {
        boolean isLast = model.isSelectedSegmentLast();
        setEnabled(!isLast);
      } else {
        setEnabled(false);
      }
    }
  }
  
  private class CommitAction extends UpdatableAction {
    
    @Override
    public void actionPerformed(ActionEvent e) {
      commitSegment();
    }
    @Override
    public void updateEnabledState() {
      setEnabled(model.selectedSegmentIndex.getValue() >= 0);
    }
  }
  
  private class SelectPrevAction extends UpdatableAction {
    
    @Override
    public void actionPerformed(ActionEvent e) {
      int prevSelectableIndex = prevSelectableIndex();
      if (prevSelectableIndex >= 0) {
        selectSegmentUser(prevSelectableIndex);
      }
    }

    @Override
    public void updateEnabledState() {
      setEnabled(prevSelectableIndex() >= 0);
    }

    /**
     * Scans backwards from the selection. For example, with selection 5, index 4 unselectable and
     * index 3 selectable, it returns 3. With no selection (-1) the loop never runs and -1 is
     * returned.
     */
    private int prevSelectableIndex() {
      int selIdx = model.selectedSegmentIndex.getValue();
      for (int i = selIdx - 1; i >= 0; --i) {
        if (isSelectable(i)) {
          return i;
        }
      }
      return -1;
    }
  }

  private class SelectNextAction extends UpdatableAction {
    
    @Override
    public void actionPerformed(ActionEvent e) {
      int nextSelectableIndex = nextSelectableIndex();
      if (nextSelectableIndex >= 0) {
        selectSegmentUser(nextSelectableIndex);
      }
    }
    
    @Override
    public void updateEnabledState() {
      setEnabled(nextSelectableIndex() >= 0);
    }
    
    /**
     * Scans forward; with no selection (-1) the scan starts at 0, so it finds the first selectable
     * segment.
     */
    private int nextSelectableIndex() {
      int selIdx = model.selectedSegmentIndex.getValue();
      for (int i = selIdx + 1; i < model.story.segmentCount; ++i) {
        if (isSelectable(i)) {
          return i;
        }
      }
      return -1;
    }
  };
  
  private class SelectPrevNontranslatedAction extends UpdatableAction {
    @Override
    public void actionPerformed(ActionEvent e) {
      int prevNontransladedIndex = prevNontransladedIndex();
      if (prevNontransladedIndex >= 0) {
        selectSegmentUser(prevNontransladedIndex);
      }
    }
    
    @Override
    public void updateEnabledState() {
      setEnabled(prevNontransladedIndex() >= 0);
    }
  };
  
  private class SelectNextNontranslatedAction extends UpdatableAction {
    @Override
    public void actionPerformed(ActionEvent e) {
      int nextNontransladedIndex = nextNontransladedIndex();
      if (nextNontransladedIndex >= 0) {
        selectSegmentUser(nextNontransladedIndex);
      }
    }
    @Override
    public void updateEnabledState() {
      setEnabled(nextNontransladedIndex() >= 0);
    }
  };
  
  private boolean isSelectable(int index) {
    return model.story.isSelectable(index);
  }
  
  private boolean isNonTranslated(int index) {
    return model.story.isNontranslated(index);
  }
  
  /**
   * Same backward scan as prevSelectableIndex, but it tests isNontranslated; -1 means there is
   * none before the selection.
   */
  private int prevNontransladedIndex() {
    int selIdx = model.selectedSegmentIndex.getValue();
    for (int i = selIdx - 1; i >= 0 ; --i) {
      if (isNonTranslated(i)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Forward scan shared by the next-nontranslated action and by commitSegment's advance.
   */
  private int nextNontransladedIndex() {
    int selIdx = model.selectedSegmentIndex.getValue();
    for (int i = selIdx + 1; i < model.story.segmentCount; ++i) {
      if (isNonTranslated(i)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Wraps an option so the dialog's result can be compared by identity and mapped back to its enum
   * value.
   */
  private static class DialogOptionImpl extends DialogOption {
    public final ConformDiscardChangesOption option;
    public DialogOptionImpl(ConformDiscardChangesOption o) {
      super(o.resKey());
      this.option = o;
    }
  }
  
  /**
   * With no uncommitted changes it returns DISCARD, which callers treat as leave to proceed.
   * Closing the dialog gives CANCEL. COMMIT runs commitSegment and returns COMMIT, or CANCEL if
   * changes still remain. commitSegment may itself move to the next nontranslated segment before
   * the calling selectSegmentUser selects its own target.
   */
  public ConformDiscardChangesOption confirmDiscardChanges() {
    if (view.targetSegmentEditor.hasUncommittedChanges()) {
      ApplicationSession appSession = ApplicationSession.getSession();
      String title = appSession.getLocalizedString("confirm");
      String msg = appSession.getLocalizedString("translation3-confirm-segment-editor-changes");
      DialogOptionImpl cancelOption = new DialogOptionImpl(ConformDiscardChangesOption.CANCEL); 
      DialogOptionImpl commitOption = new DialogOptionImpl(ConformDiscardChangesOption.COMMIT); 
      DialogOptionImpl discardOption = new DialogOptionImpl(ConformDiscardChangesOption.DISCARD); 
      List<DialogOptionImpl> options = Arrays.asList(new DialogOptionImpl[] {
          discardOption, commitOption, cancelOption
      });
      DialogOptionImpl res = (DialogOptionImpl) DialogFactory.showOptionDialog(title, msg, options, cancelOption, SwingUtilities.getWindowAncestor(view));
      if (res == null) {
        return ConformDiscardChangesOption.CANCEL;
      }
      if (res == commitOption) {
        commitSegment();
        if (view.targetSegmentEditor.hasUncommittedChanges()) {
          return ConformDiscardChangesOption.CANCEL;
        }
      }
      return res.option;
    }
    return ConformDiscardChangesOption.DISCARD;
  }
}
