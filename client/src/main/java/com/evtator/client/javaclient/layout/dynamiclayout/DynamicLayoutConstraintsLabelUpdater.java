package com.evtator.client.javaclient.layout.dynamiclayout;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTables;
import com.evtator.model.corpus.impl.Unit;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds label attributes to constraints and named constants, holding a human readable text generated from the technical layout constraints.
 */
final class DynamicLayoutConstraintsLabelUpdater {

	/**
	 * Maps technical attribute values to the label keys used for localization; values not listed
	 * here are used as the key themselves.
	 */
	private static final Map<String, String> VALUE_TO_LABEL_KEY_MAP;

	static {
		VALUE_TO_LABEL_KEY_MAP = new HashMap<String, String>();
		VALUE_TO_LABEL_KEY_MAP.put("centerX", "center-x");
		VALUE_TO_LABEL_KEY_MAP.put("centerY", "center-y");
		VALUE_TO_LABEL_KEY_MAP.put("intrinsicWidth", "content-width");
		VALUE_TO_LABEL_KEY_MAP.put("intrinsicHeight", "content-height");
		VALUE_TO_LABEL_KEY_MAP.put("hasPlacement", "has-placements");
	}

    // Cache of unit symbols by unit key
    private Map<String, String> unitSymbolMap = new HashMap<String, String>();

    private ApplicationSession appSession;
    private CachedTables cachedTables;



    // ====================================================================================================
    // Public interface
    // ====================================================================================================

	/**
	 * Sets a label attribute on every constraint and named constant, holding a human readable text derived from
	 * its technical values.
	 */
    public void addConstraintsLabelAttributes(AXml constraintsXml) {
        addOrRemoveLabelAttributes(constraintsXml, true);
    }

	/**
	 * Reverse operation to {@link #addConstraintsLabelAttributes(AXml)}. Removes the human readable constraints text.
	 */
    public void removeConstraintsLabelAttributes(AXml constraintsXml) {
        addOrRemoveLabelAttributes(constraintsXml, false);
    }



    // ====================================================================================================
    // Private operations
    // ====================================================================================================

    /**
     * Adds or removes the label attributes for the constraints if add is true or false respectively.
     * Multiple calls with add=true will overwrite already set label attributes and doesn't add multiple attributes.
     */
    private void addOrRemoveLabelAttributes(AXml constraintsXml, boolean add) {
    	if (constraintsXml == null) {
    		return;
    	}

    	if (add) {
            // Session objects are only needed while creating labels
        	appSession  = ApplicationSession.getSession();
    		if (appSession != null) {
    		    cachedTables = appSession.getCachedTables();
    		}
    	}

    	for (AXml constraintXml : constraintsXml.findAll("constraint")) {
    		// Passing null removes the attribute, and repeated add calls overwrite it, so there is
    		// never more than one label.
    		constraintXml.setAttr("label", add ?createConstraintLabel(constraintXml) : null);
    	}

    	for (AXml namedConstantXml : constraintsXml.findAll("named-constant")) {
    		namedConstantXml.setAttr("label", add ? createNamedConstantLabel(namedConstantXml) : null);
    	}
    }

    /**
     * Creates a human readable label for the given constraint.
     */
    private String createConstraintLabel(AXml constraintXml) {
		StringBuilder label = new StringBuilder();

		// Strength
        String priority = constraintXml.getAttr("strength", "required");
        // The strength defaults to "required" and is shown in upper case, e.g. "REQUIRED: ".
        priority = getLocalizedLabelOfValue(priority);
        label.append(priority.toUpperCase());
        label.append(": ");

        // Variable
        appendAttributeToLabel(label, constraintXml);
        label.append(" ");

        // Operator
        String operator = constraintXml.getAttr("operator", "eq");
        // Operators other than le, ge and eq are printed unchanged.
        if ("le".equals(operator)) {
        	operator = "<=";
        } else if ("ge".equals(operator)) {
        	operator = ">=";
        } else if ("eq".equals(operator)) {
        	operator = "=";
        }
		label.append(operator);
		label.append(" ");

		// First summand
		boolean isFirstSummand = true;
		// The offset is written as the first summand, so variables and constants that follow get a
		// " + " or " - " separator.
		AXml dependencyXml = constraintXml.find("offset");
		if (dependencyXml != null) {
			appendFactorToLabel(label, dependencyXml, isFirstSummand);
			label.append(getLocalizedString("dependency"));
			if (dependencyXml.getAttr("attribute") != null) {
				label.append(" \u00D7 ");
				appendAttributeToLabel(label, dependencyXml);
			}
			isFirstSummand = false;
		}

		appendVariablesAndConstants(label, constraintXml, isFirstSummand);
        return label.toString();
    }

