package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.ToolBar;
import com.evtator.client.uisupport.application.ToolBarOwner;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.Icon;

/**
 * This class is responsible to create and update the toolbar. It offers a method to create
 * the toolbar on startup and reloads the toolbar actions definitions if needed.<br>
 * It also supports resetting the toolbar if needed.
 * <p>
 * The resource of this manager is the toolbar def xml. From that and the preference xml an actual toolbar
 * and the toolbar model is created.
 */
public class ToolbarManager
{
    /**
     * Shared singletons: createToolbarElement returns these same instances for separator, strut
     * and filler items, so an element can be matched by identity and its key resolves to one
     * object in toolbarElementMap.
     */
    private static final SeparatorToolbarElement SEPARATOR_TOOLBAR_ELEMENT = new SeparatorToolbarElement();
    private static final FillerToolbarElement    FILLER_TOOLBAR_ELEMENT    = new FillerToolbarElement();
    private static final StrutToolbarElement     STRUT_TOOLBAR_ELEMENT     = new StrutToolbarElement();

    /**
     * Preferences under this older node name are deleted by the constructor and never read, so
     * such settings are dropped rather than migrated.
     */
    private static final String PREF_ELEMENT_NAME_TOOLBAR_OLD = "toolbar";
    private static final String PREF_ELEMENT_NAME_TOOLBAR = "toolbar2";
    private static final String PREF_ELEMENT_NAME_ITEM = "item";

    public static final String WIN_ELEMENT_NAME_TOOLBAR = "toolbar"; //$NON-NLS-1$

    private static Logger logger = Logger.getLogger(ToolbarManager.class.getName());

    /** The owner of the toolbar manager. */
    private ToolBarOwner owner;

    /** The @def toolbar xml, if non null - must be the toobar node ("&lt;toolbar @key="main" .../&gt;"). */
    private final AXml toolbarDefXml;

    /** The <code>UIActionController</code> used by this toolbar manager. */
    private final UIActionController uiActionController;

    /**
     * The preference element. It contains the 'toolbar2' node with 'item's like "&lt;item key="show-in-browser"/&gt;".
     */
    private final AXml preferenceElement;

    /** All stock toolbar elements from the toolbar def xml. */
    private ToolbarElement[] stockToolbarElements;

    /** The map of keys -&gt; toolbar items. */
    private Map<Object, ToolbarElement> toolbarElementMap = new HashMap<>();

    /** The default tool bar elements (taken from the toolbar def xml). */
    private ToolbarElement[] defaultToolbarElements;

    /**
     * Creates the delegate.
     *
     * @param owner owner of the toolbar, may be null.
     * @param toolbarDefXml the toolbar def xml, may be null - must be the toobar node ("&lt;toolbar @key="main" .../&gt;").
     * @param uiActionController the shared <code>UIActionController</code>, may be null.
     * @param preferenceElement the initial preference element, may be null.
     */
    public ToolbarManager(ToolBarOwner owner, AXml toolbarDefXml, UIActionController uiActionController, AXml preferenceElement)
    {
        this.owner = owner;
        this.toolbarDefXml = toolbarDefXml;
        this.uiActionController = uiActionController;
        this.preferenceElement = preferenceElement;

        //
        // create toolbar elements and initialize list of declared keys
        //
        findToolbarElements();

        // The outdated node is removed from the preference element passed in, so the caller's
        // preference XML changes as soon as a manager is constructed.
        if (preferenceElement != null)
        {
            // remove outdated form of toolbar preferences
            AXml oldToolbarXml = preferenceElement.find(PREF_ELEMENT_NAME_TOOLBAR_OLD);
            if (oldToolbarXml != null)
            {
                oldToolbarXml.remove();
            }
        }
    }

    /**
     * Disposes this delegate.
     */
    public void dispose()
    {
        // Once dispose has run, updateToolbar and resetToolbarToDefault return at once because
        // owner is null; createToolBar is not guarded and would fail on the cleared key map.
        owner = null;
        if (stockToolbarElements != null)
        {
            Arrays.fill(stockToolbarElements, null);
            stockToolbarElements = null;
        }
        if (toolbarElementMap != null)
        {
            toolbarElementMap.clear();
            toolbarElementMap = null;
        }
        if (defaultToolbarElements != null)
        {
            Arrays.fill(defaultToolbarElements, null);
            defaultToolbarElements = null;
        }
    }

