/*
 * Attaches a find/replace dialog to an ETextPane as an installable service and exposes its find,
 * find-next and find-previous actions. install must run first: it creates the find action and the
 * dialog reference. It seeds the dialog with a location, case sensitivity and search area read
 * from an optional preferences node. savePreferences writes those same values back when both the
 * node and a dialog are present. The static helpers look the service up on a text pane and return
 * null when it is not installed.
 */
package com.evtator.client.support.applet.textediting;

import com.evtator.client.support.applet.misc.FindReplaceDialog;
import com.evtator.client.support.applet.misc.FindReplacePanel;
import com.evtator.client.support.applet.misc.setting.PrefsNode;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * {@link Installable} which adds find-replace support to a {@link ETextPane} .
 */
public class FindReplaceSupport implements Installable {

   /**
    * The same four keys are read in install and written in savePreferences.
    */
   private static final String PREF_KEY_SEARCH_AREA = "search-area";
   private static final String PREF_KEY_CASE_SENSIBLE = "case-sensible";
   private static final String PREF_KEY_LOCATION_X = "location-x";
   private static final String PREF_KEY_LOCATION_Y = "location-y";

   private final ETextPane textPane;
   private final PrefsNode prefsNode;
   private FindReplaceDialog.FindReplaceDialogRef findReplaceDialogRef;

   private Action findAction;

   public FindReplaceSupport(ETextPane textPane, final PrefsNode prefsNode) {
	  this.textPane = textPane;
	  this.prefsNode = prefsNode;
   }

   /**
    * Requires install to have run, since findReplaceDialogRef is null before that; the find-next
    * and find-previous getters depend on this too.
    */
   private FindReplacePanel getFindReplacePanel() {
	  return findReplaceDialogRef.getFindReplacePanel();
   }

   private FindReplaceDialog getFindReplaceDialog() {
	  // Asks the reference for its dialog, creating it on demand with ALL_DOCUMENT as the search
	  // area value.
	  return findReplaceDialogRef.getOrCreateFindDialog(null, false, FindReplacePanel.SearchAreaEnum.ALL_DOCUMENT.getValue());
   }

   public Action getFindNextAction() {
	  return getFindReplacePanel().getFindNextAction();
   }

   public Action getFindPrevAction() {
	  return getFindReplacePanel().getFindPreviousAction();
   }

   public Action getFindAction() {
	  return findAction;
   }

   @Override
   public void install() {

	  findAction = new AbstractAction("find", null) {
		 @Override
		 public void actionPerformed(ActionEvent e) {
			getFindReplaceDialog().setVisible(true);
		 }
	  };

	  int locationX = (prefsNode != null) ? prefsNode.getInt(PREF_KEY_LOCATION_X, -1) : -1;
	  int locationY = (prefsNode != null) ? prefsNode.getInt(PREF_KEY_LOCATION_Y, -1) : -1;
	  // A stored location is used only if both coordinates are non-negative; for example, x=120
	  // with y left at the default -1 gives null, as does a missing node.
	  Point locationOpt = ((locationX >= 0) && (locationY >= 0)) ? new Point(locationX, locationY) : null;
	  boolean caseSensible = (prefsNode != null) ? prefsNode.getBoolean(PREF_KEY_CASE_SENSIBLE, false) : false;
	  String searchType = (prefsNode != null) ? prefsNode.get(PREF_KEY_SEARCH_AREA, FindReplacePanel.SearchAreaEnum.ALL_DOCUMENT.getValue())
            : FindReplacePanel.SearchAreaEnum.ALL_DOCUMENT.getValue();

	  findReplaceDialogRef = FindReplaceDialog.install(textPane, locationOpt, caseSensible, searchType);
   }

   @Override
   public void savePreferences() {
	  if (prefsNode != null && findReplaceDialogRef != null) {
		 // The reference may yield no dialog, and then nothing is written.
		 FindReplaceDialog findReplaceDialog = findReplaceDialogRef.get();
		 if (findReplaceDialog != null) {
			Point location = findReplaceDialog.getLocation();
			// Values are stored as strings through put; install reads them back with getInt and
			// getBoolean.
			prefsNode.put(PREF_KEY_LOCATION_X, String.valueOf(location.x));
			prefsNode.put(PREF_KEY_LOCATION_Y, String.valueOf(location.y));
			prefsNode.put(PREF_KEY_SEARCH_AREA, findReplaceDialog.getFindReplacePanel().getSearchArea());
			prefsNode.put(PREF_KEY_CASE_SENSIBLE, String.valueOf(findReplaceDialog.getFindReplacePanel().getCaseSensible()));
		 }
	  }
   }

   @Override
   public void deinstall() {
   }

   /**
    * Returns null when no FindReplaceSupport is installed on the pane.
    */
   public static Action getFindAction(ETextPane textPane) {
	  FindReplaceSupport s = textPane.getInstalledService(FindReplaceSupport.class);
	  if (s == null) {
		 return null;
	  } else {
		 return s.getFindAction();
	  }
   }

   public static Action getFindNextAction(ETextPane textPane) {
	  FindReplaceSupport s = textPane.getInstalledService(FindReplaceSupport.class);
	  if (s == null) {
		 return null;
	  } else {
		 return s.getFindNextAction();
	  }
   }

   public static Action getFindPreviousAction(ETextPane textPane) {
	  FindReplaceSupport s = textPane.getInstalledService(FindReplaceSupport.class);
	  if (s == null) {
		 return null;
	  } else {
		 return s.getFindPrevAction();
	  }
   }
}
