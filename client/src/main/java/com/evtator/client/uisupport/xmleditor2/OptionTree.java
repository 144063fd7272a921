/*
 * Builds, for a dotted hierarchical value path, one list of options per path level from XML option
 * nodes whose value ends with a dot. getOptions counts the dots in the current value to get its
 * depth. It files each option node that is at most one level deeper into the list for its own
 * depth, provided the node's parent path is a prefix of the value, and marks nodes on the value's
 * path as selected. It then optionally sorts each level and puts joker and null entries on top.
 * destroy empties the source iterable and leaves an empty list in its place.
 */
package com.evtator.client.uisupport.xmleditor2;

import com.evtator.client.support.misc.Option;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/** Implements the options-tree
 * 
 */
// TODO: implement constraints for optionTree
public final class OptionTree {
	private Iterable<AXml> optionsXmlIterable;
	private String labelKey;
	String valueKey;
	private Option.OptionSorter sorter;
	private boolean addJoker;
	private boolean addNullEntry;
	/**
	 * Shared result object: getOptions overwrites its fields and returns this same instance on
	 * every call, so a result held from an earlier call changes too.
	 */
	private GetOptionsResult optionResult = new GetOptionsResult();
	private ArrayList<ArrayList<Option>> optionListList;
	public final static Logger logger = Logger.getLogger("com.evtator.client.uisupport.xmleditor.XMLWidget");
	private boolean filterDuplicates;
	private Object optionLabelExpression;
	private XMLEditor xmlEditor;

	OptionTree() {
		this.optionsXmlIterable = new ArrayList<AXml>();
		this.optionListList = new ArrayList<ArrayList<Option>>(0);
		this.optionResult.options = this.optionListList;
	}

	OptionTree(Iterable<AXml> options,
			String valueKey,
			String labelKey,
			Object optionLabelExpression,
			boolean addNullEntry, 
			Option.OptionSorter sorter,
			boolean addJoker,
			boolean filterDuplicates,
			XMLEditor xmlEditor
			) {
		this.optionsXmlIterable = options;
		this.labelKey = labelKey;
		this.optionLabelExpression = optionLabelExpression;
		this.xmlEditor = xmlEditor;
		this.valueKey = valueKey;
		this.sorter = sorter;
		this.addJoker = addJoker;
		this.addNullEntry = addNullEntry;
		this.filterDuplicates = filterDuplicates;
		this.optionListList = new ArrayList<ArrayList<Option>>(10);
		this.optionResult.options = this.optionListList;
	}

	@SuppressWarnings("unchecked")
	void destroy() {
		// Clearing may fail, for instance on an unmodifiable collection, so any Throwable is
		// ignored; the field is then replaced by an empty list so later iteration yields nothing.
		if (optionsXmlIterable instanceof Collection) {
			try {
				((Collection<AXml>) optionsXmlIterable).clear();
			} catch (Throwable t) {
				// just to be sure ... do nothing
			}
		}
		optionsXmlIterable = Collections.emptyList();
	}

	public boolean isAddJoker() {
		return this.addJoker;
	}
	
	public final static class GetOptionsResult {
		public ArrayList<ArrayList<Option>> options;
		public boolean isValid;

		@Override
		public String toString() {
			return options.toString();
		}
	}

	/**
	 * Counts the dots, which is the number of levels: "a.b." gives 2, "a" gives 0, and null gives
	 * 0.
	 */
	private int calculatePathDepth(String path) {
		if (path == null) {
			return 0;
		}
		int n = 0;
		int index = 0;
		while (path.indexOf(".", index) != -1) {
			n++;
			index = path.indexOf(".", index) + 1;
		}
		return n;
	}

