package com.evtator.client.support.assetquery;

import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.xml.AXml;

import java.util.List;

/**
 * Interface for a query of assets.
 * AssetQuery instances are intended to encapsulate user-editable search definitions.
 */
public interface AssetQuery {
    /**
     * Implementations decide the id; the default base class returns 0.
     */
    int getId();
    AXml getSearchXml();
    String getName();
    void setName(String name);

    /**
     * Returns a custom XSL stylesheet for the AssetQuery.
     * <b>Note:</b> If you need a custom XSL stylesheet, make sure that it inserts the query condition (usually
     * <em>/locallist/conditions</em> or <em>/xml/conditions</em>) into the target XML  document!
     * @return The stylesheet or {@code null}, if a default stylesheet is to be used
     */
    AXml getXslStylesheet();
    
    /**
     * Variant of the search XML used when the query is persisted.
     */
    AXml getSearchXmlForSave();
    /**
     * Variant of the search XML used when the query is run; the default base class returns null
     * for all three.
     */
    AXml getSearchXmlForExecute();

    /**
     * Set whether a title should be generated.
     *
     * @param generateTitle
     */
    void setGenerateTitle(boolean generateTitle);

    /**
     * Return whether a title should be generated.
     *
     * @return {@code true} if a title should be generated.
     */
    boolean isGenerateTitle();

    /**
     * Disable user sorting.
     *
     * @param sortingDisabled
     */
    void setUserSortingDisabled(boolean sortingDisabled);

    /**
     * Return whether user sorting is disabled.
     *
     * @return {@code true} if user sorting is disabled.
     */
    boolean isSortingDisabled();

    /**
     * Clear sorting.
     */
    void clearSorting();

    /**
     * Disable history.
     *
     * @param historyDisabled
     */
    void setHistoryDisabled(boolean historyDisabled);

    /**
     * Return whether history is disabled.
     *
     * @return {@code true} if user history is disabled.
     */
    boolean isHistoryDisabled();

    /**
     * Returns the number of rows queried in each step ("batch") of asset loading.
     *
     * @return The row limit or zero, if the limit should be dynamically determined (default behavior).
     */
    int getRowLimit();

    /**
     * Set the number of rows queried (loaded) in each step ("batch").
     * @param rowLimit The number of rows
     */
    void setRowLimit(int rowLimit);

    /**
     * Returns the number of rows queried in each expansion step ("batch").
     *
     * @return The expansion row limit or zero, if the default should be used.
     */
    int getExpandRowLimit();

    /**
     * Set the number of rows queried in each expansion step ("batch").
     * @param rowLimit The expansion row limit
     */
    void setExpandRowLimit(int rowLimit);

    /**
     * Returns the maximum number of relation items retrieved for each (single) asset.
     *
     * @return The relation limit, or zero, if no limit has been set (default behavior)
     */
    int getRelLimit();

    /**
     * Sets the maximum number of relation items retrieved for each (single) asset.
     *
     * @param relLimit The relation limit
     */
    void setRelLimit(int relLimit);

    /**
     * Determine whether this is a special "MyTask" query.
     *
     * @return {@code true} if it's a "MyTask" query; false otherwise.
     */
    boolean isMyTaskQuery();

    /**
     * Returns the row number from which the next query (or expansion query) should start.
     * @return The start row number.
     */
    int getStartRow();

    /**
     * Continue asset queries at the specified row number.
     * @param rowIndex The row number to continue at.
     */
    void setStartRow(int rowIndex);

    /**
     * Sets or resets whether there were more rows to be retrieved (below the last row) when the last query
     * was executed. Calling this method with a {@code true} argument allows clients
     * to resume loading of query results (row limiting).
     * @param moreRows Indicates whether more rows are available or not
     */
    void setHasMoreRows(boolean moreRows);

    /**
     * Determines whether there were more rows to be retrieved (below the last row) at the end of the last
     * executed query.
     * @return The availability indicator
     */
    boolean hasMoreRows();

    /**
     * Returns null (expand into all rows)
     * or an asset cache key representing the last expanded row line of a join=list group
     * and the last expanded rows in cached tables
     * or a keyword how to proceed the expansion.
     * @return the expand continuation keys
     */
    List<AssetCacheKey> getExpandKeys();
    
    /**
     * Preprocess query condition of this query.
     */
    void preprocessQueryCondition();

    /**
     * Get number of rows already loaded.
     *
     * @return
     */
    int getRowCount();

    /**
     * Set number of rows already loaded.
     *
     * @param count
     */
    void setRowCount(int count);

    /**
     * Get total number of row matching the current query.
     *
     * @return
     */
    int getTotalRowCount();

    /**
     * Set total number of row matching the current query.
     *
     * @param count
     */
    void setTotalRowCount(int count);

    /**
     * Return whether rows should be count before loading data.
     *
     * @return
     */
    Boolean isCountRows();

    /**
     * Set whether rows should be count before loading data.
     *
     * @param value
     */
    void setCountRows(boolean value);

    /**
     * Get whether the user can enter SQL (SMART Search) condition.
     *
     * @return
     */
    boolean isSQLMode();

    /**
     * Set whether the user can enter SQL (SMART Search) condition.
     * @param value
     */
    void setSQLMode(boolean value);

    /**
     * Return whether the tab titled should be set to the assets' names.
     *
     * @return
     */
    Boolean isShowNameInTab();

    /**
     * Set whether the tab titled should be set to the assets' names.
     *
     * @param value
     */
    void setShowNameInTab(Boolean value);
}
