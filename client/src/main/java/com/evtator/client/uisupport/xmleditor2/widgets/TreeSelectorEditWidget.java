package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.misc.ListSet;
import com.evtator.client.uisupport.treeselector.TreeSelectorDialog;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Edit variant of the tree selector: the selection is stored as rows under the model's source key,
 * one row per selected path id held in the "valuesource" attribute, across one or more source
 * XMLs.
 */
public class TreeSelectorEditWidget extends AbstractTreeSelectorWidget
{
	public TreeSelectorEditWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
	{
		super(widgetXml, xmlEditor, dialogPart, model);

		// A valuesource is required
		Check.notNull(valuesource, "Required attribute 'valuesource' is missing");
	}


	@Override
	protected void flushChangesIntoModel(TreeSelectorDialog dialog)
	{
		// A null selected result means the dialog delivered nothing, so the model stays as it is;
		// the partly selected result is only read after this check.
		String[] selectedPathIds = dialog.getResultSelected();
		String[] partlySelectedPathIds = dialog.getResultPartlySelected();
		if (selectedPathIds == null)
		{
			// As we do not update the model if "selectedPathIds == null",
			// assume nothing has changed and we are done...
			return;
		}

		// The slot context is set for the whole update and restored in finally, even if flushing
		// throws.
		WidgetModel.SlotContext slotContext = model.setSlotContext();
		try
		{
			flushChangesIntoModelInternal(selectedPathIds, partlySelectedPathIds);
			xmlEditor.addDirtyWidget(this);
		}
		finally
		{
			model.restoreSlotContext(slotContext);
		}
	}


	/**
	 * Updates the widget's model binding ("sourceXml" including "sourceValue") to the selected/changed values.
	 * <ul>
	 * <li>If a selected value is not yet "in" "sourceXml", add it (set "new" state).</li>
	 * <li>If a selected value already exists marked as "deleted", undelete it (set "modified" or "new" state).</li>
	 * <li>If a already existing value is no longer selected, mark it as "deleted" (set "modified" or "deleted" state).</li>
	 * </ul>
	 * @param selectedPathIds
	 * @param partlySelectedPathIds
	 */
	private void flushChangesIntoModelInternal(String[] selectedPathIds, String[] partlySelectedPathIds)
	{
		// The data rows we add (for missing value rows) are named after the last part of the source key (after the last "."):
		String sourceKey = model.getSourceKey();
		// For a source key "a.b.row" the new rows are named "row"; a key without a dot gives
		// lastIndexOf -1, so the whole key is used.
		String sourceName = sourceKey.substring(sourceKey.lastIndexOf('.') + 1);

		AXml[] sourceXmls = getSourceXmls();

		// Ensure each selected value is represented by a row (that might be marked as deleted)...
		for (String selectedPathId : selectedPathIds)
		{
			// Each source XML is checked on its own, so a path id missing in only some of them
			// gets a new row just there.
			for (AXml sourceXml : sourceXmls)
			{
				boolean yetExists = false;
				// Deleted rows are included so that a reselected value is undeleted rather than
				// added as a second row.
				for (AXml elementXml : new SelectionIterator(sourceXml, true))	// find any element even those marked as "deleted" because we can undelete them ....
				{
					if (selectedPathId.equals(elementXml.get(valuesource)))
					{
						DXml.Flags flags = DXml.getFlags(elementXml);
						if (!flags.isDeleted)
						{
							yetExists = true;
						}
						else
						{
							// A deleted row that cannot be cast to DXml is left deleted and does
							// not count as existing, so a new row is appended next to it.
							DXml changeableElement = DXml.cast(elementXml);
							if (changeableElement != null)
							{
								// The selected value already exists but is marked as "deleted" -> undelete it...
								undeleteNode(elementXml);
								yetExists = true;
							}
							// else -> non changeable data is left untouched
						}

						if (yetExists)
						{
							break;
						}
					}
				}
				if (!yetExists)
				{
					// The selected value does not already exist -> add it as a new row...
					AXml newRow = AXml.createElement(sourceName);
					// Init items are applied before the row is appended and before the path id is
					// set, so the selected id is not overwritten by them.
					xmlEditor.applyInitItems(newRow, widgetXml);
					sourceXml.appendChild(newRow);
					newRow.put(valuesource, selectedPathId);

					applyUpdateCommand();
				}
			}
		}

		// Ensure (mark as deleted) we have no other sel values than selectedPathIds/partlySelectedPathIds...
		List<String> allSelectedPathIds = new ArrayList<String>(selectedPathIds.length * partlySelectedPathIds.length);	// Probably we should analyze the performance in case of many paths (eg. > 1000).
		// Partly selected ids count as selected here, so rows present in only some source XMLs are
		// kept instead of being marked deleted.
		allSelectedPathIds.addAll(Arrays.asList(selectedPathIds));
		allSelectedPathIds.addAll(Arrays.asList(partlySelectedPathIds));
		for (AXml sourceXml : sourceXmls)
		{
			// Only rows not already deleted are visited, so remove() never deletes a row twice.
			for (Iterator<AXml> iter = new SelectionIterator(sourceXml, false); iter.hasNext();)
			{
				AXml elementXml = iter.next();
				if (!allSelectedPathIds.contains(elementXml.get(valuesource)))
				{
					// This marks the row deleted through DXml when possible; otherwise the node is
					// removed from the tree.
					iter.remove();
				}
				applyUpdateCommand();
			}
		}
	}


