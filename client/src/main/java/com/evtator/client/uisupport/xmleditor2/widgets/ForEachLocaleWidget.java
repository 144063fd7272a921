/*
 * Builds one group of child widgets for each supported database locale, using this widget's own
 * child XML as a template. createComponents picks the row alignment and, unless the editor is
 * headless, builds a transparent panel laid out by a weighted box layout. createChildWidgets puts
 * the server default locale first and clones the template children once per locale into an
 * xe:group aligned by rowAlign. It fills in the locale tokens in the clones' attributes and hands
 * the synthetic tree to the editor. rowAlign is read by createChildWidgets, so it must be set by
 * then.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.uisupport.xmleditor2.Align;
import com.evtator.client.uisupport.xmleditor2.WeightedBoxLayout;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class ForEachLocaleWidget extends AbstractContainerWidget
{
    private Align rowAlign;

    /**
     * Constructor.
     * @param widgetXml the xml element of the foreach-locale widget
     * @param xmlEditor the dialog/xml-editor
     * @param model the WidgetModel to render this tree
     */
    public ForEachLocaleWidget(
        AXml widgetXml,
        XMLEditor xmlEditor,
        XMLDialogPart dialogPart,
        WidgetModel model)
    {
        super("foreach-locale", widgetXml, xmlEditor, dialogPart, model);
        // With no align attribute the container stacks the per-locale groups downwards.
        align = Align.parse(widgetXml.getAttr("align", "down"));
    }

    @Override
    protected void createComponents()
    {
        if (widgetXml.getAttr("row-align") != null)
        {
            rowAlign = Align.parse(widgetXml.getAttr("row-align"));
        }
        else
        {
            // Without row-align, rows run across the container's direction: container DOWN gives
            // rows laid out RIGHT, and any other container align gives rows laid out DOWN.
            rowAlign = align == Align.DOWN ? Align.RIGHT : Align.DOWN;
        }
        // Headless editors build no Swing component, so the layout, background and border steps
        // are skipped; the child widgets still need rowAlign, set above.
        if (xmlEditor.isHeadless())
        {
            return;
        }
        component = new TransparentPanel();

        // The layout stacks the groups along align, using the configured gap.
        WeightedBoxLayout layout = new WeightedBoxLayout(getDebugName(), component, align, gap.intValue());
        component.setLayout(layout);

        if (style.backgroundColor != null)
        {
            component.setBackground(style.backgroundColor);
        }

        applyBorderStyles(component);
    }

    @Override
    protected void createChildWidgets(XMLDialogPart dialogPart)
    {
        Locale defaultLocale = xmlEditor.getServerDefaultLocale();
        LinkedList<Locale> locales = new LinkedList<Locale>(xmlEditor.getSupportedDBLocales());
        // The default locale is moved to the front only if it is supported; for example [de, en,
        // fr] with default en becomes [en, de, fr]. Otherwise the editor's order is kept.
        if (defaultLocale != null && locales.contains(defaultLocale))
        {
            locales.remove(defaultLocale);
            locales.add(0, defaultLocale);
        }

        // The "children" element only collects the generated groups for the editor.
        AXml childDef = AXml.createElement("children");
        for (Iterator<Locale> iter = locales.iterator(); iter.hasNext(); )
        {
            Locale locale = iter.next();
            AXml groupDef = AXml.createElement("xe:group");
            // Each locale's group lays out its widgets along rowAlign.
            groupDef.setAttr("align", rowAlign.toString().toLowerCase());

            for (AXml widgetNd = widgetXml.getFirstChildElement(); widgetNd != null; widgetNd = widgetNd.getNextSiblingElement())
            {
                // A deep clone keeps the template in widgetXml unchanged and gives each locale its
                // own copy to rewrite.
                AXml localizedWidgetDef = widgetNd.cloneMutableDeep();

                replaceTokensRecursive(localizedWidgetDef, locale, defaultLocale);

                groupDef.appendChild(localizedWidgetDef);
            }

            childDef.appendChild(groupDef);
        }

        xmlEditor.createChildWidgets(this, childDef, dialogPart);
    }

    /**
     * Replace template tokens in widget xml.
     * @param widgetXml
     * @param locale
     * @param defaultLocale
     */
    private void replaceTokensRecursive(AXml widgetXml, Locale locale, Locale defaultLocale)
    {
        for (Node attr : widgetXml.getAttributes())
        {
            String name = attr.getNodeName();
            Object value = attr.getNodeValueObject();

            // Only string-valued attributes are rewritten; other values are left as they are.
            if (name != null && value != null && value instanceof String)
            {
                String stringValue = (String)value;
                // Only the first matching rule applies to an attribute, so a value holding both
                // tokens gets only %{locale} replaced.
                if (stringValue.contains("%{locale}"))
                {
                    attr.setNodeValue(stringValue.replace("%{locale}", locale.toString()));
                }
                else if (stringValue.contains("%{locale_not_default}"))
                {
                    // With default en, "name%{locale_not_default}" becomes "name_de" for de and
                    // "name" for en. With a null default locale, every locale gets the suffix.
                    attr.setNodeValue(stringValue.replace("%{locale_not_default}",
                        locale.equals(defaultLocale) ? "" : "_" + locale.toString()));
                }
                else if ("source".equals(name))
                {
                    // make sure the values in sources of children etc. change language
                    if (!locale.equals(defaultLocale))
                    {
                        attr.setNodeValue(stringValue + "_" + locale);
                    }
                }
            }
        }

        // recursive
        for (AXml childNd = widgetXml.getFirstChildElement(); childNd != null; childNd = childNd.getNextSiblingElement())
        {
            // The walk goes depth-first into every child element, so tokens nested at any depth
            // are replaced.
            replaceTokensRecursive(childNd, locale, defaultLocale);
        }
    }
}
