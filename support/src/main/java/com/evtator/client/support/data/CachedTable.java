package com.evtator.client.support.data;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.SchemaDefinition;
import com.evtator.support.rmi.RMIClientType;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.BXml;
import com.evtator.support.xml.BXmlStore;
import com.evtator.support.xml.CXml;

import java.util.Iterator;
import java.util.logging.Level;

/**
 * Cache access to evtator table in XML format. This class is not thread safe.
 */
public class CachedTable<T extends DataObject<T>> implements Cloneable {

	public static String TABLE_NAME_SUFFIX = "s";

	public static String ATTR_ROWID = "rowid";
	
	public static String ATTR_TCN = "tcn";

	private final CachedTables cachedTables;
	

	/**
	 * Table XML stored as {@link CXml} or {@link BXml}.
	 */
	private AXml tableXml;

	/**
	 * Integer used to identify the version of the cached table, {@code tableXML} is never changed, new versions
	 * of the cached table are created by cloning this.
	 */
	private final int generationNumber;
	
	protected String tableName;
	
	protected String parentName;
	
	private SchemaDefinition.DTOFactory dtoFactory;

	private int size;

	@SuppressWarnings("hiding")
	public CachedTable(CachedTables cachedTables, SchemaDefinition.DTOFactory dtoFactory, String tableName, int generationNumber) {
		this.cachedTables = cachedTables;
		this.dtoFactory = dtoFactory;
		this.tableName = tableName;
		// The parent element name is the table name plus the suffix, so a table "x" is wrapped in
		// "xs", as used by toDebugXml.
		this.parentName = tableName + TABLE_NAME_SUFFIX;
		this.generationNumber = generationNumber;
	}



	private CachedTable(CachedTable<T> other) {
		this.cachedTables = other.cachedTables;
		this.dtoFactory = other.dtoFactory;
		this.tableName = other.tableName;
		this.parentName = other.parentName;
		// A clone always takes a fresh generation number from the shared counter, so every
		// modified copy is distinguishable from the table it came from.
		this.generationNumber = CachedTables.nextGenerationNumber.incrementAndGet();
		this.size = other.size;
		// Deep copy so that edits on the new generation never touch the XML that readers of the
		// old generation still iterate.
		this.tableXml = other.tableXml.cloneDeep();
	}
	
	@Override
	protected CachedTable<T> clone() {
		return new CachedTable<>(this);
	}



	public final int getGenerationNumber() {
		return generationNumber;
	}

	
	/**
	 * Returns the data class of this cached table.
	 *
	 * @return Data object class of this cached table, or null for custom records.
	 */
	public Class<T> getDTOClass() {
		Class<T> cl = dtoFactory.getDTOClass();
		// Custom records share one factory class, so callers get null instead of a class that does
		// not identify the table.
		if (CustomRecord.class.isAssignableFrom(cl)) {
			return null;
		} else {
			return cl;
		}
	}


	/**
	 * Loads new table data. This method can only be called once.
	 * 
	 * @param tableXml XML table data
	 * @param convertToBXml if true the XML data is converted to BXml
	 */
	public void load(AXml tableXml, boolean convertToBXml) {
		// Load fills the table once; later changes go through clone-based updates, never by
		// reloading the same instance.
		if (this.tableXml != null)
			throw new IllegalStateException("Load method called twice on table " + tableName);
		assert ! (tableXml instanceof BXml) : "already a BXml: " + tableXml.getNodeName();

		// detach table element from its parent
		tableXml.remove();
		// A server-supplied size wins over counting children and is stripped so it does not stay
		// on the stored table element.
		if (tableXml.getAttrObject("size") != null) {
			size = tableXml.getAttrInt("size");
			tableXml.setAttr("size", null);
		} else {
			size = tableXml.countChildElements();
		}

		if (convertToBXml) {
			long t1 = System.currentTimeMillis();
			BXmlStore bxmlStore = new BXmlStore();
			bxmlStore.useStringPooling();
			bxmlStore.setMapBXmlNodes(false);
			BXml bxmlTableXml = BXmlStore.toBXml(bxmlStore, tableXml);
			// Dropping the reference before trimming lets the source tree be collected while the
			// store is compacted.
			tableXml = null;
			bxmlStore.trimToSize();
			tableXml = bxmlTableXml;
			long t2 = System.currentTimeMillis();
			CachedTables.logger.info("converted table to BXml: " + tableName + ", time " + (t2 - t1) + " ms");
		}

		this.tableXml = tableXml;
	}


