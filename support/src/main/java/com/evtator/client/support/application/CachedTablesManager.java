/*
 * Keeps the per-locale CachedTables in step with server changes and tells registered
 * CachedTablesListeners on the EDT. handleServerEvents takes CacheManager refresh events, resolves
 * each to a locale's cache and table, and turns the removed, new and modified XML into record
 * events. It patches the tables through updateRecords and falls back to reloading all touched
 * tables once every event has been read. The public reloadCachedTables and updateRecords methods
 * follow the same pattern: load or patch, then fire a tableChanged per table and a final
 * tablesChanged. Listener delivery always goes through invokeOnEDT, and failures there are logged
 * rather than thrown.
 */
package com.evtator.client.support.application;

import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.util.Task;
import com.evtator.client.support.util.ThreadSafeListeners;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@code CachedTablesManager} handles changes to {@code CachedTables} and notifies the
 * {@code CachedTablesListener}s about events. It also handles server events caused by external changes
 * (e.g. updates caused by other clients).
 */
public class CachedTablesManager implements ServerEventListener {

  private static final Logger logger = Logger.getLogger(CachedTablesManager.class.getName());

  /**
   * Shared by every fire method; the anonymous tasks run later on the EDT and iterate this set
   * then, not when the event was queued.
   */
  protected ThreadSafeListeners<CachedTablesListener> listeners = new ThreadSafeListeners<>("CachedTablesListener");

  /** Exception thrown if cached tables cannot be loaded. */
  public static class CantLoadCachedTablesException extends Exception {
    private CantLoadCachedTablesException(String message, Throwable cause) { super(message, cause); }
  }

  public CachedTablesManager() {
    logger.info("CachedTablesManager installed");
  }

  @Override
  public void handleServerEvents(ServerEvent[] serverEvents) {
    try {
      // Once set, this stays true for the rest of the batch, so later events skip record
      // processing and only add their table names to the reload set.
      boolean mustReloadOnce = false;
      // Both maps are keyed by the resolved locale, so events for one locale never mix with
      // another locale's tables or record events.
      Map<Locale, Set<String>> allModifiedTablesMap = new HashMap<>();
      Map<Locale, List<CachedTables.RecordEvent>> recordEventsMap = new HashMap<>();
      ApplicationSession appSession = AbstractApplication.getInstance().getSession();

      for (int i = 0; i < serverEvents.length; i++) {
        ServerEvent serverEvent = serverEvents[i];
        String target = serverEvent.getTarget();
        String method = serverEvent.getMethod();
        // Parameter 2 carries the table name and parameter 1 the locale string; events without a
        // table name are ignored.
        String tableName = serverEvent.getParam(2); // table name
        String localeString = serverEvent.getParam(1); // locale
        boolean mustReload = mustReloadOnce;

        if (target.equals("CacheManager") && method.equals("refresh") && tableName != null) {
          Locale locale = MiscUtilities.stringToLocale(localeString);
          if (locale != null) {
            if (appSession != null) {
              // finds best fit locale for given locale string
              Locale currentLocale = appSession.getLocale();
              Locale[] candidatesLocale = new Locale[1];
              candidatesLocale[0] = currentLocale != null ? currentLocale : Locale.getDefault();
              // The only candidate is the session locale, or the JVM default when the session has
              // none. For example, a "de_CH" event on a "de" session can map to the "de" cache,
              // where the caches are actually held.
              locale = MiscUtilities.getBestMatchingLocale(locale, candidatesLocale, locale);
            }
            CachedTables cache = CachedTables.getInstance(locale);
            if (cache != null) {
              List<CachedTables.RecordEvent> recordEvents = recordEventsMap.get(locale);
              if (recordEvents == null) {
                recordEvents = new ArrayList<>();
                recordEventsMap.put(locale, recordEvents);
              }
              Set<String> allModifiedTables = allModifiedTablesMap.get(locale);
              if (allModifiedTables == null) {
                allModifiedTables = new HashSet<>();
                allModifiedTablesMap.put(locale, allModifiedTables);
              }

              // The table name is still recorded when the batch is already in reload mode, so a
              // later reload also covers it.
              CachedTable<?> table = cache.getTable(tableName);
              if (table != null) {
                allModifiedTables.add(tableName);
                AXml cacheMgrXml = serverEvent.getXmlParam();
                List<CachedTables.RecordEvent> eventRecords = new ArrayList<>();
                if (!mustReload) {
                  // processEvents returns true when the event carries no XML, and then the table
                  // can only be refreshed by a reload.
                  mustReload = processEvents(table, cacheMgrXml, eventRecords);
                  recordEvents.addAll(eventRecords);
                }
                if (!mustReload) {
                  // updateRecords applies the record events of this server event and adds the
                  // tables it changed to the set; true means a table could not be patched
                  // in place.
                  mustReloadOnce = updateRecords(allModifiedTables, cache.getLocale(), eventRecords);
                } else {
                  mustReloadOnce = true;
                }
              }
            }
          }
        }
      }

      // Reloading waits until the whole batch has been read, so each locale loads its touched
      // tables once and not once per event.
      if (mustReloadOnce) {
        // reload tables (done only after all events have been processed)
        for (Locale locale : allModifiedTablesMap.keySet()) {
          Set<String> allModifiedTables = allModifiedTablesMap.get(locale);
          reload(appSession, locale, allModifiedTables);
        }
      }

      // if there are changes then fire events
      for (Map.Entry<Locale, List<CachedTables.RecordEvent>> entry : recordEventsMap.entrySet()) {
        Locale l = entry.getKey();
        List<CachedTables.RecordEvent> recordEvents = entry.getValue();
        Set<String> allModifiedTables = allModifiedTablesMap.get(l);
        // Events fire only for locales that collected both modified tables and record events. A
        // locale whose events all ended in a reload, with no records gathered, gets no
        // notification here.
        if (allModifiedTables != null && !allModifiedTables.isEmpty()) {
          if (recordEvents != null && !recordEvents.isEmpty()) {
            for (String table : allModifiedTables) {
              List<CachedTables.RecordEvent> changedRecords = new ArrayList<>(recordEvents.size());
              for (CachedTables.RecordEvent e : recordEvents) {
                // Records are matched to a table by XML node name, which this code assumes is the
                // same as the table name.
                if (table.equals(e.recordXml.getNodeName())) {
                  changedRecords.add(e);
                }
              }
              fireTableChanged(table, changedRecords, l);
            }
            // notify listeners that the tables of this locale have changed
            fireTablesChanged(l);
          }
        }
      }
    } catch (Throwable e) {
      // Catching Throwable keeps one bad event from breaking the caller's event dispatch, but the
      // rest of that batch is then dropped.
      logger.log(Level.SEVERE, "Exception in cached tables event handler", e);
    }
  }

