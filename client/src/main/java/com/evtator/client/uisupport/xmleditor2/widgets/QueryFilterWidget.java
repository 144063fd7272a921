package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.misc.Option;
import com.evtator.client.uisupport.xmleditor2.Options;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.model.corpus.impl.Feature;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;

/**
 * Filter widget, for configurable feature-based list filters.
 *
 * <p/><b>Tag syntax</b>
 * <pre>
 *   &lt;list feature-key="..." [title="..."] [hide-for-single-option="*true|false"]
 *       [hide-empty-widget="*true|false"] [partial-load-tree="true|*false"] /&gt;
 * </pre>
 *
 * <ul>
 * <li>hide-for-single-option: Hides the widget, if there is only one possible value.
 * The only exception is the option "(all)", as it leads to an inactive form item.
 * Then all items should be hidden. Default is true.
 * <li>hide-empty-widget: Hides the widget, if option list is completely empty.
 * Default is true.
 * <li>partial-load-tree: Enables selective tree expand/collapse behaviour for hierarchical values.
 * The expanded nodes are stored in the filter condition.
 * Default is false.
 * <li/>
 * </ul>
 */
public class QueryFilterWidget extends XMLWidget
{
    interface QueryFilterWidgetRenderer
    {
        /** @return the renderer component */
        public JComponent createComponent();
        /** Set new item list and selection. */
        void setItems(List<Option> items, Option selectedItem);
        /** Remove given item from list. */
        void removeItem(Option item);
        /** @return the expanded items. */
        public Collection<Option> getExpandedItems();
    }       // interface QueryFilterWidgetRenderer

    private static final Font DEFAULT_FONT = new JList<>().getFont();

    private Option MULTIVALUE_OPTION;
    private Option UNKNOWN_OPTION;

    // used to display the value "..." in the list.
    Option MORE_ITEMS_OPTION;

    private final Feature feature;
    final boolean isHierarchical;

    private Option.OptionSorter sorter;
    private QueryFilterWidgetRenderer renderer;

    /** Selected option. Useful to distinguish null and "all" option in model. */
    private Option selectedOption;

    private List<Option> listModel = new ArrayList<Option>();

    private final String title;
    private final boolean hideForEmptyOptions;
    private final boolean hideForSingleOption;

    /** Whether to load only expanded nodes (see class doc for details). */
    final boolean partialLoadTree;

    /** Do not show root items in popup dialog for hierarchical features. */
    final boolean hideRootPopup;

