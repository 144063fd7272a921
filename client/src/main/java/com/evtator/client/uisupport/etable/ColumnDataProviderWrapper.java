package com.evtator.client.uisupport.etable;

import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ColumnType;
import com.evtator.support.xml.XsDateTime;

import java.awt.Color;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper around a {@link ColumnDataProvider} class that converts the provided
 * values to the correct java type.
 * 
 * <p>
 * 
 * Values might be converted to the following, depending on the column type:
 * <ul>
 * <li><code>DATE</code>: converted to {@link XsDateTime}</li>
 * <li><code>NUMBER</code>: converted to {@link Integer} or {@link Double}</li>
 * <li><code>COLOR</code>: converted to {@link Color}</li>
 * <li><code>BOOL</code>: converted to {@link Boolean}</li>
 * <li>else: not converted (the value as provided by the underlying provider)</li>
 * </ul>
 * 
 *
 */
public class ColumnDataProviderWrapper extends ColumnDataProvider {

	private static Logger logger = Logger.getLogger(ColumnDataProviderWrapper.class.getName());

	private ColumnDataProvider dataProvider;

	public ColumnDataProviderWrapper(ColumnDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	@Override
	public Object getValue(Object element, ColumnDef tableColumn) {
		if (element == null) {
			return null;
		}
		// The column's default value applies only when the wrapped provider returns null.
		Object value = dataProvider.getValue(element, tableColumn);
		if (value == null) {
			value = tableColumn.defaultValue.getValue();
		}
		// convert the value to the correct type
		// use the according methods from TypeConversion
		try {
			// A column without a type is treated as TEXT and passes through unchanged.
			switch (tableColumn.type.getValue(ColumnType.TEXT)) {
			case DATE:
				value = TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, value);
				break;
			case NUMBER:
				if (value == null || value instanceof Number) {
					break; // Nothing to do
				}
				// Integer is tried first so whole numbers keep an integral type; other values
				// become Double.
				Integer intValue = TypeConversion.toInteger(value);
				if (intValue != null) {
					value = intValue;
					break;
				}
				value = TypeConversion.toDouble(value);
				break;
			case BOOL:
				// BOOL always yields a Boolean, never null: null input gives false.
				value = convertBooleanPredefined(tableColumn, value);
				break;
			case COLOR:
				if (value instanceof String || value instanceof Integer) {
					// Color.decode parses decimal, "0x" or "#" hex text; an Integer is decoded
					// through its decimal string.
					value = Color.decode(String.valueOf(value));
					break;
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception during conversion, fall back to original value", e);
		}
		return value;
	}

	private boolean convertBooleanPredefined(ColumnDef tableColumn, Object value) {
		if (value == null) {
			return false;
		}
		String checkedValue = tableColumn.checkedValue.getValue();
		String val = value.toString();
		if (checkedValue != null) {
			if (val.equals(checkedValue)) { return true; }
			return false;
		} else {
			// Without a configured checked value only the strings "1" and "true" count as true,
			// case-sensitively.
			if (!(val.equals("1") || val.equals("true"))) { return false; }
			return true;
		}
	}

	@Override
	public void setValue(Object value, Object element, ColumnDef tableColumn) {
		// Values are written back as-is, without the reverse of the type conversion done on read.
		dataProvider.setValue(value, element, tableColumn);
	}

}
