/*
 * Builds a set of filters from an XML configuration node and decides whether XML input passes
 * them. createFilterSet reads the parent's "mode" and "combine" attributes and builds one Filter
 * per matching child node. applyFilters puts the input into the editor's default slot "" while the
 * filters run, then restores what was there before. Filters are evaluated with short-circuit AND
 * or OR, and the result is inverted in exclude mode. Each Filter is a BeanShell script, a
 * condition, a unary check, or a typed comparison of two values read through WidgetModel.
 */
package com.evtator.client.uisupport.xmleditor2;

import com.evtator.client.uisupport.xmleditor2.WidgetModel.SourceKeyAndSlot;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

public final class FilterSet {
	/**
	 * FINER output traces each filter's result and compared values; warnings report rejected
	 * filter nodes and invalid regex patterns.
	 */
	public static final Logger logger = Logger.getLogger("com.evtator.client.uisupport.xmleditor.FilterSet");

	/** mode */
	public enum Mode { INCLUDE, EXCLUDE }
	/** combine */
	public enum Combine { AND, OR}

	private XMLEditor xmlEditor;
	private Mode mode;
	private Combine combine;
	private List<Filter> filters;

	FilterSet() {
	}

	private FilterSet(XMLEditor xmlEditor, Mode mode, Combine combine, ArrayList<Filter> filters) {
		this.xmlEditor = xmlEditor;
		// Null arguments fall back to the attribute defaults used by getMode and getCombine.
		this.mode = (mode != null ? mode : Mode.INCLUDE);
		this.combine = (combine != null ? combine : Combine.AND);
		this.filters = filters;
	}

	/** Apply filter criteria */
	public boolean applyFilters(AXml[] filterInput) {
		// An empty list passes every input, even in EXCLUDE mode.
		if (filters.isEmpty()) {
			return true;
		}

		// putSlot returns the slot's previous content so it can be put back after evaluation.
		AXml[] prevDefaultSlot = xmlEditor.putSlot("", filterInput);

		boolean match = (combine == Combine.AND ? matchesAnd() : matchesOr());

		// Evaluation must return normally for this restore to run; otherwise the input stays in
		// the default slot.
		xmlEditor.putSlot("", prevDefaultSlot);

		// INCLUDE returns the match as is and EXCLUDE inverts it. For example, in EXCLUDE mode a
		// match gives false and a non-match gives true.
		return (mode == Mode.INCLUDE) == match;
	}

	public boolean applyFilters(AXml filterInput) {
		return applyFilters(new AXml[] { filterInput });
	}

