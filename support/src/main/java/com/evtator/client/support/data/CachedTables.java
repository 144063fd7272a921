package com.evtator.client.support.data;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.Feature;
import com.evtator.model.corpus.impl.HolidayCalendar;
import com.evtator.model.corpus.impl.ImageResolution;
import com.evtator.model.corpus.impl.Mimetype;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.SchemaDefinition;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.BXml;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * <h2>CachedTables are mutable</h2>
 *
 * <p>Changes are mainly done by changing entries in the
 * {@link com.evtator.client.support.data.CachedTable} objects contained in the {@link
 * com.evtator.client.support.data.CachedTables} object.
 *
 * <p>Clients have to be aware, that changes might occur at any time.
 */
public final class CachedTables {

  private static final int DEFAULT_RECORD_CACHE_SIZE = 10000;
  private static final int DEFAULT_ROWID_RECORD_CACHE_SIZE = 1000;

  public static final Logger logger = Logger.getLogger(CachedTables.class.getName());

  private static ConcurrentHashMap<Locale, CachedTables> instances = new ConcurrentHashMap<Locale, CachedTables>();

  private static volatile int recordCacheSize = DEFAULT_RECORD_CACHE_SIZE;
  private static volatile int rowIdRecordCacheSize = DEFAULT_ROWID_RECORD_CACHE_SIZE;

  private static volatile Boolean useBXml = null;

  FeatureUtil featureUtil;
  HolidayCalendarUtil holidayCalendarUtil;
  ImageResolutionUtil imageResolutionUtil;
  MimetypeUtil mimetypeUtil;

  /**
   * Set the cache size for Dataobjects cached by their DataObjectKey.
   * @param recordCacheSize Record cache size
   */
  public static void setRecordCacheSize(int recordCacheSize) {
    CachedTables.recordCacheSize = recordCacheSize;
  }

  /**
   * Set the cache size for Dataobjects cached by their table name and row id.
   * @param rowIdRecordCacheSize Row id record cache size
   */
  public static void setRowIdRecordCacheSize(int rowIdRecordCacheSize) {
    CachedTables.rowIdRecordCacheSize = rowIdRecordCacheSize;
  }

  /**
   * Override the internal data model used for loaded tables.
   *
   * @param useBXml If true use BXml, if false use AXml, if null use the "bxml" attribute of the
   * loaded xml.
   */
  public static void setUseBXml(Boolean useBXml) {
    CachedTables.useBXml = useBXml;
  }

  /**
   * Return CachedTables for given locale.
   * @param locale Locale of cached tables
   * @return Instance of CachedTables, may be null when not found.
   */
  public static CachedTables getInstance(Locale locale) {
    return instances.get(locale);
  }

  /**
   * Return CachedTables for given locale.
   * @param locale Locale of cached tables
   * @return Instance of CachedTables, never null. (Throws when not found.)
   */
  public static CachedTables getInstanceEx(Locale locale) {
    CachedTables result = instances.get(locale);
    if (result == null) {
      throw new IllegalStateException("CachedTables not loaded");
    }
    return result;
  }

  /**
   * Get cached tables object for matching locale and database (DB name is not used here)
   */
  public static CachedTables getInstance(String dbName) {
    Locale locale = getCurrentLocale();
    return getInstance(locale);
  }

  /**
   * Get cached tables object for matching locale and database (DB name is not used here)
   */
  public static synchronized CachedTables getInstanceEx(String dbName) {
    // Unlike the unsynchronized getInstance(String), this throws through Check.notNull when no
    // instance exists for the session locale.
    Locale locale = getCurrentLocale();
    CachedTables instance = getInstance(locale);
    Check.notNull(instance, "cached tables not found for db={0}, locale={1}", dbName, locale);
    return instance;
  }

  private static Locale getCurrentLocale() {
    // Uses the session locale when a session exists; otherwise it falls back to the JVM default
    // locale.
    ApplicationSession appSession = AbstractApplication.getInstance().getSession();
    if (appSession != null) {
      return appSession.getLocale();
    } else {
      return Locale.getDefault();
    }
  }

  public static void clearInstance(Locale locale) {
    instances.remove(locale);
  }

  public static void clearAllInstances() {
    instances.clear();
  }

  public static final class MustReloadTableException extends Exception {

    public MustReloadTableException() {
    }
  }

