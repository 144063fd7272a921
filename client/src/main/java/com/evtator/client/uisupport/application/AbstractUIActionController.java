package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.SelectionSet;
import com.evtator.client.support.application.osgi.IService;
import com.evtator.client.support.application.osgi.ServiceLocator;
import com.evtator.client.uisupport.application.osgi.UIActionFactory;
import com.evtator.support.xml.AXml;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides basic UIAction controlling functionality.
 */
public abstract class AbstractUIActionController implements UIActionController {

    /** Logger for this instance, used by subclasses: */
    protected final Logger logger = Logger.getLogger(getClass().getName());


    /** Registry for all UIAction instances, using action and menu item keys: */
    protected final Map<String, UIAction> uiActionMap = new HashMap<String, UIAction>();

    /** Associated parent (or <tt>null</tt>) ui action controller to support controller hierarchies. */
    private final UIActionController parentController;

    /** Window of this appcomponent, used in actions: */
    protected final AppWindow window;

    /** Context of this appcomponent: */
    private Object context;

    /**
     * Create an action controller with the associated application window
     * instance and no parent controller.
     * @param window application window
     */
    protected AbstractUIActionController(AppWindow window) {
        this(window, null);
    }

    /**
     * Create an action controller with the associated application window
     * instance and parent controller if hierarchy is needed.
     * @param window application window
     * @param parentController parent parentController  (or <tt>null</tt>)
     */
    protected AbstractUIActionController(AppWindow window, UIActionController parentController) {
        this.window = window;
        this.parentController = parentController;
    }

    /**
     * The associated application window instance.
     * @return application window
     */
    public AppWindow getAppWindow() {
        return this.window;
    }

    /**
     * Return context of this UIActionController.
     * @return the context
     */
    public Object getContext() {
        return this.context;
    }

    /**
     * Set the context of this UIActionController.
     * @param context the context to set
     */
    public void setContext(Object context) {
        this.context = context;
    }

    /**
     * Create the action map key. Using the action and key attributese
     * of an menu item.
     * @param menuItemXml xml element of the menu item
     * @return action map key or <tt>null</tt> if not action is defined
     */
    private String createActionMapKey(AXml menuItemXml) {
        String key = menuItemXml.getAttr("key");
        String actionStr = menuItemXml.getAttr("action");
        if (actionStr == null) {
            return null;
        }

        // Items with a key register as "action:key", so one action class can exist once per key,
        // e.g. "zoom:in" and "zoom:out".
        return key == null ? actionStr : actionStr + ':' + key;
    }

    /**
     * Get the UIAction instance for this menu item. Returns only action,
     * which are created!
     *
     * @param menuItemXml
     * @return UIAction instance or null if not instanciated
     */
    public UIAction getUIActionInstance(AXml menuItemXml) {
        String mapKey = createActionMapKey(menuItemXml);
        if (mapKey == null) {
            return null;
        }

        UIAction uiAction = uiActionMap.get(mapKey);
        // Lookups fall back through the parent chain, so actions of an enclosing controller are
        // shared.
        if (uiAction == null && parentController != null) {
            uiAction = parentController.getUIActionInstance(menuItemXml);
        }
        return uiAction;
    }

    /**
     * Get the existing or create a new UIAction instance for this menu item. <br>
     * In contrast to
     * {@link #getUIAction(String)} the instance is registered using the action
     * and key attributes of the menu item.
     *
     * @param menuItemXml xml element of the menu item
     * @return UIAction instance or null if no action is defined in itemXml
     */
    public UIAction getOrCreateUIActionInstance(AXml menuItemXml) {
        UIAction action = getUIActionInstance(menuItemXml);
        if (action != null) {
            return action;
        }

        return this.createNewUIAction(null, menuItemXml);
    }

    /**
     * Get an existing or create a new UIAction for the given key and assign it
     * to this app component.
     *
     * @param key key of uiaction
     * @return existing or new uiaction object or <tt>null</tt> if no action
     *		exists for the passed key
     */
    public UIAction getUIAction(String key) {
        if (key == null) {
            return null;
        }

        UIAction uiAction = getUIActionNoCreate(key);

        if (uiAction != null) {
            // An existing action is relocalized each time it is handed out.
            uiAction.relocalize();
            return uiAction;
        }

        return this.createNewUIAction(key, null);
    }

    /**
     * Get an already existing uiaction for the given key and assign it
     * to this app component.
     *
     * @param key key of uiaction
     *
     * @return uiaction or null if there is no uiaction for this key
     */
    public UIAction getUIActionNoCreate(String key) {
        if (key == null) {
            return null;
        }

        UIAction uiAction = uiActionMap.get(key);
        if (uiAction == null && parentController != null) {
            uiAction = parentController.getUIActionNoCreate(key);
        }
        return uiAction;
    }

