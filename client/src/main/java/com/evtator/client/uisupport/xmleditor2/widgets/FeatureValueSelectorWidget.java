/*
 * Shows, as a read-only comma-separated list, the values of one enumeration feature assigned to
 * the rows under one or more source XML nodes, and lets the user change them through
 * FeatureValueSelectorDialog when the field is clicked. The constructor resolves the feature from
 * the cached tables and rejects a missing or non-enumeration feature. Both updateContent and the
 * mouse listener call getCurrentSelection, which walks each source node with SelectionIterator and
 * counts, per value key, how many sources assign, delete or newly add it. After the dialog closes,
 * flushChangesIntoModel replays the result into every source node by deleting, undeleting or
 * appending rows, inside a slot context. stateValue carries only the modified flag used to render
 * the widget.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.dialogs.FeatureValueSelectorDialog;
import com.evtator.client.uisupport.xmleditor2.FilterSet;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.model.corpus.impl.Feature;
import com.evtator.model.corpus.impl.FeatureValue;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
Allows setting values into a feature. See FeatureValueSelectorDialog for capabilities of the dialog.

Widget XML:
<pre>
	&lt;featurevalueselector feature="keyword_secondary" rows="3"&gt;
		&lt;xe:row-filters&gt;
			&lt;xe:filter foreach=".." path=".." pattern=".."/&gt;
		&lt;/xe:row-filters&gt;
	&lt;/featurevalueselector&gt;
</pre>

The row-filters element accepts filters in the same syntax as filter sets.

 */