	private void undeleteNode(AXml xml)
	{
		DXml dxml = DXml.cast(xml);
		if (dxml != null)
		{
			dxml.undelete();
		}
	}


	/**
	 * Retrieves the current selection (read from the widget's model binding ("sourceXml" including "sourceValue")) and updates "newStateValue" if given.
	 * <p>Retrieving the "common" and "partly" selection depends on the number of source XMLs:
	 * If there is only one, we process it in the same way like AbstractTreeSelectorWidget.
	 * If there are several, we retrieve the "common"/"partly" selection...</p>
	 */
	@Override
	protected CurrentSelection getCurrentSelection(Value newStateValue)
	{
		// The returned arrays are never null: an empty source yields two empty arrays.
		CurrentSelection result = new CurrentSelection();
		AXml[] sourceXmls = getSourceXmls();
		ArrayList<String> commonSelected = new ArrayList<String>();

		// The state starts valid and is only set invalid by a failing validation below.
		if (newStateValue != null)
		{
			newStateValue.setValid(true);
		}

		if (sourceXmls == null || sourceXmls.length == 0)
		{
			result.commonSelectedPathIds = new String[0];
			result.partlySelectedPathIds = new String[0];
		}
		else if (sourceXmls.length == 1)
		{
			// Only one source XML: we process it in the same way like AbstractTreeSelectorWidget...
			getCurrentSelection(0, commonSelected, newStateValue);
			result.commonSelectedPathIds = new String[commonSelected.size()];
			commonSelected.toArray(result.commonSelectedPathIds);
			result.partlySelectedPathIds = new String[0];

			// Validation runs for the single-source case only; with several sources no validation
			// is done here.
			if (newStateValue != null && !model.isReadonly())
			{
				Iterable<? extends AXml> validateNodes = widgetXml.findAll("xe:validate");
				String sourceKey = model.getSourceKey();

				// Each selected path is validated separately and the first failure marks the whole
				// state invalid; with no selection an empty value is validated once, so
				// required-style rules still apply.
				if (commonSelected.isEmpty() == false)
				{
					for (String selectedPath : commonSelected)
					{
						Value singleValue = new Value(selectedPath);
						boolean valid = xmlEditor.validate(this, validateNodes, sourceKey, singleValue);
						if (valid == false)
						{
							newStateValue.setValid(false);
							break;
						}
					}
				}
				else
				{
					boolean valid = xmlEditor.validate(this, validateNodes, sourceKey, new Value());
					if (valid == false)
					{
						newStateValue.setValid(false);
					}
				}
			}
		}
		else
		{
			// Several source XMLs: we retrieve the "common"/"partly" selection...
			Map<String, Integer> pathIdCountMap = new HashMap<String, Integer>();
			// A set is used so a path id listed twice in one source XML is counted once for that
			// source.
			Set<String> pathIdSet = new ListSet();		// If "sourceXmls.length" is small, this should not have a performance problem...
			// A path id whose count equals the number of source XMLs is selected in all of them
			// and becomes "common"; a lower count makes it "partly". Example: with 3 sources, ids
			// counted 3 and 2 go to common and partly.
			int contentCount = sourceXmls.length;
			for (int i = 0; i < contentCount; i++)
			{
				getCurrentSelection(i, pathIdSet, newStateValue);
				for (String pathId : pathIdSet)
				{
					Integer count = pathIdCountMap.get(pathId);
					count = count == null ? new Integer(1) : new Integer(count.intValue() + 1);
					pathIdCountMap.put(pathId, count);
				}
				pathIdSet.clear();
				pathIdSet.clear();
			}

			ArrayList<String> partlySelected = new ArrayList<String>();
			for (Map.Entry<String, Integer> entry : pathIdCountMap.entrySet())
			{
				Integer count = entry.getValue();
				if (count.intValue() == contentCount)
				{
					commonSelected.add(entry.getKey());
				}
				else
				{
					partlySelected.add(entry.getKey());
				}
			}

			// When everything is common, the common list is rebuilt from the first source XML so
			// its row order is kept instead of the hash map order.
			if (commonSelected.isEmpty() == false && partlySelected.isEmpty() == true)
			{
				commonSelected.clear();
				getCurrentSelection(0, commonSelected, null);
			}
			result.commonSelectedPathIds = new String[commonSelected.size()];
			commonSelected.toArray(result.commonSelectedPathIds);
			result.partlySelectedPathIds = new String[partlySelected.size()];
			partlySelected.toArray(result.partlySelectedPathIds);
		}

		return result;
	}


