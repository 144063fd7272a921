/*
 * Narrows the rows served by the inherited cached-table generator to what the session's party may
 * see for a requested set of domain accesses. Both getRecords overloads first drop
 * domain-dependent rows whose domain access does not match, then pass workflow steps, parties,
 * domains, domain2s, user params and feature values through a dedicated filter, and finally
 * through an overridable hook. Every filter reads the flags set by the constructors and setters,
 * so those should be set before records are fetched. Lookups of related rows (party roles,
 * workflows, features) go to the session's unfiltered cached tables.
 */
package com.evtator.client.support.data;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.util.TimeLog;
import com.evtator.model.corpus.generated.FeatureValueBase;
import com.evtator.model.corpus.impl.Domain1;
import com.evtator.model.corpus.impl.Domain2;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.Feature;
import com.evtator.model.corpus.impl.FeatureValue;
import com.evtator.model.corpus.impl.Party;
import com.evtator.model.corpus.impl.PartyRole;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.model.corpus.impl.Workflow;
import com.evtator.model.corpus.impl.WorkflowStep;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generator which filters cached tables by ui domains
 */
public class FilteredCachedTables extends CachedTableGenerator {

    /**
     * Unfiltered cached tables from the session, used to read related tables such as PartyRole,
     * Workflow and Feature while filtering.
     */
    protected CachedTables cachedTables;
    protected Party party;
    protected PParty pParty;

    /**
     * When true a row must match every entry of domainAccesses, otherwise one match is enough; it
     * defaults to false.
     */
    protected boolean matchAllDomains;
    protected boolean addParentDomainItems = true;
    protected boolean addChildDomainItems = false;
    protected boolean filterWorkflowTargetState = true;
    protected boolean filterRelatedUserParams = true;
    protected boolean filterInactiveParties = true;

    /**
     * The domains requested by the caller; partyDomainAccesses instead holds the party's own
     * domains and is used only by the domain and domain2 filters.
     */
    protected DomainAccess[] domainAccesses;
    protected DomainAccess[] partyDomainAccesses;

    public FilteredCachedTables(ApplicationSession appSession,
            DomainAccess[] domainAccesses) {
        cachedTables = appSession.getCachedTables();
        party = appSession.getParty();
        pParty = appSession.getPParty();
        // Only the Party is checked here; a session without a party fails at construction instead
        // of during a later filter.
        if (party == null) {
            throw new NullPointerException("Party is null");
        }
        this.domainAccesses = domainAccesses;
        // Captured once at construction, so the domain and domain2 filters use the party's domains
        // as they were at this point.
        partyDomainAccesses = pParty.getAllDomains();
    }

    public FilteredCachedTables(ApplicationSession appSession, DomainAccess[] domainAccesses,
            boolean matchAllDomains, boolean addChildDomainItems) {
        // Runs the base constructor first, so both flags below replace its defaults of false.
        this(appSession, domainAccesses);

        this.matchAllDomains = matchAllDomains;
        this.addChildDomainItems = addChildDomainItems;
    }

    public void setMatchAllDomains(boolean matchAllDomains) {
        this.matchAllDomains = matchAllDomains;
    }

    public void setAddChildDomainItems(boolean addChildDomainItems) {
        this.addChildDomainItems = addChildDomainItems;
    }

    public void setAddParentDomainItems(boolean addParentDomainItems) {
        this.addParentDomainItems = addParentDomainItems;
    }

    public void setFilterWorkflowTargetState(boolean filterWorkflowTargetState) {
        this.filterWorkflowTargetState = filterWorkflowTargetState;
    }

    public void setFilterRelatedUserParams(boolean filterRelatedUserParams) {
        this.filterRelatedUserParams = filterRelatedUserParams;
    }

    public void setFilterInactiveParties(boolean filterInactiveParties) {
        this.filterInactiveParties = filterInactiveParties;
    }

    /**
     * Besides the generic domain filter, only workflow_step, party, domain, domain2, user_param
     * and feature_value get a dedicated filter in this class.
     */
    public static Iterable<String> getTableNames() {
        return Arrays.asList("workflow", "workflow_step", "party", "domain", "domain2",
                "asset_format", "user_param", "feature", "feature_value", "resource_asset");
    }

