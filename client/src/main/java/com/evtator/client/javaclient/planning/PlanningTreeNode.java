package com.evtator.client.javaclient.planning;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.planning.PlanningUtil;
import com.evtator.client.support.planning.Tile;
import com.evtator.client.support.util.FileCacheCallbackEDT;
import com.evtator.client.support.util.FileCacheResult;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTypedef;
import com.evtator.support.util.planning.PlanningUtilities;

import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node for the planning tree.<br>
 * Planning tree nodes reference an asset document with a given asset ID, and an element of this asset.
 * This element is referenced by an index.<br>
 *
 */
public class PlanningTreeNode extends DefaultMutableTreeNode implements FileCacheCallbackEDT
{
    /**
     * Indicates the planning level that this tree node belongs to: 1 equals asset level, 2 equals asset element level and 3 equals planned element level
     */
    int m_level;

    /**
     * Asset ID of the document belonging to this tree node
     */
    Long      m_assetID;

    /**
     * Index of the element that this tree node works with.
     */
    int       m_elementIdx;

    /**
     * Planned element that this tree node works with.
     */
    Tile      m_plannedElement;

    /**
     * The planning model for this tree node.
     */
    PlanningModel m_planningModel;

    /**
     * The associated application session.
     */
    ApplicationSession     m_appSession;

    /**
     * The data model for the planning tree table.
     */
    PlanningTreeModel m_treeModel;

    /**
     * Icon of this tree node.
     */
    Icon m_icon;

    /**
     * Creates a new PlanningTreeNode with the given asset ID, PlanningModel, ApplicationSession, and PlanningTreeModel
     * @param assetID                               asset ID of the document belonging to this tree node
     * @param planningModel                         the planning model to use for this tree node
     * @param appSession                            the associated application session
     * @param treeModel                             the data model for the planning tree table
     */
    public PlanningTreeNode( Long assetID,
                             PlanningModel planningModel,
                             ApplicationSession appSession,
                             PlanningTreeModel treeModel ) {
        // An element index of -1 with no planned element makes this an asset level node (level 1).
        this( assetID,
              -1,
              null,
              planningModel,
              appSession,
              treeModel );
    }

    /**
     * Creates a new PlanningTreeNode with the given asset ID, element index, PlanningModel, ApplicationSession, and PlanningTreeModel
     * @param assetID                               asset ID of the document belonging to this tree node
     * @param elementIdx                            index of the element that this tree node works with
     * @param planningModel                         the planning model to use for this tree node
     * @param appSession                            the associated application session
     * @param treeModel                             the data model for the planning tree table
     */
    public PlanningTreeNode( Long assetID,
                             int elementIdx,
                             PlanningModel planningModel,
                             ApplicationSession appSession,
                             PlanningTreeModel treeModel ) {
        // With a null planned element this is an element level node (level 2), unless elementIdx
        // is -1, in which case it falls back to asset level.
        this( assetID,
              elementIdx,
              null,
              planningModel,
              appSession,
              treeModel );
    }

    /**
     * Creates a new PlanningTreeNode with the given asset ID, element index, planned element, PlanningModel, ApplicationSession, and PlanningTreeModel
     * @param assetID                               asset ID of the document belonging to this tree node
     * @param elementIdx                            index of the element that this tree node works with
     * @param plannedElement                        planned element that this tree node works with
     * @param planningModel                         the planning model to use for this tree node
     * @param appSession                            the associated application session
     * @param treeModel                             the data model for the planning tree table
     */
    public PlanningTreeNode( Long assetID,
                             int elementIdx,
                             Tile plannedElement,
                             PlanningModel planningModel,
                             ApplicationSession appSession,
                             PlanningTreeModel treeModel ) {
        // The asset ID is also the node's user object, so the default tree node behaviour sees the
        // ID rather than this node's text.
        super( assetID );
        m_assetID        = assetID;
        m_elementIdx     = elementIdx;
        m_plannedElement = plannedElement;
        m_planningModel  = planningModel;
        m_appSession     = appSession;
        m_treeModel      = treeModel;

        // The level is derived once here from which arguments are set, and a planned element wins
        // over an element index. A later setPlannedElement call does not change the level.
        if ( plannedElement != null )
            m_level = 3;
        else if ( elementIdx != -1 )
            m_level = 2;
        else
            m_level = 1;
    }

