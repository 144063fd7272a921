package com.evtator.client.uisupport.docking.framework;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.docking.CRef;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;

import javax.swing.JComponent;

/**
 * Utility class for docking.
 */
public final class DockingUtil {

    /**
     * <code>dcomponent-def</code>
     */
    public static final String D_COMPONENT_DEF = "dcomponent-def";
    /**
     * <code>dcomponent-defs</code>
     */
    public static final String D_COMPONENT_DEFS = "dcomponent-defs";
    /**
     * <code>dcomponent</code>
     */
    public static final String D_COMPONENT = "dcomponent";
    /**
     * <code>dcomponents</code>
     */
    public static final String D_COMPONENTS = "dcomponents";
    /**
     * <code>dcomponent-ref</code>
     */
    public static final String D_COMPONENT_REF = "dcomponent-ref";
    /**
     * <code>dcomponent-prefs</code>
     */
    public static final String D_COMPONENT_PREFS = "dcomponent-prefs";
    /**
     * <code>dcomponent-pref</code>
     */
    public static final String D_COMPONENT_PREF = "dcomponent-pref";


    /**
     * <code>dlayout</code>
     */
    public static final String D_LAYOUT = "dlayout";
    /**
     * <code>dsplitbox</code>
     */
    public static final String D_SPLITBOX = "dsplitbox";
    /**
     * <code>dbox</code>
     */
    public static final String D_BOX = "dbox";
    /**
     * <code>dtabbedpane</code>
     */
    public static final String D_TABBEDPANE = "dtabbedpane";


    /**
     * <code>none</code>
     */
    public static final String D_NONE_DECORATOR = "none";
    /**
     * <code>border</code>
     */
    public static final String D_BORDER_DECORATOR = "border";


    private DockingUtil() {
        super();
        // Throws so that not even reflection can create an instance of this static-only class.
        throw new IllegalStateException();
    }


/* component functions *********************************************************************************************** */

    /**
     * Brings the given dockable component to front (if it is docked).
     *
     * @param component dockable component
     */
    public static void componentToFront(DockableComponent component) {

        ComponentContext ctx = component.getContext();
        // Windows and panels are only touched for docked components; undocked ones are left alone.
        if (ctx.getState().isDocked()) {
            ctx.getController().getWindow().showWindow();
            ctx.getDockingPanel().activateComponent(component);
        }
    }

    /**
     * <p>Is xml node of type dbox or dsplitbox.</p>
     *
     * @param   layoutNd      a xml node of layout definition containing box definition
     *
     * @return true if xml node is dbox or dsplitbox
     */
    public static boolean isBox(AXml layoutNd) {
        return D_SPLITBOX.equals(layoutNd.getNodeName()) || D_BOX.equals(layoutNd.getNodeName());
    }



/* documents functions *********************************************************************************************** */

    /**
     * <p>Get xml window definition of dockable component window.</p>
     *
     * @param   windowKey          window key
     *
     * @return a xml window definition
     */
    public static AXml getWindowDefinition(String windowKey) {

        // Application window definitions take precedence; the session dialog definition is only
        // the fallback.
        AXml winXml = AbstractUIApplication.getUIInstance().getWindowDef(windowKey);
        if (winXml == null) {
            try {
                // Any runtime failure in the lookup counts as "no definition" and gives null, not
                // an exception.
                winXml = ApplicationSession.getSession().getDialogItemEx(windowKey).getDialogXml();
            } catch (RuntimeException e) {
                // no dialog definition available, result stays null
            }
        }
        return winXml;
    }


    /**
     * <p>Get of definition of dockable window.</p>
     *
     * @param   windowKey window key
     *
     * @return  definition of dockable window
     */
    public static Iterable<AXml> getComponentInstanceDefinitionsOfWindow(String windowKey) {

        AXml windowDef = getWindowDefinition(windowKey);
        if (windowDef == null) {
            // An unknown window gives an empty iterable rather than null, so callers can loop
            // without a check.
            return Collections.emptyList();
        }
        return windowDef.findAll(D_COMPONENTS + '.' + D_COMPONENT);
    }


    /**
     * <p>Get the definition of a dockable component instance for a given component reference .</p>
     *
     * @param   ref component reference
     *
     * @return  definition of dockable component instance, may be null if component is not instantiated
     */
    public static AXml getComponentInstanceDefinition(CRef ref) {

        AXml windowDef = getWindowDefinition(ref.getWindowKey());
        if (windowDef == null) {
            return null;
        }
        String refName = ref.getRefName();
        for (AXml dcomponentNd : windowDef.findAll(D_COMPONENTS + '.' + D_COMPONENT)) {
            // A node matches on either its "ref" or its "key" attribute; the first match in
            // document order wins.
            if (refName.equals(dcomponentNd.getAttr("ref")) || refName.equals(dcomponentNd.getAttr("key"))) {
                return dcomponentNd;
            }
        }
        return null;
    }


    /**
     * <p>Get the definition for a dockable component.</p>
     *
     * @param   ref component reference
     *
     * @return definition of dockable component, may be null if dockable component does not exist
     */
    public static AXml getComponentDefinition(CRef ref) {

        AXml appDefXml =  AbstractUIApplication.getUIInstance().getAppDefXml();
        // Definitions may be split over several dcomponent-defs blocks; the first block holding
        // the key wins.
        for (AXml componentDefs : appDefXml.findAll(D_COMPONENT_DEFS)) {
            AXml componentDef = componentDefs.find(D_COMPONENT_DEF + "@key", ref.getKey());
            if (componentDef != null) {
                return componentDef;
            }
        }
        return null;
    }


