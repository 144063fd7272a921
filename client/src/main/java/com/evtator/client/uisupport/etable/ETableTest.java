/*
 * Builds a Swing test window around an ETable with four columns (bool, color, number, text) whose
 * cells come from a fixed ten-row array looked up by Integer elements. run() creates the frame,
 * wraps the data provider, inserts elements 0 to 2 and installs drag and drop that inserts dropped
 * elements at the target index. A text field with add and del buttons is handled by
 * actionPerformed. The table field is assigned in run() and read later by actionPerformed and the
 * drop handler, so run() must execute first.
 */
package com.evtator.client.uisupport.etable;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.uisupport.application.AppFrame;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ColumnType;
import com.evtator.support.util.dialogdef.DialogDefConstants;
import com.evtator.support.util.dialogdef.LengthAttribute;
import com.evtator.support.util.dialogdef.TableDef;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Test for <code>ETable</code>.
 *
 */
public class ETableTest implements Runnable, ActionListener {

	private ApplicationSession appSession;
	private ETable table;
	private JTextField field;
	
	public ETableTest(ApplicationSession appSession) {
		this.appSession = appSession;
	}
	
	public void run() {
		AppFrame f = TestAppFrame.createTestAppFrame(appSession);
		DnDUtil.registerDnDFrame(f);
		
		ColumnDataProvider dp;
		dp = new ColumnDataProviderWrapper(new TestDataProvider());
		table = new ETable(new TestWidgetDef(), dp, null);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setRowHeight(30);
		table.setCellStyler(new TestCellStyler());

		ETableModel model = table.getETableModel();
		// Each element is an Integer key that TestDataProvider uses as an index into its data
		// array.
		for (int i = 0; i < 3; i++) {
			model.insert(-1, new Integer(i));
		}
		
		JScrollPane scrollPane = new JScrollPane(table);
		
		ETableDnDDef dndDef = new ETableDnDDef() {
			@Override
            public DropMode getDropMode(Transferable transferable) {
				return DropMode.ON_ELEMENT_OR_INSERT;
			}

			@Override
            public boolean handleInsert(Transferable transferable, int targetIndex, int action, int modifiers) {
				// Rejects the drop when the transferable carries no ETable transfer data.
				ETableDnDSupport.ETableTransferData transferData = ETableDnDSupport.getETableTransferData(transferable);
				if (transferData == null) {
					return false;    // reject
				}
				List<?> transferredElements = transferData.transferredElements;
				if (transferredElements == null) {
					return false;    // reject
				}				
				// Elements go to consecutive positions from targetIndex, keeping their order; with
				// targetIndex 2 and two elements, they land at 2 and 3.
				for (int i = 0; i < transferredElements.size(); i++) {
					table.getETableModel().insert(targetIndex + i, transferredElements.get(i));
				}
				return true;
			}

			@Override
            public boolean handleDropOnElement(Transferable transferable, int targetRow, int action, int modifiers) {
				// Drops onto a row are only logged, but returning true accepts them.
				System.err.println("Drop on row: " + targetRow);
				return true;
			}

			@Override
            public boolean handleDropOnTable(Transferable transferable, int action, int modifiers) {
				// Drops on the table outside any element are always refused.
				return false;
			}

			@Override
            public DragMode getDragMode(Object[] selectedElements) {
				return DragMode.MULTI;
			}			
		};
		
		ETableDnDSupport dic = new ETableDnDSupport(null, table, scrollPane.getViewport(), dndDef);
		dic.install();
		
		f.getContentPane().add(scrollPane);

		JPanel panel = new JPanel(new FlowLayout());
		field = new JTextField(3);
		field.addFocusListener(new FocusAdapter() {
			@Override
            public void focusGained(FocusEvent e) {
				ETableTest.this.field.selectAll();
			}
		});
		JButton addButton = new JButton("add");
		addButton.setActionCommand("add");
		addButton.addActionListener(this);
		// No action command is set, so JButton uses its text "del" as the command, which is what
		// actionPerformed compares against.
		JButton delButton = new JButton("del");
		delButton.addActionListener(this);
		panel.add(field);
		panel.add(addButton);
		panel.add(delButton);
		f.getContentPane().add(panel, BorderLayout.SOUTH);
		
		f.setSize(600, 400);
		f.setVisible(true);
	}
	
