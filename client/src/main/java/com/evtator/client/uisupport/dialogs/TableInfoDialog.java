package com.evtator.client.uisupport.dialogs;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.JTableUtils;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.util.Task;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * A simple dialog showing a message in an modal dialog with an ok and an optional cancel button.
 */
public class TableInfoDialog<E> extends JDialog implements DialogResult {

	final private TableInfoDialogImpl<E> impl = new TableInfoDialogImpl<E>(this);

	static final class TableInfoDialogImpl<E> implements ActionListener {

		final public JDialog dialog;
		public ApplicationSession appSession;
		public JTable table;

		public JButton okButton;
		public JButton cancelButton;
		public final Border componentBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
		public SimpleTableModel<E> model;

		/**
		 * Stays false until OK is pressed, so closing the dialog another way counts as a cancel.
		 */
		public boolean result;

		public TableInfoDialogImpl(JDialog dialog) {
			this.dialog = dialog;
		}

		public JComponent init(ApplicationSession appSession, String title, String message, SimpleTableModel<E> model, boolean addCancelButton, boolean addHorizontalScrollBar) {
			this.model = model;
			this.appSession = appSession;
			dialog.setTitle(title);

			JPanel mainPanel = new JPanel();
			mainPanel.setOpaque(true);
			mainPanel.setLayout(new BorderLayout());
			mainPanel.setBackground(Colors.getBackground());

			JLabel label = new JLabel(message);
			label.setBorder(BorderFactory.createEmptyBorder(0,0,5,0));

			mainPanel.add(label, BorderLayout.NORTH);

			MyTableModel<E> tableModel = new MyTableModel<E>(model);

			table = new JTable(tableModel);
			table.setRowSelectionAllowed(false);
			table.setColumnSelectionAllowed(false);
			table.setFocusable(false);
			table.setShowVerticalLines(false);
			table.putClientProperty("Quaqua.Table.style", "striped");
			// Widths are matched to columns by index; a positive value is a preferred width in
			// pixels, -2 fits the column to its content, and any other value keeps the table
			// default. The array must not be longer than the column count.
			int[] colWidths = model.getColumnWidths();
			for (int i = 0; i < colWidths.length; i++) {
				if (colWidths[i] > 0) {
					TableColumn column = table.getColumnModel().getColumn(i);
					column.setPreferredWidth(colWidths[i]);
				} else if (colWidths[i] == -2) {
					// -2 means: fit the column width to its content
					JTableUtils.fitColumnWidth(table, i, 10, 0, -1, true);
				}
			}

			EScrollPane scrollPane = new EScrollPane(table);
			if (! addHorizontalScrollBar) {
				scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			} else {
				// Auto-resize is switched off so columns keep their widths and the table can grow
				// wider than the viewport, which is what makes the horizontal scroll bar useful.
				table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			}

			// Copied so the viewport size can be changed without touching the table's own
			// preferred size. The 10 pixel allowance is added before the cap, so a 120 pixel table
			// gets a 130 pixel viewport and a 900 pixel table is held to 400.
			Dimension tableSize = new Dimension(table.getPreferredSize());
			tableSize.height += 10;
			if (tableSize.height > 400) {
				tableSize.height = 400;
			}
			scrollPane.getViewport().setPreferredSize(tableSize);
			mainPanel.setBorder(componentBorder);
			mainPanel.add(scrollPane, BorderLayout.CENTER);

			okButton = new JButton(appSession.getLocalizedString("ok"));
			okButton.setActionCommand("OK");
			okButton.addActionListener(this);
			if (addCancelButton) {
				cancelButton = new JButton(appSession.getLocalizedString("cancel"));
				cancelButton.setActionCommand("CANCEL");
				cancelButton.addActionListener(this);
			}

			// The cancel button is null when not requested; it is passed anyway.
			JComponent buttonPane = CSSwingUtilities.createButtonPanel(okButton, cancelButton);
			buttonPane.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
			buttonPane.setBackground(Colors.getBackground());
			mainPanel.add(buttonPane, BorderLayout.SOUTH);

			okButton.setFocusable(true);

			// Enter presses OK.
			dialog.getRootPane().setDefaultButton(okButton);
			return mainPanel;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Events from any other source leave the result unchanged and keep the dialog open.
			Object source = e.getSource();
			if (source == okButton) {
				result = true;
			} else if (cancelButton != null && source == cancelButton) {
				result = false;
			} else {
				return;
			}

			// A dialog known to the window registry is closed through it, with force set, so the
			// registry stays in step; an unregistered dialog is hidden and disposed directly.
			AppWindowBase win = WindowRegistry.resolve(dialog);
			if (win != null) {
				AppWindowBase.CloseParameters params = new AppWindowBase.CloseParameters();
				params.force = true;
				win.close(params);
			} else {
				dialog.setVisible(false);
				dialog.dispose();
			}
		}
	}

