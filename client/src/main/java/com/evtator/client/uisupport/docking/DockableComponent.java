package com.evtator.client.uisupport.docking;

import com.evtator.client.support.application.ServiceOwner;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.support.xml.AXml;

import javax.swing.JComponent;

/**
 * We need to be able to handle the specifics of different kinds of dockable components.
 * There are the following kinds:
 *  1) simple dockable components (AbstractDockableComponent subclasses)
 *  2) complex dock child windows with their own internal dock layout
 *     and a main perspective panel controlling these child windows
 *  3) the main window is treated separately.
 *
 * Only (1) are real dockable components which are managed inside the docking control.
 * In addition, components can be spontaneous dockable, i.e. they have their own
 * window but can be docked into the main window at runtime.
 */
public interface DockableComponent extends ServiceOwner {

    /**
     * Must be implemented, set a ViewContext instance to be able to access the context
     * sensitive API interfaces to access the application.
     *
     * @param context the context
     */
    void init(ComponentContext context) throws Exception;

    ComponentContext getContext();

    /**
     * The key used by the controller's getComponentById lookup.
     */
    CRef getId();

    String getTitle();

    JComponent getComponent();

    /**
     * forcedState, when given, decides the initial state of the built component in place of the
     * current one.
     */
    JComponent createSwingComponent(DockingPanel panel, ComponentState forcedState);

    void componentResized();

    /**
     * Checks if the DockingTab can become the currently active tab.
     * @return true if the tab accepts focus, false otherwise
     */
    boolean canBecomeActive();

    /**
     * Called for simple DockingTabs with a wrapping DockableSwingComponent. If not overriden
     * the call is dispatched to the wrapped Swing component. This allows using simple JComponents
     * like JLists, JTrees, etc to easily receive such signals without the need to implement a
     * real AbstractDockableComponent class.
     * @param context usually a UIActionDefinition list (Swing Commons interface) for enabling/disabling actions in a UI
     *      control, null if the action state sample is not used in a context
     * @param enabled true if the component is enabled, false otherwise
     */
    void setComponentEnabled(Object context, boolean enabled);

    /**
     * Called once after the window is shown for the first time. The tab component
     * can initialize itself at that point for smooth visual behaviour.
     */
    void windowRealized();

    /**
     * Checks whether the component may be closed.
     * @return true if the component can be closed
     */
    boolean canClose();

    /**
     * After this the component should be treated as DISPOSED and not reused.
     */
    void dispose();

    /**
     * The docking tab shall persist all interesting data inside a tree
     * node below the collection called 'preferences'.
     *
     * Preferences contain instance specific data and also defaults for
     * other instances (example widths of designer windows). These
     * defaults are passed in as the defXml.
     */
    void savePreferences(AXml context, AXml defXml);

    /**
     * Returns a specific child of the current preferences object for the given
     * component.
     * @param create if true children are created if necessary
     * @return the preference element used to save and restore component specific preferences, may be <code>null</code> if no preferences are available
     */
    AXml getPreferenceElement(AXml componentInstance, boolean create);

    /**
     * Called on each state transition of this component, including non life cycle flags like
     * visibility and focus.
     */
    void componentStateChanged(ComponentState oldState, ComponentState newState);

    /**
     * Adds this component's diagnostic data to elem, which the caller creates.
     */
    void toDebugXml(AXml elem);

    void applicationEvent(ApplicationEvent applicationEvent);

}
