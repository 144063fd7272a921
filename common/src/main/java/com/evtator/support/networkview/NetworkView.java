/*
 * Lays out a scene graph for one asset and its relations: the selected asset's thumbnail in the
 * middle, parent relation boxes in a row above, child and undirected boxes in rows below, each
 * joined to the center by a line. Setting data or resizing the viewport rebuilds the whole scene.
 * Each box, its caption, thumbnail and overlay icons carry their relation item as a user property,
 * so a hit test maps a click back to the relation.
 */
package com.evtator.support.networkview;

import com.evtator.support.scenegraph.SGFactory;
import com.evtator.support.scenegraph.SGGeometry;
import com.evtator.support.scenegraph.SGImageNode;
import com.evtator.support.scenegraph.SGLineNode;
import com.evtator.support.scenegraph.SGNode;
import com.evtator.support.scenegraph.SGNodeProperties;
import com.evtator.support.scenegraph.SGPlatform;
import com.evtator.support.scenegraph.SGRectNode;
import com.evtator.support.scenegraph.SGScene;
import com.evtator.support.scenegraph.SGTextNode;

import java.util.Collections;
import java.util.List;

/**
 * Draws an asset in the middle, the relations to its parents in a row above, to its children in a
 * row below and the undirected ones in a row beneath; each relation is a box with the thumbnail of
 * its first asset and its description, joined to the asset by a line named by the relation.
 */
public class NetworkView {

    /**
     * Key under which nodes of a relation box store their RelationItem, read back by
     * getRelationItemAt after a hit test.
     */
    private static final String PROPERTY_RELATION = "networkview.relation";
    private static final int MARGIN = 20;
    private static final int ITEM_WIDTH = 120;
    private static final int ITEM_GAP = 20;
    private static final int THUMB = 64;
    private static final int CENTER_THUMB = 128;
    private static final int ROW_GAP = 70;
    private static final int OVERLAY = 16;

    private final SGScene scene;
    private int viewportWidth;
    private int viewportHeight;
    private NetworkViewData data;

    public NetworkView(int width, int height) {
        scene = new SGScene(width, height);
        viewportWidth = width;
        viewportHeight = height;
    }

    public SGScene getScene() {
        return scene;
    }

    public void setViewportSize(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        layout();
    }

    void setData(NetworkViewData data) {
        this.data = data;
        layout();
    }

    /** The relation whose box is at the point of the scene, or null. */
    RelationItem getRelationItemAt(int x, int y) {
        SGNode node = scene.hit(x, y);
        // Lines, relation labels and the center asset carry no item under this key, so a hit on
        // them yields null; this class stores only RelationItem values there, which the cast
        // relies on.
        return node != null ? (RelationItem) node.getUserProperty(PROPERTY_RELATION, null) : null;
    }

    private static int rowWidth(List<RelationItem> items) {
        // Items plus the gaps between them: 3 items give 3 * 140 - 20 = 400 pixels; an empty row
        // takes no width.
        return items.isEmpty() ? 0 : items.size() * (ITEM_WIDTH + ITEM_GAP) - ITEM_GAP;
    }

    private static List<RelationItem> list(List<RelationItem> items) {
        return items != null ? items : Collections.<RelationItem>emptyList();
    }

    private void layout() {
        // Clearing first makes each call rebuild every node from the current data and viewport;
        // with no data the scene stays empty at viewport size.
        scene.removeAll();
        if (data == null) {
            scene.setSize(viewportWidth, viewportHeight);
            return;
        }
        List<RelationItem> parents = list(data.parentRelations);
        List<RelationItem> children = list(data.childRelations);
        List<RelationItem> undirected = list(data.undirectedRelations);
        // A relation box is its thumbnail plus 30 pixels for the caption.
        int itemHeight = THUMB + 30;
        // At least the viewport, widened to fit the widest row plus margins: 3 parents in a 300
        // pixel viewport give max(300, 40 + 400) = 440, so the center x is 220.
        int width = Math.max(viewportWidth, 2 * MARGIN + Math.max(CENTER_THUMB,
                Math.max(rowWidth(parents), Math.max(rowWidth(children), rowWidth(undirected)))));
        int centerX = width / 2;
        int y = MARGIN;
        int parentsY = y;
        // A row takes vertical space only when it has items: with parents the center starts at 20
        // + 94 + 70 = 184, without them at 20.
        if (!parents.isEmpty()) {
            y += itemHeight + ROW_GAP;
        }
        int centerY = y;
        // The center block reserves 30 pixels under its 128 pixel thumbnail for the asset name.
        y += CENTER_THUMB + 30 + ROW_GAP;
        int childrenY = y;
        if (!children.isEmpty()) {
            y += itemHeight + ROW_GAP;
        }
        int undirectedY = y;
        if (!undirected.isEmpty()) {
            y += itemHeight;
        }
        scene.setSize(width, Math.max(viewportHeight, y + MARGIN));

        // Parent lines start at the top of the center thumbnail; child and undirected lines start
        // below the center block.
        row(parents, centerX, parentsY, centerX, centerY, true);
        row(children, centerX, childrenY, centerX, centerY + CENTER_THUMB + 30, false);
        row(undirected, centerX, undirectedY, centerX, centerY + CENTER_THUMB + 30, false);
        asset(data.selectedAsset, centerX, centerY, CENTER_THUMB, null);
    }