	/**
	 * Constructs the info dialog instance.
	 *
	 * @param parent the parent frame.
	 * @param title the title of the dialog.
	 * @param message the message to be displayed in the dialog.
	 * @param addCancelButton flag if a cancel button should be added the an ok button.
	 */
	public TableInfoDialog(ApplicationSession appSession, Frame parent, String title, String message, SimpleTableModel<E> model, boolean addCancelButton) {
		super(parent, title, true, UIUtilities.getGraphicsConfiguration(parent));
		init(appSession, title, message, model, addCancelButton, false);
	}



	/**
	 * Constructs the info dialog instance.
	 *
	 * @param parent the parent dialog.
	 * @param title the title of the dialog.
	 * @param message the message to be displayed in the dialog.
	 * @param addCancelButton flag if a cancel button should be added the an ok button.
	 */
	public TableInfoDialog(ApplicationSession appSession, Dialog parent, String title, String message, SimpleTableModel<E> model, boolean addCancelButton) {
		super(parent, title, true, UIUtilities.getGraphicsConfiguration(parent));
		init(appSession, title, message, model, addCancelButton, false);
	}

	/**
	 * Constructs the info dialog instance.
	 *
	 * @param parent the parent frame.
	 * @param title the title of the dialog.
	 * @param message the message to be displayed in the dialog.
	 * @param addCancelButton flag if a cancel button should be added the an ok button.
	 */
	public TableInfoDialog(ApplicationSession appSession, Frame parent, String title, String message, SimpleTableModel<E> model, boolean addCancelButton, boolean addHorizontalScrollBar) {
		super(parent, title, true, UIUtilities.getGraphicsConfiguration(parent));
		init(appSession, title, message, model, addCancelButton, addHorizontalScrollBar);
	}



	/**
	 * Constructs the info dialog instance.
	 *
	 * @param parent the parent dialog.
	 * @param title the title of the dialog.
	 * @param message the message to be displayed in the dialog.
	 * @param addCancelButton flag if a cancel button should be added the an ok button.
	 */
	public TableInfoDialog(ApplicationSession appSession, Dialog parent, String title, String message, SimpleTableModel<E> model, boolean addCancelButton, boolean addHorizontalScrollBar) {
		super(parent, title, true, UIUtilities.getGraphicsConfiguration(parent));
		init(appSession, title, message, model, addCancelButton, addHorizontalScrollBar);
	}

	public JTable getTable() {
		return impl.table;
	}

	public AbstractTableModel getTableModel() {
		// The cast holds because the table is always built on a MyTableModel in init.
		return (AbstractTableModel) impl.table.getModel();
	}

	private void init(ApplicationSession appSession, String title, String message, SimpleTableModel<E> model, boolean addCancelButton, boolean addHorizontalScrollBar) {
		JComponent mainPanel = impl.init(appSession, title, message, model, addCancelButton, addHorizontalScrollBar);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		MacUIUtilities.setDialogContentPaneBorder(getContentPane());
	}

	@Override
	public boolean isCancel() {
		// Any close other than OK reports cancel, including closing the window directly.
		return ! impl.result;
	}

	@Override
	public int getIntResult() {
		// This dialog has no integer result; it always returns 0.
		return 0;
	}

	@Override
	public Object getResultObject() {
		// Always a Boolean, which the showDialogInEDT methods cast back.
		return impl.result;
	}

	/**
	 * Adapts a SimpleTableModel to Swing. Column names, keys and classes are read once at
	 * construction, so the name array sets the column count and the key and class arrays must be
	 * at least as long. Rows are fetched from the model on every call, so changes to the row list
	 * show after a table refresh.
	 */
	private static final class MyTableModel<E> extends AbstractTableModel {

		private final String[] COLUMN_NAMES;
		private final String[] COLUMN_KEYS;
		private final Class<?>[] COLUMN_CLASSES;

		private final SimpleTableModel<E> model;

		public MyTableModel(SimpleTableModel<E> model) {
			this.model = model;
			COLUMN_NAMES = model.getColumnNames();
			COLUMN_KEYS = model.getColumnKeys();
			COLUMN_CLASSES = model.getColumnClasses();
		}

		@Override
		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return COLUMN_NAMES[columnIndex];
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			Class<?> colClass = COLUMN_CLASSES[columnIndex];
			return colClass != null ? colClass : String.class; // falls back to String where no column class is given
		}

