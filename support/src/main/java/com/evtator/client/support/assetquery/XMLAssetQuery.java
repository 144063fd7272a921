package com.evtator.client.support.assetquery;

import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Asset query class based on XML data.
 */
public class XMLAssetQuery extends XMLAssetQueryBase implements AssetQuery, Cloneable {
	/**
	 * Set once the conditions have been preprocessed. It is not volatile and is not reset when the
	 * search XML changes.
	 */
	private boolean isPrepared;
	private volatile int rowLimit = -1;
	private volatile int expandRowLimit = -1;
	private volatile int relLimit = -1;
	/**
	 * Paging state. startRow is the index of the first row, and totalRowCount stays -1 until a
	 * count is known.
	 */
	private volatile int rowCount = 0;
	private volatile int totalRowCount = -1;
	private volatile int startRow = 0;
	private volatile boolean hasMoreRows;
	/**
	 * Null means no row-count flag was ever set. The value is written as-is into the count-rows
	 * attribute.
	 */
	private volatile Boolean countRows = null;
	private volatile boolean generateTitle;
	private volatile boolean sortingDisabled;
	private volatile boolean historyDisabled;
	private volatile Boolean showNameInTab;
	private volatile boolean sql;
	private List<AssetCacheKey> expandKeys;
	private volatile Collection<AssetRef> updatedAssetRefs;

	/**
	 * Create a new asset query instance.
	 * 
	 */
	public XMLAssetQuery() {
		super();
	}

	/**
	 * Create a new asset query instance.
	 * 
	 * @param queryId ID of XML asset query.
	 * @param queryTitle Title of XML asset query.
	 * @param searchXml Search XML.
	 * @param cloneXml Indicates if an additional clone of the search XML has to be created.
	 */
	public XMLAssetQuery(int queryId, String queryTitle, Xml searchXml, boolean cloneXml) {
		super(queryId, queryTitle, searchXml, cloneXml);
		initFromXml(searchXml);
	}

	/**
	 * Create a new asset query instance.
	 * 
	 * @param queryId ID of XML asset query.
	 * @param queryTitle Title of XML asset query.
	 * @param searchXml Search XML.
	 */
	public XMLAssetQuery(int queryId, String queryTitle, Xml searchXml) {
		super(queryId, queryTitle, searchXml);
		initFromXml(searchXml);
	}

	/**
	 * Create a new asset query instance.
	 * 
	 * @param queryTitle Title of XML asset query.
	 */
	public XMLAssetQuery(String queryTitle) {
		super(queryTitle);
	}

	/**
	 * Create a new asset query instance.
	 * 
	 * @param searchXml Search XML.
	 * @param cloneXml Indicates if an additional clone of the search XML has to be created.
	 */
	public XMLAssetQuery(Xml searchXml, boolean cloneXml) {
		super(searchXml, cloneXml);
		initFromXml(searchXml);
	}

	/**
	 * Create a new asset query instance.
	 * 
	 * @param searchXml Search XML.
	 */
	public XMLAssetQuery(Xml searchXml) {
		super(searchXml);
		initFromXml(searchXml);
	}

	/**
	 * SQL mode is read from the XML only once, at construction. After that, setSQLMode is the only
	 * way to change it.
	 */
	private void initFromXml(Xml searchXml) {
		// Init some attributes from XML
		if (searchXml != null) {
			sql = super.isSQLMode();
		}
	}

	/**
	 * Row limit of the query; a negative value means no limit.
	 */
	@Override
	public int getRowLimit() {
		return rowLimit;
	}

	@Override
	public void setRowLimit(int rowLimit) {
		this.rowLimit = rowLimit;
	}

	/**
	 * Expand row limit of the query; a negative value means no limit.
	 */
	@Override
	public int getExpandRowLimit() {
		return expandRowLimit;
	}

	@Override
	public void setExpandRowLimit(int rowLimit) {
		this.expandRowLimit = rowLimit;
	}

	@Override
	public int getRelLimit() {
		return relLimit;
	}

	@Override
	public void setRelLimit(int relLimit) {
		this.relLimit = relLimit;
	}

	@Override
	public int getStartRow() {
		return startRow;
	}