    public ToolbarElement[] getToolbarElements()
    {
        return getStockToolbarElements();
    }

    /**
     * Returns the stock toolbar elements (all items corresponding to the stock actions).
     *
     * @return the stock toolbar elements
     */
    public ToolbarElement[] getStockToolbarElements()
    {
        return stockToolbarElements;
    }

    /**
     * Returns a new instance of the toolbar, based on the current toolbar definitions and the
     * current user toolbar preferences (in the preference element).
     *
     * @return the toolbar instance.
     */
    public ToolBar createToolBar()
    {
        // Element definitions are collected again on every call, so each new toolbar reflects the
        // current definition XML and admin mode rather than a snapshot taken at construction.
        findToolbarElements(); // create all toolbar elements

        // create model
        ToolbarModel toolbarModel = new ToolbarModel();

        // update toolbar from preference element
        updateToolbar(toolbarModel);
        ToolBar toolBar = new ToolBar(this, toolbarModel);

        // apply toolbar show-flags
        if (preferenceElement != null)
        {
            AXml toolbarElement = preferenceElement.find(PREF_ELEMENT_NAME_TOOLBAR);
            if (toolbarElement != null)
            {
                boolean showIcon = toolbarElement.getAttrBoolean("show-icon", true);
                boolean showText = toolbarElement.getAttrBoolean("show-text", false);
                // Text alone is never shown: a preference of show-text true with show-icon false
                // is turned into icons plus text.
                if (!showIcon && showText)
                {
                    // show at least icons
                    showIcon = true;
                }
                toolBar.setShow(showIcon, showText);
            }
        }
        return toolBar;
    }

    /**
     * Resets the toolbar to the default.
     */
    public void resetToolbarToDefault()
    {
        if (owner == null)
        {
            return;
        }
        ToolBar toolbar = owner.getToolbar();
        if (toolbar == null)
        {
            return;
        }

        // Only the saved toolbar node is removed; updateToolbar then finds no preference and falls
        // back to the default element list.
        if (preferenceElement != null)
        {
            // remove toolbar from preferences
            AXml xml = preferenceElement.find(PREF_ELEMENT_NAME_TOOLBAR);
            if (xml != null)
            {
                xml.remove();
            }
        }
        updateToolbar(); // update toolbar with default values
    }

    /**
     * Updates the toolbar, based on the preference element.
     */
    public void updateToolbar()
    {
        if (owner == null)
        {
            return;
        }
        ToolBar toolbar = owner.getToolbar();
        if (toolbar == null)
        {
            return;
        }

        ToolbarModel model = toolbar.getModel();
        updateToolbar(model);
    }

    /**
     * Updates the toolbar model, based on the preference element.
     *
     * @param toolbarModel the model to fill.
     */
    private void updateToolbar(ToolbarModel toolbarModel)
    {
        // Null only after dispose, because findToolbarElements always assigns an array, even an
        // empty one when there is no definition XML.
        if (defaultToolbarElements == null)
        {
            return;
        }

        AXml prefToolbarElement = null;
        boolean isEditable = isToolbarEditable();

        // initialy assume that we have the default toolbar
        toolbarModel.setIsDefault(true);

        // When the toolbar is not editable, stored preferences are ignored and the default layout
        // is always shown.
        if (isEditable && preferenceElement != null)
        {
            // get the preference
            AXml toolbarElement = preferenceElement.find(PREF_ELEMENT_NAME_TOOLBAR);
            if (toolbarElement != null)
            {
                // we have some preferences
                if (!toolbarElement.getAttrBoolean("isDefault", false))
                {
                    // we have use this preference element as the base
                    prefToolbarElement = toolbarElement;
                    toolbarModel.setIsDefault(false);
                }
            }
        }

        toolbarModel.setEditable(isEditable);

        // Events are muted while the model is rebuilt, so listeners see one whole-model change
        // instead of one removal plus one insert per item.
        toolbarModel.setIsFireUpdateDisabled(true);
        try
        {
            // clear the model
            toolbarModel.clear();
            if (prefToolbarElement != null)
            {
                // ok we have some preferences, add all corresponding items
                AXml nextItemRefXml = prefToolbarElement.find(PREF_ELEMENT_NAME_ITEM);
                while (nextItemRefXml != null)
                {
                    AXml itemRefXml = nextItemRefXml;
                    // The next sibling is fetched before the current item is used, so the walk
                    // keeps going even if the current node is changed.
                    nextItemRefXml = nextItemRefXml.findNext();

                    // Keys that no longer match a stock element, such as an action that was
                    // removed or is now admin-only, are skipped without notice.
                    ToolbarElement toolbarElement = toolbarElementMap.get(itemRefXml.getAttr("key")); //$NON-NLS-1$
                    if (toolbarElement != null)
                    {
                        toolbarModel.add(toolbarElement);
                    }
                }
            }
            else
            {
                // ok, we don't have preferences so use the default definition
                for (int i = 0; i < defaultToolbarElements.length; i++)
                {
                    // add all default items to the toolbar
                    ToolbarElement toolbarElement = defaultToolbarElements[i];
                    // This check is always true here: isDefault is set to false only when a
                    // preference element is used, and that takes the other branch.
                    if (toolbarModel.isDefault())
                    {
                        // This attribute is the lower-case nondefault; collectToolbarActions2
                        // reads nonDefault, so the two attribute spellings filter at different
                        // stages.
                        if (toolbarElement.getItemXml().getAttrBoolean("nondefault", false))
                        {
                            // don't add if non 'default'
                            continue;
                        }
                    }
                    toolbarModel.add(toolbarElement);
                }
            }
        }
        finally
        {
            toolbarModel.setIsFireUpdateDisabled(false);
            toolbarModel.fireElementsChanged();
        }
    }

