/*
 * Command that places an asset into a target box, carrying a best placement, a list of alternative
 * placements and optional group settings. The two-argument constructor wraps the single placement
 * in a singleton list and leaves the group transformation URL, the delete flag and the placement
 * rule null. The four-argument constructor reads these three values from a Properties holder. All
 * fields are final, but the placement list is stored as given rather than copied. Getters return
 * the stored references unchanged, so callers may receive null for any optional setting.
 */
package com.evtator.client.support.layout.commands;

import com.evtator.client.support.asset.placement.AssetPlacement;
import com.evtator.client.support.layout.BoxInterface;
import com.evtator.client.support.layout.PlacementRule;

import java.util.Collections;
import java.util.List;

public class LayoutCommandPlace implements LayoutCommand {

    private final BoxInterface targetBox;
    private final AssetPlacement bestPlacement;
    private final List<AssetPlacement> possiblePlacements;
    private final String groupTransformationUrl;  // relevant only if targetBox is a group
    private final Boolean deleteContent;    // delete previous children if target box is a group
    private final PlacementRule placementRule;
    
    /**
     * Mutable holder used only to pass optional settings into the four-argument constructor; its
     * fields are read once there, so later changes to the holder do not affect a command that has
     * already been built.
     */
    public static final class Properties {
        public String groupTransformationUrl;
        public Boolean deleteContent;
        public PlacementRule placementRule; 
    }
    
    public LayoutCommandPlace(BoxInterface targetBox, AssetPlacement placement) {
        this.targetBox = targetBox;
        this.bestPlacement = placement;
        // Collections.singletonList is immutable, so the list returned by getPossiblePlacements
        // cannot be modified for commands built this way.
        this.possiblePlacements = Collections.singletonList(placement);
        // set remaining properties to null
        this.groupTransformationUrl = null;
        this.deleteContent = null;
        this.placementRule = null;
    }

    public LayoutCommandPlace(
            BoxInterface targetBox, 
            AssetPlacement bestPlacement,
            List<AssetPlacement> possiblePlacements,
            Properties props) {
        this.targetBox = targetBox;
        this.bestPlacement = bestPlacement;
        this.possiblePlacements = possiblePlacements;
        // The props argument must be non-null or this line throws NullPointerException; the values
        // inside it may be null.
        this.groupTransformationUrl = props.groupTransformationUrl;
        this.deleteContent = props.deleteContent;
        this.placementRule = props.placementRule;
    }
    
    public BoxInterface getTargetBox() {
        return targetBox;
    }
    
    public AssetPlacement getPlacement() {
        return bestPlacement;
    }
    
    public List<AssetPlacement> getPossiblePlacements() {
        return possiblePlacements;
    }
    
    public String getGroupTransformationUrl() {
        return groupTransformationUrl;
    }

    public Boolean getDeleteContent() {
        return deleteContent;
    }

    public PlacementRule getPlacementRule() {
        return placementRule;
    }
    
    @Override
    public String toString() {
        // Calls targetBox.getUid(), so a command built with a null target box throws
        // NullPointerException here.
        return "LayoutCommandPlace[box=" + targetBox.getUid() + ", groupTransformationUrl=" + groupTransformationUrl + ", placements=" + possiblePlacements + "]";
    }
}