	public GetOptionsResult getOptions(Value value, WidgetModel model) {
		optionResult.isValid = true; // TODO: implement filtering of options by constraints 
		// A multi-value has no single path, so it is handled like no value: depth 0 and only
		// top-level options.
		String value_path = value.isMultiValue() ? null : value.toString();
		boolean endsWithJoker = false;
		String jokerString = Option.JOKER.value.toString();
		if (value_path != null) {
			// A trailing joker segment is cut off but its dot is kept, so the value ends in "." as
			// a level path; endsWithJoker later selects the joker entry on the last level.
			if (value_path.endsWith("." + jokerString)) {
				endsWithJoker = true;
				value_path = value_path.substring(0, value_path.length() - jokerString.length());
			}
		}
		int path_depth = calculatePathDepth(value_path);
		// One list per level plus one for the children of the deepest level; for "a.b." the depth
		// is 2 and three lists are made.
		optionListList = new ArrayList<ArrayList<Option>>(path_depth + 1);
		for (int i=0; i<path_depth + 1; i++) {
			optionListList.add(new ArrayList<Option>());
		}
		String path;
		// create list of list of options, ie. one ArrayList of options per depth of the path
		for (AXml optionXml: optionsXmlIterable) {
			path = optionXml.get(valueKey);
			// Only paths ending in a dot and longer than one character are level entries; this
			// also makes actualDepth at least 1 for the list index below.
			if (path == null || path.length() <= 1 || ! path.endsWith(".")) {
				continue;
			}
			int actualDepth = calculatePathDepth(path);
			if (actualDepth <= path_depth + 1) {
				boolean acceptPath = true;
				if (value_path != null) {
					String parentPath = getParentPath(path);
					// Only nodes whose parent lies on the value's path are accepted; top-level
					// nodes have parent "" and always pass. With value "a.b.", "a.b.c." (parent
					// "a.b.") goes into list 2, but "x.y." is dropped.
					acceptPath = value_path.startsWith(parentPath);
				}
				if (acceptPath) {
					// Last segment without its dots: "a.b.c." yields "c".
					String shortName = path.substring(path.lastIndexOf('.', path.length() - 2) + 1, path.length() - 1);
					Option option = new Option(shortName, optionXml.get(labelKey), optionXml);
					if (this.optionLabelExpression != null) {
						// The label expression is evaluated with this node placed temporarily in
						// the default slot, and the previous slot contents are put back
						// afterwards.
						AXml[] prevDefaultSlot = this.xmlEditor.putSlot("", new AXml[] { optionXml });
						String popupLabel = XMLEditor.evalString(this.optionLabelExpression, "");
						this.xmlEditor.putSlot("", prevDefaultSlot);
						option.setPopupLabel(popupLabel);
					}
					if (value_path != null && value_path.startsWith(path)) {
						option.setSelected(true);
					}
					ArrayList<Option> list = optionListList.get(actualDepth - 1);
					if (checkForDuplicatesOK(option, list)) {
						list.add(option);
					}
				}
			}
		}
		if (sorter != null) {
			// sort the options in each list
			for (List<Option> options : optionListList) {
				sorter.sortOptions(options);
			}
		}
		// Entries are inserted at index 0 after sorting, so each level ends up as NULL, then
		// joker, then the sorted options; level 0 never gets the joker and gets the null entry
		// only when addNullEntry is set.
		for (int i = 0; i <= path_depth ; i++) {
			ArrayList<Option> options = optionListList.get(i);
			if (addJoker && i > 0) {
				Option jokerOption = Option.JOKER.clone();
				options.add(0, jokerOption);
				if (endsWithJoker && i == path_depth) {
					jokerOption.setSelected(true);
				}
			}
			if (addNullEntry || i > 0) {
				options.add(0, Option.NULL);
			}
		}
		optionResult.options = optionListList;
		return optionResult;
	}

	private static String getParentPath(final String path) {
		// The parent is everything up to the dot before the trailing one: "a.b." gives "a." and
		// "a." gives "".
		int i = path.lastIndexOf('.', path.length() - 2);
		return (i == -1) ? "" : path.substring(0, i + 1);
	}

	/**
	 * Duplicates are found with List.contains, so the test follows Option.equals.
	 */
	private boolean checkForDuplicatesOK(Option option, ArrayList<Option> list) {
		if (! filterDuplicates) {
			return true;
		}
		if (list.contains(option)) {
			return false;
		}
		return true;
	}
}
