package com.evtator.client.support.data;

import com.evtator.model.corpus.impl.FeatureCategory;
import com.evtator.model.corpus.impl.FeatureValue;
import com.evtator.model.corpus.impl.FeatureValueRel;
import com.evtator.model.corpus.impl.FeatureValueRelDef;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeatureUtil
{
    /**
     * All lookups go through this shared cache, so every query sees the same loaded table contents
     * and never reads the database directly.
     */
    CachedTables cachedTables;
    
    public FeatureUtil(CachedTables cachedTables)
    {
        this.cachedTables = cachedTables;
    }
    
    
    /**
     * Retrieve feature_value_rel_def records for child features of parentFeature
     * @param parentFeature
     * @return List of featureValueRelDef records
     */
    public List<FeatureValueRelDef> getChildRelDefs(String parentFeature)
    {
        CachedTable<FeatureValueRelDef> relDef = cachedTables.getTable(FeatureValueRelDef.class);
        ArrayList<FeatureValueRelDef> result = new ArrayList<FeatureValueRelDef>();
        for (FeatureValueRelDef record : relDef.getRecords())
        {
            // Every call scans the whole cached table; the returned list is new and may be changed
            // by the caller without touching the cache. No match gives an empty list, never null.
            if (record.getParentFeature().equals(parentFeature))
            {
                result.add(record);
            }
        }
        return result;
    }


    /**
     * Retrieve feature_value_rel_def records for parent features of childFeature
     * @param childFeature
     * @return List of featureValueRelDef records
     */
    public List<FeatureValueRelDef> getParentRelDefs(String childFeature)
    {
        CachedTable<FeatureValueRelDef> relDef = cachedTables.getTable(FeatureValueRelDef.class);
        ArrayList<FeatureValueRelDef> result = new ArrayList<FeatureValueRelDef>();
        for (FeatureValueRelDef record : relDef.getRecords())
        {
            if (record.getChildFeature().equals(childFeature))
            {
                result.add(record);
            }
        }
        return result;
    }


    /**
     * Retrieve feature_value_rel records for children of parent
     */
    public List<FeatureValueRel> getChildRels(FeatureValue parent)
    {
        // A null type means records of every type are returned.
        return getChildRels(parent, null);
    }


    /**
     * Retrieve feature_value_rel records for children
     * @param parentFeature
     * @param parentValueKey
     * @return List of featureValueRel records
     */
    public List<FeatureValueRel> getChildRels(String parentFeature, String parentValueKey)
    {
        return getChildRels(parentFeature, parentValueKey, null);
    }

    /**
     * Retrieve fearture_value_rel records for children
     */
    public List<FeatureValueRel> getChildRels(FeatureValue parent, String type)
    {
        return getChildRels(parent.getFeature(), parent.getValueKey(), type);
    }


    /**
     * Retrieve fearture_value_rel records for children
     * @param parentFeature
     * @param parentValueKey
     * @return List of featureValueRel records
     */
    public List<FeatureValueRel> getChildRels(String parentFeature, String parentValueKey, String type)
    {
        CachedTable<FeatureValueRel> rel = cachedTables.getTable(FeatureValueRel.class);
        ArrayList<FeatureValueRel> result = new ArrayList<FeatureValueRel>();
        for (FeatureValueRel record : rel.getRecords())
        {
            // Comparison is called on the record fields, so a record with a null parent feature or
            // value key throws; a null argument simply matches nothing. A null type disables the
            // type filter rather than matching records with a null type.
            if (record.getParentFeature().equals(parentFeature)
                    && record.getParentValueKey().equals(parentValueKey)
                    && (type == null || type.equals(record.getType())))
            {
                result.add(record);
            }
        }
        return result;
    }

    
    /**
     * Retrieve feature_value_rel records for parents of child
     */
    public List<FeatureValueRel> getParentRels(FeatureValue child) 
    {
        return getParentRels(child, null);
    }

    /**
     * Retrieve feature_value_rel records for parents of child
     */
    public List<FeatureValueRel> getParentRels(String childFeature, String childValueKey)
    {
        return getParentRels(childFeature, childValueKey, null);
    }
    

    /**
     * Retrieve feature_value_rel records for parents of child
     */
    public List<FeatureValueRel> getParentRels(FeatureValue child, String type)
    {
        return getParentRels(child.getFeature(), child.getValueKey(), type);
    }
    
    

    /**
     * Retrieve feature_value_rel records for parents of child
     */
    public List<FeatureValueRel> getParentRels(String childFeature, String childValueKey, String type)
    {
        CachedTable<FeatureValueRel> rel = cachedTables.getTable(FeatureValueRel.class);
        ArrayList<FeatureValueRel> result = new ArrayList<FeatureValueRel>();
        for (FeatureValueRel record : rel.getRecords())
        {
            // Same matching rules as getChildRels, applied to the child side of each record.
            if (record.getChildFeature().equals(childFeature)
                    && record.getChildValueKey().equals(childValueKey)
                    && (type == null || type.equals(record.getType())))
            {
                result.add(record);
            }
        }
        return result;
    }

    
    /**
     * Check if featureValue has hierarchical relations.
     * There are hierarchical relations if there is a feature_value_rel record where
     * featureValue is involved as parent or child and childFeature = parentFeature.
     * @param featureValue
     * @return true if there are hierarchical relations
     */
    public boolean hasHierarchicalRelations(FeatureValue featureValue)
    {
        return hasHierarchicalRelations(featureValue.getFeature(), featureValue.getValueKey());
    }
    

    /**
     * Check if featureValue has hierarchical relations.
     * There are hierarchical relations if there is a feature_value_rel record where
     * feature/value combination is involved as parent or child and childFeature = parentFeature.
     * @param feature
     * @param valueKey
     * @return true if there are hierarchical relations
     */
    public boolean hasHierarchicalRelations(String feature, String valueKey)
    {
        CachedTable<FeatureValueRel> rel = cachedTables.getTable(FeatureValueRel.class);
        for (FeatureValueRel record : rel.getRecords())
        {
            // Only self-relations count: both ends must belong to the given feature, and the value
            // may sit at either end. A relation from this value to another feature's value does
            // not make it hierarchical.
            if (record.getChildFeature().equals(feature) && record.getParentFeature().equals(feature)
                    && (record.getChildValueKey().equals(valueKey) || record.getParentValueKey().equals(valueKey)))
            {
                    return true;
            }
        }
        return false;
    }


    /**
     * Retrieve feature_value_rel records for children AND parents of value
     * @param value
     * @return list of featureValueRel records
     */
    public List<FeatureValueRel> getChildAndParentRels(FeatureValue value)
    {
        return getChildAndParentRels(value, null);
    }
    
    /**
     * Retrieve feature_value_rel records for children AND parents of feature/valueKey
     * @param feature
     * @param valueKey
     * @return list of featureValueRel records
     */
    public List<FeatureValueRel> getChildAndParentRels(String feature, String valueKey)
    {
        return getChildAndParentRels(feature, valueKey, null);
    }

    /**
     * Retrieve feature_value_rel records for children AND parents of value
     * @param value
     * @return list of featureValueRel records
     */
    public List<FeatureValueRel> getChildAndParentRels(FeatureValue value, String type)
    {
        return getChildAndParentRels(value.getFeature(), value.getValueKey(), type);
    }
    
    /**
     * Retrieve feature_value_rel records for children AND parents of feature/valueKey
     * @param feature
     * @param valueKey
     * @return list of featureValueRel records
     */
    public List<FeatureValueRel> getChildAndParentRels(String feature, String valueKey, String type)
    {
        CachedTable<FeatureValueRel> rel = cachedTables.getTable(FeatureValueRel.class);
        ArrayList<FeatureValueRel> result = new ArrayList<FeatureValueRel>();
        for (FeatureValueRel record : rel.getRecords())
        {
            // A self-relation whose parent and child are both this feature/value is added once,
            // since the record is tested as one condition, not once per side.
            if (((record.getParentFeature().equals(feature) && record.getParentValueKey().equals(valueKey))
                    || (record.getChildFeature().equals(feature) && record.getChildValueKey().equals(valueKey)))
                    && (type == null || type.equals(record.getType())))
            {
                    result.add(record);
            }
        }
        return result;
    }

    
    /**
     * Returns set of all features that have a feature category record.
     */
    public Set<String> getFeatureKeys()
    {
        // A feature with several category records appears once because the result is a set.
        CachedTable<FeatureCategory> table = cachedTables.getTable(FeatureCategory.class);
        Set<String> result = new HashSet<String>();
        for (FeatureCategory record : table.getRecords())
        {
            result.add(record.getFeature());
        }
        return result;
    }

    /**
     * Returns the keys of all features that at least belong to to the given categories.
     * @param categories The categories that are used to get the features
     * @param matchAll  If <code>true</code> every category must has the feature
     * @param includeParents If this set contains a ancestor category, the featureKey will be returned
     * @return The keys of all features that at least belong to to the given categories.
     */
    public Set<String> getFeatureKeys(CategorySet[] categories, boolean matchAll, boolean includeParents)
    {
        CachedTable<FeatureCategory> table = cachedTables.getTable(FeatureCategory.class);
        Map<String, ArrayList<String>> attrCategoryMap = new HashMap<String, ArrayList<String>>();
        // collect the categories of each feature
        for (FeatureCategory record : table.getRecords())
        {
            String feature = record.getFeature();
            String category = record.getCategory();
            // Records without a category are skipped, so a feature whose only category records
            // have a null category is absent from the map and can never be returned here, although
            // the no-argument getFeatureKeys still lists it.
            if (category != null)
            {
                ArrayList<String> categoryList = attrCategoryMap.get(feature);
                if (categoryList == null)
                {
                    // Small initial capacity; most features are assigned only a few categories.
                    categoryList = new ArrayList<String>(4);
                    attrCategoryMap.put(feature, categoryList);
                }
                categoryList.add(record.getCategory());
            }
        }
        Set<String> result = new HashSet<String>();
        for (Map.Entry<String, ArrayList<String>> entry : attrCategoryMap.entrySet())
        {
            String feature = entry.getKey();
            // Map keys are unique, so this check never skips anything; the result set would ignore
            // duplicates anyway.
            if (!result.contains(feature))
            {
                ArrayList<String> categoriesOfAttribute = entry.getValue();
                // Check if the attribute matches the given criteria
                if (isAttributeAccepted(categoriesOfAttribute, categories, matchAll, includeParents))
                {
                    result.add(feature);
                }
            }
        }
        return result;
    }

    private boolean isAttributeAccepted(ArrayList<String> categoriesOfAttribute, CategorySet[] categorySets,
        boolean matchAll, boolean includeParents)
    {
        // Each CategorySet is one condition; a feature satisfies it if any of its own categories
        // is in that set. matchAll makes the sets an AND (stop at the first miss), otherwise an OR
        // (stop at the first hit).
        for (CategorySet categorySet : categorySets)
        {
            if (containsAnyCategory(categoriesOfAttribute, categorySet, includeParents))
            {
                if (!matchAll)
                {
                    return true;
                }
            }
            else
            {
                if (matchAll)
                {
                    return false;
                }
            }
        }
        // Reached only when no set decided the outcome early: with matchAll every set matched, so
        // true; without it no set matched, so false. An empty categorySets array therefore accepts
        // every feature when matchAll is true and none when it is false.
        return matchAll;
    }

    private boolean containsAnyCategory(ArrayList<String> categoriesOfAttribute, CategorySet categorySet,
        boolean includeParents)
    {
        for (String category : categoriesOfAttribute)
        {
            // With includeParents the set is asked whether it holds any entry that is a prefix of,
            // or equal to, this category (an ancestor match via containsPrefix); without it only
            // an exact entry counts, so a child category never matches a set that lists only its
            // parent.
            if ((includeParents && categorySet.containsPrefix(category)) || (!includeParents && categorySet.contains(category)))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Retrieve all values for a feature
     * @param featureKey
     * @return Iterable of FeatureValue
     */
    public Iterable<FeatureValue> getValuesByFeatureKey(final String featureKey)
    {
        // The filter is lazy over the cached records, so the table is read when the result is
        // iterated and may reflect changes to the cache made after this call. A value with a null
        // feature throws during iteration.
        return new IterableFj<FeatureValue>(cachedTables.getTable(FeatureValue.class).getRecords())
        .filter(new FunctionalJava.F<FeatureValue, Boolean>() {
            @Override public Boolean f(FeatureValue featureValue) {
                return featureValue.getFeature().equals(featureKey);
            }
        });
    }
}
