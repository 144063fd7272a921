/*
 * Edits the print-region (regional variant) keys on the issue elements behind the selected
 * planning tiles. The constructor fills a key-to-name map from the PrintRegion table, and every
 * display name shown to the user comes from it. editRegionalVariants climbs each tile to its root
 * issue tile and builds a regions XML listing the keys already present, with a page-number
 * caption. It shows that XML in a modal XML editor dialog and then reads the same XML object back:
 * newregion entries add evtator:print-region features, and region entries flagged deleted remove
 * matching features and detach the layout assets linked through that key. Changed assets are then
 * passed to the planning model in one update, followed by a reload.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTableUtil;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.model.corpus.generated.AssetElementBase.PageNumberFormat;
import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.Asset.HistoryFunction;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetElementFeature;
import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.model.corpus.impl.AssetRel;
import com.evtator.model.corpus.impl.AssetTyping.AssetRelType;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.PrintRegion;
import com.evtator.support.flatplan.PageNumberFormatter;
import com.evtator.support.model.DataObjectIterable.Filter;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Edit regional variant names in {@link AssetElement}s 
 *
 */
public class RegionalVariantEditUIAction extends PlanningUIAction {
    
    /** translation: &lt;regional variant key&gt; to &lt;regional variant value name&gt;. */
    protected Map<String, String> mapKeyToName;
    
