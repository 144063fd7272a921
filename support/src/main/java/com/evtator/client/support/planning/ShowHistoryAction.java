/*
 * Opens a read-only history dialog for one field of one asset element, which is identified by
 * asset id, element index and relation type taken either from action properties or from an
 * existing element. Executing the action queries the stored versions of the asset, turns each
 * version that holds the element into an "element" entry, and pauses on the dialog until the user
 * closes it. The field name picks both the dialog type and the localized description key, so each
 * supported field needs matching dialog and text entries.
 */
package com.evtator.client.support.planning;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.QueryAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.XMLAssetQuery;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.Party;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.xml.AXml;

import java.util.Date;
import java.util.List;

public class ShowHistoryAction extends Action {
    
    /**
     * These three values locate the element again in every version, because each history version
     * carries its own element objects.
     */
    private long assetId;
    private int elemIndex;
    private AssetTyping.AssetRelType elemType;
    private String fieldName;

    public ShowHistoryAction(ApplicationSession appSession, ActionData inputData) {
        super(appSession);
        // The asset id is read as an int property and widened to long.
        assetId = inputData.getPropertyIntEx("asset_id");
        elemIndex = inputData.getPropertyIntEx("idx");
        // The type arrives as its database string and is mapped back to the enum.
        elemType = AssetTyping.AssetRelType.dbValueOf(inputData.getPropertyStringEx("type"));
        fieldName = inputData.getPropertyStringEx("fieldName");
    }

    public ShowHistoryAction(ApplicationSession appSession, AssetElement element, String fieldName) {
        super(appSession);
        assetId = element.getAssetId();
        elemIndex = element.getIdx();
        elemType = element.getType();
        this.fieldName = fieldName;
    }

    @Override
    public String getDescription() {
        // For example, fieldName "annotation" gives the key "planning-show-annotation-history".
        String descr = appSession.getLocalizedString("planning-show-" + fieldName + "-history");
        return descr;
    }
    
    @Override
    protected void execute() throws UserCancelledException, Throwable {
        showHistory();
    }

    private void showHistory() throws UserCancelledException, Throwable {
        ActionData data = new ActionData();
        AXml contentXml = getHistoryContentXml();
        // With fieldName "description" this becomes "dialog-planning-description-history", which
        // must match an editor dialog definition.
        String dialogType = "dialog-planning-" + fieldName + "-history";
        data.setXmlEditorDialog(dialogType, new AXml[] { contentXml });
        data.setProperty("dialogReadonly", true);
        
        // The returned data is checked only for cancellation; the dialog is read-only, so nothing
        // from it is written back.
        data = pauseAction(data);
        
        if (data.isCanceled()) {
            throw new UserCancelledException();
        }
    }

    /**
     * Queries every stored version of the asset, sorted by version, and emits one "element" entry
     * per version with who changed it, when and the requested field.
     */
    private AXml getHistoryContentXml() throws UserCancelledException, Throwable {
        
        XMLAssetQuery query = new XMLAssetQuery();
        // History mode returns one result per stored version of the asset rather than only the
        // current one.
        query.setQueryMode(XMLAssetQueryBase.QueryMode.HISTORY);
        query.addCondition("evtator:asset.id", Long.valueOf(assetId));
        // Sorting by version keeps the entries in the same order as the versions.
        query.addSorting("version", true);
        
        List<AssetRef> historyAssetRefs = QueryAssetsAction.executeQuery(this, query);
        
        AXml contentXml = AXml.createElement("xml");
        
        for (AssetRef assetRef:historyAssetRefs) {
            
            Asset asset = assetRef.getAsset();
            // A version that lacks an element at this type and index is skipped, so the entry
            // count can be lower than the version count.
            AssetElement assetElement = asset.struct().getAssetElementByIndex(elemType, elemIndex);
            if (assetElement == null) {
                continue;
            }
            AXml elemXml = contentXml.create("element<*>");
            // The version number lets the dialog tell entries apart, since it is the only
            // attribute always written.
            elemXml.setAttr("asset_version", asset.getVersion());
            
            // The modifier's display name is added only if the party is found in the cached
            // tables.
            Party party = ApplicationSession.getSession().getCachedTables().getEntry(Party.newPk(asset.getModifiedBy()));
            if (party != null) {
                elemXml.setAttr("modified_by_name", party.getDisplayName());
            }
            
            Date modifiedDate = asset.getModifiedDate();
            // The date is formatted with the session's date format, so the text follows the user's
            // locale settings.
            elemXml.setAttr("modified_date", appSession.createDateFormat().format(modifiedDate));
            
            AssetElement actualAssetElement = null;
            AssetElement targetAssetElement = null;
            // For a target element the annotation or description is taken from its linked actual
            // element; other element types abort the whole history.
            if (assetElement.getType() == AssetTyping.AssetRelType.ACTUAL) {
                actualAssetElement = asset.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, assetElement.getIdx());
            } else if (assetElement.getType() == AssetTyping.AssetRelType.TARGET) {
                targetAssetElement = asset.struct().getAssetElementByIndex(AssetTyping.AssetRelType.TARGET, assetElement.getIdx());
                if (targetAssetElement != null) {
                    // A target element holds no annotation or description of its own here, so the
                    // linked actual element supplies them; with no link, no field value is
                    // written.
                    actualAssetElement = targetAssetElement.struct().getActualElement();
                }
            } else {
                throw new IllegalArgumentException("unsupported AssetRelType: " + assetElement.getType());
            }
            
            // Field names other than "annotation" and "description" produce entries with version
            // and modifier data only.
            if (actualAssetElement != null) {
                if ("annotation".equals(fieldName)) {
                    elemXml.setAttr("annotation", actualAssetElement.getAnnotation());
                } else if ("description".equals(fieldName)) {
                    elemXml.setAttr("description", actualAssetElement.getDescription());
                }
            }
        }
        
        // With an empty history or no matching elements, an empty "xml" element is returned and
        // the dialog shows no entries.
        return contentXml;
    }
}