	/**
	 * Creates a new instance of the internal DTO class. The new instance is not attached to this table.
	 * 
	 * @param xml Buffer to store the data XML. 
	 * @return New instance of internal DTO.
	 */
	@SuppressWarnings("unchecked")
	public T createRecord(AXml xml) {
		// Each call builds a new DTO around the given XML; nothing is added to the table or the
		// record cache.
		return (T) dtoFactory.newDTOInstance(xml);
	}

	/**
	 * Creates a new instance of the internal DTO class. The new instance is not attached to this table.
	 * 
	 * @param xml Buffer to store the data XML. 
	 * @return New instance of internal DTO.
	 */
	@SuppressWarnings("unchecked")
	private T createRecordInternal(AXml xml) {
		return (T) dtoFactory.newDTOInstance(xml);
	}


	public AXml getTableXml() {
		return tableXml;
	}

	@SuppressWarnings("synthetic-access")
	public String getName() {
		return tableName;
	}

	/** 
	 * Returns the number of table records.
	 * 
	 *	@return Number of table records.
	 */
	@SuppressWarnings("synthetic-access")
	public int size() {
		return size;
	}

	@SuppressWarnings("javadoc")
	public String getRowId(AXml recordXml) {
		return recordXml.getAttr(ATTR_ROWID);
	}

	@SuppressWarnings("javadoc")
	public String getRowIdEx(AXml recordXml) {
		String key = recordXml.getAttr(ATTR_ROWID);
		Check.notNull(key, "no row id found: {0}", new Object[] { recordXml });
		return key;
	}

	@SuppressWarnings("javadoc")
	public String getRowIdEx(DataObject<?> dto) {
		String key = dto.xml().getAttr(ATTR_ROWID);
		Check.notNull(key, "no row id found: {0}", new Object[] { dto.xml() });
		return key;
	}

	@SuppressWarnings("javadoc")
	public int getTCN(DataObject<?> dto) {
		return dto.xml().getAttrInt(ATTR_TCN, -1);
	}


