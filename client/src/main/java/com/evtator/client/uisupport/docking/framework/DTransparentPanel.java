/*
 * A docking panel that holds one dockable component at the center of a BorderLayout panel, with an
 * optional line border and an opaque panel background under a dark look and feel. The component is
 * set once through setComponent or addChild; panel children, removal and replacement throw.
 */
package com.evtator.client.uisupport.docking.framework;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

/**
 * Transparent (i.e. pass through) panel holding a single dockable component.
 */
public class DTransparentPanel extends AbstractDockingPanel {

	/**
	 * Null until a component is set.
	 */
	DockableComponent docableComponent;

	protected DTransparentPanel(int id, DefaultComponentsController controller, AXml containerDefXml, boolean isBorder) {
		super(id, controller, containerDefXml);

		setSwingComponent(new TransparentPanel(new java.awt.BorderLayout()));
		if (isBorder) {
			getComponent().setBorder(BorderFactory.createLineBorder(Colors.getTabComponentBorderColor()));
		}
		if (Colors.isDarkLookAndFeel()) {
			getComponent().setOpaque(true);
			getComponent().setBackground(Colors.getPanelBackground());
		}
	}
	
	public void setComponent(DockableComponent docComponent) {
		this.docableComponent = docComponent;
		// Unlike addChild, this does not check whether a component is already set.
		getComponent().add(docableComponent.getComponent(), BorderLayout.CENTER);
	}

	@Override
	public AXml persistLayout() {
		// With no component set, an empty "dcomponent-ref" element is written.
		return docableComponent == null ? 
			AXml.createElement("dcomponent-ref") :
			DockingLayoutManager.persistComponentRef(this, docableComponent);
	}

	@Override
	public void addChild(int index, AbstractDockingPanel panel, DockingConstraints constraints) {
		throw new IllegalStateException();
	}

	@Override
	public void addChild(int index, DockableComponent component, DockingConstraints constraints) {
		// A second component is rejected.
		if (docableComponent != null) {
			throw new IllegalStateException();
		}
		setComponent(component);
	}

	@Override
	public void removeChild(AbstractDockingPanel childPanel) {
		throw new IllegalStateException();
	}

	@Override
	public void replaceChild(AbstractDockingPanel childPanel, AbstractDockingPanel newPanel) {
		throw new IllegalStateException();
	}

	public void layoutComponents(DefaultComponentsController controller) {
		// Requires a component to be set first.
		controller.setComponentState(docableComponent, docableComponent.getContext().getState().setVisible(true));
	}
}
