package com.evtator.client.uisupport.etable;

import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.support.etable.ETableColumn;

/**
 * Factory for data providers to be set in an {@link ETable}.
 */
public interface ColumnDataProviderFactory {

	/**
	 * Creates a data provider to get and set values for the specified column.
	 */
	ColumnDataProvider getColumnDataProvider(ETableColumn column);
}