    /**
     * Returns the Asset belonging to this tree node.
     * @return the Asset belonging to this tree node
     */
    public Asset getAsset() {
        AssetRef assetRef = getAssetRef();

        if ( assetRef != null ) {
            return assetRef.getAsset();
        }

        return null;
    }

    /**
     * Returns the AssetRef belonging to this tree node. If it can not be found inside the planning assetRefTreeMap,
     * it will be searched in the local asset registry.
     * @return the AssetRef belonging to this tree node
     */
    public AssetRef getAssetRef() {
        if ( m_assetID != null ) {
            // The planning model's map is checked first. The asset registry is only consulted when
            // the map has no entry for this ID.
            AssetRef assetRef = m_planningModel.getAssetRefTreeMap().get(m_assetID);

            if ( assetRef != null )
                return assetRef;

            // The second argument is passed as 0. Its meaning lies in the registry and is not
            // shown here.
            return m_appSession.getAssetRegistry().getRegAsset(m_assetID, 0);
        }

        return null;
    }

    /**
     * Returns the AssetElement belonging to this tree node, or null if this is an asset level tree node.
     * @return the AssetElement belonging to this tree node, or null if this is an asset level tree node
     */
    public AssetElement getAssetElement() {
        // -1 is the marker for an asset level node, so no element lookup is attempted.
        if ( m_elementIdx == -1 )
            return null;

        Asset asset = getAsset();

        if ( asset == null )
            return null;

        // The index counts only elements of the planning model's element type, not every element
        // of the asset.
        return asset.struct().getAssetElementByIndex( m_planningModel.getElementType(), m_elementIdx );
    }

    /**
     * Returns the number of elements belonging to this tree node if this is an asset level tree node, and 1 otherwise.
     * The element type to search for is defined in PlanningModel.
     * @return the number of elements belonging to this tree node if this is an asset level tree node, and 1 otherwise
     */
    public int getElementCount() {
        switch( m_level ) {
            // Only asset level nodes count child elements. Elements and planned elements always
            // report 1.
            case 1: return PlanningUtilities.getChildElements( getAsset(), m_planningModel.getElementType() ).length;
            default:return 1;
        }
    }

    /**
     * Returns the number of placements for regional variants belonging to this tree node and all of its child nodes.
     * @return the number of placements for regional variants belonging to this tree node and all of its child nodes
     */
    public int getPlacementCountForRegionalVariants() {
        switch( m_level ) {
            // A planned element node contributes no placements of its own, so it reports 0 instead
            // of querying the canvas.
            case 3: return 0;
            // For an asset level node getAssetElement returns null, so the count covers the whole
            // asset rather than one element.
            default: return PlanningUtil.getPlacementCountForRegionalVariants( m_planningModel.getPlanningCanvas(), getAsset(), getAssetElement(), m_planningModel.getElementType(), m_planningModel.getAssetRefTreeMap() );
        }
    }

    /**
     * Returns the number of placements belonging to this tree node and all of its child nodes.
     * @return the number of placements belonging to this tree node and all of its child nodes
     */
    public int getPlacementCount() {
        switch( m_level ) {
            case 3: return 0;
            default: return PlanningUtil.getPlacementCount( m_planningModel.getPlanningCanvas(), getAsset(), getAssetElement(), m_planningModel.getElementType() );
        }
    }

