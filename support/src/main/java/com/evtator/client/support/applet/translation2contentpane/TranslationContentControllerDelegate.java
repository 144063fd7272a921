/*
 * Callbacks through which translation content code hands work back to its host. It covers
 * scheduling window tasks, running the commands in Command on a content tree, reporting commits
 * and perfect-match loading failures, attaching a spell checker and showing a translation memory
 * entry.
 */
package com.evtator.client.support.applet.translation2contentpane;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.WindowTask;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;

public interface TranslationContentControllerDelegate {
  enum Command {
    LOAD_TM,
    QUERY_DICTIONARY
  }

  void scheduleTask(WindowTask task);

  ElementTreeNode performCommand(Command command, ElementTreeNode content) throws Exception;

  void handleCommit();

  void handleLoadPerfectMatchesFailure();

  void installSpellChecker(StructureEditPane structureEditPane, String language);

  void showTranslationMemoryEntry(TranslationMemoryEntry translationMemoryEntry, String highlight);
}
