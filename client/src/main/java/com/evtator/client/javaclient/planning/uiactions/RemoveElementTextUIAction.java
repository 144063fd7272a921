/*
 * Removes either annotations or descriptions, as chosen by the action XML's type attribute, from
 * the elements of selected planning tiles. On top of the usual planning checks, the enabled state
 * consults a preference keyed by selection mode and type. On execution, the selected elements are
 * split into two groups: those edited in place, and, when the chosen text is versioned, those
 * linked to an actual element. After one confirmation dialog, the first group has its text nulled
 * and is saved through updateAssets. The second group is handed to the inner
 * RemoveElementTextAction, which ActionManager runs with a progress dialog.
 */
package com.evtator.client.javaclient.planning.uiactions;

import com.evtator.client.javaclient.planning.PlanningModel;
import com.evtator.client.javaclient.planning.PlanningPanel;
import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.support.asset.control.AssetTransaction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoveElementTextUIAction extends PlanningUIAction
{
    private static final String TYPE_ANNOTATION = "annotation";
    private static final String TYPE_DESCRIPTION = "description";

    /**
     * Either "annotation" or "description"; the constructor rejects anything else, so later
     * branches treat every non-annotation value as description.
     */
    private String type;

    public RemoveElementTextUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml)
    {
        super(appSession, window, actionXml);
        type = actionXml.get("@type");
        // Any other value fails both checks, including a missing attribute returned as null, and
        // ends construction with IllegalArgumentException.
        if (!TYPE_ANNOTATION.equals(type) && !TYPE_DESCRIPTION.equals(type))
            throw new IllegalArgumentException("Illegal action type '" + type + "'. " + "Must be either '" + TYPE_ANNOTATION+ "' " + " or '"
                    + TYPE_DESCRIPTION + "'");
        // Runs only after type is set, because calculateEnabledState builds its preference key
        // from it.
        setEnabled(calculateEnabledState());
    }
    
    @Override
    public boolean calculateEnabledState()
    {
        PlanningModel planningModel = planningModelRef.getService();
        if (!appSession.isOnline() || planningModel == null || planningModel.isReadOnlyPlanning()
                || !planningModel.hasPermissionPlanningDescription() || !planningModel.isTargetPlanning()
                || planningModel.isUpdateInProgess() || tileSelection.size() <= 0)
        {
            return false;
        }
        
        String prefKey;
        // The preference key is "editable_parent_" or "editable_child_" plus the type, for example
        // "editable_child_description" in child selection mode. A missing preference defaults to
        // true, which keeps the action enabled.
        if (planningModel.getPlanningCanvas().isPrefMainSelectionMode())
        {
            prefKey = "editable_parent_" + type;
        }
        else
        {
            prefKey = "editable_child_" + type;
        }
        if (! PlanningUtil.getPlanningPreferences(appSession).getAttrBoolean(prefKey, true) )
        {                        
            return false;
        }
        
        return true;
    }

    @Override
    public void planningUIActionPerformed(ActionEvent e, ActionStateListener actionStateListener) throws Exception
    {
        PlanningModel planningModel = planningModelRef.getService();
        if (planningModel == null)
            return;
        logger.finer(getClass().getName() + ".uiActionPerformed:" + e);
        Tile[] selection;
        // When the action is triggered from a tile's text menu item, only that tile is processed
        // and the current tile selection is ignored.
        if (e.getSource() instanceof PlanningPanel.PlanningTextMenuItem) 
        {
            selection = new Tile[1];            
            selection[0] = ((PlanningPanel.PlanningTextMenuItem)e.getSource()).getTile();            
        }        
        else                    
            selection = tileSelection.getTiles();  
        

        if (selection == null || selection.length == 0)
            return;
        
        // Whether the chosen text kind is versioned decides which of the two passes below takes
        // each element.
        boolean isVersioned = false;        
        if (type.equals(TYPE_ANNOTATION))
            isVersioned = planningModel.isElementAnnotationVersioned();
        else
            isVersioned = planningModel.isElementDescriptionVersioned();

        // collect Asset Ref and Elements for not versioned editing             
        Map<Long, AssetRef> assetMap1 = new HashMap<Long, AssetRef>();        
        // First pass collects the elements edited in place: all of them when the text is not
        // versioned, otherwise only those without an actual element. Tiles without an element are
        // skipped in both passes.
        List<AssetElement> elements1 = new ArrayList<AssetElement>();       
        for (int ii = 0; ii < selection.length; ii++)
        {
            // check for a element on the cursor
            if (selection[ii].getElement() != null)
            {
                AssetElement element = selection[ii].getElement();
                // elements with an actual element are handled by versioned editing
                if (isVersioned && element.struct().getActualElement() != null)
                    continue;
                Asset asset = selection[ii].getAsset();
                AssetRef assetRef = assetMap1.get(asset.getIdO());
                // we don't have a AssetRef yet so build up a new one 
                if (assetRef == null)
                {
                    Long assetId = selection[ii].getAsset().getIdO();                    
                    // Looked up once per asset in the planning model's map; later tiles on the
                    // same asset reuse the cached ref, so each asset appears once.
                    assetRef = planningModel.getAssetRefTreeMap().get(assetId);
                    assetMap1.put(asset.getIdO(), assetRef);                    
                }
                elements1.add(selection[ii].getElement());
            }
        }                
        
        // Second pass is the exact complement of the first among tiles with an element: only
        // versioned elements that have an actual element. Each element therefore lands in exactly
        // one of the two lists.
        Map<Long, AssetRef> assetMap2 = new HashMap<Long, AssetRef>();            
        List<AssetElement> elements2 = new ArrayList<AssetElement>();

        
        for (int ii = 0; ii < selection.length; ii++)
        {
            // check for a element on the cursor
            if (selection[ii].getElement() != null)
            {
                AssetElement element = selection[ii].getElement();                
                if (!isVersioned || element.struct().getActualElement() == null)
                    continue;
                Asset asset = selection[ii].getAsset();
                AssetRef assetRef = assetMap2.get(asset.getIdO());
                // we don't have a AssetRef yet so build up a new one 
                if (assetRef == null)
                {
                    Long assetId = selection[ii].getAsset().getIdO();                    
                    assetRef = planningModel.getAssetRefTreeMap().get(assetId);
                    assetMap2.put(asset.getIdO(), assetRef);                    
                }
                elements2.add(selection[ii].getElement());
            }
        }                
        // The dialog appears only when at least one element was collected. Declining it leaves
        // every element unchanged.
        if (elements1.size() > 0 || elements2.size() > 0)
        {
            
            // build dialog for confirmation 
            String message = null;
            if (type.equals(TYPE_ANNOTATION))
                message = appSession.getLocalizedString("planning-remove-annotations");
            else
                message = appSession.getLocalizedString("planning-remove-descriptions");
            
            String title = appSession.getLocalizedString("confirm");
            
            boolean confirm = DialogFactory.showConfirmDialog(title, message, window.getWindowComponent());
            // Both groups run after one confirmation. The versioned action starts even when
            // elements2 is empty, in which case it receives an empty AssetRef array.
            if (confirm)
            {
                // perform not versioned remove.
                executeRemove(elements1, assetMap1);
                // for versioned remove 
                Collection<AssetRef> assetRefSet = assetMap2.values();
                AssetRef[] assetRefs = new AssetRef[assetRefSet.size()];
                assetRefSet.toArray(assetRefs);
                // The caller's listener is attached to the action itself, while ActionManager
                // receives the default listener and a progress dialog titled with the action's
                // description.
                Action removeVersionedAction = new RemoveElementTextAction(appSession, assetRefs, elements2);                
                removeVersionedAction.addStateListener(actionStateListener);
                Progress progressDialog = AbstractUIApplication.getUIInstance().getProgressDialog(window, removeVersionedAction.getDescription(),
                    removeVersionedAction, false);
                ActionManager.execute(removeVersionedAction, progressDialog, defaultActionStateListener);
            }                
        }        
    }

    /**
     * Nulls the chosen text on each element in place, then saves every collected asset in one
     * updateAssets call with no state listener.
     */
    private void executeRemove(List<AssetElement> elements, Map<Long, AssetRef> assetMap)
    {
        for (AssetElement element: elements)
        {            
            if (type.equals(TYPE_ANNOTATION))
                element.setAnnotation(null);
            else
                element.setDescription(null);
        }
        updateAssets(assetMap.values(), null);
    }

    /**
     * Saves versioned text removals in two asset transactions. The first uses action type 2 and
     * runs before any element changes. The second uses type 0 and runs after the text has been
     * copied to actual elements and cleared. The class reads the enclosing action's type field,
     * which is why it is a non-static inner class.
     */
    private class RemoveElementTextAction extends Action
    {
        private final AssetRef[] assetRefs;
        private final List<AssetElement> elements;

        public RemoveElementTextAction(ApplicationSession appSession, AssetRef[] assetRefs, List<AssetElement> elements)
        {
            super(appSession);
            this.assetRefs = assetRefs;
            this.elements = elements;
            setFetchServerEventsAtEndOfAction(true);
        }

        protected void execute() throws UserCancelledException, Throwable
        {
            AssetTransaction assetTransaction = new AssetTransaction(appSession);
            for (int ii = 0; ii < assetRefs.length; ii++)
            {
                AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(assetRefs[ii]);
                // Each asset is flagged as attributes-only before being added to the first
                // transaction.
                AssetAction assetAction = assetApplication.createAssetAction(appSession, assetRefs[ii], 2, null);
                assetRefs[ii].getAsset().setIsOnlyAttributes(true);
                assetTransaction.add(assetAction);
            }
            setIndeterminateProgress(true);
            progressLog("action-editattributes-progress1");
            executeNextEx(assetTransaction);
            
            // The in-memory edits below happen between hide() and show(400).
            hide();
            int assetActionType = 0;            
            // update elements and linked actual elements
            for (int ii=0; ii < elements.size(); ii++)
            {
                AssetElement element = elements.get(ii);
                // Copies the element's current text to its linked actual element before the next
                // loop nulls it; with the loops swapped, null would be copied instead.
                AssetElement actualElement = element.struct().getActualElement();
                if (actualElement != null) 
                {
                    if (TYPE_ANNOTATION.equals(type))                
                            actualElement.setAnnotation(element.getAnnotation());                
                    else            
                            actualElement.setDescription(element.getDescription());
                }
            }
            
            // remove the text from the elements
            for (int i = 0; i < elements.size(); i++)
            {
                // The text is then cleared on the element itself, so the actual element keeps the
                // old value and the element holds none.
                AssetElement element = elements.get(i);
                if (type.equals(TYPE_ANNOTATION))
                {                    
                    element.setAnnotation(null);
                }
                else
                {
                    element.setDescription(null);
                }
            }
            
            show(400);
            progressLog("action-editattributes-progress2");

            // write data to assets
            assetTransaction = new AssetTransaction(appSession);
            // Second transaction repeats the per-asset setup with assetActionType, which stays 0,
            // now that the elements have been changed.
            for (int ii = 0; ii < assetRefs.length; ii++)
            {
                AssetApplication assetApplication = AssetApplicationManager.getInstance().getAssetApplication(assetRefs[ii]);
                AssetAction assetAction = assetApplication.createAssetAction(appSession, assetRefs[ii], assetActionType, null);
                assetRefs[ii].getAsset().setIsOnlyAttributes(true);
                assetTransaction.add(assetAction);
            }
            progressLog("action-editattributes-progress2");
            executeNextEx(assetTransaction);
            // A failed second transaction rethrows its last exception, so progressEnd is reached
            // only on success.
            if (assetTransaction.getState() == ActionState.ERROR)
                throw assetTransaction.lastException();
            progressEnd();
        }

        @Override
        public String getDescription()
        {
            return appSession.getLocalizedString("action-editattributes-description");
        }
    }

}
