/*
 * Root widget that holds a dialog part's widget tree in Swing, either directly in its own panel or
 * in a panel inside a scroll pane. createComponents builds this layout once, and rebuildAll reuses
 * the widget for a newly selected dialog part. A rebuild swaps the model, destroys the children
 * and redoes the scroll-pane layout only when its presence changes. It then creates the param
 * slot, runs the part's init, creates the children and fires the begin and end events around that
 * work. In headless mode no Swing component is built, and the layout and style steps are skipped.
 */
package com.evtator.client.uisupport.xmleditor2;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.uisupport.xmleditor2.widgets.AbstractContainerWidget;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * Root widget for each widget tree.
 *
 */
public final class XMLEditorWidget extends AbstractContainerWidget {

    /**
     * Container that receives the child components: the component itself without a scroll pane,
     * the panel in the viewport with one, and null in headless mode.
     */
    private JComponent childContainer;
    private EScrollPane scrollPane;

    XMLEditorWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
        super("xmleditor", widgetXml, xmlEditor, dialogPart, model);
    }

    /**
     * align must not be null; the param slot is created from the editor's current dialog part
     * before the widget is constructed.
     */
    static XMLEditorWidget create(XMLEditor xmlEditor, WidgetModel model, Align align) {
        Check.notNull(align, "align is null");
        AXml widgetXml = xmlEditor.getDialogPart().xml;
        xmlEditor.createParamSlot(xmlEditor.getDialogPart());
        XMLEditorWidget component = new XMLEditorWidget(widgetXml, xmlEditor, xmlEditor.getDialogPart(), model);
        component.align = align;
        return component;
    }

    void rebuildAll(WidgetModel model, Style style, Align align) {
        AXml widgetXml = xmlEditor.getDialogPart().xml;
        // The old model is destroyed before the new one is attached to this widget.
        this.model.destroy();
        this.model = model;
        this.model.attachToWidget(this);
        this.style = style;
        this.widgetXml = widgetXml;
        this.dialogPart = xmlEditor.getDialogPart();
        this.align = align;

        // initialization
        this.editingStarted = false;

        // delete child widgets
        destroyAllChildWidgets();

        // rebuild scrollpane, if headless there's no component yet
        if (!xmlEditor.isHeadless()) {
            // The layout is redone only when having a pane differs from what is wanted; e.g. a
            // pane exists but the property is now false, so the pane is dropped and childContainer
            // becomes component.
            boolean haveScrollPane = (scrollPane != null);
            if (haveScrollPane != isWithScrollPane()) {
                component.removeAll();
                if (isWithScrollPane()) {
                    childContainer = new TransparentPanel();
                    scrollPane = new EScrollPane(childContainer);
                    component.setLayout(new BorderLayout());
                    component.add(scrollPane, BorderLayout.CENTER);
                } else {
                    scrollPane = null;
                    childContainer = component;
                }
                // A new layout is needed because childContainer may now be a different container.
                WeightedBoxLayout layout = new WeightedBoxLayout(
                        getDebugName(),
                        childContainer,
                        align,
                        gap.intValue()
                );
                childContainer.setLayout(layout);
            }
            // Styles are reapplied on every rebuild because a new style was just assigned.
            applyStyles();
        }

        xmlEditor.createParamSlot(dialogPart);

        // The begin event precedes init script, inititems and child creation; the end event
        // follows validateTree.
        xmlEditor.fireEditorRebuildBegin(xmlEditor.getDialogPart().getDialogKey());
        dialogPart.initDialogPart(this, xmlEditor, null);

        // create child widgets
        xmlEditor.createAndInitChildWidgets(this, dialogPart);

        validateTree();

        xmlEditor.fireEditorRebuildEnd(xmlEditor.getDialogPart().getDialogKey());
    }

    /**
     * An editor-level WITH_SCROLLPANE value wins whenever set; otherwise the part's scrollpane
     * attribute decides, which defaults to true.
     */
    private boolean isWithScrollPane() {
        Boolean withScrollPane = xmlEditor.getProperty(XMLEditor.Properties.WITH_SCROLLPANE);
        if (withScrollPane != null) {
            return withScrollPane;
        } else {
            return dialogPart.isWithScrollpane();
        }
    }

    @Override
    protected void removeAllChildComponentsFromAWTContainer() {
        // childContainer is null in headless mode, so child add and remove do nothing there.
        if (childContainer != null) {
            // remove all child components
            childContainer.removeAll();
        }
    }

    @Override
    protected void addChildToAWTContainer(LayoutComponent childComponent) {
        if (childContainer != null) {
            childContainer.add(childComponent.getSwingComponent(), childComponent.constr);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void createComponents() {
        if (xmlEditor.isHeadless()) {
            return;
        }

        // create component
        component = new TransparentPanel();

        // editor property overrides the part's 'scrollpane' flag
        if (isWithScrollPane()) {
            childContainer = new TransparentPanel();
            scrollPane = new EScrollPane(childContainer);
            component.setLayout(new BorderLayout());
            component.add(scrollPane, BorderLayout.CENTER);
        } else {
            childContainer = component;
        }
        WeightedBoxLayout layout = new WeightedBoxLayout(getDebugName(), childContainer, align, gap.intValue());
        childContainer.setLayout(layout);
        applyStyles();
        applyBorderStyles(component);
    }

    /**
     * The background is reset first so a previous style's color does not remain; with a scroll
     * pane the color goes on the pane and viewport while component stays transparent.
     */
    private void applyStyles() {
        component.setBackground(null);
        component.setOpaque(false);
        if (style.backgroundColor != null) {
            if (scrollPane != null) {
                // there is a scroll pane - set background color on scroll pane and viewport (container)
                scrollPane.setBackground(style.backgroundColor);
                scrollPane.getViewport().setBackground(style.backgroundColor);
            } else  {
                // no scroll pane - set background color on component
                component.setBackground(style.backgroundColor);
                component.setOpaque(true);
            }
        }
    }

    public EScrollPane getScrollPane() {
        return scrollPane;
    }
}