    private void row(List<RelationItem> items, int centerX, int rowY, int lineX, int lineY, boolean above) {
        SGPlatform p = SGFactory.platform();
        // x is the center of the first box, so the row is centered: centerX 220 and width 400 give
        // 220 - 200 + 60 = 80, and each next box is 140 pixels further right.
        int x = centerX - rowWidth(items) / 2 + ITEM_WIDTH / 2;
        for (RelationItem item : items) {
            // Lines meet boxes above the center at their bottom edge and boxes below it at their
            // top edge.
            int itemY = above ? rowY + THUMB + 30 : rowY;
            scene.add(new SGLineNode(lineX, lineY, x, itemY, SGFactory.basicStroke(1), p.foreground(2)));
            if (item.relationDescription != null) {
                SGTextNode label = new SGTextNode(item.relationDescription, SGFactory.defaultFont(10, false, true),
                        p.foreground(1), ITEM_WIDTH);
                label.setAnchor(SGGeometry.HAnchor.CENTER, SGGeometry.VAnchor.CENTER);
                label.setLocation((lineX + x) / 2.0, (lineY + itemY) / 2.0);
                scene.add(label);
            }
            // The box carries the item and the relation name as tooltip, so a hit anywhere inside
            // it resolves to the relation.
            SGRectNode box = new SGRectNode(x - ITEM_WIDTH / 2.0, rowY, ITEM_WIDTH, THUMB + 30, null, null, null);
            box.setUserProperty(PROPERTY_RELATION, item);
            box.setUserProperty(SGNodeProperties.NODE_PROPERTY_TOOL_TIP, item.relationDescription);
            scene.add(box);
            // Only the first asset of a relation gets a thumbnail; a relation without assets shows
            // just its box and caption.
            asset(item.assetItems.length > 0 ? item.assetItems[0] : null, x, rowY, THUMB, item);
            // String.valueOf prints a null description as "null" instead of failing.
            SGTextNode text = new SGTextNode(String.valueOf(item.description), SGFactory.defaultFont(11, false, false),
                    p.foreground(), ITEM_WIDTH);
            text.setAnchor(SGGeometry.HAnchor.CENTER, SGGeometry.VAnchor.TOP);
            text.setLocation(x, rowY + THUMB + 6);
            text.setUserProperty(PROPERTY_RELATION, item);
            scene.add(text);
            x += ITEM_WIDTH + ITEM_GAP;
        }
    }

    /** The thumbnail (and overlay icons) of an asset, centered at x; the name under the center asset. */
    private void asset(AssetItem asset, int x, int y, int size, RelationItem relation) {
        // Covers a missing selected asset and a relation with no assets.
        if (asset == null) {
            return;
        }
        String prefix = SGFactory.platform().serviceURLPrefix();
        if (asset.thumbnailPath != null) {
            SGImageNode thumb = new SGImageNode(prefix + asset.thumbnailPath, size, size);
            thumb.setLocation(x - size / 2.0, y);
            if (asset.drawShadow) {
                thumb.setEffect(SGFactory.shadowEffect());
            }
            thumb.setUserProperty(SGNodeProperties.NODE_PROPERTY_TOOL_TIP, asset.description);
            // For the center asset this stores null, so clicks on it select no relation.
            thumb.setUserProperty(PROPERTY_RELATION, relation);
            scene.add(thumb);
        }
        if (asset.overlayIconURLPaths != null) {
            // Overlay icons run right to left along the thumbnail's bottom edge: x 80 and size 64
            // put the first icon at 96, the next at 80.
            double ox = x + size / 2.0 - OVERLAY;
            for (String path : asset.overlayIconURLPaths) {
                SGImageNode icon = new SGImageNode(prefix + path, OVERLAY, OVERLAY);
                icon.setLocation(ox, y + size - OVERLAY);
                icon.setUserProperty(PROPERTY_RELATION, relation);
                scene.add(icon);
                ox -= OVERLAY;
            }
        }
        // Only the center asset, drawn without a relation, gets its name below, wrapped to twice
        // the thumbnail width.
        if (relation == null) {
            SGTextNode name = new SGTextNode(String.valueOf(asset.description), SGFactory.defaultFont(12, true, false),
                    SGFactory.platform().foreground(), 2 * size);
            name.setAnchor(SGGeometry.HAnchor.CENTER, SGGeometry.VAnchor.TOP);
            name.setLocation(x, y + size + 8);
            scene.add(name);
        }
    }
}
