/*
 * An XML editor widget that shows an image scaled to fit the configured widget size and lets the
 * user drag, or move with arrow keys, a crop rectangle over it. The crop is stored in
 * original-image pixels in four XML slots (source-x/y/width/height-pixel), and it is mirrored in
 * the shared sourceXPixel..sourceHeightPixel fields. ImageComponent paints the scaled image and a
 * 3x3 grid of GridHandle objects, and CropWidgetMouseListener moves those handles. CropBoundModel
 * converts between preview and original coordinates, writes the slots and notifies ImageComponent
 * as its observer. XML edits come back through updateContent, which works only after
 * createComponents has built imageComponent and the scaled sizes.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.exception.MessageException;
import com.evtator.client.support.pictureeditor.CropMouseListener;
import com.evtator.client.support.pictureeditor.Handle;
import com.evtator.client.support.pictureeditor.PreviewComponentBasic;
import com.evtator.client.uisupport.preview.CachedPreviewImage;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.Observable;

/**
 * Widget for cropping image
 */
@SuppressWarnings("serial")
public class ImageCropWidget extends XMLWidget {

    /**
     * Every size attribute defaults to -1, and the rest of the class treats that as unset; the
     * image sizes are replaced later by the loaded image's own size when they are not positive.
     */
    public ImageCropWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel theModel) {
        super("image-crop", widgetXml, xmlEditor, dialogPart, theModel, false);
        this.widgetWidth = widgetXml.getAttrInt("width", -1);
        this.widgetHeight = widgetXml.getAttrInt("height", -1);
        originalImageWidthPixel = widgetXml.getAttrInt("image-width-pixel", -1);
        originalImageHeightPixel = widgetXml.getAttrInt("image-height-pixel", -1);

        fixedWidthPixel = widgetXml.getAttrInt("fixed-width-pixel", -1);
        fixedHeightPixel = widgetXml.getAttrInt("fixed-height-pixel", -1);

        // The width:height ratio exists only when both fixed dimensions are given, e.g. 400 and
        // 300 give 1.333; otherwise it stays -1, meaning the crop has no fixed proportion.
        if (fixedWidthPixel >= 0 && fixedHeightPixel > 0) {
            fixedCropSizeRelation = (float) fixedWidthPixel / fixedHeightPixel;
        }
        isFixedSize = widgetXml.getAttrBoolean("is-fixed-size", false);
        // A fixed size needs that ratio, so without both fixed dimensions the crop falls back to
        // being editable.
        if (isFixedSize && fixedCropSizeRelation < 0) {
            isFixedSize = false; // configuration error
        }
    }

    @Override
    public void destroy(boolean removeFromTree) {
        // Nulling the component also makes later updateContent calls do nothing.
        if (imageComponent != null) {
            imageComponent.destroy();
            imageComponent = null;
        }
        super.destroy(removeFromTree);
    }

    @Override
    protected void updateContent(boolean force) {
        // Only an editable crop follows XML changes; a fixed-size crop keeps its handles where the
        // constructor put them. With a ratio the component re-reads the XML itself and re-enforces
        // the proportion, so this method stops there.
        if (!(isFixedSize) && imageComponent != null) {
            if (fixedCropSizeRelation > 0) {
                // once changing, it normalize the size of the crop bounds
                imageComponent.calculateAndSetHandlerCoordByXmlChange();
                return;
            }
            // readCropCoordinatesFromXml overwrites the shared fields, so the old values are kept
            // here to detect whether anything actually changed.
            int sourceXPixelOld = sourceXPixel;
            int sourceYPixelOld = sourceYPixel;
            int sourceWidthPixelOld = sourceWidthPixel;
            int sourceHeightPixelOld = sourceHeightPixel;
            imageComponent.cropModel.readCropCoordinatesFromXml();

            if (sourceXPixelOld == sourceXPixel && sourceYPixelOld == sourceYPixel && sourceWidthPixelOld == sourceWidthPixel
                    && sourceHeightPixelOld == sourceHeightPixel) {
                // no change
                return;
            }
            // Repositions the eight handles from the freshly read fields without writing anything
            // back to the XML.
            imageComponent.updateImageCropComp();
        }
    }

    @Override
    protected void createComponents() {
        // In headless mode no component is built, imageComponent stays null and updateContent
        // never touches it.
        if (xmlEditor.isHeadless())
            return;
        // The URL must be resolved first because the ImageComponent constructor loads the image
        // synchronously from it.
        initSource();
        component = new TransparentPanel(new BorderLayout());
        imageComponent = new ImageComponent(new CropBoundModel());
        component.add(imageComponent, BorderLayout.CENTER);
        // Registers the same four slots that CropBoundModel reads and writes, so edits to them
        // made elsewhere reach this widget.
        model.registerAsCXmlEventListener(WidgetModel.getSourceKeyAndSlot(widgetXml, "source-x-pixel", null, null, null));
        model.registerAsCXmlEventListener(WidgetModel.getSourceKeyAndSlot(widgetXml, "source-y-pixel", null, null, null));
        model.registerAsCXmlEventListener(WidgetModel.getSourceKeyAndSlot(widgetXml, "source-width-pixel", null, null, null));
        model.registerAsCXmlEventListener(WidgetModel.getSourceKeyAndSlot(widgetXml, "source-height-pixel", null, null, null));

        applyStyles(component);
    }

    private void initSource() {
        // Get URL to load
        url = XMLEditor.evalString(widgetXml.getAttrObject("image-url"), null);
        if (url != null) {
            int colonIndex = url.indexOf(':');
            int slashIndex = url.indexOf('/');
            if (colonIndex == -1 || (slashIndex != -1 && colonIndex > slashIndex))
                url = ApplicationSession.getSession().getEvtatorUrlPrefix() + url;
        }
    }

    /**
     * True only while all four coordinates are negative, e.g. still at their -1 initial values
     * because the XML held none.
     */
    private boolean isSourceAttributesNotSet() {
        return sourceXPixel < 0 && sourceYPixel < 0 && sourceWidthPixel < 0 && sourceHeightPixel < 0;
    }

    /**
     * Converts crop bounds between preview pixels (handles) and original-image pixels (XML and
     * shared fields), keeps the shared fields and the XML in step, and notifies the ImageComponent
     * that registers itself as observer.
     */
    private class CropBoundModel extends Observable {

        /**
         * It sets the new bounds of the crop area, which is available for the image comp and the xml.
         */
        public void setImageCropBounds(int previewCropX, int previewCropY, int previewCropWidth, int previewCropHeight) {
            // Preview coordinates are divided by the preview/original scale: original width 2000
            // shown at 400 gives scaleX 0.2, so preview x 50 becomes 250. The original sizes are
            // positive by now because the ImageComponent constructor replaces non-positive ones.
            float scaleX = ((float) scaledImageWidth) / originalImageWidthPixel;
            float scaleY = ((float) scaledImageHeight) / originalImageHeightPixel;
            int cropX = Math.round(previewCropX / scaleX);
            int cropY = Math.round(previewCropY / scaleY);
            int cropWidth = Math.round(previewCropWidth / scaleX);
            int cropHeight;
            // With a ratio on an editable crop, height is derived from width instead of being
            // scaled, so rounding cannot drift the proportion: width 1000 with ratio 1.333 gives
            // height 750.
            if (!isFixedSize && fixedCropSizeRelation > 0) {
                float inter = cropWidth / fixedCropSizeRelation;
                cropHeight = Math.round(inter);
            } else {
                cropHeight = Math.round(previewCropHeight / scaleY);
            }
            setCropBounds(cropX, cropY, cropWidth, cropHeight);
        }

        /**
         * The fields are set before notifyObservers because the observer's update repositions the
         * handles from exactly these fields.
         */
        public void setCropBounds(int cropX, int cropY, int cropWidth, int cropHeight) {
            sourceXPixel = cropX;
            sourceYPixel = cropY;
            sourceWidthPixel = cropWidth;
            sourceHeightPixel = cropHeight;
            saveCropCoordinatesToXml(cropX, cropY, cropWidth, cropHeight);
            this.setChanged();
            this.notifyObservers();
        }

        /**
         * This method writes the new crop bounds coordinates to the xml.
         */
        private void saveCropCoordinatesToXml(long cropX, long cropY, long cropWidth, long cropHeight) {
            // The slot context is restored in finally so a failing write does not leave the model
            // in this widget's context; the four values written are the fields just set by
            // setCropBounds.
            WidgetModel.SlotContext ctx = model.setSlotContext();
            try {
                xmlEditor.startModelUpdate();
                WidgetModel.SourceKeyAndSlot sourceX = WidgetModel.getSourceKeyAndSlot(widgetXml, "source-x-pixel", null, null, null);
                WidgetModel.setObject(xmlEditor, sourceX, Integer.valueOf(sourceXPixel), true);
                WidgetModel.SourceKeyAndSlot sourceY = WidgetModel.getSourceKeyAndSlot(widgetXml, "source-y-pixel", null, null, null);
                WidgetModel.setObject(xmlEditor, sourceY, Integer.valueOf(sourceYPixel), true);
                WidgetModel.SourceKeyAndSlot sourceWidth = WidgetModel.getSourceKeyAndSlot(widgetXml, "source-width-pixel", null, null, null);
                WidgetModel.setObject(xmlEditor, sourceWidth, Integer.valueOf(sourceWidthPixel), true);
                WidgetModel.SourceKeyAndSlot sourceHeight = WidgetModel.getSourceKeyAndSlot(widgetXml, "source-height-pixel", null, null, null);
                WidgetModel.setObject(xmlEditor, sourceHeight, Integer.valueOf(sourceHeightPixel), true);
                xmlEditor.endModelUpdate();
            } finally {
                model.restoreSlotContext(ctx);
            }
        }

        /**
         * This method reads the crop bounds coordinates from the xml.
         */
        private void readCropCoordinatesFromXml() {
            // If reading fails part way, the exception is swallowed and the fields not yet read
            // keep their previous values.
            WidgetModel.SlotContext ctx = model.setSlotContext();
            xmlEditor.startModelUpdate();
            try {
                WidgetModel.SourceKeyAndSlot sourceX = WidgetModel.getSourceKeyAndSlot(widgetXml, "source-x-pixel", null, null, null);
                sourceXPixel = TypeConversion.toInteger(WidgetModel.getObject(xmlEditor, sourceX, null));
                WidgetModel.SourceKeyAndSlot sourceY = WidgetModel.getSourceKeyAndSlot(widgetXml, "source-y-pixel", null, null, null);
                sourceYPixel = TypeConversion.toInteger(WidgetModel.getObject(xmlEditor, sourceY, null));
                WidgetModel.SourceKeyAndSlot sourceWidth = WidgetModel.getSourceKeyAndSlot(widgetXml, "source-width-pixel", null, null, null);
                sourceWidthPixel = TypeConversion.toInteger(WidgetModel.getObject(xmlEditor, sourceWidth, null));
                WidgetModel.SourceKeyAndSlot sourceHeight = WidgetModel.getSourceKeyAndSlot(widgetXml, "source-height-pixel", null, null, null);
                sourceHeightPixel = TypeConversion.toInteger(WidgetModel.getObject(xmlEditor, sourceHeight, null));
            } catch (Exception e) {

            } finally {
                xmlEditor.endModelUpdate();
                model.restoreSlotContext(ctx);
            }
        }

        /**
         * This method calculates the crop bounds for the image component,
         * which is available for the image comp not the xml.
         */
        private Rectangle getImageCropBounds(int cropX, int cropY, int cropWidth, int cropHeight) {
            // The inverse of setImageCropBounds: with scaleX 0.2 an original x of 250 becomes
            // preview x 50. The result is then forced inside the scaled image.
            float scaleX = ((float) scaledImageWidth) / originalImageWidthPixel;
            float scaleY = ((float) scaledImageHeight) / originalImageHeightPixel;
            int cropPreviewX = Math.round(cropX * scaleX);
            int cropPreviewY = Math.round(cropY * scaleY);
            int cropPreviewWidth = Math.round(cropWidth * scaleX);
            int cropPreviewHeight = Math.round(cropHeight * scaleY);
            Rectangle crop = new Rectangle(cropPreviewX, cropPreviewY, cropPreviewWidth, cropPreviewHeight);
            normalize(crop);
            return crop;
        }

        /**
         * A rectangle that does not overflow right or bottom is left as is. Without a ratio an
         * overflowing crop becomes the whole image; with a ratio it becomes the largest centred
         * box of that ratio. For a 400x300 preview and ratio 2, 400/2=200 < 300 gives 400x200 at y
         * 50; ratio 1 gives 300x300 at x 50.
         */
        private void normalize(Rectangle crop) {
            if (!(crop.x + crop.width > scaledImageWidth) && !(crop.y + crop.height > scaledImageHeight)) {
                return; // the crop bounds are inside the actually image bounds
            }
            if (fixedCropSizeRelation < 0) {
                crop.width = scaledImageWidth;
                crop.height = scaledImageHeight;
                crop.x = 0;
                crop.y = 0;
                return;
            }
            if (scaledImageWidth / fixedCropSizeRelation < scaledImageHeight) {
                crop.width = scaledImageWidth;
                crop.height = Math.round((float) scaledImageWidth / fixedCropSizeRelation);
                crop.x = 0;
                crop.y = (scaledImageHeight - crop.height) / 2;
            } else {
                crop.height = scaledImageHeight;
                crop.width = Math.round((float) scaledImageHeight * fixedCropSizeRelation);
                crop.y = 0;
                crop.x = (scaledImageWidth - crop.width) / 2;
            }
        }
    }

    /**
     * Paints the scaled image and keeps the crop handles; the four middle handles sit between
     * corners and are tracked here because updateImageCropComp repositions them.
     */
    private class ImageComponent extends PreviewComponentBasic implements KeyListener {
        private CropBoundModel cropModel;
        private GridHandle middleXTop;
        private GridHandle middleXBottom;
        private GridHandle middleYLeft;
        private GridHandle middleYRight;

        public ImageComponent(CropBoundModel model) {
            // The image is loaded synchronously; a failed load throws MessageException out of
            // createComponents, so the widget is never built.
            CachedPreviewImage cachedImage = new CachedPreviewImage(this, url);
            previewImage = cachedImage.loadSync();
            cachedImage.clear();
            cachedImage = null;
            if (previewImage == null) {
                throw new MessageException(" image crop widget: the loading of image for url= " + url + "has failed.");
            }

            this.cropModel = model;
            this.MARGIN = 0;

            if (originalImageWidthPixel <= 0) {
                logger.warning("the attribut image-width-pixel in image crop widget xml has invalid value:" + originalImageWidthPixel);
                originalImageWidthPixel = previewImage.getWidth(null);
            }
            if (originalImageHeightPixel <= 0) {
                logger.warning("the attribut image-height-pixel in image crop widget xml has invalid value:" + originalImageHeightPixel);
                originalImageHeightPixel = previewImage.getHeight(null);
            }
            // The smaller of the two widget/original ratios keeps the whole image inside the
            // widget: widget 400x400 and image 2000x1000 give min(0.2, 0.4) = 0.2, a 400x200
            // preview.
            double scaleFactor = getSmallestScaleFactor(widgetWidth, widgetHeight);
            scaledImageWidth = (int) Math.round(originalImageWidthPixel * scaleFactor);
            scaledImageHeight = (int) Math.round(originalImageHeightPixel * scaleFactor);

            this.size = new Dimension(scaledImageWidth, scaledImageHeight);

            cropModel.readCropCoordinatesFromXml();

            int cropPreviewX, cropPreviewY, cropPreviewWidth, cropPreviewHeight;

            // The condition reduces to: editable, and either stored coordinates exist or no ratio
            // is set. Then missing XML values default to the full image and are converted to
            // preview pixels.
            if (!(isFixedSize) && ((isFixedSize) || !(isSourceAttributesNotSet()) || !(fixedCropSizeRelation > 0))) {
                cropPreviewX = (sourceXPixel > 0) ? sourceXPixel : 0;
                cropPreviewY = (sourceYPixel > 0) ? sourceYPixel : 0;
                cropPreviewWidth = (sourceWidthPixel > 0) ? sourceWidthPixel : originalImageWidthPixel;
                cropPreviewHeight = (sourceHeightPixel > 0) ? sourceHeightPixel : originalImageHeightPixel;
                Rectangle cropBounds = cropModel.getImageCropBounds(cropPreviewX, cropPreviewY, cropPreviewWidth, cropPreviewHeight);
                cropPreviewX = cropBounds.x;
                cropPreviewY = cropBounds.y;
                cropPreviewWidth = cropBounds.width;
                cropPreviewHeight = cropBounds.height;
            } else {
                // Otherwise (fixed size, or a ratio with nothing stored) a box is centred in the
                // preview, using the fixed dimensions capped at the widget size: a 400x200 preview
                // with fixed 100x50 gives x 150, y 75.
                int centerX = Math.round(scaledImageWidth / 2);
                int centerY = Math.round(scaledImageHeight / 2);
                int fixedWidthPixelInit = (fixedWidthPixel < 0 || fixedWidthPixel > widgetWidth) ? widgetWidth : fixedWidthPixel;
                cropPreviewX = centerX - fixedWidthPixelInit / 2;
                int fixedHeightPixelInit = (fixedHeightPixel < 0 || fixedHeightPixel > widgetHeight) ? widgetHeight : fixedHeightPixel;
                cropPreviewY = centerY - fixedHeightPixelInit / 2;
                cropPreviewWidth = fixedWidthPixelInit;
                cropPreviewHeight = fixedHeightPixelInit;
            }

            // Grid cells are [row][column]; the int constructor takes (indexY, indexX), so
            // middleXTop sits in row 0, column 1, and cell [1][1] stays empty.
            Handle[][] gridOfHandle = new GridHandle[3][3];

            topLeftHandle = new GridHandle(cropPreviewX, cropPreviewY, false, false, Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
            gridOfHandle[0][0] = topLeftHandle;
            topRightHandle = new GridHandle(cropPreviewX + cropPreviewWidth, cropPreviewY, true, false, Cursor
                    .getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
            gridOfHandle[0][2] = topRightHandle;
            bottomLeftHandle = new GridHandle(cropPreviewX, cropPreviewY + cropPreviewHeight, false, true, Cursor
                    .getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
            gridOfHandle[2][0] = bottomLeftHandle;
            bottomRightHandle = new GridHandle(cropPreviewX + cropPreviewWidth, cropPreviewY + cropPreviewHeight, true, true,
                    Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
            gridOfHandle[2][2] = bottomRightHandle;
            middleXTop = new GridHandle(Math.round(cropPreviewX + cropPreviewWidth / 2), cropPreviewY, 0, 1, Cursor
                    .getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
            gridOfHandle[0][1] = middleXTop;
            middleXBottom = new GridHandle(Math.round(cropPreviewX + cropPreviewWidth / 2), cropPreviewY + cropPreviewHeight, 2, 1, Cursor
                    .getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
            gridOfHandle[2][1] = middleXBottom;
            middleYLeft = new GridHandle(cropPreviewX, Math.round(cropPreviewY + cropPreviewHeight / 2), 1, 0, Cursor
                    .getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            gridOfHandle[1][0] = middleYLeft;
            middleYRight = new GridHandle(cropPreviewX + cropPreviewWidth, Math.round(cropPreviewY + cropPreviewHeight / 2), 1, 2, Cursor
                    .getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
            gridOfHandle[1][2] = middleYRight;

            // With a ratio only the four corners can be grabbed and painted, so a single edge can
            // never be dragged out of proportion; the middle handles still live in the grid and
            // are recentred.
            handles = (fixedCropSizeRelation < 0) ? new Handle[] { topLeftHandle, topRightHandle, bottomLeftHandle, bottomRightHandle,
                    middleXTop, middleXBottom, middleYLeft, middleYRight }
                    : new Handle[] { topLeftHandle, topRightHandle, bottomLeftHandle, bottomRightHandle };
            for (Handle handle : handles) {
                handle.setHandleGrid(gridOfHandle);
            }

            // Builds the scaled preview image, which needs scaledImageWidth/Height computed above.
            this.setScale(1.0f);

            // Width or height is locked only for a fixed-size crop with that fixed dimension
            // positive; both locked together make the listener ignore drags entirely.
            CropMouseListener mouseListener = new CropWidgetMouseListener(this, isFixedSize && fixedWidthPixel > 0, isFixedSize
                    && fixedHeightPixel > 0);
            addMouseListener(mouseListener);
            addMouseMotionListener(mouseListener);
            addKeyListener(this);
            setFocusable(true);

            // Registered last so that setCropBounds, reached through setDataModel, ends in update
            // and repositions the handles.
            cropModel.addObserver(this);
        }

        /**
         * Update the data model in the XML.
         */
        public void setDataModel(int previewCropX, int previewCropY, int previewCropWidth, int previewCropHeight) {
            cropModel.setImageCropBounds(previewCropX, previewCropY, previewCropWidth, previewCropHeight);
        }

        @Override
        public void update(Observable o, Object arg) {
            updateImageCropComp();
        }

        @Override
        public void setScale(float scale) {
            // Whatever scale is passed, the image is drawn at scaledImageWidth x
            // scaledImageHeight; scaledPreviewSize therefore equals those sizes and is the bound
            // keyReleased uses.
            previewScale = scale;
            updateComponentSize();
            BufferedImage img = new BufferedImage(scaledImageWidth, scaledImageHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = img.createGraphics();
            g2.drawImage(previewImage, 0, 0, scaledImageWidth, scaledImageHeight, null);
            scaledPreviewImage = img;
            scaledPreviewSize = new Dimension(scaledPreviewImage.getWidth(null), scaledPreviewImage.getHeight(null));
            revalidate();
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            paintPreview(g);
            // A fixed-size crop is shown without handles.
            if (isFixedSize)
                return;
            for (Handle handle : handles) {
                paintHandle(g, handle);
            }
        }

        protected void updateComponentSize() {
            // MARGIN is set to 0 in the constructor, so the component size equals the preview
            // size.
            int width = size.width + 2 * MARGIN;
            int height = size.height + 2 * MARGIN;

            componentSize = new Dimension(width, height);
        }

        @Override
        public void keyTyped(KeyEvent event) {
        }

        @Override
        public void keyPressed(KeyEvent event) {
        }

        @Override
        public void keyReleased(KeyEvent event) {
            // Each arrow key shifts the whole box one preview pixel; right and down stop once the
            // right or bottom edge reaches the preview edge, left and up once the top-left corner
            // reaches 0.
            int key = event.getKeyCode();
            if (key == KeyEvent.VK_RIGHT) {
                if (topRightHandle.previewX >= scaledPreviewSize.getWidth())
                    return;
                movePreviewCropBoundsTo(topLeftHandle.previewX + 1, topLeftHandle.previewY);
            } else if (key == KeyEvent.VK_LEFT) {
                if (topLeftHandle.previewX == 0)
                    return;
                movePreviewCropBoundsTo(topLeftHandle.previewX - 1, topLeftHandle.previewY);
            } else if (key == KeyEvent.VK_UP) {
                if (topLeftHandle.previewY == 0)
                    return;
                movePreviewCropBoundsTo(topLeftHandle.previewX, topLeftHandle.previewY - 1);
            } else if (key == KeyEvent.VK_DOWN) {
                if (bottomLeftHandle.previewY >= scaledPreviewSize.getHeight())
                    return;
                movePreviewCropBoundsTo(topLeftHandle.previewX, topLeftHandle.previewY + 1);
            }
        }

        private void destroy() {
            // Flushes and drops both images so their pixel memory can be released.
            if (previewImage != null) {
                previewImage.flush();
                previewImage = null;
            }
            if (scaledPreviewImage != null) {
                scaledPreviewImage.flush();
                scaledPreviewImage = null;
            }
            removeAll();
        }

        private void updateImageCropComp() {
            // Places each of the eight handles directly from the shared fields; middle positions
            // use integer halves, e.g. x 10 and width 15 give 17.
            Rectangle r = cropModel.getImageCropBounds(sourceXPixel, sourceYPixel, sourceWidthPixel, sourceHeightPixel);

            topLeftHandle.setPositionSingle(r.x, r.y);
            topRightHandle.setPositionSingle(r.x + r.width, r.y);
            bottomLeftHandle.setPositionSingle(r.x, r.y + r.height);
            bottomRightHandle.setPositionSingle(r.x + r.width, r.y + r.height);
            middleXTop.setPositionSingle(Math.round(r.x + r.width / 2), r.y);
            middleXBottom.setPositionSingle(Math.round(r.x + r.width / 2), r.y + r.height);
            middleYLeft.setPositionSingle(r.x, r.y + Math.round(r.height / 2));
            middleYRight.setPositionSingle(r.x + r.width, r.y + Math.round(r.height / 2));
            repaint();
        }

        /**
         * It calculates new image comp bounds and sets for the handler the new coordinates.
         * It is used by xml changes.
         */
        private void calculateAndSetHandlerCoordByXmlChange() {

            // Old values are kept to find out which XML value changed, because
            // readCropCoordinatesFromXml overwrites them.
            int sourceXPixelOld = sourceXPixel;
            int sourceYPixelOld = sourceYPixel;
            int sourceWidthPixelOld = sourceWidthPixel;
            int sourceHeightPixelOld = sourceHeightPixel;

            imageComponent.cropModel.readCropCoordinatesFromXml();

            Rectangle r = cropModel.getImageCropBounds(sourceXPixel, sourceYPixel, sourceWidthPixel, sourceHeightPixel);
            Handle currentHandle;
            int x,
            y;
            // A position change moves the whole box; otherwise a width change moves the top-right
            // corner and a height-only change moves the bottom-left corner. Width is checked
            // first, so when both changed the height is rebuilt from the ratio.
            if (sourceXPixelOld == sourceXPixel && sourceYPixelOld == sourceYPixel) {
                if (sourceWidthPixelOld != sourceWidthPixel) {
                    currentHandle = topRightHandle;
                    y = r.y;
                    x = r.x + r.width;
                } else if (sourceHeightPixelOld == sourceHeightPixel) {
                    // no change
                    return;
                } else {
                    currentHandle = bottomLeftHandle;
                    x = r.x;
                    y = r.y + r.height;
                }
            } else {
                // the position changed: move the whole crop bounds
                currentHandle = topLeftHandle;
                x = r.x;
                y = r.y;
                movePreviewCropBoundsTo(x, y);
                return;
            }

            // The target point is clamped into the preview before the handle is moved.
            Dimension previewSize = getPreviewSize();
            x = Math.min(previewSize.width, x);
            y = Math.min(previewSize.height, y);
            x = Math.max(0, x);
            y = Math.max(0, y);
            boolean changeX = false;
            boolean changeY = false;

            if (x != currentHandle.previewX) {
                changeX = true;
            }
            if (y != currentHandle.previewY) {
                changeY = true;
            }

            boolean change = currentHandle.setPosition(x, y);
            if (change && !(isFixedSize) && fixedCropSizeRelation >= 0) {
                int cropWidth = currentHandle.getHandleGrid()[0][2].previewX - currentHandle.getHandleGrid()[0][0].previewX;
                int cropHeight = currentHandle.getHandleGrid()[2][0].previewY - currentHandle.getHandleGrid()[0][0].previewY;
                int j,
                i,
                diff;
                // After a horizontal change the height is recomputed from the fixed sizes, e.g.
                // width 120 with 400x300 gives 90. The handle in the same column and the current
                // row (row 2 for a middle-row handle) moves down for the bottom row or up for the
                // top row. For topRightHandle that is itself moving up by diff.
                if (changeX) {
                    float mult = cropWidth * fixedHeightPixel;
                    float inter = mult / fixedWidthPixel;
                    int adaptCropHeight = Math.round(inter);
                    diff = adaptCropHeight - cropHeight;
                    j = currentHandle.getLayerIndexX();
                    i = (currentHandle.getLayerIndexY() % 2 == 0) ? currentHandle.getLayerIndexY() : 2;
                    currentHandle.getHandleGrid()[i][j].setPosition(currentHandle.getHandleGrid()[i][j].previewX,
                            currentHandle.getHandleGrid()[i][j].previewY + ((i == 2) ? diff : -diff));

                } else if (changeY) {
                    int adaptCropWidth = Math.round(fixedCropSizeRelation * cropHeight);
                    diff = adaptCropWidth - cropWidth;
                    i = currentHandle.getLayerIndexY();
                    j = (currentHandle.getLayerIndexX() % 2 == 0) ? currentHandle.getLayerIndexX() : 2;
                    currentHandle.getHandleGrid()[i][j].setPosition(currentHandle.getHandleGrid()[i][j].previewX
                            + ((j == 2) ? diff : -diff), currentHandle.getHandleGrid()[i][j].previewY);
                }
            }

            if (change) {
                set();
            }
        }
    }

    /**
     * grid of handles
     */
    private class GridHandle extends Handle {
        /**
         * @param isRight
         *            true if this is the right coordinate of the crop component
         * @param isBottom
         *            true if this is the bottom coordinate of the crop component
         * @param cursor
         *            the cursor to set if the mouse is over this handle
         */
        public GridHandle(int previewX, int previewY, boolean isRight, boolean isBottom, Cursor cursor) {
            super(previewX, previewY, isRight, isBottom, cursor);
        }

        /**
         * @param cursor
         *            the cursor to set if the mouse is over this handle
         */
        protected GridHandle(int previewX, int previewY, int indexY, int indexX, Cursor cursor) {
            super(previewX, previewY, false, false, cursor);
            layerIndexX = indexX;
            layerIndexY = indexY;
        }

        /**
         * @return whether new values are set actually
         */
        @Override
        public boolean setPosition(int previewX, int previewY) {
            // Clamping uses the opposite side's current position, so the limits must be applied
            // before the followers in the same row and column are moved.
            int x = previewX;
            int y = previewY;
            x = adjustLimitX(x);
            y = adjustLimitY(y);

            adjustFollowedHandlesX(x);
            adjustFollowedHandlesY(y);

            boolean change = (x != this.previewX || y != this.previewY);

            this.previewX = x;
            this.previewY = y;

            adjustMiddleHandleX();
            adjustMiddleHandleY();
            return change;
        }

        /**
         * A right-column handle stays at least one pixel right of the left column and within the
         * image width; any other stays one pixel left of the right column and at 0 or more. With
         * the left edge at 50, dragging the right edge to 30 yields 51.
         */
        private int adjustLimitX(int x) {
            if (layerIndexX == 2) {
                x = Math.max(x, grid[layerIndexY][0].previewX + 1);
                x = Math.min(x, scaledImageWidth);
            } else {
                x = Math.min(x, grid[layerIndexY][2].previewX - 1);
                x = Math.max(x, 0);
            }
            return x;
        }

        /**
         * The same rule vertically: the bottom row stays at least one pixel below the top row and
         * within the image height, the others above the bottom row and at 0 or more.
         */
        private int adjustLimitY(int y) {
            if (layerIndexY == 2) {
                y = Math.max(y, grid[0][layerIndexX].previewY + 1);
                y = Math.min(y, scaledImageHeight);
            } else {
                y = Math.min(y, grid[2][layerIndexX].previewY - 1);
                y = Math.max(y, 0);
            }
            return y;
        }

        private void adjustFollowedHandlesX(int x) {
            // Copies x to the other handles of the same column; for the middle column, row 1 is
            // skipped because that cell is empty.
            for (int j = 0; j < 3; j++) {
                if (j == 1 && layerIndexX == 1)
                    continue;
                if (j != layerIndexY)
                    grid[j][layerIndexX].previewX = x;
            }
        }

        private void adjustMiddleHandleX() {
            // Only corner and side handles (column 0 or 2) recentre the top and bottom middle
            // handles; integer halving means left 10 and right 31 give 20.
            int coordinateOpposite = 2 - layerIndexX;

            if (coordinateOpposite % 2 != 0)
                return;
            int leftIndex = Math.min(layerIndexX, coordinateOpposite);
            int rightIndex = Math.max(layerIndexX, coordinateOpposite);
            grid[0][leftIndex + 1].previewX = grid[0][leftIndex].previewX
                    + Math.round((grid[0][rightIndex].previewX - grid[0][leftIndex].previewX) / 2);
            grid[2][leftIndex + 1].previewX = grid[2][leftIndex].previewX
                    + Math.round((grid[2][rightIndex].previewX - grid[2][leftIndex].previewX) / 2);
        }

        private void adjustFollowedHandlesY(int y) {
            // Copies y to the other handles of the same row, skipping the empty centre cell for
            // the middle row.
            for (int j = 0; j < 3; j++) {
                if (j == 1 && layerIndexY == 1)
                    continue;
                if (j != layerIndexX)
                    grid[layerIndexY][j].previewY = y;
            }
        }

        private void adjustMiddleHandleY() {
            // The vertical counterpart: a handle in row 0 or 2 recentres the left and right middle
            // handles between the top and bottom rows.
            int coordinateOpposite = 2 - layerIndexY;

            if (coordinateOpposite % 2 != 0)
                return;
            int bigIndex = Math.max(layerIndexY, coordinateOpposite);
            int smallIndex = Math.min(layerIndexY, coordinateOpposite);

            grid[smallIndex + 1][0].previewY = grid[smallIndex][0].previewY
                    + Math.round((grid[bigIndex][0].previewY - grid[smallIndex][0].previewY) / 2);
            grid[smallIndex + 1][2].previewY = grid[smallIndex][2].previewY
                    + Math.round((grid[bigIndex][2].previewY - grid[smallIndex][2].previewY) / 2);
        }
    }

    /**
     * Turns a drag point into a move of currentHandle, clamped to the preview, honouring locked
     * axes and the optional ratio, and then re-enforcing that ratio on the neighbouring handle.
     */
    private class CropWidgetMouseListener extends CropMouseListener {
        private boolean isFixedWidth;
        private boolean isFixedHeight;

        public CropWidgetMouseListener(PreviewComponentBasic previewComponent, boolean isFixedWidth, boolean isFixedHeight) {
            super(previewComponent);
            this.isFixedCrop = isFixedWidth && isFixedHeight;
            this.isFixedWidth = isFixedWidth;
            this.isFixedHeight = isFixedHeight;
        }

        protected void doTouchCurrentHandle(Point previewPoint, Dimension previewSize) {
            if (isFixedCrop)
                return;// fixed dimension, nothing to do

            int x = previewPoint.x;
            int y = previewPoint.y;
            x = Math.min(previewSize.width, x);
            y = Math.min(previewSize.height, y);
            x = Math.max(0, x);
            y = Math.max(0, y);

            // Middle-column handles move only vertically and middle-row handles only horizontally;
            // a locked width or height also freezes that axis.
            if (currentHandle.getLayerIndexX() == 1 || isFixedWidth) {
                x = currentHandle.previewX;
            }
            if (currentHandle.getLayerIndexY() == 1 || isFixedHeight) {
                y = currentHandle.previewY;
            }

            boolean changeX = false;
            boolean changeY = false;

            if (x != currentHandle.previewX) {
                changeX = true;
            }
            if (y != currentHandle.previewY) {
                changeY = true;
            }

            // With a ratio, only moves that change both axes are accepted, so a purely horizontal
            // or vertical drag of a corner is ignored.
            if (fixedCropSizeRelation >= 0 && !(changeX && changeY)) {
                return; // untouched
            }

            // For a corner with a ratio, only x drives the resize: the new width is measured from
            // the opposite column. If the derived height exceeds the preview, e.g. a 400x300
            // preview with fixed 400x300 and width 420 giving height 315, the width is capped at
            // 1.333*300 = 400.
            if (!(isFixedSize) && fixedCropSizeRelation >= 0 && currentHandle.getLayerIndexX() != 1
                    && currentHandle.getLayerIndexY() != 1) {
                // It is important for the keeping the fixed crop relation, no re-calculating by y axe.
                // in the xml-widget the width of the preview image doesn't have maximum value, so the user can - out of bounds-
                // in xml-widget mouse dragging without move the y position of the mouse even it should be fixed and align o the crop box
                float newWidth = (currentHandle.getLayerIndexX() == 2) ? x - currentHandle.getHandleGrid()[0][0].previewX
                        : currentHandle.getHandleGrid()[0][2].previewX - x;

                // A corner already resting on the top or bottom edge may not widen past the ratio,
                // because the height cannot grow further; a zero height is replaced by 1 to avoid
                // dividing by zero.
                if (currentHandle.previewY == previewSize.height || currentHandle.previewY == 0) {
                    float height = currentHandle.getHandleGrid()[2][0].previewY - currentHandle.getHandleGrid()[0][0].previewY;
                    if (height == 0) // in case of divided by zero
                        height = 1;
                    if (newWidth / height > fixedCropSizeRelation) {
                        return;// untouched
                    }
                }
                int adaptCropHeight = Math.round(newWidth * fixedHeightPixel / fixedWidthPixel);
                if (adaptCropHeight > previewSize.height) {
                    int adaptCropWidth = Math.round(fixedCropSizeRelation * previewSize.height);
                    if (currentHandle.getLayerIndexX() == 2) {
                        x = currentHandle.getHandleGrid()[0][0].previewX + adaptCropWidth;
                        x = Math.min(previewSize.width, x);
                    } else {
                        x = currentHandle.getHandleGrid()[0][2].previewX - adaptCropWidth;
                        x = Math.max(0, x);
                    }
                }
                y = currentHandle.previewY;
            }

            boolean change = currentHandle.setPosition(x, y);
            // The same ratio repair as for XML-driven changes, moving the neighbouring handle by
            // the height or width difference.
            if (change && !(isFixedSize) && fixedCropSizeRelation >= 0) {
                int cropWidth = currentHandle.getHandleGrid()[0][2].previewX - currentHandle.getHandleGrid()[0][0].previewX;
                int cropHeight = currentHandle.getHandleGrid()[2][0].previewY - currentHandle.getHandleGrid()[0][0].previewY;
                int j,
                i,
                diff;
                if (changeX) {
                    float mult = cropWidth * fixedHeightPixel;
                    float inter = mult / fixedWidthPixel;
                    int adaptCropHeight = Math.round(inter);
                    diff = adaptCropHeight - cropHeight;
                    j = currentHandle.getLayerIndexX();
                    i = (currentHandle.getLayerIndexY() % 2 == 0) ? currentHandle.getLayerIndexY() : 2;
                    currentHandle.getHandleGrid()[i][j].setPosition(currentHandle.getHandleGrid()[i][j].previewX,
                            currentHandle.getHandleGrid()[i][j].previewY + ((i == 2) ? diff : -diff));

                } else if (changeY) {
                    int adaptCropWidth = Math.round(fixedCropSizeRelation * cropHeight);
                    diff = adaptCropWidth - cropWidth;
                    i = currentHandle.getLayerIndexY();
                    j = (currentHandle.getLayerIndexX() % 2 == 0) ? currentHandle.getLayerIndexX() : 2;
                    currentHandle.getHandleGrid()[i][j].setPosition(currentHandle.getHandleGrid()[i][j].previewX
                            + ((j == 2) ? diff : -diff), currentHandle.getHandleGrid()[i][j].previewY);
                }
            }

            if (change) {
                previewComponent.set();
            }
        }
    }

    /**
     * Taking the smaller per-axis factor keeps both dimensions of the scaled image within the
     * widget.
     */
    private double getSmallestScaleFactor(double realWidgetWidth, double realWidgetHeight) {
        double scaleFactor1 = realWidgetWidth / originalImageWidthPixel;
        double scaleFactor2 = realWidgetHeight / originalImageHeightPixel;
        return Math.min(scaleFactor1, scaleFactor2);
    }

    /**
     * Resolved image URL; relative values are prefixed in initSource.
     */
    private String url;
    private boolean isFixedSize;
    /**
     * Width divided by height of the fixed crop, or -1 when no proportion is enforced.
     */
    private float fixedCropSizeRelation = -1;
    private ImageComponent imageComponent;

    private int widgetWidth;
    private int widgetHeight;

    /**
     * Size of the image as shown, in preview pixels; every handle coordinate lies within it.
     */
    private int scaledImageWidth;
    private int scaledImageHeight;

    private int originalImageWidthPixel;
    private int originalImageHeightPixel;
    private int fixedWidthPixel;
    private int fixedHeightPixel;

    /**
     * Current crop in original-image pixels, shared by CropBoundModel, ImageComponent and
     * updateContent; -1 means not set.
     */
    private int sourceXPixel = -1;
    private int sourceYPixel = -1;
    private int sourceWidthPixel = -1;
    private int sourceHeightPixel = -1;
}