	@Override
	public void setStartRow(int rowIndex) {
		this.startRow = rowIndex;
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public void setRowCount(int count) {
		this.rowCount = count;
	}

	@Override
	public int getTotalRowCount() {
		return totalRowCount;
	}

	@Override
	public void setTotalRowCount(int count) {
		this.totalRowCount = count;
	}

	@Override
	public Boolean isCountRows() {
		return countRows;
	}

	@Override
	public void setCountRows(boolean countRows) {
		this.countRows = countRows;
	}

	@Override
	public boolean hasMoreRows() {
		// Falls back to counting only when counting was requested and both counts are known.
		// Example: startRow 50, rowCount 25, totalRowCount 100 gives 75 < 100, so it returns true.
		return hasMoreRows || (countRows == Boolean.TRUE && rowCount >= 0 && totalRowCount >= 0 && startRow + rowCount < totalRowCount);
	}

	@Override
	public void setHasMoreRows(boolean hasMoreRows) {
		this.hasMoreRows = hasMoreRows;
	}

	@Override
	public boolean isSQLMode() {
		return sql;
	}

	@Override
	public void setSQLMode(boolean enableSQL) {
		this.sql = enableSQL;
	}

	@Override
	public AXml getSearchXml() {
		return (AXml) super.getSearchXml();
	}

	/**
	 * The list is created lazily. A null collection throws NullPointerException.
	 */
	public void addExpandKeys(Collection<AssetCacheKey> keys) {
		if (expandKeys == null) {
			expandKeys = new ArrayList<>(keys.size());
		}
		expandKeys.addAll(keys);
	}

	@Override
	public List<AssetCacheKey> getExpandKeys() {
		return expandKeys != null ? expandKeys : Collections.emptyList();
	}

	/**
	 * @see {@link com.evtator.client.support.assetquery.AssetQuery#isGenerateTitle()}
	 */
	@Override
	public boolean isGenerateTitle() {
		return generateTitle;
	}
	
	/**
	 * @see {@link com.evtator.client.support.assetquery.AssetQuery#setGenerateTitle(boolean)}
	 */
	@Override
	public void setGenerateTitle(boolean v) {
		generateTitle = v;
	}
	
	@Override
	public boolean isSortingDisabled() {
		return sortingDisabled;
	}
	
	@Override
	public void setUserSortingDisabled(boolean v) {
		sortingDisabled = v;
	}
	
	@Override
	public void setHistoryDisabled(boolean v) {
		historyDisabled = v;
	}

	@Override
	public void setShowNameInTab(Boolean show) {
		showNameInTab = show;
	}

	@Override
	public Boolean isShowNameInTab() {
		return showNameInTab;
	}
	
	@Override
	public boolean isHistoryDisabled() {
		return historyDisabled;
	}
	
	@Override
	public XMLAssetQuery clone() {
		try {
			XMLAssetQuery other = (XMLAssetQuery) super.clone();
			if (expandKeys != null) {
				other.expandKeys = new ArrayList<>(expandKeys);
			}
			return other;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	
	public void setUpdatedAssetRefs(Collection<AssetRef> assetRefs) {
		this.updatedAssetRefs = assetRefs;
	}
	
	public Collection<AssetRef> getUpdatedAssetRefs() {
		return updatedAssetRefs;
	}

	@Override
	public void preprocessQueryCondition() {
		// Runs at most once per instance, because it strips attributes and removes empty
		// conditions from the live search XML.
		if (getSearchXml() != null && !isPrepared) {
			preprocessQueryCondition(getSearchXml());
			isPrepared = true;
		}
	}

	/**
	 * Clears altresults and refid on each condition and drops empty conditions. A removed
	 * condition's children are not visited.
	 */
	private static void preprocessQueryCondition(AXml node) {
		if ("condition".equals(node.getNodeName())) {
			node.setAttr("altresults", null);						// reset alternate results
			node.setAttr("refid", null);
			if (isEmptyCondition(node)) {
				node.remove();
				return;
			}
		}
		
		for (AXml child : node.findAll()) {
			preprocessQueryCondition(child);
		}
	}

	@Override
	public AXml getSearchXmlForSave() {
		// The live search XML is cloned first, so saving never alters the query being edited.
		AXml searchXml = getSearchXml().cloneMutableDeep();

		cleanupSearchXmlForSave(searchXml);

		return searchXml;
	}

	/**
	 * Unlike getSearchXmlForSave, this alters the live search XML in place.
	 */
	public void cleanupSearchXmlForSave() {
		cleanupSearchXmlForSave(getSearchXml());
	}

	public static void cleanupSearchXmlForSave(AXml searchXml) {
		// ensure namespace is declared
		searchXml.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/", "corpus");

		// remove empty sort orders
		AXml sortings = searchXml.find("sortorders");
		// A sortorders element with no child order is removed before saving.
		if (sortings != null && sortings.getFirstChildElement() == null) {
			sortings.remove();
		}

		preprocessQueryCondition(searchXml);
	}

	@Override
	public AXml getSearchXmlForExecute() {
		// clone search XML
		AXml searchXml = getSearchXml().cloneMutableDeep();

		// Every execute-only attribute goes onto the clone. The stored search XML never carries
		// paging or limit attributes.
		if (sql) {
			searchXml.setAttr("sql", true);
		}

		// pass the row count flag
		searchXml.setAttr("count-rows", countRows);

		// add limit
		if (rowLimit >= 0) {
			searchXml.setAttr("limit", rowLimit);
			// The row limit is applied to both "limit" and "full", and the start row likewise to
			// "start-row" and "start-full".
			searchXml.setAttr("full", rowLimit);
		}
		searchXml.setAttr("start-row", startRow);
		searchXml.setAttr("start-full", startRow);

		// add expand limit
		if (expandRowLimit >= 0) {
			searchXml.setAttr("expand-limit", expandRowLimit);
		}

		// A relation limit of 0 or below means unlimited, so Integer.MAX_VALUE is sent.
		searchXml.setAttr("rel-limit", relLimit > 0 ? relLimit : Integer.MAX_VALUE);

		// add namespace
		searchXml.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/", "corpus");

		// add asset-versions
        if (updatedAssetRefs != null) {
			// Every updated ref is sent with its id, version and ccn.
			AXml assetVersionsXml = searchXml.create("asset-versions");
	        for (AssetRef assetRef : updatedAssetRefs) {
	            AXml assetVersionXml = AXml.createElement("asset");
	            assetVersionsXml.appendChild(assetVersionXml);
	            assetVersionXml.setAttr("id", assetRef.getId());
	            assetVersionXml.setAttr("version", assetRef.getVersion());
	            assetVersionXml.setAttr("ccn", assetRef.getCcn());
	        }
        }

		return searchXml;
	}

	/**
	 * Starts a builder at the query's root search XML. Each add method returns a builder for the
	 * newly created node, so calls nest rather than chain on the same node.
	 */
	public Condition condition() {
		return new Condition(searchXml);
	}

	/**
	 * Condition builder for an asset query xml /query/condition.
	 */
	public final class Condition {
		public final AXml xml;

		Condition(Xml xml) {
			this.xml = (AXml) xml;
		}

		public Condition addCondition(String key, Object value) {
			return new Condition(XMLAssetQuery.this.addCondition(xml, key, null, value));
		}

		public Condition addCondition(String key, String operator, Object value) {
			return new Condition(XMLAssetQuery.this.addCondition(xml, key, operator, value));
		}

		public Condition addInCondition(String key, Iterable<?> values, char sepChar) {
			return new Condition(XMLAssetQuery.this.addInCondition(xml, key, values, sepChar));
		}

		public Condition addIsNullCondition(String key) {
			return new Condition(XMLAssetQuery.this.addIsNullCondition(xml, key));
		}

		public Condition addAnd() {
			return new Condition(XMLAssetQuery.this.createAnd(xml));
		}

		public Condition addOr() {
			return new Condition(XMLAssetQuery.this.createOr(xml));
		}

		public Condition addNot() {
			return new Condition(XMLAssetQuery.this.createNot(xml));
		}

		public Relation addRelation() {
			return new Relation(XMLAssetQuery.this.createRelation(xml));
		}
	}

	/**
	 * Condition builder for an asset query xml /query/condition/relations
	 */
	public final class Relation {
		public final AXml xml;

		Relation(Xml xml) {
			this.xml = (AXml) xml;
		}

		/**
		 * Sets the relation "type" attribute.
		 */
		public void setType(String key) {
			xml.setAttr("type", key);
		}

		/**
		 * Sets the relation "target" attribute.
		 */
		public void setTargetMode(String mode) {
			xml.setAttr("target", mode);
		}

		public Condition addSource() {
			return new Condition(xml.create("source<*>"));
		}

		public Condition addTarget() {
			return new Condition(xml.create("target<*>"));
		}

		public Condition addLink() {
			return new Condition(xml.create("link<*>"));
		}
	}

	@Override
	public AXml getXslStylesheet() {
		return (AXml) super.getXslStylesheet();
	}
}
