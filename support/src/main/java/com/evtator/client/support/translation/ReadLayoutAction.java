/*
 * Reads the layout asset held by the translation model, collects its pages, and builds one
 * TextBoxInfo per text asset placed in its boxes, sorted into reading order. Pages are walked in
 * sequence order and boxes recursively, and each distinct child asset is recorded once with the
 * chain of box elements that show it. The collected assets are then force-loaded and unhandled
 * ones are dropped. Refs from an earlier read are unregistered and the new refs registered. Text
 * box infos, refs and pages are then set on the model, in that order. With no layout asset nothing
 * changes.
 */
package com.evtator.client.support.translation;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.control.LoadAssetsAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.model.DataObjectIterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Read layout and identify text boxes
 */
public class ReadLayoutAction extends Action
{
    private final AbstractTranslationModel translationModel;

    public ReadLayoutAction(AbstractTranslationModel translationModel) {
        super(translationModel.getAppSession());
        this.translationModel = translationModel;
    }

    @Override
    public String getDescription() {
        return appSession.getLocalizedString("translation-load-layout-description");
    }

    @Override
    public void execute() throws Throwable
    {
        readLayout();
    }

    private void readLayout() throws Throwable
    {
        if (translationModel.getLayoutAssetRef() == null) return;
        Asset layoutAsset = translationModel.getLayoutAssetRef().getAsset();

        List<AssetElement> pageList = new ArrayList<>();
        List<TextBoxInfo> textBoxInfoList = new ArrayList<>();
        List<AssetRef> childAssetList = new ArrayList<>();

        // Loop pages: for each page element loop its child elements
        AssetElement rootElement = layoutAsset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
        // Each page's direct box elements are visited in child order; nested boxes are reached
        // inside the recursive readLayout.
        for (AssetElement pageElement : rootElement.struct().getChildSequenceIter()) {
            pageList.add(pageElement);
            for (AssetElement boxElement : pageElement.struct().getChildElementsIter()) {
                readLayout(boxElement, pageElement, layoutAsset, childAssetList, textBoxInfoList);
            }
        }

        // Load assets: get all text assets
        LoadAssetsAction.forceLoadAssetsByAssetRefs(this, childAssetList);

        // Filter the not handled assets
        List<TextBoxInfo> newTextBoxInfoList = new ArrayList<>();
        // Runs after the force load because isHandledTextAsset inspects the asset behind each ref,
        // which the walk created only from an id and version 0.
        for (int ii = 0; ii < textBoxInfoList.size(); ii++) {
            Asset asset = textBoxInfoList.get(ii).getAssetRef().getAsset();
            if (AbstractTranslationModel.isHandledTextAsset(asset)) {
                newTextBoxInfoList.add(textBoxInfoList.get(ii));
            }
        }
        textBoxInfoList = newTextBoxInfoList;

        // Sort boxes in logical (reading) order
        Collections.sort(textBoxInfoList, new TextBoxPositionComparator());
        logger.fine("Found "+ textBoxInfoList.size() + " text boxes.");
        // Only its length is used by the registration loop below; the array is replaced by toArray
        // afterwards.
        TextBoxInfo[] textBoxInfos = new TextBoxInfo[textBoxInfoList.size()];

        // Refs from an earlier read are unregistered from the model before the new set is
        // registered.
        AssetRef[] textAssetRefs = translationModel.getTextAssetRefs();
        if(textAssetRefs != null){
            for(int ii = 0; ii < textAssetRefs.length; ii++){
                textAssetRefs[ii].ensureUnregistered(translationModel);
            }
        }

        textAssetRefs = new AssetRef[textBoxInfoList.size()];
        for(int ii = 0; ii < textBoxInfos.length; ii++){
            TextBoxInfo textBoxInfo = textBoxInfoList.get(ii);
            // ensureRegistered may return a different ref, so the TextBoxInfo and the refs array
            // are both updated with the returned one.
            AssetRef assetRef = textBoxInfo.getAssetRef().ensureRegistered(translationModel, false);
            textBoxInfo.setAssetRef(assetRef);
            textAssetRefs[ii] = assetRef;
        }

        textBoxInfos = textBoxInfoList.toArray(new TextBoxInfo[textBoxInfoList.size()]);

        translationModel.setTextBoxInfos(textBoxInfos);
        translationModel.setTextAssetRefs(textAssetRefs);
        translationModel.setPageElements(pageList);
    }

    /**
     * Recursive worker for one box. It first descends into the child boxes, then records this
     * box's first child asset unless that asset was already recorded. The box chain starts with
     * the box and its next-in-sequence successors. It then takes every other box in the layout
     * whose ACTUAL child relation points to the same asset. A box that is not ACTUAL is skipped
     * together with its whole subtree.
     */
    private void readLayout(AssetElement boxElement, AssetElement pageElement, Asset layoutAsset, List<AssetRef> childAssetList,
            List<TextBoxInfo> textBoxInfoList
    ) {
        if (boxElement.getType() != AssetTyping.AssetRelType.ACTUAL) return;

        // Children are processed before this box, so nested assets enter the lists ahead of their
        // container; the later sort sets the final order.
        for (AssetElement childBoxElement : boxElement.struct().getChildElementsIter()) {
            readLayout(childBoxElement, pageElement, layoutAsset, childAssetList, textBoxInfoList);
        }

        AssetApplicationManager assetManager = AssetApplicationManager.getInstance();

        // Collect the chain of linked box elements
        List<AssetElement> boxElementList = new ArrayList<>();
        for(AssetElement currElem = boxElement; currElem != null; currElem = currElem.struct().getNextInSequence()){
            boxElementList.add(currElem);
        }

        // Get child asset
        DataObjectIterable<ChildAssetElementRel> boxChildElementRels = boxElement.struct().getChildAssetElementRelIter();
        ChildAssetElementRel boxChildElementRel = boxChildElementRels.first();
        // A box without a child asset relation adds nothing, although its children were already
        // visited above.
        if (boxChildElementRel == null) return;
        long boxChildAssetID = boxChildElementRel.getChildAsset();

        // If child asset is not allready in the childAssetList we search for more ChildAssetElementRels of this asset
        // which indicate a catenated boxelement structure

        boolean found = false;
        // A linear scan by id: an asset already collected, for example through an earlier box that
        // shows the same asset, is not added a second time.
        for(AssetRef childAsset : childAssetList){
            if(boxChildAssetID == childAsset.getId()){
                found = true;
                break;
            }
        }
        if(found) return;

        if(!found){
            // Other boxes showing the same asset are appended after the linked chain. The relation
            // found above is excluded by identity, so the first box is not listed twice.
            for(ChildAssetElementRel rel : layoutAsset.struct().getChildAssetElementRelIter(AssetTyping.AssetRelType.ACTUAL)){
                if(rel.getChildAsset() == boxChildAssetID && rel != boxChildElementRel){
                    AssetElement currElem = layoutAsset.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, rel.getParentIdx());
                    boxElementList.add(currElem);
                }
            }
        }

        AssetElement[] boxElementChain = boxElementList.toArray(new AssetElement[boxElementList.size()]);

        // The temporary ref is made with the default asset application's id and version 0; the
        // force load in the outer readLayout loads it.
        AssetRef childAssetRef = AssetFactory.createTempAsset(assetManager.getDefaultAssetApplication().getID(),
                appSession.getDatabaseName(), boxChildAssetID, 0);
        TextBoxInfo boxInfo = new TextBoxInfo(childAssetRef, boxElementChain, boxChildElementRel, pageElement);

        childAssetList.add(childAssetRef);
        textBoxInfoList.add(boxInfo);
    }
}