    /**
     * Returns the number of planned elements belonging to this tree node and all of its child nodes.
     * @return the number of planned elements belonging to this tree node and all of its child nodes
     */
    public int getPlannedPlacementCount() {
        switch( m_level ) {
            // Asset and element level nodes delegate to the model. A planned element node counts
            // as exactly one.
            case 1: return m_planningModel.getPlannedElementCount( getAsset() );
            case 2: return m_planningModel.getPlannedElementCount( getAssetElement() );
            default: return 1;
        }
    }

    /**
     * Returns the element index belonging to this tree node.
     * @return the element index belonging to this tree node, or -1 if this is an asset level tree node
     */
    public int getElementIndex() {
        return m_elementIdx;
    }

    /**
     * Returns the planned element that belongs to this tree node.
     * @return the planned element that belongs to this tree node
     */
    public Tile getPlannedElement() {
        return m_plannedElement;
    }

    /**
     * Sets a planned element for this tree node.
     * @param plannedElement planned element that should belong to this tree node
     */
    public void setPlannedElement( Tile plannedElement ) {
        m_plannedElement = plannedElement;
    }

    /**
     * Returns a string representation of this tree node.
     * The following cases apply: If this is
     *  - a planned placement level node, the localized planned placement name is returned
     *  - an element level node, the element name is returned, or the element name from the asset type definition if the element name is empty
     *  - an asset level node, the asset name is returned
     * @return a string representation of this tree node
     */
    @Override
    public String toString() {
        switch( m_level ) {
            case 2: {
                        AssetElement element = this.getAssetElement();

                        if ( element == null )
                            return "?";

                        String elementName = element.getName();

                        // An empty name is treated like a missing one, so the lookup falls through
                        // to the type definition's element name.
                        if ( ( elementName != null ) && ( elementName.length() > 0 ) )
                            return element.getName();

                        CachedTables cTables = m_appSession.getCachedTables();

                        if ( cTables != null ) {
                            AssetTypedef assetTypeDef =
                                cTables.getEntry( AssetTypedef.newPk( getAsset().getType() ) );

                            if ( assetTypeDef != null ) {
                                elementName = assetTypeDef.getElementName();
                            }
                        }

                        // The localized fallback is used only when both the element and the type
                        // definition give no name. An empty type definition name is returned as it
                        // is.
                        if ( elementName == null ) {
                            elementName = m_appSession.getLocalizedString( "planning-element-node-name" );
                        }

                        return elementName;
                    }
            case 3: return m_appSession.getLocalizedString( "planning-planned-placement-node-name" );
            default: {
                        Asset asset = getAsset();

                        // An asset level node with no resolvable asset or no name shows an empty
                        // string rather than null.
                        return ( (asset != null) && (asset.getName() != null) ) ? asset.getName() : "";
                    }
        }
    }

    /**
     * Returns an icon for this tree node.
     * @return an icon for this tree node
     */
    public Icon getIcon()
    {
        // The icon is fetched only once and then cached. A later loaded image replaces it through
        // handleFileCacheLoadingCompleted.
        if ( m_icon == null )
        {
            AssetRef assetRef = getAssetRef();

            if ( assetRef != null )
            {
                m_icon = m_appSession.getAssetIcon( assetRef.getAsset() );
            }
        }

        return m_icon;
    }

    /**
     * Fires a change of this node to the planning tree table model when the asset icon has been loaded.
     *
     * @param result The object holding info about the completed file loading process.
     */
    @Override
    public void handleFileCacheLoadingCompleted( FileCacheResult result ) {
        Image picture = result.image;

        // A failed load with no image keeps the current icon and fires no change event.
        if ( picture != null ) {
            m_icon = new ImageIcon( picture );
            // The table must be told about the change, or the new icon only appears on the next
            // unrelated repaint.
            m_treeModel.fireTreeNodeChanged(this);
        }
    }

    @Override
    public void handleFileCacheLoadProgress( float progress ) {
    }

    /**
     * Returns the planning level that this node belongs to: 1 equals asset level, 2 equals element level and 3 equals plannedElement level.
     * @return the planning level that this node belongs to
     */
    public int getPlanningLevel() {
        return m_level;
    }
}