    /**
     * The column and primary key arrays are passed on as the column name and value filter, so XML
     * is built only from rows that passed every domain filter.
     */
    @Override
    public Iterable<AXml> getRecordsAsXml(String tableName, String[] columns, Object[] primaryKeyValues) {
        Iterable<DataObject<?>> rows = getRecords(tableName, columns, primaryKeyValues);
        return IterableFj.map(rows, new FunctionalJava.F<DataObject<?>,AXml>() {
            @Override
            public AXml f(DataObject<?> dto) {
                return dto.xml();
            }
        });
    }

    @Override
    public Iterable<DataObject<?>> getRecords(String tableName) {
        return getRecords(tableName, null, null);
    }

    @Override
    public Iterable<DataObject<?>> getRecords(String tableName, String[] colNames, Object[] colValues) {
        // Paired with TimeLog.end below; an exception thrown in between would skip the end call.
        TimeLog.begin(this, "getRecords2: " + tableName);
        Iterable<DataObject<?>> rows = IterableFj.filter(
                super.getRecords(tableName, colNames, colValues),
                new FunctionalJava.F<DataObject<?>, Boolean>() {
            @Override
            public Boolean f(DataObject<?> dto) {
                // Rows that are not DomainDependent pass this step unchanged.
                return (dto instanceof DTOMetaInfo.DomainDependent)
                        ? (((DTOMetaInfo.DomainDependent) dto).getDomainAccess().getMatchDomains(domainAccesses,
                                matchAllDomains, addParentDomainItems, addChildDomainItems))
                        : true;
            }
        });
        // Table-specific filters run on rows that already passed the generic domain check, so each
        // one only narrows further.
        if ("workflow_step".equals(tableName)) {
            rows = filterWorkflowSteps(rows);
        } else if ("party".equals(tableName)) {
            rows = filterParties(rows);
        } else if ("domain".equals(tableName)) {
            rows = filterDomains(rows);
        } else if ("domain2".equals(tableName)) {
            rows = filterDomain2s(rows);
        } else if ("user_param".equals(tableName)) {
            rows = filterUserParams(rows);
        } else if ("feature_value".equals(tableName)) {
            rows = filterFeatureValues(rows);
        }
        Iterable<DataObject<?>> records = filterSub(tableName, rows);
        TimeLog.end();
        return records;
    }

    /**
     * Identity by default; subclasses can override it to add table-specific filtering after all
     * built-in filters on the table-name path.
     */
    protected Iterable<DataObject<?>> filterSub(String tableName, Iterable<DataObject<?>> rows) {
        return rows;
    }

    /**
     * Identity counterpart of filterSub for the typed path; being private it cannot be overridden.
     */
    private <T extends DataObject<T>> Iterable<T> filterSubT(Class<T> dtoClass, Iterable<T> rows) {
        return rows;
    }

    @Override
    public <T extends DataObject<T>> Iterable<T> getRecords(Class<T> dtoClass) {
        return getRecords(dtoClass, null, null);
    }

    @Override
    public <T extends DataObject<T>> Iterable<T> getRecords(Class<T> dtoClass, String[] colNames, Object[] colValues) {
        TimeLog.begin(this, "getRecords: " + dtoClass.toString());
        Iterable<T> rows = IterableFj.filter(super.getRecords(dtoClass, colNames, colValues),
                new FunctionalJava.F<T, Boolean>() {
            @Override
            public Boolean f(T dto) {
                if (! (dto instanceof DTOMetaInfo.DomainDependent)) {
                    return true;
                }
                return ((DTOMetaInfo.DomainDependent) dto).getDomainAccess()
                        .getMatchDomains(domainAccesses, matchAllDomains,
                                addParentDomainItems, addChildDomainItems);
            }
        });
        // Raw types let the DataObject<?>-based filter helpers be reused on an Iterable<T>; the
        // result is returned unchecked as Iterable<T>.
        Iterable iter = rows;
        Class c = dtoClass;
        // Exact class comparison, so a subclass of these DTO classes gets only the generic domain
        // filter.
        if (c == WorkflowStep.class) {
            iter = filterWorkflowSteps(iter);
        } else if (c == Party.class) {
            iter = filterParties(iter);
        } else if (c == Domain1.class) {
            iter = filterDomains(iter);
        } else if (c == Domain2.class) {
            iter = filterDomain2s(iter);
        } else if (c == UserParam.class) {
            iter = filterUserParams(iter);
        } else if (c == FeatureValue.class) {
            iter = filterFeatureValues(iter);
        }
        Iterable records = filterSubT(dtoClass, iter);
        TimeLog.end();
        return records;
    }