	/**
	 * Adds all current selections found in "sourceXmls[contentIndex]" into "result".
	 * @param contentIndex
	 * @param result
	 * @param newStateValue
	 */
	private void getCurrentSelection(int contentIndex, Collection<String> result, Value newStateValue)
	{
		boolean isModified = false;
		AXml sourceXml = getSourceXmls()[contentIndex];
		for (AXml elementXml : new SelectionIterator(sourceXml, true))	// find any element even those marked as "deleted" because we need the "modified" state!
		{
			DXml.Flags flags = DXml.getFlags(elementXml);
			// Deleted rows still mark the state modified, so removing a value shows as a change.
			isModified = isModified | flags.isModified | flags.isDeleted | flags.isNew;
			if (flags.isDeleted == false)
			{
				String optionValue = elementXml.get(valuesource);
				// Rows without a "valuesource" attribute are skipped.
				if (optionValue != null)
				{
					result.add(optionValue);
				}
			}
		}
		if (newStateValue != null && isModified)
		{
			newStateValue.setModified(true);
		}
	}


	/**
	 * Applies a single data row to all row filters.
	 * @return true if row not filtered out (if all filters delivered true), false else
	 */
	private boolean applyRowFilters(AXml rowXml)
	{
		if (rowFilters == null)
		{
			return true;
		}
		return rowFilters.applyFilters(rowXml);
	}


	/**
	 * Iterates over all selected option rows found in "sourceXml" under the model's source key.
	 * "remove" marks the current row as deleted. It can optionally include nodes that are marked as "deleted".
	 * <p>Data rows that are filtered out by the "filters" are ignored...</p>
	 */
	private final class SelectionIterator implements Iterator<AXml>, Iterable<AXml>
	{
		/**
		 * The next matching element is looked up ahead, so hasNext() only reports whether one was
		 * found.
		 */
		private AXml nextElement;
		private AXml currentElement;
		private boolean includeDeleted;

		SelectionIterator(AXml sourceXml, boolean includeDeleted)
		{
			this.includeDeleted = includeDeleted;
			// Iteration walks the siblings found under the source key, skipping rows rejected by
			// the deleted flag or the row filters.
			nextElement = filter(sourceXml.find(model.getSourceKey()));
		}


		private AXml filter(AXml node)
		{
			while (node != null)
			{
				if (includeDeleted || DXml.getFlags(node).isDeleted == false)
				{
					if (applyRowFilters(node))
					{
						return node;
					}
				}
				node = node.findNext();
			}
			return null;
		}


		@Override
		public boolean hasNext()
		{
			return nextElement != null;
		}


		@Override
		public AXml next()
		{
			if (nextElement == null)
			{
				throw new NoSuchElementException();
			}

			// The successor is found before the current row is returned, so marking the current
			// row deleted does not disturb iteration.
			currentElement = nextElement;
			nextElement = filter(nextElement.findNext());
			return currentElement;
		}


		/**
		 * Marks the current element as deleted.
		 */
		@Override
		public void remove()
		{
			if (currentElement == null)
			{
				throw new IllegalStateException("no element to be removed");
			}

			DXml dxml = DXml.cast(currentElement);
			if (dxml != null)
			{
				dxml.delete();
			}
			else
			{
				currentElement.remove();
			}

			// Clearing the current element makes a second remove() without next() throw.
			currentElement = null;
		}


		@Override
		public Iterator<AXml> iterator()
		{
			// It returns itself, so each instance can be iterated only once.
			return this;
		}
	}


	/**
	 * Renders the current state to the widget.
	 */
	@Override
	public void renderStateOfWidgetAndLabel()
	{
		renderStateOfWidgetAndLabel(stateValue);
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