    /**
     * <p>Get or create an empty user preferences for a given component reference.</p>
     *
     * @param   ref         component reference
     * @param   windowPrefs user preferences of the window containing the dockable component
     *
     * @return empty user preferences of a given component
     */
    public static AXml getOrCreateComponentInstancePreferences(CRef ref, AXml windowPrefs) {

        // Preferences are matched by the full ref URI, so each instance keeps its own
        // dcomponent-pref entry.
        AXml componentPrefs = windowPrefs.find(D_COMPONENT_PREFS + '.' + D_COMPONENT_PREF + "@ref", ref.toURI());
        if (componentPrefs == null) {
            componentPrefs = AXml.createElement(D_COMPONENT_PREF);
            componentPrefs.setAttr("ref", ref.toURI());
            windowPrefs.create(D_COMPONENT_PREFS).appendChild(componentPrefs);
        }
        // The returned node is the "config" child, created if missing, not the dcomponent-pref
        // element itself.
        return componentPrefs.create("config");
    }


    /**
     * Gets suitable preferences for a <b>new</b> instance of a dockable component.
     *
     * @param   ref         component reference
     * @param   windowPrefs user preferences of the window containing the component instance of that component ref
     *                      definition
     *
     * @return suitable preferences (configuration), may be null if none were found.
     */
    public static AXml getSuitableComponentInstancePreferences(CRef ref, AXml windowPrefs) {

        AXml componentPrefsXml = windowPrefs.create(D_COMPONENT_PREFS);
        // An instance reference with its own stored preferences returns those directly and skips
        // the group search below.
        if (ref.isInstanceReference()) {
            // instance reference - keep its own settings
            AXml componentPrefXml = componentPrefsXml.find("dcomponent-pref@ref", ref.toURI());
            if (componentPrefXml != null) {
                return componentPrefXml.create("config");
            }
        }

        String groupUri = ref.getGroupRef().toURI();
        // Only parsed timestamps above this value can replace the first match, so an entry with a
        // missing, unparseable or zero timestamp wins only by being first.
        long newestTimestamp = 0;
        CRef bestRef = null;
        AXml componentPrefXml = null;
        // SimpleDateFormat is not thread-safe, so a fresh formatter is made per call; a value like
        // "05.03.2021-14:07:09.250" parses to epoch milliseconds.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy-HH:mm:ss.SSS");
        for (AXml prefXml : componentPrefsXml.findAll("dcomponent-pref")) {
            String refUri = prefXml.getAttr("ref", "");
            // This is a prefix match on the URI, so every instance ref of the same group is a
            // candidate.
            if (refUri.startsWith(groupUri)) {
                CRef candidateRef = new CRef(refUri);
                // The first entry under the group URI is taken as-is, without reading its
                // timestamp; later entries must beat newestTimestamp, which still starts at 0.
                if (bestRef == null) {
                    bestRef = candidateRef;
                    componentPrefXml = prefXml;
                } else {
                    String timestampStr = prefXml.getAttr("timestamp");
                    // Entries with no timestamp attribute are never picked unless they come first.
                    if (timestampStr != null) {
                        // A parse failure leaves -1, which never exceeds newestTimestamp (0 or
                        // higher), so a malformed timestamp cannot win.
                        long timestamp = -1;
                        try {
                            timestamp = formatter.parse(timestampStr).getTime();
                        } catch (ParseException e) {
                            // do not set timestamp
                        }
                        if (timestamp > newestTimestamp) {
                            bestRef = candidateRef;
                            componentPrefXml = prefXml;
                            newestTimestamp = timestamp;
                        } else if (timestamp == newestTimestamp) {
                            // on equal timestamps prefer references without object id or with a higher object id
                            if (candidateRef.getObjectId() == -1 || bestRef.getObjectId() < candidateRef.getObjectId()) {
                                bestRef = candidateRef;
                                componentPrefXml = prefXml;
                            }
                        }
                    }
                }
            }
        }
        if (componentPrefXml != null) {
            componentPrefXml = componentPrefXml.create("config");
        }
        return componentPrefXml;
    }



/* helper functions *************************************************************************************************** */

    /**
     * The property name for components of swing component containing a docking type component.
     */
    public static final Object CLIENT_PROPERTY_DOCKABLE_COMPONENT = "dockable-swing-component";

    /**
     * Sets given component as a dockable component inside a swing component.
     *
     * @param swingComponent    swing component which should contain a docking type component.
     * @param dockableComponent dockable component
     */
    public static void setDockableComponent(JComponent swingComponent, DockableComponent dockableComponent) {

        // Client properties are per instance, so only this component and its descendants resolve
        // to dockableComponent through getDockableComponent.
        swingComponent.putClientProperty(CLIENT_PROPERTY_DOCKABLE_COMPONENT, dockableComponent);
    }


    /**
     * Gets the dockable component via traversing the parent hierarchy above the given swing component.
     *
     * @param component the swing component which should be in a parent-child relation to the dockable component
     *
     * @return the dockable component (which is contained in one of its parents); null if none was found.
     */
    public static DockableComponent getDockableComponent(Component component) {

        // Reaching the top of the hierarchy without a match ends the recursion with null.
        if (component == null) {
            return null;
        }
        if (component instanceof JComponent) {
            JComponent c = (JComponent) component;
            Object dc = c.getClientProperty(CLIENT_PROPERTY_DOCKABLE_COMPONENT);
            // The nearest ancestor that has the property wins; a property holding another type is
            // skipped and the search goes on upward.
            if (dc instanceof DockableComponent) {
                return (DockableComponent) dc;
            }
        }
        return getDockableComponent(component.getParent());
    }
}