    /** 
     * 
     * Constructor. See superclass.
     */
    public RegionalVariantEditUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        // The superclass constructor must run first because appSession, window and the planning
        // services it sets up are used by the map building below and by every other method.
        super(appSession, window, actionXml);
        // The map is filled only here, once per action instance, so region records added to the
        // cached table after construction have no display name in this action.
        List<PrintRegion> printRegionValues = CachedTableUtil.getCachedTableRecordsSortedLocal(PrintRegion.class);
        mapKeyToName = new HashMap<String, String>();
        for (PrintRegion featureVal : printRegionValues) {
            // Keyed by path id; if two records share a path id, the later one in the sorted list
            // wins, because HashMap.put overwrites.
            mapKeyToName.put(featureVal.getPathid(), featureVal.getName());
        }
    }
    
    /** 
     * @return <code>true</code> if the issue element of at least one selected {@link Tile} has a print region feature
     */
    @Override
    public boolean calculateEnabledState() {
        PlanningModel planningModel = planningModelRef.getService();        
        // Every one of these must hold: session online, a model present, planning writable,
        // permission on planning elements, target planning mode and no update running. If any one
        // fails, the action is disabled before the tile selection is looked at.
        boolean retVal = appSession.isOnline() && planningModel != null && !planningModel.isReadOnlyPlanning() && 
                         planningModel.hasPermissionPlanningElement() && planningModel.isTargetPlanning() && !planningModel.isUpdateInProgess();        
        if (!retVal) {
            return false;
        }
        assert (planningModel != null);
        // A null tileSelection is treated like an empty selection.
        Tile[] tiles = tileSelection != null ? tileSelection.getTiles() : null;
        if (tiles == null || tiles.length == 0) {
            return false;
        }
        // The action is enabled as soon as one tile's issue element carries a print region; the
        // remaining tiles are not checked.
        for (Tile tile : tiles) {
            if (isRegionalVariantFeatureExist(tile)) {
                return true;
            }            
        }
        return false;        
    }
    
    /**            
     * Opens the regional variant dialog for the selected tiles.
     */
    @Override
    public void planningUIActionPerformed(ActionEvent event, ActionStateListener stateListener) throws Exception {
        logger.finer(getClass().getName() + ".uiActionPerformed '': " + event);
        // When the planning model service is absent, the action does nothing.
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel == null) {
            return;
        }
        
        Tile[] tiles = tileSelection.getTiles();
        if (tiles == null || tiles.length == 0) {
            return;
        }
        // Passing no append tiles and no adjacent region set means only the selected issue
        // elements are edited, and every append-related branch in editRegionalVariants is skipped.
        editRegionalVariants(tiles, planningModel, null, null);        
    }
    
    /**
     * 
     * Edit regional variants for targetTiles <br>
     * @param targetTiles targetTiles - regions node
     * @param planningModel - current Planning model
     * @param appendTiles - tiles that as it seems was add to target tiles, when we make split 
     * @param adjacentRegionSet - region keys which are added to appendTiles unless deleted in the dialog
     * @throws Exception
     */
    public void editRegionalVariants(Tile[] targetTiles, PlanningModel planningModel, Tile[] appendTiles,
            Set<String> adjacentRegionSet) throws Exception {
        //find issue asset 
        Tile[] parentTargetTiles = getIssueTargetTiles(targetTiles);
        // The dialog content is a one-element array, and the loops below read regionXmls[0] after
        // the dialog closes, so they work on whatever the dialog left in that XML.
        AXml[] regionXmls = new AXml[] { prepareXmlForDialog(parentTargetTiles, appendTiles, planningModel) };
        
        XMLDialogDescription desc = createXMLDialogDescription(regionXmls);
        XmlEditorAppDialog2 dialog = XmlEditorAppDialog2.createDialog(XmlEditorAppDialog2.class, desc);
        // The description marks the dialog modal; its result is read right after showWindow
        // returns.
        dialog.showWindow();
        // A result that does not convert to a boolean falls back to false, so leaving the dialog
        // without confirming changes nothing.
        boolean ok = TypeConversion.toBoolean(dialog.getResult(), false);
        if (!ok)
            return;
               
        Set<AssetRef> updateAssetSet = new HashSet<AssetRef>();          
        // All feature and relation edits are made in the structure of this temporary ref to the
        // planning root asset, which is the asset later passed to updateAssets.
        AssetRef parentAssetRef = planningModel.getRootAssetRef().createTempAssetRef();
        // Edits are applied only when the root asset is an issue; otherwise the method returns
        // after the dialog without changing anything.
        if (parentAssetRef.getAsset() != null && Asset.AssetType.ISSUE.hasMainType(parentAssetRef.getAsset().getType())) {
            //added regional variants
            String lastAddedRegionalVariantKey = null;
            // changeCount sums the successes of all steps, and laterUpdate selects the delayed
            // reload in updateAndReload.
            int changeCount = 0;
            boolean laterUpdate = false;
            
            // Each newregion entry adds its key to every parent target tile and, when given, to
            // every append tile; entries without a region_feature child are skipped.
            for (AXml xml : regionXmls[0].findAll("newregion")) {
                AXml regionFeatureXml = xml.find("region_feature");
                if (regionFeatureXml == null) {
                    continue;
                }
                // value_key holds the raw region key, the same path id used as the key of
                // mapKeyToName.
                String regionalKey = regionFeatureXml.getAttr("value_key");
                //1. add new regional key for tiles
                int countForOneKey = addRegionalKeyToTileElements(parentTargetTiles, regionalKey, parentAssetRef);
                if (countForOneKey > 0) {//laterUpdate makes the reload run with a time lapse
                    changeCount+=countForOneKey;
                    laterUpdate = true;
                }
                
                if (appendTiles != null) {
                    //add the regional key to the elements of appendTiles too
                    countForOneKey = addRegionalKeyToTileElements(appendTiles, regionalKey, parentAssetRef);
                    if (countForOneKey > 0) {
                        changeCount+=countForOneKey;
                        laterUpdate = true;
                    }
                }
                lastAddedRegionalVariantKey = regionalKey;// to set in tree
            }
            //deleted regional variants from elements
            for (AXml xml : regionXmls[0].findAll("region")) {
                AXml regionFeature =  xml.find("region_feature");
                if (regionFeature == null)
                    continue;
                String dto_flags = regionFeature.getAttr("corpus:dto_flags");
                if (dto_flags.contains("d")) {
                    // Besides counting the tiles whose element lost the key, this call removes the
                    // key from adjacentRegionSet and adds the layout assets it detached to
                    // updateAssetSet.
                    int countForOneKey = deleteForOneRegionalKey(regionFeature, parentTargetTiles, 
                            parentAssetRef, planningModel, updateAssetSet, adjacentRegionSet);
                    if (countForOneKey > 0) {
                        changeCount+=countForOneKey;
                        laterUpdate = true;
                    }
                }
            }
            //add remaining adjacent region keys to appendTiles
            if (appendTiles != null && adjacentRegionSet != null) {
                for (String oldRegionKey : adjacentRegionSet) {
                    int countForOneKey = addRegionalKeyToTileElements(appendTiles, oldRegionKey, parentAssetRef);
                    if (countForOneKey > 0) {
                        changeCount+=countForOneKey;
                        laterUpdate = true;
                    }
                }
            }
            //update model
            if (changeCount > 0) {
                // The root asset is saved whenever anything changed; layout assets already
                // collected by the delete step are saved in the same update.
                updateAssetSet.add(parentAssetRef);
                logger.finest("by action " + getClass().getName() + "were complited " + changeCount + " changings");
            }
            if (lastAddedRegionalVariantKey != null) {
                //set last selected in tree planning
                planningModel.setSelectedRegionalVariant(lastAddedRegionalVariantKey);
            }
            // With no change at all, the model is neither updated nor reloaded.
            if (updateAssetSet.size() > 0) 
                updateAndReload(planningModel, updateAssetSet, laterUpdate);                
            return;     
        }      
    }
    
    /**
     * collect regional variant features that exist on target elements  
     * @param parentTargetTiles 
     * @param planningModel 
     * @return dialog content with one region entry per region key
     */
    protected AXml prepareXmlForDialog(Tile[] parentTargetTiles, Tile[] appendTiles, PlanningModel planningModel) {

        // The set gives one dialog entry per key even when several tiles carry the same key;
        // HashSet iteration means the order of entries is not fixed.
        Set<String> regionKiesSet = new HashSet<String>();
        for (Tile tile : parentTargetTiles) {
            AssetElement element = tile.getElement();
            if (element != null) {
                // An element can carry several print-region values; values that convert to null
                // are dropped.
                for (Object val : element.struct().getFeatureValues("evtator:print-region", FeatureBase.FeatureValueType.STRING)) {
                    String valuePrintRegion = TypeConversion.toString(val);
                    if (valuePrintRegion != null)
                        regionKiesSet.add(valuePrintRegion);
                }
            }
        }
        AXml regionsXml = AXml.createElement("regions");
        // The pageinfo attribute carries the caption text built from the tiles' page numbers.
        regionsXml.setAttr("pageinfo", preparePageNumbersInfo( parentTargetTiles));
        for (String entry : regionKiesSet) {
            AXml entryRegionXml = AXml.createElement("region");
            AXml regionFeatureXml = AXml.createElement("region_feature");
            // The display name is built from mapKeyToName through PlanningUtil, while value_key
            // keeps the raw key that the apply step reads back.
            regionFeatureXml.appendAttribute("value_name", PlanningUtil.createDisplayName(entry, mapKeyToName));
            regionFeatureXml.appendAttribute("value_key", entry);
            entryRegionXml.appendChild(regionFeatureXml);
            regionsXml.appendChild(entryRegionXml);
        }
       return regionsXml;
    }

    /**
     * Concatenates appendTiles to bordedTiles
     * @param bordedTiles
     * @param appendTiles
     * @return merged tiles, or bordedTiles if appendTiles is <code>null</code>
     */
    protected Tile[] mergeTiles(Tile[] bordedTiles, Tile[] appendTiles) {
        // Without append tiles the same array is returned, not a copy.
        if (appendTiles == null) {
            return bordedTiles;
        }
        // Order is kept: all border tiles first, then all append tiles.
        List<Tile> mergedList = new ArrayList<Tile>();
        for (Tile tile : bordedTiles) {
            mergedList.add(tile);
        }
        for (Tile appendTile : appendTiles) {
            mergedList.add(appendTile);
        }
        return mergedList.toArray(new Tile[mergedList.size()]);
    }

    /**
     * @param parentTargetTiles
     * @return localized information about the page numbers of the tiles
     */
    protected String preparePageNumbersInfo(Tile[] parentTargetTiles) {
        StringBuilder buf = new StringBuilder();
        // Exactly one tile gives a single page number; any other count, zero included, goes
        // through the interval branch.
        if (parentTargetTiles.length == 1) {
            AssetElement element = parentTargetTiles[0].getElement();
            // A single tile without an element gets an empty caption with no prefix.
            if (element == null) {
                return "";
            }
            buf.append(appSession.getLocalizedString("regions-for-page", new Object[0])).append(' ');
            buf.append(PageNumberFormatter.formatPageNumber(element.getPaging(), element.getPagingFormat()));
            return buf.toString();            
        } else {
            buf.append(appSession.getLocalizedString("regions-for-pages", new Object[0])).append(' ');
            // Example: pages 3, 4 and 5 in one format and page 1 in another give two intervals,
            // printed as one single page and one range joined by a comma and a space.
            List<PageInterval> intervals = calculatePageIntervals(parentTargetTiles);
            int i=0;
            // length_1 is the last index, so the separator is written after every interval but the
            // last; with no intervals it is -1 and only the prefix is returned.
            int length_1 = intervals.size()-1;
            for (PageInterval interval : intervals) {
                buf.append(interval.getFormatNumberBounds());
                if (i < length_1)
                    buf.append(',').append(' ');
                i++;
            }
            return buf.toString();            
        }
    }

   /**
     * @param targetTiles
     * @return  the list of pagination intervals 
     */
    protected List<PageInterval> calculatePageIntervals(Tile[] targetTiles) {
        // Page numbers are grouped by paging format, so each format present yields exactly one
        // interval.
        Map<PageNumberFormat, List<Integer>> pageNumbersMap = new HashMap<PageNumberFormat, List<Integer>>();
        for (Tile tile : targetTiles) {
            AssetElement element = tile.getElement();
            if (element != null) {
                final int pageNumber = element.getPaging(); 
                // An element whose paging is -1 is left out of every interval.
                if (pageNumber != -1) {
                    PageNumberFormat pagingFormat = element.getPagingFormat();
                    List<Integer> list = pageNumbersMap.get(pagingFormat);
                    if (list == null) {
                        list = new ArrayList<Integer>();
                        list.add(pageNumber);
                        pageNumbersMap.put(pagingFormat, list);
                    } else {
                        list.add(pageNumber);
                    }
                }
            }
        }
        List<PageInterval> intervals = new ArrayList<PageInterval>();
        for (Iterator<Entry<PageNumberFormat, List<Integer>>> iter 
                = pageNumbersMap.entrySet().iterator(); iter.hasNext();) {
            Entry<PageNumberFormat, List<Integer>> entry = iter.next();
            List<Integer> list = entry.getValue();
            // Only the lowest and highest page of each group are kept, so gaps are not split.
            // Example: pages 7, 2 and 3 sort to 2, 3, 7 and give the interval 2 - 7.
            Collections.sort(list);
            // Every list holds at least one page, since it is created with the first one, so these
            // reads never meet an empty list.
            int end = list.get(list.size()-1);
            int begin = list.get(0);
            intervals.add(new PageInterval(begin, end, entry.getKey()));
        }
        //intervals need to sort by ascending order of pagination
        Collections.sort(intervals);
        return intervals;
    }

    /**
     * @return dialog description
     */
    protected XMLDialogDescription createXMLDialogDescription(AXml[] regionXmls) {
        // Supplies the dialog type and title key for regional variant editing; the three-argument
        // overload holds the shared setup.
        return createXMLDialogDescription(regionXmls, 
                "dialog-planning-edit-reg-split-page", "planning-region-var-edit");        
    }
    

    /**
     * @return dialog description
     */
    protected XMLDialogDescription createXMLDialogDescription(AXml[] regionXmls, String type, String titleToLocalize) {
        // The description carries the content, a localized title, the session's cached table
        // generators (the filtered one limited to the session's domain access), modality and the
        // owner window.
        XMLDialogDescription desc = new XMLDialogDescription();
        desc.type = type;
        desc.content = regionXmls;
        desc.title = appSession.getLocalizedString(titleToLocalize, new Object[0]);
        desc.cachedTableGenerator = appSession.getCachedTableGenerator();
        desc.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(
                new DomainAccess[]{appSession.getDomainAccess()}, true, false);
        desc.isModal = true;
        desc.owner = window.getWindowComponent();
        return desc;
    }
    
    /**
     * Set new element feature on targetTile element
     * @param tile
     * @param parentAssetRef
     * @param regionalKey 
     * @return  <code>true</code> element feature was added; <code>false</code> element feature was not added. 
     */
    protected boolean createAndSetRegionAssetElementFeature(Tile tile, AssetRef parentAssetRef, String regionalKey) {
        // Returns false when the tile has no element, the element is not found in the parent
        // asset, or the key is already there; for every false, addRegionalKeyToTileElements shows
        // an error dialog.
        AssetElement tileElement = tile.getElement();
        if (tileElement == null) {
            return false;
        }
        // The element is found by the tile element's type and index in parentAssetRef's structure,
        // so the new feature lands in the asset that editRegionalVariants later updates.
        AssetElement element = parentAssetRef.struct().getAssetElementByIndex(tileElement.getType(), tileElement.getIdx());
        if (element == null) {
            return false;
        }
        if (PlanningUtil.isRegionExistOnAssetElement(element, regionalKey)) {
            return false;
        }
        // The feature is described entirely as XML attributes: element sid, element version,
        // feature name, versioned flag and the key as the new string value.
        AssetElementFeature regionFeature = new AssetElementFeature();
        regionFeature.setAssetElmSid(element.getSid());
        regionFeature.xml().setAttr("asset_version", element.getVersion());
        regionFeature.xml().setAttr("feature", "evtator:print-region");
        regionFeature.xml().setAttr("isversioned", 1);                
        regionFeature.xml().setAttr("new-val:value_string", regionalKey);        
        // A deep mutable clone of that XML is appended, flagged new and transactional, and the
        // element is marked modified so it is included when the asset is updated.
        final AXml printRegionXml = regionFeature.xml().cloneMutableDeep();
        DXml.setNew(printRegionXml, true);
        DXml.setTransactional(printRegionXml, true);
        element.xml().appendChild(printRegionXml);
        DXml.setModified(element.xml(), true);
        logger.finer("asset element feature evtator:print-region with value= " + regionalKey + " was set into asset element " + element.toString());
        return true;
    }

    /**
     * pagination interval
     */
    protected class PageInterval implements Comparable<PageInterval>{
        /**
         * begin and end are the lowest and highest page of one paging format; they are equal when
         * the group had a single page.
         */
        int begin;
        int end;
        PageNumberFormat pagingNumberFormat;
        
        PageInterval(int begin, int end, PageNumberFormat pagingNumberFormat) {
            this.begin = begin;
            this.end = end;
            this.pagingNumberFormat = pagingNumberFormat;
        }


        /**
         * Equal bounds compare as 0, and a null argument as smaller. Otherwise this interval sorts
         * first when it ends at or before the other's start, and after it in every other case.
         * Example: 1-4 against 4-9 gives -1; 5-9 against 1-4 gives 1.
         */
        @Override
        public int compareTo(PageInterval o) {
            if (o == null) {
                return 1;
            }
            if (begin == o.begin && end == o.end) {
                return 0;
            }
            if (end <= o.begin) {
                return -1;
            }
            return 1;
        }
        
        /**
         * @return formatted representation of the interval 
         */
        protected String getFormatNumberBounds() {
            StringBuilder buf = new StringBuilder();
            // A single-page interval prints one number; otherwise it prints begin, a spaced dash
            // and end, both formatted in the interval's paging format.
            if (begin == end) {
                return PageNumberFormatter.formatPageNumber(begin, pagingNumberFormat);
            }
            buf.append(PageNumberFormatter.formatPageNumber(begin, pagingNumberFormat)).append(' ').append('-').append(
                ' ').append(PageNumberFormatter.formatPageNumber(end, pagingNumberFormat));
            return buf.toString();
        }
    }
    /**
     * Get the root tile of each target tile; shows an error if it is not an issue.
     *   
     * @param targetTiles
     * @return array of the issue root tiles found
     */
    private Tile[] getIssueTargetTiles(Tile[] targetTiles) {
        // A list keeps the order in which roots are first met, and contains compares by equals, so
        // tiles sharing one root yield it once.
        List<Tile> issueTargetTileList = new ArrayList<Tile>();
        for (Tile tile : targetTiles) {
            Tile parentTargetTile = tile;
            // Climbs to the topmost tile, which has to be the issue for the tile to be used.
            while (parentTargetTile.getParentTile() != null) {
                parentTargetTile = parentTargetTile.getParentTile();
            }
            // A root whose type does not start with issue. shows its own error dialog and is left
            // out, so the result can be shorter than the input or even empty.
            if (!parentTargetTile.getAsset().getType().startsWith("issue.")) {
                logger.warning("the asset from target tile is not issue asset");
                DialogFactory.showErrorDialog(appSession.getLocalizedString("planning-error-title", new Object[0]), 
                        appSession.getLocalizedString("planning-error-issue_asset-was-not-found", new Object[0]), null);
            } else if (!issueTargetTileList.contains(parentTargetTile)) {
                issueTargetTileList.add(parentTargetTile);
            }
        }
        return issueTargetTileList.toArray(new Tile[issueTargetTileList.size()]);
    }

    /**
     * Adds one key to the element of every given tile and counts the successes; each failing tile,
     * including one that already carries the key, raises a separate error dialog naming the
     * region.
     */
    private int addRegionalKeyToTileElements(Tile[] tiles, String regionalKey, AssetRef parentAssetRef) {
        int changeCount = 0;
        for (Tile tile : tiles) {
            //create new asset element feature on tile
            if (createAndSetRegionAssetElementFeature(tile, parentAssetRef, regionalKey)) {
                changeCount++;
            } else {
                showDialogSplitPageWasNotCreated("planning-error-regional-page-was-not-created", regionalKey);
            }
        }
        return changeCount;
    }
    
    /**
     * Try delete feature data objects, child asset rels and data objects for layout asset with corresponding regionKey
     * @param regionFeature
     * @param parentTargetTiles
     * @param parentAssetRef
     * @param planningModel
     * @param updateAssetSet receives the changed layout assets
     * @param adjacentRegionSet the deleted region key is removed from it
     * @return number of tiles whose elements were changed
     */
    private int deleteForOneRegionalKey(AXml regionFeature, Tile[] parentTargetTiles, 
            AssetRef parentAssetRef, PlanningModel planningModel, Set<AssetRef> updateAssetSet, Set<String> adjacentRegionSet) {
        String regionValueKey = regionFeature.getAttr("value_key");
        int changeCount = 0;
        // The key is removed here whether or not any tile actually carried it.
        if (adjacentRegionSet != null) {
            adjacentRegionSet.remove(regionValueKey);
        }
        
        // changedAssets gathers layout assets across all tiles and is added to updateAssetSet
        // after each tile that changed, so entries from earlier tiles are added again harmlessly.
        Set<AssetRef> changedAssets = new HashSet<AssetRef>();
        for (Tile tile : parentTargetTiles) {
            int countDeletedRegVarChildElemRel = detachRegionalLayout( tile, planningModel,
                    regionValueKey, parentAssetRef, changedAssets);
            if (countDeletedRegVarChildElemRel > 0) {
                updateAssetSet.addAll(changedAssets);
                changeCount++;
            }
        }
        // Runs once after every tile is processed, so a layout is detached from the issue only
        // after all its relations for this key are gone.
        checkAndDeleteAssetRelToDetachLayout(parentAssetRef, changedAssets);
        return changeCount;
    }

    /**
     * Detaches layout items with corresponding regionalKey;
     * @param targetTile
     * @param planningModel
     * @param regionValueKey - deleted regional key
     * @param parentAssetRef - parent asset 
     * @param changedAssets - receives the detached layout assets
     * @return number of deleted features and element relations
     */
    private int detachRegionalLayout(Tile targetTile, PlanningModel planningModel, String regionValueKey,
            AssetRef parentAssetRef, Set<AssetRef> changedAssets) {
        AssetElement tileElement = targetTile.getElement();
        if (tileElement == null) {
            return 0;
        }
        // Uses the same type-and-index lookup as adding, so deletion also acts on the parent
        // asset's structure.
        AssetElement element = parentAssetRef.struct().getAssetElementByIndex(tileElement.getType(), tileElement.getIdx());
        if(element == null) {
            return 0;
        }
        //find element feature and relations
        Iterable<AssetElementFeature> features = element.struct().getFeatures("evtator:print-region");
        int countDeleted = 0;
        // Matching features are collected first and deleted in a second loop, so nothing is
        // deleted while the feature iterable is being walked.
        Set<AssetElementFeature> featuresToDelete = new HashSet<AssetElementFeature>();
        for (AssetElementFeature feature : features) {
            String featureVal = TypeConversion.toString(feature.getFeatureValue(FeatureBase.FeatureValueType.STRING));
            if (regionValueKey.equals(featureVal)) {
                featuresToDelete.add(feature);
            }
        }
        // When the element does not carry the key, its layout relations are left untouched even if
        // they name that key.
        if (featuresToDelete.size() == 0) {//nothing to do
            return 0;
        }
        for (AssetElementFeature feature : featuresToDelete) {
            feature.delete();
            countDeleted++;
        }
        // Each child element relation carrying the same print-region value links a regional
        // layout; only relations whose child is a layout asset found in the planning tree are
        // deleted.
        for (ChildAssetElementRel childElemRel : element.struct().getChildAssetElementRelIter()) {
            String printRegionVal = PlanningUtil.getPrintRegionVarValueFromElemRel((AssetElementRel) childElemRel);
            // Relations with a null or blank print-region value belong to no region and are
            // skipped.
            if (printRegionVal == null || "".equals(printRegionVal.trim())) {
                continue;
            }
            if (printRegionVal.equals(regionValueKey)) {
                AssetRef childAssetRef = planningModel.getAssetRefTreeMap().get(childElemRel.getChildAsset());
                if (childAssetRef == null || !Asset.AssetType.LAYOUT.hasMainType(childAssetRef.getType())) {
                    continue;
                }
                changedAssets.add(childAssetRef);
                // Both the issue and the layout are flagged modified, and the layout's history
                // function is set to DETACH_TARGET_ELEMENT before its relation is deleted.
                parentAssetRef.getAsset().setModified(true);
                childAssetRef.setFunction(HistoryFunction.DETACH_TARGET_ELEMENT);
                childAssetRef.getAsset().setModified(true);
                // delete element relation to the layout asset
                childElemRel.delete();
                countDeleted++;
                logger.finer("ChildAssetElementRel " + childElemRel.toString() +  " was deleted");
            }
        }
        // Example: one matching feature and two matching layout relations return 3.
        return countDeleted;
    }

    /**
     * @param targetTile
     * @return  <code>true</code> the selected {@link Tile} is planning element {@link Asset}.Type.Issue, that hasn't got children, 
     * and hasn't got feature concerned with print region 
     */
    protected boolean isEnabled(Tile targetTile) {
        // True only for an issue tile without sub tiles whose element fails
        // PlanningUtil.isRegionExistOnAssetElement.
        String type = targetTile.getAsset().getType();
        if (!Asset.AssetType.ISSUE.hasMainType(type)) {
            return false;
        }
        Tile[] subtiles = targetTile.getSubTiles();
        if (subtiles != null && subtiles.length > 0) {
            return false;
        }
        AssetElement element = targetTile.getElement();
        return !PlanningUtil.isRegionExistOnAssetElement(element);
    }
    
    /**
     * @param targetTile
     * @return  <code>true</code> if the element of the issue tile of targetTile (the tile itself or its parent)
     * has a feature concerned with print region 
     */
    protected boolean isRegionalVariantFeatureExist(Tile targetTile) {
        // Looks at most one level up: a non-issue tile uses its direct parent's element, whatever
        // type that parent is.
        Tile parentTile = getParentTile(targetTile);
        // A non-issue tile without a parent cannot enable the action.
        if (parentTile == null) {
            return false;
        }
        AssetElement element = parentTile.getElement();
        return (PlanningUtil.isRegionExistOnAssetElement(element));
    }
    
    private Tile getParentTile(Tile targetTile) {
        if (Asset.AssetType.ISSUE.hasMainType(targetTile.getAsset().getType())) {
            return targetTile;
        }
        return targetTile.getParentTile();
    }
    
    private void showDialogSplitPageWasNotCreated( String errorName, String regionKey) {
        // The message gets the region's display name as its argument, and the error dialog is
        // owned by the action's window.
        String errorMessage = appSession.getLocalizedString("planning-error-regional-page-was-not-created",
                new Object[] {PlanningUtil.createDisplayName(regionKey, mapKeyToName) } );
        DialogFactory.showErrorDialog(
                appSession.getLocalizedString("planning-error-title", new Object[0]), 
                errorMessage, window.getWindowComponent());
    }
    
    /**
     * Deletes the target child asset rel of each changed layout asset that no longer has a target element relation
     * on any issue target element, and detaches that asset
     * @param parentAssetRef
     * @param changedAssets
     */
    private void checkAndDeleteAssetRelToDetachLayout( AssetRef parentAssetRef, Set<AssetRef> changedAssets) {
        // The issue's target child elements are the places where a TARGET element relation to a
        // layout could still remain.
        Iterable<AssetElement> issueTargetElements = parentAssetRef.struct().getTargetChildSequenceIter();
        for (AssetRef changeChildAssetRef : changedAssets) { //assetRef to detach 
            boolean assetToDetach = true;
            
            // The anonymous filter below reads the asset being checked through this final local.
            final AssetRef assetRef = changeChildAssetRef;
            for (AssetElement elem : issueTargetElements) {
                // Counts the element's TARGET-type child element relations whose child id matches
                // this asset; any element with a count above zero keeps the asset attached.
                int countNonDeletedElemRel = elem.struct().getChildAssetElementRelIter().addFilter(new Filter<ChildAssetElementRel>(){

                    @Override
                    public boolean filter(ChildAssetElementRel o) {
                        if (o.getChildAsset() == assetRef.getId() && ((Object) o.getType()).equals(AssetRelType.TARGET)) { 
                            return true;
                        }
                        return false;
                    }
                }).count();
                if (countNonDeletedElemRel > 0)
                    assetToDetach = false;
            }
            if (assetToDetach) {
                // The asset-level TARGET relation for this child, at index 0, is looked up; when
                // none exists nothing changes for this asset, otherwise it is removed with its
                // element relations and the layout gets the DETACH_TARGET history function.
                AssetRel<?> childAssetRel = (AssetRel) parentAssetRef.getAsset().struct().getChildAssetRel(assetRef.getId(), 0, AssetRelType.TARGET);
                if (childAssetRel != null) {
                    childAssetRel.removeWithElementRels();
                    parentAssetRef.getAsset().setModified(true);
                    changeChildAssetRef.setFunction(HistoryFunction.DETACH_TARGET);
                    changeChildAssetRef.getAsset().setModified(true);
                    logger.finer("child asset rel " + childAssetRel.toString() + " was deleted and asset with id= " + childAssetRel.getChildAsset() + " was detached.");
                }
            }
        }
    }
    
    private void updateAndReload(final PlanningModel planningModel, Set<AssetRef> updateAssetSet, boolean laterUpdate) {
        // All changed assets go to the model in one updateAssets call, and the reload always comes
        // after it.
        planningModel.updateAssets(updateAssetSet, true, null);
        // When set, the reload is handed to UIUtilities.invokeNoWait with a delay instead of
        // running directly after updateAssets.
        if (laterUpdate) {            
            //reload after a delay of 300 ms
            final PlanningModel model = planningModel;
            UIUtilities.invokeNoWait(new Runnable() {               
                @Override
                public void run() {
                    model.reload();
                }
            }, 300);
        } else {
            planningModel.reload();
        }        
    }
}
