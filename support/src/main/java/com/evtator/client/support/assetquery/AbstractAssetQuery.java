/*
 * Provides a do-nothing AssetQuery that subclasses extend, overriding only the members they need.
 * Every getter returns a fixed default (zero, false, null or an empty list), and every setter
 * throws its argument away. A subclass that overrides a setter must therefore also override the
 * matching getter, or the stored value is never seen.
 */
package com.evtator.client.support.assetquery;

import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.xml.AXml;

import java.util.Collections;
import java.util.List;

/**
 * Base implementation of the {@code com.evtator.client.support.assetquery.AssetQuery} interface.
 */
public abstract class AbstractAssetQuery implements AssetQuery {
    public int getId() {
        return 0;
    }
    public AXml getMetaData() {
        return null;
    }
    /**
     * The name defaults to the fully qualified runtime class name, so each subclass reports a
     * different name without storing one.
     */
    public String getName() {
        return getClass().getName();
    }
    public void setName(String name) {}
    public AXml getSearchXml() {
        return null;
    }
    public AXml getSearchXmlForSave() {
        return null;
    }

    /**
     * Zero is the value the interface documents as "determine the limit dynamically", which
     * matches the default behaviour.
     */
    public int getRowLimit() {
        return 0;
    }
    public void setRowLimit(int rowLimit) {}

    public int getExpandRowLimit() {
        return 0;
    }
    public void setExpandRowLimit(int rowLimit) {}

    public int getRelLimit() {
        return 0;
    }
    public void setRelLimit(int relLimit) {}

    public boolean isMyTaskQuery() {
        return false;
    }
    public int getStartRow() {
        return 0;
    }
    public void setStartRow(int rowIndex) {}
    public void setHasMoreRows(boolean moreRows) {}
    public boolean hasMoreRows() {
        return false;
    }
    /**
     * Collections.emptyList is immutable: callers can iterate it without a null check, but adding
     * to it throws UnsupportedOperationException.
     */
    public List<AssetCacheKey> getExpandKeys() {
        return Collections.emptyList();
    }
    
    public void preprocessQueryCondition() {}

    public AXml getSearchXmlForExecute() {
        return null;
    }

    public int getRowCount() {
        return 0;
    }

    public void setRowCount(int count) {}

    /**
     * Returns -1 rather than the 0 that getRowCount uses, so this default cannot be mistaken for a
     * real count of rows.
     */
    public int getTotalRowCount() {
        return -1;  //TODO: '-1' as default?
    }

    public void setTotalRowCount(int count) {}

    /**
     * The literal false is autoboxed to Boolean.FALSE, so this default is never null, unlike
     * isShowNameInTab.
     */
    public Boolean isCountRows() {
        return false;
    }

    public void setCountRows(boolean value) {}

    public boolean isSQLMode() {
        return false;
    }

    public void setSQLMode(boolean value) {}

    public boolean isGenerateTitle() {
        return false;
    }

    public void setGenerateTitle(boolean generateTitle) {}

    public boolean isSortingDisabled() {
        return false;
    }

    public void setUserSortingDisabled(boolean sortingDisabled) {}

    public void clearSorting() {}

    public boolean isHistoryDisabled() {
        return false;
    }

    public void setHistoryDisabled(boolean historyDisabled) {}

    public AXml getXslStylesheet() {
        return null;
    }

    /**
     * Null acts as a third state here, so a caller that unboxes the result to a plain boolean gets
     * a NullPointerException.
     */
    public Boolean isShowNameInTab() {
        return null;
    }

    public void setShowNameInTab(Boolean show) {
    }

}