	/**
	 * Returns an iterable over all records of this table.
	 */
	public Iterable<T> getRecords() {
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				// The iterator type is picked per call, so an iterable obtained before load still
				// sees the XML set by load.
				if (tableXml instanceof BXml) {
					return new RecordsIteratorBXml((BXml) tableXml);
				} else {
					return new RecordsIteratorCXml(tableXml);
				}
			}
		};
	}

	/**
	 * Iterates over all child elements of the table Xml.
	 */
	private final class RecordsIteratorBXml implements Iterator<T> {
		private BXml nextNode;
		RecordsIteratorBXml(BXml tableXml) {
			// A first child id of zero means the table has no records; starting at a null node
			// makes hasNext false at once.
			if (tableXml.getFirstChildID() != 0) {
				nextNode = new BXml(tableXml);
				nextNode.seekFirstChild();
			} else {
				nextNode = null;
			}
		}
		public boolean hasNext() {
			return nextNode != null;
		}
		public T next() {
			// The returned record gets its own cursor copy, so advancing the iterator does not
			// move the record it already handed out.
			BXml node = new BXml(nextNode);

			// After the last sibling the cursor is cleared, and a further next call fails on the
			// null cursor.
			if (! nextNode.seekNextSibling())
				nextNode = null;

			return createRecordInternal(node);
		}
		public void remove() {
			throw new UnsupportedOperationException("remove");
		}
	}


	/**
	 * Iterates over all child elements of the table Xml.
	 */
	private final class RecordsIteratorCXml implements Iterator<T> {
		private AXml nextNode;
		RecordsIteratorCXml(AXml tableXml) {
			nextNode = tableXml.getFirstChildElement();
		}
		public boolean hasNext() {
			return nextNode != null;
		}
		public T next() {
			AXml node = nextNode;
			nextNode = nextNode.getNextSiblingElement();
			// Records are deep mutable copies, so a caller changing a DTO does not alter the
			// shared table XML.
			return createRecordInternal(node.cloneMutableDeep());
		}
		public void remove() {
			throw new UnsupportedOperationException("remove");
		}
	}


	/**
	 * Returns a DTO by its row id. Caches result in the cached tables.
	 *
	 * @param rowId search id
	 * 
	 * @return DTO with matching row id or null.
	 */
	@SuppressWarnings("synthetic-access")
	public T getByRowId(String rowId) {
		if (rowId == null)
			return null;

		// The record cache is consulted first; only a miss scans the table linearly by row id.
		T cachedRecord = cachedTables.getCachedRecordByRowId(this, rowId);
		if (cachedRecord != null)
			return cachedRecord;

		AXml node = getByRowIdAsXml(rowId);
		if (node != null) {
			// The XML from the scan is shared with the table, so it is copied before being wrapped
			// and cached.
			T record = createRecordInternal(node.cloneMutableDeep());
			cachedTables.cacheRecord(this, rowId, record);
			return record;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the XML (shared instance!) of the record with the given row ID.
	 * @param rowId
	 * @return null if no row with the given ID was found.
	 */
	private AXml getByRowIdAsXml(String rowId) {
		// Both branches scan all children in order and return the first row with the id, so a
		// lookup costs time linear in the table size.
		if (tableXml instanceof BXml) {
			// lookup by id
			if (((BXml) tableXml).getFirstChildID() != 0) {
				BXml node = new BXml((BXml) tableXml);
				node.seekFirstChild();
				do {
					if (rowId.equals(node.getAttr(ATTR_ROWID)))
						return node;
				} while (node.seekNextSibling());
			}
		} else {
			// lookup by id
			for (AXml node = tableXml.getFirstChildElement(); node != null; node = node.getNextSiblingElement()) {
				if (rowId.equals(node.getAttr(ATTR_ROWID)))
					return node;
			}
		}
		return null;
	}


	/**
	 * Searches the data object with the given primary key.
	 *
	 * @param primKey Primary key value to search.
	 * @return Found record or null.
	 */
	@SuppressWarnings("synthetic-access")
	public T getEntry(DataObjectKey<T> primKey) {
		if (primKey == null)
			return null;
		
		T cachedRecord = cachedTables.getCachedRecordByKey(this, primKey);
		if (cachedRecord != null)
			return cachedRecord;
		
		// Every iterated record is a fresh wrapper; on a match it is copied again before caching,
		// and non-matches release their data interface.
		for (T record : getRecords()) {
			if (primKey.equals(record.getPrimaryKeyUnchecked())) {
				record = createRecordInternal(record.xml().cloneMutableDeep());
				cachedTables.cacheRecord(this, primKey, record);
				return record;
			}
			record.xml().removeDataInterface();
			record = null;
		}
		return null;
	}


	/**
	 * Searches the data object with the given primary key.
	 *
	 * @param primKey Primary key value to search.
	 * @return Found record or null.
	 */
	@SuppressWarnings("unchecked")
	public DataObject<?> getEntryRaw(DataObjectKey<?> primKey) {
		// The unchecked cast is not verified; a key of another table type simply finds no equal
		// primary key.
		return getEntry((DataObjectKey<T>) primKey);
	}


	/**
	 * Updates a record in the cached table.
	 *
	 * @param newRecordXml Record XML, must contain row id.
	 * @param ignoreProblems If true ignore any reload requests, used to load table data initially.
	 * @return New table if record was updated or removed, null otherwise.
	 */
	protected CachedTable<T> updateRecord(AXml newRecordXml, boolean ignoreProblems) throws CachedTables.MustReloadTableException {
		// check parameters
		Check.notNull(newRecordXml, "updateRecord: xml is null", new Object[0]);
		// Records must carry this table's element name, and getRowIdEx fails when the row id
		// attribute is missing.
		Check.isTrue(newRecordXml.getNodeName().equals(getName()), "updateRecord: wrong XML record given: {0}", new Object[] { newRecordXml.getNodeName() });
				
		String rowId = getRowIdEx(newRecordXml);
		AXml oldRecordXml = getByRowIdAsXml(rowId);
		if (oldRecordXml == null) {
			if (ignoreProblems) {
				if (CachedTables.logger.isLoggable(Level.INFO))
					CachedTables.logger.warning("updateRecord[" + getName() + "]: record does not exist: " + newRecordXml);
				return null;
			} else {
				// update triggered on non-existing record, reload the whole table
				if (CachedTables.logger.isLoggable(Level.WARNING))
					CachedTables.logger.warning("updateRecord[" + getName() + "]: record does not exist --> must reload table: " + newRecordXml);
				throw new CachedTables.MustReloadTableException();
			}
		}
		
		int oldTCN = oldRecordXml.getAttrInt(ATTR_TCN, -1);
		int newTCN = newRecordXml.getAttrInt(ATTR_TCN, -1);
		// A TCN not above the stored one means this change was already applied; a missing TCN (-1)
		// disables the check.
		if (oldTCN >= 0 && newTCN >= 0 && newTCN <= oldTCN) {
			// new record already loaded, discard it
			if (CachedTables.logger.isLoggable(Level.INFO))
				CachedTables.logger.info("updateRecord[" + getName() + "]: ignoring old record with TCN = " + newTCN + ", actual TCN = " + oldTCN + ": " + newRecordXml);
			return null;
		}
		
		// disabled records are removed, disabled hierarchical records require a table reload
		if (newRecordXml.getAttrBoolean("enabled", true) == false
				&& AbstractApplication.getInstance().getClientType() != RMIClientType.JAVAADMIN) {
			T record = createRecordInternal(newRecordXml.cloneMutableFlat()); 
			// Dropping a disabled hierarchical record could leave children pointing at a missing
			// parent, so the whole table is reloaded instead.
			if (! ignoreProblems
					&& record instanceof DTOMetaInfo.Hierarchical
					&& ((DTOMetaInfo.Hierarchical) record).isHierarchical()) {

				if (CachedTables.logger.isLoggable(Level.WARNING))
					CachedTables.logger.warning("updateRecord[" + getName() + "]: hierarchical record disabled --> must reload table: " + newRecordXml);
				
				throw new CachedTables.MustReloadTableException();
			}
			
			return deleteRecord(newRecordXml, ignoreProblems);
		}
		
		// The current table stays unchanged; the caller swaps in the returned copy, which carries
		// a new generation number.
		CachedTable<T> newTable = clone();
		
		// replace old record with new one
		if (tableXml instanceof BXml) {
			newTable.addOrReplaceRecordBXml(newRecordXml, (BXml) oldRecordXml);
		} else {
			newTable.addOrReplaceRecordCXml(newRecordXml, (CXml) oldRecordXml);
		}
		
		return newTable;
	}


	/**
	 * Removes a record from the cached table.
	 *
	 * @param newRecordXml Record XML, must contain row id and have a TCN >= actual TCN.
	 * @param ignoreProblems If <tt>true</tt> ignore any reload requests.
	 * @return New table if record was removed, <tt>null</tt> otherwise.
	 */
	protected final CachedTable<T> deleteRecord(AXml newRecordXml, boolean ignoreProblems) {
		// check parameters
		Check.notNull(newRecordXml, "deleteRecord: xml is null", new Object[0]);
		Check.isTrue(newRecordXml.getNodeName().equals(getName()), "deleteRecord: wrong XML record given: {0}", new Object[] { newRecordXml.getNodeName() });
		
		String rowId = getRowIdEx(newRecordXml);
		AXml oldRecordXml = getByRowIdAsXml(rowId);
		if (oldRecordXml == null) {
			if (CachedTables.logger.isLoggable(Level.INFO))
				CachedTables.logger.info("deleteRecord[" + getName() + "]: record does not exist: " + newRecordXml);
			return null;
		}
		
		int oldTCN = oldRecordXml.getAttrInt(ATTR_TCN, -1);
		int newTCN = newRecordXml.getAttrInt(ATTR_TCN, -1);
		
		// Unlike insert and update, an equal TCN still deletes, since a delete may carry the same
		// TCN as the last stored version.
		if (oldTCN >= 0 && newTCN >= 0 && newTCN < oldTCN) {
			// already loaded a newer record
			if (CachedTables.logger.isLoggable(Level.INFO))
				CachedTables.logger.info("deleteRecord[" + getName() + "]: ignoring old record with TCN = " + newTCN + ", actual TCN = " + oldTCN + ": " + newRecordXml);
			return null;
		}

		CachedTable<T> newTable = clone();
		
		newTable.deleteRecord(rowId, oldRecordXml);
		
		// Size is only decremented after a record was actually found and removed.
		newTable.size--;
		return newTable;
	}


	/**
	 * Removes a record from the cached table.
	 * 
	 * @param rowId ID
	 * @param oldRecordXml instance of the XML of the record from the current cached table
	 */
	private void deleteRecord(String rowId, AXml oldRecordXml) {
		if (tableXml instanceof BXml) {
			
			BXmlStore store = ((BXml) tableXml).getStore();
			// The old node belongs to the source table; the same id is reopened in the cloned
			// store so removal hits the copy.
			oldRecordXml = new BXml(store, ((BXml) oldRecordXml).getId());
			
		} else {
			// lookup the record in the cloned table XML
			oldRecordXml = getByRowIdAsXml(rowId);
		}
		
		oldRecordXml.remove();
	}


	/**
	 * Inserts a record into the cached table.
	 *
	 * @param newRecordXml Record XML, must contain row id and have a TCN >= actual TCN.
	 * @param ignoreProblems If <tt>true</tt> ignore any reload requests, used to load table data initially.
	 * @return New table if record was created, <tt>null</tt> otherwise.
	 */
	protected final CachedTable<T> insertRecord(AXml newRecordXml, boolean ignoreProblems) {
		// check parameters
		Check.notNull(newRecordXml, "insertRecord: xml is null", new Object[0]);
		Check.isTrue(newRecordXml.getNodeName().equals(getName()), "insertRecord: wrong XML record given: {0}", new Object[] { newRecordXml.getNodeName() });
		String rowId = getRowIdEx(newRecordXml);
		AXml oldRecordXml = getByRowIdAsXml(rowId);

		// check if record already exists
		if (oldRecordXml != null) {
			int oldTCN = oldRecordXml.getAttrInt(ATTR_TCN, -1);
			int newTCN = newRecordXml.getAttrInt(ATTR_TCN, -1);
			// An existing row with a newer or equal TCN wins; otherwise the insert acts as a
			// replace and the size stays the same.
			if (oldTCN >= 0 && newTCN >= 0 && newTCN <= oldTCN) {
				// new record already loaded, discard it
				if (CachedTables.logger.isLoggable(Level.INFO))
					CachedTables.logger.info("insertRecord[" + getName() + "]: ignoring old record with TCN = " + newTCN + ", actual TCN = " + oldTCN + ": " + newRecordXml);
				return null;
			}
			
			if (CachedTables.logger.isLoggable(Level.INFO))
				CachedTables.logger.info("insertRecord[" + getName() + "]: record already exists (old TCN "
						+ oldTCN + ", new TCN " + newTCN + ") --> replacing it: " + newRecordXml);
		}
		
		CachedTable<T> newTable = clone();

		if (tableXml instanceof BXml) {
			newTable.addOrReplaceRecordBXml(newRecordXml, (BXml) oldRecordXml);
		} else {
			newTable.addOrReplaceRecordCXml(newRecordXml, (CXml) oldRecordXml);
		}

		if (oldRecordXml == null) {
			newTable.size++;
		}
		
		return newTable;
	}

	/**
	 * Add or replace an record in a BXml based cached table.
	 * 
	 * @param newRecordXml
	 * @param oldRecordXml instance of the XML of the record from the current cached table
	 */
	private void addOrReplaceRecordBXml(AXml newRecordXml, BXml oldRecordXml) {
		BXmlStore store = ((BXml) tableXml).getStore();
		
		// The record is copied before import so the caller's XML is not pulled into this table's
		// store.
		BXml newBXmlNode = store.importXml(newRecordXml.cloneMutableDeep());
		if (oldRecordXml != null) {
			// replace by new one
			oldRecordXml = new BXml(store, oldRecordXml.getId());
			oldRecordXml.replace(newBXmlNode);
			// re-set table xml reference to the current node in the store
			tableXml = new BXml(store, ((BXml) tableXml).getId());
		} else {
			tableXml.appendChild(newBXmlNode);
		}
	}

	/**
	 * Add or replace an record in a CXml based cached table.
	 * 
	 * @param newRecordXml
	 * @param oldRecordXml instance of the XML of the record from the current cached table
	 */
	private void addOrReplaceRecordCXml(AXml newRecordXml, CXml oldRecordXml) {
		newRecordXml = newRecordXml.cloneMutableDeep();
		if (oldRecordXml != null) {
			// replace by new one 
			String rowId = getRowId(oldRecordXml);
			// The passed node comes from the source tree of the clone, so the matching row is
			// looked up in this table's copy.
			oldRecordXml = (CXml) getByRowIdAsXml(rowId);
			oldRecordXml.replace(newRecordXml);
		} else {
			tableXml.appendChild(newRecordXml);
		}
	}

	/**
	 * Provide an AXml view of the cached table for debugging purpose. This method is less performant than
	 * the usual iterator-based {@link #getRecords()} because it materializes an AXml subtree for each call.
	 * 
	 * @return AXml representation 
	 */
	public AXml toDebugXml() {
		AXml xml = AXml.createElement(parentName);
		// Every call copies all records, so the cost grows with the table size.
		for (AXml record: tableXml.findAll())
			xml.appendChild(record.cloneMutableDeep());
		return xml;
	}

}
