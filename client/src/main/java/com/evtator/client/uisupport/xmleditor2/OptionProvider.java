package com.evtator.client.uisupport.xmleditor2;

import com.evtator.client.support.misc.Option;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XMLSorter;
import com.evtator.support.xml.xpath.XPathType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Provides the options or tree options (via getOptionTree()) of a widget, created from the widget's
 * "options" or "treeoptions" element. Sorting and other properties are set via setter functions,
 * which refresh the options if necessary.
 */
public class OptionProvider
{
    private final WidgetModel model;
    /** Sorter applied to the options; created from the "sort" elements if not set via setter. */
    private Option.OptionSorter sorter;
    /** If true and the source value is not null, options are taken from the "lookup-expression" attribute. */
    private boolean useLookupExpression;
    /** May be an instance of Options or OptionTree. */
    private Object options;
    private boolean isDestroyed;
    private OptionProvider nestedProvider;


    OptionProvider(WidgetModel model) {
        this.model = model;
    }

    /** Does cleanup. Usage of this after destroyed is illegal and will return empty options.
     */
    void destroy() {
        // Only the current source is destroyed; after this, the getters return new empty instances
        // and never rebuild the options.
        if (options instanceof Options)
            ((Options) options).destroy();
        else if (options instanceof OptionTree)
            ((OptionTree) options).destroy();
        options = null;
        sorter = null;
        isDestroyed = true;
    }

    /** Returns the simple options. */
    public Options getOptions() {
        if (isDestroyed)
            return new Options(model.getWidget());
        if (options == null)
            initOptionSource(false);
        // The cast assumes the last build was not a tree; calling getOptions and getOptionTree on
        // the same provider without a refresh in between throws ClassCastException.
        return (Options) options;
    }

    /** Returns the hierarchical tree options. */
    public OptionTree getOptionTree() {
        if (isDestroyed)
            return new OptionTree();
        if (options == null)
            initOptionSource(true);
        return (OptionTree) options;
    }

    /** Set sorter. If this differs from previous sorter, options are refreshed.
     */
    public OptionProvider setSorter(Option.OptionSorter sorter) {
        // Sorters are compared by identity, so passing the same instance again does not start a
        // rebuild.
        if (sorter != this.sorter) {
            this.sorter = sorter;
            refresh();
        }
        return this;
    }

    /** Set this if options are dependent upon source value. */
    public OptionProvider setUseLookupExpression(boolean use) {
        if (use != useLookupExpression) {
            useLookupExpression = use;
            refresh();
        }
        return this;
    }

    boolean isLookupValueIfEmpty() {
        return useLookupExpression;
    }

    /** Refreshes all options and tree options. */
    void refresh() {
        // The options are rebuilt lazily. A sorter that was already set is kept, including one
        // created from the "sort" elements.
        options = null; // options are recreated on next access
    }

    /** Sets all options. */
    private void initOptionSource(boolean isTree) {
        // A widget with no usable options configuration still gets an empty, non-null source, so
        // callers never see null.
        if (!initOptionSourceInternal(isTree)) {
            // Create empty source in all other cases.
            if (isTree)
                this.options = new OptionTree();
            else
                this.options = new Options(model.getWidget());
        }
    }

    private void initNestedOptionProvider(AXml optionsXml, String nestedProviderRefAttr) {
        if (optionsXml != null) {
            final Object oProviderRef = optionsXml.getAttrObject(nestedProviderRefAttr);
            // Only an evaluated expression that yields an OptionProvider is used; any other value
            // leaves the nested provider unchanged.
            if (oProviderRef instanceof XMLEditorExprEvaluator.ExprWrapper) {
                final Object oProvider = ((XMLEditorExprEvaluator.ExprWrapper) oProviderRef).eval();
                if (oProvider instanceof OptionProvider)
                    nestedProvider = (OptionProvider) oProvider;
            }
        }
    }

