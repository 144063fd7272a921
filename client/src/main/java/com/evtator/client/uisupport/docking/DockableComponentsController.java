package com.evtator.client.uisupport.docking;

import com.evtator.client.support.application.AppService;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.awt.Window;
import java.util.List;

/**
 * The main controller manages the dockable components of a window and their docking.
 */
public interface DockableComponentsController {

    Iterable<ComponentInfo> getComponentInfos();

    ComponentInfo getComponentInfo(CRef perspectiveRef);

    /**
     * The app window hosting all the components, may NOT be <code>null</code>.
     */
    AppWindow getAppWindow();

    AbstractWindow getWindow();

    Window getWindowComponent();

    /**
     * Method to be used where there is no DockableComponent hovering in the component tree.
     */
    DockableComponent getComponentById(CRef id);

    List<DockableComponent> getComponentsByKey(String id);

    DockableComponent getComponentByKey(String id);

    /**
     * Returns all components belonging to the given group.
     * @param groupRef the group to find components for (registration in definition XML/metamodel)
     * @return list of registered components, empty list if no components found
     */
    List<DockableComponent> getComponentsOfGroup(CRef groupRef);

    List<DockableComponent> getComponentsByService(Class<? extends AppService> serviceClass);

    DockableComponent getComponentByService(Class<? extends AppService> serviceClass);

    <T extends DockableComponent> List<T> getComponentsByClass(Class<T> componentClass);

    <T extends DockableComponent> T getComponentByClass(Class<T> componentClass);

    /**
     * Docks an undocked component to the given docking panel.
     *
     * @param dockableComponent the dockable component to dock, mustn't be <code>null</code>
     * @param dockingPanel the docking panel to dock into
     */
    void dock(DockableComponent dockableComponent, DockingPanel dockingPanel, int dropIndex);

    DockableComponent getActiveDockableComponent();

    DockableComponent getFocusedDockableComponent();

    /**
     * Counts the same set returned by getComponents().
     */
    int getComponentCount();

    /**
     * List all components controlled (displayed) by the docking tabs window.
     * @return An iterable for iterating over all DockingTab instances.
     */
    Iterable<DockableComponent> getComponents();

    void resetWindow();

    /**
     * Shows the given DockingTab class inside the current docking group or instantiates
     * the component and displays it. This is the default method for showing dialog
     * screens from perspectives and other docking tabs/groups.
     * @param perspectiveRef the ref of the component (instance) to show
     */
    void showComponent(CRef perspectiveRef) throws Exception;

    boolean isComponentCloseableByUser(CRef perspectiveRef);

    /**
     * Closes the given component.
     */
    void closeComponent(CRef componentRef);

    /**
     * Instantiates the given tab instance without adding it to the
     * docked components
     * @param template the component template to instantiate
     * @return a new dockable component instance
     */
    DockableComponent instantiateComponent(DockableComponent template) throws Exception;

    DockableComponent instantiateComponent(CRef perspectiveRef, DockableComponent template) throws Exception;

    Iterable<DockingPanel> getDockingPanels();

    CRef toGlobalReference(String id);

    Object getProperty(String key);

    /**
     * Immutable holder pairing a component ref with its instance and definition XML.
     */
    class ComponentInfo {

        public final CRef componentRef;
        public final AXml instanceDefXml;
        public final AXml defXml;

        public ComponentInfo(CRef componentRef, AXml instanceDefXml, AXml defXml) {
            this.componentRef = componentRef;
            this.instanceDefXml = instanceDefXml;
            this.defXml = defXml;
        }

        public String getTitle() {
            // Reads the title from the instance definition, not defXml; returns whatever getAttr
            // gives when the attribute is absent.
            return this.instanceDefXml.getAttr("title");
        }

    }

}
