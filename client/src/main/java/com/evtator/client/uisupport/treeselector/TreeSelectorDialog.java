package com.evtator.client.uisupport.treeselector;

import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/** Displays a modal dialog with a central tree selector (with check boxes).
 * The whole dialog is displayed with ok and cancel buttons.
 *
 */
public class TreeSelectorDialog extends JDialog implements ActionListener {

	/**
	 * Key of the single preferences entry shared by every instance of this dialog, so all tree
	 * selector dialogs reopen with the bounds of whichever one was closed last.
	 */
	private static final String WINDOW_NAME = "treeselector";

	private ApplicationSession appSession;
	private String title;
	private String message;
	private AXml tree;
	private String optionSourceLoop;
	private String optionValueKey;
	private String optionLabelKey;
	private String[] orgSelected;
	private String[] orgPartlySelected;
	private boolean addJokers;

	private TreeSelector treeSelector;	// central tree selector

	private JButton okButton, cancelButton;

	private final Border componentBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);

	public static enum ExpandMode {
		/** Only paths leading to selected nodes will be expanded. */
		SELECTED,
		/** All paths will be expanded. */
		ALL,
		/** No paths will be expanded, only top level will be visible. */
		NONE;
	}
	/**
	 * Read only in init(), so setExpandMode has an effect only when called before init().
	 */
	private ExpandMode expandMode = ExpandMode.SELECTED;

	/** The results of the tree selection (if user clicked ok). */
	private String[] resultSelected;
	/** The results of the tree selection (if user clicked ok). */
	private String[] resultPartlySelected;

	/** The expand mode, declaring which nodes in the tree of the treeselector should be expanded.
	 * Default is to expand the path to all selected nodes. This corresponds to {@link ExpandMode#SELECTED}.
	 */
	public void setExpandMode(ExpandMode expandMode) {
		this.expandMode = expandMode;
	}

	/** Creates a tree selector dialog.
	 * @param dlg the parent dialog
	 * @param appSession the application session
	 * @param title the title of this tree selector dialog
	 * @param message some additional text to display at the top of the dialog
	 * @param tree the XML that contains the data, e.g. a category XML
	 * @param optionSourceLoop the xml path in the tree that selects the nodes to display in the tree (like "action.select.catg")
	 * @param optionValueSource the element to retrieve the (unique) node value from, e.g. "@id" or "catg@id" (see also variable optionSourceLoop)
	 * @param optionLabelSource the element to retrieve the node label from for the tree cell renderer, e.g. "@label" (see also variable optionSourceLoop)
	 * @param orgSelected the initially selected values/ids. Generally, this will be a slash separated list of values, e.g. "100/10000/10018" but this depends on the optionValueSource
	 * @param orgPartlySelected the initially selected values/ids for partly selected
	 * @param addJokers whether to allow the user to add jokers as paths, e.g. "/100/*"
	 */
	public TreeSelectorDialog(Dialog dlg, ApplicationSession appSession, String title, String message, AXml tree, String optionSourceLoop, String optionValueSource, String optionLabelSource,
			final String[] orgSelected, final String[] orgPartlySelected, final boolean addJokers) {
		// Modal: setVisible(true) blocks the caller until OK or Cancel disposes the dialog, after
		// which the result getters can be read.
		super(dlg, true);
		this.appSession = appSession;
		this.title = title;
		this.message = message;
		this.tree = tree;
		this.optionSourceLoop = optionSourceLoop;
		this.optionValueKey = optionValueSource;
		this.optionLabelKey = optionLabelSource;
		this.orgSelected = orgSelected;
		this.orgPartlySelected = orgPartlySelected;
		this.addJokers = addJokers;
	}

	/** Creates a tree selector dialog.
	 * @param frame the parent frame
	 * @param appSession the application session
	 * @param title the title of this tree selector dialog
	 * @param message some additional text to display at the top of the dialog
	 * @param tree the XML that contains the data, e.g. a category XML
	 * @param optionSourceLoop the xml path in the tree that selects the nodes to display in the tree (like "action.select.catg")
	 * @param optionValueSource the element to retrieve the (unique) node value from, e.g. "@id" or "catg@id" (see also variable optionSourceLoop)
	 * @param optionLabelSource the element to retrieve the node label from for the tree cell renderer, e.g. "@label" (see also variable optionSourceLoop)
	 * @param orgSelected the initially selected values/ids. Generally, this will be a slash separated list of values, e.g. "100/10000/10018" but this depends on the optionValueSource
	 * @param orgPartlySelected the initially selected values/ids for partly selected
	 * @param addJokers whether to allow the user to add jokers as paths, e.g. "/100/*"
	 */
	public TreeSelectorDialog(Frame frame, ApplicationSession appSession, String title, String message, AXml tree, String optionSourceLoop, String optionValueSource, String optionLabelSource,
			final String[] orgSelected, final String[] orgPartlySelected, final boolean addJokers) {
		super(frame, true);
		this.appSession = appSession;
		this.title = title;
		this.message = message;
		this.tree = tree;
		this.optionSourceLoop = optionSourceLoop;
		this.optionValueKey = optionValueSource;
		this.optionLabelKey = optionLabelSource;
		this.orgSelected = orgSelected;
		this.orgPartlySelected = orgPartlySelected;
		this.addJokers = addJokers;
	}

	/**
	 * Must be called once, after any setExpandMode call and before setVisible; the constructors
	 * only store their arguments and build no components.
	 */
	public void init() {
		setTitle(title);

		getContentPane().setLayout(new BorderLayout());

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		if (message != null) {
			JLabel messageLabel = new JLabel(message);
			messageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(messageLabel);
			panel.add(Box.createVerticalStrut(10));
		}

		// The selector takes the initial selections as given; the dialog keeps no copy, so results
		// come only from the selector when OK is pressed.
		treeSelector = new TreeSelector(tree, optionSourceLoop, optionValueKey, optionLabelKey, orgSelected, orgPartlySelected, addJokers);
		treeSelector.setExpandMode(expandMode);
		treeSelector.init();
		panel.add(treeSelector);
		panel.setBorder(componentBorder);
		getContentPane().add(panel, BorderLayout.CENTER);

		// ok and cancel buttons
		okButton = new JButton(appSession.getLocalizedString("ok"));
		okButton.setActionCommand("OK");
		okButton.addActionListener(this);
		cancelButton = new JButton(appSession.getLocalizedString("cancel"));
		cancelButton.setActionCommand("CANCEL");
		cancelButton.addActionListener(this);

		JComponent buttonPane = CSSwingUtilities.createButtonPanel(okButton, cancelButton);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		// Enter triggers OK, which reads the current selection back from the tree selector.
		getRootPane().setDefaultButton(okButton);

		MacUIUtilities.setDialogContentPaneBorder(getContentPane());

		// Saved bounds are reused only if they still intersect the combined screen area, so a
		// window closed on a screen that has since been removed does not reopen off-screen;
		// otherwise it falls back to 600x400, centred on the owner.
		Rectangle bounds = getBoundsFromPrefs();
		if (bounds != null && bounds.intersects(AbstractUIApplication.getInstance().getTotalScreenBounds())) {
			setBounds(bounds);
		} else {
			setSize(600, 400);
			setLocationRelativeTo(getOwner());
		}
	}

	/** Gets the dialog bounds from preferences.
	 * @return null if not found in prefs
	 */
	private Rectangle getBoundsFromPrefs() {
		// Passing false keeps a first open from adding an empty window element to the user
		// preferences.
		AXml preferenceElement = getPreferenceElement(false);
		if (preferenceElement == null) {
			return null;
		}
		// The four attributes are always written together in dispose(), so an element found here
		// is expected to carry all of them.
		int left = preferenceElement.getInt("@left");
		int top = preferenceElement.getInt("@top");
		int width = preferenceElement.getInt("@width");
		int height = preferenceElement.getInt("@height");
		return new Rectangle(left, top, width, height);
	}

	private AXml getPreferenceElement(boolean doCreate) {
		UserPreferences prefs = appSession.getUserPreferences();
		// Looks the entry up by its name attribute; with doCreate, a new window element is
		// appended and named so that later lookups find it.
		AXml preferenceElement = prefs.getXml().find("windowmanager.window@name", WINDOW_NAME);
		if (preferenceElement == null && doCreate) {
			preferenceElement = prefs.getXml().create("windowmanager.window<*>");
			preferenceElement.put("@name", WINDOW_NAME);
		}
		return preferenceElement;
	}

	/** Gets the result of the dialog, e.g. the selected values/ids.
	 * The result will be null if the user instead clicked cancel.
	 * @see #resultSelected
	 */
	public String[] getResultSelected() {
		return resultSelected;
	}

	/** Gets the result of the dialog, e.g. the partly selected values/ids.
	 * The result will be null if the user instead clicked cancel.
	 * @see #resultPartlySelected
	 */
	public String[] getResultPartlySelected() {
		return resultPartlySelected;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Both branches dispose, so bounds are saved on OK and on Cancel alike; Cancel clears the
		// results so callers see null.
		String cmd = e.getActionCommand();
		if ("OK".equals(cmd)) {
			// Results are read before dispose(), while the tree selector still holds the user's
			// state.
			resultSelected = treeSelector.getSelectedPathIDs();
			resultPartlySelected = treeSelector.getPartlySelectedPathIDs();
			setVisible(false);
			dispose();
		} else if ("CANCEL".equals(cmd)) {
			resultSelected = null;
			resultPartlySelected = null;
			setVisible(false);
			dispose();
		}
	}

	@Override
	public void dispose() {
		// Creates the preferences entry if missing and stores the current bounds before the window
		// is released, including when it is closed by other means than the buttons.
		AXml preferenceElement = getPreferenceElement(true);
		Rectangle bounds = getBounds();
		preferenceElement.put("@left", bounds.x);
		preferenceElement.put("@top", bounds.y);
		preferenceElement.put("@width", bounds.width);
		preferenceElement.put("@height", bounds.height);
		super.dispose();
	}

	/**
	 * Picks the constructor matching the owner's type; any other owner, including null, yields an
	 * ownerless dialog. init() must still be called by the caller.
	 */
	public static TreeSelectorDialog create(ApplicationSession appSession, String title, String message, AXml treeXml, String optionSourceLoop, String optionValueSource, String optionLabelSource, String[] orgSelected, String[] orgPartlySelected,
			boolean addJokers, Window owner) {
		TreeSelectorDialog treeSelectorDialog = null;
		if (owner instanceof Frame) {
			treeSelectorDialog = new TreeSelectorDialog((Frame) owner, appSession, title, message, treeXml, optionSourceLoop, optionValueSource, optionLabelSource, orgSelected, orgPartlySelected, addJokers);
		} else if (owner instanceof Dialog) {
			treeSelectorDialog = new TreeSelectorDialog((Dialog) owner, appSession, title, message, treeXml, optionSourceLoop, optionValueSource, optionLabelSource, orgSelected, orgPartlySelected, addJokers);
		} else {
			// The cast chooses the Frame constructor for a null owner.
			treeSelectorDialog = new TreeSelectorDialog((JFrame) null, appSession, title, message, treeXml, optionSourceLoop, optionValueSource, optionLabelSource, orgSelected, orgPartlySelected, addJokers);
		}
		return treeSelectorDialog;
	}
}
