/*
 * Builds the Swing panel that edits the attributes of one structure node. For each attribute
 * definition of the node's element, it adds a label and an editor: a read-only field, a free-text
 * field with a remove button, or a combo box of enumerated values. Edits reach the document's
 * controller through setAttribute and are checked by validateValue, which turns the editor red and
 * gives it a tooltip when a value is missing or rejected. Text fields and combo boxes register
 * with the model's undo/redo buffer to reload their value after undo or redo, and setup
 * unregisters them when it switches to another node.
 */
package com.evtator.client.support.applet.structureeditor.impl;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.Committable;
import com.evtator.client.support.applet.structureeditor.PropertiesEditor;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.undoredo.UndoRedoBufferListener;
import com.evtator.client.support.applet.undoredo.UndoRedoHandler;
import com.evtator.client.support.applet.util.CSSwingUtilities;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class AttributeEditor
{
	private static final Color ERROR_BG_COLOR = new Color(255, 128, 128);

	private AttributeEditor()
	{
		// not intended
	}

	/**
	 * The returned pane stays empty until setup is called with a node.
	 */
	public static JComponent createAttributeEditPane(StructureEditor structureEditor)
	{
		return new AttributeEditPane(structureEditor);
	}

	private static class AttributeEditPane extends JPanel implements PropertiesEditor, Committable
	{
		private StructureEditor structureEditor;
		/**
		 * Only the free-text editors are kept here, because they alone hold typed text that
		 * commitChanges must still write; combo boxes write on each selection.
		 */
		private final List<AttributeTextField> attributeTextFields = new ArrayList<AttributeEditor.AttributeTextField>();

		public AttributeEditPane(StructureEditor structureEditor)
		{
			super(new GridBagLayout());
			this.structureEditor = structureEditor;
		}

		@Override
		public void setup(StructureNode node)
		{
			// Fields from the previous node are dropped, with the undo listeners of the editors, so
			// that commitChanges only writes to the current node.
			for (Component c : getComponents())
			{
				if (c instanceof AttributeTextField)
					structureEditor.getModel().getUndoRedoBuffer().removeListener(((AttributeTextField) c).undoRedoListener);
				else if (c instanceof AttributeEnumSelector)
					structureEditor.getModel().getUndoRedoBuffer().removeListener(((AttributeEnumSelector) c).undoRedoListener);
			}
			attributeTextFields.clear();
			removeAll();
			// Column 0 holds right-aligned labels, and column 1 holds editors that stretch to the
			// remaining width.
			GridBagConstraints c1 = new GridBagConstraints();
			c1.gridx = 0;
			c1.ipadx = 10;
			c1.insets = new Insets(0, 0, 0, 3);
			c1.anchor = GridBagConstraints.EAST;
			GridBagConstraints c2 = new GridBagConstraints();
			c2.gridx = 1;
			c2.fill = GridBagConstraints.HORIZONTAL;
			c2.weightx = 1;

			StructureEditDef editDef = structureEditor.getModel().getEditDef();
			StructureEditDef.AttributeDef[] attributeDefs = editDef.getAttributeDefs(node.getElementName());

			if (attributeDefs != null)
			{
				for (int row = 0; row < attributeDefs.length; row++)
				{
					c1.gridy = row;
					c2.gridy = row;

					String attrName = attributeDefs[row].name;
					String tagPath = node.getElementNamePath() + '@' + attrName;
					// The display name is looked up from general to specific. An "@name" rule
					// overrides the raw attribute name, and a rule for the node's element path
					// followed by "@name" overrides both.
					String dfltAttrName = editDef.getStyleSheet().getProperty("@" + attrName, StyleSheet.TAG_DISPLAY_NAME, attrName);
					String attrDisplayName = editDef.getStyleSheet().getProperty(tagPath, StyleSheet.TAG_DISPLAY_NAME, dfltAttrName);

					JLabel label = new JLabel(attrDisplayName + ":", JLabel.RIGHT);
					label.setBackground(null);
					_setFont(label);
					add(label, c1);

					JComponent attrEditor;
					// FIXED attributes get a plain non-editable field, with no undo listener and
					// no validation.
					if (StructureEditDef.AttributeMode.FIXED.equals(attributeDefs[row].mode))
					{
						JTextField textField = new JTextField(node.getAttribute(attrName));
						textField.setEditable(false);
						attrEditor = textField;
					}
					else
					{
						// In a read-only editor, enum attributes are also shown as text fields,
						// which the AttributeTextField constructor makes non-editable.
						if (structureEditor.isReadOnly() || !(attributeDefs[row].type instanceof StructureEditDef.EnumType))
						{
							AttributeTextField attributeTextField = new AttributeTextField(attributeDefs[row], node, structureEditor);
							attributeTextFields.add(attributeTextField);
							attrEditor = attributeTextField;
						}
						else
						{
							attrEditor = new AttributeEnumSelector(attributeDefs[row], node, structureEditor);
						}
					}

					add(attrEditor, c2);
				}
			}

			// Components were replaced on a panel that may already be showing, so layout and
			// painting must be redone.
			revalidate();
			repaint();
		}

		@Override
		public void commitChanges()
		{
			for (AttributeTextField atf : attributeTextFields)
				atf.commitAttribute();
		}
	}

	private static class AttributeTextField extends JPanel
	{
		private final StructureEditDef.AttributeDef attributeDef;
		private final StructureNode node;
		private final StructureEditor editor;
		private JTextField textField;
		private JButton removeButton;
		/**
		 * True when the node has no value for this attribute. The field then shows empty text on a
		 * distinct background, and getValidateText yields null, so a commit passes null to the
		 * controller rather than an empty string.
		 */
		private boolean isUndefined;
		private UndoRedoBufferListener undoRedoListener;

		public AttributeTextField(final StructureEditDef.AttributeDef attributeDef, final StructureNode node, final StructureEditor editor)
		{
			super(new BorderLayout());
			this.attributeDef = attributeDef;
			this.node = node;
			this.editor = editor;

			textField = new JTextField();
			_setFont(textField);
			add(textField, BorderLayout.CENTER);

			removeButton = CSSwingUtilities.createMiniButton(null, Resources.getIcon("Delete-16.png"), new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Focus leaves the text field before the value is cleared.
					editor.getEditPane().requestFocusInWindow();
					setUndefined(true);
					setAttribute(editor, node, attributeDef, null, textField);
				}
			});
			removeButton.setBorder(null);
			add(removeButton, BorderLayout.EAST);

			textField.setEditable(!editor.isReadOnly());
			if (!editor.isReadOnly())
			{
				textField.addFocusListener(new FocusAdapter()
				{
					@Override
					public void focusGained(FocusEvent e)
					{
						// Focusing an undefined field turns it back into a value, starting from
						// empty text.
						if (isUndefined)
							setUndefined(false);
					}

					@Override
					public void focusLost(FocusEvent e)
					{
						// No commit when focus goes to the remove button, so removing a value does
						// not first write the text being removed.
						if (e.getOppositeComponent() != removeButton)
							commitAttribute();
					}
				});
			}

			final StructureEditDef editDef = editor.getModel().getEditDef();
			final StructureNode rootNode = editor.getStructuredDocument().getRootNode();
			updateTextField(attributeDef, node, editDef, rootNode);

			// Validation on each keystroke only recolours the field; the node is written only by
			// commitAttribute or by the remove button.
			textField.getDocument().addDocumentListener(new DocumentListener()
			{
				@Override
				public void changedUpdate(DocumentEvent e)
				{
				}

				@Override
				public void insertUpdate(DocumentEvent e)
				{
					validateValue(attributeDef, getValidateText(), textField, rootNode, editDef);
				}

				@Override
				public void removeUpdate(DocumentEvent e)
				{
					validateValue(attributeDef, getValidateText(), textField, rootNode, editDef);
				}
			});
			undoRedoListener = new UndoRedoBufferListener()
			{
				@Override
				public boolean handleUndoableOperationInvoked()
				{
					return true;
				}

				@Override
				public void undoRedoStateChanged(UndoRedoHandler undoRedoManager)
				{
					// After undo or redo, the field reloads the node's value, and any uncommitted
					// text is dropped.
					updateTextField(attributeDef, node, editDef, rootNode);
				}
			};
			editor.getModel().getUndoRedoBuffer().addListener(undoRedoListener);
		}

		public void commitAttribute()
		{
			setAttribute(editor, node, attributeDef, getValidateText(), textField);
		}

		private void updateTextField(StructureEditDef.AttributeDef attributeDef, StructureNode node, StructureEditDef editDef, StructureNode rootNode)
		{
			String text = node.getAttribute(attributeDef.name);
			// Marking the field undefined already clears its text; the empty string set below
			// covers the defined case with no prior text.
			setUndefined(text == null);
			if (text == null)
				text = "";
			textField.setText(text);
			validateValue(attributeDef, getValidateText(), textField, rootNode, editDef);
		}

		private String getValidateText()
		{
			if (isUndefined)
				return null;

			return textField.getText();
		}

		private void setUndefined(boolean undefined)
		{
			isUndefined = undefined;
			// Undefined fields get a distinct background from the normal one.
			textField.setBackground(isUndefined ? Colors.getBackground(4) : Colors.getBackground());
			if (isUndefined)
				textField.setText("");
			// The remove button shows only when there is a value to remove.
			removeButton.setVisible(!undefined);
		}
	}

	private static class AttributeEnumSelector extends JPanel
	{
		private UndoRedoBufferListener undoRedoListener;

		public AttributeEnumSelector(final StructureEditDef.AttributeDef attributeDef, final StructureNode node, final StructureEditor editor)
		{
			super(new FlowLayout(FlowLayout.LEFT, 0, 0));
			List<EnumValue> options = MiscUtil.newArrayList();

			final StructureEditDef editDef = editor.getModel().getEditDef();
			for (String value : attributeDef.type.options())
			{
				// Display names for each option are resolved in three steps, each overriding the
				// one before when a rule exists: "#value", then "@attr#value", then the element
				// path followed by "@attr#value".
				String displayName = editDef.getStyleSheet().getProperty("#" + value, StyleSheet.TAG_DISPLAY_NAME, value);
				displayName = editDef.getStyleSheet().getProperty("@" + attributeDef.name + "#" + value, StyleSheet.TAG_DISPLAY_NAME, displayName);
				displayName = editDef.getStyleSheet().getProperty(node.getElementNamePath() + "@" + attributeDef.name + "#" + value, StyleSheet.TAG_DISPLAY_NAME, displayName);

				options.add(new EnumValue(value, displayName));
			}
			// A leading blank entry with a null value stands for the attribute being unset.
			options.add(0, new EnumValue(null, ""));

			EnumValue[] items = options.toArray(new EnumValue[options.size()]);
			final JComboBox comboBox = new JComboBox(items);
			_setFont(comboBox);

			JComponent validateComponent = comboBox;
			// On the Aqua and Windows looks, the combo box is wrapped in a padded panel, and
			// validation colours go on that panel instead of the combo box.
			if (AppEnvironment.isAqua() || AppEnvironment.isWindowsUI())
			{
				JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
				p.add(comboBox);
				validateComponent = p;
			}

			add(validateComponent);

			final JComponent fValidateComponent = validateComponent;
			updateSelectedValue(attributeDef, node, editor, comboBox, fValidateComponent);

			// Registered only after the initial selection is made, so building the editor never
			// writes to the node.
			comboBox.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					EnumValue selectedValue = (EnumValue) comboBox.getSelectedItem();
					setAttribute(editor, node, attributeDef, selectedValue.value, comboBox);
				}
			});
			undoRedoListener = new UndoRedoBufferListener()
			{
				@Override
				public boolean handleUndoableOperationInvoked()
				{
					return true;
				}

				@Override
				public void undoRedoStateChanged(UndoRedoHandler undoRedoManager)
				{
					updateSelectedValue(attributeDef, node, editor, comboBox, fValidateComponent);
				}
			};
			editor.getModel().getUndoRedoBuffer().addListener(undoRedoListener);

			if (AppEnvironment.isWindowsUI())
				setBorder(CSSwingUtilities.createBackgroundColorBorder(this, 3));
		}

		private void updateSelectedValue(StructureEditDef.AttributeDef attributeDef, StructureNode node,
				StructureEditor editor, JComboBox comboBox, JComponent validateComponent)
		{
			String value = node.getAttribute(attributeDef.name);
			int selectedItemIdx = 0;
			// Options are matched by value; when none matches, index 0, the blank entry, stays
			// selected.
			for (int i = 0; i < comboBox.getModel().getSize(); i++)
			{
				if (MiscUtil.isEqual(((EnumValue) comboBox.getModel().getElementAt(i)).value, value))
				{
					selectedItemIdx = i;
					break;
				}
			}
			comboBox.setSelectedIndex(selectedItemIdx);
			// The selected entry's value is validated, so a node value missing from the options is
			// checked as null.
			validateValue(attributeDef, ((EnumValue) comboBox.getSelectedItem()).value, validateComponent, editor.getStructuredDocument().getRootNode(), editor.getModel().getEditDef());
		}
	}

	/**
	 * Combo box entry that pairs a stored value with the text shown for it. Equality and hash use
	 * only the value, and toString supplies the visible text.
	 */
	private static class EnumValue
	{
		public final String value;
		public final String displayName;

		public EnumValue(String value, String displayName)
		{
			this.value = value;
			this.displayName = displayName;
		}

		@Override
		public int hashCode()
		{
			return value != null ? value.hashCode() : 0;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof EnumValue)
			{
				EnumValue other = (EnumValue) obj;
				return MiscUtil.isEqual(value, other.value);
			}

			return false;
		}

		@Override
		public String toString()
		{
			return displayName;
		}
	}

	private static final Font ATTRIBUTE_FONT = new Font("Dialog", Font.PLAIN, 11);

	/**
	 * Writes through the document's controller, then validates the same value to recolour the
	 * given component.
	 */
	private static void setAttribute(StructureEditor editor, StructureNode node, StructureEditDef.AttributeDef attributeDef, String value, JComponent component)
	{
		editor.getStructuredDocument().getController().setAttribute(node, attributeDef.name, value);
		validateValue(attributeDef, value, component, editor.getStructuredDocument().getRootNode(), editor.getModel().getEditDef());
	}

	private static void validateValue(StructureEditDef.AttributeDef attributeDef, String text, JComponent component, StructureNode rootNode, StructureEditDef editDef)
	{
		// A REQUIRED attribute without a value is flagged at once, and its type is not consulted.
		if (StructureEditDef.AttributeMode.REQUIRED.equals(attributeDef.mode) && text == null)
		{
			component.setBackground(ERROR_BG_COLOR);
			component.setToolTipText("Required value");

			return;
		}

		try
		{
			if (text != null)
			{
				// The type rejects a value by throwing; any exception is caught below, and its
				// message becomes the tooltip.
				attributeDef.type.validateValue(text, rootNode, editDef);

				component.setBackground(Colors.getBackground());
				component.setToolTipText(null);
			}
		}
		catch (Exception e)
		{
			component.setBackground(ERROR_BG_COLOR);
			component.setToolTipText(e.getMessage());
		}
	}

	private static void _setFont(JComponent c)
	{
		c.setFont(ATTRIBUTE_FONT);
	}
}
