package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.uisupport.xmleditor2.AbstractXMLContentChangeListener;
import com.evtator.client.uisupport.xmleditor2.Align;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLContentChangeListener;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlEventListener;
import com.evtator.support.xml.CXmlEventManager;
import com.evtator.support.xml.DXml;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a for-each. When built from a prototypeRow it acts as the placeholder first row: it
 * stays an empty row until its content is edited, and then a real row is appended.
 */
public final class ForEachRowWidget extends AbstractContainerWidget
{
    private ForEachWidget forEachWidget;

    /**
     * Only used for compatible foreachrow, to create first row.
     */
    private Object[] prototypeRow;

    /**
     * Indicate the first row of compatible for-each. To disable add/move/delete
     * (cover widgets) on this row. And content of this row must not be merged
     * to foreachrow model. Otherwise, validation on this row can not be cheat
     * (XMLWidget.forcePositiveValidation()).
     */
    private boolean isEmptyRow;
    private DeleteButtonWidget deleteButtonWidget;
    private List<MovePrevOrNextWidget> movePrevOrNextWidgets = new ArrayList<MovePrevOrNextWidget>();
    private List<DragHandleWidget> dragHandleWidgets = new ArrayList<DragHandleWidget>();

    /**
     * Only used for compatible foreachrow, required for listening content
     * change and create next row.
     */
    private boolean isModified;
    private XMLContentChangeListener contentChangeListener;

    /**
     * Create a for-each row. For which it uses the content of the xml 2 wring
     * "for-each" node as template.
     *
     * @param forEachWidget
     * @param model
     * @param align
     */
    public ForEachRowWidget(
        ForEachWidget forEachWidget,
        WidgetModel model,
        Align align)
    {
        super("foreachrow", forEachWidget.widgetXml, forEachWidget.xmlEditor, forEachWidget.dialogPart, model);

        this.align = align;
        this.forEachWidget = forEachWidget;

        // The row nodes are registered as event sources from the moment of construction, so even
        // the first row of an empty for-each receives change events.
        AXml rowContent[] = getRowContent(); // to get the first row - in case of an empty foreach
        this.model.registerAsCXmlEventListener(rowContent, this.model.getSourceKey());
    }

    /**
     * Create a for-each row. For which it uses the contents of the
     * prototypeRow. Handle this widget with care.
     *
     * @param forEachWidget
     * @param model
     * @param align
     * @param prototypeRow
     */
    public ForEachRowWidget(
        ForEachWidget forEachWidget,
        WidgetModel model,
        Align align,
        Object[] prototypeRow)
    {
        this(forEachWidget, model, align);

        this.prototypeRow = prototypeRow;

        // A null prototypeRow leaves this an ordinary row, with no listeners and isEmptyRow false.
        if (prototypeRow != null)
        {
            this.isEmptyRow = true;

            this.contentChangeListener = new AbstractXMLContentChangeListener()
            {
                @Override
                public void endModelUpdate(XMLEditor xmlEditor)
                {
                    // The new row is created only after the whole model update has finished, never
                    // inside the individual XML event, because isModified is only a flag set by
                    // the listener below.
                    if (ForEachRowWidget.this.isModified)
                    {
                        ForEachRowWidget.this.contentModified();
                    }
                }
            };

            this.xmlEditor.addXMLContentChangeListener(this.contentChangeListener);

            for (int i = 0; i < prototypeRow.length; i++)
            {
                AXml prototypeXml = forEachWidget.getRowFactory().rowToXml(prototypeRow[i]);

                // Each prototype node is made transactional and marked new before editing starts.
                DXml.attachDXmlTransactional(prototypeXml);
                DXml.setNew(prototypeXml, true);

                // Attach listener so that we are getting notified when content is modified.
                if (!xmlEditor.isHeadless())
                {
                    DXml.cast(prototypeXml).getEventManager(true).addCXmlEventListener(new CXmlEventListener()
                    {
                        @Override public void attributeModified(AXml parent, AXml element, String name)  { ForEachRowWidget.this.isModified = true; }
                        @Override public void elementAdded(AXml parent, AXml element, AXml added)        { ForEachRowWidget.this.isModified = true; }
                        @Override public void elementContentModified(AXml parent, AXml element)          { ForEachRowWidget.this.isModified = true; }
                        @Override public void elementRemoved(AXml parent, AXml element, AXml removed)    { ForEachRowWidget.this.isModified = true; }
                        // State changes such as flag updates do not count as user edits.
                        @Override public void elementStateChanged(AXml parent, AXml element)             { /* no update */ }
                    });
                }
            }
        }
    }

