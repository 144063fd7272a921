/*
 * Base of the asset-ref views in the XML editor, with a factory that picks the implementation from
 * the widget's renderer attribute. Rendering is split into a synchronous phase 1, an asynchronous
 * phase 2 and a synchronous phase 3. Every phase is a no-op here, so a subclass overrides only the
 * phases it needs.
 */
package com.evtator.client.javaclient.xmleditor;

import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;

import java.util.logging.Level;

import javax.swing.JComponent;

/**
 * XML editor widget component rendering an asset-ref. This class also provides
 * a factory method for instantiation of the component using the renderer
 * attribute of the assetref widget xml description.
 */
abstract class AssetRefRenderComponent
{
    /**
     * Carries the content to render: the object behind it, such as an AssetRef, and its XML.
     */
    public interface ContentObject
    {
        Object getObject();
        AXml getXml();
    }
    
    public abstract JComponent getComponent();

    /**
     * A missing renderer attribute means "html". An unknown value is logged and falls back to the
     * simple label renderer. So does any exception while constructing the HTML component.
     */
    public static AssetRefRenderComponent createRenderComponent(XMLWidget widget)
    {
        try
        {
            String renderer = widget.getWidgetXml().getAttr("renderer", "html");
            if ("html".equals(renderer))
            {
                return new AssetRefHtmlRenderComponent(widget, false);
            }
            else if ("html+buffered".equals(renderer))
            {
                return new AssetRefHtmlRenderComponent(widget, true);
            }
            else if (!"simple".equals(renderer))
            {
                XMLEditor.logger.warning("Unknown renderer for assetref widget: " + renderer);
            }
            return new AssetRefSimpleRenderComponent(widget);
        }
        catch (Exception e)
        {
            XMLEditor.logger.log(Level.WARNING, "Cannot create HtmlRenderComponent", e);
            return new AssetRefSimpleRenderComponent(widget);
        }
    }

    public void clear()
    {
    }

    /**
     * Phase 1 and phase 3 are synchronous. Phase 2 sits between them and runs on another thread,
     * so work that touches Swing belongs in phase 1 or phase 3.
     */
    public void renderPhase1Sync(ContentObject content)
    {
    }

    /**
     * Called asynchronously from separate thread.
     */
    public void renderPhase2Async(ContentObject contentObject)
    {
    }

    public void renderPhase3Sync(ContentObject contentObject)
    {
    }
}
