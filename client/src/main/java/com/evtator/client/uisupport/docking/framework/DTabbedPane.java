/*
 * A docking panel that shows its dockable components as tabs of a TabbedPane and keeps the
 * controller's visibility and active-component state in step with tab changes. Components are
 * either collected with addComponent and turned into tabs once by layoutComponents, or inserted
 * one at a time through addChild. The components list and the tabs are matched by identity of the
 * Swing component, not by position. removeChild closes a tab, and when the last tab goes it
 * detaches the panel from its parent and disposes it. persistLayout writes the tabs back as XML,
 * and a nested listener builds the tab-list popup menu.
 */
package com.evtator.client.uisupport.docking.framework;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.uisupport.docking.CRef;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.DockableComponentsController;
import com.evtator.client.uisupport.etabbedpane.TabCloseRequestHandler;
import com.evtator.client.uisupport.etabbedpane.TabComponent;
import com.evtator.client.uisupport.etabbedpane.TabItem;
import com.evtator.client.uisupport.etabbedpane.TabbedPane;
import com.evtator.client.uisupport.etabbedpane.TabbedPaneListener;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * {@link AbstractDockingPanel} wrapping a {@link TabbedPane}.
 */
final class DTabbedPane extends AbstractDockingPanel {

	/** The list of components docked at this panel */
	protected List<DockableComponent> components = new ArrayList<DockableComponent>();

	/** Set from {@link #layoutComponents(DefaultComponentsController)} */
	protected boolean isLayouted;

	/**
	 * Denotes the state where pane is not usable at all (i.e. after disposal)
	 */
	protected boolean disposed;
	
	/**
	 * Used only by the tab-list popup, when showing a chosen component throws.
	 */
	private static final Logger logger = Logger.getLogger(DTabbedPane.class.getName());

	/**
	 * When containerDefXml is null an empty "dtabbedpane" element is used, so layoutComponents
	 * reads no "active-tab" attribute and falls back to tab 0.
	 */
	protected DTabbedPane(int id, DefaultComponentsController controller, AXml containerDefXml) {
		super(id, controller, containerDefXml != null ? containerDefXml : AXml.createElement("dtabbedpane"));

		TabbedPane tabbedPane = new TabbedPane();
		tabbedPane.setActionListenerForTabPane(new TabListListenerWithCC(controller, tabbedPane));
		setSwingComponent(tabbedPane);
		// Ids must be positive; isBelongToPanel relies on this, since its "no panel" value is -1.
		if (id <= 0) {
			throw new IllegalArgumentException("illegal panel id: " + id);
		}

		// The handler never closes the tab itself; it asks the controller, and only when the
		// controller reports the component as closeable by the user.
		tabbedPane().setTabCloseRequestHandler(new TabCloseRequestHandler() {
			@Override
			public void handleTabCloseRequested(TabbedPane tabbedPane, int tabIndex) {
				DockableComponent component = DTabbedPane.this.getDockableComponentAtTabIndex(tabIndex);

				if (controller.isComponentCloseableByUser(component.getId())) {
					controller.closeComponent(component.getId());
				}
			}
		});

		tabbedPane().addListener(new TabbedPaneListener() {

			@Override
			public void tabWillBeShown(TabbedPane tabbedPane, int index) {
			}

			@Override
			public boolean canCloseTab(TabbedPane tabbedPane, TabItem tabItem, int index) {
				// Close permission is decided in the close request handler above, not here.
				return true;
			}

			@Override
			public void tabClosed(TabbedPane tabbedPane, TabItem tabItem, int index) {				
				// After a close, the tab that is now active is reported with prevIndex -1, so no
				// component is hidden and only the new one is marked visible and active.
				if (tabbedPane.getTabCount() > 0) {
					index = tabbedPane.getActiveTabIndex();
					if (index >= 0) {
						// treat the tab that is active after closing as newly activated
						activeTabChanged(tabbedPane, -1, index);
					}
				}
			} 
			
			@Override
			public void activeTabChanged(TabbedPane tabbedPane, int prevIndex, int newIndex) {
				// prevIndex is bounds-checked here because getDockableComponentAtTabIndex guards
				// only against negative indices.
				if (prevIndex >= 0 && prevIndex < tabbedPane().getTabCount()) {
					DockableComponent prevComponent = DTabbedPane.this.getDockableComponentAtTabIndex(prevIndex);
					if (prevComponent != null) {
						controller.setComponentState(prevComponent, prevComponent.getContext().getState().setVisible(false));
					}
				}
				
				// The newly active tab's component is marked visible and becomes the controller's
				// active component.
				DockableComponent component = DTabbedPane.this.getDockableComponentAtTabIndex(newIndex);
				controller.setComponentState(component, component.getContext().getState().setVisible(true));
				controller.setActiveDockableComponent(component);
			}
		});
	}

