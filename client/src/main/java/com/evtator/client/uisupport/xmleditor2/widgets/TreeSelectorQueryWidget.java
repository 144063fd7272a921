/*
 * Keeps a tree selector's choice in a single model value, as the selected path ids joined by
 * commas. When the dialog closes, the ids are joined and stored under the widget's slot context
 * and the widget is marked dirty. Reading splits the string again, so path ids must not contain a
 * comma, and a partial selection is never reported.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.treeselector.TreeSelectorDialog;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.support.xml.AXml;

import java.awt.event.FocusEvent;

public class TreeSelectorQueryWidget extends AbstractTreeSelectorWidget
{
	public TreeSelectorQueryWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
	{
		super(widgetXml, xmlEditor, dialogPart, model);
	}


	@Override
	protected void flushChangesIntoModel(TreeSelectorDialog dialog)
	{
		String[] selectedPathIds = dialog.getResultSelected();
		// A null result leaves the model untouched and the widget is not marked dirty.
		if (selectedPathIds == null)
		{
			// If we do not update the model if "selectedPathIds == null",
			// assume nothing has changed and simply return...
			return;
		}

		WidgetModel.SlotContext slotContext = model.setSlotContext();
		try
		{
			StringBuilder buf = new StringBuilder();
			for (String pathId : selectedPathIds)
			{
				// A comma goes before every id but the first, so {"a","b","c"} is stored as
				// "a,b,c".
				if (buf.length() > 0)
				{
					buf.append(',');
				}
				buf.append(pathId);
			}
			model.setSourceValue(buf.toString());
			xmlEditor.addDirtyWidget(this);
		}
		finally
		{
			model.restoreSlotContext(slotContext);
		}
	}


	/**
	 * @see AbstractTreeSelectorWidget#getCurrentSelection(Value)
	 */
	@Override
	protected CurrentSelection getCurrentSelection(Value newStateValue)
	{
		CurrentSelection result = new CurrentSelection();
		result.partlySelectedPathIds = new String[0];

		Value value = model.getSourceValue();
		// A missing value, or one with several values, gives an empty selection and leaves the
		// modified state as it was.
		if (value.isNull() || value.isMultiValue())
		{
			result.commonSelectedPathIds = new String[0];
		}
		else
		{
			// For "a,b" this yields the ids a and b, and the value's modified flag is copied to
			// the new state.
			result.commonSelectedPathIds = value.toString().split(",");
			if (newStateValue != null)
			{
				newStateValue.setModified(value.isModified());
			}
		}

		return result;
	}


	@Override
	public void focusGained(FocusEvent e)
	{
		if (isDestroyed() == false)
		{
			changeFocus(this, e);
		}
	}


	@Override
	public void focusLost(FocusEvent e)
	{
	}

}