    /**
     * Creates all options according to the "options" or "treeoptions" element of the widget.
     * Returns false if no options could be created.
     */
    private boolean initOptionSourceInternal(boolean isTree) {
        XMLWidget widget = model.getWidget();
        Logger logger = XMLWidget.logger;
        XMLEditor editor = model.getXMLEditor();
        AXml widgetXml = widget.getWidgetXml();
        AXml optionsXml = null;
        if (isTree) {
            optionsXml = widgetXml.find("xe:treeoptions");
        } else {
            optionsXml = widgetXml.find("xe:options");
        }
        if (optionsXml == null) {
            if (isTree)
                logger.warning("\"treeoptions\" element missing for widget: "+widgetXml.cloneMutableFlat());
            else
                logger.warning("\"options\" element missing for widget: "+widgetXml.cloneMutableFlat());
            return false;
        }
        initNestedOptionProvider(optionsXml, "provider-ref");
        final WidgetModel.SourceKeyAndSlot sourceKeyAndSlot = WidgetModel.getSourceKeyAndSlot(optionsXml, "source", null, null, null);
        final String sourceKey = sourceKeyAndSlot != null ? sourceKeyAndSlot.key : null;
        AXml generatorXml = optionsXml.find("xe:generator");
        // A missing source and generator is allowed only if options are given inline as option or
        // treeoption elements.
        if (sourceKey == null && generatorXml == null) {
            if (isTree && optionsXml.find("xe:treeoption") == null) {
                logger.warning("neither options \"source\" attribute nor any \"treeoption\" or \"generator\" element specified for widget: "+widgetXml.cloneMutableFlat());
                return false;
            }
            if (!isTree && optionsXml.find("xe:option") == null) {
                logger.warning("neither options \"source\" attribute nor any \"option\" or \"generator\" element specified for widget: "+widgetXml.cloneMutableFlat());
                return false;
            }
        }
        Object optionLabelExpression = optionsXml.getAttrObject("option-label-expression");
        String labelKey = optionsXml.getAttr("label-key", "@label");
        String optionValueKey = optionsXml.getAttr("value-key", "@value");
        boolean optionNullEntry = optionsXml.getAttrBoolean("null-entry", false);
        boolean filterDuplicates = optionsXml.getAttrBoolean("filter-duplicates", false);
        // Filters for generated or source options.
        final FilterSet optionFilters = WidgetModel.getFilterSet(editor, optionsXml, "xe:filters", "xe:filter", false);
        FunctionalJava.F<AXml, Boolean> optionFilter = optionFilters != null ? optionFilters.asFilterFunction() : null;
        Iterable<AXml> oForests = null;
        // Take the options from the lookup-expression if enabled and a source value is present,
        // otherwise from the generator or source.
        Object lookupExpression = optionsXml.getAttrObject("lookup-expression");
        // The lookup is used only when a source value is present; if the expression is not a
        // wrapper, oForests stays null.
        if (useLookupExpression && lookupExpression != null && !model.getSourceValue().isNull()) {
            if (lookupExpression instanceof XMLEditorExprEvaluator.ExprWrapper) {
                Object oLookupResult = ((XMLEditorExprEvaluator.ExprWrapper) lookupExpression).eval();
                oForests = XPathType.toAXmls(oLookupResult);
            }
        } else {
            oForests = getOptions(generatorXml, sourceKey, sourceKeyAndSlot, optionFilter);
            // A null result stops the build, and the caller falls back to empty options.
            if (oForests == null)
                return false;
        }
        // Set option sorter if not set by setter method.
        if (this.sorter == null) {
            // The sorter is created only once; later rebuilds reuse it until setSorter replaces
            // it.
            this.sorter = createSorter(optionsXml, editor.getLocale());
        }
        if (isTree) {
            boolean addJoker = XMLEditor.getBooleanAttr(optionsXml, "add-joker", false);
            if (nestedProvider != null) {
                // With a nested provider, the tree is built from the rows of that provider's flat
                // options and not from the option forests.
                List<AXml> nestedRows = new ArrayList<AXml>();
                for (Option option : nestedProvider.getOptions().getOptions()) {
                    if (option.getXml() != null && (optionFilter == null || optionFilter.f(option.getXml())))
                        nestedRows.add(option.getXml());
                }
                options = new OptionTree(nestedRows, optionValueKey, labelKey, optionLabelExpression, optionNullEntry, sorter, addJoker, filterDuplicates, editor);
            } else {
                options = new OptionTree(oForests, optionValueKey, labelKey, optionLabelExpression, optionNullEntry, sorter, addJoker, filterDuplicates, editor);
            }
        } else {
            String nullLabel = optionsXml.getAttr("null-label", "");
            final Options newOptions;
            if (nestedProvider != null) { // if provider-ref is set use this provider.
                newOptions = new Options(nestedProvider.getOptions()).filter(optionFilter);
            } else {
                newOptions = new Options(widget, oForests, optionValueKey, labelKey, optionLabelExpression, optionNullEntry, nullLabel, filterDuplicates);
            }
            newOptions.setSorter(this.sorter);
            newOptions.setLazyLoading(optionsXml.getAttrBoolean("lazy-loading", newOptions.isLazyLoading()));
            // Add all explicit option elements, sorted by the same sorter but not filtered by the option filters.
            List<Option> opts = new ArrayList<Option>();
            for (AXml optionXml : optionsXml.findAll("xe:option")) {
                // Inline options always use the "@value" and "@label" keys, not the configured
                // value-key and label-key.
                Option option = newOptions.createOption(optionXml, "@value", "@label");
                opts.add(option);
            }
            // Inline options are sorted among themselves and added after the generated ones; the
            // option filters are not applied to them.
            if (sorter != null)
                sorter.sortOptions(opts);
            for (Iterator<Option> iterOpt = opts.iterator(); iterOpt.hasNext();) {
                Option option = iterOpt.next();
                newOptions.addElement(option);
            }
            options = newOptions;
        }
        return true;
    }