    /**
     * Parties that are not groups are kept only if some of their roles reach the requested
     * domains; groups are judged by their main domains, and inactive parties are dropped first
     * when filterInactiveParties is set.
     */
    private Iterable<DataObject<?>> filterParties(Iterable<DataObject<?>> records) {
        /*
         * Collect in advance the ids of all parties having a role whose domains
         * match the requested domains (all of them if matchAllDomains is set).
         */
        CachedTable<Party> partyTable = cachedTables.getTable(Party.class);
        CachedTable<PartyRole> partyRoleTable = cachedTables.getTable(PartyRole.class);
        final Set<Integer> resultPartyIds = new HashSet<Integer>(partyTable.size());
        Map<Integer, Integer> /* partyId -> matching domains bitmap flags */ matchBitmapMap = null;
        if (matchAllDomains) {
            matchBitmapMap = new HashMap<Integer, Integer>(partyTable.size());
        }
        // One bit per requested domain: with 3 domains this is (1 << 3) - 1 = 7, binary 111.
        int fullBitmap = (1 << (domainAccesses.length) ) - 1;
        // Only consulted when matchAllDomains is set; otherwise the check below short-circuits
        // before reading it.
        Integer bitmap = -1;
        for (PartyRole partyRole : partyRoleTable.getRecords()) {
            Integer partyId = partyRole.getPartyIdO();
            // Roles of a party that already qualified are skipped.
            if (! resultPartyIds.contains(partyId)) {
                DomainAccess pDomainAccess = partyRole.getDomainAccess();
                int mask = 1;
                for (int i = 0; i < domainAccesses.length; ++i) {
                    if (pDomainAccess.canAccess(domainAccesses[i], addParentDomainItems,
                            addChildDomainItems)) {
                        if (matchAllDomains) {
                            // Bits accumulate across all roles of the same party: role A matching
                            // domain 0 gives 1, role B matching domains 1 and 2 adds 2 and 4, so
                            // 1|2|4 = 7 equals fullBitmap and the party is accepted.
                            bitmap = matchBitmapMap.get(partyId);
                            if (bitmap == null) {
                                bitmap = 0;
                            }
                            bitmap |= mask;
                            matchBitmapMap.put(partyId, bitmap);
                        }
                        if (!matchAllDomains || bitmap == fullBitmap) {
                            resultPartyIds.add(partyId);
                            // Once the party qualifies, its remaining domains need no check.
                            break;
                        }
                    }
                    mask <<= 1;
                }
            }
        }
        return IterableFj.filter(records, new FunctionalJava.F<DataObject<?>, Boolean>() {
            @Override
            public Boolean f(DataObject<?> record) {
                Party party = (Party) record;
                // Inactive parties are rejected before the group check, so this applies to groups
                // too.
                if (FilteredCachedTables.this.filterInactiveParties && !party.isActive()) {
                    return false;
                }
                if (party.isGroup()) {
                    return groupCanAccessDomains(party, matchAllDomains);
                } else {
                    return resultPartyIds.contains(party.getId());
                }
            }
        });
    }

    /**
     * With matchAll it returns false at the first domain the group cannot reach and true if all
     * are reached; otherwise it returns true at the first reachable domain and false if none is.
     * An empty domainAccesses array gives true with matchAll and false without.
     */
    private boolean groupCanAccessDomains(Party group, boolean matchAll) {
        for (DomainAccess domainAccess: domainAccesses) {
            if (group.getMainDomains().canAccess(domainAccess, addParentDomainItems, addChildDomainItems)) {
                if (!matchAll) {
                    return true;
                }
            } else if (matchAll) {
                return false;
            }
        }
        return matchAll;
    }

