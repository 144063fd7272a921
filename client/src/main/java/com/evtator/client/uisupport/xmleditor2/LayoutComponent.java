package com.evtator.client.uisupport.xmleditor2;

import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Represents a component in a tree which can be a container or a simple component.
 * Layout constraints etc. of simple components can be parsed from AXml, and they will be layed out
 * in a special class (e.g. WeightedBoxLayout).
 */
public class LayoutComponent
{
    protected LayoutComponent parentContainer;
    /** Swing component */
    protected JComponent component;
    protected String name;
    protected Style style;
    /** Constraints for the WeightedBoxLayout, if the swing component is added to a container with such
     * a layout manager. */
    public Constraints constr;

    /** If true, this LayoutComponent can have children. */
    private boolean isContainer;
    /**
     * -1 means "never measured"; debugComponentTree leaves out the time-ms attribute while it is
     * -1.
     */
    private double timeMs = -1;
    /** Only set if isContainer. */
    protected ArrayList<LayoutComponent> subComponents = null;


    protected LayoutComponent(JComponent component, Style style, Constraints constr, boolean isContainer) {
        this(null, component, isContainer);
        setStyleAndConstraints(style, constr);
    }

    protected LayoutComponent(JComponent component, Constraints constr, boolean isContainer) {
        this(null, component, isContainer);
        setStyleAndConstraints(null, constr);
    }

    protected LayoutComponent(String name, Style style, Constraints constr, boolean isContainer) {
        this(name, null, isContainer);
        setStyleAndConstraints(style, constr);
    }

    protected LayoutComponent(String name, JComponent component, boolean isContainer) {
        if (name == null || name.length() == 0) {
            // A null or empty name falls back to the simple class name of the Swing component,
            // e.g. "javax.swing.JPanel" gives "JPanel"; with no name, component must not be null.
            String compClassName = component.getClass().getName();
            int lastDotIndex = compClassName.lastIndexOf('.');
            name = compClassName.substring(lastDotIndex+1);
        }
        this.name = name;
        this.component = component;
        this.isContainer = isContainer;
        // Only containers get a child list, so getSubComponents and the other child operations
        // need isContainer to be true.
        if (isContainer)
            subComponents = new ArrayList<LayoutComponent>();
    }

    public LayoutComponent getParentContainer() {
        return parentContainer;
    }

    protected void setStyleAndConstraints(Style style, Constraints constr) {
        this.style = style;
        this.constr = constr;
    }

    /** Resets the components content. */
    protected void doUpdateContent() {
        // empty base implementation; override if necessary
    }

    /** Same as {@link #doUpdateContent()} but measures the time it takes; errors are swallowed. */
    final double doUpdateContentDebug() {
        // A failed update still records its elapsed time, so the debug tree shows how long the
        // failing call ran before it threw.
        double timeStart = System.nanoTime();
        try {
            doUpdateContent();
        } catch (Throwable e) {
            // doUpdateContent throws an throwable, we need to freeze the timer!
            timeMs = (System.nanoTime() - timeStart) / 1e6;
            return timeMs;
        }
        timeMs = (System.nanoTime() - timeStart) / 1e6;
        return timeMs;
    }

    /**
     * Starts the editing on this component. Override this for components which support editing.
     */
    protected void doStartEditing() {
        // empty base implementation; override if necessary
    }

    /**
     * Stops the editing on this component. Override this for components which support editing.
     */
    protected void doStopEditing() {
        // empty base implementation; override if necessary
    }

    /** This is the swing component that represents this LayoutComponent. */
    public final JComponent getSwingComponent() {
        return component;
    }

    /**
     * Returns the component which should receive the focus. Usually, this is simply the return value of
     * {@link #getSwingComponent()}, but subclasses may return a nested component instead.
     */
    public JComponent getFocusableSwingComponent() {
        return getSwingComponent();
    }

    public boolean isFocusOwner() {
        return component != null ? component.isFocusOwner() : false;
    }

    public final boolean isContainer() {
        return isContainer;
    }

    /** Could be overridden if a custom iterator is needed. */
    public Iterator<LayoutComponent> getSubComponents() {
        return subComponents.iterator();
    }

    /** Could be overriden for better performance. */
    public int getCountSubComponents() {
        return isContainer ? subComponents.size() : 0;
    }

    public final String getName() {
        return name;
    }

    final void checkContainer() {
        if (!isContainer)
            throw new IllegalStateException("component "+name+" is not a container");
    }

    /** Adds a non null layout component.
     * @param addToAWTContainer normally, you want this to be true, as you want to have the
     *        component added to its Swing container. However, if you dynamically update a
     *        container, you want to set it to false, and add components separately in one, so doing
     *        the update is faster.
     */
    protected void add(LayoutComponent comp, boolean addToAWTContainer) {
        checkContainer();
        // A component can have only one parent; it has to be removed from its old container before
        // it is added again.
        if (comp.parentContainer != null)
            throw new IllegalStateException("add: added component already has a parent");
        subComponents.add(comp);
        // With addToAWTContainer false, only the logical tree changes and the caller has to add
        // the Swing child later.
        if (addToAWTContainer && comp.component != null)
            addChildToAWTContainer(comp);
        // The parent is set before the addedToContainer callback runs, so overrides can already
        // see their container through getParentContainer.
        comp.parentContainer = this;
        comp.addedToContainer(this);
    }

