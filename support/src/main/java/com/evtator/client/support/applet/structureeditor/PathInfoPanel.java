/*
 * Shows the element path at the caret as a row of small flat buttons separated by "/" labels, and
 * clicking a button selects the text of the enclosing node at that depth. Every caret and document
 * event goes to setPath. setPath defers the rebuild onto the Swing event thread and skips it when
 * the path equals the one last shown. Each button's action starts at the pane's current enclosing
 * node and walks up through its parents to the button's level.
 */
package com.evtator.client.support.applet.structureeditor;

import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StyleSheet;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PathInfoPanel extends JPanel implements CaretListener, DocumentListener {

	private final StructureEditor editor;
	/**
	 * The path last rendered, or null before the first rebuild; since Arrays.equals(null,
	 * nonNullArray) is false, the first event always builds the buttons.
	 */
	private String[] currentPath;

	public PathInfoPanel(StructureEditor editor) {
		this.editor = editor;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	}

	private void setPath() {
		// The path is read later on the event thread, not inside the listener callback, so it
		// reflects the pane once the current event has been handled; a burst of events queues
		// several runs, but the equality check turns the later ones into no-ops.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final String[] path = editor.getEditPane().getCurrentPathComponents();
				if (Arrays.equals(currentPath, path)) {
					return;
				}
				removeAll();
				// The button index is the depth in the path, with 0 for the outermost element; a
				// separator goes before every button except the first.
				for (int i = 0; i < path.length; ++i) {
					if (i != 0) {
						add(createSeparator());
					}
					
					// The display name comes from the style sheet's TAG_DISPLAY_NAME property,
					// falling back to the raw path entry when none is defined.
					String localized = editor.getModel().getEditDef().getStyleSheet().getProperty(String.valueOf(path[i]), 
							StyleSheet.TAG_DISPLAY_NAME, String.valueOf(path[i]));
					add(createPathComponentButton(i, localized));
				}
				revalidate();
				repaint();
				currentPath = path;
			}
		});
	}
	
	private JComponent createSeparator() {
		final JLabel separator = new JLabel("/");
		separator.setFont(CSSwingUtilities.getSmallSystemFont());
		return separator;
	}

	private JComponent createPathComponentButton(int level, String tagName) {
		final Action selectLevelAction = new SelectLevelAction(level, tagName);
		final JButton button = new JButton(selectLevelAction);
		button.setFont(CSSwingUtilities.getSmallSystemFont());
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		button.putClientProperty("evtator-no-pushtextbutton", Boolean.TRUE);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusable(false);
		
		// A tooltip is set only when the edit definition returns a description for this name;
		// otherwise the button has none.
		String contentSpecDescr = editor.getModel().getEditDef().getContentSpecDescr(tagName);
		if (contentSpecDescr != null) {
			contentSpecDescr = CSSwingUtilities.createHtmlTooltipText(MiscUtil.createHTML(contentSpecDescr));
			button.setToolTipText(contentSpecDescr);
		}
		
		return button;
	}

	@Override
	public void caretUpdate(CaretEvent e) {
		setPath();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		setPath();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		setPath();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		setPath();
	}

	private class SelectLevelAction extends AbstractAction {
		
		private int level;

		/**
		 * The action's label is looked up through the style sheet again, with the passed name as
		 * the fallback.
		 */
		public SelectLevelAction(int level, String tagName) {
			super(editor.getModel().getEditDef().getStyleSheet().getProperty(tagName, 
					StyleSheet.TAG_DISPLAY_NAME, tagName));
			this.level = level;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			StructureNode enclosingNode = editor.getEditPane().getCurrentEnclosingNode();
			// Nothing happens without an enclosing node or when the caret is shallower than the
			// button, e.g. a level-3 button while the enclosing node is at level 2.
			if (enclosingNode == null || enclosingNode.getLevel() < level) {
				return;
			}
			// walk up to the ancestor at the selected level
			while (enclosingNode != null && enclosingNode.getLevel() > level) {
				enclosingNode = enclosingNode.getParent();
			}
			// Guards against a parent chain that ends before reaching the requested level.
			if (enclosingNode == null) {
				return;
			}
			// Selects the whole offset range of the ancestor found.
			editor.getEditPane().select(enclosingNode.getStartOffset(), enclosingNode.getEndOffset());
		}
	}
}