		@Override
		public int getRowCount() {
			return model.getRows().size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return (model.getColumnValue(model.getRows().get(rowIndex), COLUMN_KEYS[columnIndex]));
		}
	}

	/**
	 * Creates the dialog, owned by the parent dialog or, otherwise, by the parent frame.
	 */
	public static <E> TableInfoDialog<E> createDialog(ApplicationSession appSession, Window parent, String title, String message, SimpleTableModel<E> model, boolean addCancelButton) {
		return createDialog(appSession, parent, title, message, model, addCancelButton, false);
	}

	/**
	 * Creates the dialog, owned by the parent dialog or, otherwise, by the parent frame.
	 */
	public static <E> TableInfoDialog<E> createDialog(ApplicationSession appSession, Window parent, String title, String message, SimpleTableModel<E> model, boolean addCancelButton, boolean addHorizontalScrollBar) {
		// Any Window that is not a Dialog is cast to Frame, so a parent of another Window type
		// fails with a ClassCastException.
		if (parent instanceof Dialog) {
			return new TableInfoDialog<E>(appSession, (Dialog) parent, title, message, model, addCancelButton, addHorizontalScrollBar);
		} else {
			return new TableInfoDialog<E>(appSession, (Frame) parent, title, message, model, addCancelButton, addHorizontalScrollBar);
		}
	}

	public static <E> boolean showDialog(ApplicationSession appSession, Window parent, String title, String message, SimpleTableModel<E> model, boolean addCancelButton) {
		return showDialog(appSession, parent, title, message, model, addCancelButton, false, null);
	}

	public static <E> boolean showDialog(final TableInfoDialog<E> dialog, final Dimension preferredSize) {
	    // Swing components must be built and shown on the event dispatch thread; from any other
	    // thread the caller waits for the EDT call and receives its result.
	    if (SwingUtilities.isEventDispatchThread()) {
	    	return showDialogInEDT(dialog, preferredSize);
	    } else {
		    return UIUtilities.invokeAndWait(new Task<Boolean>() {
				@Override
				public Boolean run() throws Exception {
					return showDialogInEDT(dialog, preferredSize);
				}
			});
	    }
	}

	private static <E> boolean showDialogInEDT(TableInfoDialog<E> dialog, final Dimension preferredSize) {
		assert SwingUtilities.isEventDispatchThread() : "not in EDT";

		// The first pack() computes a natural preferred size; only then can a partial override
		// (width or height alone) keep the other dimension. A value of 0 or less keeps the packed
		// value, e.g. (600, 0) on a 420x310 dialog gives 600x310.
		dialog.pack();                                  // this should be done before adjusting the size
		if (preferredSize != null) {
			Dimension dim = dialog.getPreferredSize();
			if (preferredSize.width > 0) {
				dim.width = preferredSize.width;
			}
			if (preferredSize.height > 0) {
				dim.height = preferredSize.height;
			}
			dialog.setPreferredSize(dim);
			dialog.pack();
		}
	    // Centred on the owner passed at construction, since this dialog was created elsewhere.
	    UIUtilities.centerOnParentComponent(dialog, dialog.getOwner());

		// The dialog is modal, so this call blocks until OK or Cancel hides it; the result read
		// below is therefore already set.
		dialog.setVisible(true);

		return (Boolean)dialog.getResultObject();
	}

	public static <E> boolean showDialog(final ApplicationSession appSession, final Window parent, final String title, final String message, final SimpleTableModel<E> model, final boolean addCancelButton, final boolean addHorizontalScrollBar, final Dimension preferredSize) {
	    // Swing components must be built and shown on the event dispatch thread; from any other
	    // thread the caller waits for the EDT call and receives its result.
	    if (SwingUtilities.isEventDispatchThread()) {
	    	return showDialogInEDT(appSession, parent, title, message, model, addCancelButton, addHorizontalScrollBar, preferredSize);
	    } else {
		    return UIUtilities.invokeAndWait(new Task<Boolean>() {
				@Override
				public Boolean run() throws Exception {
					return showDialogInEDT(appSession, parent, title, message, model, addCancelButton, addHorizontalScrollBar, preferredSize);
				}
			});
	    }
	}

	private static <E> boolean showDialogInEDT(ApplicationSession appSession, Window parent, String title, String message, SimpleTableModel<E> model, boolean addCancelButton, boolean addHorizontalScrollBar, Dimension preferredSize) {
		assert SwingUtilities.isEventDispatchThread() : "not in EDT";

		TableInfoDialog<E> instance = createDialog(appSession, parent, title, message, model, addCancelButton, addHorizontalScrollBar);
		// The first pack() computes a natural preferred size; only then can a partial override
		// (width or height alone) keep the other dimension. A value of 0 or less keeps the packed
		// value, e.g. (0, 500) on a 420x310 dialog gives 420x500.
		instance.pack();                                  // this should be done before adjusting the size
		if (preferredSize != null) {
			Dimension dim = instance.getPreferredSize();
			if (preferredSize.width > 0) {
				dim.width = preferredSize.width;
			}
			if (preferredSize.height > 0) {
				dim.height = preferredSize.height;
			}
			instance.setPreferredSize(dim);
			instance.pack();
		}
	    UIUtilities.centerOnParentComponent(instance, parent);

		// Blocks until the modal dialog is closed by OK or Cancel, so the result is final when
		// read.
		instance.setVisible(true);

		return (Boolean)instance.getResultObject();
	}

}
