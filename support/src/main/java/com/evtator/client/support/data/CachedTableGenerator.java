package com.evtator.client.support.data;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DataObject;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

/**
 * Data source for data provider to generate DTOs of cached table records.
 */
public class CachedTableGenerator {

	/** Cached tables name. */
	public static final String CACHEDTABLES = "cachedtables";

    /** filtered Cached tables name. */
    public static final String FILTERED_CACHEDTABLES = "filtered_cachedtables";

	/**
	 * Constructor for CachedTableGenerator
	 */
	public CachedTableGenerator() {
		// Holds no state; each call reads the table from the current application session.
		super();
	}

	/**
	 * Returns cached data as XML content of the given table name.
	 *
	 * @param tableName Name of the cached table.
	 * @param keys Key columns. Can be null or array of same as {@code values}.
	 * @param values Corresponding values. Can be null or array of same as {@code keys}.
	 * 
	 * @return Cached data as XML content.
	 */
	public Iterable<AXml> getRecordsAsXml(String tableName, String[] keys, Object[] values) {
		Iterable<DataObject<?>> rows = getRecords(tableName, keys, values);
		// The mapping is lazy, so each iteration reruns the table iterator and returns fresh XML
		// copies.
		return IterableFj.map(rows, new FunctionalJava.F<DataObject<?>, AXml>() {
			@Override
			public AXml f(DataObject<?> dto) {
				return dto.xml();
			}
		});
	}


	/**
	 * Returns cached data as DTO of the given table name.
	 *
	 * @param tableName - name of the cached table
	 * @return Iterable of DTO objects.
	 */
	public Iterable<DataObject<?>> getRecords(String tableName) {
		return getRecords(tableName, null, null);
	}


	/**
	 * Returns cached data as DTO of the given table name, optionally
	 * filtered by a restriction.
	 *
	 * @param tableName Name of the cached table.
	 * @param keys Key columns. Can be null or array of same as {@code values}.
	 * @param values Corresponding values. Can be null or array of same as {@code keys}.
	 * @return Matching cached data as DTO.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Iterable<DataObject<?>> getRecords(String tableName, final String[] keys, final Object[] values) {
		CachedTable<? extends DataObject<?>> table = getTable(tableName);
		// The raw cast is needed because the wildcard table type cannot be widened to
		// DataObject<?> directly.
		Iterable<DataObject<?>> rows = (Iterable<DataObject<?>>) (Iterable) table.getRecords();
		// Null or empty keys mean no filtering, and all rows are returned.
		if (keys != null && keys.length != 0) {
			return IterableFj.filter(rows, new FunctionalJava.F<DataObject<?>, Boolean>() {
				@Override
				public Boolean f(DataObject<?> dto) {
					// The filter is applied lazily while iterating, against the table generation
					// present when getRecords was called.
					return matches(dto.xml(), keys, values);
				}
			});
		} else {
			return rows;
		}
	}


	/**
	 * Returns cached data as DTO of the given table name.
	 *
	 * @param dtoClass Type of data object to return.
	 * @return Iterable of all table records.
	 */
	public <T extends DataObject<T>> Iterable<T> getRecords(Class<T> dtoClass) {
		return getRecords(dtoClass, null, null);
	}


	/**
	 * Returns cached data as DTO of the given table name, optionally
	 * filtered by a restriction.
	 *
	 * @param dtoClass Type of data object to return.
	 * @param keys Key columns. Can be null or array of same as {@code values}.
	 * @param values Corresponding values. Can be null or array of same as {@code keys}.
	 * @return Iterable of matching table records.
	 */
	public <T extends DataObject<T>> Iterable<T> getRecords(Class<T> dtoClass, final String[] keys, final Object[] values) {
		CachedTable<T> table = getTable(dtoClass);
		Iterable<T> rows = table.getRecords();
		if (keys != null && keys.length != 0) {
			return IterableFj.filter(rows, new FunctionalJava.F<T, Boolean>() {
				@Override
				public Boolean f(T dto) {
					return matches(dto.xml(), keys, values);
				}
			});
		} else {
			return rows;
		}
	}

	/** Returns true if element matches conditions of the given keys. */
	protected static boolean matches(AXml lookupElement, String[] keys,
			Object[] values) {
		// Values must be at least as long as keys; a shorter array raises an index error, a longer
		// one has its extra entries ignored.
		if (keys == null)
			return true;
		// compare each value
		for (int ii = 0; ii < keys.length; ii++) {
			Object val = lookupElement.getObject(keys[ii]);
			// Comparison goes through TypeConversion, so values of different types may still
			// compare equal after conversion.
			if (! TypeConversion.equals(val, values[ii]))
				return false;
		}
		return true;
	}

	/**
	 * Returns the matching cached data table.
	 *
	 * @param tableName - name of the cached table
	 * @return Matching cached table.
	 * @throws RuntimeException if the cached tables or the table are not found.
	 */
	private CachedTable<? extends DataObject<?>> getTable(String tableName) {
		ApplicationSession appSession = AbstractApplication.getInstance().getSession();
		CachedTables tables = appSession.getCachedTables();
		// A session without loaded cached tables is an error here rather than an empty result.
		if (tables == null)
			throw new RuntimeException("CachedTableGenerator: cached tables not found");
		CachedTable<?> table = tables.getTable(tableName);
		if (table == null)
			throw new RuntimeException("CachedTableGenerator: cached table not found: " + tableName);
		return table;
	}


	/**
	 * Returns the matching cached data table.
	 *
	 * @param dtoClass Type of data object to return.
	 * @return Matching cached table.
	 * @throws RuntimeException if the cached tables or the table are not found.
	 */
	private <T extends DataObject<T>> CachedTable<T> getTable(Class<T> dtoClass) {
		ApplicationSession appSession = AbstractApplication.getInstance().getSession();
		CachedTables tables = appSession.getCachedTables();
		// Same rule as the name-based lookup: a missing table set or table throws instead of
		// returning an empty iterable.
		if (tables == null)
			throw new RuntimeException("CachedTableGenerator: cached tables not found");
		CachedTable<T> table = tables.getTable(dtoClass);
		if (table == null)
			throw new RuntimeException("CachedTableGenerator: cached table not found: " + dtoClass);
		return table;
	}

}
