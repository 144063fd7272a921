/*
 * Swing combo-box model holding Option entries built from XML rows, with optional sorting, row
 * filtering, duplicate suppression, a leading null entry and deferred loading. updateContentIntern
 * turns rows into options; updateContent runs it directly and updateContentAsync runs it on a
 * background thread. The updateIsRunning flag lets only one load run at a time, and a pending
 * placeholder is shown meanwhile. Before the full load, getOptionForValue can fetch single rows
 * from an XmlDataGenerator, and these are remembered so the full load does not add them twice. The
 * options list is locked on itself, and list events are delivered on the event dispatch thread.
 */
package com.evtator.client.uisupport.xmleditor2;

import com.evtator.client.support.misc.Option;
import com.evtator.client.support.util.AsyncCommand;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XmlDataGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractListModel;
import javax.swing.JComboBox;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;

/** Implements the XML-options with default MutableComboBoxModel method set<br>
 * plus lazy loading support
 * 
 */
public final class Options extends AbstractListModel<Option> implements MutableComboBoxModel<Option> {
	private final XMLWidget widget;
	private final Iterable<AXml> optionsIterable;
	private final String valueKey;
	private final String labelKey;
	private final Object optionLabelExpression;
	private final boolean addNullEntry;
	private final String nullLabel;
	private boolean filterDuplicates;
	private List<Option> options = new ArrayList<Option>();
	/**
	 * Options fetched one at a time by getOptionForValue before the full load; the full load
	 * starts from them and skips rows equal to them.
	 */
	private Set<Option> lazyCreatedOptions = new HashSet<Option>();
	private Option.OptionSorter sorter = null;
	/**
	 * False means the list still has to be sorted with sorter; updateContent returns early only
	 * when this is true and the options are created.
	 */
	private boolean isSorted = true;
	private FunctionalJava.F<AXml, Boolean> filter = null;
	private boolean hasOptionsCreated = false; // are options already created?
	private boolean lazyLoading = false;
	private Object selectedItem = null;
	/**
	 * Placeholder shown during asynchronous loading; it cannot become the selection and is removed
	 * on the event thread once loading ends.
	 */
	private Option PENDING_OPTION = null;
	/**
	 * Set while a load runs, so a second updateContent or updateContentAsync call returns at once
	 * instead of loading again.
	 */
	private AtomicBoolean updateIsRunning = new AtomicBoolean();
	/**
	 * Checked for each row during loading, so a load on another thread stops after destroy.
	 */
	private boolean isDestroyed = false;

	public Options(XMLWidget widget) {
		this(widget, null, null, null, null, false, null, false);
	}

	/**
	 * Copies configuration and state; the options list is a new list holding the same Option
	 * objects. Lazily created options, the pending placeholder, the running flag and the destroyed
	 * flag start fresh.
	 */
	public Options(Options options) {
		this.widget						= options.widget;
		this.optionsIterable			= options.optionsIterable;
		this.valueKey					= options.valueKey;
		this.labelKey					= options.labelKey;
		this.optionLabelExpression		= options.optionLabelExpression;
		this.addNullEntry				= options.addNullEntry;
		this.nullLabel					= options.nullLabel;
		this.filterDuplicates			= options.filterDuplicates;
		this.options					= new ArrayList<Option>(options.options);
		this.sorter						= options.sorter;
		this.isSorted					= options.isSorted;
		this.filter						= options.filter;
		this.hasOptionsCreated			= options.hasOptionsCreated;
		this.lazyLoading				= options.lazyLoading;
		this.selectedItem				= options.selectedItem;
	}