	@Override
	protected void dispose() {
		// After this the components field is null, so the panel must not be used again.
		disposed = true;
		this.components.clear();
		this.components = null;
		super.dispose();
	}

	private TabbedPane tabbedPane() {
		// The superclass component field holds the TabbedPane passed to setSwingComponent in the
		// constructor, so this cast matches it.
		return (TabbedPane) component;
	}

	/**
	 * Takes the Swing component shown at the tab index and returns the list entry whose
	 * getComponent() is that same object, or null for a negative index or no match. Identity
	 * lookup is needed because addChild may insert a tab at any index while it always appends to
	 * the list, so tab order and list order can differ.
	 */
	private DockableComponent getDockableComponentAtTabIndex(int tabIndex) {
		if (tabIndex < 0) {
			return null;
		}
		Component awtComponent = tabbedPane().getComponentAtIndex(tabIndex);
		for (DockableComponent component : components) {
			if (component.getComponent() == awtComponent) {
				return component;
			}
		}
		return null;
	}

	@Override
	public List<DockableComponent> getChildComponents() {
		// Returns the live list, not a copy.
		return components;
	}

	@Override
	public List<AbstractDockingPanel> getChildPanels() {
		// Tabs hold only components, never nested panels.
		return Collections.emptyList();
	}

	// convenience method to add one child, must call layoutComponents
	public void addComponent(DockableComponent component) {
		// Duplicates, judged by List.contains, throw IllegalStateException; no tab is created
		// here.
		if (components.contains(component)) {
			throw new IllegalStateException("component already contained");
		}
		components.add(component);
	}

	public void layoutComponents(DefaultComponentsController controller) {
		// May run only once; tabs are appended in list order, so right after this tab index equals
		// list index.
		if (isLayouted) {
			throw new IllegalStateException("layoutComponents already called");
		}
		isLayouted = true;

		boolean visible = true; // only first tab is made visible
		
		// Becomes true if any component allows multiple instances; the add-tab action is then
		// installed once after the loop.
		boolean addTabAllowed = false;
		
		for (DockableComponent component : components) {
			JComponent swingComponent = component.createSwingComponent(this, component.getContext().getState());

			// Set tab title
			setComponentTitle(component, component.getTitle());
			
			ComponentPeer peer = controller.getPeer(component);
			// Missing properties fall back to closeable true and multiInstances false;
			// multi-instance components are always made closeable.
			boolean closeable = TypeConversion.toBoolean(peer.getProperty("closeable"), true);
			boolean multiInstancesAllowed = TypeConversion.toBoolean(peer.getProperty("multiInstances"), false);
			if (multiInstancesAllowed) {
				closeable = true;
				addTabAllowed = true;
			}
			TabItem tabItem = new TabItem(getTabTitle(component.getTitle()), null, swingComponent, closeable, peer.getTabMenuItemGenerator());
			tabbedPane().addTab(tabItem, tabbedPane().getTabCount());

			// Mark the first tab visible
			if (component.getContext().getState().isVisible() != visible) {
				// State is written only when it differs. With three components the visible flags
				// end as true, false, false.
				controller.setComponentState(component, component.getContext().getState().setVisible(visible));
			}

			visible = false;
		}

		if (addTabAllowed) {
			tabbedPane().setAddTabAction(createAddTabAction());
		}
		// With two or more tabs, "active-tab" is clamped to 0 through size-1: a value of 5 with 3
		// tabs shows tab 2, and -1 shows tab 0.
		if (components.size() > 1) {
			int activeTab = getContainerDefXml().getAttrInt("active-tab", 0);
			if (activeTab < 0) {
				activeTab = 0;
			} else if (activeTab >= components.size()) {
				activeTab = components.size() - 1;
			}
			tabbedPane().showTab(activeTab);
		}
	}
	