	/**
	 * Stops at the first failing filter, so later filters, including scripts, are not evaluated.
	 */
	private boolean matchesAnd() {
		for (Filter filter : filters) {
			if (!filter.applyFilter()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stops at the first passing filter.
	 */
	private boolean matchesOr() {
		for (Filter filter : filters) {
			if (filter.applyFilter()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the exact text "exclude" selects EXCLUDE; any other value, such as "Exclude", yields
	 * INCLUDE.
	 */
	private static Mode getMode(AXml xml) {
		String mode = xml.getAttr("mode", "include");
		if ("exclude".equals(mode)) {
			return Mode.EXCLUDE;
		}
		return Mode.INCLUDE;
	}

	/**
	 * Only the exact text "or" selects OR; anything else yields AND.
	 */
	private static Combine getCombine(AXml xml) {
		String comb = xml.getAttr("combine", "and");
		if ("or".equals(comb)) {
			return Combine.OR;
		}
		return Combine.AND;
	}

	/**
	 * Walks sibling nodes named filterNodeName via find/findNext and drops disabled or invalid
	 * filters. Returns null when no usable filter remains, so callers must handle null rather than
	 * an empty set.
	 */
	public static FilterSet createFilterSet(XMLEditor xmlEditor, AXml parentNd, String filterNodeName) {
		Mode mode = getMode(parentNd);
		Combine combine = getCombine(parentNd);

		ArrayList<Filter> filters = new ArrayList<Filter>();

		AXml filterNd = parentNd.find(filterNodeName);
		while (filterNd != null) {
			Filter filter = Filter.createFilter(filterNd, xmlEditor);
			if (filter != null) {
				filters.add(filter);
			}
			filterNd = filterNd.findNext(filterNodeName);
		}
		if (filters.isEmpty()) {
			return null;
		}
		return new FilterSet(xmlEditor, mode, combine, filters);
	}

	/**
	 * The constructor used decides the kind: scriptNode set means a script filter, filterCondition
	 * set means a condition filter, otherwise operator and the key/slot pair drive a unary or
	 * binary comparison.
	 */
	private static final class Filter {
		private static final String OP_IS_NULL = "is-null";
		private static final String OP_NOT_NULL = "not-null";
		private static final String OP_IS_EMPTY = "is-empty";
		private static final String OP_NOT_EMPTY = "not-empty";
		private static final String OP_NOT_NEW = "not-new";

		private AXml filterNd;
		private XMLEditor xmlEditor;
		private SourceKeyAndSlot sourceKeyAndSlot;
		private SourceKeyAndSlot matchKeyAndSlot;
		private String operator;
		private boolean isUnaryOp;
		private String valueType;
		private Object filterCondition;
		private AXml scriptNode;

		/** Constructor with source
		 */
		private Filter(XMLEditor xmlEditor, AXml filterNd, SourceKeyAndSlot sourceKeyAndSlot, SourceKeyAndSlot matchKeyAndSlot,
				String operator, boolean isUnaryOp) {
			this.xmlEditor = xmlEditor;
			this.filterNd = filterNd;
			this.sourceKeyAndSlot = sourceKeyAndSlot;
			this.matchKeyAndSlot = matchKeyAndSlot;
			this.operator = operator;
			this.isUnaryOp = isUnaryOp;
			// value-type matters only for binary comparisons and defaults to "string".
			valueType = filterNd.getAttr("value-type", "string");
		}

		/** Constructor with simple filter condition
		 */
		private Filter(XMLEditor xmlEditor, AXml filterNd, Object filterCondition) {
			this.xmlEditor = xmlEditor;
			this.filterNd = filterNd;
			this.filterCondition = filterCondition;
		}

		/** Constructor with BeanShell Script node
		 */
		private Filter(XMLEditor xmlEditor, AXml filterNd, AXml scriptNode, SourceKeyAndSlot sourceKeyAndSlot) {
			this.xmlEditor = xmlEditor;
			this.filterNd = filterNd;
			this.sourceKeyAndSlot = sourceKeyAndSlot;
			this.scriptNode = scriptNode;
		}

		/** Create and return filter object based on filterNd.
		 */
		static Filter createFilter(AXml filterNd, XMLEditor xmlEditor) {
			// Filters are enabled unless "enabled" is explicitly false.
			if (!filterNd.getAttrBoolean("enabled", true)) {
				return null;
			}

			// check for "condition"
			Object filterCondition = filterNd.getAttrObject("condition");
			// A condition attribute takes precedence; source, match and script are then ignored.
			if (filterCondition != null) {
				return new Filter(xmlEditor, filterNd, filterCondition);
			}

			SourceKeyAndSlot sourceKeyAndSlot = WidgetModel.getSourceKeyAndSlot(filterNd, "source", null, null, null);
			// Reads the comparison side; the warning below names it as the "match" or
			// "match-source" attribute.
			SourceKeyAndSlot matchKeyAndSlot = WidgetModel.getSourceKeyAndSlot(filterNd, "match-source", "match", null, null);
			
			String operator = filterNd.getAttr("operator", "=");
			boolean isUnaryOp = isUnaryOperator(operator);

			AXml scriptNd = filterNd.find("xe:script");
			// A script filter is accepted even without a source; in that case it gets no sourceXml
			// variable.
			if (scriptNd != null) {
				return new Filter(xmlEditor, filterNd, scriptNd, sourceKeyAndSlot);

			} else if (sourceKeyAndSlot == null) {
				logger.warning("missing \"source\" in filter: " + filterNd.cloneMutableFlat());
				return null;

			} else if (matchKeyAndSlot == null && !isUnaryOp) {
				logger.warning("missing \"match\" or \"match-source\" in filter: " + filterNd.cloneMutableFlat());
				return null;
			}
			return new Filter(xmlEditor, filterNd, sourceKeyAndSlot, matchKeyAndSlot, operator, isUnaryOp);
		}

		private static boolean isUnaryOperator(String operator) {
			return OP_IS_NULL.equals(operator) || OP_NOT_NULL.equals(operator) || OP_IS_EMPTY.equals(operator) || OP_NOT_EMPTY.equals(operator) || OP_NOT_NEW.equals(operator);
		}

		/** Apply filter
		 */
		boolean applyFilter() {
			boolean result;
			// The checks run in the same order that createFilter uses to choose the filter kind.
			if (scriptNode != null) {
				result = applyBeanShellScriptFilter();
			} else if (filterCondition != null) {
				result = XMLEditor.evalCondition(filterCondition, false);
			} else if (isUnaryOp) {
				result = applyUnaryOpFilter();
			} else {
				result = applyMatchFilter();
			}

			if (logger.isLoggable(Level.FINER)) {
				logger.finer("appliedFilter(" + filterNd.getParentNode().getNodeName() + "):" + filterNd.toString().trim() + " ---> " + result);
			}
			return result;
		}

		/** Apply generic filter
		 */
		private boolean applyMatchFilter() {
			// MULTIVALUE is passed in and compared by identity below. Null is turned into "", so
			// with value-type string a null source equals an empty match.
			Object sourceValue = WidgetModel.getObject(xmlEditor, sourceKeyAndSlot, WidgetModel.MULTIVALUE);
			if (sourceValue == null) {
				sourceValue = "";
			}
			Object matchValue = WidgetModel.getObject(xmlEditor, matchKeyAndSlot, WidgetModel.MULTIVALUE);
			if (matchValue == null) {
				matchValue = "";
			}
			boolean result;
			// If either side comes back as the MULTIVALUE marker, the filter fails whatever the
			// operator.
			if (sourceValue == WidgetModel.MULTIVALUE || matchValue == WidgetModel.MULTIVALUE) {
				result = false;

			} else if ("string".equals(valueType)) {
				result = compareString(sourceValue, matchValue, operator);

			} else if ("integer".equals(valueType)) {
				result = compareInteger(sourceValue, matchValue, operator);

			} else if ("date".equals(valueType)) {
				result = compareDate(sourceValue, matchValue, operator);

			} else {
				// An unknown value-type never matches.
				result = false;
			}

			if (logger.isLoggable(Level.FINER)) {
				logger.finer("matching: sourceVal=" + sourceValue + ", matchVal=" + matchValue + 
						", op:" + operator + " --> " + result);
			}
			return result;
		}

		/** Apply unary operator filter (no match value); "is-null", "not-null", "is-empty", "not-empty", "not-new"
		 */
		private boolean applyUnaryOpFilter() {
			// Null is kept here, unlike applyMatchFilter, so is-null can tell null from "".
			Object sourceValue = WidgetModel.getObject(xmlEditor, sourceKeyAndSlot, WidgetModel.MULTIVALUE);
			boolean result;
			if (sourceValue == WidgetModel.MULTIVALUE) {
				result = false;
			} else if (OP_IS_NULL.equals(operator)) {
				result = (sourceValue == null);
			} else if (OP_NOT_NULL.equals(operator)) {
				result = (sourceValue != null);
			} else if (OP_IS_EMPTY.equals(operator)) {
				// Only null and the zero-length String count as empty; any non-String value is
				// non-empty.
				result = (sourceValue == null) || (sourceValue instanceof String && ((String) sourceValue).length() == 0);
			} else if (OP_NOT_EMPTY.equals(operator)) {
				result = (sourceValue != null) && (!(sourceValue instanceof String) || ((String) sourceValue).length() > 0);
			} else if (OP_NOT_NEW.equals(operator)) {
				// not-new does its own lookup through a source object and ignores sourceValue,
				// apart from the MULTIVALUE check above.
				Value value = new Value();
				WidgetModel.createSource(xmlEditor, sourceKeyAndSlot).getValue(sourceKeyAndSlot.key, value);
				result = !value.isNewObject();
			} else {
				result = false;
			}

			if (logger.isLoggable(Level.FINER)) {
				logger.finer("matching: sourceVal=" + sourceValue
						+ ", op:" + operator + " --> " + result);
			}
			return result;
		}

		/** Apply BeanShell script filter
		 * Result value from script is expected to be of type Boolean or must adhere to pattern of
		 * {@link Boolean#valueOf(String)}
		 */
		@SuppressWarnings("deprecation")
		private boolean applyBeanShellScriptFilter() {
			// The script text is the node's own content, read with the "" key.
			String script = scriptNode.get("");
			Object result;
			// Without a source, the script runs with no extra variables.
			if (sourceKeyAndSlot == null) {
				result = xmlEditor.evalBeanshellExpr(script);
			} else {
				// temporary provide the script with the sourceXml as predefined variable
				result = xmlEditor.evalBeanshellExpr(
						script,
						new String[] { "sourceXml" },
						new Object[] { getSlotXmls(sourceKeyAndSlot) });
			}

			if (result instanceof Boolean) {
				return (Boolean) result;
			} else {
				// Boolean.valueOf is true only for "true" in any case. For example, "TRUE" gives
				// true, while "yes" and null give false.
				return ((result != null) ? Boolean.valueOf(result.toString()) : false);
			}
		}

		private AXml[] getSlotXmls(SourceKeyAndSlot keyAndSlot) {
			AXml[] sourceXmls = null;
			// A missing key/slot or slot content yields an empty array, so the script always sees
			// a non-null sourceXml.
			if (keyAndSlot != null && keyAndSlot.slot != null) {
				sourceXmls = xmlEditor.getSlot(keyAndSlot.slot);
			}
			if (sourceXmls == null) {
				sourceXmls = new AXml[0];
			}
			return sourceXmls;
		}

		/** Compare sourceValue and matchValue by operator as string values
		 */
		private boolean compareString(Object sourceValue, Object matchValue, String operator) {
			String lhsString = sourceValue.toString();
			String rhsString = matchValue.toString();

			// Comparison is lexicographic, so "10" < "9" is true.
			if ("=".equals(operator)) {
				return lhsString.equals(rhsString);
			} else if ("<".equals(operator)) {
				return lhsString.compareTo(rhsString) < 0;
			} else if ("<=".equals(operator)) {
				return lhsString.compareTo(rhsString) <= 0;
			} else if (">".equals(operator)) {
				return lhsString.compareTo(rhsString) > 0;
			} else if (">=".equals(operator)) {
				return lhsString.compareTo(rhsString) >= 0;
			} else if ("<>".equals(operator) || "!=".equals(operator)) {
				return !lhsString.equals(rhsString);
			} else if ("regex".equals(operator)) {
				try {
					// String.matches must match the whole string: "abc" with pattern "b" is false,
					// while with ".*b.*" it is true.
					return lhsString.matches(rhsString);
				} catch (PatternSyntaxException e) {
					logger.warning("illegal regular expression pattern: " + rhsString);
					return false;
				}
			}
			return false;
		}

		/** Compare sourceValue and matchValue by operator as integer values
		 */
		private boolean compareInteger(Object sourceValue, Object matchValue, String operator) {
			Integer int1 = TypeConversion.toInteger(sourceValue);
			Integer int2 = TypeConversion.toInteger(matchValue);

			// If either side cannot be converted, every operator fails, including "!=".
			if (int1 == null || int2 == null) {
				return false;
			}

			int lhsInt = int1;
			int rhsInt = int2;

			if ("=".equals(operator)) {
				return lhsInt == rhsInt;
			} else if ("<".equals(operator)) {
				return lhsInt < rhsInt;
			} else if ("<=".equals(operator)) {
				return lhsInt <= rhsInt;
			} else if (">".equals(operator)) {
				return lhsInt > rhsInt;
			} else if (">=".equals(operator)) {
				return lhsInt >= rhsInt;
			} else if ("<>".equals(operator) || "!=".equals(operator)) {
				return lhsInt != rhsInt;
			} else if ("regex".equals(operator)) {
				// regex falls back to matching the original values as text.
				return compareString(sourceValue, matchValue, operator);
			}
			return false;
		}

		/** Compare sourceValue and matchValue by operator as date values
		 */
		private boolean compareDate(Object sourceValue, Object matchValue, String operator) {
			Date date = TypeConversion.toDate(sourceValue);
			if (date == null) {
				return false;
			}
			// Dates are compared by epoch milliseconds, so equal instants match whatever their
			// original text format.
			long lhsMillis = date.getTime();

			date = TypeConversion.toDate(matchValue);
			if (date == null) {
				return false;
			}
			long rhsMillis = date.getTime();

			if ("=".equals(operator)) {
				return lhsMillis == rhsMillis;
			} else if ("<".equals(operator)) {
				return lhsMillis < rhsMillis;
			} else if ("<=".equals(operator)) {
				return lhsMillis <= rhsMillis;
			} else if (">".equals(operator)) {
				return lhsMillis > rhsMillis;
			} else if (">=".equals(operator)) {
				return lhsMillis >= rhsMillis;
			} else if ("<>".equals(operator) || "!=".equals(operator)) {
				return lhsMillis != rhsMillis;
			} else if ("regex".equals(operator)) {
				// Like compareInteger, regex works on the raw values as text rather than on the
				// parsed dates.
				return compareString(sourceValue, matchValue, operator);
			}
			return false;
		}

	}

	@Override
	public String toString() {
		// Mode and combine are shown by enum name.
		return "filterSet[" + mode + ", " + combine + ", #filters=" + filters.size() + "]";
	}

	/** Create function for use in filter().
	 */
	public FunctionalJava.F<AXml, Boolean> asFilterFunction() {
		// Each call returns a new wrapper around this same FilterSet, so every use goes through
		// the same slot swapping as applyFilters.
		return new FunctionalJava.F<AXml, Boolean>() {
			@Override
			public Boolean f(AXml element) {
				return applyFilters(element);
			}
		};
	}

}
