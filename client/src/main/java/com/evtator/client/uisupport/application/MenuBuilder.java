package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.XmlIterator;

import java.awt.FlowLayout;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * This is the class responsible for creating all kinds of menus within the application.
 * This class provides public static functions. Each function represents
 * a certain way of creating a menu. For each function
 * there is a corresponding menu type (xml-menu definition >>
 * e.g. <menus>, <context-menu>, <action-menu>.
 *
 * For more detailed information about each menu type look at
 * the corresponding function for creating it.
 *
 * The creation of each menu type (e.g. a JMenuBar within a certain window)
 * goes through two steps.
 * Step 1: Create an internal menu-structure from the menu-definition.
 *         While creating this structure every element is checked against
 *         the visibility rules (admin-mode, experimental-mode, Macintosh).
 * Step 2: The second step is to convert this internal menu-structure into
 *         the plain Java menu-structure. On Macintosh the default menu defined
 *         for the application is delivered if a window defines no menu of its own.
 */
public final class MenuBuilder {

    /** the <key> attribute for the default menu bar */
    private static final String DEFAULT_MENUS_KEY = "default-menus";

    /** keyword for menu item */
    private static final String MENUITEM = "menuitem";

    /** keyword for menu */
    private static final String MENU = "menu";

    /** keyword for action group */
    private static final String ACTION_GROUP = "actiongroup";

    /** keyword for action menu */
    private static final String ACTION_MENU = "action-menu";

    /** keyword for context menu */
    private static final String CONTEXT_MENU = "context-menu";

    /** keyword for menu bar */
    private static final String MENUS = "menus";

    /** a helper to determine whether a menu-item should be displayed or not */
    private final VisibilityCheck visibilityCheck;

    private static final Logger logger = Logger.getLogger(MenuBuilder.class.getName());

        
    public static void main(String[] args) throws Exception {
        AXml wholeThingXml = readTestFile("menutest.xml");
        AXml appDef = readTestFile("pseudo-app-def.xml");
        
        // testing several menu structures
        for (AXml menuThingXml : wholeThingXml.findAll()) {
            // A string view is used so each structure can be printed and checked without building
            // Swing components.
            StringView stringView = new StringView();
            boolean isAdminMode = true;
            boolean isExperimentalMode = true;
            boolean isMacintosh = true;
            
            createMenuThingFromMenuXml(menuThingXml, appDef, stringView, 
                    new DummyVisibilityCheck(isAdminMode, isExperimentalMode, isMacintosh));
            StringBuffer sb = stringView.get();
            
            System.err.println(sb);
        }
    }
    
    public static JPopupMenu createContextMenu(AXml menuXml, UIActionController uiActionController) {
        AXml appDef = AbstractUIApplication.getUIInstance().getAppDefXml();

        RealView realView = new RealView(uiActionController);
        RealVisibilityCheck visibilityCheck = new RealVisibilityCheck();
        createMenuThingFromMenuXml(menuXml, appDef, realView, visibilityCheck);

        return (JPopupMenu) realView.get();
    }

    public static CActionMenu createActionMenu(DockableComponent component) {
        ComponentContext context = component.getContext();
        AXml componentDefXml = context.getComponentDefinition();
        AXml componentXml = context.getComponentInstanceDefinition();
        if (componentDefXml == null || componentXml == null) {
            return null;
        }
        UIActionController controller = context.getUIActionController();
        assert controller != null;
        
        AXml mainActionsXml = componentXml.find(ACTION_MENU);
        if (mainActionsXml == null) {
            mainActionsXml = componentDefXml.find(ACTION_MENU);
        }
        if (mainActionsXml == null) {
            return null;
        }
        AXml appDef = AbstractUIApplication.getUIInstance().getAppDefXml();
        RealVisibilityCheck visibilityCheck = new RealVisibilityCheck();
        // The view is null because the action menu is returned as the internal tree, not as a
        // Swing component, so no view needs the result.
        CMenuThing menuThing = createMenuThingFromMenuXml(mainActionsXml, appDef, null, visibilityCheck);
        // A definition that is hidden by the visibility rules, or that resolves to a different
        // container type, yields no action menu at all.
        if (!(menuThing instanceof CActionMenu)) {
            return null;
        }
        List<CMenuThing> toDelete = new ArrayList<>();
        initUIActions(menuThing, controller, toDelete);
        // Deletion happens after the traversal ends, because removing children from a list while
        // initUIActions iterates over it would break the iteration.
        for (CMenuThing menuItem : toDelete) {
            menuItem.delete();
        }
        return (CActionMenu) menuThing;
    }

    /** 
     * Initializes the UIActions of all menu items. Menu items that have no valid UIAction are
     * collected in <code>toDelete</code>.
     * 
     * @param menuThing
     * @param controller
     * @param toDelete
     * @return false if menuThing is a menu item without a valid UIAction
     */
    private static boolean initUIActions(CMenuThing menuThing, UIActionController controller, List<CMenuThing> toDelete) {
        UIAction uiAction = menuThing.getOrCreateUIAction(controller);
        // Only menu items must have an action; containers, menus, groups and separators return
        // null here and still have their children visited.
        if (uiAction == null
                && menuThing instanceof CMenuItem) { // should have UIAction but not it
            return false;
        }
        // initPhase2 runs at most once per action, even when the same action instance is shared by
        // several items.
        if (uiAction != null && !uiAction.isInitialized()) {
            uiAction.initPhase2();
        }
        for (CMenuThing child : menuThing.getChildren()) {
            // The child is collected rather than removed at once, so the list being iterated is
            // never changed during the loop.
            if (!initUIActions(child, controller, toDelete)) {
                toDelete.add(child);
            }
        }
        return true;
    }

    /**
     * Takes an window key (defined in the app-def) as parameter and 
     * returns a window specific menu.
     * 
     * If no specific menu is defined for a window, and if the client runs on a
     * Mac the default menu will be returned. If there is a no defined menu
     * and if it doesn't run on a Mac null will be returned.
     * 
     * The default menu can only be returned if its application has defined one!
     *
     * @param  windowKey the window-key for the menu
     * @return The window specific menu as a JMenuBar. If there is no window 
     *         specific menu defined it returns the default menu defined for the
     *         application (iff we are on a Mac).
     */
    public static JMenuBar createMenu(String windowKey, UIActionController uiActionController) {
        if (windowKey == null || uiActionController == null) {
            logger.warning("Parameters must not be null");
            return null;
        }
        logger.info("Init menu for window '" + windowKey + "'");

        AXml appDef = AbstractUIApplication.getUIInstance().getAppDefXml();
        if (appDef == null) {
            logger.warning("No app-def, cannot create menu for key: " + windowKey + " returning null.");
            return null;
        }

        RealView realView = new RealView(uiActionController);
        RealVisibilityCheck visibilityCheck = new RealVisibilityCheck();

        AXml winDefinitionXml = AbstractUIApplication.getUIInstance().getWindowDef(windowKey);
        // Without a window definition only the Mac gets a menu, and then only if the app-def
        // defines the default menus entry.
        if (winDefinitionXml == null) {
            // without a window definition only the Mac gets a menu: the default one
            if (AppEnvironment.isMacintosh()) {
                // Yes, its a Mac. Just return the default menu!
                AXml defaultXml = findDefaultMenuXml(appDef);
                if (defaultXml == null) {
                    return null;
                }
                createMenuThingFromMenuXml(defaultXml, appDef, realView, visibilityCheck);

                // The cast holds because the default entry is a menus element and builds a menu
                // bar; if the visibility rules hide it, get returns null.
                return (JMenuBar) realView.get();
            }
            else {
                // No, not a mac. We don't want to create a menu here.
                return null;
            }
        }
        AXml menusXml = winDefinitionXml.find(MENUS);
        // This looks up the same window definition again; a menus element that is present but
        // empty, or whose include target is missing, counts as no menu, and the Mac default
        // applies.
        boolean hasOwnMenu = definesOwnMenuBar(windowKey);
        // Menu is defined for this window
        if (hasOwnMenu) {
            createMenuThingFromMenuXml(menusXml, appDef, realView, visibilityCheck);

            return (JMenuBar) realView.get();
        }
        else {
            if (AppEnvironment.isMacintosh()) {
                // No explicitly defined menu, but we are in a Mac
                AXml defaultXml = findDefaultMenuXml(appDef);
                if (defaultXml == null) {
                    return null;
                }
                createMenuThingFromMenuXml(defaultXml, appDef, realView, visibilityCheck);
            
                return (JMenuBar) realView.get();
            }
            else {
                // if we're not on a mac, we don't want to create a menu we're not allowed to
                return null;
            }
        }
    }

    /**
     * Returns the default menu defined in the appDef.
     *
     * @param  appDef the <app-def> of the application
     * @return An AXml containing the default menu-structure or <code>null</code>
     *         if there is none.
     */
    private static AXml findDefaultMenuXml(AXml appDef) {
        if (appDef == null) {
            logger.warning("Illegal call, parameter is null");
            return null;
        }

        // The first menus element whose key is "default-menus" wins; any later one with the same
        // key is ignored.
        XmlIterator<AXml> it = appDef.findAll(MENUS);
        AXml defaultXml = null;
        String key;
        for (AXml aMenuXml : it) {
            key = aMenuXml.getAttr("key");
            if (DEFAULT_MENUS_KEY.equals(key)) {
                defaultXml = aMenuXml;
                break;
            }
        }
        return defaultXml;
    }

    /**
     * <code>CActionMenu</code> is the container created for an
     * &lt;action-menu&gt; definition. Its actions are initialized
     * by <code>createActionMenu</code>, not by <code>initAction</code>.
     */
    public class CActionMenu extends CMenuThing implements MenuContainer {

        public CActionMenu(AXml menuThingXml, AXml appDef) {
            super(menuThingXml, appDef);
        }

        public String getType() {
            return "actionmenu";
        }

        public void initAction(UIAction action, AXml xml, JComponent addToMe) {
        }

        public StringBuffer thingToString(StringBuffer thingAsString) {
            // Action menus print at column zero, like the other containers.
            indent = 0;
            lastWasItem = false;

            return super.thingToString(thingAsString);
        }
    }

    /**
     * <code>CContextMenu</code> uses the following xml-definition
     * for creating itself:
     *
     * <blockquote><pre>
     * &lt;context-menu&gt; ( &lt;menuitem&gt; | &lt;separator&gt; | &lt;menu&gt; )+ &lt;/context-menu&gt;
     * </pre></blockquote>
     */
    private class CContextMenu extends CMenuThing implements MenuContainer {

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#getType()
         */
        public String getType() {
            return "contextmenu";
        }

        /**
         * Constructor
         *
         * @param menuThingXml the context-menu definition. It has to contain
         *                     only menuitems or separators.
         */
        public CContextMenu(AXml menuThingXml, AXml appDef) {
            super(menuThingXml, appDef);
        }

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#toSwingThing(javax.swing.JComponent)
         */
        public JComponent toSwingThing(JComponent addToMe) {
            if (addToMe == null) {
                addToMe = new JPopupMenu();
            }

            return super.toSwingThing(addToMe);
        }
        
        public JComponent toRealThing(JComponent addToMe) {
            if (addToMe == null) {
                addToMe = new JPopupMenu();
            }

            return super.toRealThing(addToMe);
        }
        
        public void initAction(UIAction action, AXml xml, JComponent addToMe) {
            // Context menus hand items to the action for popup-specific setup, unlike menu bars.
            action.initContextMenuItem(addToMe, xml, AbstractUIApplication.getUIInstance());
        }

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#thingToString(java.lang.StringBuffer)
         */
        public StringBuffer thingToString(StringBuffer thingAsString) {
            indent = 0;
            lastWasItem = false;

            return super.thingToString(thingAsString);
        }
    }

    /**
     * Implemented by the top level menu containers (menu bar, context menu,
     * action menu). The owning container decides how the actions of nested
     * menu items are added to the Swing structure.
     */
    interface MenuContainer {

        public static enum MenuContainers {
            MENU_BAR, CONTEXT_MENU, ACTION_MENU
        }

        public abstract void initAction(UIAction action, AXml xml, JComponent addToMe);
    }

    static class StringView implements MenuView {

        CMenuThing mt;

        StringBuffer sb;

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.MenuView#setThing(com.evtator.client.uisupport.application.MenuBuilder.CMenuThing)
         */
        public void setThing(CMenuThing thing) {
            mt = thing;
        }

        /**
         * @return  the menu structure dumped as a string, or null if there is none
         */
        public StringBuffer get() {
            if (mt == null) {
                return null;
            }

            return mt.thingToString(null);
        }
        
    }

    private interface MenuView {

        /**
         * Called after we created an internal menu-structure as a
         * CMenuThing.
         *
         * @param thing the root as a tree structure
         */
        void setThing(CMenuThing thing);
    }

    static class RealView implements MenuView {

        private CMenuThing mt;
        
        private final UIActionController uiActionController;

        public RealView(UIActionController uiActionController) {
            this.uiActionController = uiActionController;
        }
        
        /**
         * Called after we created an internal menu-structure as a
         * CMenuThing.
         *
         * @param thing the root as a tree structure
         */
        public void setThing(CMenuThing thing) {
            mt = thing;
        }

        /**
         * @return  The root of the menu structure as a JMenuBar,
         *          JPopupMenu or xxx. It depends on the menu structure
         *          passed to the MenuBuilder.
         */
        public JComponent get() {
            if (mt == null) {
                return null;
            }

            return mt.toRealThing(null);
        }        
        
        public UIActionController getActionController() {
            return uiActionController;
        }
    }
    
    static class ActionListView implements MenuView {

        private CMenuThing mt;
        
        private final UIActionController uiActionController;

        public ActionListView(UIActionController uiActionController) {
            this.uiActionController = uiActionController;
        }
        
        /**
         * Called after we created an internal menu-structure as a
         * CMenuThing.
         *
         * @param thing the root as a tree structure
         */
        public void setThing(CMenuThing thing) {
            mt = thing;
        }

        /**
         * @return  The root of the menu structure as a List
         */
        public List<UIAction> get() {
            if (mt == null) {
                return null;
            }

            return mt.toActionList(null);
        }        
        
        public UIActionController getActionController() {
            return uiActionController;
        }
    }

    private static class SwingView implements MenuView {

        CMenuThing mt;

        public void setThing(CMenuThing thing) {
            mt = thing;
        }

        JComponent get() {
            if (mt == null) {
                return null;
            }

            return mt.toSwingThing(null);
        }
    }

    private interface VisibilityCheck {

        boolean isAllowed(AXml menuThingXml);
    }

    static class RealVisibilityCheck implements VisibilityCheck {

        /**
         * An element is hidden if any one rule applies; attributes that are missing count as
         * false, so the element is shown.
         */
        public boolean isAllowed(AXml xml) {
            // check whether menu item should be only visible in admin-mode
            if (!AppEnvironment.isAdminMode() && xml.getAttrBoolean("admin-mode-only", false)) {
                return false;
            }

            // check whether menu item should be only visible in experimental-mode
            if (!AppEnvironment.isExperimentalMode()
                && xml.getAttrBoolean("experimental-mode-only", false)) {
                return false;
            }

            // check whether menu item should be not visible on Mac
            if (AppEnvironment.isMacintosh() && xml.getAttrBoolean("not_on_macos", false)) {
                return false;
            }

            return true;
        }
    }

    /**
     * This class is required for testing the 
     * creation of menu-structures.
     */
    static class DummyVisibilityCheck implements VisibilityCheck {

        private boolean isAdminMode = false;

        private boolean isExperimentalMode = false;

        private boolean isMacintosh = false;

        public DummyVisibilityCheck(boolean isAdminMode, boolean isExperimentalMode,
            boolean isMacintosh) {
            this.isAdminMode = isAdminMode;
            this.isExperimentalMode = isExperimentalMode;
            this.isMacintosh = isMacintosh;
        }

        /**
         * Same rules as RealVisibilityCheck, but driven by fixed flags so the tests do not depend
         * on the environment.
         */
        public boolean isAllowed(AXml xml) {
            // check whether menu item should be only visible in admin-mode
            if (!isAdminMode && xml.getAttrBoolean("admin-mode-only", false)) {
                return false;
            }

            // check whether menu item should be only visible in experimental-mode
            if (!isExperimentalMode && xml.getAttrBoolean("experimental-mode-only", false)) {
                return false;
            }

            // check whether menu item should be not visible on Mac
            if (isMacintosh && xml.getAttrBoolean("not_on_macos", false)) {
                return false;
            }
            return true;
        }
    }

    /**
     * This is our internal menu-structure. The class <code>CMenuBar</code>
     * and all other similar classes are specializations of this simple
     * structure.
     *
     * There are serveral ways of using this internal menu structure.
     * The most obvious is it to translate it into a menu structure
     * using the plain Java object types like a JMenuBar or so. 
     * Another are to dump it to a string buffer for the purpose of
     * testing the menu structure.
     * The children are accessible through <code>getChildren()</code>.
     */
    public abstract class CMenuThing {

        /** for debugging we need a new line */
        private final String NEWLINE = System.getProperty("line.separator");

        /** for debugging we need an indent */
        private final String INDENT = "   ";

        /** the indentation for "printing" */
        protected int indent;

        /** 
         * for debugging we need to know whether the last menu-thing was a menu-item.
         * Thats because of the way the menu structure is printed out.
         */
        protected boolean lastWasItem = false;

        /** simple list to hold all children of this node */
        protected final List<CMenuThing> menuThings;

        /** the xml data */
        protected final AXml xml;

        /** the plain Java Object */
        protected JComponent me;

        /** the parent of the object */
        protected CMenuThing parent;

        /** the menu container owning this menu thing (may be null) */
        protected final MenuContainer theOwner;

        public CMenuThing(AXml xml, MenuContainer theOwner, AXml appDef) {
            this.xml = xml;
            // The children list keeps the order of the definition, which is the display order.
            menuThings = new ArrayList<>(20);
            this.theOwner = theOwner;
        }

        public CMenuThing(AXml xml, AXml appDef) {
            this(xml, null, appDef);
        }

        /**
         * Returns an identifier to identify the object.
         * 
         * @return  a string that identifies the object
         */
        public abstract String getType();

        public AXml getXml() {
            return xml;
        }

        void delete() {
            menuThings.clear();
            // Requires a parent; calling delete on a root thing, or twice on the same child,
            // throws because parent is null by then.
            parent.menuThings.remove(this);
            parent = null;
        }

        /**
         * This methods traverses the complete tree and
         * creates a plain Java structure from the menu items inside
         * the tree. The created structure is added to <code>addToMe</code>.
         * Top level containers create their own structure (like a JMenuBar)
         * if <code>addToMe</code> is null.
         *
         * @param addToMe the object to which we should add the new created structure
         * @return  the object the structure was added to
         */
        JComponent toSwingThing(JComponent addToMe) {
            for (CMenuThing menuThing : menuThings) {
                menuThing.toSwingThing(addToMe);
            }

            return addToMe;
        }

        JComponent toRealThing(JComponent addToMe) {
            for (CMenuThing menuThing : menuThings) {
                menuThing.toRealThing(addToMe);
            }

            return addToMe;
        }
        
        List<UIAction> toActionList(List<UIAction> addToMe) {
            for (CMenuThing menuThing : menuThings) {
                menuThing.toActionList(addToMe);
            }

            return addToMe;
        }        

        /**
         * Get the internal debug identifier to see
         * what the object is. Can be the key or the title ( or
         * anything else ).
         * 
         * Note: every subclass should return something useful.
         * But subclasses must not return <code>null</code>.
         * Returning the null object is allowed: "".
         * 
         * @return  the internal debug identifier
         */
        String getDebugIdentifier() {
            // Returns an empty string when there is no key, so the printed dump never contains the
            // text "null".
            String key = xml.getAttr("key", "");
            return key;
        }

        /**
         * This methods traverses the complete tree and
         * creates a string to visualize the structure of
         * the tree.
         * 
         * This method is not called by the creating-methods. Its primary
         * use is to test whether the created structure is valid or not.
         *
         * @param addToMe the object to which we should add the new created string
         *                to. It can be null. In this case a new object is created
         *                (for the top level of the menu tree).
         * @return  The object passed as a parameter or the newly created one.
         */
        public StringBuffer thingToString(StringBuffer addToMe) {
            if (addToMe == null) {
                addToMe = new StringBuffer(NEWLINE);
            }

            StringBuffer indentAsString = new StringBuffer();
            if (isMenuContainer()) {
                // Containers always print at column zero, and before each child is printed the
                // indent is reset to zero again, so every top-level child starts from the same
                // level.
                indent = 0;
            }
            else {
                for (int index = 0; index < indent; index++) {
                    indentAsString.append(INDENT);
                }
            }

            // Prints only the simple class name, for example "CMenuBar" from the full nested name,
            // followed by the debug identifier.
            String name = getClass().getCanonicalName();
            addToMe.append(indentAsString).append(
                    name.substring(name.lastIndexOf('.') + 1)).append(", ").append(
                            getDebugIdentifier()).append(NEWLINE);

            for (CMenuThing menuThing : menuThings) {
                if (isMenuContainer()) {
                    indent = 0;
                }

                menuThing.thingToString(addToMe);
            }

            return addToMe;
        }

        /**
         * This it is used to identify if this is a menu container.
         * Menu containers MUST implement the interface MenuContainer.
         * 
         * E.g. if it is a menu container the function initAction() is called
         * on nested menu items in order to add them differently to the menu.
         * 
         * Another example is the function thingToString(). This methods determines here
         * some usefull values it needs for correctly printing this object as a string.
         * 
         * @return  Whether this is a menu container or not
         */
        public boolean isMenuContainer() {
            return this instanceof MenuContainer;
        }

        /**
         * This method is for identifying whether this is a seperator
         * object.
         * 
         * @return  whether this is a separator object or not
         */
        public boolean isSeperator() {
            return false;
        }

        /**
         * @return  Whether this is the end of the chain or not
         */
        public boolean isEndOfChain() {
            return false;
        }

        /**
         * @return  the title of the menu or a subtitle. If there is
         *          no title an empty String is returned. NEVER NULL!
         */
        public String getTitle() {
            // Never returns null, so callers can pass the result straight to a Swing constructor.
            String title;
            if ((title = xml.getAttr("title")) != null) {
                return title;
            }

            return "";
        }

        /**
         * @return  the key attribute, may be null
         */
        public String getKey() {
            return xml.getAttr("key");
        }

        /**
         * @return  the contained menu items
         */
        public List<CMenuThing> getChildren() {
            return menuThings;
        }

        /**
         * Returns the children, where each CMenuItemGroup is replaced by
         * its own resolved children.
         * 
         * @return  a list containing all resolved menu elements
         */
        public List<CMenuThing> getResolvedChildren() {
            // The capacity of twice the child count is only a starting size; groups may add more
            // entries than that.
            List<CMenuThing> result = new ArrayList<>(menuThings.size() * 2);
            for (CMenuThing child : getChildren()) {
                if (child instanceof CMenuItemGroup) {
                    result.addAll(child.getResolvedChildren());
                }
                else {
                    result.add(child);
                }
            }
            return result;
        }

        /**
         * To construct the tree we need to be able to add something to it.
         * 
         * @param aThing the new CMenuThing
         */
        public void add(CMenuThing aThing) {
            // A thing may belong to only one parent; adding it to a second one without delete
            // first breaks the parent link.
            assert aThing.parent == null : "Cannot add: menu item has already a parent: " +
                aThing.xml.cloneMutableFlat();
            aThing.parent = this;

            menuThings.add(aThing);
        }

        /**
         * Whether the menu structure should be displayed or not.
         * 
         * @return  always true
         */
        public boolean doShow() {
            return true;
        }

        public UIAction getOrCreateUIAction(UIActionController uiActionController) {
            return null;
        }

        public UIAction getUIAction() {
            return null;
        }
    }

    /**
     * Internal object representation of a menu item with an action.
     * This class is derived from the base class <code>CMenuThing</code>.
     */
    private class CMenuItem extends CMenuThing {

        /** whether this item is really just a plain item or a menu specific type */
        private boolean plainItem = false;

        private UIAction cachedUiAction;

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#getType()
         */
        public String getType() {
            return MENUITEM;
        }

        /**
         * Constructor
         *
         * @param menuThingXml the menu item definition
         */
        public CMenuItem(AXml menuThingXml, MenuContainer theOwner, AXml appDef) {
            super(menuThingXml, theOwner, appDef);
        }

        /**
         * Adds a JMenuItem named after the action to <code>addToMe</code>.
         *
         * @return  the passed object
         */
        public JComponent toSwingThing(JComponent addToMe) {
            String action = xml.getAttr("action");
            // The action key doubles as the label in this test view; a missing action yields an
            // unlabeled item that is still added.
            me = new JMenuItem(action);
            if(action == null) {
                logger.warning("no action given for: " +
                    getTitle());
            }
            
            addToMe.add(me);

            return addToMe;
        }
        
        JComponent toRealThing(JComponent addToMe) {
            // Only safe while menuView is a RealView; building with any other view, or with none,
            // makes this cast fail at run time.
            UIActionController uiActionController = ((RealView) menuView).getActionController();
            UIAction action = uiActionController.getOrCreateUIActionInstance(xml);
            if(action == null) {
                logger.warning("No action is given for: " + xml);
                return addToMe;
            }

            // Plain items take their owner from the container passed down by iterateOverAndAddTo,
            // so theOwner is set here and the owning container decides how the item is added (menu
            // bar item or context menu item).
            theOwner.initAction(action, xml, addToMe);
            return addToMe;
        }
        
        List<UIAction> toActionList(List<UIAction> addToMe) {
            // Only safe while menuView is an ActionListView; with a RealView or a null view this
            // cast fails at run time.
            UIActionController uiActionController = ((ActionListView) menuView).getActionController();
            UIAction action = uiActionController.getOrCreateUIActionInstance(xml);
            if(action == null) {
                logger.warning("No action is given for: " + xml);
                return addToMe;
            }
            addToMe.add(action);
            
            return super.toActionList(addToMe);
        }
        
        public UIAction getOrCreateUIAction(UIActionController uiActionController) {
            // The lookup runs once per item; a null result is not cached, so a later call tries
            // again and logs again.
            if (cachedUiAction == null) {
                cachedUiAction = uiActionController.getOrCreateUIActionInstance(xml);
                if (cachedUiAction == null) {
                    logger.warning("No action is given for: " + xml);
                }
            }
            return cachedUiAction;
        }
        
        public UIAction getUIAction() {
            return cachedUiAction;
        }

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#thingToString(java.lang.StringBuffer)
         */
        public StringBuffer thingToString(StringBuffer thingAsString) {
            // Only the first item in a run of items raises the indent; for example three items
            // after a menu all print at indent+1, not at +1, +2 and +3.
            if (!lastWasItem) {
                indent++;
            }

            lastWasItem = true;

            return super.thingToString(thingAsString);
        }

        /**
         * For menu items this is only true for plain menu-items 
         * (items defined with an action attribute).
         * 
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#isEndOfChain()
         */
        public boolean isEndOfChain() {
            return plainItem;
        }

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#getDebugIdentifier()
         */
        String getDebugIdentifier() {
            String action;
            if ((action = xml.getAttr("action")) != null) {
                return action;
            }
            else {
                logger.warning("invalid menuitem");
                return "invalid menuitem";
            }
        }
    }

    /**
     * Internal object representation of an object for creating
     * the complete menu structure.
     * This class is derived from the base class <code>CMenuThing</code>
     * and represents an "include items" menu item
     * 
     * Is a simple <menuitem include-items="xxxx"/>
     */
    private class CMenuItemGroup extends CMenuThing {

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#getType()
         */
        public String getType() {
            return "menuitemgroup";
        }

        /**
         * Constructor
         *
         * @param menuThingXml the menu item definition
         */
        public CMenuItemGroup(AXml menuThingXml, MenuContainer theOwner, AXml appDef) {
            super(menuThingXml, theOwner, appDef);
        }

        public JComponent toSwingThing(JComponent addToMe) {
            return super.toSwingThing(addToMe);
        }
        
        JComponent toRealThing(JComponent addToMe) {
            return super.toRealThing(addToMe);
        }
        
        
        List<UIAction> toActionList(List<UIAction> addToMe) {
            return super.toActionList(addToMe);
        }        

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#thingToString(java.lang.StringBuffer)
         */
        public StringBuffer thingToString(StringBuffer thingAsString) {
            // Resetting lastWasItem makes the first item inside the group indent one step deeper,
            // and restoring indent afterwards returns later siblings to the group's own level.
            lastWasItem = false;
            int oldindent = indent;
            StringBuffer sb = super.thingToString(thingAsString);

            indent = oldindent;

            return sb;
        }

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#getDebugIdentifier()
         */
        String getDebugIdentifier() {
            return xml.getAttr("include-items", "");
        }
    }

    /**
     * Internal object representation of an object for creating
     * the complete menu structure (a JMenu).
     * This class is derived from the base class <code>CMenuThing</code>
     * and represents a menu specific menuitem.  
     */
    private class CMenu extends CMenuThing {

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#getType()
         */
        public String getType() {
            return MENU;
        }

        /** the title of the menu */
        private final String title;

        /** The icon of the menu ( may be null ) */
        private final Icon icon;

        /**
         * Constructor
         *
         * @param menuThingXml the menu definition
         */
        public CMenu(AXml menuThingXml, MenuContainer theOwner, String title, Icon icon, AXml appDef) {
            super(menuThingXml, theOwner, appDef);

            this.title = title;
            this.icon = icon;
        }

        /**
         * Creates a JMenu with all children and adds it to <code>addToMe</code>.
         *
         * @return  the passed object
         */
        public JComponent toSwingThing(JComponent addToMe) {
            JMenu menu = new JMenu(getTitle());
            menu.setIcon(icon);
            me = menu;

            for (CMenuThing menuThing : menuThings) {
                menuThing.toSwingThing(me);
            }

            addToMe.add(me);

            return addToMe;
        }

        JComponent toRealThing(JComponent addToMe) {
            JMenu menu = new JMenu(getTitle());
            menu.setIcon(icon);
            me = menu;

            for (CMenuThing menuThing : menuThings) {
                try {
                    // One failing item is logged and skipped, so the rest of the menu is still
                    // built.
                    menuThing.toRealThing(me);
                }
                catch(Throwable e) {
                    logger.log(Level.WARNING,
                            "Cannot create menu item: " + menuThing.xml.cloneMutableFlat(), e);
                }
            }

            addToMe.add(me);

            return addToMe;
        }

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#thingToString(java.lang.StringBuffer)
         */
        public StringBuffer thingToString(StringBuffer thingAsString) {
            // The indent is saved before the children print and restored after, so items that
            // follow this menu print at the menu's level rather than at its children's level.
            int oldindent = indent;
            lastWasItem = false;

            StringBuffer sb = super.thingToString(thingAsString);

            indent = oldindent;

            return sb;
        }
    }

    /**
     * Internal object representation of an object for creating
     * the complete menu structure (a JMenu).
     * This class is derived from <code>CMenu</code>
     * and represents an action group - simple a submenu without an icon.
     */
    private class CActionGroup extends CMenu {

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#getType()
         */
        public String getType() {
            return ACTION_GROUP;
        }

        /**
         * Constructor
         *
         * @param menuThingXml the menu definition
         */
        public CActionGroup(AXml menuThingXml, MenuContainer theOwner, String title, AXml appDef) {
            super(menuThingXml, theOwner, title, null, appDef);
        }
    }

    /**
     * Internal object representation of an object for creating
     * the complete menu structure (a JMenuBar for the <menus> tag).
     * This class is derived from the base class <code>CMenuThing</code>
     * and represents a (jframe like) menu bar of a certain window. 
     */
    private class CMenuBar extends CMenuThing implements MenuContainer {

        public CMenuBar(AXml menuThingXml, AXml appDef) {
            super(menuThingXml, appDef);
        }

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#getType()
         */
        public String getType() {
            return "menubar";
        }

        /**
         * Adds all children to <code>addToMe</code>, creating a
         * JMenuBar if it is null.
         *
         * @return  the menu bar
         */
        public JComponent toSwingThing(JComponent addToMe) {
            if (addToMe == null) {
                addToMe = new JMenuBar();
            }

            return super.toSwingThing(addToMe);
        }
        
        JComponent toRealThing(JComponent addToMe) {
            if (addToMe == null) {
                addToMe = new JMenuBar();
            }

            return super.toRealThing(addToMe);
        }
        
        public void initAction(UIAction action, AXml xml, JComponent addToMe) {
            // Menu bar items are set up as regular menu items by the action itself.
            action.initMenuItem(addToMe, xml, AbstractUIApplication.getUIInstance());
        }

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#thingToString(java.lang.StringBuffer)
         */
        public StringBuffer thingToString(StringBuffer thingAsString) {
            indent = 0;
            lastWasItem = false;

            return super.thingToString(thingAsString);
        }
    }

    /**
     * Internal object representation of a separator.
     * This class is derived from the base class <code>CMenuThing</code>
     * and represents a simple seperator within a menu.
     */
    private class CSeperator extends CMenuThing {

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#getType()
         */
        public String getType() {
            return "separator";
        }

        /**
         * Constructor
         *
         * @param menuThingXml the menu definition
         */
        public CSeperator(AXml menuThingXml, AXml appDef) {
            super(menuThingXml, appDef);
        }

        /**
         * add a seperator to another menu
         * 
         * @param addToMe needs to be a JMenu or JPopupMenu
         */
        public JComponent toSwingThing(JComponent addToMe) {
            // Separators in any other container, such as a menu bar, are logged and dropped.
            if (addToMe instanceof JMenu) {
                ((JMenu) addToMe).addSeparator();
            }
            else if (addToMe instanceof JPopupMenu) {
                ((JPopupMenu) addToMe).addSeparator();
            }
            else {
                logger.warning("Wrong type passed. Seperators can only be added" +
                                    " to JMenus and JPopupMenus.");
            }
            return addToMe;
        }

        JComponent toRealThing(JComponent addToMe) {
            // just do the same like for Swing stuff
            return toSwingThing(addToMe);
        }
        
        /**
         * For menu seperators this is always <code>true</code>.
         * 
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#isSeperator()
         */
        public boolean isSeperator() {
            return true;
        }

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#thingToString(java.lang.StringBuffer)
         */
        public StringBuffer thingToString(StringBuffer thingAsString) {
            lastWasItem = true;

            return super.thingToString(thingAsString);
        }

        /**
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#isEndOfChain()
         */
        public boolean isEndOfChain() {
            return true;
        }

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#getDebugIdentifier()
         */
        String getDebugIdentifier() {
            return "separator";
        }
    }

    /**
     * Internal object representation of a subtitle (a JLabel).
     * This class is derived from the base class <code>CMenuThing</code>
     * and represents a simple subtitle within a menu.
     */
    private class CMenuSubtitle extends CMenuThing {

        /** the subtitle */
        private final String title;

        /**
         * Constructor
         *
         * @param menuThingXml the menu definition
         */
        public CMenuSubtitle(AXml menuThingXml, AXml appDef, String t) {
            super(menuThingXml, appDef);

            // A subtitle without a title shows an empty label rather than failing.
            if (t != null) {
                title = t;
            }
            else {
                title = "";
            }
        }

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#getType()
         */
        public String getType() {
            return "subtitle";
        }

        /**
         * add a subtitle to another menu
         * 
         * @param addToMe needs to be a JMenu or JPopupMenu
         */
        public JComponent toSwingThing(JComponent addToMe) {
            // A subtitle is added only to a JMenu or a JPopupMenu; anything else is logged and
            // skipped.
            if (addToMe instanceof JPopupMenu || addToMe instanceof JMenu) {
                addToMe.add(new JLabel(title));
            }
            else {
                logger.warning("Wrong type passed. Seperators can only be added" +
                                    " to JMenus and JPopupMenus.");
            }
            return addToMe;
        }

        JComponent toRealThing(JComponent addToMe) {
            // just do the same like for Swing stuff
            return toSwingThing(addToMe);
        }

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#thingToString(java.lang.StringBuffer)
         */
        public StringBuffer thingToString(StringBuffer thingAsString) {
            lastWasItem = true;

            return super.thingToString(thingAsString);
        }

        /**
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#isEndOfChain()
         */
        public boolean isEndOfChain() {
            return true;
        }

        /* (non-Javadoc)
         * @see com.evtator.client.uisupport.application.MenuBuilder.CMenuThing#getDebugIdentifier()
         */
        String getDebugIdentifier() {
            return "subtitle";
        }
    }

    /**
     * @param appDef the application definition
     * @param mv the viewer per default we use ActionListView or RealView
     * @param visibilityCheck checks whether a menu should be created 
     *                        for the corresponding xml-structure
     */
    private MenuBuilder(AXml appDef, MenuView mv, VisibilityCheck visibilityCheck) {
        this.appDef = appDef;
        menuView = mv;
        this.visibilityCheck = visibilityCheck;
    }

    /** the appDef */
    private final AXml appDef;

    /** the way we view the result */
    private MenuView menuView;

    /**
     * Resolves the "include" attribute of a menu definition.
     * 
     * If someone for example defines:
     * 
     * <blockquote><pre>
     * &lt;menu include="My super Menu"&gt; </menu&gt>
     * </pre></blockquote>
     * 
     * then the element of the same type with that key is looked up in the app-def.
     * 
     * @param menuXml the menu definition from the including xml structure
     * 
     * @return  The included xml-structure, or <code>null</code> if there is no
     *          include or the included structure isn't defined in the app-def.
     */
    private AXml findIncludeMenu(AXml menuXml) {
        if (menuXml == null) {
            logger.warning("wrong call parameter must not be null.");
            return null;
        }

        String menuToInclude = menuXml.get("@include");
        if (menuToInclude == null) {
            return null;
        }

        return searchAppDefForMenu(menuToInclude, menuXml.getNodeName());
    }

    /**
     * Simple helper function. Searches the app-def for a certain
     * menu.
     * 
     * @param menuToInclude the key as identifier e.g. Starter, Xpress, ...
     * @param menuType      the type e.g. menu, menuitem, ...
     * 
     * @return  the menu-xml-structure that we were searching for found inside <app-def>
     */
    private AXml searchAppDefForMenu(String menuToInclude, String menuType) {
        // Finds the first element of the given node type whose key attribute matches; a missing
        // key is logged and gives null.
        AXml menuXml = appDef.find(menuType + "@key", menuToInclude);

        if (menuXml == null) {
            logger.warning("Couldn't find include for type: " + menuType + " and key: " +
                menuToInclude);
            return null;
        }

        return menuXml;
    }

    /**
     * Simple helper function for <code>createMenu(String, UIActionController)</code>.
     * Checks whether there is a menu bar defined inside an existing window-definition
     * inside the </app-def>.
     * 
     * @return  Whether there is a menu bar definition in the </app-def> containing
     *          some entries attached to a certain window property or not.
     */
    private static boolean definesOwnMenuBar(String windowKey) {
        // The window key "default" never counts as having its own menu bar.
        if ("default".equals(windowKey)) {
            return false;
        }

        AXml winXml = AbstractUIApplication.getUIInstance().getWindowDef(windowKey);

        if (winXml == null) {
            return false;
        }

        boolean hasMenuDefined = checkForMenuBarDefined(winXml);

        return hasMenuDefined;
    }

    /**
     * Called if the there is a window specific window-xml.
     * 
     * @param winXml the window xml structure that we use for further searching
     * 
     * @return  whether there was an menu defined or not
     */
    private static boolean checkForMenuBarDefined(AXml winXml) {
        AXml menuXml = winXml.find(MENUS);

        if (menuXml == null) {
            return false;
        }

        // An include counts as a menu as soon as its target exists, even if the target has no
        // children; without an include the element needs at least one child element.
        String include = menuXml.get("@include");
        if (include != null) {
            String menuType = menuXml.getNodeName();

            // search app-def for the include
            AXml appDef = AbstractUIApplication.getUIInstance().getAppDefXml();
            menuXml = appDef.find(menuType + "@key", include);

            if (menuXml == null) {
                logger.warning("Couldn't find include for type: " + menuType + " and key: " +
                    include);
                return false;
            }
            else {
                return true;
            }

        }
        else {
            if (menuXml.getFirstChildElement() != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * This is the entry of real work for this class.
     *
     * <blockquote><pre>
     * &lt;menus&gt; ... &lt;/menus&gt;
     * &lt;context-menu&gt; ( &lt;menuitem&gt; | &lt;separator&gt; )+ &lt;/context-menu&gt;
     * &lt;action-menu&gt; ... &lt;/action-menu&gt;
     * </pre></blockquote>
     * 
     * See the corresponding create functions for understanding the
     * above xml-structures.
     * 
     * @param menuXml     the xml for creating a configuration
     * @param appDef      the <app-def> 
     * @param menuView    the viewer for the created menu (may be null)
     * @param visibilityCheck checks whether a menu should be created 
     *                        for the corresponding xml-structure
     * @return            the created object
     */
    private static CMenuThing createMenuThingFromMenuXml(AXml menuXml, AXml appDef, MenuView menuView,
        VisibilityCheck visibilityCheck) {
        if (menuXml == null) {
            logger.info("First parameter is null. No menu-definition.");
            return null;
        }

        // Hidden root definitions produce nothing, and the view is not told, so its get returns
        // null.
        if (!visibilityCheck.isAllowed(menuXml)) {
            return null;
        }

        MenuBuilder me = new MenuBuilder(appDef, menuView, visibilityCheck);
        String nodeName = menuXml.getNodeName();
        CMenuThing thing = null;

        if (nodeName.equals(MENUS)) {
            thing = me.createMenuContainer(menuXml, MenuContainer.MenuContainers.MENU_BAR, appDef);
        }
        else if (nodeName.equals(CONTEXT_MENU)) {
            thing = me.createMenuContainer(menuXml, MenuContainer.MenuContainers.CONTEXT_MENU,
                appDef);
        }
        else if (nodeName.equals(ACTION_MENU)) {
            thing = me.createMenuContainer(menuXml, MenuContainer.MenuContainers.ACTION_MENU, appDef);
        }
        else {
            logger.warning("can't create a object for: " + nodeName + " of " +
                menuXml.toStringPretty());
        }

        // The view receives the tree even when it is null for an unknown node name, so its get
        // then returns null.
        if (menuView != null) {
            menuView.setThing(thing);
        }

        return thing;
    }

    /**
     * This method creates the internal represenation of a menu-thing
     * inside its own class.
     * 
     * It calls either its own creating-functions like createMenu()
     * or createMenuItem() or creates a container directly.
     * 
     * @param menuThingXml the actual xml structre
     * @param theOwner     our owner
     * 
     * @return  the created menu object
     */
    private CMenuThing createMenuThing(AXml menuThingXml, MenuContainer theOwner) {
        String nodeName = menuThingXml.getNodeName();
        // Besides menu and menuitem, nested menus and context-menu elements become containers
        // here, but no children are added to them.
        if (!visibilityCheck.isAllowed(menuThingXml)) {
            return null;
        }

        CMenuThing thing = null;
        if (nodeName.equals(MENUS)) {
            thing = new CMenuBar(menuThingXml, appDef);
        }
        else if (nodeName.equals(CONTEXT_MENU)) {
            thing = new CContextMenu(menuThingXml, appDef);
        }
        else if (nodeName.equals(MENU)) {
            // The null icon lets createMenu read the icon-key of the element itself.
            thing = createMenu(menuThingXml, theOwner, menuThingXml.getAttr("title"), null, appDef);
        }
        else if (nodeName.equals(MENUITEM)) {
            thing = createMenuItem(menuThingXml, theOwner, appDef);
        }
        else {
            logger.warning("can't create a object for: " + nodeName + " of " +
                menuThingXml.toStringPretty());
        }

        return thing;
    }

    /**
     * Simply creates a menu container document.
     * 
     * Can be one of:
     * <blockquote><pre>
     * &lt;context-menu&gt; ( &lt;menuitem&gt; | &lt;separator&gt; )+ &lt;/context-menu&gt;
     * &lt;menus&gt; ( &lt;menu&gt; )+ &lt;/menus&gt;
     * &lt;action-menu&gt; ... &lt;/action-menu&gt;
     * </pre></blockquote>
     * 
     * @param menuThingXml the xml-menu item document
     * @param appDef       the <app-def> - only because of the <CMenuThing> class.
     * 
     * @return  the created menu container
     */
    private CMenuThing createMenuContainer(AXml menuThingXml, MenuContainer.MenuContainers type,
        AXml appDef) {
        // Visibility is checked here as well as in the caller, so this method stays correct when
        // called on its own.
        if (!visibilityCheck.isAllowed(menuThingXml)) {
            return null;
        }

        // check if it is a included menu structure
        AXml aInclude = findIncludeMenu(menuThingXml);

        // An include replaces the whole definition, and visibility is checked on both the
        // including element and the included one; either check can hide the container.
        if (aInclude != null) {
            // look whether we are allowed 
            // to display this menu inside the current mode.
            menuThingXml = aInclude;
            if (!visibilityCheck.isAllowed(menuThingXml)) {
                return null;
            }
        }

        CMenuThing addToMe = null;

        // create the container object
        if (type.equals(MenuContainer.MenuContainers.CONTEXT_MENU)) {
            addToMe = new CContextMenu(menuThingXml, appDef);
        }
        else if (type.equals(MenuContainer.MenuContainers.MENU_BAR)) {
            addToMe = new CMenuBar(menuThingXml, appDef);
        }
        else if (type.equals(MenuContainer.MenuContainers.ACTION_MENU)) {
            addToMe = new CActionMenu(menuThingXml, appDef);
        } else {
            logger.warning("unhandeled type: " + type);
            return null;
        }
        
        // create and add all submenu-items of the container
        iterateOverAndAddTo(addToMe, menuThingXml, (MenuContainer) addToMe);

        return addToMe;
    }

    /**
     * Simply creates a menu.
     * 
     * Can be one of:
     * <blockquote><pre>
     * &lt;menu include="..."&gt; </menu&gt>
     * &lt;menu key="..." title="..." icon-key="..."&gt; </menu&gt>
     * </pre></blockquote>
     * 
     * @param menuThingXml the xml-menu item document
     * @param theOwner     the owner of this menu
     * @param title        title of the menu - can be passed as string parameter or
     *                     if null then the attribute "title" is used.
     * @param icon         the icon or null if not set
     * @param appDef       the <app-def> - only needed for CMenuThing class.
     * 
     * @return  the created menu
     */
    private CMenu createMenu(AXml menuThingXml, MenuContainer theOwner, String title, Icon icon, AXml appDef) {
        if (!visibilityCheck.isAllowed(menuThingXml)) {
            return null;
        }

        if (title == null) {
            title = menuThingXml.getAttr("title");
        }
        if (icon == null) {
            icon = getIcon(menuThingXml);
        }

        // read the include attribute and search 
        // the app-def for the corresponding menu
        AXml aInclude = findIncludeMenu(menuThingXml);

        // When an include exists the included definition supplies the children, while a title or
        // icon already given by the caller or by the including element is kept.
        if (aInclude != null) {
            // look whether we are allowed 
            // to display this menu inside the current mode.
            menuThingXml = aInclude;
            if (!visibilityCheck.isAllowed(menuThingXml)) {
                return null;
            }

            // read the title of the included menu part
            if (title == null) {
                title = menuThingXml.getAttr("title");
            }
        }

        // read the title of the currently processed menu part
        if (title == null) {
            title = menuThingXml.getAttr("title");
        }
        if (icon == null) {
            icon = getIcon(menuThingXml);
        }

        // create the menu object
        CMenu menu = new CMenu(menuThingXml, theOwner, title, icon, appDef);

        // create and add all submenu-items of the menu
        iterateOverAndAddTo(menu, menuThingXml, theOwner);

        return menu;
    }

    /**
     * Simply creates an action group (a submenu without icon).
     * 
     * @param menuThingXml the xml-menu item document
     * @param theOwner     the owner of this action group
     * @param title        title of the menu - can be passed as string parameter or
     *                     if null then the attribute "title" is used.
     * @param appDef       the <app-def> - only needed for CMenuThing class.
     * 
     * @return  the created action group
     */
    private CActionGroup createActionGroup(AXml menuThingXml, MenuContainer theOwner, String title, 
            AXml appDef) {
        // Action groups need an owner, since their items are initialized through it.
        assert theOwner != null : "no owner given for action group: " +
            menuThingXml.cloneMutableFlat();

        if (!visibilityCheck.isAllowed(menuThingXml)) {
            return null;
        }

        if (title == null) {
            title = menuThingXml.getAttr("title");
        }

        // read the include attribute and search 
        // the app-def for the corresponding menu
        AXml aInclude = findIncludeMenu(menuThingXml);

        if (aInclude != null) {
            // look whether we are allowed 
            // to display this menu inside the current mode.
            menuThingXml = aInclude;
            if (!visibilityCheck.isAllowed(menuThingXml)) {
                return null;
            }

            // read the title of the included menu part
            if (title == null) {
                title = menuThingXml.getAttr("title");
            }
        }

        // read the title of the currently processed menu part
        if (title == null) {
            title = menuThingXml.getAttr("title");
        }

        // create the menu object
        CActionGroup menu = new CActionGroup(menuThingXml, theOwner, title, appDef);

        // create and add all submenu-items of the menu
        iterateOverAndAddTo(menu, menuThingXml, theOwner);

        return menu;
    }

    /**
     * Simply creates a menu item. Also creates a CMenuItemGroup if
     * its an "include-items" type.
     * 
     * Can be one of:
     * <blockquote><pre>
     * &lt;menuitem action="..." /&gt;
     * &lt;menuitem type="separator|menu|actiongroup|subtitle" title="..."&gt; ... &lt;/menuitem&gt;
     * &lt;menuitem include-items="..." /&gt;
     * &lt;menuitem include="..." /&gt;
     * </pre></blockquote>
     * 
     * @param menuThingXml the xml-menu item document
     * @param theOwner     the owner of the menu-item (normally a menu)
     * @param appDef       the <app-def> - only needed for CMenuThing
     * 
     * @return  the created menu item
     */
    private CMenuThing createMenuItem(AXml menuThingXml, MenuContainer theOwner, AXml appDef) {
        if (!visibilityCheck.isAllowed(menuThingXml)) {
            return null;
        }

        String key = null;
        String title = menuThingXml.getAttr("title");
        Icon icon = getIcon(menuThingXml);
        String menuToInclude;

        // check if it is a included menu structure
        if ((key = menuThingXml.getAttr("include")) != null) {
            // create the include of a menu structure
            menuToInclude = key;

            // fetch the menu node from the app-def
            AXml includedMenuXml = searchAppDefForMenu(menuToInclude, MENU);
            if (includedMenuXml == null) {
                return null;
            }

            // read the title of the menu included
            if (title == null) {
                title = includedMenuXml.getAttr("title");
            }
            if (icon == null) {
                icon = getIcon(includedMenuXml);
            }

            // THIS IS THE IMPORTANT THING: create a new menu structure
            // Take the whole menu ( and all subnodes of it ) as it is
            // defined in the app-def and re-create the menu
            // structure at this place.
            return createMenu(includedMenuXml, theOwner, title, icon, appDef);
        }

        // check if it is a included group of menu item structure
        if ((key = menuThingXml.getAttr("include-items")) != null) {
            // create a group of include items
            return createMenuItemGroup(menuThingXml, theOwner, appDef);
        }

        // check if it is a typed menu or menu item
        if ((key = menuThingXml.getAttr("type")) != null) {
            // what we have is a separator|menu|actiongroup|subtitle?
            if (key.equals("separator")) {
                // simply create a separator
                return new CSeperator(menuThingXml, appDef);
            }
            else if (key.equals("menu")) {
                // create a inner menu
                return createMenu(menuThingXml, theOwner, title, icon, appDef);
            }
            else if (key.equals("actiongroup")) {
                // create an action group
                return createActionGroup(menuThingXml, theOwner, title, appDef);
            }
            else if (key.equals("subtitle")) {
                // create a simple label
                return new CMenuSubtitle(menuThingXml, appDef, title);
            }
            else {
                logger.warning("unknown type: " + key);
                return null;
            }

        }

        // is there a plain (not a menu) action to be executed
        if ((key = menuThingXml.getAttr("action")) != null) {
            // create and init a normal menu item
            CMenuItem menuItem = new CMenuItem(menuThingXml, theOwner, appDef);
            // Only items with an action are marked plain, which makes isEndOfChain true for them.
            menuItem.plainItem = true;

            return menuItem;
        }

        logger.warning("unknown attribute in: " + menuThingXml);
        return null;
    }

    /**
     * Simply creates a menu item group and iterates over all
     * items defined as xml-structures within the included menu.
     * 
     * <blockquote><pre>
     * &lt;menuitem include-items="..." /&gt;
     * </pre></blockquote>
     * 
     * @param menuThingXml the xml-menu item document
     * 
     * @return  the created menu item group
     */
    private CMenuThing createMenuItemGroup(AXml menuThingXml, MenuContainer theOwner, AXml appDef) {
        if (!visibilityCheck.isAllowed(menuThingXml)) {
            return null;
        }

        CMenuThing itemGroup = new CMenuItemGroup(menuThingXml, theOwner, appDef);

        // A list of menu items is condensed into one entry:
        // <menuitem include-items="default.undo" />
        // So now we create new entries in the menu for each
        // menu element that is defined for the key "default.undo".

        // read the include attribute and search the app-def for the corresponding group
        String menuToInclude = menuThingXml.getAttr("include-items");
        // Groups are looked up among menu elements; if the key is missing an empty group is still
        // returned and shows no entries.
        AXml includedMenuXml = searchAppDefForMenu(menuToInclude, MENU);

        if (includedMenuXml != null) {
            // The children of the included menu are added straight into the group, and
            // getResolvedChildren later flattens them in place of the group.
            iterateOverAndAddTo(itemGroup, includedMenuXml, theOwner);
        }

        return itemGroup;
    }

    /**
     * This method creates all menu things for the different menu objects
     * and adds them to the parent object.
     * 
     * @param addToMe      the parent object
     * @param menuThingXml the xml-menu item document containing more than one child
     * @param theOwner     the owner of the created objects
     */
    private void iterateOverAndAddTo(CMenuThing addToMe, AXml menuThingXml, MenuContainer theOwner) {
        // create all menu or menu item subparts ( nodes )
        XmlIterator<AXml> it = menuThingXml.findAll();
        AXml nextChildNode;
        while (it.hasNext()) {
            nextChildNode = it.next();
            // Children that are hidden or unknown come back as null and are skipped, so one bad
            // entry does not stop the others.
            CMenuThing theThing = createMenuThing(nextChildNode, theOwner);
            if (theThing != null) {
                addToMe.add(theThing);
            }
        }
    }

    /**
     * 
     * @param menuItemXml the xml-menu item document
     * @return  the stored icon for this menu item
     */
    private Icon getIcon(AXml menuItemXml) {
        String iconKey = menuItemXml.getAttr("icon-key");
        if (iconKey != null) {
            return ApplicationSession.getSession().getIcon(iconKey);
        }
        else {
            return null;
        }
    }

    private static class TestWindow {

        JFrame frame;

        private void openWindow(final JComponent comp) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    if (comp instanceof JMenuBar) {
                        new TestWindow((JMenuBar) comp);
                    }
                    else if (comp instanceof JPopupMenu) {
                        new TestWindow((JPopupMenu) comp);
                    }
                }
            });
        }

        /**
         * @param menuBar
         */
        private TestWindow(JMenuBar menuBar) {
            frame = new JFrame("Menu-Bar");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setJMenuBar(menuBar);
            frame.setSize(450, 260);
            frame.setVisible(true);
        }

        /**
         * @param popUpMenu
         */
        private TestWindow(JPopupMenu popUpMenu) {
            // the actual window
            frame = new JFrame("Popup-Menu");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(250, 250);
            frame.setLayout(new FlowLayout());

            // The frame has to be visible before the popup is shown, since the popup is positioned
            // relative to it.
            frame.setVisible(true);

            // now lets show the popup
            UIUtilities.showPopupMenu(popUpMenu, frame, frame.getX(), frame.getY());
        }
    }
    
    private static AXml readTestFile(String fileName) throws Exception {
        InputStream in = null;
        try {
            in = Class.forName("com.evtator.client.uisupport.application.MenuHelper").getResource(fileName).openStream();
            return CXmlUtil.parse(in);
        }
        finally {
            // The stream is closed even when parsing fails.
            if (in != null) {
                in.close();
            }
        }
    }
}
