/*
 * Shows one find/replace panel in a non-modal dialog owned by the text component's window, and
 * binds find, find-next and find-previous keystrokes to that component. install returns a
 * reference object that creates the panel at once. The dialog is built on the first keystroke and
 * then reused, so the case and search-area settings passed to install are applied only when it is
 * first created.
 */
package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.AppEnvironment;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class FindReplaceDialog extends JDialog {
	
	private FindReplacePanel findReplacePanel;

	@Override
	public void setVisible(boolean flag) {
		super.setVisible(flag);
		findReplacePanel.initFindText();
	};
	
	private FindReplaceDialog(Frame owner, FindReplacePanel findReplacePanel) {
		super(owner);
		init(findReplacePanel);
	}
	
	private FindReplaceDialog(Dialog owner, FindReplacePanel findReplacePanel) {
		super(owner);
		init(findReplacePanel);
	}
	
	private void init(FindReplacePanel findReplacePanel) {
		// The title key depends on whether the panel reports itself editable.
		setTitle(FindReplacePanel.localizer.getLocalizedString(findReplacePanel.isEditable()?"dialog-title":"dialog-title-readonly"));
		this.findReplacePanel = findReplacePanel;
		getContentPane().add(findReplacePanel);
		setModal(false);
		// hints for find dialog
		if (AppEnvironment.isMacintosh()) {
			getRootPane().putClientProperty("Window.style", "small");
		}
		// The panel is told about the root pane only after it has been added to the content pane.
		findReplacePanel.handleAddedToRootPane(getRootPane());
	}
	
	/**
	 * JDialog has separate Frame and Dialog owner constructors, so the owner is dispatched by
	 * type. Any other window, or a null owner such as a text component not yet in a window, gets
	 * IllegalArgumentException.
	 */
	public static FindReplaceDialog create(Window owner, FindReplacePanel findReplacePanel) {
		if (owner instanceof Frame) {
			return new FindReplaceDialog((Frame)owner, findReplacePanel);
		} else if (owner instanceof Dialog) {
			return new FindReplaceDialog((Dialog)owner, findReplacePanel);
		} else {
			throw new IllegalArgumentException("Frame or Dialog required as owner");
		}
	}
	
	public FindReplacePanel getFindReplacePanel() {
		return findReplacePanel;
	}
	
	public static FindReplaceDialogRef install(final JTextComponent textComponent, final Point locationOpt, final boolean ignoreCase, final String searchArea) {
		final FindReplaceDialogRef support = new FindReplaceDialogRef(textComponent);
		String actionKey;

		KeyStroke ks; 
		
		actionKey = "find-action";
		// On Windows the toolkit's menu shortcut modifier is used. Elsewhere the Meta key is
		// fixed, so Meta+F opens the dialog.
		if (AppEnvironment.isWindows()) {
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_F, textComponent.getToolkit().getMenuShortcutKeyMask());
		} else {
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.META_DOWN_MASK);
		}
		textComponent.getActionMap().put(actionKey, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				support.getOrCreateFindDialog(locationOpt, ignoreCase, searchArea).setVisible(true);
			}
		});
		textComponent.getInputMap().put(ks, actionKey);
		
		actionKey = "findnext-action";
		if (AppEnvironment.isWindows()) {
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_G, textComponent.getToolkit().getMenuShortcutKeyMask());
		} else {
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.META_DOWN_MASK);
		}
		textComponent.getActionMap().put(actionKey, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Find-next runs the panel's action even while the dialog is hidden, then gives
				// focus back to the text so typing continues there.
				support.getOrCreateFindDialog(locationOpt, ignoreCase, searchArea).getFindReplacePanel().getFindNextAction().actionPerformed(e);
				textComponent.requestFocus();
			}
		});
		textComponent.getInputMap().put(ks, actionKey);

		actionKey = "findprev-action";
		if (AppEnvironment.isWindows()) {
			// Find-previous is the find-next keystroke with Shift added.
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.SHIFT_DOWN_MASK | textComponent.getToolkit().getMenuShortcutKeyMask());
		} else {
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.META_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
		}
		textComponent.getActionMap().put(actionKey, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				support.getOrCreateFindDialog(locationOpt, ignoreCase, searchArea).getFindReplacePanel().getFindPreviousAction().actionPerformed(e);
				textComponent.requestFocus();
			}
		});
		textComponent.getInputMap().put(ks, actionKey);
		
		return support;
	}

    /**
     * Keeps the lazily created dialog through the inherited get and set. The panel is created in
     * the constructor, so it exists before any dialog does.
     */
    public static final class FindReplaceDialogRef extends Ref<FindReplaceDialog> {
		private final JTextComponent textComponent;
		private final FindReplacePanel findReplacePanel;
		
		public FindReplaceDialogRef(JTextComponent textComponent) {
			this.textComponent = textComponent;
			findReplacePanel = new FindReplacePanel(textComponent);
		}
		  
		public FindReplacePanel getFindReplacePanel() {
			return findReplacePanel;
		}
		
		/**
		 * Returns the stored dialog if there is one. Otherwise it builds the dialog for the
		 * component's current window ancestor, sizes it with pack before positioning, and places
		 * it at locationOpt or relative to that window.
		 */
		public FindReplaceDialog getOrCreateFindDialog(Point locationOpt, boolean caseSensible, String searchArea) {
			FindReplaceDialog findReplaceDialog = get();
			if (findReplaceDialog == null) {
				findReplaceDialog = FindReplaceDialog.create(SwingUtilities.getWindowAncestor(textComponent), findReplacePanel);
				findReplaceDialog.pack();
				if (locationOpt != null)
					findReplaceDialog.setLocation(locationOpt);
				else
					findReplaceDialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(textComponent));
				// These settings are applied only on creation; later calls with other arguments
				// leave an existing dialog unchanged.
				findReplaceDialog.getFindReplacePanel().setCaseSensible(caseSensible);
				findReplaceDialog.getFindReplacePanel().setSearchArea(searchArea);
				set(findReplaceDialog);
			}
			return findReplaceDialog;
		}
		
    }
}
