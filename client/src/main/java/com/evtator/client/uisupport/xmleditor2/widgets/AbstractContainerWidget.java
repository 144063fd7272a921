/*
 * Base for widgets that lay their child widgets out in a Swing panel. The constructor parses the
 * align attribute, which defaults to right. createComponents reads an optional gap, builds the
 * component from createSwingComponent (a transparent panel unless overridden), installs a
 * WeightedBoxLayout with the alignment and gap, then applies background and border styles.
 * updateContent rebuilds the content by destroying all child widgets, recreating them through the
 * editor and validating the tree.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.uisupport.xmleditor2.Align;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WeightedBoxLayout;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.xml.AXml;

import javax.swing.JComponent;

public abstract class AbstractContainerWidget extends XMLWidget {

    protected static final Integer DEFAULT_GAP = 0;

    protected Align align = Align.RIGHT;
    protected Integer gap = DEFAULT_GAP;


    protected AbstractContainerWidget(String tagName, AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
        super(tagName, widgetXml, xmlEditor, dialogPart, model, true);
        // The parsed attribute replaces the field's RIGHT initializer.
        this.align = Align.parse(widgetXml.getAttr("align", "right"));
    }


    public void setContainerAlignment(Align align) {
        this.align = align;
    }

    /**
     * Sets the gap between the child components.
     */
    public final void setGap(int gap) {
        this.gap = gap;
    }


    protected void createComponents() {
        if(xmlEditor.isHeadless()) return;

        // spacing between the child widgets
        final String gapStr = widgetXml.getAttr("gap");
        if(null != gapStr) {
            // The raw attribute is normalized by the style using the editor's compensation values.
            // It must be set before the layout is built, because the layout receives the gap only
            // once, as a plain int.
            final int theGap = style.getNormedSize(gapStr, xmlEditor.getCompensationValues());
            this.setGap(theGap);
        }

        component = createSwingComponent();
        final WeightedBoxLayout layout = new WeightedBoxLayout(getDebugName(), component, align, gap.intValue());
        component.setLayout(layout);

        // The background is set only when the style defines a color; otherwise the panel keeps its
        // own.
        if(style.backgroundColor != null) {
            component.setBackground(style.backgroundColor);
        }
        applyBorderStyles(component);
    }

    protected JComponent createSwingComponent() {
        return new TransparentPanel();
    }


    protected boolean allowsChildWidgets() {
        return true;
    }

    protected void renderWidgetState(Value value, boolean inUpdateContent) {
    }

    protected void updateContent(boolean force) {
        if(!isEditingStarted()) return;

        // The old children are destroyed before the editor creates and initializes new ones from
        // the XML, and validateTree then lays out the rebuilt tree.
        destroyAllChildWidgets();
        xmlEditor.createAndInitChildWidgets(this, dialogPart);
        validateTree();
    }

    protected void createChildWidgets(XMLDialogPart dialogPart) {
        xmlEditor.createChildWidgets(this, widgetXml, dialogPart);
    }

    protected void addDebugInfo(AXml xml) {
        // The alignment is written lower-cased, in the same form the align attribute is parsed
        // from.
        xml.setAttr("align", align.toString().toLowerCase());
    }

    public void makeDescendantWidgetVisible(XMLWidget widget) {

    }
}
