/*
 * Builds a horizontal search bar from a search-type combo box, a text field and an optional
 * button, and reports to a QuicksearchComponentListener. init rebuilds every child from the stored
 * types, the current type and the button flag, and runs again when setShowSearchButton changes the
 * flag. Choosing a type in the combo stores it, calls the setup hook and notifies the listener.
 * Pressing Enter in the field or clicking the button sends the current type and text to search.
 */
package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.MacUIUtilities;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class QuicksearchComponent extends JPanel implements ActionListener  {
	private SearchType[] searchTypes;
	private SearchType searchType;
	private QuicksearchComponentListener listener;
	private JComponent searchTypeSelector;
	private JTextField searchTextField;
	private JButton searchButton;
	
	private boolean showSearchButton = true;
	
	/**
	 * The fields are set before init because init builds the combo from them. listener must be
	 * non-null, since choosing a type or searching calls it directly.
	 */
	public QuicksearchComponent(SearchType[] searchTypes, SearchType initialSearchType, QuicksearchComponentListener listener) {
		this.searchTypes = searchTypes;
		this.searchType = initialSearchType;
    	this.listener = listener;
    	this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    	init();
	}

	public String getSearchString() {
		return this.searchTextField.getText();
	}

	public void setSearchString(String s) {
		this.searchTextField.setText(s);
	}

	private void init() {
		// removeAll lets init be rerun without duplicating children. A new text field is created
		// each time, so a rebuild clears the search string.
		removeAll();
		final JComboBox searchTypeComboBox = new JComboBox(searchTypes);
    	// The selection is made before the listener is attached, so the initial type does not
    	// trigger setSearchType or a listener call.
    	searchTypeComboBox.setSelectedItem(searchType);
    	searchTypeComboBox.setFont(new Font("Dialog", Font.PLAIN, 10));
    	searchTypeComboBox.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			setSearchType((SearchType) searchTypeComboBox.getSelectedItem());
    		}
    	});
    	searchTypeSelector = searchTypeComboBox;
    	searchTextField = new JTextField(8);
    	AppletUtil.removeVisualMargin(searchTextField);
    	searchTextField.setFont(new Font("Dialog", Font.PLAIN, 10));

    	searchTextField.addActionListener(this);
    	searchTextField.addFocusListener(new FocusAdapter() {
    		public void focusGained(FocusEvent e) {
    			searchTextField.selectAll();
    		}
    	});
    	if (showSearchButton) {
			// Without a "find" icon the button shows the text "Search"; with the icon it shows no
			// text.
			Icon icon = AbstractUIApplication.getInstance().getIcon("find");
			String text = null;
			if (icon == null) {
				text = "Search"; //$NON-NLS-1$
			}
	    	searchButton = new JButton(text, icon);
	    	UIUtilities.setComponentSize(searchButton, new Dimension(24, 20));
	    	searchButton.setBorderPainted(false);
	    	searchButton.setContentAreaFilled(false);
	    	MacUIUtilities.initToolbarButton(searchButton, new Dimension(16, 12));
	    	searchButton.addActionListener(this);
    	}
	    add(searchTypeSelector);
    	add(searchTextField);
    	if (showSearchButton) {
	    	add(searchButton);
    	}
    	// setup runs at the end of every build, after the new widgets exist, and runs again from
    	// setSearchType.
    	setup();
	}

	/**
	 * Override this for initialization of subclasses.
	 * This is called during initialization and after changing the search type.
	 */
	public void setup() {}

	public void setSearchType(SearchType searchType) {
    	this.searchType = searchType;
    	setup();
    	listener.searchTypeChanged(searchType);
	}

    /**
	 * Sets visibility of search button and rebuilds the component.
	 * 
	 * @param flag flag
	 */
	public void setShowSearchButton(boolean flag) {
		this.showSearchButton = flag;
    	init();
	}

	/**
	 * Both the text field's Enter action and the button call this, so both search with the stored
	 * type.
	 */
	public void actionPerformed(ActionEvent e) {
		String text = searchTextField.getText();
		listener.search(searchType, text);
	}

	/**
	 * Width is clamped: the preferred and minimum widths are 150 and the maximum is 250, while the
	 * height follows the children's minimum. In a BoxLayout the bar therefore grows from 150 to at
	 * most 250 pixels.
	 */
	public Dimension getMaximumSize() {
		Dimension minDim = super.getMinimumSize();
		return new Dimension(250, minDim.height);
	}
	public Dimension getMinimumSize() {
		Dimension dim = super.getMinimumSize();
		return new Dimension(150, dim.height);
	}

	public Dimension getPreferredSize() {return getMinimumSize();}

	/**
	 * Only the combo box and the text field follow the enabled state; the search button keeps its
	 * own.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		searchTypeSelector.setEnabled(enabled);
		searchTextField.setEnabled(enabled);
	}
	
	public JTextField getSearchTextField() {
		return searchTextField;
	}

}