	/**
	 * Handle the buttons to add and delete integer rows of the table.
	 * @param e the action event
	 */
	@Override
    public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();		
		if ("add".equals(cmd)) {
			try {
				// Non-numeric input throws NumberFormatException, which is caught and printed, so
				// no row is added. A number outside 0 to 9 is still inserted, but the provider
				// returns null for every column of that row.
				int number = Integer.parseInt(field.getText());
				table.getETableModel().insert(-1, new Integer(number));
			}
			catch (Exception exc) {
				exc.printStackTrace(); 
			}
		}
		else if ("del".equals(cmd)) {
			// getSelectedRows returns indices in ascending order, so walking the array backwards
			// deletes the highest row first.
			int[] rows = table.getSelectedRows();
			ETableModel model = table.getETableModel();
			if (rows != null) {
				// delete from bottom to top of table
				for (int i = rows.length - 1; i >= 0; i--) {
					model.delete(rows[i]);
				}
			}
		}
	}

	/**
	 * Each column class sets its type, header label, pixel width and sortability; the type is what
	 * getValue and the styler switch on.
	 */
	private class BoolColumn extends ColumnDef {
		public BoolColumn() {
			type.set(ColumnType.BOOL);
			label.set("Bool"); 
			width.set(30f, LengthAttribute.Unit.PX);
			isSortable.set(true);
			align.set(DialogDefConstants.HAlign.CENTER);
		}
	}

	private class ColorColumn extends ColumnDef {
		public ColorColumn() {
			type.set(ColumnType.COLOR);
			label.set("Color");
			width.set(50f, LengthAttribute.Unit.PX);
			isSortable.set(false);
			align.set(DialogDefConstants.HAlign.CENTER);
			defaultValue.set(Color.WHITE);
		}
	}

	private class DoubleColumn extends ColumnDef {
		public DoubleColumn() {
			type.set(ColumnType.NUMBER);
			label.set("Double"); 
			width.set(70f, LengthAttribute.Unit.PX);
			isSortable.set(true);
			format.set("#0.00");
			defaultValue.set(new Double(0));
		}
	}

	private class TextColumn extends ColumnDef {
		public TextColumn() {
			type.set(ColumnType.TEXT);
			label.set("Text");
			width.set(200f, LengthAttribute.Unit.PX);
			isSortable.set(true);
			defaultValue.set("-");
		}
	}
	
	private class TestWidgetDef extends TableDef {
		public TestWidgetDef() {
			// getValue picks the data column by column type, not by the position of the column in
			// this list.
			columns = Arrays.asList(new ColumnDef[] {
				new BoolColumn(),
				new ColorColumn(),
				new DoubleColumn(),
				new TextColumn()}
			);
			cellRowCount.set(1);
			rowHeight.set(20.0f, LengthAttribute.Unit.PX);
			headerRowCount.set(1);
		}
	}
	
	private class TestDataProvider extends ColumnDataProvider {

		/**
		 * Row 2 is all null, and the number column holds a Double only in row 0 and strings in the
		 * other rows.
		 */
		Object[][] data = {
			{ Boolean.TRUE,  Color.RED,   new Double(Math.PI),"Row 1" },
			{ Boolean.FALSE, Color.GREEN, "2.0556",           "Row 2" },
			{ null,          null,        null,               null    },
			{ Boolean.FALSE, Color.GREEN, "-2.0556",          "Row 4" },
			{ Boolean.TRUE,  Color.GREEN, "2.0556",           "Row 5" },
			{ Boolean.FALSE, Color.GREEN, "-2.0556",          "Row 6" },
			{ null,          Color.GREEN, "2.0556",           "Row 7" },
			{ Boolean.FALSE, Color.GREEN, "-2.0556",          "Row 8" },
			{ Boolean.TRUE,  Color.GREEN, "2.0556",           "Row 9" },
			{ Boolean.FALSE, Color.BLUE,  "-10.256",          "Row 10" },
		};
		
		@Override
        public Object getValue(Object element, ColumnDef column) {
			Object value = null;
			if (element instanceof Integer) {
				int index = ((Integer) element).intValue();
				// Keys outside 0 to 9 yield null for every column.
				if (index >= 0 && index < data.length) {
					// The switch has no default, so any column type other than these four yields
					// null.
					switch (column.type.getValue()) {
						case BOOL: value = data[index][0]; break;
						case COLOR: value = data[index][1]; break;
						case NUMBER: value = data[index][2]; break;
						case TEXT: value = data[index][3]; break;
					}
				}
			}
			else {
				System.err.println("Element is no integer");
			}
			return value;
		}
		
		@Override
        public void setValue(Object value, Object element, ColumnDef column) {}
		
	}
	
	private class TestCellStyler implements CellStyler {

		@Override
        public void style(StyledCell cell, Object element, ColumnDef column, Object value, boolean isSelected, int rowIndex) {
			// Returning early leaves selected cells in the default selection colors.
			if (isSelected) {
				return;  // leave cells in default selection colors
			}
			if (ColumnType.NUMBER == column.type.getValue()) {
				// Only Number values below zero turn red; any non-Number value is left unstyled.
				if (value instanceof Number) {
					if (((Number) value).doubleValue() < 0) {
						cell.setForeground(Color.RED);
					}
				}
			} else if (ColumnType.TEXT == column.type.getValue()) {
				if (value instanceof String) {
					// Only a text value that is exactly "-" gets a green background.
					if ("-".equals(value)) {
						cell.setBackground(Color.GREEN);
					}					
				}
			} else if (ColumnType.BOOL == column.type.getValue()) {
				// TRUE gets a blue border and FALSE a red background; null matches neither branch
				// and stays unstyled.
				if (value instanceof Boolean) {
					if (Boolean.TRUE.equals(value)) {
						cell.setBorder(BorderFactory.createLineBorder(Color.BLUE)); 
					}
					else {
						cell.setBackground(Color.RED);
					}
				}
			}
		}
	}

	private static class TestAppFrame extends AppFrame {

		private TestAppFrame(ApplicationSession appSession) {
			super("etabletest", appSession);
			DnDUtil.registerDnDFrame(this);
		}

		public static TestAppFrame createTestAppFrame(ApplicationSession appSession) {

			// The factory calls fireWinCreated right after construction, so the frame the caller
			// receives has already fired its creation notification.
			TestAppFrame testAppFrame = new TestAppFrame(appSession);
			testAppFrame.fireWinCreated();
			return testAppFrame;

		}
		
	}
	
}
