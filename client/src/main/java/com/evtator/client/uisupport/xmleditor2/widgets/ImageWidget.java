/*
 * Shows one image in an XML editor dialog, taken either from a url attribute or from a
 * filesystem/relpath pair. That pair is read from a referenced element or from the widget's own
 * XML. initSource resolves the source, and createComponents builds a transparent panel around the
 * inner ImageComponent. updateContent resolves the source again and reloads the image only when
 * url, filesystem or relpath changed. ImageComponent owns the CachedPreviewImage and takes its
 * preferred size from the width, height and scale attributes. While painting it recomputes that
 * size from the loaded image and redoes the layout when the size differs.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.preview.CachedPreviewImage;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * Widget to display images, loaded by url or by filesystem/relpath.
 * See CachedPreviewImage for details. 
 */
public class ImageWidget extends XMLWidget
{
    /**
     * Resolved source; createCachedPreviewImage prefers url over filesystem/relpath.
     */
    private String url;
    private String filesystem;
    private String relpath;
    /**
     * True only when the asynchronous attribute is false; the image is then loaded once in the
     * ImageComponent constructor.
     */
    private boolean sync;
    /**
     * -1 means not set, because getAttrInt gets -1 as its default; a scale of 1.0 likewise means
     * no scaling.
     */
    private final int fixedWidth;
    private final int fixedHeight;
    private final double fixedScale;

    private ImageComponent imageComponent;

    public ImageWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
    {
        super("image", widgetXml, xmlEditor, dialogPart, model, false);
        // initSource reads only the source attributes, not the size fields assigned after it.
        initSource();
        fixedWidth = widgetXml.getAttrInt("width", -1);
        fixedHeight = widgetXml.getAttrInt("height", -1);
        fixedScale = widgetXml.getAttrDouble("scale", 1.0);
        // The attribute defaults to true, so images load asynchronously unless asynchronous is set
        // to false.
        sync = !XMLEditor.getBooleanAttr(widgetXml, "asynchronous", true);
    }

    private void initSource()
    {
        Object urlObj = widgetXml.getAttrObject("url");
        url = XMLEditor.evalString(urlObj, null);
        // An empty evaluated url counts as no url.
        if (url != null && url.isEmpty())
        {
            url = null;
        }
        // The branch depends on whether the url attribute exists, not on its evaluated value. A
        // url attribute that evaluates to empty gives a null url and leaves filesystem and relpath
        // as they were.
        if (urlObj != null)
        {
            // urls without a scheme get the evtator url prefix
            if (url != null)
            {
                int colonIndex = url.indexOf(':');
                int slashIndex = url.indexOf('/');
                if (colonIndex == -1 || (slashIndex != -1 && colonIndex > slashIndex))
                {
                    url = ApplicationSession.getSession().getEvtatorUrlPrefix() + url;
                }
            }
        }
        else
        {
            // Without a url attribute, ref-element names the element that carries filesystem and
            // relpath; when that element is not found, the widget's own XML is used.
            WidgetModel.SourceKeyAndSlot sourceKeyAndSlot =
                WidgetModel.getSourceKeyAndSlot(widgetXml.getAttr("ref-element"), null, "");
            AXml refElement = WidgetModel.findElement(xmlEditor, sourceKeyAndSlot);
            if (refElement == null)
            {
                refElement = widgetXml;
            }
            filesystem = refElement.getAttr("filesystem");
            relpath = refElement.getAttr("relpath");
            // either url or filesystem/relpath
            if (filesystem == null || relpath == null)
            {
                logger.warning("Missing url attribute for widget " + toDebugString());
            }
        }
    }

    protected void createComponents()
    {
        // In headless mode no Swing components are built, so component and imageComponent stay
        // null.
        if (xmlEditor.isHeadless())
        {
            return;
        }

        component = new TransparentPanel(new BorderLayout());
        imageComponent = new ImageComponent();
        component.add(imageComponent, BorderLayout.CENTER);
            // TODO obey column layout's alignment

        applyStyles(component);
    }

    @Override
    protected void updateContent(boolean force)
    {
        String oldUrl = url;
        String oldFilesystem = filesystem;
        String oldRelpath = relpath;

        // Reads the attributes again and compares them with the previous values; the image is
        // reloaded only when one of the three changed, whatever the force flag.
        initSource();
        if (   !TypeConversion.equals(url, oldUrl)
            || !TypeConversion.equals(filesystem, oldFilesystem)
            || !TypeConversion.equals(relpath, oldRelpath))
        {
            imageComponent.reload();
        }

    }

    private CachedPreviewImage createCachedPreviewImage(ImageComponent component)
    {
        // Returns null when there is neither a url nor a complete filesystem/relpath pair;
        // ImageComponent then paints nothing.
        if (url != null)
        {
            return new CachedPreviewImage(component, url);
        }
        else if (filesystem != null && relpath != null)
        {
            return new CachedPreviewImage(component, filesystem, relpath);
        }
        else
        {
            return null;
        }
    }

    /** Image component. */
    private class ImageComponent extends JComponent
    {
        /**
         * Null when there is no source, in which case paintComponent returns early.
         */
        private CachedPreviewImage cachedImage;
        /**
         * Current preferred size; paintComponent replaces it when the loaded image yields a
         * different one.
         */
        private Dimension prefSize = new Dimension(0, 0);