    /**
     * Matches domain rows against the party's own domain IDs rather than the requested
     * domainAccesses.
     */
    private Iterable<DataObject<?>> filterDomains(Iterable<DataObject<?>> records) {
        final String[] domainIDs = new String[partyDomainAccesses.length];
        for (int i = 0; i < domainIDs.length; ++i) {
            domainIDs[i] = partyDomainAccesses[i].getDomainID();
        }
        return IterableFj.filter(records, new FunctionalJava.F<DataObject<?>, Boolean>() {
            @Override
            public Boolean f(DataObject<?> record) {
                Domain1 domain = (Domain1) record;
                return domain.getMatchDomains(domainIDs);
            }
        });
    }

    /**
     * Same as filterDomains but with the party's domain2 IDs.
     */
    private Iterable<DataObject<?>> filterDomain2s(Iterable<DataObject<?>> records) {
        final String[] domainIDs = new String[partyDomainAccesses.length];
        for (int i = 0; i < domainIDs.length; ++i) {
            domainIDs[i] = partyDomainAccesses[i].getDomain2ID();
        }
        return IterableFj.filter(records, new FunctionalJava.F<DataObject<?>, Boolean>() {
            @Override
            public Boolean f(DataObject<?> record) {
                Domain2 domain = (Domain2) record;
                return domain.getMatchDomains(domainIDs);
            }
        });
    }

    /**
     * Workflow IDs whose domain access matches are collected once, so each step costs a set lookup
     * plus the target-state check.
     */
    private Iterable<DataObject<?>> filterWorkflowSteps(Iterable<DataObject<?>> records) {
        CachedTable<Workflow> wfTable = cachedTables.getTable(Workflow.class);
        final Set<Integer> workflowIds = new HashSet<Integer>();
        for (Workflow wf : wfTable.getRecords()) {
            if (wf.getDomainAccess().getMatchDomains(domainAccesses, matchAllDomains,
                    addParentDomainItems, addChildDomainItems)) {
                workflowIds.add(wf.getId());
            }
        }
        return IterableFj.filter(records, new FunctionalJava.F<DataObject<?>, Boolean>() {
            @Override
            public Boolean f(DataObject<?> record) {
                WorkflowStep wfStep = (WorkflowStep) record;
                // The party roles are fetched again for every step row.
                return workflowIds.contains(wfStep.getWfId()) &&
                        hasWorkflowTargetStateAccess(wfStep.getWfStateId(), pParty.getPartyRoles());
            }
        });
    }

