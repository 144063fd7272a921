package com.evtator.client.javaclient.translation3.translationpanel;

import com.evtator.client.support.applet.misc.CSObservable;
import com.evtator.client.support.applet.misc.var.IntVar;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.Segment;
import com.evtator.client.support.translation3.SegmentNodeInfo;
import com.evtator.client.support.translation3.Segmentation;
import com.evtator.client.support.translation3.SourceTargetMatcher;
import com.evtator.client.support.translation3.Translation3Util;
import com.evtator.client.support.translation3.TranslationEnvironment;
import com.evtator.client.support.translation3.TranslationProperties;
import com.evtator.client.support.translation3.TranslationStory;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class for TranslationPanel, shared between the subcomponents of a TranslationPanel.
 */
public class TranslationPanelModel extends CSObservable {
  
  /** Events after TranslationStory (segmentation) has changed. */
  public static class TranslationStoryChanged {}
  
  /** Sent when a segment is committed. After a successful commit the target segment tree is updated. */
  public static class CommitMessage {
    public final Segment origSegment;
    /** May be set by target element to issue cancel, hence avoid updating model segment. */
    public boolean handlingFailed = false;

    public CommitMessage(Segment origSegment) { this.origSegment = origSegment; }
  }
  
  public static class TargetSegmentTreeChanged {}
  
  public TranslationStory story;
  public final TranslationEnvironment env;
  public final IntVar selectedSegmentIndex = new IntVar(); // -1 = no selected
  public final Var<ElementContentNode> sourceSegmentContent = Var.create();
  public final Var<ElementContentNode> targetSegmentContent = Var.create();
  
  public TranslationPanelModel(TranslationStory story, TranslationEnvironment env) {
    this.story = story;
    this.env = env;
  }
  
  /** Returns true if selected segment is last on the same level as selected segment (one ancestor level). */
  public boolean isSelectedSegmentLast() {
    int selectedIndex = selectedSegmentIndex.getValue();
    if (selectedIndex < 0) {
      throw new IllegalStateException("No segment selected.");
    }
    // The search starts at the tree root, not at the selected node's parent, so nested element
    // nodes are searched depth first.
    Nd<SegmentNodeInfo> sourceParent = story.sourceSegmentTree;
    Nd<SegmentNodeInfo> selectedNode = story.sourceLeafNodes.get(selectedIndex);
    boolean isLast = isSelectedSegmentLast(sourceParent, selectedNode);
    return isLast;
  }
  
  /**
   * A level counts as ending at the first non-segment sibling, so a segment followed by an element
   * node is treated as last.
   */
  private boolean isSelectedSegmentLast(Nd<SegmentNodeInfo> parent, Nd<SegmentNodeInfo> selectedNode) {
    for (int index = 0; index < parent.getChildCount(); index++) {
      Nd<SegmentNodeInfo> child = parent.getChild(index);
      if (child.getInfo().isElementNode()) {
        boolean expandSuccesful = isSelectedSegmentLast(child, selectedNode);
        if (expandSuccesful) {
          return true;
        }
      } else if (child == selectedNode) {
        // The selected node is the final child of its parent, so nothing follows it on this level.
        if (index + 1 >= parent.getChildCount()) {
          return true;
        }
        Nd<SegmentNodeInfo> nextChild = parent.getChild(index + 1);
        if (nextChild.getInfo().isSegment()) {
          return false;
        } else {
          return true;
        }
      }  
    }
    // The node was not found under this parent; the caller goes on with the remaining siblings.
    return false;
  }
  