    /**
     * Creates a human readable label for a named constant.
     */
    private String createNamedConstantLabel(AXml namedConstantXml) {
		StringBuilder label = new StringBuilder();
        label.append(namedConstantXml.getAttr("name"));
        label.append(" := ");
		// A named constant has no offset, so its first variable or constant starts without a
		// separator.
		appendVariablesAndConstants(label, namedConstantXml, true);
        return label.toString();
    }

    /**
     * Appends the supported dependencies in a constraint or a named constant to the label.
     * A dependency is a summand of the form coefficient * referenced-value
     */
    private void appendVariablesAndConstants(StringBuilder label, AXml node, boolean isFirstSummand) {

		// Variables = dependencies on other variables
		for (AXml variableXml : node.findAll("variable")) {
			appendFactorToLabel(label, variableXml, isFirstSummand);
			appendAttributeToLabel(label, variableXml);
			isFirstSummand = false;
		}

		// Constants
		for (AXml constantXml : node.findAll("constant")) {
			appendFactorToLabel(label, constantXml, isFirstSummand);
			label.append(constantXml.getAttr("value"));
			String unit = constantXml.getAttr("unit");
			if (unit != null) {
				String unitSymbol = null;
				// Units are looked up at most once per instance; a null symbol is cached too, so a
				// unit missing from the tables is not looked up again and prints as its raw key.
				if (unitSymbolMap.containsKey(unit)) {
					unitSymbol = unitSymbolMap.get(unit);
				} else {
					// Load from cached tables once
					if (cachedTables != null) {
						Unit unitDef = cachedTables.getEntry(Unit.newPk(unit));
						if (unitDef != null) {
							unitSymbol = unitDef.getSymbol();
						}
					}
					unitSymbolMap.put(unit, unitSymbol);
				}
				label.append(" ").append(unitSymbol == null ? unit : unitSymbol);
			}
			isFirstSummand = false;
		}
    }

    /**
     * Appends the referenced attribute, prefixed by its group and item, to the label.
     */
    private void appendAttributeToLabel(StringBuilder label, AXml node) {
		String attribute = node.getAttr("attribute");
		if (attribute == null) {
			// Without an attribute nothing is appended, not even group or item.
			return; // Invalid constraint XML
		}

		String group = node.getAttr("group");
		if (group != null) {
			label.append(group.replace(' ', '_')).append('.');
		}

		String item = node.getAttr("item");
		if (item != null) {
			// Only the item value "page" is localized; other item names appear literally with
			// spaces replaced by underscores.
			if ("page".equals(item)) {
				item = getLocalizedLabelOfValue(item);
			}
			label.append(item.replace(' ', '_')).append('.');
		}
		String localizedAttributLabel = getLocalizedLabelOfValue(attribute);
		label.append(localizedAttributLabel);
    }

	private String getLocalizedLabelOfValue(String value, Object ... args) {
		String labelKey = VALUE_TO_LABEL_KEY_MAP.get(value);
		if (labelKey == null) {
			labelKey = value;
		}
		return getLocalizedString(labelKey, args);
	}

	private String getLocalizedString(String labelKey, Object ... args) {
		// Uses appSession as set by an earlier add call; without a session the raw key is
		// used. A missing translation falls back to the raw key, and
		// spaces in a translation become underscores so the label stays one token per name.
		String localizedString = appSession == null ? null : appSession.getLocalizedString(labelKey, args);
		if (localizedString == null) {
			return labelKey;
		} else {
			return localizedString.replace(' ', '_');
		}
	}

    /**
     * Appends the factor of the constraint or named constant to the label.
     */
    private void appendFactorToLabel(StringBuilder label, AXml node, boolean isFirstSummand) {
    	// Parse coefficient attribute
    	String factor = node.getAttr("coefficient");

    	if (factor == null) {
    		// Add +
    		if (!isFirstSummand) {
                label.append(" + ");
    		}
    	} else {
    		// A coefficient that does not parse as a double is still printed as it stands, always
    		// preceded by " + " when it is not the first summand.
    		Double factorDouble = TypeConversion.toDouble(factor);
	    	if (!isFirstSummand) {
	    		if (factorDouble != null && factorDouble < 0) {
	    			label.append(" - ");
	    			// Only the first minus is removed, so "-2.5" becomes "2.5" after the " - "
	    			// separator has been written.
	    			factor = factor.replaceFirst("-", ""); // Remove sign
	    		} else {
	    			label.append(" + ");
	    		}
	    	}

	    	// The factor is left out when it is exactly 1, or when it is -1 on a later summand,
	    	// because the " - " already carries the sign. For example, coefficient -1 on the
	    	// second summand gives "a - b", while -2 gives "a - 2 × b". On the first summand -1
	    	// stays visible as "-1 × a".
	    	if (!(factorDouble != null && (factorDouble == 1 || (factorDouble == -1 && !isFirstSummand)))) {
	    		label.append(factor).append(" \u00D7 ");
	    	}
    	}
    }

}
