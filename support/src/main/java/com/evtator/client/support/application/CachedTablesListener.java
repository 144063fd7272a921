/*
 * Declares an application service notified of cached table changes, either for all tables or for
 * one named table with its record events.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.data.CachedTables;

import java.util.Collection;

public interface CachedTablesListener extends AppService
{
	void tablesChanged();
	void tableChanged(String tablename, Collection<CachedTables.RecordEvent> recordEvents);
}