  /**
   * Adds a CachedTablesListener to listen to table changes.
   */
  public void addCachedTablesListener(CachedTablesListener listener) {
    logger.finer("addCachedTablesListener: " + listener.getClass().getName() + " (" + listener.hashCode() + ")");
    listeners.addListener(listener);
  }

  /**
   * Removes a previously added CachedTablesListener.
   */
  public void removeCachedTablesListener(CachedTablesListener l) {
    if (l != null) {
      logger.finer("removeCachedTablesListener: " + l.getClass().getName() + " (" + l.hashCode() + ")");
      listeners.removeListener(l);
    }
  }

  public void reloadCachedTables(ApplicationSession appSession, Locale locale, boolean clearBeforeReloading) throws CantLoadCachedTablesException {
    reloadCachedTables(appSession, locale, clearBeforeReloading, false, null);
  }

  public void reloadCachedTables(ApplicationSession appSession, Locale locale, boolean clearBeforeReloading, boolean createNewTablesInstance) throws CantLoadCachedTablesException {
    reloadCachedTables(appSession, locale, clearBeforeReloading, createNewTablesInstance, null);
  }

  /**
   * This method reloads the cached table data from the server optionally clearing the currently loaded data before.
   * @param appSession The current ApplicationSession
   * @param clearBeforeReloading if true then the previous instance of the CachedTables is cleared, otherwise the previous instance is updated.
   * @throws com.evtator.client.support.application.CachedTablesManager.CantLoadCachedTablesException
   */
  public void reloadCachedTables(ApplicationSession appSession, Locale locale, boolean clearBeforeReloading, boolean createNewTablesInstance, Collection<String> tableNames) throws CantLoadCachedTablesException {
    // Clearing first drops the old CachedTables instance, so the reload starts from empty data
    // rather than updating the existing records.
    if (clearBeforeReloading) {
      CachedTables.clearInstance(locale);
    }
    logger.info("reloading all cached tables");

    // load tables again
    reload(appSession, locale, tableNames, createNewTablesInstance);
    // Every table now held for the locale gets a tableChanged, followed by a single tablesChanged
    // for the whole set.
    for (CachedTable<?> table : CachedTables.getInstance(locale).getTables()) {
      fireTableChanged(table.getName(), null);
    }

    fireTablesChanged();
  }