	/**
	 * @param widget
	 * @param optionsIterable an iterable that iterates over the options-nodes of an options-Value
	 */
	Options(XMLWidget widget, Iterable<AXml> optionsIterable, String valueKey, String labelKey, Object optionLabelExpression, boolean addNullEntry, String nullLabel, boolean filterDuplicates) {
		if (widget == null) {
			throw new NullPointerException("Options: No widget given");
		}
		this.widget = widget;
		this.optionsIterable = optionsIterable;
		this.valueKey = valueKey;
		this.labelKey = labelKey;
		this.optionLabelExpression = optionLabelExpression;
		this.addNullEntry = addNullEntry;
		this.nullLabel = nullLabel == null ? "" : nullLabel;
		this.filterDuplicates = filterDuplicates;
	
		// The null entry is added first and, as the first non-null item, also becomes the selected
		// item.
		if (addNullEntry) {
			addElement(new Option(null, this.nullLabel, null));
		}
	}

	public Options setSorter(Option.OptionSorter sorter) {
		this.sorter = sorter;
		// Setting a sorter marks the list unsorted so the next update sorts it; removing the
		// sorter counts as sorted.
		this.isSorted = (sorter == null);
		return this;
	}
	
	public Options filter(FunctionalJava.F<AXml, Boolean> filter) {
		this.filter = filter;
		return this;
	}
	
	public Options setLazyLoading(boolean lazyLoading) {
		//XXX if loading is done in background -> bahavior if more then one thread calls updateContent ???
		this.lazyLoading = lazyLoading;
		// Switching lazy loading off loads all options at once on the calling thread.
		if (!lazyLoading) {
			updateContent();
		}
		return this;
	}

	public boolean isLazyLoading() {
		return lazyLoading;
	}

	public Option createOption(AXml optionXml, String valueKey, String labelKey) {
		Object value = optionXml.getObject(valueKey);
		String label = optionXml.get(labelKey);
		// Rows with a cs:command child become CommandOptions, whose equality depends on the label
		// only.
		if (optionXml.find("cs:command") == null) {
			 return new Option(value, label, optionXml);
		} 
		return new CommandOption(value, label, optionXml);
	}

	private Option createOption(AXml optionXml, String valueKey, String labelKey, Object optionLabelExpression, XMLEditor xmlEditor) {
		Option option = createOption(optionXml, valueKey, labelKey);
		if (optionLabelExpression != null) {
			// The previous default slot is restored after evaluation, so the editor's slot is left
			// as it was.
			AXml[] prevDefaultSlot = xmlEditor.putSlot("", new AXml[] { optionXml });
			String popupLabel = XMLEditor.evalString(optionLabelExpression, "");
			xmlEditor.putSlot("", prevDefaultSlot);
			option.setPopupLabel(popupLabel);
		}
		return option;
	}
	
	/**
	 * Marks the model destroyed first so a running load stops. It then clears the selection and
	 * the entries and reports removal of the old range 0 to size-1 (0 to 0 when the list was
	 * empty).
	 */
	void destroy() {
		isDestroyed = true;
		setSelectedItem(null);
		int index0 = 0;
		int index1 = 0;
		synchronized (options) {
			index1 = Math.max(0, options.size() - 1);
			options.clear();
		}
		lazyCreatedOptions.clear();
		fireIntervalRemoved(this, index0, index1);
	}

	/**
	 * @param v
	 * @return null, an existing or a new option for value
	 */
	public Option getOptionForValue(Value v) {
		// Without lazy loading the full list is built before searching; with it, only entries
		// already loaded and single-row lookups are used.
		if (!lazyLoading) {
			updateContent();
		}
		Object value = v.toObject();
		synchronized (options) {
			for (Option option : options) {
				if (WidgetModel.isEqual(value, option.value)) {
					return option;
				}
			}
			// Before the full load, a generator can return the one row whose valueKey matches.
			// That option is appended and recorded in lazyCreatedOptions so the later full load
			// does not add it again.
			if (!hasOptionsCreated && optionsIterable instanceof XmlDataGenerator) {
				XmlDataGenerator generator = (XmlDataGenerator) optionsIterable;
				AXml optionRow = generator.get(valueKey, value);
				if (optionRow != null) {
					Option option = createOption(optionRow, valueKey, labelKey, optionLabelExpression, widget.getXmlEditor());
					lazyCreatedOptions.add(option);
					addElement(option);
					return option;
				}
			}
			return null;
		}
	}