    /**
     * Returns true if the toolbar is editable.
     *
     * @return true if the toolbar is editable.
     */
    private boolean isToolbarEditable()
    {
        if (toolbarDefXml == null)
        {
            return false;
        }
        return toolbarDefXml.getAttrBoolean("editable", true);
    }

    /**
     * Appends toolbar actions to the <code>stockElementList</code> and auto added elements to the <code>defaultElementList</code> as avaliable from the toolbar definition xml.
     *
     * @param xml the toolbar definition xml, an @include is resolved from the application definition.
     * @param stockElementList the list to add to.
     * @param defaultElementList the list to add to.
     * @param adminModeOnly the inherited admin-mode-only flag.
     */
    private void collectToolbarActions(AXml xml, List<ToolbarElement> stockElementList, List<ToolbarElement> defaultElementList, boolean adminModeOnly)
    {
        // The admin-mode-only flag is inherited: a node keeps its parent's value unless it sets
        // the attribute itself.
        adminModeOnly = xml.getBoolean("@admin-mode-only", adminModeOnly); //$NON-NLS-1$
        String includeKey = xml.get("@include", null); //$NON-NLS-1$
        if (includeKey != null)
        {
            // this is an include, get the included definition from the app definition
            AXml appDef = AbstractUIApplication.getUIInstance().getAppDefXml();
            String menuType = xml.getNodeName();
            // An include is replaced by the application-definition node with the same element name
            // and a matching key, for example a toolbar include key="x" resolves to
            // toolbar@key="x".
            xml = appDef.find(menuType + "@key", includeKey); //$NON-NLS-1$
            if (xml == null)
            {
                logger.warning("Couldn't find include for type: " + menuType + " and key: " + includeKey); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return;
            }
            // Included nodes are resolved recursively, so include chains are followed; an include
            // that refers to itself would recurse without end.
            collectToolbarActions(xml, stockElementList, defaultElementList, adminModeOnly);
            return;
        }

        if ("toolbar".equals(xml.getNodeName())) //$NON-NLS-1$
        {
            collectToolbarActions2(xml, stockElementList, defaultElementList, adminModeOnly);
        }
    }

    private void collectToolbarActions2(AXml toolbarXml, List<ToolbarElement> stockElementList,
            List<ToolbarElement> defaultElementList, boolean adminModeOnly)
    {
        AXml nextMenuItemXml = toolbarXml.find("menuitem");
        while (nextMenuItemXml != null)
        {
            AXml menuItemXml = nextMenuItemXml;
            nextMenuItemXml = nextMenuItemXml.findNext("menuitem");

            // Items with no action are layout elements such as separators, groups and menus. They
            // go only into the default list and so can never be re-added from a saved key, while
            // every button group counts as a stock item.
            if (menuItemXml.get("@action") == null && !"buttongroup".equals(menuItemXml.get("@type")))
            {
                // If there is no action, we only add this item to the default elements for the toolbar,
                // not to the stock elements.
                ToolbarElement toolbarElement = createToolbarElement(menuItemXml);
                if (toolbarElement != null)
                {
                    defaultElementList.add(toolbarElement);
                }
                else
                {
                    logger.warning("Could not create menu item for : " + menuItemXml.toStringPretty());
                }
            }
            else
            {
                ToolbarElement toolbarElement = createToolbarElement(menuItemXml);
                if (toolbarElement == null)
                {
                    continue;
                }
                stockElementList.add(toolbarElement);
                // Add the item to the default elements, unless it is marked with nonDefault="true".
                if (!menuItemXml.getAttrBoolean("nonDefault", false)) //$NON-NLS-1$
                {
                    defaultElementList.add(toolbarElement);
                }
            }
        }
    }

