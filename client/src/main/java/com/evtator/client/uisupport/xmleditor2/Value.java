/*
 * Holds one widget value with an optional display label and a set of status flags: multi-value,
 * modified, new, deleted and valid content. Each flag setter compares the new flag with the old
 * one and sets isStateChanged when they differ, so the change marker accumulates until
 * setStateChanged clears it; setValue and setLabel leave it untouched. toDialog prefers the label
 * over the value, toObject gives the raw value, and the typed conversions return the caller's
 * default for a multi-value or null value.
 */
package com.evtator.client.uisupport.xmleditor2;

import com.evtator.support.util.TypeConversion;

import java.util.Date;

/**
 * A Value object contains the value, but optional a label and additional information. Thus, a Value object can be
 * applied to different widgets with a different interpretation (value or label).
 */
public final class Value implements Cloneable {

    private Object theValue;
    private Object theLabel;
    private boolean isMultiValue;
    private boolean isModified;
    private boolean isNewObject;
    private boolean isDeletedObject;
    /**
     * Both flags start true, so a fresh Value counts as valid and reads as changed until
     * setStateChanged(false) is called.
     */
    private boolean hasValidContent = true;
    private boolean isStateChanged = true;
    
    public Value() {}
    
    public Value(Object value) {
        this.theValue = value;
    }
    
    @Override
    public Value clone() {
        try {
            // Object.clone copies fields shallowly, so the clone shares theValue and theLabel with
            // the original while its flags change independently; since the class implements
            // Cloneable, the catch is not reached in practice.
            return (Value)super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void setValue(Object value) {
        this.theValue = value;
    }
    
    public void setLabel(Object label) {
        this.theLabel = label;
    }

    public boolean isNull() {
        return !isMultiValue && theValue == null;
    }
    
    /**
     * A multi-value is never null or empty here, whatever theValue holds. Example: "  " is not
     * empty here but is empty for isEmptyTrimmed.
     */
    public boolean isEmpty() {
        return !isMultiValue && (theValue == null || theValue.toString().length() == 0);
    }

    public boolean isEmptyTrimmed() {
        return !isMultiValue && (theValue == null || theValue.toString().trim().length() == 0);
    }
    
    public boolean isMultiValue() {
        return isMultiValue;
    }
    
    public boolean isModified() {
        return isModified;
    }
    
    public boolean isNewObject() {
        return isNewObject;
    }

    public boolean isDeletedObject() {
        return isDeletedObject;
    }

    public boolean isStateChanged() {
        return isStateChanged;
    }

    public void setStateChanged(boolean isStateChanged) {
        this.isStateChanged = isStateChanged;
    }

    public boolean hasValidContent() {
        return hasValidContent;
    }
    
    public void setValid(boolean validContent) {
        // The marker is ORed with whether validity actually flips. Example: from valid,
        // setValid(false) sets the marker; a second setValid(false) leaves it as it was.
        this.isStateChanged |= this.hasValidContent != validContent;
        this.hasValidContent = validContent;
    }

    void setNewState(boolean isMultiValue, boolean isModified, boolean isNewObject, boolean isDeletedObject) {
        // All four comparisons read the old flags before the assignments below; assigning first
        // would compare each new value with itself and lose the change.
        this.isStateChanged = this.isStateChanged 
        | isMultiValue != this.isMultiValue 
        | isModified != this.isModified
        | isNewObject != this.isNewObject
        | isDeletedObject != this.isDeletedObject;
        this.isMultiValue = isMultiValue;
        this.isModified = isModified;
        this.isNewObject = isNewObject;
        this.isDeletedObject = isDeletedObject;
    }
    
    public void setMultivalue(boolean isMultiValue) {
        this.isStateChanged |= isMultiValue != this.isMultiValue;
        this.isMultiValue = isMultiValue;
    }

    public void setModified(boolean isModified) {
        this.isStateChanged |= isModified != this.isModified;
        this.isModified = isModified;
    }
    
    public void setNewObject(boolean isNewObject) {
        this.isStateChanged |= isNewObject != this.isNewObject;
        this.isNewObject = isNewObject;
    }

    public void setDeletedObject(boolean isDeletedObject) {
        this.isStateChanged |= isDeletedObject != this.isDeletedObject;
        this.isDeletedObject = isDeletedObject;
    }

    /**
     * Get the Dialog representation of the Value.
     */
    public String toDialog() {
        // The label takes precedence over the value; a null value with no label shows as "",
        // whereas toString returns null in that case.
        if (theLabel != null) return theLabel.toString();
        return theValue != null ? theValue.toString() : "";
    }

    /**
     * Get the Dialog representation of the Value.
     */
    public Object toDialogObject() {
        return theLabel != null ? theLabel : theValue;
    }

    public Object getLabel() {
        return theLabel;
    }

    public Object toObject() {
        return theValue;
    }
    
    @Override
    public String toString() {
        return theValue != null ? theValue.toString() : null;
    }
    
    public boolean toBoolean(boolean defaultValue) {
        if (isMultiValue || theValue == null) return defaultValue;
        return TypeConversion.toBoolean(theValue, false);
    }
    
    /**
     * Multi-value and null both return defaultValue without conversion, and defaultValue is also
     * handed to TypeConversion.toInteger.
     */
    public int toInteger(int defaultValue) {
        if (isMultiValue || theValue == null) return defaultValue;
        return TypeConversion.toInteger(theValue, defaultValue);
    }

    public long toLong(long defaultValue) {
        if (isMultiValue || theValue == null) return defaultValue;
        return TypeConversion.toLong(theValue, defaultValue);
    }
    
    public double toDouble(double defaultValue) {
        if (isMultiValue || theValue == null) return defaultValue;
        return TypeConversion.toDouble(theValue, defaultValue);
    }

    public Date toDate() {
        if (isMultiValue || theValue == null) return null;
        return TypeConversion.toDate(theValue);
    }
    
    public boolean isEqual(Object v) {
        if (isMultiValue) return false;
        // String forms are compared only across different classes. Example: Integer 5 against "5"
        // is true through toString, while Integer 5 against Integer 6 share a class and give false
        // without the string check.
        if (theValue == v) return true; // covers the null == null case
        if (theValue == null || v == null) return false;
        if (theValue.equals(v)) return true;
        if (theValue.getClass() == v.getClass()) return false;
        return theValue.toString().equals(v.toString());
    }
    
    /**
     * Checks if the value matches the regular expression.
     * 
     * @param reEx the Regular Expression, e.g. "[0-9]*"
     * @return true if matches, false if not.
     * @see String#matches(String)
     */
    public boolean matches(String reEx) {
    	if (isMultiValue) return false;
    	// A null value matches every pattern, even "[0-9]+", which needs at least one character,
    	// while a multi-value matches none.
    	if (theValue == null) return true;
    	return theValue.toString().matches(reEx);
    }
    
    public String toDebugString() {
        return "[value="+theValue 
                + ", multiValue=" + this.isMultiValue 
                + ", modified=" + this.isModified 
                + ", newObject=" + this.isNewObject
                + ", deletedObject=" + this.isDeletedObject
                + ", validContent=" + this.hasValidContent + "]";
    }
}