	private AbstractAction createAddTabAction() {
		// Finds a multi-instance component, instantiates a new component from its definition and
		// docks it with index -1, the value addChild treats as appending after the last tab.
		return new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					ComponentPeer peer = findActiveMultiInstancesComponent();
					if (peer != null) {
						DockableComponent newComponent = controller.instantiateComponent(peer.getComponent());
						controller.dock(newComponent, DTabbedPane.this, -1 /* index */);
					}
				} catch (Exception ex) {
					// Any failure is shown in an exception dialog instead of leaving the action
					// handler.
					ExceptionDialog.showDialog(controller.getWindow(), ex, null, Logger.getLogger(getClass().getName()));
				}
			}
		};
	}
	
	/**
	 * Returns the selected component's peer if it allows multiple instances; otherwise it scans
	 * the tab indices from last to first and returns the first such peer, or null if none does.
	 */
	private ComponentPeer findActiveMultiInstancesComponent() {
		// check the active component first, then iterate tabs back from the last to the first to find a component with multiInstances="true"
		DockableComponent selectedComponent = getSelectedDockableComponent();
		ComponentPeer peer = controller.getPeer(selectedComponent);
		if (TypeConversion.toBoolean(peer.getProperty("multiInstances"), false)) {
			// if active then return!
			return peer;
		} else {
			// otherwise iterate other components 
			int n = components.size();
			for (int i = n - 1; i >= 0; i--) {
				DockableComponent component = getDockableComponentAtTabIndex(i);
				if (component != null) {
					peer = controller.getPeer(component);
					if (TypeConversion.toBoolean(peer.getProperty("multiInstances"), false)) {
						return peer;
					}	
				}
			}
		}
		
		return null;		
	}
	
	private String getTabTitle(String title) {
		// Titles over 30 characters are cut to 27 characters plus "...", 30 in total; a
		// 40-character title keeps its first 27. Null passes through.
		if (title != null && title.length() > 30) {
			title = title.substring(0, 27) + "...";
		}
		return title;
	}

	@Override
	public DockableComponent getSelectedDockableComponent() {
		int index = tabbedPane().getActiveTabIndex();
		// -1 means no tab is active.
		if (index == -1) {
			return null;
		}
		return getDockableComponentAtTabIndex(index);
	}

	@Override
	public AXml persistLayout() {
		if (components.size() == 1) {
			// Ensure this panel is not persisted if only 1 tab remains
			return DockingLayoutManager.persistComponentRef(this, components.get(0));
		}
		// Children are written in list order, while "active-tab" is a tab index; the attribute is
		// omitted when no tab is active.
		AXml xml = AXml.createElement("dtabbedpane");
		xml.setAttr("id", getId());
		xml.setAttr("count", components.size());
		int activeTab = tabbedPane().getActiveTabIndex();
		if (activeTab >= 0) {
			xml.setAttr("active-tab", activeTab);
		}
		for (DockableComponent child : components) {
			xml.appendChild(DockingLayoutManager.persistComponentRef(this, child));
		}
		return xml;
	}

	@Override
	public void removeChild(DockableComponent component) {
		int tabIndex = tabbedPane().getIndexOfTabComponent(component.getComponent());
		// A component with no tab here is ignored.
		if (tabIndex == -1) {
			return;
		}

		// Take split ratio before closing
		AbstractDockingPanel parentPanel = getParentPanel();
		// Only when this removal empties the pane and its parent is a box is the ratio saved. It
		// is saved only for a split box with more than one child panel, and only if the global
		// layout has an entry for this panel id.
		if (components.size() == 1 && parentPanel instanceof AbstractDBox) {
			ComponentPeer peer = controller.getPeer(component);
			DLayoutImpl layout = (DLayoutImpl) controller.getGlobalLayoutDefinition();
			AXml panelXml = layout.findPanel(getId());
			if (panelXml != null) {
				if (parentPanel instanceof DSplitBox) {
					DSplitBox splitPanel = (DSplitBox) parentPanel;
					if (splitPanel.getChildPanels().size() > 1) {
						// take split ratio before closing pane
						double ratio = splitPanel.getLeftSideSplitRatio(this);
						// A panel entry that is itself a dcomponent-ref gets the ratio directly.
						if ("dcomponent-ref".equals(panelXml.getNodeName())) {
							storeSplitRatioInPrefs(peer, panelXml, ratio);
						} else {
							// panel ref by multiple dcomponent-ref -> add the split ratio to all
							for (AXml componentRef : panelXml.findAll("dcomponent-ref")) {
								storeSplitRatioInPrefs(peer, componentRef, ratio);
							}
						}
					}
				}
			}
		}

		// The tab is closed before the list entry is removed.
		tabbedPane().closeTab(tabIndex);
		components.remove(component);

		if (components.isEmpty()) { // if the tabbed pane is now empty -> delete from layout
			if (parentPanel != null) {
				parentPanel.removeChild(this);
			}
			// The panel is detached from its parent before being disposed.
			dispose();
		} else {
			// Remove add tab action when no more multi instance components available
			if (tabbedPane().getAddTabAction() != null && findActiveMultiInstancesComponent() == null) {
				tabbedPane().setAddTabAction(null);
			}
		}
	}

	private void storeSplitRatioInPrefs(ComponentPeer peer, AXml componentRefXml, double ratio) {
		// If the XML reference resolves to no CRef, nothing is stored. Otherwise "split-ratio" is
		// written into that component's preferences under the window's instance preference
		// element.
		CRef ref = controller.createReferenceFromComponentRef(componentRefXml);
		if (ref != null) {
			AXml windowPrefs = controller.getWindow().getInstancePreferenceElement(true);
			AXml prefs = DockingUtil.getOrCreateComponentInstancePreferences(ref, windowPrefs);
			prefs.setAttr("split-ratio", ratio);
		}
	}

	@Override
	public void removeChild(AbstractDockingPanel childPanel) {
		// Panel children are not supported, so this and the other panel operations throw.
		throw new IllegalStateException();
	}

	@Override
	public void replaceChild(AbstractDockingPanel childPanel, AbstractDockingPanel newPanel) {
		throw new IllegalStateException();
	}

	@Override
	public void addChild(int index, DockableComponent component, DockingConstraints constraints) {
		// A negative index appends after the last tab.
		if (index < 0) {
			index = tabbedPane().getTabCount();
		}
		// Recording comes first, so a duplicate throws before any Swing component is created.
		addComponent(component); // keep record of added components
		JComponent swingComponent = component.createSwingComponent(this, component.getContext().getState());

		ComponentPeer peer = controller.getPeer(component);
		// Set tab title
		setComponentTitle(component, component.getTitle());
		boolean closeable = TypeConversion.toBoolean(peer.getProperty("closeable"), true);
		boolean multiInstancesAllowed = TypeConversion.toBoolean(peer.getProperty("multiInstances"), false);
		// Unlike layoutComponents, this leaves visibility state untouched and installs the add-tab
		// action only if none is set yet.
		if (multiInstancesAllowed) {
			closeable = true;
		}
		TabItem tabItem = new TabItem(getTabTitle(component.getTitle()), null, swingComponent, closeable, peer.getTabMenuItemGenerator());
		tabbedPane().addTab(tabItem, index);

		if (multiInstancesAllowed) {
			if (tabbedPane().getAddTabAction() == null) {
				tabbedPane().setAddTabAction(createAddTabAction());
			}	
		}
	}

	@Override
	public void addChild(int index, AbstractDockingPanel panel, DockingConstraints constraints) {
		throw new IllegalStateException();
	}

	@Override
	public void activateComponent(DockableComponent component) {
		// Does nothing if the component has no tab here.
		int index = tabbedPane().getIndexOfTabComponent(component.getComponent());
		if (index != -1) {
			int prevIndex = tabbedPane().getActiveTabIndex();
			DockableComponent prevComponent = getDockableComponentAtTabIndex(prevIndex);
			// The previous component is hidden only when it differs from the one being activated.
			if (prevComponent != null && prevIndex != index) {
				controller.setComponentState(prevComponent, prevComponent.getContext().getState().setVisible(false));
			}
			tabbedPane().showTab(index);
			component.getComponent().requestFocusInWindow();
			// The component is marked visible and becomes the controller's active component after
			// its tab is shown and focus is requested.
			controller.setComponentState(component, component.getContext().getState().setVisible(true));
			controller.setActiveDockableComponent(component);
		}
	}

	@Override
	public void setComponentTitle(DockableComponent component, String tabTitle) {
		JComponent jComponent = component.getComponent(); // panel representing tab
		if (jComponent != null) {
			// The tooltip property holds the full title and is used for the comparison, while the
			// title property gets the truncated form. A 35-character title gives a 30-character
			// tab title and a full tooltip.
			String oldTitle = (String)jComponent.getClientProperty("tab-tooltip-client-property");
			if (!MiscUtil.isEqual(oldTitle, tabTitle)) {
				jComponent.putClientProperty("tab-title-client-property", getTabTitle(tabTitle));
				jComponent.putClientProperty("tab-tooltip-client-property", tabTitle);				
			}
		}
	}

	@Override
	void windowDefinitionsChanged() {
		// Reapplies every component's current title; setComponentTitle skips titles that are
		// unchanged.
		for (DockableComponent component: components) {
			setComponentTitle(component, component.getTitle());
		}
	}
	
	/**
	 * Action listener for the tab-list button: it lists this panel's components in a popup of
	 * radio items and shows the one the user picks.
	 */
	public class TabListListenerWithCC implements ActionListener {
		private DockableComponentsController componentController;
		private TabbedPane tabbedPane;
		
		public TabListListenerWithCC(DockableComponentsController componentController, TabbedPane tabbedPane) {
			this.componentController = componentController;
			this.tabbedPane = tabbedPane;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// titles and ids are parallel lists that share each index.
			List<String> titles = new ArrayList<String>();
			List<CRef> ids = new ArrayList<CRef>();
			
			int activeIndex = -1;
			// Live components belonging to this panel come first; the index of a showing component
			// becomes the active one, and if several are showing the last wins.
			for (DockableComponent component : componentController.getComponents()) {
				DockableComponentsController.ComponentInfo componentInfo = componentController.getComponentInfo(component.getId());
				if (isBelongToPanel(componentInfo)) {
					if (component.getComponent().isShowing()) {
						activeIndex = ids.size();
					}
					titles.add(component.getTitle());
					ids.add(component.getId());
				}
			}
			
			// Then component infos of this panel are added when their group ref matches none
			// already listed.
			for (DockableComponentsController.ComponentInfo componentInfo : componentController.getComponentInfos()) {
				if (! containsRef(componentInfo.componentRef, ids)) {
					if (isBelongToPanel(componentInfo)) {
						titles.add(componentInfo.getTitle());
						ids.add(componentInfo.componentRef);
					}					
				}	
			}
			
			final JPopupMenu popupMenu = new JPopupMenu();
			
			// Items end up in this order: the tabbed pane's own generated items, one radio item
			// per entry, then the active tab's own generated items.
			final Handler<JMenuItem> menuItemHandler = new Handler<JMenuItem>() {		
				@Override
				public void handle(JMenuItem object) {
					popupMenu.add(object);
				}
			};
			
			if (tabbedPane.getMenuItemGenerator() != null) {
				tabbedPane.getMenuItemGenerator().generate(menuItemHandler);
			}
			
			for (int i = 0; i < ids.size(); i++) {
				final boolean isActiveTab = (i == activeIndex);
				final CRef cRef = ids.get(i);
				String s = titles.get(i);
	
				JMenuItem menuItem = new JRadioButtonMenuItem(new AbstractAction(s) {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						// Picking the active entry does nothing; for others a failure to show the
						// component is only logged.
						if (isActiveTab) {
							return;
						}
						try {
							componentController.showComponent(cRef);	
						} catch (Exception e1) {
							logger.warning("Cann't show component: " +cRef );
						}
						
					}
				});

				menuItem.setSelected(isActiveTab);
				menuItemHandler.handle(menuItem);
			}
			
			final TabComponent activeTabComponent = tabbedPane.getActiveTabComponent();
			if (activeTabComponent != null) {
				TabItem tabItem = activeTabComponent.getTabItem();
				if (tabItem.menuItemGeneratorOpt != null) {
					tabItem.menuItemGeneratorOpt.generate(menuItemHandler);
				}
			}
			
			// The popup opens just below the tab-list menu component.
			popupMenu.show(tabbedPane.getTabListMenuComponent(), 0, tabbedPane.getTabListMenuComponent().getHeight());			
		}
		
		private boolean containsRef(CRef ref, List<CRef> ids) {
			// Refs are compared by their group refs, not by the refs themselves.
			ref = ref.getGroupRef();
			for (CRef entry : ids) {
				CRef groupRef = entry.getGroupRef();
				if (groupRef.equals(ref)) {
					return true;
				}
			}
			return false;
		}
		
		
		private boolean isBelongToPanel(DockableComponentsController.ComponentInfo componentInfo) {
			// Looks up the layout path by ref name and compares the panel id of its first
			// bottom-up entry with this panel's id. With no layout or no path, -1 is used, which
			// never equals a positive panel id, so the result is false.
			DLayoutImpl layout = (DLayoutImpl)((DefaultComponentsController)componentController).getGlobalLayoutDefinition();
			int panelId = DTabbedPane.this.getId();

			if (layout == null) {
				return false;
			}
			
			String refName = componentInfo.componentRef.getRefName();
			DLayoutPath path = layout.getPathToComponentByRef(refName);
			int componentPanelId = -1;
			if (path != null && path.getEntriesBottomUp() != null && ! path.getEntriesBottomUp().isEmpty()) {
				componentPanelId = path.getEntriesBottomUp().get(0).getPanelId();
			}
			return componentPanelId == panelId;
		}
		
		
	};
	
}