    /**
     * Collects the toolbar elements and stores them in <code>this.stockToolbarElements</code>,
     * <code>this.toolbarElementMap</code> and <code>this.defaultToolbarElements</code>.
     */
    private void findToolbarElements()
    {
        List<ToolbarElement> stockElementList = new ArrayList<>();
        // Strut, filler and separator are always offered as stock elements, even with no
        // definition XML, so a user layout can insert them any number of times.
        stockElementList.add(STRUT_TOOLBAR_ELEMENT);
        stockElementList.add(FILLER_TOOLBAR_ELEMENT);
        stockElementList.add(SEPARATOR_TOOLBAR_ELEMENT);

        List<ToolbarElement> defaultElementList = new ArrayList<>();
        if (toolbarDefXml != null)
        {
            collectToolbarActions(toolbarDefXml, stockElementList, defaultElementList, false);
        }

        stockToolbarElements = stockElementList.toArray(new ToolbarElement[stockElementList.size()]);

        // fill key map
        toolbarElementMap.clear();
        for (int i = 0; i < stockToolbarElements.length; i++)
        {
            // If two elements share a key, the later one replaces the earlier in the map, so saved
            // preferences resolve to the last definition.
            toolbarElementMap.put(stockToolbarElements[i].getKey(), stockToolbarElements[i]);
        }

        defaultToolbarElements = defaultElementList.toArray(new ToolbarElement[defaultElementList.size()]);
    }

    /**
     * Create an element for the given menuitem.
     *
     * @param itemXml item xml, must not be null.
     */
    private ToolbarElement createToolbarElement(AXml itemXml)
    {
        String type = itemXml.get("@type", "button"); //$NON-NLS-1$ //$NON-NLS-2$
        if ("button".equals(type)) //$NON-NLS-1$
        {
            UIAction action = getUIAction(itemXml);
            if (action == null)
            {
                logger.warning("Can't get action for menuitem: " + itemXml);
                return null;
            }
            // An admin-only action outside admin mode falls through to the final null return and
            // is also logged as an unknown type.
            if (!action.isForAdminModeOnly() || AppEnvironment.isAdminMode())
            {
                return new UIActionToolbarElement(action, itemXml);
            }
        }
        else if ("group".equals(type)) //$NON-NLS-1$
        {
            // group (simple group without button-selection, we simply insert the items, like a separator)
            AXml subItemXml = itemXml.find("menuitem");
            List<ToolbarElement> subElementList = new ArrayList<>();
            while (subItemXml != null)
            {
                // A sub-item that cannot be created adds null to the group array, because unlike
                // the other cases null results are not filtered out here.
                subElementList.add(createToolbarElement(subItemXml));
                subItemXml = subItemXml.findNext("menuitem");
            }
            ToolbarElement[] subElements = new ToolbarElement[subElementList.size()];
            subElements = subElementList.toArray(subElements);
            return new GroupToolbarElement(subElements, itemXml);
        }
        else if ("buttongroup".equals(type)) //$NON-NLS-1$
        {
            // scan sub items and load actions
            AXml subItemXml = itemXml.find("menuitem");
            List<UIAction> uiActionList = new ArrayList<>();
            List<AXml> itemXmlList = new ArrayList<>();
            while (subItemXml != null)
            {
                UIAction action = getUIAction(subItemXml);
                if (action != null)
                {
                    uiActionList.add(action);
                    itemXmlList.add(subItemXml);
                }
                subItemXml = subItemXml.findNext("menuitem");
            }
            UIAction[] uiActions = new UIAction[uiActionList.size()];
            uiActions = uiActionList.toArray(uiActions);
            AXml[] itemXmls = new AXml[itemXmlList.size()];
            itemXmls = itemXmlList.toArray(itemXmls);
            return new ButtonGroupToolbarElement(uiActions, itemXmls, itemXml);
        }
        else if ("menu".equals(type))
        {
            // scan sub items and load actions or separators
            AXml subItemXml = itemXml.find("menuitem");
            List<UIAction> uiActionList = new ArrayList<>();
            List<AXml> itemXmlList = new ArrayList<>();
            while (subItemXml != null)
            {
                if ("separator".equals(subItemXml.getAttr("type")))
                {
                    // Separators in a menu are kept as null entries at matching positions in both
                    // arrays, so the two arrays stay index-aligned.
                    uiActionList.add(null);
                    itemXmlList.add(null);
                    subItemXml = subItemXml.findNext("menuitem");
                    continue;
                }
                UIAction action = getUIAction(subItemXml);
                if (action != null)
                {
                    uiActionList.add(action);
                    itemXmlList.add(subItemXml);
                }
                subItemXml = subItemXml.findNext("menuitem");
            }
            UIAction[] uiActions = new UIAction[uiActionList.size()];
            uiActions = uiActionList.toArray(uiActions);
            AXml[] itemXmls = new AXml[itemXmlList.size()];
            itemXmls = itemXmlList.toArray(itemXmls);

            // try to get icon
            String iconKey = itemXml.get("@icon-key");
            Icon icon = iconKey != null ? ApplicationSession.getSession().getIcon(iconKey) : null;

            return new PopupButtonToolbarElement(uiActions, itemXmls, itemXml, icon);
        }
        else if ("separator".equals(type))
        {
            // separator, we return a global instance, to allow comparison
            return SEPARATOR_TOOLBAR_ELEMENT;
        }
        else if ("strut".equals(type)) //$NON-NLS-1$
        {
            // strut
            return STRUT_TOOLBAR_ELEMENT;
        }
        else if ("filler".equals(type)) //$NON-NLS-1$
        {
            // filler
            return FILLER_TOOLBAR_ELEMENT;
        }

        logger.info("Unknown toolbar menuitem type '" + type + "'."); //$NON-NLS-1$ //$NON-NLS-2$
        return null;
    }