    /**
     * Turns the placeholder into a real row. The listeners are removed first so that building the
     * next row does not fire this again, then a new placeholder row is appended and the cover and
     * validation states are reverted.
     */
    private void contentModified()
    {
        this.isEmptyRow = false;

        // The change listener must be removed before appendNewRow so that the update run by that
        // call cannot trigger another append.
        this.xmlEditor.removeXMLContentChangeListener(contentChangeListener);

        for (Object row : this.prototypeRow)
        {
            AXml xml = forEachWidget.getRowFactory().rowToXml(row);

            CXmlEventManager.removeAllListenersFromTree(xml);
        }

        // Create new row.
        forEachWidget.appendNewRow(prototypeRow);

        // Atach this row so we are getting notified about changes in sources.
        model.attachListeners();

        // Update state so to enable existing move/up/down widgets.
        if (forEachWidget != null && forEachWidget.hasMovePrevOrNextWidgets())
        {
            forEachWidget.updateEnabledStateOfMovePrevOrNextWidgets();
        }

        // Update state so to enable existing drag row widgets.
        if (forEachWidget != null && forEachWidget.hasDragRowWidgets())
        {
            forEachWidget.updateEnabledStateOfDragRowWidgets();
        }

        if (this.deleteButtonWidget != null)
        {
            this.deleteButtonWidget.coverWidget(false);
        }

        // Disable positive validation on each widget.
        List<XMLWidget> widgets = new ArrayList<XMLWidget>();
        getWidgetsRecursive(XMLWidget.class, widgets);
        for (XMLWidget w : widgets)
        {
            w.setForcePositiveValidation(false);
        }

        updateContentOfAllWidgets();
    }

    @Override
    protected void createChildWidgets(XMLDialogPart dialogPart)
    {
        super.createChildWidgets(dialogPart);

        // Placeholder rows pass validation and hide the delete button until they have content.
        // contentModified undoes both steps.
        if (this.isEmptyRow)
        {
            // Enable positive validation on each widget.
            List<XMLWidget> widgets = new ArrayList<XMLWidget>();
            getWidgetsRecursive(XMLWidget.class, widgets);
            for (XMLWidget w : widgets)
            {
                w.setForcePositiveValidation(true);
            }

            if (this.deleteButtonWidget != null)
            {
                this.deleteButtonWidget.coverWidget(true);
            }
        }
    }

    public ForEachWidget getForEachWidget()
    {
        return forEachWidget;
    }

    @Override
    protected boolean checkReadonlyConditions()
    {
        AXml[] sourceXmls = forEachWidget.model.getRefPathSourceXmls();
        AXml[] rowContent = getRowContent();
        if (null == sourceXmls)
        {
            return false;
        }
        else
        {
            // A row is read-only when its content is missing or when the number of its nodes
            // differs from the number of source nodes in the for-each. A null source array means
            // the row is not read-only.
            return rowContent == null || rowContent.length != sourceXmls.length;
        }
    }

    static boolean isDeleted(AXml[] rowContent)
    {
        // A row counts as deleted if any one of its nodes is flagged deleted.
        for (AXml xml : rowContent)
        {
            if (DXml.getFlags(xml).isDeleted)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Create a for-each row. For which it uses the content of the xml 2 wring
     * "for-each" node as template.
     *
     * @param forEachWidget
     * @param model
     * @param align
     */
    public static ForEachRowWidget create(ForEachWidget forEachWidget, WidgetModel model, Align align)
    {
        Check.notNull(forEachWidget, "forEachWidget is null");
        Check.notNull(model, "model is null");
        Check.notNull(align, "align is null");

        ForEachRowWidget component = new ForEachRowWidget(forEachWidget, model, align);
        return component;
    }

    /**
     * Create a for-each row. For which it uses the contents of the
     * prototypeRow. Handle this widget with care.
     *
     * @param forEachWidget
     * @param model
     * @param align
     * @param prototypeRow
     */
    public static ForEachRowWidget create(ForEachWidget forEachWidget, WidgetModel model, Align align, Object[] prototypeRow)
    {
        Check.notNull(forEachWidget, "forEachWidget is null");
        Check.notNull(model, "model is null");
        Check.notNull(align, "align is null");

        ForEachRowWidget component = new ForEachRowWidget(forEachWidget, model, align, prototypeRow);
        return component;
    }

    @Override
    public void destroy(boolean removeFromTree)
    {
        // Only placeholder rows still hold the content listener and the tree listeners, so only
        // they need that cleanup here.
        if (this.isEmptyRow)
        {
            ForEachWidget.RowFactory<Object> handler = forEachWidget.getRowFactory();

            this.xmlEditor.removeXMLContentChangeListener(this.contentChangeListener);

            for (Object row : this.prototypeRow)
            {
                AXml xml = handler.rowToXml(row);

                CXmlEventManager.removeAllListenersFromTree(xml);
            }
        }

        this.movePrevOrNextWidgets.clear();
        this.dragHandleWidgets.clear();

        super.destroy(removeFromTree);
    }

    /** Returns node(s) of for-each row. */
    AXml[] getRowContent()
    {
        return model.getRefPathSourceXmls();
    }

    boolean isDeleted()
    {
        return isDeleted(getRowContent());
    }

    public boolean isEmptyRow()
    {
        return isEmptyRow;
    }

    public List<MovePrevOrNextWidget> getMovePrevOrNextWidgets()
    {
        return movePrevOrNextWidgets;
    }

    public List<DragHandleWidget> getDragHandleWidgets()
    {
        return dragHandleWidgets;
    }

    public DeleteButtonWidget getDeleteButtonWidget()
    {
        return deleteButtonWidget;
    }

    public void setDeleteButtonWidget(DeleteButtonWidget deleteButtonWidget)
    {
        this.deleteButtonWidget = deleteButtonWidget;
    }
}