    /**
     * Returns an iterable of AXml's which describe options. They come either from the generator
     * element or from the source attribute.
     */
    private Iterable<AXml> getOptions(AXml generatorXml, String sourceKey, WidgetModel.SourceKeyAndSlot sourceKeyAndSlot, FunctionalJava.F<AXml, Boolean> optionFilter) {
        if (generatorXml != null) {
            return model.getXMLEditor().applyGenerator(generatorXml, optionFilter);
        } else if (sourceKey != null) {
            assert sourceKeyAndSlot != null;
            // Evaluate the "source" XPath against the slot, if it holds exactly one document.
            AXml[] oForests = model.getXMLEditor().getSlot(sourceKeyAndSlot.slot);
            // The source is read only when the slot holds exactly one document; no slot, or
            // several documents, gives no options.
            if (oForests != null && oForests.length == 1) {
                final Iterable<AXml> opts = oForests[0].findAll(sourceKey);
                return optionFilter == null ? opts : IterableFj.filter(opts, optionFilter);
            }
        }
        // An empty set is returned here, not null, so a missing source gives empty options instead
        // of a failure.
        return Collections.emptySet();
    }

    /**
     * Creates an option sorter which works on AXml options and sorts according to
     * the "sort" elements in the XMLEditor options element, or null if there are none.
     */
    private static Option.OptionSorter createSorter(AXml optionsXml, Locale locale) {
        final int nSortColumns = optionsXml.count("xe:sort");
        if (nSortColumns > 0) {
            final XMLSorter sorter = new XMLSorter(nSortColumns, locale);
            // Sort columns are added in document order, so the first "sort" element is the primary
            // key.
            for (AXml sort = optionsXml.find("xe:sort"); sort != null; sort = sort.findNext()) {
                String sortingKey = sort.getEx("@key");
                boolean ascending = sort.getBoolean("@ascending", true);
                Class<?> cls = XMLSorter.getDataTypeClass(sort.get("@data-type", "string"));
                sorter.addSortColumn(sortingKey, cls, ascending);
            }
            return new Option.OptionSorter() {
                @Override
                public void sortOptions(List<? extends Option> options) {
                    sorter.sortXmlObjects(options);
                }
            };
        }
        return null;
    }
}