	/**
	 * @return a list of option-objects
	 */
	public List<Option> getOptions() {
		updateContent();
		synchronized (options) {
			// Returns a read-only view, so later changes to the model show through it.
			return Collections.unmodifiableList(options);
		}
	}

	//-------------------------------------------------------------------------------------------------
	// default MutableComboBoxModel method set plus lazy loading support
	//-------------------------------------------------------------------------------------------------

	
	@Override
	public void addElement(Option item) {
		// Index -1 means append at the end.
		insertElementAt(item, -1);
	}

	@Override
	public void insertElementAt(Option item, int index) {
		boolean added = false;
		synchronized (options) {
			// With duplicate filtering, an item equal to an existing entry is dropped silently and
			// no event fires.
			if (! filterDuplicates || ! options.contains(item)) {
				if (index < 0)  {
					index = options.size();
				}
				options.add(index, item);
				added = true;
				if (options.size() == 1 && selectedItem == null && item != null) {
					// if this is the first added item, choose it
					setSelectedItem(item);
				}
			}
		}
		// The event fires after the lock is released, using the actual insertion index.
		if (added) {
			fireIntervalAdded(this, index, index);			
		}
	}

	@Override 
	public void removeElement(Object obj) {
	  // Objects that are not Options are ignored.
	  if (obj instanceof Option) {
		removeElement((Option) obj);
	  }
	}

	public boolean removeElement(Option option) {
		boolean removed = false;
		int index = -1;
		synchronized (options) {
			index = options.indexOf(option);
			removed = removeUnsave(index);
		}
		if (removed) {
			fireIntervalRemoved(this, index, index);
		}
		return removed;
	}
	
	@Override
	public void removeElementAt(int index) {
		boolean removed = false;
		synchronized (options) {
			removed = removeUnsave(index);
		}
		if (removed) {
			fireIntervalRemoved(this, index, index);
		}
	}

	/**
	 * The caller must hold the options lock. An out-of-range index, including -1 from a failed
	 * indexOf, returns false so no event fires. Example: in [A, B, C], removing the selected A
	 * selects B, and removing the selected C selects B; removing a selected sole entry clears the
	 * selection.
	 */
	private boolean removeUnsave(int index) {
		if (index < 0 || index >= options.size()) {
			return false;
		}
		if (options.get(index) == selectedItem) {
			// adjust selectedObject:
			// set it to the neighbour, if first then to the neighbour to the right; else to the neighbour on the left
			if (index == 0) {
				setSelectedItem(options.size() == 1 ? null : options.get(index + 1));
			} else {
				setSelectedItem(options.get(index - 1));
			}
		}
		options.remove(index);
		return true;
	}

	@Override
	public void setSelectedItem(Object anItem) {
		if (selectedItem != anItem 
				|| selectedItem != null && !selectedItem.equals(anItem)) {
			// The loading placeholder never becomes the selection; such a request is ignored.
			if (PENDING_OPTION != null && anItem == PENDING_OPTION) {
				return;
			}
			selectedItem = anItem;
			// The range -1..-1 marks a selection change rather than a change to any entry.
			fireContentsChanged(this, -1, -1);
		}
	}

	@Override
	public Object getSelectedItem() {
		return selectedItem;
	}

	@Override
	public int getSize() {
		// TODO: get all data before
		synchronized (options) {
			return options.size();
		}
	}

	@Override
	public Option getElementAt(int index) {
		// TODO: get all data before
		synchronized (options) {
			if (index < 0 || index >= options.size()) {
				return null;
			}
			return options.get(index);
		}
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("[");
		synchronized (options) {
			for (int i = 0; i < options.size(); i++) {
				if (i > 0) {
					buf.append(", ");
				}
				buf.append(options.get(i).toDebugString());
			}
		}
		// Notes that the full list has not been built yet.
		if (!hasOptionsCreated) {
			buf.append(", <<lazy-loading is pending>>");
		}
		buf.append("]");
		return buf.toString();
	}