    /**
     * Create a new UIAction for this app component.
     *
     * @param actionKey action key of the new UIAction
     * @param menuItemXml xml element containing the menu item, using attributes action and key
     * @return newly created UIAction instance or <tt>null</tt> if no action definition exists for the action key
     */
    private UIAction createNewUIAction(String actionKey, AXml menuItemXml) {

        // A menu item supplies the action key from its "action" attribute when none is passed.
        if (actionKey == null && menuItemXml != null) {
            actionKey = menuItemXml.getAttr("action");
        }

        if (actionKey == null) {
            return null;
        }

        AbstractUIApplication.UIActionInfo actionInfo = AbstractUIApplication.getInstance().getUIActionInfos(actionKey);
        if (actionInfo == null) {
            logger.info("AppWindow: No uiAction class found for key: " + actionKey);
            return null;
        }

        try {
            UIAction uiAction = instantiateUIAction(actionKey, actionInfo.actionClass, actionInfo.xml, menuItemXml);

            // Initialization and a first refresh run before registration, so a failure there
            // leaves nothing in the map.
            initUIAction(uiAction);

            uiAction.refresh();

            // The map key must match createActionMapKey, otherwise getUIActionInstance would never
            // find it and would create duplicates.
            String mapKey = menuItemXml != null ? createActionMapKey(menuItemXml) : actionKey;
            uiActionMap.put(mapKey, uiAction);

            return uiAction;
        } catch (ClassNotFoundException e) {
            logger.warning("Can't instantiate UIAction \"" + actionKey + "\" - class not found: " + actionInfo.actionClass);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Can't instantiate UIAction \"" + actionKey + "\":" + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Instantiate an UIAction with the given action class.<br>
     * If the class can't be loaded, the registered UIActionFactory services are asked
     * to create the UIAction. Otherwise the constructor
     * (UIActionController, AXml, AXml) is used if available, else the constructor
     * (ApplicationSession, AppWindow, AXml).
     *
     * @param actionKey action key
     * @param className name of class to instantiate as UIAction
     * @param actionXml action parameters
     * @param menuItemXml xml of menu item
     * @return instantiated UIAction
     * @throws Exception any exception during instantiation
     */
    private UIAction instantiateUIAction(String actionKey, String className, AXml actionXml, AXml menuItemXml)
            throws Exception {

        Class<UIAction> actionClass;
        UIAction uiAction = null;
        try {
            actionClass = (Class<UIAction>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            /*
             * see if some OSGI service can provide the action class:
             */
            ServiceLocator locator = ApplicationSession.getSession().getServiceLocator();

            // Each service reference is released in finally, also when its factory throws or
            // creates the action.
            for (IService<UIActionFactory> service : locator.getServices(UIActionFactory.class)) {
                UIActionFactory factory = service.get();

                try {
                    if (factory.isKnownUIAction(className)) {
                        logger.info("instantiating UIAction \"" + actionKey + "\" of OSGi bundle: " + className);
                        uiAction = factory.createUIAction(className, this, actionXml, menuItemXml);
                        return uiAction;
                    }
                } finally {
                    service.release();
                }
            }

            // Fallback to original cause, the class was really not found
            // with classloader or with OSGI bundle:
            throw e;
        }

        /*
         * instantiate with new uiaction constructor:
         */
        try {
            // The constructor taking the controller and menu item is preferred; it is the only one
            // that sees the item's "key" attribute.
            Constructor<?> constructor = actionClass.getConstructor(UIActionController.class, AXml.class, AXml.class);
            uiAction = (UIAction) constructor.newInstance(this, actionXml, menuItemXml);
        } catch (NoSuchMethodException e) {
            if (menuItemXml != null && menuItemXml.getAttr("key", null) != null) {
                /*
                 * warning about uiaction attribute "key" set then constructor is needed:
                 */
                logger.warning("Attribute 'key' specified for UIAction '" + actionKey +
                        "', but constructor UIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml) not provided by class " + className);
            }
        }

        if (uiAction == null) {
            // Older constructor form; if it is missing too, NoSuchMethodException reaches the
            // caller.
            Constructor<?> constructor = actionClass.getConstructor(ApplicationSession.class, AppWindow.class, AXml.class);
            uiAction = (UIAction) constructor.newInstance(ApplicationSession.getSession(), window, actionXml);
        }

        return uiAction;
    }

    /**
     * Hook for subclasses to initialize a newly created uiaction.
     * @param uiAction
     */
    protected void initUIAction(UIAction uiAction) {

    }

    public void updateUIAction(String key) {
        updateUIActions(key);
    }

    public void updateUIActions(String key) {
        // Only the exact map key is looked up here; parents are then updated with the same key.
        UIAction a = uiActionMap.get(key);
        if (a != null) {
            a.refresh();
        }
        if (parentController != null) {
            parentController.updateUIActions(key);
        }
    }

    public void updateUIActions(Class<?> uiActionClass) {
        for (UIAction uiAction : uiActionMap.values()) {
            // Matches the given class and its subclasses.
            if (uiActionClass.isAssignableFrom(uiAction.getClass())) {
                uiAction.refresh();
            }
        }
        if (parentController != null) {
            parentController.updateUIActions(uiActionClass);
        }
    }

    public void updateUIActions() {
        for (UIAction a : uiActionMap.values()) {
            a.refresh();
        }
        if (parentController != null) {
            parentController.updateUIActions();
        }
    }

    public Iterable<UIAction> getUIActions() {
        return uiActionMap.values();
    }

    public void getUIActions(Collection<? super UIAction> result) {
        result.addAll(uiActionMap.values());
    }

    public void reset() {
        dispose();
    }

    public void dispose() {
        // Every owned action is disposed before the map is cleared; parent actions are left alone.
        for (UIAction action : uiActionMap.values()) {
            action.dispose();
        }
        uiActionMap.clear();
        context = null;
    }

    public SelectionSet getSelections() {
        return null;
    }

    @Override
    public void enableUIActions(Object context, boolean enable) {
    }

}
