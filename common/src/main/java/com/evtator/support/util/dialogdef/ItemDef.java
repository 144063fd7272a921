package com.evtator.support.util.dialogdef;

import com.evtator.support.util.PlatformSupportInstance;
import com.evtator.support.xml.AXml;

import java.util.HashMap;
import java.util.Map;

/**
 * An item of a dialog definition that shows a value: from a source path, a formula or an
 * expression of the dialog definitions (expression-id).
 */
public class ItemDef {

    /** The element read, or null. */
    public AXml xml;

    public final StringAttribute key = new StringAttribute();
    public final StringAttribute source = new StringAttribute();
    public final StringAttribute formula = new StringAttribute();
    public final StringAttribute expressionId = new StringAttribute();
    public final StringAttribute sortingSource = new StringAttribute();
    public final StringAttribute mode = new StringAttribute();
    public final StringAttribute dateFormat = new StringAttribute();
    public final StringAttribute timeFormat = new StringAttribute();
    public final ColorAttribute negativeColor = new ColorAttribute();

    /** What the platform keeps with the item (the client: the parsed expression as "expr"). */
    public final Map<String, Object> clientProperties = new HashMap<String, Object>();

    /**
     * Leaves xml null and every attribute unset.
     */
    public ItemDef() {
    }

    /** Reads the item from its element and lets the installed platform support set it up. */
    public ItemDef(AXml xml, ErrorHandler errorHandler) {
        this.xml = xml;
        key.set(xml, "key");
        source.set(xml, "source");
        formula.set(xml, "formula");
        expressionId.set(xml, "expression-id");
        sortingSource.set(xml, "sorting-source");
        mode.set(xml, "mode");
        // Date and time formats default to "short", unlike the other strings, which stay null when
        // missing.
        dateFormat.set(xml, "date-format", "short");
        timeFormat.set(xml, "time-format", "short");
        // A missing or invalid color leaves null.
        negativeColor.set(xml, "negative-color", null, errorHandler);
        // This runs from the base constructor, so for a subclass such as ColumnDef the subclass
        // fields are still null when init sees the object.
        if (PlatformSupportInstance.instance != null) {
            PlatformSupportInstance.instance.init(this, errorHandler);
        }
    }
}