	//-------------------------------------------------------------------------------------------------
	// support 
	//-------------------------------------------------------------------------------------------------

	public void updateContent() {
		// Nothing to do once all options are loaded and sorted. If another thread is already
		// loading, this returns at once without waiting, so the list may still be incomplete.
		if (hasOptionsCreated && isSorted) {
			return;
		}
		if (updateIsRunning.compareAndSet(false, true)) {
			try {
				updateContentIntern();
			} finally {
				updateIsRunning.set(false);
			}
		}
	}
	
	
	public void updateContentAsync(final JComboBox box) {
		if (hasOptionsCreated && isSorted) {
			return;
		}
		if (updateIsRunning.compareAndSet(false, true)) {
			// The placeholder is appended only once; while loading, its popup label shows the
			// number of rows read so far.
			if (PENDING_OPTION == null) {
				String pendingTxt = widget.xmlEditor.PENDING_TEXT;
				PENDING_OPTION = new Option(pendingTxt, pendingTxt, null, false, false, false);
				addElement(PENDING_OPTION);
			}
			new Thread("PopupOptionsLazyLoader")
			{
				@Override
				public void run() {
					try {
						updateContentIntern();
					} finally {
						// The flag is cleared in finally before the UI step is queued, so a failed
						// load still allows a new attempt.
						updateIsRunning.set(false);
					}
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run() {
							// The placeholder is removed on the event thread. The popup is then
							// hidden and set back to its earlier visibility, so an open popup is
							// shown again with the new entries.
							boolean visable = (box == null ? false : box.isPopupVisible());
							if (PENDING_OPTION != null) {
								removeElement(PENDING_OPTION);
								PENDING_OPTION = null;
							}
							if (box != null) {
								box.setPopupVisible(false);
								box.setPopupVisible(visable);
							}
						}
					});
				}
			}.start();
		}
	}

	private void updateContentIntern() {
		Option nullOption = null;
		// With a null entry configured, the current first option is taken as that entry so it can
		// stay on top across reloading and re-sorting.
		if (addNullEntry) {
			synchronized (options) {
				if (options.size() > 0) {
					nullOption = options.get(0);
				}
			}
		}
		if (!hasOptionsCreated) {
			Set<Option> lazyOptions;
			synchronized (options) {
				lazyOptions = new HashSet<Option>(lazyCreatedOptions);
			}
			// The new list starts from the lazily created options, so options returned earlier by
			// getOptionForValue stay the same objects in the model.
			List<Option> newOptions = new ArrayList<Option>(lazyOptions);
			if (optionsIterable != null) {
				Iterable<AXml> iterable = optionsIterable;
				if (filter != null) {
					iterable = IterableFj.filter(iterable, filter);
				}
				int objectCnt = 0;
				// The iterator is created, and each row is later fetched in getNext, inside the
				// widget model's slot context, which is restored afterwards even on an exception.
				WidgetModel.SlotContext slotContext = widget.model.setSlotContext();
				Iterator<AXml> iterator;
				try {
					iterator = iterable.iterator();
				} finally {
					widget.model.restoreSlotContext(slotContext);
				}
				boolean checkNullValueOption = addNullEntry;
				for (AXml optionRow = null; (optionRow = getNext(iterator)) != null;) {
					// After destroy, loading stops without replacing the list or setting
					// hasOptionsCreated.
					if (isDestroyed) {
						return;
					}
					Option option = createOption(optionRow, valueKey, labelKey, optionLabelExpression, widget.getXmlEditor());
					// With a null entry configured, the first row with a null value replaces it,
					// taking that row's label or nullLabel when the label is empty. Later
					// null-valued rows are treated as normal options.
					if (checkNullValueOption && option.getValue() == null) {
						String label = option.getLabel();
						if (label == null || label.isEmpty()) {
							label = nullLabel;
						}
						nullOption  = new Option(null, label, optionRow);
						checkNullValueOption = false;
					} else {
						if (!lazyOptions.contains(option)) {
							newOptions.add(option);
						}
					}
					objectCnt++;
					if (PENDING_OPTION != null) {
						String popupLabel = widget.xmlEditor.getLocalizedString("xmleditor-loading-values-text", objectCnt);
						PENDING_OPTION.setPopupLabel(popupLabel);
						fireContentsChanged(this, 0, 0); //TODO only update pending_option element
					}
				}
			}
			if (!newOptions.isEmpty()) {
				// The new options, lazily created ones included, are sorted; the null entry is put
				// in front afterwards.
				if (sorter != null) {
					sorter.sortOptions(newOptions);
					isSorted = true;
				}
			}
			if (nullOption != null) {
				// add prev NULL value to 0 entry
				newOptions.add(0, nullOption);
				nullOption = null;
			}
			// The whole list is replaced in one locked step; no interval events fire here, only
			// the contents-changed event at the end.
			synchronized (options) {
				options.clear();
				options.addAll(newOptions);
			}
			hasOptionsCreated = true;
		}
		// now sort if needed
		if (!isSorted && sorter != null) {
			synchronized (options) {
				if (nullOption != null) {
					options.remove(nullOption);
				}
				sorter.sortOptions(options);
				if (nullOption != null) {
					options.add(0, nullOption);
				}
				isSorted = true;
			}
		}
		fireContentsChanged(this, -1, -1);
	}

	private AXml getNext(Iterator<AXml> iterator) {
		WidgetModel.SlotContext slotContext = widget.model.setSlotContext();
		try {
			if (!iterator.hasNext()) {
				return null;
			}
			return iterator.next();
		} finally {
			widget.model.restoreSlotContext(slotContext);
		}
	}

	//-------------------------------------------------------------------------------------------------
	// fires
	//-------------------------------------------------------------------------------------------------

	@Override
	protected void fireContentsChanged(final Object source, final int index0, final int index1) {
		// Listeners are notified on the event dispatch thread: directly when already on it,
		// otherwise queued with invokeLater, so a background load can call these methods.
		if (SwingUtilities.isEventDispatchThread()) {
			super.fireContentsChanged(source, index0, index1);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					Options.super.fireContentsChanged(source, index0, index1);
				}
			});
		}
	}

	@Override
	protected void fireIntervalAdded(final Object source, final int index0, final int index1) {
		if (SwingUtilities.isEventDispatchThread()) {
			super.fireIntervalAdded(source, index0, index1);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					Options.super.fireIntervalAdded(source, index0, index1);
				}
			});
		}
	}

	@Override
	protected void fireIntervalRemoved(final Object source, final int index0, final int index1) {
		if (SwingUtilities.isEventDispatchThread()) {
			super.fireIntervalRemoved(source, index0, index1);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					Options.super.fireIntervalRemoved(source, index0, index1);
				}
			});
		}
	}
	
	
	// TODO: move CommandOption into the support-package
	private final class CommandOption extends Option {
		public CommandOption(Object value, String label, AXml optionXml) {
			super(value, label, optionXml);
		}

		@Override
		public boolean isCommand() {
			return true;
		}

		@Override
		public AsyncCommand createCommand() {
			// Builds the command from the cs:command child of this option's XML through the
			// widget's editor.
			AXml cmdXml = xml.findEx("cs:command");
			return widget.xmlEditor.createCommand(cmdXml, widget);
		}

		@Override
		public boolean equals(Object obj) {
			// Two command options are equal when their labels compare equal, whatever their
			// values; this drives duplicate filtering and the check against lazily created
			// options.
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof CommandOption)) {
				return false;
			}
			return TypeConversion.equals(label, ((CommandOption) obj).label);
		}

	}	
}