public class FeatureValueSelectorWidget extends XMLWidget implements FocusListener {
	/**
	 * Font of a plain JTextField, returned by getDefaultFont.
	 */
	private static final Font DEFAULT_FONT = new JTextField().getFont();
	/**
	 * After this many displayed names the text ends with "...".
	 */
	private static final int MAX_DISPLAY_ITEMS = 100;
	private final Collator collator;
	private CachedTables cachedTables;
	private Feature feature;
	/**
	 * Path from a source node to its row elements; its last dot-separated segment also names rows
	 * created in flushChangesIntoModelInternal2.
	 */
	private String sourceKey;
	/**
	 * featureSourceKey and valueSourceKey name the row fields holding the feature key and the
	 * value key.
	 */
	private String featureSourceKey;
	private String valueSourceKey;
	private JTextComponent textComponent;
	private TextComponentMouseListener mouseListener;
	private EScrollPane scrollPane;
	private ApplicationSession appSession = AbstractUIApplication.getInstance().getApplicationSession();
	/**
	 * Only its modified flag is ever updated, in updateContent.
	 */
	private Value stateValue = new Value();
	/**
	 * 1 gives a single-line text field; any other value gives a wrapping text area of that many
	 * rows in a scroll pane.
	 */
	private int rows;
	/**
	 * Restricts which rows SelectionIterator yields; when it is null every row passes.
	 */
	private FilterSet rowFilters;
	public FeatureValueSelectorWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
		super("feature-value-selector", widgetXml, xmlEditor, dialogPart, model, false);
		collator = Collator.getInstance(xmlEditor.getLocale());
		String featureKey = widgetXml.getEx("@feature");
		sourceKey = widgetXml.getEx("@source");
		featureSourceKey = widgetXml.getEx("@feature-source");
		valueSourceKey = widgetXml.getEx("@value-source");
		cachedTables = appSession.getCachedTablesEx();
		// Looked up once here; mouseClicked fetches it from the cache again before each dialog.
		feature = cachedTables.getEntry(Feature.newPk(featureKey));
		if (feature == null) {
			throw new XMLEditorException("feature with key \"" + featureKey + "\" does not exist");
		}
		if (feature.getValueType() != FeatureBase.FeatureValueType.ENUMERATION) {
			throw new XMLEditorException("feature with key \"" + featureKey + "\" is not an enumeration");
		}
		// Defaults to 5 rows when the attribute is absent.
		rows = widgetXml.getInt("@rows", 5);
		rowFilters = WidgetModel.getFilterSet(xmlEditor, widgetXml, "xe:row-filters", "xe:filter", true);
	}

	@Override
	protected void createComponents() {
		if (xmlEditor.isHeadless()) {
			return;
		}
		if (rows != 1) {
			textComponent = new JTextArea(rows, 20);
			((JTextArea)textComponent).setLineWrap(true);
			((JTextArea)textComponent).setWrapStyleWord(true);
		}
		else {
			textComponent = new JTextField();
		}
		if (rows != 1) {
			scrollPane = new EScrollPane(textComponent);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setAlignmentX(0.0f);
			scrollPane.setAlignmentY(0.5f);
			// The scroll pane is the layout component, while the text area stays the widget
			// component.
			component = scrollPane;
			widgetComponent = textComponent;
		}
		else {
			component = textComponent;
		}
		applyStyles(component);
		// Colours are read after the styles have been applied, so they reflect any styling.
		backgroundColor = textComponent.getBackground();
		foregroundColor = textComponent.getForeground();
		// The text cannot be typed into; changes happen only through the dialog opened by
		// mouseClicked.
		textComponent.setEditable(false);
		mouseListener = new TextComponentMouseListener();
		textComponent.addMouseListener(mouseListener);
	}

	@Override
	protected void updateContent(boolean force) {
		if (xmlEditor.isHeadless()) {
			return;
		}
		Value newStateValue = new Value();
		StringBuilder sb = new StringBuilder();
		CurrentSelection selection = getCurrentSelection(newStateValue);
		stateValue.setModified(newStateValue.isModified());				// keep current value by only setting modify flag accordingly (value is irrelevant)
		// Names are ordered with the editor locale's collator, and nameless values sort last.
		selection.sort(collator);
		int count = 0;
		boolean first = true;
		for (AssignedFeatureValue assignedValue : selection.assigned) {
			// Values whose every counted assignment is deleted are left out of the text.
			if (assignedValue.assignedCounter == assignedValue.deletedCounter) {
				continue;
			}
			if (++count > MAX_DISPLAY_ITEMS) {
				sb.append("...");
				break;
			}
			if (!first) {
				sb.append(", ");
			}
			// A value is wrapped in parentheses when it is not assigned in every source or is
			// deleted in some, e.g. with 3 sources: assigned 2 gives "(red)", assigned 3 with 1
			// deleted gives "(red)", assigned 3 with 0 deleted gives "red".
			boolean partlySelected = (assignedValue.assignedCounter < selection.sourceCount || assignedValue.deletedCounter > 0);
			String name = assignedValue.featureValue.getName();
			if (partlySelected) {
				sb.append('(').append(name).append(')');
			}
			else {
				sb.append(name);
			}
			first = false;
		}
		textComponent.setText(sb.toString());
	}

	/** This helper class counts the assignments of the feature value and the values (i.e. selected records / matches the filter) where it is deleted or new. */
	private static final class AssignedFeatureValue {
		public final FeatureValue featureValue;
		public int newCounter;
		public int deletedCounter;
		public int assignedCounter;
		AssignedFeatureValue(FeatureValue featureValue) {
			this.featureValue = featureValue;
		}
		@Override
		public String toString() {
			return featureValue.toString();
		}
	}

	/**
	 * sort must be called before compare is used, since it supplies the collator that compare
	 * needs.
	 */
	private static final class CurrentSelection implements Comparator<AssignedFeatureValue>{
		private Collator collator;
		public final List<AssignedFeatureValue> assigned;
		public final int sourceCount;
		CurrentSelection() {
			// Empty selection with sourceCount 0, used when there are no source nodes; sorting it
			// does nothing.
			assigned = Collections.emptyList();
			sourceCount = 0;
		}
		CurrentSelection(int sourceCount, Map<String, AssignedFeatureValue> assigned) {
			this.assigned = new ArrayList<AssignedFeatureValue>(assigned.size());
			this.assigned.addAll(assigned.values());
			this.sourceCount = sourceCount;
		}
		public void sort(Collator collator) {
			this.collator = collator;
			Collections.sort(assigned, this);
		}
		@Override
		public int compare(AssignedFeatureValue o1, AssignedFeatureValue o2) {
			String name1 = o1.featureValue.getName();
			String name2 = o2.featureValue.getName();
			if (name1 == null) {
				return (name2 == null) ? 0 : +1;
			}
			if (name2 == null) {
				return -1;
			}
			return collator.compare(name1, name2);
		}
	}

	/**
	 * sourceCount of the result equals the number of source nodes, which is what updateContent and
	 * getState compare the counters against.
	 */
	private CurrentSelection getCurrentSelection(Value newStateValue) {
		AXml[] sourceXmls = getSourceXmls();
		if (sourceXmls == null || sourceXmls.length == 0) {
			return new CurrentSelection();
		}
		Map<String, AssignedFeatureValue> assignedValues = new HashMap<String, AssignedFeatureValue>();
		for (int i = 0, contentCount = sourceXmls.length; i < contentCount; i++) {
			getCurrentSelection(i, assignedValues, newStateValue);
		}
		return new CurrentSelection(sourceXmls.length, assignedValues);
	}
	/**
	 * Reused by every call and cleared per source, so several rows with the same value key in one
	 * source count only once.
	 */
	private final Set<String> tempValueKeySet = new HashSet<String>();
	@SuppressWarnings("boxing")
	private void getCurrentSelection(int contentIndex, Map<String, AssignedFeatureValue> result, Value newStateValue) {
		boolean isModified = false;
		String featureKey = feature.getKey();
		tempValueKeySet.clear();
		// Deleted rows are included so that they feed deletedCounter.
		for (AXml elementXml : new SelectionIterator(getSourceXmls()[contentIndex], true)) {
			DXml.Flags flags = DXml.getFlags(elementXml);
			// Any matching row flagged as modified, deleted or new marks the state as modified,
			// even when its value key is missing or unknown.
			isModified |= flags.isModified | flags.isDeleted | flags.isNew;
			String valueKey = elementXml.get(valueSourceKey);
			if (valueKey == null) {
				logger.warning("valueKey '" + valueSourceKey + "' not set for record " + elementXml.cloneMutableFlat());
			}
			else if (tempValueKeySet.add(valueKey)) {
				FeatureValue featureValue = cachedTables.getEntry(FeatureValue.newPk(featureKey, valueKey));
				if (featureValue != null) {
					AssignedFeatureValue value = result.get(valueKey);
					if (value == null) {
						value = new AssignedFeatureValue(featureValue);
						result.put(valueKey, value);
					}
					value.assignedCounter += 1;
					if (flags.isDeleted) {
						value.deletedCounter += 1;
					}
					if (flags.isNew) {
						value.newCounter += 1;
					}
				}
				else {
					logger.warning("feature value " + featureKey + "/" + valueKey + " not found for record:\n" + elementXml.cloneMutableFlat());
				}
			}
		}
		// The mouse listener passes null because it only needs the counters.
		if (newStateValue != null && isModified) {
			newStateValue.setModified(true);
		}
	}

	private void flushChangesIntoModel(List<FeatureValueSelectorDialog.SelectedFeatureValue> result) {
		if (xmlEditor.isHeadless()) {
			return;
		}
		// A null result means the dialog was cancelled, and the model stays untouched.
		if (result == null) {
			return;					// due to cancel
		}
		WidgetModel.SlotContext slotContext = model.setSlotContext();
		try {
			flushChangesIntoModelInternal(result);
			// The widget is marked dirty only when every change was applied without an exception;
			// the slot context is restored either way.
			xmlEditor.addDirtyWidget(this);
		}
		finally {
			model.restoreSlotContext(slotContext);
		}
	}

	private void flushChangesIntoModelInternal(List<FeatureValueSelectorDialog.SelectedFeatureValue> result) {
		for (int i = 0, contentCount = getSourceXmls().length; i < contentCount; i++) {
			flushChangesIntoModelInternal2(result, i);
		}
	}

	private void flushChangesIntoModelInternal2(List<FeatureValueSelectorDialog.SelectedFeatureValue> result, int contentIndex) {
		// For example, "a.b.row" gives "row"; a key without a dot gives the whole key, because
		// lastIndexOf returns -1.
		String sourceName = sourceKey.substring(sourceKey.lastIndexOf('.') + 1);
		AXml sourceXml = getSourceXmls()[contentIndex];
		for (FeatureValueSelectorDialog.SelectedFeatureValue resultValue : result) {
			if (resultValue.assignedState != FeatureValueSelectorDialog.State.ALL) {
				continue;				// "Some" -> keep current state, "None" -> not selected (either not assigned or deleted)
			}
			// A row is appended only for a value the dialog shows as assigned everywhere and
			// deleted nowhere, and only if the source has no matching row yet.
			boolean isNewValue = (resultValue.deletedState == FeatureValueSelectorDialog.State.NONE);
			Iterator<AXml> iter = new SelectionIterator(sourceXml, true);
			while (iter.hasNext()) {
				AXml elementXml = iter.next();
				String valueKey = elementXml.get(valueSourceKey);
				if (!resultValue.featureValue.getValueKey().equals(valueKey)) {
					continue;
				}
				isNewValue = false;
				// Only the first matching row is handled (note the break): it is deleted when the
				// dialog marks the value deleted everywhere, otherwise it is undeleted if it
				// carries the deleted flag.
				if (resultValue.deletedState == FeatureValueSelectorDialog.State.ALL) {
					iter.remove();
				}
				else if (DXml.getFlags(elementXml).isDeleted) {
					undeleteNode(elementXml);
				}
				break;
			}
			if (isNewValue) {
				AXml newRow = AXml.createElement(sourceName);
				newRow.put(featureSourceKey, resultValue.featureValue.getFeature());
				newRow.put(valueSourceKey, resultValue.featureValue.getValueKey());
				// Init items are applied before the row is attached to the source.
				xmlEditor.applyInitItems(newRow, widgetXml);
				sourceXml.appendChild(newRow);
			}
		}
	}
	private void undeleteNode(AXml xml) {
		// DXml nodes are undeleted through the node itself; other nodes only have their deleted
		// flag cleared.
		DXml dxml = DXml.cast(xml);
		if (dxml != null) {
			dxml.undelete();
		}
		else {
			DXml.setDeleted(xml, false);
		}
	}
	/**
	 * A single-use Iterable that returns itself, so each loop needs a new instance. It looks one
	 * matching row ahead: starting at the first node found by sourceKey, it walks siblings with
	 * findNext and yields rows of this feature that pass the row filters and, unless
	 * includeDeleted is set, are not deleted.
	 */
	private final class SelectionIterator implements Iterator<AXml>, Iterable<AXml> {
		private final String featureKey;
		private AXml nextElement;
		private AXml currentElement;
		private boolean includeDeleted;
		SelectionIterator(AXml sourceXml, boolean includeDeleted) {
			featureKey = feature.getKey();
			this.includeDeleted = includeDeleted;
			nextElement = filter(sourceXml.find(sourceKey));
		}
		private AXml filter(AXml node) {
			for (; node != null; node = node.findNext()) {
				if (featureKey.equals(node.get(featureSourceKey))
				&& (includeDeleted || !DXml.getFlags(node).isDeleted)
				&&	applyRowFilters(node)) {
					return node;
				}
			}
			return null;
		}
		@Override
		public boolean hasNext() {
			return (nextElement != null);
		}
		@Override
		public AXml next() {
			if (nextElement == null) {
				throw new NoSuchElementException();
			}
			currentElement = nextElement;
			// The next match is found before the current row is returned, so removing the current
			// row does not break the walk.
			nextElement = filter(nextElement.findNext());
			return currentElement;
		}
		@Override
		public void remove() {
			if (currentElement == null) {
				throw new IllegalStateException("no element to be removed");
			}
			// DXml rows are only marked deleted and stay in the tree; other rows are detached.
			DXml dxml = DXml.cast(currentElement);
			if (dxml != null) {
				dxml.delete();
			}
			else {
				currentElement.remove();
			}
			// Cleared so that a second remove without next throws.
			currentElement = null;
		}
		@Override
		public Iterator<AXml> iterator() {
			return this;
		}
	}
	/** Checks whether the given XML fragment matches the row filters.
	@param rowXml XML to check
	@return true: apply filters successful */
	private boolean applyRowFilters(AXml rowXml) {
		if (rowFilters == null) {
			return true;
		}
		return rowFilters.applyFilters(rowXml);
	}

	@Override
	public void destroy(boolean removeFromTree) {
		if (textComponent != null) {
			// Detaches the listener added in createComponents; without components the superclass
			// alone handles destruction.
			textComponent.removeMouseListener(mouseListener);
		}
		super.destroy(removeFromTree);
	}

	private final class TextComponentMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			AXml[] sourceXmls = getSourceXmls();
			// With no source nodes the dialog is not opened.
			if (sourceXmls == null || sourceXmls.length == 0) {
				return;
			}
			WidgetModel.SlotContext context = model.setSlotContext();
			try {
				Window owner = SwingUtilities.getWindowAncestor(textComponent);
				String title = widgetXml.getAttr("title", null);
				CurrentSelection selection = getCurrentSelection(null);
				List<FeatureValueSelectorDialog.SelectedFeatureValue> selectedValues = new ArrayList<FeatureValueSelectorDialog.SelectedFeatureValue>(selection.assigned.size());
				for (AssignedFeatureValue v : selection.assigned) {
					FeatureValueSelectorDialog.SelectedFeatureValue selectedValue = new FeatureValueSelectorDialog.SelectedFeatureValue(v.featureValue);
					// Values deleted wherever assigned are shown as assigned and deleted
					// everywhere, e.g. with 4 sources, assigned 2 and deleted 2 gives ALL/ALL
					// rather than SOME/SOME; otherwise each counter maps through getState.
					if (v.assignedCounter == v.deletedCounter && v.deletedCounter > 0) {
						// Every assignment is deleted: mark the value as assigned and deleted everywhere
						selectedValue.assignedState = FeatureValueSelectorDialog.State.ALL;
						selectedValue.deletedState = FeatureValueSelectorDialog.State.ALL;
					}
					else {
						selectedValue.assignedState = getState(v.assignedCounter, selection.sourceCount);
						selectedValue.deletedState = getState(v.deletedCounter, selection.sourceCount);
					}
					selectedValue.newState = getState(v.newCounter, selection.sourceCount);
					selectedValues.add(selectedValue);
				}
				// The feature is fetched from the cache again so the dialog gets the current
				// cached entry.
				feature = cachedTables.getEntry(Feature.newPk(feature.getKey()));
				String selectedValuesTableKey = widgetXml.getAttr("selected-values-table");
				String searchResultTableKey = widgetXml.getAttr("search-result-table");
				FeatureValueSelectorDialog dialog = FeatureValueSelectorDialog.create(owner, title, feature, selectedValues, selectedValuesTableKey, searchResultTableKey);
				dialog.putSlot("content", xmlEditor.getSlot("content"));
				dialog.showWindow();
				// getResult may be null on cancel, which flushChangesIntoModel ignores.
				selectedValues = dialog.getResult();
				flushChangesIntoModel(selectedValues);
			}
			finally {
				model.restoreSlotContext(context);
			}
		}
		/**
		 * 0 gives NONE, a count equal to sourceCount gives ALL, anything between gives SOME, e.g.
		 * 2 of 4 gives SOME.
		 */
		private FeatureValueSelectorDialog.State getState(int count, int sourceCount) {
			if (count == 0) {
				return FeatureValueSelectorDialog.State.NONE;
			}
			if (count == sourceCount) {
				return FeatureValueSelectorDialog.State.ALL;
			}
			return FeatureValueSelectorDialog.State.SOME;
		}
	}

	@Override
	public Font getDefaultFont() {
		return DEFAULT_FONT;
	}
	@Override
	public void focusGained(FocusEvent e) {
		// Focus events after destruction are ignored.
		if (!isDestroyed()) {
			changeFocus(this, e);
		}
	}
	@Override
	public void focusLost(FocusEvent e) {
		// do nothing
	}
	@Override
	public void renderStateOfWidgetAndLabel() {
		// Renders with stateValue, whose modified flag updateContent keeps current.
		renderStateOfWidgetAndLabel(stateValue);
	}
}