  /**
   * Applies record events directly. A MustReloadTableException turns the patch into a reload of
   * the tables involved, and listeners are notified either way.
   */
  public void updateRecords(ApplicationSession appSession, Locale locale, List<CachedTables.RecordEvent> recordEvents, boolean ignoreProblems) throws CantLoadCachedTablesException {
    CachedTables cache = CachedTables.getInstance(locale);
    if (cache == null) {
      return;
    }

    // determine changed tables from recordEvents
    Set<String> modifiedTables = new HashSet<>();
    for (CachedTables.RecordEvent recordEvent : recordEvents) {
      // Only events whose node name matches a table in this locale's cache count. If none match,
      // nothing is applied and nothing fires.
      String tableName = recordEvent.recordXml.getNodeName(); // NOTE: we rely on tableName == nodeName
      CachedTable<?> table = cache.getTable(tableName);
      if (table != null) {
        modifiedTables.add(tableName);
      }
    }

    if (modifiedTables.isEmpty()) {
      return;
    }

    boolean mustReload = false;
    try {
      // On success the set is replaced by the tables CachedTables reports as changed. On failure
      // it keeps the names collected above, and those names choose what gets reloaded.
      modifiedTables = CachedTables.updateRecords(cache.getLocale(), recordEvents, ignoreProblems);
    } catch (CachedTables.MustReloadTableException e) {
      mustReload = true;
    }

    if (mustReload) {
      // reload tables
      reload(appSession, locale, modifiedTables);
    }

    // if there are changes then fire events
    if (!modifiedTables.isEmpty()) {
      for (String table : modifiedTables) {
        List<CachedTables.RecordEvent> changedRecords = new ArrayList<>(recordEvents.size());
        for (CachedTables.RecordEvent e : recordEvents) {
          if (table.equals(e.recordXml.getNodeName())) {
            changedRecords.add(e);
          }
        }
        fireTableChanged(table, changedRecords);
      }

      // notify listeners that the tables have changed
      fireTablesChanged();
    }
  }

  /**
   * Uses the existing tables instance rather than creating a new one.
   */
  protected void reload(ApplicationSession appSession, Locale locale, Collection<String> tableNames) throws CantLoadCachedTablesException {
    reload(appSession, locale, tableNames, false);
  }

