/*
 * Renders an asset-ref as HTML in three phases. Phase 1 copies the editor's slots on the UI
 * thread. Phase 2 evaluates an XSL stylesheet, a named expression or "@name" against the content,
 * plus an optional tooltip expression, off the UI thread under a lock on the shared evaluator.
 * Phase 3 pushes the stored results into the view. The instance fields carry data between phases,
 * so the phases must run in order for each content.
 */
package com.evtator.client.javaclient.xmleditor;

import com.evtator.client.support.applet.misc.TextViewRenderer;
import com.evtator.client.support.util.HTMLSupport;
import com.evtator.client.support.util.HTMLSupport.HTMLContextInfo;
import com.evtator.client.support.util.HTMLSupport.HTMLDocumentView;
import com.evtator.client.uisupport.swing.BufferedImageHtmlViewRenderer;
import com.evtator.client.uisupport.swing.HtmlViewComponentInterface;
import com.evtator.client.uisupport.swing.HtmlViewRenderer;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator.ExprWrapper;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.expr.XPathAdapterExpr;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XslParser;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * XML editor widget component rendering an asset-ref as HTML.
 */
final class AssetRefHtmlRenderComponent extends AssetRefRenderComponent
{
    private static final Logger logger = Logger.getLogger(AssetRefHtmlRenderComponent.class.getName());

    /**
     * One static evaluator serves every instance. Phase 2 locks it and clears it after each use,
     * so slots from one widget never leak into another widget's evaluation.
     */
    private static final ExprEvaluator evaluator = new ExprEvaluator();

    private final XMLWidget widget;
    private final HtmlViewComponentInterface component;
    /**
     * When true, the control slot built in phase 2 includes the component's size.
     */
    private final boolean includeSizeInControlSlot;
    /**
     * Stays null when no expression exists under the tooltip key. In that case no tooltip is
     * evaluated.
     */
    private ExprWrapper toolTipExpr;

    // Intermediate results between the various render phases.
    private final Map<String, AXml[]> slotContext = new HashMap<String, AXml[]>();
    /**
     * evalResult and toolTipResult are written in phase 2 off the UI thread and read in phase 3 on
     * it.
     */
    private Object evalResult;
    private String toolTipResult;
    /**
     * Null when css-key is set to an empty string. It is also null when UIManager holds nothing
     * under the key.
     */
    private List<String> cssRules;

    /**
     * An attribute that is absent leaves its dimension at 0. Present values are normalised through
     * the widget style with the editor's compensation values.
     */
    private Dimension htmlPaneSize = new Dimension();

    AssetRefHtmlRenderComponent(XMLWidget widget, boolean useBufferedImage)
    {
        this.widget = widget;

        AXml widgetXml = widget.getWidgetXml();
        String paneWidthStr = widgetXml.getAttr("html-pane-width");
        String paneHeightStr = widgetXml.getAttr("html-pane-height");
        if (paneWidthStr != null)
            htmlPaneSize.width = widget.getStyle().getNormedSize(paneWidthStr, widget.xmlEditor.getCompensationValues());
        if (paneHeightStr != null)
            htmlPaneSize.height = widget.getStyle().getNormedSize(paneHeightStr, widget.xmlEditor.getCompensationValues());

        // A missing css-key falls back to "asset-info". An empty css-key skips the UIManager
        // lookup entirely.
        String cssKey = widget.widgetXml.getAttr("css-key");

        if (cssKey == null)
            cssKey = "asset-info";
        if (cssKey.length() > 0)
            cssRules = (List<String> )UIManager.get(cssKey);

        includeSizeInControlSlot = XMLEditor.getBooleanAttr(widgetXml, "include-size-in-control-slot", true);
        // The renderer argument "html+buffered" selects the buffered-image renderer; "html"
        // selects the plain one. Both receive this instance's htmlPaneSize.
        component = useBufferedImage ?
            new BufferedImageHtmlViewRenderer(htmlPaneSize) :
            new HtmlViewRenderer(htmlPaneSize);

        UIUtilities.addMouseEventForwarder(component.getComponent());

        // The tooltip key defaults to the widget name plus "-tooltip". For example, a widget named
        // "cover" looks up "cover-tooltip".
        String defaultToolTipKey = widget.getName() + "-tooltip";
        String toolTipKey = widgetXml.getAttr("tooltip-key", defaultToolTipKey);
        Expr expr = widget.getXmlEditor().getExpression(toolTipKey);
        if (expr != null)
        {
            toolTipExpr = new ExprWrapper(expr, expr.getText(), evaluator);
        }

        // Starts with an empty HTML document, so the view has a renderer before any content
        // arrives.
        setText("");
    }

    @Override
    public JComponent getComponent()
    {
        return component.getComponent();
    }