  private final ConcurrentHashMap<String, CachedTable<?>> tableMap = new ConcurrentHashMap<String, CachedTable<?>>();
  private final ConcurrentHashMap<Class<?>, CachedTable<?>> tableMap2 = new ConcurrentHashMap<Class<?>, CachedTable<?>>();

  /**
   * Load the given xml as cached tables into memory.
   *
   * @param locale Locale
   * @param newTablesXml AXml
   * @param createNewInstance When true throw out the current instance for given locale and create a
   * clean one.
   * @return The new CachedTables
   */
  public static synchronized CachedTables load(Locale locale, AXml newTablesXml,
      boolean createNewInstance) {
    // When createNewInstance is false, the XML is merged into the existing instance. When it is
    // true, the old instance is replaced in the map only after the new one has fully loaded.
    CachedTables cachedTable = instances.get(locale);
    if (cachedTable == null || createNewInstance) {
      cachedTable = new CachedTables(locale);
      cachedTable.load(newTablesXml);
      instances.put(locale, cachedTable);
    } else {
      cachedTable.load(newTablesXml);
    }
    // Utils are rebuilt after every load so they see the current tables. A util whose table is
    // missing keeps its previous value, or stays null.
    cachedTable.initUtils();
    return cachedTable;
  }

  /**
   * Create an empty instance of CachedTables.
   *
   * @param locale Locale
   */
  private CachedTables(final Locale locale) {
    logger.info("CachedTables(" + locale + ") created");
    this.locale = locale;
    // Both record caches are access-ordered LinkedHashMaps (third constructor argument true), so
    // each get moves an entry to the end and removeEldestEntry drops the least recently used one.
    cachedRecords = Collections
        .synchronizedMap(new LinkedHashMap<DataObjectKey<?>, CacheEntry>(200, 0.75F, true) {
          @Override
          protected boolean removeEldestEntry(Map.Entry<DataObjectKey<?>, CacheEntry> eldest) {
            // The limit is read on each insert, so a later setRecordCacheSize call also affects
            // instances that already exist. With the default 10000, inserting the 10001st entry
            // evicts the least recently used one.
            return size() > recordCacheSize;
          }
        });
    // Keys in this cache have the form "tableName:rowId", as built in getCachedRecordByRowId and
    // cacheRecord.
    cachedRecordsByRowId = Collections
        .synchronizedMap(new LinkedHashMap<String, CacheEntry>(200, 0.75F, true) {
          @Override
          protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
            return size() > rowIdRecordCacheSize;
          }
        });
  }

  /**
   * This counter is shared by all instances and locales, so every loaded or reloaded table gets a
   * higher number than any table before it. Cache entries stamped with an older number are treated
   * as stale.
   */
  static final AtomicInteger nextGenerationNumber = new AtomicInteger();

  /**
   * Load all tables as contained in tablesXml
   */
  private void load(AXml tablesXml) {

    // The XML "bxml" attribute defaults to true when absent. A non-null setUseBXml value always
    // overrides it.
    boolean convertToBXml = tablesXml.getAttrBoolean("bxml", true);
    if (useBXml != null) {
      convertToBXml = useBXml;
    }

    for (AXml tableXml : tablesXml.findAll()) {
      String tableName = tableXml.getNodeName();
      // Only child elements whose names end with CachedTable.TABLE_NAME_SUFFIX are tables; any
      // other element is logged and skipped.
      if (!tableName.endsWith(CachedTable.TABLE_NAME_SUFFIX)) {
        logger.warning("CachedTables xml with unexpected element: " + tableName);
        continue;
      }
      
      // strip the suffix and look up the table definition in the schema
      tableName = tableName.substring(0, tableName.length()-CachedTable.TABLE_NAME_SUFFIX.length());
      SchemaDefinition schemaDef = QSchemaDef.SCHEMA_DEF;
      SchemaDefinition.TableDefinition tableDef = schemaDef.getTableDefinition(tableName);
      
      int generationNumber = nextGenerationNumber.incrementAndGet();
      final CachedTable<?> ct;
      // Tables that are not in the schema are still loaded, as CustomRecord rows. Their factory
      // cannot create empty instances.
      if (tableDef != null) {
        logger.info("register table: " + tableName);
        ct = new CachedTable<>(this, tableDef.getDTOFactory(), tableName, generationNumber);
      } else {
        logger.info("register custom table: " + tableName);
        ct = new CachedTable<>(this, new CustomRecordFactory(), tableName, generationNumber);
      }
      ct.load(tableXml, convertToBXml);
      // Registering replaces any table of the same name and DTO class, so reloading into an
      // existing instance overwrites tables but never removes tables that are absent from the new
      // XML.
      registerTable(ct.getDTOClass(), ct);
    }
  }

  /**
   * Initialize util objects (FeatureUtil, HolidayCalendarUtil, ImageResolutionUtil, MimetypeUtil)
   * for the tables that are loaded.
   */
  public void initUtils() {
    // Each util is created only when its table is present, so the matching getter can return null.
    if (getTable(Feature.class) != null) {
      featureUtil = new FeatureUtil(this);
    }

    if (getTable(HolidayCalendar.class) != null) {
      holidayCalendarUtil = new HolidayCalendarUtil(this);
    }
    if (getTable(ImageResolution.class) != null) {
      imageResolutionUtil = new ImageResolutionUtil(this);
    }
    if (getTable(Mimetype.class) != null) {
      mimetypeUtil = new MimetypeUtil(this);
    }
  }

  /**
   * Get the feature util instance.
   *
   * @return The instance of Feature util class
   */
  public FeatureUtil getFeatureUtil() {
    return featureUtil;
  }

  /**
   * Get the holiday calendar util instance. The filtered cached tables of the util are reset.
   *
   * @return Instance of HolidayCalendarUtil class
   */
  public HolidayCalendarUtil getHolidayCalendarUtil() {
    // Throws NullPointerException if no HolidayCalendar table has ever been loaded. The single
    // util instance is shared; the filtered overloads return their own instances instead.
    holidayCalendarUtil.resetFilteredCachedTables();
    return holidayCalendarUtil;
  }

  /**
   * Get the holiday calendar util instance for specific filtered cached tables.
   *
   * @param filteredCachedTables the filtered cached tables to use
   * @return Instance of HolidayCalendarUtil
   *
   * @see ApplicationSession#getFilteredCachedTableGenerator(DomainAccess[], boolean, boolean)
   */
  public HolidayCalendarUtil getHolidayCalendarUtil(FilteredCachedTables filteredCachedTables) {
    // A separate util is created per call, so the filter is not shared with other callers.
    final HolidayCalendarUtil util = new HolidayCalendarUtil(this);
    util.setFilteredCachedTables(filteredCachedTables);
    return util;
  }

  /**
   * Get the holiday calendar util instance for the filtered cached tables the session generates
   * for the given domain access.
   *
   * @param domainAccess the domain access to filter by
   * @param session the client session that generates the filtered cached tables
   * @return Instance of HolidayCalendarUtil
   *
   * @see ApplicationSession#getFilteredCachedTableGenerator(DomainAccess[], boolean, boolean)
   */
  public HolidayCalendarUtil getHolidayCalendarUtil(DomainAccess domainAccess,
      ApplicationSession session) {
    final FilteredCachedTables filteredCachedTables = session
        .getFilteredCachedTableGenerator(new DomainAccess[]{domainAccess}, true, false);
    final HolidayCalendarUtil util = new HolidayCalendarUtil(this);
    util.setFilteredCachedTables(filteredCachedTables);
    return util;
  }
  
  /**
   * Get the imageresolution util instance
   * @return The instance of ImageResolution util class
   */
  public ImageResolutionUtil getImageResolutionUtil() {
    return imageResolutionUtil;
  }
  
  /**
   * Get the util instance for mimetypes.
   *
   * @return Instance of MimetypeUtil.
   */
  public MimetypeUtil getMimetypeUtil() {
    return mimetypeUtil;
  }

  private void registerTable(Class<?> c, CachedTable<?> cachedTable) {
    tableMap.put(cachedTable.getName(), cachedTable);
    if (c != null) {
      tableMap2.put(c, cachedTable);
    }
  }

  private final Locale locale;
  
  public Locale getLocale() {
    return locale;
  }

  public Collection<CachedTable<?>> getTables() {
    return tableMap.values();
  }

  /**
   * Return the CachedTables object for given tablename.
   */
  public CachedTable<?> getTable(String tableName) {
    return tableMap.get(tableName);
  }
  
  /**
   * Return the CachedTables object for given DTO class.
   */
  public <E extends DataObject<E>> CachedTable<E> getTable(Class<E> c) {
    CachedTable table = tableMap2.get(c);
    return table;
  }

  public CachedTable<? extends DataObject<?>> getTablePlain(Class<? extends DataObject<?>> c) {
    CachedTable table = tableMap2.get(c);
    return table;
  }
  
  /**
   * Get a DataObject from the cache or null, if the cache does not contain it or the table is not
   * loaded.
   */
  public <E extends DataObject<E>> E getEntry(DataObjectKey<E> key) {
    // The table is looked up by the runtime class of the key's data object. Returns null when that
    // table is not loaded.
    CachedTable cachedTable = getTable(key.get().getClass());
    if (cachedTable == null) {
      return null;
    }
    return (E) cachedTable.getEntry(key);
  }

  public enum Cmd {MODIFY, INSERT, DELETE}

  public static final class RecordEvent {

    public final AXml recordXml;
    public final Cmd cmd;

    public RecordEvent(AXml recordXml, Cmd cmd) {
      Check.notNull(recordXml, "recordXml is null");
      Check.notNull(cmd, "cmd is null");
      // The record XML is deep-copied so that later changes by the caller cannot alter a queued
      // event.
      this.recordXml = recordXml.cloneMutableDeep();
      // dto_flags are not kept in the copied record
      this.recordXml.setAttr("corpus:dto_flags", null);
      this.cmd = cmd;
    }

    @Override
    public String toString() {
      return "[" + cmd + ": " + recordXml.cloneMutableFlat() + "]";
    }
  }

  /**
   *
   * @param locale Locale of cached tables to be modified.
   * @param recordEvents Recordevents needed to update given tables.
   * @param ignoreProblems Passed on to the table update, insert and delete operations.
   * @return Names of the tables that were modified.
   * @throws MustReloadTableException When a table has to be reloaded.
   */
  public synchronized static Set<String> updateRecords(Locale locale,
      List<RecordEvent> recordEvents, boolean ignoreProblems) throws MustReloadTableException {
    Set<String> modifiedTables = new HashSet<String>();
    Check.notNull(recordEvents, "updateRecord: recordEvents is null");
    if (recordEvents.size() == 0) {
      return modifiedTables;
    }

    // A missing instance is logged with a stack trace but not thrown, so the caller gets an empty
    // set.
    CachedTables cachedTables = instances.get(locale);
    if (cachedTables == null) {
      logger.log(Level.SEVERE, "updateRecords(" + locale + ") called, but no such instance is cached", new Exception());
      return modifiedTables;
    } else {
      cachedTables.updateRecords(recordEvents, ignoreProblems, modifiedTables);
    }
    return modifiedTables;
  }

  private void updateRecords(List<RecordEvent> recordEvents,
                             boolean ignoreProblems,
                             Set<String> modifiedTables) throws MustReloadTableException {
    for (RecordEvent recordEvent : recordEvents) {
      String tableName = recordEvent.recordXml.getNodeName();
      CachedTable<?> table = getTable(tableName);
      if (table == null) {
        logger.warning("updateRecords: table '" + tableName + "' not found in cache");
        continue;
      }

      boolean tableWasModified = false;
      CachedTable<?> newTable = null;
      switch (recordEvent.cmd) {
        case MODIFY:
          if (logger.isLoggable(Level.INFO))
            logger.info("update record " + recordEvent.recordXml.toStringPretty());
          // The table operations return a replacement table, or null when nothing changed. The
          // replacement is registered in place of the old table.
          newTable = table.updateRecord(recordEvent.recordXml, ignoreProblems);
          break;
        case INSERT:
          if (logger.isLoggable(Level.INFO))
            logger.info("insert record " + recordEvent.recordXml.toStringPretty());
          newTable = table.insertRecord(recordEvent.recordXml, ignoreProblems);
          break;
        case DELETE:
          if (logger.isLoggable(Level.INFO))
            logger.info("delete record " + recordEvent.recordXml.toStringPretty());
          newTable = table.deleteRecord(recordEvent.recordXml, ignoreProblems);
          break;
      }

      if (newTable != null) {
        tableWasModified = true;
        registerTable(newTable.getDTOClass(), newTable);
      }

      if (tableWasModified) {
        modifiedTables.add(tableName);
      }
    }

    // Utils are rebuilt only when at least one table changed, so that they point at the
    // replacement tables.
    if (modifiedTables.isEmpty()) {
      return;
    }

    initUtils();
  }


  

  @Override
  public String toString() {
    return "CachedTables: locale=" + locale;
  }

  /**
   * Return the whole content of the cache as one big xml.
   *
   */
  @Deprecated
  public AXml getXml() {
    return toDebugXml();
  }

  public AXml toDebugXml() {
    AXml xml = AXml.createElement("xml");
    for (CachedTable<?> table : getTables()) {
      xml.appendChild(table.toDebugXml());
    }
    return xml;
  }
  
  private static final class CacheEntry {
    /** The cached record */
    public final DataObject<?> record;
    /** Entry is invalid when generationNumber < generationNumber of table */
    public final int generationNumber;
    CacheEntry(DataObject<?> record, int generationNumber) {
      this.record = record;
      this.generationNumber = generationNumber;
    }
  }
  
  /** Record cache by dataObjectKey */
  private final Map<DataObjectKey<?>, CacheEntry> cachedRecords;
  /** Record cache by table/rowid */
  private final Map<String, CacheEntry> cachedRecordsByRowId;
  
  /**
   * Get a record from the instance cache or null, if the record was not yet or is no longer in
   * the cache. The CachedTable parameter supplies the generation number the cache entry is tested
   * against. Don't use with unrelated cached table.
   * @param <T> Type of DataObject
   * @param cachedTable Table to get cached record from.
   * @param key DataObjectKey of wanted record
   * @return Cached Record or null when not cached.
   */
  <T extends DataObject<T>> T getCachedRecordByKey(CachedTable<T> cachedTable, DataObjectKey<T> key) {
    CacheEntry entry = cachedRecords.get(key);
    if (entry == null) {
      return null;
    }
    // A table with a higher generation number than the entry means the entry was cached from an
    // older table. The entry is dropped and reported as a miss.
    if (entry.generationNumber < cachedTable.getGenerationNumber()) {
      cachedRecords.remove(key);
      return null;
    }
    return (T) entry.record;
  }

  /**
   * Cache a record in the instance cache.
   * @param cachedTable Table the record belongs to.
   * @param key DataObjectKey of the record
   * @param record The record that is supposed to be cached.
   */
  void cacheRecord(CachedTable<?> cachedTable, DataObjectKey<?> key, DataObject<?> record) {
    // Only detached AXml records, not BXml records, are expected in the cache.
    assert !(record.xml() instanceof BXml);
    assert record.xml().getParentNode() == null;
    // The key is cloned before it is stored, so later changes to the caller's key object do not
    // corrupt the map.
    cachedRecords.put(key.cloneKey(), new CacheEntry(record, cachedTable.getGenerationNumber()));
  }

  /**
   * Get a record from the instance cache or null, if the record was not yet or is no longer in
   * the cache.
   * @param <T> Type of DataObject, e.g. Asset
   * @param cachedTable Table to get cached record from.
   * @param rowId Row id of DataObject
   * @return Cached Record or null when not cached.
   */
  <T extends DataObject<T>> T getCachedRecordByRowId(CachedTable<T> cachedTable, String rowId) {
    final String key = cachedTable.getName() + ":" + rowId;
    CacheEntry entry = cachedRecordsByRowId.get(key);
    // An entry whose record has null XML is treated as a miss, but it is left in the map.
    if (entry == null || entry.record.xml() == null) {
      return null;
    }
    if (entry.generationNumber < cachedTable.getGenerationNumber()) {
      // entry stems from an older generation of the table
      cachedRecordsByRowId.remove(key);
      return null;
    }
    return (T) entry.record;
  }

  /**
   * Cache a record by generationNumber and rowId in the instance cache.
   * @param cachedTable Table the record belongs to.
   * @param rowId Row id of DataObject
   * @param record The record that is supposed to be cached.
   */
  void cacheRecord(CachedTable<?> cachedTable, String rowId, DataObject<?> record) {
    assert !(record.xml() instanceof BXml);
    assert record.xml().getParentNode() == null;
    final String key = cachedTable.getName() + ":" + rowId;
    cachedRecordsByRowId.put(key, new CacheEntry(record, cachedTable.getGenerationNumber()));
  }
  
}
