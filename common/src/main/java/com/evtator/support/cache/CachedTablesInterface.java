package com.evtator.support.cache;

import java.util.List;

import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;

/**
 * Read access to the cached tables (master data) for code that runs on client and server.
 */
public interface CachedTablesInterface {

    /** All records of the table. */
    Iterable<DataObject> getRecords(String tableName);

    /** The records of the table whose attributes keys[i] equal values[i]. */
    Iterable<DataObject> getRecords(String tableName, List<String> keys, List<?> values);

    /** The record with the key, null if there is none. */
    <T extends DataObject<T>> T getRecord(DataObjectKey<T> key);
}