    /**
     * When filterWorkflowTargetState is off every state is allowed; otherwise at least one role
     * must have permissions, match the requested domains and grant access to this target state.
     */
    private boolean hasWorkflowTargetStateAccess(int wfStateId, PPartyRole[] partyRoles) {
        if (! filterWorkflowTargetState) {
            return true;
        }
        for (PPartyRole partyRole : partyRoles) {
            if (partyRole.getPRole().hasPermissions()
                    && partyRole.getDomainAccess().getMatchDomains(domainAccesses, matchAllDomains,
                       addParentDomainItems, addChildDomainItems)
                    && partyRole.getPRole().hasWorkflowTargetStateAccess(wfStateId)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Performance not optimized for using inside loops. 
     */
    public boolean isWorkflowVisible(int wfId) {
        // -1 means no workflow and is treated as not visible.
        if (wfId == -1) {
            return false;
        }
        Workflow wf = cachedTables.getEntry(Workflow.newPk(wfId));
        if (wf == null) {
            return false;
        }
        
        return wf.getDomainAccess().getMatchDomains(domainAccesses, matchAllDomains,
                addParentDomainItems, addChildDomainItems);       
    }
    
    /**
     * A step is visible only if its workflow is visible, the step exists, it has a state other
     * than -1 and the party may reach that state.
     */
    public boolean isWorkflowStepVisible(int wfId, int wfStepId) {
        if (wfStepId == -1) {
            return false;
        }
        if (! isWorkflowVisible(wfId)) {
            return false;
        }
        WorkflowStep step = cachedTables.getEntry( WorkflowStep.newPk(wfId, wfStepId) );
        if (step == null) {
            return false;
        }
        int wfStateId = step.getWfStateId();
        if (wfStateId == -1) {
            return false;
        }
        return hasWorkflowTargetStateAccess(wfStateId, pParty.getPartyRoles());        
    }

    /**
     * Keeps enabled values of features whose domains match, then drops hierarchical values whose
     * parent values were not kept in that first pass.
     */
    private Iterable<DataObject<?>> filterFeatureValues(Iterable<DataObject<?>> records) {
        CachedTable<Feature> featureTable = cachedTables.getTable(Feature.class);
        CachedTable<FeatureValue> table = cachedTables.getTable(FeatureValue.class);
        // Only checked when Java assertions are enabled.
        assert table != null;
        // Caches the domain decision per feature key, so each Feature is looked up and matched
        // once; a feature missing from the table counts as not visible.
        final Map<String, Boolean> visibleFeatures = new HashMap<String, Boolean>();
        IterableFj<DataObject<?>> iter = (IterableFj<DataObject<?>>) IterableFj.filter(records,
                new FunctionalJava.F<DataObject<?>, Boolean>() {
            @Override
            public Boolean f(DataObject<?> record) {
                FeatureValue featureValue = (FeatureValue) record;
                if (featureValue.getEnabled() == FeatureValueBase.FeatureValueEnabled.ENABLED) {
                    final String featureKey = featureValue.getFeature();
                    Boolean b = visibleFeatures.get(featureKey);
                    if (b == null) {
                        DataObjectKey<Feature> key = Feature.newPk(featureKey);
                        Feature feature = featureTable.getEntry(key);
                        b = (feature != null) ? (feature.getDomainAccess().getMatchDomains(domainAccesses, matchAllDomains,
                                addParentDomainItems, addChildDomainItems)) : false;
                        visibleFeatures.put(featureKey, b);
                    }
                    return b;
                }
                return false;
            }
        });
        // Materialised because the rows are read twice: once to collect hierarchical keys, once to
        // filter them.
        List<DataObject<?>> recordList = iter.toList();
        // Stays null when no hierarchical value survived, and then the first-pass list is returned
        // as is.
        Set<String> pathIdSet = null;
        for (DataObject<?> record : recordList) {
            FeatureValue featureValue = (FeatureValue) record;
            if (featureValue.isHierarchical()) {
                if (pathIdSet == null) pathIdSet = new HashSet<String>();
                // Key format is feature@valueKey, the same form the parent check below builds.
                pathIdSet.add(featureValue.getFeature() + "@" + featureValue.getValueKey());
            }
        }
        if (pathIdSet == null) {
            return recordList;
        }
        final Set<String> pathIdSetFinal = pathIdSet;
        // hierarchical values are only kept if all their parent values are visible too
        return IterableFj.filter(recordList, new FunctionalJava.F<DataObject<?>, Boolean>() {
            @Override
            public Boolean f(DataObject<?> record) {
                FeatureValue featureValue = (FeatureValue) record;
                if (featureValue.isHierarchical()) {
                    final String featureKey = featureValue.getFeature();
                    String valueKey = featureValue.getValueKey();
                    // Hierarchical values without a key are kept.
                    if (valueKey == null) {
                        return true;
                    }
                    // Each parent prefix ends with a dot and must be present: for "a.b.c." it
                    // checks "a." and "a.b.", then stops at the final dot because that is the last
                    // character. A key with no dot, or starting with one, skips the loop and is
                    // kept.
                    int previousDotIndex = 0;
                    for (int dotIndex = valueKey.indexOf('.'); dotIndex > 0 && dotIndex < valueKey.length() - 1;
                        dotIndex = valueKey.indexOf('.', previousDotIndex  + 1)) {
                        String parentKey = valueKey.substring(0, dotIndex + 1);
                        if (!pathIdSetFinal.contains(featureKey + "@" + parentKey)) {
                            return false;
                        }
                        previousDotIndex = dotIndex;
                    }
                }
                return true;
            }
        });
    }
    
    private Iterable<DataObject<?>> filterUserParams(Iterable<DataObject<?>> records) {
        return IterableFj.filter(records, new FunctionalJava.F<DataObject<?>, Boolean>() {
            @Override
            public Boolean f(DataObject<?> record) {
                UserParam dto = (UserParam) record;
                int pID = dto.getPartyId();
                // Kept when the filter is off, when the param has no party (-1), or when that
                // party is related to the session party.
                return !filterRelatedUserParams || pID == -1 || pParty.isRelated(pID);
            }
        });
    }

}