        ImageComponent()
        {
            // Starts from the fixed dimensions; unset ones stay 0 until an image is measured.
            if (fixedWidth != -1)
            {
                prefSize.width = fixedWidth;
            }
            if (fixedHeight != -1)
            {
                prefSize.height = fixedHeight;
            }

            cachedImage = createCachedPreviewImage(this);

            if (cachedImage != null && sync)
            {
                // load synchronously so the preferred size is known immediately;
                // a missing image is handled by calcPreferredSize
                Image image = cachedImage.loadSync();
                calcPreferredSize(image, prefSize);
            }
            setPreferredSize(prefSize);
        }

        /**
         * Scale takes precedence over width and height. For a 200x100 image: scale 0.5 gives
         * 100x50; width 50 alone gives 50x25 (factor 0.25); height 50 alone gives 100x50; width
         * and height together give exactly that box; none gives 200x100.
         */
        private void calcPreferredSize(Image image, Dimension result)
        {
            if (image == null)
            {
                // Without an image only the fixed dimensions are known, and any unset axis falls
                // back to 0.
                result.setSize(0, 0);
                if (fixedWidth != -1)
                {
                    result.width = fixedWidth;
                }
                if (fixedHeight != -1)
                {
                    result.height = fixedHeight;
                }
            }
            else if (fixedScale != 1.0)
            {
                int scaledImageWidth = (int)Math.round(image.getWidth(null) * fixedScale);
                int scaledImageHeight = (int)Math.round(image.getHeight(null) * fixedScale);
                result.setSize(scaledImageWidth, scaledImageHeight);
            }
            else if (fixedWidth > 0 && fixedHeight > 0)
            {
                // The box is used as is, although paintComponent draws the image with its aspect
                // ratio kept inside it.
                result.setSize(fixedWidth, fixedHeight);
            }
            else if (fixedWidth > 0)
            {
                double scaleFactor = (double)fixedWidth / image.getWidth(null);
                int scaledImageHeight = (int)Math.round(image.getHeight(null) * scaleFactor);
                result.setSize(fixedWidth, scaledImageHeight);
            }
            else if (fixedHeight > 0)
            {
                double scaleFactor = (double)fixedHeight / image.getHeight(null);
                int scaledImageWidth = (int)Math.round(image.getWidth(null) * scaleFactor);
                result.setSize(scaledImageWidth, fixedHeight);
            }
            else
            {
                result.setSize(image.getWidth(null), image.getHeight(null));
            }
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            if (cachedImage == null)
            {
                return;
            }

            // These stay 0x0 while the image is unavailable, and the cached image's paint is still
            // called with that size.
            int scaledImageWidth = 0;
            int scaledImageHeight = 0;
            // A copy, so prefSize is replaced rather than mutated and can be compared afterwards.
            Dimension newPrefSize = new Dimension(prefSize);

            Image image = cachedImage.getImage();

            if (image != null)
            {
                calcPreferredSize(image, newPrefSize);
                // calculate paint size
                if (fixedScale != 1.0)
                {
                    scaledImageWidth = (int)Math.round(image.getWidth(null) * fixedScale);
                    scaledImageHeight = (int)Math.round(image.getHeight(null) * fixedScale);
                }
                else if (fixedWidth > 0 && fixedHeight > 0)
                {
                    // Fits the image inside the fixed box with its aspect ratio kept. A 200x100
                    // image in a 50x50 box gets factors 0.25 and 0.5; the smaller wins, so it is
                    // drawn at 50x25.
                    double scaleFactor1 = (double)fixedWidth / image.getWidth(null);
                    double scaleFactor2 = (double)fixedHeight / image.getHeight(null);
                    double scaleFactor = Math.min(scaleFactor1, scaleFactor2);
                    scaledImageWidth = (int)Math.round(image.getWidth(null) * scaleFactor);
                    scaledImageHeight = (int)Math.round(image.getHeight(null) * scaleFactor);
                }
                else if (fixedWidth > 0)
                {
                    double scaleFactor = (double)fixedWidth / image.getWidth(null);
                    scaledImageWidth = fixedWidth;
                    scaledImageHeight = (int)Math.round(image.getHeight(null) * scaleFactor);
                }
                else if (fixedHeight > 0)
                {
                    double scaleFactor = (double)fixedHeight / image.getHeight(null);
                    scaledImageWidth = (int)Math.round(image.getWidth(null) * scaleFactor);
                    scaledImageHeight = fixedHeight;
                }
                else
                {
                    // With no size given, the image is fitted into the component's current bounds
                    // with its aspect ratio kept, so it follows the layout.
                    double scaleFactor1 = (double)getWidth() / image.getWidth(null);
                    double scaleFactor2 = (double)getHeight() / image.getHeight(null);
                    double scaleFactor = Math.min(scaleFactor1, scaleFactor2);
                    scaledImageWidth = (int)Math.round(image.getWidth(null) * scaleFactor);
                    scaledImageHeight = (int)Math.round(image.getHeight(null) * scaleFactor);
                }
            }

            cachedImage.paint(g, 0, 0, scaledImageWidth, scaledImageHeight, true);

            // check preferred size changes
            if (!newPrefSize.equals(prefSize))
            {
                prefSize = newPrefSize;
                setPreferredSize(prefSize);
                revalidate();
                repaint();
            }
        }

        /** Reload images and update layout. */
        void reload()
        {
            // prefSize is kept as is; a changed size is picked up by the next paintComponent.
            cachedImage = createCachedPreviewImage(this);
            revalidate();
            repaint();
        }
    }

}