    @Override
    public void clear()
    {
        setText("");
        // Also drops the tooltip, so a cleared widget shows nothing from the previous content.
        component.getComponent().setToolTipText(null);
    }

    private void setText(String htmlText)
    {
        if (htmlText == null)
            htmlText = "";
        // Text that does not already start with "<html" is passed to escapeHtml with "<html>" and
        // "</html>" around it. For example, "Report" is wrapped before rendering, while evaluated
        // HTML is used as it is.
        if (!htmlText.startsWith("<html"))
            htmlText = MiscUtilities.escapeHtml("<html>", htmlText, "</html>");

        // Each text change installs a new factory carrying the text and CSS rules, and refresh
        // makes the component rebuild its view from it.
        component.setRendererFactory(new MyTextViewRendererFactory(htmlText, cssRules));
        component.refresh();
    }

    private static final class MyTextViewRendererFactory implements HtmlViewRenderer.TextViewRendererFactory
    {
        private final String text;
        private final List<String> cssRules;

        public MyTextViewRendererFactory(String text, List<String> cssRules)
        {
            this.text = text;
            this.cssRules = cssRules;
        }

        public TextViewRenderer createTextViewRenderer()
        {
            HTMLContextInfo context = new HTMLContextInfo();
            context.setCssRules(cssRules);
            // Synchronous loading means the view is fully built when createHTMLView returns.
            context.setSynchronousLoading(true);
            HTMLDocumentView htmlView = HTMLSupport.createHTMLView(text, context);
            return htmlView.view;
        }
    }

    @Override
    public void renderPhase1Sync(ContentObject content)
    {
        // Takes a fresh copy of the editor's slots on the UI thread, so phase 2 reads a snapshot
        // rather than the live editor.
        slotContext.clear();
        slotContext.putAll(widget.getXmlEditor().getSlots());
    }

    @Override
    public void renderPhase2Async(ContentObject content)
    {
        // Without content XML nothing is evaluated, and the results of the previous render stay in
        // place.
        if (content == null || content.getXml() == null)
        {
            return;
        }

        ExprWrapper exprWrapper = null;
        AXml widgetXml = widget.getWidgetXml();
        // An embedded xsl:stylesheet takes priority over expression-id. A stylesheet that fails to
        // parse is only logged, and the "@name" fallback below is used instead.
        AXml xslStylesheet = widgetXml.find("xsl:stylesheet");
        if (xslStylesheet != null)
        {
            try
            {
                XslParser xslParser = new XslParser();
                XPathExpr expr = xslParser.parse(xslStylesheet);
                XPathAdapterExpr adapterExpr = new XPathAdapterExpr(expr);
                exprWrapper = new ExprWrapper(adapterExpr, "stylesheet", evaluator);
            }
            catch (Exception e)
            {
                logger.log(Level.WARNING, "Error parsing xsl", e);
            }
        }
        else
        {
            // expression-id defaults to "asset-ref". An id with no expression in the editor leaves
            // exprWrapper null.
            String exprId = widgetXml.getAttr("expression-id", "asset-ref");
            Expr expr = widget.getXmlEditor().getExpression(exprId);
            if (expr != null)
            {
                exprWrapper = new ExprWrapper(expr, expr.getText(), evaluator);
            }
        }

        if (exprWrapper == null)
        {
            try
            {
                // Last resort: shows the content's name attribute.
                Expr expr = ExprEvaluator.parseExpr("@name");
                exprWrapper = new ExprWrapper(expr, expr.getText(), evaluator);
            }
            catch (Exception e)
            {
                // Can not happen.
            }
        }

        //
        // ASYNCHRONOUS: Render content separate from GUI thread; the shared evaluator is guarded.
        //

        synchronized (evaluator)
        {
            // The control slot is registered under its own node name. The content XML is
            // registered under the empty key, which makes it the default context for the
            // expressions.
            AXml controlXml = HtmlViewRenderer.createControlSlot(component.getComponent(),
                includeSizeInControlSlot);
            slotContext.put(controlXml.getNodeName(), new AXml[]{controlXml});

            slotContext.put("", new AXml[] { content.getXml() });

            // Evaluate.
            evaluator.putAll(slotContext);
            if (exprWrapper != null)
                evalResult = exprWrapper.eval();
            if (toolTipExpr != null)
                toolTipResult = TypeConversion.toString(toolTipExpr.eval());
            // Both maps are cleared before the lock is released, so the next caller starts empty
            // and phase 1 must refill slotContext.
            evaluator.clear();
            slotContext.clear();
        }
    }

    @Override
    public void renderPhase3Sync(ContentObject content)
    {
        String text = (evalResult != null ? evalResult.toString() : "");
        if (text == null)
            text = "";
        setText(text);
        // A null tooltip result removes any tooltip previously set.
        component.getComponent().setToolTipText(toolTipResult);
        component.refresh();
    }
}