    /** Used to remove children from awt container. Only may be overriden
     *  for custom layout manager components, which handle removal of child components.
     */
    protected void removeAllChildComponentsFromAWTContainer() {
        if (component != null) {
            component.removeAll();
        }
    }

    /** Only may be overriden for custom layout manager components, which handle adding of additional components. */
    protected void addChildToAWTContainer(LayoutComponent childComponent) {
        if (component != null) {
            component.add(childComponent.component, childComponent.constr);
        }
    }

    /** Called after LayoutComponent has been added to a container. Overridable callback.
     *  Do *not* call it from external code.
     */
    protected void addedToContainer(LayoutComponent container) {
    }

    /** Inserts a non null layout component before an existing one.
     *  Warning: This method does NOT refresh the component itself. Caller is responsible
     *  to do that.
     */
    protected final void insertBefore(LayoutComponent comp, LayoutComponent insertBefore, boolean addToAWTContainer) {
        checkContainer();
        if (comp.parentContainer != null)
            throw new IllegalStateException("insertBefore: added component already has a parent");
        // Children are matched by equals, and the same list index is then used for the Swing
        // container, so both trees have to stay in the same order.
        int index = subComponents.indexOf(insertBefore);
        if (index == -1)
            throw new IllegalArgumentException("insertBefore: insertBefore component is not a child of this container");
        subComponents.add(index, comp);
        if (addToAWTContainer && this.component != null && comp.component != null) {
            // Removing first keeps the Swing child from appearing twice; unlike add, this method
            // never calls addedToContainer.
            this.component.remove(comp.component);
            this.component.add(comp.component, comp.constr, index);
        }
        comp.parentContainer = this;
    }

    /** Removes a non null layout component.
     *  Warning: This method does NOT refresh the component itself. Caller is responsible
     *  to do that.
     */
    protected final void remove(LayoutComponent comp, boolean removeFromAWTContainer) {
        checkContainer();
        // Checks the parent link instead of searching the list, so a child that was added through
        // another container is refused.
        if (comp.parentContainer != this)
            throw new IllegalStateException("remove: component is not part of this container");
        subComponents.remove(comp);
        if (removeFromAWTContainer && this.component != null && comp.component != null)
            this.component.remove(comp.component);
        comp.parentContainer = null;
    }

    /** Removes all components of this container, and recursively of sub containers. */
    protected final void removeAllChildComponentsRecursive(boolean removeFromAWTContainer) {
        checkContainer();
        // The logical tree is cleared first, then the Swing children are removed once in a single
        // call instead of one at a time.
        removeAllChildComponentsRecursiveInternal();
        if (removeFromAWTContainer && component != null)
            removeAllChildComponentsFromAWTContainer();
    }

    private void removeAllChildComponentsRecursiveInternal() {
        for (Iterator<LayoutComponent> iter = subComponents.iterator(); iter.hasNext();) {
            LayoutComponent subComponent = iter.next();
            // Grandchildren lose their parent links too, so every node below this one can be added
            // to another container afterwards.
            if (subComponent.isContainer)
                subComponent.removeAllChildComponentsRecursiveInternal();
            subComponent.parentContainer = null;
        }
        subComponents.clear();
    }

    /** Searches for a child component which has the swing component {@code swingComponent} as its
     * getSwingComponent() instance.
     */
    public final LayoutComponent findComponent(Component swingComponent) {
        // Only direct children are searched, and they are matched by identity.
        if (component == null || swingComponent == null)
            return null;
        checkContainer();
        for (Iterator<LayoutComponent> iter = subComponents.iterator(); iter.hasNext();) {
            LayoutComponent subComp = iter.next();
            if (subComp.component == swingComponent)
                return subComp;
        }
        return null;
    }

    /**
     * Revalidates and repaints this component. Use only if really necessary. Use {@link #validateComponent()}
     * instead, to just validate this component after changes on it.
     */
    public final void validateTree() {
        if (component != null) {
            component.revalidate();
            component.repaint();
        }
    }

    /**
     * Invalidates this component and validates its parent container. If you change a subcomponent, call this
     * to relayout just the appropriate part of the tree.
     */
    public final void validateComponent() {
        if (component == null)
            return;
        if (parentContainer != null && parentContainer.component != null) {
            component.invalidate();
            // The parent is validated directly, so only this subtree is laid out again instead of
            // asking for a revalidate of the whole window; a parent without a Swing component
            // falls back to a revalidate.
            parentContainer.component.validate();
        } else
            component.revalidate();
    }