  /** Tries to expand the selected segment by merging it with the segment immediately behind it on the same level,
   * in both the source and the target tree. This creates a new hybrid segmentation.
   * Returns false if the selected segment could not be found in the source or target tree.
   */
  public boolean tryExpandSelectedSegments() {
    // Expects a selected segment; with -1 the leaf lookup fails before any tree is changed.
    int selectedIndex = selectedSegmentIndex.getValue();
    Segmentation segmentation = new Segmentation(env);
    
    Nd<SegmentNodeInfo> sourceParent = story.sourceSegmentTree;
    Nd<SegmentNodeInfo> sourceNodeToExpand = story.sourceLeafNodes.get(selectedIndex);
    // The source tree is changed in place, so if the target step then fails, the source keeps its
    // merged node while the old story stays set.
    boolean success = tryExpandNode(sourceParent, sourceNodeToExpand, false);
    if (success) {
      // Segment ids are rebuilt after each merge because the merged node replaces two leaves and
      // shifts later positions.
      segmentation.createSegmentIds(sourceParent);
      Nd<SegmentNodeInfo> targetParent = story.targetSegmentTree;
      // Source and target leaf lists are looked up with the same index, so both lists must stay
      // aligned one to one.
      Nd<SegmentNodeInfo> targetNodeToExpand = story.targetLeafNodes.get(selectedIndex);
      success = tryExpandNode(targetParent, targetNodeToExpand, true);
      if (success) {
        segmentation.createSegmentIds(targetParent);
        // create new translation story
        TranslationStory newStory = new TranslationStory(
            story.title, story.elementIdx, sourceParent, targetParent, 
            story.sourceStructureEditDef, 
            story.sourceRichTextEditorDef, 
            story.sourceParagraphStyleMapOpt, 
            story.sourceCharacterStyleMapOpt);
        // set new story and broadcast the change to all components
        story = newStory;
        // Listeners read the story field when they handle this event, so the field has to be set
        // before the event is fired.
        fireEvent(new TranslationStoryChanged());
        return true;
      }  
      return false;
    }
    return false;
  }
  
  private boolean tryExpandNode(
      Nd<SegmentNodeInfo> parent, Nd<SegmentNodeInfo> nodeToExpand, 
      boolean markExpandedNodeAsNonTranslated) {
    // Depth-first search matching by identity; element nodes are entered and the first match ends
    // the search.
    for (int index = 0; index < parent.getChildCount(); index++) {
      Nd<SegmentNodeInfo> child = parent.getChild(index);
      if (child.getInfo().isElementNode()) {
        boolean expandSuccesful = tryExpandNode(child, nodeToExpand, markExpandedNodeAsNonTranslated);
        if (expandSuccesful) {
          return true;
        }
      } else if (child == nodeToExpand) {
        // The check comes before the removal, so a refused expansion leaves the tree whole.
        if (index + 1 >= parent.getChildCount()) {
          throw new IllegalArgumentException("The node to expand cannot be the last segment in a level.");
        }
        // After the removal, the following sibling moves to the same index. For example, with
        // children [a, b, c] and a at 0, b becomes child 0.
        parent.removeChild(index);
        Nd<SegmentNodeInfo> nodeToStick = parent.getChild(index);
        List<Nd<SegmentNodeInfo>> nodesToMerge = new ArrayList<>();
        nodesToMerge.add(nodeToExpand);
        nodesToMerge.add(nodeToStick);
        // The second removal takes out the sibling being merged; the merged node is inserted at
        // the same index afterwards.
        parent.removeChild(index);
        SourceTargetMatcher sourceTargetMatcher = new SourceTargetMatcher(env);
        Nd<SegmentNodeInfo> mergedNode = sourceTargetMatcher.mergeSegmentNodes(nodesToMerge);
        if (markExpandedNodeAsNonTranslated) {
          Segment segment = mergedNode.getInfo().segment;
          if (segment == null) {
            throw new IllegalStateException("Only a segment node can be marked as non translated.");
          }
          // Only the target side is marked as having no match, because its merged text no longer
          // lines up with any stored translation.
          segment.properties.put(TranslationProperties.PROP_TARGET_STATE, SourceTargetMatcher.TargetState.NO_MATCH);
        }
        parent.insertChild(index, mergedNode);
        return true;
      }  
    }
    return false;
  }
  
  /**
   * Commits the selected segment and replaces the tree at this position if the commit was not cancelled.
   * @return true if the segment was committed, false otherwise
   */
  public boolean commitSegment() {
    int selectedIndex = selectedSegmentIndex.getValue();
    if (selectedIndex < 0) {
      return false;
    }
    // The source leaf is used; target and source leaves share the selected index.
    Segment origSegment = story.sourceLeafNodes.get(selectedIndex).getInfo().segment;
    CommitMessage message = new CommitMessage(origSegment);
    // Listeners may set handlingFailed in the message before the call returns, which lets them
    // veto the commit.
    fireEvent(message);
    if (message.handlingFailed) { // allow the target element to cancel the operation
      return false;
    }
    // A copy is committed so that later edits in the editor do not change the stored target tree.
    ElementContentNode targetContent = targetSegmentContent.getValue().copyTree();
    Translation3Util.commitSegmentTranslation(story, selectedIndex, targetContent, env);
    fireEvent(new TargetSegmentTreeChanged());
    return true;
  }
}