    /**
     * @param itemXml the item configuration xml
     * @return the action for the item, or null if there is no action controller
     */
    private UIAction getUIAction(AXml itemXml)
    {
        if (uiActionController == null)
        {
            return null;
        }
        // Action instances come from the shared controller, so the same item XML may map to an
        // action already used by other components.
        return uiActionController.getOrCreateUIActionInstance(itemXml);
    }

    /**
     * Saves the toolbar current configuration to the preference element.
     *
     * @param toolbar the toolbar, may be null.
     */
    public void saveToPreferences(ToolBar toolbar)
    {
        // preferenceElement is dereferenced without a check, so saving needs a non-null preference
        // element even though the constructor accepts null.
        if (toolbar == null)
        {
            return;
        }

        ToolbarModel model = toolbar.getModel();
        AXml toolbarXml;
        //
        // remove all toolbar elements, we use only one
        //
        toolbarXml = preferenceElement.find(PREF_ELEMENT_NAME_TOOLBAR);
        // Every existing toolbar2 node is removed, so exactly one remains after saving even if
        // earlier saves left duplicates.
        while (toolbarXml != null)
        {
            toolbarXml.remove();
            toolbarXml = preferenceElement.find(PREF_ELEMENT_NAME_TOOLBAR);
        }

        //
        // append new "toolbar" xml with current toolbar items to preferences
        //
        toolbarXml = AXml.createElement(PREF_ELEMENT_NAME_TOOLBAR);
        // A default toolbar is saved only as a flag, with no items, so later changes to the
        // definition XML still show up for users who kept the default.
        if (!model.isDefault())
        {
            for (int i = 0; i < model.getSize(); i++)
            {
                AXml itemXml = AXml.createElement(PREF_ELEMENT_NAME_ITEM);
                itemXml.setAttr("key", model.get(i).getKey()); //$NON-NLS-1$
                toolbarXml.appendChild(itemXml);
            }
        }
        else
        {
            // toolbar is default
            toolbarXml.put("@isDefault", true); //$NON-NLS-1$
        }
        toolbarXml.setAttr("show-icon", toolbar.getShowIcon());
        toolbarXml.setAttr("show-text", toolbar.getShowText());

        preferenceElement.appendChild(toolbarXml);
    }
}
