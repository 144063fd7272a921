package com.evtator.client.support.layouteditor;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.assetquery.AssetTreeNode;
import com.evtator.client.support.assetquery.CellData;
import com.evtator.client.support.assetquery.LabelContentProviderFactory;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.layouteditor.model.LayoutEditorModel;
import com.evtator.client.support.util.VersionNumber;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetFormat;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.util.Check;
import com.evtator.support.util.dialogdef.ItemDef;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LayoutEditorSupport {


    /**
     * A zero-sized image with no graphics, properties or source, usable where an Image is required
     * but no picture exists.
     */
    public final static Image DUMMY_IMAGE = new Image() {

        @Override
        public void flush() {
            // do nothing
        }

        @Override
        public Graphics getGraphics() {
            return null;
        }

        @Override
        public int getWidth(ImageObserver observer) {
            return 0;
        }

        @Override
        public int getHeight(ImageObserver observer) {
            return 0;
        }

        @Override
        public Object getProperty(String name, ImageObserver observer) {
            return null;
        }

        @Override
        public ImageProducer getSource() {
            return null;
        }
    };

    /**
     * Create an additional filter column
     * which displays, if an asset is already placed in the document of the layout editor.
     * @param layoutEditorModel the model of the layout editor.
     * @return a list containing the provider for the placement column.
     */
    public static List<? extends LabelContentProviderFactory.AssetLabelContentProvider>
            createContentProviders(LayoutEditorModel layoutEditorModel){
        final ApplicationSession appSession = AbstractApplication.getInstance().getSession();



        final List<? extends LabelContentProviderFactory.AssetLabelContentProvider>
            result = Collections.singletonList(new CheckPlacementCP("asset-placed", appSession, layoutEditorModel));

        return result;
    }

    /** A provider which indicates, if an asset is already placed. */
    private final static class CheckPlacementCP
        extends LabelContentProviderFactory.AssetLabelContentProvider{

        private final LayoutEditorModel model;

        private CheckPlacementCP(String key, ApplicationSession appSession, LayoutEditorModel model){
            super(key, appSession);
            this.model = model;
        }

        /** {@inheritDoc} */
        @Override
        public void config(CellData cellData, AssetTreeNode node, ItemDef column) {
            final AssetRef assetRef = node.getAssetRef();

            // A check mark for assets the layout editor document reports as placed, and an empty
            // text otherwise.
            if (this.model.getDocument().isPlaced(assetRef))
                cellData.setText("\u2713");
            else
                cellData.setText("");
        }
    }

    /**
     * Find a fixed placeholder in the given assetRef with the given groupId.
     * @return the group, or null if not found.
     */
    public static GroupIdent getGroupById(int groupId, AssetRef assetRef){
        // Returns the name from the first matching placeholder element. Non-positive ids are also
        // matched here.
        for (AssetElement ae : assetRef.getAsset().struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL)) {
            if (ae.isPlaceholder())
                if (ae.getPlaceholderGroupId() == groupId)
                    return new GroupIdent (groupId, ae.getPlaceholderGroupName());
            }
        return null;
    }

    /**
     * Like {@link #getGroupById} but the assert that the group is found.
     */
    public static GroupIdent getGroupByIdEx(int groupId, AssetRef assetRef){
        final GroupIdent result = getGroupById(groupId, assetRef);
        // Fails with the id and asset in the message instead of returning null.
        Check.notNull(result, "group with id {0} is not found in asset {1}", new Object[]{groupId, assetRef});
        return result;
    }

    /**
     * Return true if the assetRef contains groups (aka fixed placeholders) at all.
     */
    public static boolean containsGroups(AssetRef assetRef) {

        for (AssetElement ae : assetRef.getAsset().struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL)) {
            // Only ids above 0 count as groups.
            if (ae.isPlaceholder() && ae.getPlaceholderGroupId() > 0 /*not an old free placeholder */)
                return true;
            }
        return false;
    }

    /** Obtain a list of all group ids * names for this assetRef. */
    public static List<GroupIdent> getAllGroups(AssetRef assetRef) {
        final ArrayList<GroupIdent> result = new ArrayList<GroupIdent>();
        getAllGroups(result, assetRef);
        return result;
    }

    /**
     * Obtain a list of all group ids * names for this assetRef.
     * @param result  the collection which shall contain the groups.
     * */
    public static void getAllGroups(Collection<GroupIdent> result, AssetRef assetRef) {
        final Set<Integer> knownGroups = new HashSet<Integer>();

        for (AssetElement ae : assetRef.getAsset().struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL)) {
            if (ae.isPlaceholder()){
                int groupId = ae.getPlaceholderGroupId();
                // Skips ids of 0 or below, and adds each id once. For a duplicated id, the name of
                // the first element seen is kept.
                if (groupId > 0 && knownGroups.add(groupId))
                    result.add(new GroupIdent (groupId, ae.getPlaceholderGroupName()));
            }
        }
    }

    /**
     * Return true if the groupId exists inside the assetRef.
     */
    public static boolean existsGroup(int groupId, AssetRef assetRef) {

        for (AssetElement ae : assetRef.getAsset().struct().getAssetElementIter(AssetTyping.AssetRelType.ACTUAL)) {
            // Unlike containsGroups, any id matches here, including 0 or negative values.
            if (ae.isPlaceholder())
                if (ae.getPlaceholderGroupId() == groupId)
                    return true;
            }
        return false;
    }

    /**
     * Find the asset elements with the given groupId in the given asset.
     * @param elementType the type of asset elements to search.
     * @return a list of asset elements.
     */
    public static List<AssetElement> getAssetElementsByGroupId(int groupId, Asset asset,
            AssetTyping.AssetRelType elementType){
        List<AssetElement> result = new ArrayList<AssetElement>();
        for (AssetElement ae : asset.struct().getAssetElementIter(elementType)) {
            if (ae.isPlaceholder())
                if (groupId == ae.getPlaceholderGroupId())
                    result.add(ae);
        }
        return result;
    }

    /**
     * Find some (>=1 assert elements, of the same group where the given element belongs to.
     * The asset elements are all found in the given asset.
     * @return a list of asset elements.
     */
    public static List<AssetElement> getAssetElementsOfSameGroup(AssetElement ae, Asset asset){
        int groupId = ae.getPlaceholderGroupId();
        // an element without group only belongs to itself
        if (groupId == -1){
            ArrayList<AssetElement> result = new ArrayList<AssetElement>(1);
            result.add(ae);
            return result;
        }
        else
            return getAssetElementsByGroupId(groupId, asset, ae.getType());
    }

    /**
     * Return the left inside-corner of the first grid field containing the
     * proposedTopLeft.
     * @param isRightSide true if pageNum is right side.
     * @param  proposedTopLeft coordinates relative to page top-left corner.
     * @return new contents in result.
     */
    public static Point2D.Double getTopLeftGridPosition(
            final AssetFormat pageFormat, final Boolean isRightSide,
                         final Point2D.Double proposedTopLeft, final float zoom){
        final Point2D.Double result = new Point2D.Double();
        if (pageFormat == null) return result;

        final double xMarginMm;
        final double xMarginRightSideMm;

        // Only an explicit FALSE is a left page, with the outside margin on the left. Null is
        // handled like a right page.
        if (isRightSide != null && ! isRightSide) {
            xMarginMm = pageFormat.getMarginOutsideMm();
            xMarginRightSideMm = pageFormat.getMarginInsideMm();
        }
        else {
            xMarginMm = pageFormat.getMarginInsideMm();
            xMarginRightSideMm = pageFormat.getMarginOutsideMm();
        }

        final double xMargin = convMm(xMarginMm, zoom);
        final double xMarginRightSide = convMm(pageFormat.getPaperWidthMm() - xMarginRightSideMm, zoom);

        // A coordinate at or before the left margin leaves result.x at 0. Past the right margin it
        // clamps to the right margin. Otherwise it snaps to the start of the column it falls in.
        if (proposedTopLeft.x > xMargin){
            result.x = xMargin;
            if (proposedTopLeft.x > xMarginRightSide){
                result.x = xMarginRightSide;
            }
            else if (pageFormat.getColumnCount() > 1) {
                final double columnWidth = convMm(pageFormat.getColumnWidthMm(), zoom);
                final double gutterWidth = convMm(pageFormat.getColumnGutterMm(), zoom);
                // If the point lies in a gutter, it takes the next column's start, because the
                // test is against the column's right edge only. Beyond the last column, the margin
                // value set above stays.
                for (int columnNum = 0; columnNum < pageFormat.getColumnCount(); columnNum++){
                    final double x = xMargin + columnNum * (columnWidth + gutterWidth);
                    if (proposedTopLeft.x < x + columnWidth){
                        result.x = x;
                        break;
                    }
                }
            }
        }
        final double yMargin = convMm(pageFormat.getMarginTopMm(), zoom);
        final double yMarginBottom = convMm(pageFormat.getPaperHeightMm() - pageFormat.getMarginBottomMm(), zoom);
        // Same rule vertically: 0 above the top margin, clamp to the bottom margin, otherwise the
        // start of the containing row.
        if (proposedTopLeft.y > yMargin){
            result.y = yMargin;
            if (proposedTopLeft.y > yMarginBottom){
                result.y = yMarginBottom;
            }
            else if (pageFormat.getRowCount() > 1) {
                final double rowHeight = convMm(pageFormat.getRowHeightMm(), zoom);
                final double gutterHeight = convMm(pageFormat.getRowGutterMm(), zoom);
                for (int rowNum = 0; rowNum < pageFormat.getRowCount(); rowNum++){
                    final double y = yMargin + rowNum * (rowHeight + gutterHeight);
                    if (proposedTopLeft.y < y + rowHeight){
                        result.y = y;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Move the dragBounds in such a way, that the dragBounds snap to
     * a nearby rule of an imaginary grid on the page.
     * @param zoom   the current zoom of the view
     * @param pageFormat  the format to display (page) format, or null if no page.
     * @param isRightSide  true if right side (for inside outside), or null not known.
     * @param parentBounds the bounds of the parent where the dragBounds are laying in.
     * @param dragBounds  moved in place to the result.
     * @return true, if the dragBounds snapped to a rule.
     */
    public static boolean getMagneticRectangle(final double zoom, final double deltaMagnetic,
            final AssetFormat pageFormat, final Boolean isRightSide,
            final Rectangle2D.Double parentBounds, final Rectangle2D.Double dragBounds){

        final double pageWidth = pageFormat != null ? parentBounds.x + convMm(pageFormat.getPaperWidthMm(), zoom) : 0;
        final double pageHeight = pageFormat != null ? parentBounds.y + convMm(pageFormat.getPaperHeightMm(), zoom) : 0;

        // first, lets handle left and right
        boolean lrMagnetic;
        // left magnetic
        lrMagnetic = doLeftMagnetic(dragBounds.x, zoom, deltaMagnetic, pageFormat, isRightSide, parentBounds, dragBounds);
        // The left edge wins first. If snapping it pushes the box past the page width, the
        // right-edge snap is tried on a copy, and it is taken only when the whole box then fits
        // within the width.
        if (lrMagnetic && pageFormat != null){
            // now compute the possible position if you move to the right (keep width)
            if (dragBounds.x + dragBounds.width > pageWidth){
                final Rectangle2D.Double tempBounds = new Rectangle2D.Double(
                        dragBounds.x, dragBounds.y, dragBounds.width, dragBounds.height);
                final boolean rMagnetic = doRightMagnetic(dragBounds.x + dragBounds.width, zoom, deltaMagnetic, pageFormat, isRightSide, parentBounds, tempBounds);
                if (rMagnetic)
                    if (tempBounds.x + tempBounds.width <= pageWidth)
                        dragBounds.setRect(tempBounds);
            }
        }
        // The right edge is tried only when the left edge found no rule, so at most one horizontal
        // snap is applied to dragBounds.
        if (! lrMagnetic)
            lrMagnetic = doRightMagnetic(dragBounds.x + dragBounds.width, zoom, deltaMagnetic, pageFormat, isRightSide, parentBounds, dragBounds);

        // now, lets handle top and bottom
        boolean tbMagnetic;
        // top magnetic
        tbMagnetic = doTopMagnetic(dragBounds.y, zoom, deltaMagnetic, pageFormat, parentBounds, dragBounds);
        // Vertical handling mirrors the horizontal one: the top edge first, then a bottom snap on
        // a copy that is kept only if it fits within the page height.
        if (tbMagnetic && pageFormat != null){
            if (dragBounds.y + dragBounds.height > pageHeight){
                final Rectangle2D.Double tempBounds = new Rectangle2D.Double(
                        dragBounds.x, dragBounds.y, dragBounds.width, dragBounds.height);
                // now compute the possible position if you move to the bottom (keep height)
                final boolean bMagnetic = doBottomMagnetic(dragBounds.y + dragBounds.height, zoom, deltaMagnetic, pageFormat, parentBounds, tempBounds);
                if (bMagnetic)
                    if (tempBounds.y + tempBounds.height <= pageHeight)
                        dragBounds.setRect(tempBounds);
            }
        }
        if (! tbMagnetic)
            tbMagnetic = doBottomMagnetic(dragBounds.y + dragBounds.height, zoom, deltaMagnetic, pageFormat, parentBounds, dragBounds);
        // True if either axis snapped. dragBounds has already been moved in place.
        return lrMagnetic || tbMagnetic;
    }

    /**
     * A zoom of exactly 1 returns the millimetre value unchanged.
     */
    private static double convMm(double calcMm, double zoom){
        return zoom == 1 ? calcMm : calcMm * zoom;
    }

    /** Obtain a rule array containing the relevant x rules. Set the
     * x of dragBounds to its left edge, if a nearby rule is found and return true.
     * @return true, if a nearby rule exists.
     */
    public static boolean doLeftMagnetic(final double x, final double zoom, final double deltaMagnetic,
            final AssetFormat pageFormat,
            final Boolean isRightSide,
            final Rectangle2D.Double parentBounds, final Rectangle2D.Double dragBounds){
        final double[] ruleBuf = getVerticalRules(zoom, pageFormat, parentBounds, isRightSide);
        try {
            for (double rule : ruleBuf){
                if (rule == Double.NaN) return false;
                // The first rule within deltaMagnetic wins, in buffer order: parent edges, then
                // margins, then column rules. It need not be the nearest rule.
                if (Math.abs(rule - x) <= deltaMagnetic){
                    dragBounds.x = rule;
                    return true;
                }
            }
        } finally {
            putBackRuleBuf(ruleBuf);
        }
        return false;
    }

    /** Obtain a rule array containing the relevant x rules. Set the
     * x of dragBounds so that its right edge lies on the rule, if a nearby rule is found and return true.
     * @return true, if a nearby rule exists.
     */
    public static boolean doRightMagnetic(final double x, final double zoom, final double deltaMagnetic,
            final AssetFormat pageFormat,
            final Boolean isRightSide,
            final Rectangle2D.Double parentBounds, final Rectangle2D.Double dragBounds){
        final double[] ruleBuf = getVerticalRules(zoom, pageFormat, parentBounds, isRightSide);
        try {
            for (double rule : ruleBuf){
                if (rule == Double.NaN) return false;
                if (Math.abs(rule - x) <= deltaMagnetic){
                    // x is the right edge, so the box is shifted so that its right edge lies on
                    // the rule, and its width is kept.
                    dragBounds.x = rule - dragBounds.width;
                    return true;
                }
            }
        } finally {
            putBackRuleBuf(ruleBuf);
        }
        return false;
    }

    /** Ad auxiliary buffer for the rules. */
    private static double[] ruleBuf = new double[10];

    /** Set if ruleBuf is currently in use. */
    private static boolean ruleBufUsed;

    /** Obtain buffer or creata a new one. */
    private static synchronized double[] getRuleBuf(int size){
        final double[] result;
        if (ruleBufUsed)
            result = new double[size];
        else {
            ruleBufUsed = true;
            if (ruleBuf.length < size)
                ruleBuf = new double[size];
            result = ruleBuf;
        }
        // Every slot starts as NaN, so slots beyond the filled rules never pass the distance test
        // in the magnetic loops: a NaN difference compared with <= is always false.
        Arrays.fill(result, Double.NaN);
        return result;
    }

    /** Puback auxiliary buffer for the rules. */
    private static synchronized void putBackRuleBuf(double[] buf){
        // Only the shared array clears the flag. Fresh arrays handed out while the shared one was
        // busy are simply dropped, so every use must end in this call, which is why the callers
        // release in a finally block.
        if (buf == ruleBuf)
            ruleBufUsed = false;
    }

    /** Obtain an array of vertical rules. Not all array element up to the end
     * must be filled. The array is over sized.
     */
    private static double[] getVerticalRules(final double zoom,
            final AssetFormat pageFormat,
            final Rectangle2D.Double parentBounds,
            final Boolean isRightSide){
        int columnCount = pageFormat != null? pageFormat.getColumnCount() : 0;
        // Two parent edges, two margin rules, then two rules for each inner column boundary. For
        // example, 3 columns give 4 + 2*2 = 8 slots. With no page format the count is 0, and
        // Math.max keeps the size at 4.
        int rulesSize = 4 + Math.max(0, (columnCount - 1)*2);
        double[] ruleBuf = getRuleBuf(rulesSize);
        int i = 0;

        ruleBuf[i++] = parentBounds.x;
        ruleBuf[i++] = parentBounds.x + parentBounds.width;

        if (pageFormat == null)
            return ruleBuf;

        final double leftRule;
        // A null isRightSide counts as a right page, so the inside margin is on the left. This
        // matches the else branch in getTopLeftGridPosition.
        if (isRightSide == null || isRightSide)
            leftRule = convMm(pageFormat.getMarginInsideMm(), zoom);
        else
            leftRule = convMm(pageFormat.getMarginOutsideMm(), zoom);

        final double rightRule = convMm(pageFormat.getWidth(), zoom);
        ruleBuf[i++] = parentBounds.x + leftRule;
        ruleBuf[i++] = parentBounds.x + (leftRule + rightRule);
        // calculate possible columns
        if (columnCount > 1){
            final double columnWidth = convMm(pageFormat.getColumnWidthMm(), zoom);
            final double gutterWidth = convMm(pageFormat.getColumnGutterMm(), zoom);
            for (int ii = 1; ii < columnCount; ii++){
                // The first rule is the start of column ii and the second is the end of column
                // ii-1, one gutter earlier. For example, leftRule 20, column 50, gutter 5, zoom 1
                // and ii = 1 give 75 and 70, both offset by parentBounds.x.
                ruleBuf[i++] = parentBounds.x + (leftRule + ii * (columnWidth + gutterWidth));
                ruleBuf[i++] = parentBounds.x + (leftRule + ii * (columnWidth + gutterWidth) - gutterWidth);
            }
        }
        return ruleBuf;
    }

    /** Obtain an array of horizontal rules. Not all array element up to the end
     * must be filled. The array is over sized.
     */
    private static double[] getHorizontalRules(final double zoom, final AssetFormat pageFormat,
            final Rectangle2D.Double parentBounds){
        int rowCount = pageFormat != null ? pageFormat.getRowCount() : 0;
        // Same sizing as the vertical rules, using rows instead of columns.
        int rulesSize = 4 + Math.max(0, (rowCount - 1)*2);
        double[] ruleBuf = getRuleBuf(rulesSize);
        int i = 0;
        ruleBuf[i++] = parentBounds.y;
        ruleBuf[i++] = parentBounds.y + parentBounds.height;
        if (pageFormat == null)
            return ruleBuf;

        final double topRule = convMm(pageFormat.getMarginTopMm(), zoom);
        final double bottomrule = convMm(pageFormat.getHeight(), zoom);
        ruleBuf[i++] = parentBounds.y + topRule;
        ruleBuf[i++] = parentBounds.y + (topRule + bottomrule);

        // calculate possible rows
        if (rowCount > 1){
            final double rowHeight = convMm(pageFormat.getRowHeightMm(), zoom);
            final double gutterHeight = convMm(pageFormat.getRowGutterMm(), zoom);
            for (int ii = 1; ii < rowCount; ii++){
                ruleBuf[i++] = parentBounds.y + (topRule + ii * (rowHeight + gutterHeight));
                // The start of row ii, then the end of row ii-1 one gutter above it.
                ruleBuf[i++] = parentBounds.y + (topRule + ii * (rowHeight + gutterHeight) - gutterHeight);
            }
        }
        return ruleBuf;
    }

    /** Move the dragBounds in such a way, that its top edge snaps to
     * a nearby horizontal rule of an imaginary grid on the page.
     * @param pageFormat  the format to display (page) format, or null if no page.
     * @param zoom   the current zoom of the view
     * @param parentBounds the bounds of the parent where the dragBounds are laying in.
     * @return true, if a nearby rule exists.
     */
    public static boolean doTopMagnetic(final double y, final double zoom, final double deltaMagnetic,
            final AssetFormat pageFormat,
            final Rectangle2D.Double parentBounds, final Rectangle2D.Double dragBounds){
        final double[] ruleBuf = getHorizontalRules(zoom, pageFormat, parentBounds);
        try {
            for (double rule : ruleBuf){
                if (rule == Double.NaN) return false;
                if (Math.abs(rule - y) <= deltaMagnetic){
                    dragBounds.y = rule;
                    return true;
                }
            }
        } finally {
            putBackRuleBuf(ruleBuf);
        }
        return false;
    }


    /** Move the dragBounds in such a way, that its bottom edge snaps
     * to a nearby horizontal rule of the grid or a magnetic border.
     * @param pageFormat  the format to display (page) format, or null if no page.
     * @param zoom   the current zoom of the view
     * @param parentBounds the bounds of the parent where the dragBounds are laying in.
     * @return true, if a nearby rule exists.
     */
    public static boolean doBottomMagnetic(final double y, final double zoom, final double deltaMagnetic,
            final AssetFormat pageFormat,
            final Rectangle2D.Double parentBounds, final Rectangle2D.Double dragBounds){
        final double[] ruleBuf = getHorizontalRules(zoom, pageFormat, parentBounds);
        try {
            for (double rule : ruleBuf){
                if (rule == Double.NaN) return false;
                if (Math.abs(rule - y) <= deltaMagnetic){
                    // y is the bottom edge, so the box is shifted so that its bottom lies on the
                    // rule, and its height is kept.
                    dragBounds.y = rule - dragBounds.height;
                    return true;
                }
            }
        } finally {
            putBackRuleBuf(ruleBuf);
        }
        return false;
    }

    /**
     * Paint an possible transformed image to the given graphics context.
     * @param boxBounds the bounds of the box the image is clipped to.
     * @param rotationDegree the rotation in degrees.
     * @param zoom the zoom of the view.
     */
    public static void paintTransformedImage(Graphics2D g,
            final Image image, Rectangle boxBounds, int pictureBoxWidth, int pictureBoxHeight,
            double xTranslate, double yTranslate, double rotationDegree, double scaleX, double scaleY,
            double zoom) {
        // The original transform and clip are saved so that they can be restored at the end,
        // leaving the caller's context unchanged.
        AffineTransform orgTrans = g.getTransform();
        final Shape currentClip = g.getClip();

        g.translate(boxBounds.x, boxBounds.y);
        // The white fill and the image both stay inside the box.
        g.clipRect(0, 0, boxBounds.width, boxBounds.height);
        // paint background to white
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, boxBounds.width, boxBounds.height);

        // first the zoom translation
        if (zoom != 1)
            g.scale(zoom, zoom);
        // now perform the transformations from first to last (scale, rotation, translate)
        if (xTranslate != 0 || yTranslate != 0)
            g.translate(xTranslate, yTranslate);
        // The rotation is in degrees, converted to the radians that Graphics2D expects.
        if (rotationDegree != 0)
            g.rotate(Math.toRadians(rotationDegree));
        if (scaleX != 1 || scaleY != 1)
            g.scale(scaleX, scaleY);
        // paint the picture (upper left corner is (0,0))
        g.drawImage(image, 0, 0, pictureBoxWidth, pictureBoxHeight, null);
        // now restore
        g.setTransform(orgTrans);
        // The clip is restored after the transform so that the saved clip is set as it was.
        g.setClip(currentClip);
    }

    /**
     * Check, the application version of the asset referenced by assetRef1 and
     * assetRef2 of the major (front) version
     * defined by {@link VersionNumber}. Return true if it is the same.
     * If one of the assetRefs has an unknown version number, this is considered as the same.
     * @return true if the application version of both assetRefs are the same.
     */
    public static boolean hasSameApplicationVersion(final AssetRef assetRef1, final AssetRef assetRef2)
            throws MessageException{
        final VersionNumber storage = getAppVersion(assetRef1);

        final VersionNumber doc = getAppVersion(assetRef2);
        // A major of -1 marks an unknown version on either side and counts as compatible.
        return storage.major == -1 ||
            doc.major == -1 ||
            storage.major == doc.major;
    }

    /**
     * Check, the application version of the storage which is about to be inserted to the document,
     * corresponds to the asset manager version of the document (major version number defined by
     * {@link VersionNumber}). If not, a {@link MessageException} is thrown.
     * @param placedAssetRef This asset as a storage with an included application version.
     * @param documentAssetRef This document asset as an asset with an included application version.
     * @throws MessageException if deviation occurs.
     */
    public static void checkApplicationVersion(final AssetRef placedAssetRef,
            final AssetRef documentAssetRef) throws MessageException {
        final VersionNumber doc = getAppVersion(documentAssetRef);

        final VersionNumber storage = getAppVersion(placedAssetRef);
        // The same rule as hasSameApplicationVersion, but a mismatch raises the message exception
        // instead of returning false.
        if (storage.major == -1 ||
                doc.major == -1 ||
                storage.major == doc.major)
            return;

        throw new MessageException("layout-editor-wrong-asset-storage-version",
                storage, placedAssetRef.getDisplayName(), doc);
    }

    /**
     * Get the application version for this asset ref.
     * @return the version of the master storage, or {@link VersionNumber#UNKNOWN}.
     */
    public static VersionNumber getAppVersion(AssetRef assetRef){
        // Only the storage item named "master" is consulted. A missing item or a missing version
        // string gives UNKNOWN.
        final StorageItem storage = assetRef.getAsset().struct().getStorageItem("master");
        if (storage == null) return VersionNumber.UNKNOWN;

        final String storageVersionStr = storage.getAppVersion();
        if (storageVersionStr == null) return VersionNumber.UNKNOWN;

        return new VersionNumber(storageVersionStr);
    }
}