    /** Creats an AXml tree which represents the internal tree of LayoutComponents. This is for debugging and understanding,
     * how the hierarchy of components is structured.
     */
    public AXml debugComponentTree() {
        AXml elem;
        if (this.isContainer) {
            elem = AXml.createElement("container");
            elem.setAttr("name", name);
            elem.setAttr("object-id", System.identityHashCode(component));
            elem.setAttr("class", getClass().getSimpleName());
            addDebugInfo(elem);
            if (timeMs != -1)
                elem.setAttr("time-ms", timeMs);
            addConstraintsDebugInfo(component, constr, elem);
            for (Iterator<LayoutComponent> iter = subComponents.iterator(); iter.hasNext();) {
                LayoutComponent child = iter.next();
                elem.appendChild(child.debugComponentTree());
            }
        } else {
            elem = AXml.createElement("component");
            elem.setAttr("name", name);
            elem.setAttr("object-id", System.identityHashCode(component));
            elem.setAttr("class", getClass().getSimpleName());
            addDebugInfo(elem);
            if (timeMs != -1)
                elem.setAttr("time-ms", timeMs);
            addConstraintsDebugInfo(component, constr, elem);
        }
        return elem;
    }

    /** Hook for debug info subclasses may want to add. */
    protected void addDebugInfo(AXml containerElem) {
    }

    /** Creates an AXml tree which represents the AWT component tree.
     *  This is for debugging and understanding, how the hierarchy of components is structured.
     */
    public AXml debugAWTComponentTree() {
        if (component == null)
            return null;
        return debugAWTComponentTree(component, constr);
    }

    private static AXml debugAWTComponentTree(Component component, Constraints constr) {
        AXml elem = AXml.createElement("component");
        elem.setAttr("class", component.getClass().getName());
        elem.setAttr("object-id", System.identityHashCode(component));
        elem.setAttr("visible", component.isVisible());
        elem.setAttr("displayable", component.isDisplayable());
        elem.setAttr("bounds", toString(component.getBounds()));
        if (component instanceof JComponent) {
            Border border = ((JComponent) component).getBorder();
            if (border != null) {
                Insets insets = border.getBorderInsets(component);
                // The border attribute is written only when all four insets are positive; a border
                // with any zero side is left out.
                if (insets != null && insets.top > 0 && insets.left > 0 && insets.bottom > 0 && insets.right > 0) {
                    elem.setAttr("border", toString(insets));
                }
            }
        }
        if (constr != null)
            addConstraintsDebugInfo(component, constr, elem);
        if (component instanceof Container) {
            Container container = (Container) component;
            if (container.getComponentCount() > 0) {
                LayoutManager layoutManager = container.getLayout();
                WeightedBoxLayout boxLayout = null;
                String layoutStr = "none";
                if (layoutManager != null) {
                    layoutStr = layoutManager.getClass().getName();
                    int indexLastPoint = layoutStr.lastIndexOf('.');
                    layoutStr = layoutStr.substring(indexLastPoint+1);
                }
                if (layoutManager instanceof WeightedBoxLayout) {
                    boxLayout = (WeightedBoxLayout)layoutManager;
                    String name = boxLayout.getName();
                    if (name != null && name.length() > 0)
                        layoutStr += "("+name+")";
                }
                elem.setAttr("layout", layoutStr);
                for (Component subComp : container.getComponents()) {
                    Constraints componentConstraints = null;
                    if (boxLayout != null)
                        componentConstraints = boxLayout.getConstraints(subComp);
                    elem.appendChild(debugAWTComponentTree(subComp, componentConstraints));
                }
            }
        }
        return elem;
    }

    private static void addConstraintsDebugInfo(Component comp, Constraints constr, AXml elem) {
        if (comp == null || constr == null)
            return;
        // -1 marks a weight or size that is not set; those values are left out of the debug
        // output.
        if (constr.weightX != -1)
            elem.setAttr("weight-x", constr.weightX);
        if (constr.weightY != -1)
            elem.setAttr("weight-y", constr.weightY);
        elem.setAttr("align-x", constr.alignX);
        elem.setAttr("align-y", constr.alignY);
        if (constr.minSize.height != -1 || constr.minSize.width != -1)
            elem.setAttr("constr-min", constr.minSize.toShortString());
        if (constr.maxSize.height != -1 || constr.maxSize.width != -1)
            elem.setAttr("constr-max", constr.maxSize.toShortString());
        if (constr.prefSize.height != -1 || constr.prefSize.width != -1)
            elem.setAttr("constr-pref", constr.prefSize.toShortString());
        // The component's real minimum, preferred and maximum sizes are written next to the
        // constraint sizes, so the two can be compared.
        Dimension dim = comp.getMinimumSize();
        elem.setAttr("comp-min", new Size(dim).toShortString());
        dim = comp.getPreferredSize();
        elem.setAttr("comp-pref", new Size(dim).toShortString());
        dim = comp.getMaximumSize();
        elem.setAttr("comp-max", new Size(dim).toShortString());
    }

    protected static String toString(Rectangle rect) {
        if (rect == null)
            return "null";
        return rect.x+", "+rect.y+", "+rect.width+", "+rect.height;
    }

    protected static String toString(Insets insets) {
        if (insets == null)
            return "null";
        return insets.top+", "+insets.left+", "+insets.bottom+", "+insets.right;
    }

    protected static String toString(Size size) {
        if (size == null)
            return "null";
        return size.toShortString();
    }

    @Override
    public String toString() {
        if (name != null)
            return name;
        return super.toString();
    }
}
