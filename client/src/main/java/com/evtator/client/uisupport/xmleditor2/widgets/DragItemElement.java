/*
 * Describes one draggable item by its type string and widget XML, and evaluates what the item
 * carries in the model of its parent widget. For every type except the drag token, the constructor
 * resolves a source key and slot from the "source" and "value" attributes, and getUrl reads these
 * as a single string. getAssets instead reads the "value" attribute directly, either as an
 * expression or as a plain number. Both methods run inside a new slot context of the parent model
 * and restore the previous context in a finally block, even when evaluation throws.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.application.XPathAssetSelectionImpl;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.util.logging.Logger;

/**
 * A draggable item of a given type, described by its widget XML.
 */
public class DragItemElement {
    private static final Logger logger = Logger.getLogger(DragItemElement.class.getName());

    public static final String TYPE_FILE = "file";
    public static final String TYPE_ASSET = "asset";
    public static final String TYPE_EVTATOR_DRAG_TOKEN = "evtator-drag-token";

    private final String type;
    private final XMLWidget parentWidget;
    private final AXml xml;
    /**
     * Null for drag-token items, which carry their value as a plain attribute.
     */
    private final WidgetModel.SourceKeyAndSlot srcSKS;

    public DragItemElement(String type, AXml xml, XMLWidget parentWidget) {
        this.type = type;
        this.xml = xml;
        this.parentWidget = parentWidget;
        if (!TYPE_EVTATOR_DRAG_TOKEN.equals(type)) {
            srcSKS = WidgetModel.getSourceKeyAndSlot(xml, "source", "value", null, null);
        } else {
            srcSKS = null;
        }
    }

    public String getType() {
        return type;
    }

    /**
     * Extract expression from drag model and evaluate it.
     */
    public String getUrl() {
        // Set new slot context
        final WidgetModel model = parentWidget.model;
        // setSlotContext returns the context that restoreSlotContext puts back below.
        final WidgetModel.SlotContext slotContext = model.setSlotContext();
        try {
            Object srcValue = WidgetModel.getObject(parentWidget.xmlEditor, srcSKS, WidgetModel.MULTIVALUE);
            // The value is read with MULTIVALUE and then turned into one string by TypeConversion.
            return TypeConversion.toString(srcValue);
        } finally {
            model.restoreSlotContext(slotContext);
        }
    }

    public AssetRef[] getAssets() {
        // Set new slot context
        final WidgetModel model = parentWidget.model;
        final WidgetModel.SlotContext slotContext = model.setSlotContext();
        try {
            Object valueExprWrapper = xml.getAttrObject("value");
            Object result;
            // Anything other than an expression, such as a value from a drag token, is converted
            // with TypeConversion.toLong. A null conversion result logs a warning and yields an
            // empty array.
            if (!(valueExprWrapper instanceof XMLEditorExprEvaluator.ExprWrapper)) {
                // Receive value from evtator-drag-token.
                result = TypeConversion.toLong(valueExprWrapper);
                if (result == null) {
                    XMLEditor.logger.warning("Missing value expression on drag item: " + xml);
                    return new AssetRef[0];
                }
            } else {
                XMLEditorExprEvaluator.ExprWrapper exprWrapper = (XMLEditorExprEvaluator.ExprWrapper)valueExprWrapper;
                result = exprWrapper.eval();
            }
            // The numeric value and the expression result both go through the same asset
            // extraction.
            return XPathAssetSelectionImpl.extractAssetsFromXPathResult(result);
        } finally {
            model.restoreSlotContext(slotContext);
        }
    }


    @Override
    public String toString() {
        return "DragItemElement[" + type + "]";
    }
}