  protected void reload(ApplicationSession appSession, Locale locale, Collection<String> tableNames, boolean createNewTableInstance) throws CantLoadCachedTablesException {
    try {
      // A null tableNames is logged as a reload of all tables.
      LoadTablesAction loadExecutable = new LoadTablesAction(appSession, tableNames, createNewTableInstance);
      loadExecutable.startExecution();
      CachedTables cachedTables = CachedTables.getInstance(locale);
      if (cachedTables != null) {
        if (tableNames != null) {
          logger.info("Cached tables (re)loaded (locale=" + cachedTables.getLocale() + "): " + tableNames);
        } else {
          logger.info("All cached tables (re)loaded (locale=" + cachedTables.getLocale() + ")");
        }
      }
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "Can't load cached tables", e);
      // Any failure, including runtime errors, comes out as the checked
      // CantLoadCachedTablesException with a localized message and the original cause.
      throw new CantLoadCachedTablesException(appSession.getLocalizedString("login-cached-tables-not-loaded"), e); // rethrow
    }
  }

  /**
   * Fire event on all CachedTablesListener (in the EDT).
   */
  public void fireTableChanged(final String tableName, final Collection<CachedTables.RecordEvent> changedRecords) {
    logger.info("fireTableChanged event: " + tableName);
    try {
      // A null collection ends the call after logging, and nothing is queued on the EDT.
      if (changedRecords == null) {
        return; // do nothing
      }
      // fire in EDT thread
      AbstractApplication.getInstance().invokeOnEDT(new Task<Void>() {
        public Void run() throws Exception {
          for (CachedTablesListener listener : listeners) {
            // An empty collection reaches listeners as null, so listeners only ever get null or a
            // non-empty record list.
            if (changedRecords != null && !changedRecords.isEmpty()) {
              listener.tableChanged(tableName, changedRecords);
            }
            else {
              listener.tableChanged(tableName, null);
            }
          }
          return null;
        }
      });
    } catch (Throwable exc) {
      logger.log(Level.WARNING, "fireTableChanged", exc);
    }
  }

  /**
   * Fire event on all CachedTablesListener (in the EDT).
   */
  public void fireTablesChanged() {
    logger.info("fireTablesChanged event");
    try {
      // fire in EDT thread
      AbstractApplication.getInstance().invokeOnEDT(new Task<Void>() {
        public Void run() throws Exception {
          // call listeners
          for (CachedTablesListener listener : listeners) {
            listener.tablesChanged();
          }
          return null;
        }
      });
    } catch (Throwable exc) {
      logger.log(Level.WARNING, "fireTablesChanged", exc);
    }
  }

  /**
   * Fire event on all CachedTablesListener (in the EDT).
   */
  public void fireTableChanged(final String tableName, final Collection<CachedTables.RecordEvent> changedRecords, final Locale locale) {
    logger.info("fireTableChanged event: " + tableName);
    try {
      // fire in EDT thread
      AbstractApplication.getInstance().invokeOnEDT(new Task<Void>() {
        public Void run() throws Exception {
          for (CachedTablesListener listener : listeners) {
            // Listeners that are LocalizedCachedTablesListener instances only hear about their own
            // locale. Plain listeners get events for every locale.
            if ((listener instanceof LocalizedCachedTablesListener) && !((LocalizedCachedTablesListener)listener).getLocale().equals(locale)) {
              continue;
            }
            if (changedRecords != null && !changedRecords.isEmpty()) {
              listener.tableChanged(tableName, changedRecords);
            }
            else {
              listener.tableChanged(tableName, null);
            }
          }
          return null;
        }
      });
    } catch (Throwable exc) {
      logger.log(Level.WARNING, "fireTableChanged", exc);
    }
  }

  /**
   * Fire event on all CachedTablesListener (in the EDT).
   */
  public void fireTablesChanged(final Locale locale) {
    logger.info("fireTablesChanged event");
    try {
      // fire in EDT thread
      AbstractApplication.getInstance().invokeOnEDT(new Task<Void>() {
        public Void run() throws Exception {
          // call listeners
          for (CachedTablesListener listener : listeners) {
            if ((listener instanceof LocalizedCachedTablesListener) && !((LocalizedCachedTablesListener)listener).getLocale().equals(locale)) {
              continue;
            }
            listener.tablesChanged();
          }
          return null;
        }
      });
    } catch (Throwable exc) {
      logger.log(Level.WARNING, "fireTablesChanged", exc);
    }
  }

  /**
   * Returns true only when there is no XML to read, which tells the caller to reload. The removed,
   * new and modified sections are appended in that order as DELETE, INSERT and MODIFY events.
   */
  protected boolean processEvents(CachedTable<?> table, AXml cacheMgrXml, List<CachedTables.RecordEvent> recordEvents) {
    if (cacheMgrXml == null) {
      return true;
    }
    addToRecordEventList(table, CachedTables.Cmd.DELETE, cacheMgrXml.find("removed"), recordEvents);
    addToRecordEventList(table, CachedTables.Cmd.INSERT, cacheMgrXml.find("new"), recordEvents);
    addToRecordEventList(table, CachedTables.Cmd.MODIFY, cacheMgrXml.find("modified"), recordEvents);
    return false;
  }

  /**
   * Returns true when CachedTables cannot patch the records in place. On success, the tables it
   * changed are added to the caller's set.
   */
  protected boolean updateRecords(Collection<String> allModifiedTables, Locale locale, List<CachedTables.RecordEvent> recordEvents) {
    try {
      allModifiedTables.addAll(CachedTables.updateRecords(locale, recordEvents, false));
      return false;
    } catch (CachedTables.MustReloadTableException e) {
      return true;
    }
  }

  protected void addToRecordEventList(CachedTable<?> table, CachedTables.Cmd cmd, AXml recordsXml, List<CachedTables.RecordEvent> recordEvents) {
    if (recordsXml != null) {
      // Walks every child element named like the table and skips elements with any other name.
      AXml recordXml = recordsXml.find(table.getName()); // NOTE: we rely on tableName == nodeName
      while (recordXml != null) {
        recordEvents.add(new CachedTables.RecordEvent(recordXml, cmd));
        recordXml = recordXml.findNext(table.getName());
      }
    }
  }
}
