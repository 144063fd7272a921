/*
 * Modal settings dialog that lays out labelled setting components in a two-column grid. It enables
 * OK only while every component's checkValid passes. OK stores each component in the order added
 * and sets result to true; Cancel leaves the settings as they are. A shared listener on each
 * component's Var records which settings changed while the dialog is showing. Subclasses call
 * addSetting, addComponent, addStrut and addDescription after construction, then show the dialog
 * and read getResult and getChangedSettings.
 */
package com.evtator.client.support.applet.misc.settingui;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.Localizer;
import com.evtator.client.support.applet.misc.setting.InvalidValueException;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public abstract class AbstractSettingsDialog extends JDialog {

	private final String		title;
	private final Localizer		localizer;
	private JPanel				settingsPane;
	/**
	 * Order of addition is both the row order and the order in which OK stores values.
	 */
	private List<SettingComponent>	settingComponents	= new ArrayList<SettingComponent>();
	private Handler<Void>		settingContentChangedHandler;
	/**
	 * Grid row for the next addComponent call; each call advances it by one.
	 */
	private int 				currentRow;

	private VarChangeListener 	settingsListener;
	/**
	 * Filled by settingsListener; being a set, each changed Var appears once however often it
	 * fires.
	 */
	private Set<IVar> 		changedSettings = new HashSet<IVar>();

	private boolean result;
	
	public AbstractSettingsDialog(Frame owner, Localizer localizer) {
		this(owner, Resources.getLocalizedString("title-settings"), localizer);
	}

	public AbstractSettingsDialog(Frame owner, String title, Localizer localizer) {
		// Modal, so setVisible(true) blocks the caller until OK or Cancel hides the dialog.
		super(owner, true);
		this.title = title;
		this.localizer = localizer;
		settingContentChangedHandler = new Handler<Void>() {
			@Override
			public void handle(Void event) {
				handleSettingContentChanged();
			}
		};
		this.settingsListener = new VarChangeListener() {
			@Override
			public void varChanged(IVar var) {
				changedSettings.add(var);
			}
		};
		// okAction and cancelAction are field initializers, which run right after super(...) and
		// before this body, so they already exist here. With no components added yet, init leaves
		// OK enabled.
		init();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Changes made between addSetting and showing, such as a subclass preloading
				// values, are discarded, so the set reflects only the visible session.
				changedSettings.clear();
				for (SettingComponent sc : settingComponents) {
					sc.getSetting().addChangeListener(settingsListener);
				}
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// Only the window's own close control triggers this; OK and Cancel hide with
				// setVisible(false), which leaves listener removal to dispose.
				for (SettingComponent sc : settingComponents) {
					sc.getSetting().removeChangeListener(settingsListener);
				}
			}
		});
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public Set<IVar> getChangedSettings() {
		return changedSettings;
	}

	private void init() {
		setTitle(title);
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());

		settingsPane = new JPanel(new GridBagLayout());
		settingsPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		cp.add(settingsPane, BorderLayout.CENTER);

		JButton okButton = new JButton(okAction);
		JButton cancelButton = new JButton(cancelAction);


		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		cp.add(buttonPanel, BorderLayout.SOUTH);
		
		getRootPane().setDefaultButton(okButton);
		
		handleSettingContentChanged();
	}

	/**
	 * Adds the given {@link SettingComponent} to the dialog, with the given label (which is looked up in {@link Localizer}).
	 */
	protected void addSetting(String labelKey, SettingComponent settingComponent) {
		// Wires two paths: component edits trigger the validity re-check, and changes to the
		// underlying Var are recorded in changedSettings.
		settingComponents.add(settingComponent);
		settingComponent.addChangeListener(settingContentChangedHandler);
		settingComponent.getSetting().addChangeListener(settingsListener);
		JComponent c = settingComponent.getSwingComponent();
		addComponent(labelKey, c);
	}

	protected void addComponent(String labelKey, Component c) {
		// A null key gives a row with no label, as addStrut uses.
		if (labelKey != null) {
			GridBagConstraints c1 = new GridBagConstraints();
			c1.gridx = 0;
			c1.gridy = currentRow;
			// Three pixels of space between the right-aligned label and its component.
			c1.insets = new Insets(0, 0, 0, 3);
			c1.anchor = GridBagConstraints.NORTHEAST;
			settingsPane.add(new JLabel(localizer.getLocalizedString(labelKey)), c1);
		}

		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 1;
		c2.gridy = currentRow;
		c2.anchor = GridBagConstraints.NORTH;
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.weightx = 1;
		settingsPane.add(c, c2);

		currentRow++;
	}

	protected void addStrut(int height) {
		addComponent(null, Box.createVerticalStrut(height));
	}

	/**
	 * Puts the description in column 1 of the current row without advancing currentRow.
	 */
	protected void addDescription(String descrKey) {
		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 1;
		c2.gridy = currentRow;
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.weightx = 1;
		JLabel comp = new JLabel(localizer.getLocalizedString(descrKey));
		comp.setFont(CSSwingUtilities.getMediumSystemFont());
		settingsPane.add(comp, c2);
	}

	private void handleSettingContentChanged() {
		boolean isValid = true;
		// Stops at the first invalid component; one failure is enough to disable OK.
		for (SettingComponent sc : settingComponents) {
			if (!isValid(sc)) {
				isValid = false;
				break;
			}
		}
		okAction.setEnabled(isValid);
	}

	private boolean isValid(SettingComponent sc) {
		try {
			sc.checkValid();
			return true;
		}
		catch (InvalidValueException e) {
			return false;
		}
	}

	private Action okAction = new AbstractAction(UIManager.getString("OptionPane.okButtonText")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// Stores run in list order; if one throws, those before it keep their new values,
				// result stays unchanged and the dialog remains open.
				for (SettingComponent sc : settingComponents) {
					sc.storeSetting();
				}
			}
			catch (InvalidValueException exc) {
				// action is disabled if invalid
				return;
			}
			// Set before hiding, because setVisible(false) returns control to the blocked caller,
			// which then reads getResult.
			result = true;
			setVisible(false);
		}
	};

	private Action cancelAction = new AbstractAction(UIManager.getString("OptionPane.cancelButtonText")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			result = false;
			setVisible(false);
		}
	};

	public boolean getResult() {
		return result;
	}

	/**
	 * Disposes this dialog and its contained components.
	 */
	@Override
	public void dispose() {
		// Detaches the shared listener from each Var and hands each component to MiscUtil.dispose.
		super.dispose();
		// cleanup listeners
		for (SettingComponent sc : settingComponents) {
			sc.getSetting().removeChangeListener(settingsListener);
			MiscUtil.dispose(sc);
		}
	}

}