    //----------------------------------------------------------------------------------------------
    public QueryFilterWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart,
        WidgetModel model)
    {
        super("list", widgetXml, xmlEditor, dialogPart, model, false);

        String featureKey = widgetXml.getAttr("feature-key");
        Check.notNull(featureKey, "required attribute \"{0}\" not set in widget definition", "feature-key");

        CachedTables cTables = AbstractApplication.getInstance().getSession().getCachedTables();
        this.feature = cTables.getEntry(Feature.newPk(featureKey));
        Check.notNull(this.feature, "feature \"{0}\" not defined in the cached tables", featureKey);
        this.isHierarchical = this.feature.getValueType() == FeatureBase.FeatureValueType.HIERARCHICAL;

        // Per-instance placeholder options; they are compared by identity in selectionChanged and
        // removed from the option list once another value is chosen.
        MULTIVALUE_OPTION = new Option(xmlEditor.MULTIVALUE_TEXT, xmlEditor.MULTIVALUE_TEXT, null, false, true, false);
        MORE_ITEMS_OPTION = new Option("...", "...", null, false, false, false);

        String sortStr = widgetXml.getAttr("sort");
        if (sortStr != null)
        {
            // Only "ascending" and "descending" are accepted; any other sort value is logged and
            // leaves the options unsorted.
            if ("ascending".equals(sortStr))
                sorter = Option.getLabelSorter(true);
            else if ("descending".equals(sortStr))
                sorter = Option.getLabelSorter(false);
            else
                logger.warning("unknown sort order: " + sortStr);
        }
        this.title = widgetXml.getAttr("title");
        this.hideForSingleOption = XMLEditor.getBooleanAttr(widgetXml, "hide-for-single-option", true);
        this.hideForEmptyOptions = XMLEditor.getBooleanAttr(widgetXml, "hide-empty-widget", true);
        // Partial tree loading and hidden popup roots apply only to hierarchical features; for
        // other features they are always false.
        this.partialLoadTree = this.isHierarchical && XMLEditor.getBooleanAttr(widgetXml, "partial-load-tree", false);
        this.hideRootPopup = this.isHierarchical && XMLEditor.getBooleanAttr(widgetXml, "hide-root-popup", false);
    }

    /** @return the {@link Feature} for this widget. */
    public Feature getFeature()
    {
        return this.feature;
    }       // getFeature()

    //----------------------------------------------------------------------------------------------
    /** {@inheritDoc} */
    public Font getDefaultFont()
    {
        return DEFAULT_FONT;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Initial creation.
     */
    protected void createComponents()
    {
        if (xmlEditor.isHeadless())
            return;

        renderer = new QueryFilterWidgetTreeRenderer(this);
        JComponent rendererComponent = renderer.createComponent();

        // Put surrounding border around.
        JComponent panel = new TransparentPanel(new BorderLayout());
        panel.add(rendererComponent, BorderLayout.CENTER);
        this.component = panel;
        if (title != null)
        {
            panel.setBorder(BorderFactory.createTitledBorder(this.title));
        }

        applyColorStyles(rendererComponent, style);
        applyFontStyle(rendererComponent, style);
        applyBorderStyles(this.component, style);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Iterates through all options defined in the filter model, and fills it in the filter component.
     */
    protected void updateContentPrepare()
    {
        if (xmlEditor.isHeadless())
            return;

        Options options = model.getOptionProvider().setSorter(this.sorter).getOptions();

        // get the current selected feature value.
        Value value = model.getSourceValue();
        // Hierarchical values are stored with a trailing wildcard, e.g. "a.b.*" becomes "a.b." so
        // it matches the option value; selectionChanged appends "*" again.
        if (!value.isNull() && !value.isMultiValue() && this.isHierarchical)
        {
            // if value string ends with .*, the trailing * is removed.
            String stringVal = value.toObject().toString();
            if (stringVal.endsWith(".*"))
                value.setValue(stringVal.substring(0, stringVal.length()-1));
        }

        // A multi-value source shows a multi-value entry at the top and selects it; a non-null
        // value with no matching option gets an unknown entry showing the raw value.
        selectedOption = null;
        if (value.isMultiValue())
        {
            options.insertElementAt(MULTIVALUE_OPTION, 0);
            selectedOption = MULTIVALUE_OPTION;
        }
        else
        {
            selectedOption = options.getOptionForValue(value);
            if (selectedOption == null && value.toObject() != null)
            {
                // If selected feature is unknown in the filter, we create an option for it.
                UNKNOWN_OPTION = new Option(xmlEditor.UNKNOWN_TEXT, xmlEditor.UNKNOWN_TEXT + " (" + value + ")", null, false, false, true);
                options.insertElementAt(UNKNOWN_OPTION, 0);
                selectedOption = UNKNOWN_OPTION;
            }
        }
        listModel.clear();
        listModel.addAll(options.getOptions());
        renderer.setItems(listModel, selectedOption);

        AXml[] sourceXmls = model.getSourceXmls();
        // Expanded nodes are written back only when the widget edits exactly one source node.
        if ((sourceXmls != null) && (sourceXmls.length == 1)) {
                AXml conditionNd = sourceXmls[0].create(model.getSourceNodeKey());
                if (partialLoadTree)
                {
                    Collection<Option> expandedOptions = renderer.getExpandedItems();
                    setExpandedNodes(conditionNd, expandedOptions);
                    conditionNd.setAttr("partial-load-tree", this.partialLoadTree);
                }
        }

    }

    //----------------------------------------------------------------------------------------------
    /**
     * Update current filter node.
     */
    void updateExpandedNodes()
    {
        AXml[] sourceXmls = model.getSourceXmls();
        if ((sourceXmls != null) && (sourceXmls.length == 1))
        {
            AXml conditionNd = sourceXmls[0].create(model.getSourceNodeKey());
            if (partialLoadTree)
            {
                Collection<Option> expandedOptions = renderer.getExpandedItems();
                setExpandedNodes(conditionNd, expandedOptions);
                conditionNd.setAttr("partial-load-tree", this.partialLoadTree);
            }

        }
    }

    //----------------------------------------------------------------------------------------------
    protected boolean checkHideConditions()
    {
        // Hiding for a single option applies only while nothing or "(all)" is selected, so a
        // chosen value keeps the widget visible.
        if (this.hideForSingleOption && (this.selectedOption == null || this.selectedOption.isAll()))
        {
            if (this.listModel.size() <= 1)
            {
                // Only one item and that is it!
                return true;
            }
            boolean haveAllEntry = false;
            boolean isSameCount = true;
            // The first option's count is the reference; one differing count stops the scan, so
            // haveAllEntry only reflects options seen up to that point.
            long count = this.listModel.get(0).getCount();
            for (Option option : this.listModel)
            {
                if (option.isAll())
                    haveAllEntry = true;
                if (count != option.getCount())
                {
                    isSameCount = false;
                    break;
                }
            }

            // "(all)" plus equal, non-negative counts means no option narrows the result; with
            // partial tree loading the widget hides only when that count is 1.
            if (haveAllEntry && isSameCount && count >= 0)
            {
                if (this.isHierarchical && partialLoadTree)
                {
                    return count == 1;
                }
                return true;
            }
        }
        // An empty option list hides the widget only when hide-empty-widget is set; otherwise the
        // superclass decides.
        return this.hideForEmptyOptions && this.listModel.isEmpty() ? true : super.checkHideConditions();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Refresh widget UI.
     */
    void refresh()
    {
        selectionChanged(selectedOption);
    }

    /**
     * Called when the selection changes. Updates the widget model; multi-value, unknown and
     * "..." options are not written into the model.
     * @param selection the selected option
     */
    void selectionChanged(Option selection)
    {
        if (xmlEditor.isHeadless())
            return;

        final Collection<Option> expandedOptions = renderer.getExpandedItems();
        final WidgetModel.SlotContext slotContext = model.setSlotContext();
        try
        {
            // Null selection is mapped to Option.NULL so selectedOption can tell "nothing" from
            // "(all)".
            if (selection == null)
                selection = Option.NULL;

            selectedOption = selection;
            // return if it is one of the following options.
            if (selection.isMultiValue() || selection.isUnknown() || selection == MORE_ITEMS_OPTION)
                return;

            Object value = selection.value;
            if (value != null && this.isHierarchical)
                value = value.toString() + "*";
            final Object v = value;
            model.setSourceValues(new WidgetModel.SourceHandler()
            {
                public void handle(String sourceKey, AXml[] sourceXmls)
                {
                    for (AXml sourceXml : sourceXmls)
                    {
                        sourceXml.put(sourceKey, v);
                        if (partialLoadTree)
                        {
                            AXml conditionNd = sourceXml.create(CXmlUtil.stripAttributeFromKey(sourceKey));
                            setExpandedNodes(conditionNd, expandedOptions);
                        }
                    }
                }
            });

            // remove value "(multivalue)" after changing to another feature value.
            if (!selection.isMultiValue() && model.getOptionProvider().getOptions().removeElement(MULTIVALUE_OPTION))
                renderer.removeItem(MULTIVALUE_OPTION);

            // remove option "(unknown)".
            if (!selection.isUnknown() && UNKNOWN_OPTION != null)
            {
                if (model.getOptionProvider().getOptions().removeElement(UNKNOWN_OPTION))
                    renderer.removeItem(UNKNOWN_OPTION);
            }
        }
        finally
        {
            model.restoreSlotContext(slotContext);
        }
    }

    /**
     * Set expanded attribute String for the current selected node.
     */
    private void setExpandedNodes(AXml conditionNd, Collection<Option> expandedOptions)
    {
        // No expanded nodes clears the attribute; otherwise values are joined with '|', e.g.
        // "a|a.b". Option values must be Strings here.
        if (expandedOptions.isEmpty())
            conditionNd.setAttr("expanded-nodes", null);
        else
        {
            StringBuilder buf = new StringBuilder();
            for (Option option : expandedOptions)
            {
                if (buf.length() > 0) buf.append('|');
                buf.append((String)option.getValue());
            }
            conditionNd.setAttr("expanded-nodes", buf.toString());
        }

    }

}       // class QueryFilterWidget
