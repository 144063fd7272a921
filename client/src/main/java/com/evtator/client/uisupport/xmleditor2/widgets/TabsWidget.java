/*
 * Shows a container widget whose children are split across tabs, one tab per xe:tab element, each
 * tab panel holding at most one child component. Tabs whose "visible" attribute is false stay in
 * the tab list but are left out of the tabbed pane, so a "visual index" counts only enabled tabs,
 * and that is what the pane's indices mean. The selected tab is persisted in a "temp" slot entry
 * keyed by the preferences id and, when the model has a source, written to the model as well. It
 * is read back on build and on content updates, falling back to a visible tab. In headless mode
 * Tab objects are still created but no Swing components are built.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.uisupport.etabbedpane.TabItem;
import com.evtator.client.uisupport.etabbedpane.TabbedPane;
import com.evtator.client.uisupport.etabbedpane.TabbedPaneListener;
import com.evtator.client.uisupport.xmleditor2.LayoutComponent;
import com.evtator.client.uisupport.xmleditor2.Value;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Container widget with tabs.
 */
public class TabsWidget extends AbstractContainerWidget {

	/**
	 * Callbacks receive the tab's id and its inner panel, the one holding the tab's child
	 * component, not the scroll pane around it.
	 */
	public interface TabsWidgetListener {
		void tabWillBeShown(String tabId, Container tabContainerComponent);
		void tabShown(String tabId, Container tabContainerComponent);
	}
	
	private TabbedPane tabbedPane;
	/**
	 * Reentrancy guard, set while activeTabChanged restarts editing, so a nested activeTabChanged
	 * call during that restart skips the restart block.
	 */
	private boolean tabChangeActive;
	/**
	 * All tabs in document order, hidden ones included, so positions here differ from the pane's
	 * indices whenever a tab is hidden.
	 */
	private List<Tab> tabs = new ArrayList<Tab>();
	private Tab activeTab;
	private List<TabsWidgetListener> listeners = new ArrayList<TabsWidgetListener>();
	/**
	 * Tab whose xe:tab element is being processed in createChildWidgets; addChildToAWTContainer
	 * puts each created child into this tab's panel. It is null outside that loop.
	 */
	private Tab tempTab;

	public TabsWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model) {
		super("tabs", widgetXml, xmlEditor, dialogPart, model);
	}

	/**
	 * A listener that is already registered is ignored, so each listener is notified at most once
	 * per event.
	 */
	public void addTabsWidgetListener(TabsWidgetListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeTabsWidgetListener(TabsWidgetListener listener) {
		listeners.remove(listener);
	}
	
	public String getActiveTabId() {
		return activeTab != null ? activeTab.id : null;
	}

	/**
	 * Linear search by id, and a null id returns null. With duplicate ids the first tab in
	 * document order wins.
	 */
	private Tab getTabById(String id) {
		if (id != null) {
			for (Tab tab : tabs) {
				if (tab.id.equals(id)) {
					return tab;
				}
			}
		}
		return null;
	}
	
	/**
	 * Maps a tabbed-pane index to a Tab by counting only enabled tabs. Example: with tabs A, B
	 * (hidden) and C, index 1 gives C, and an index of 2 or more gives null.
	 */
	private Tab getTabByVisualIndex(int index) {
		int i = 0;
		for (Tab tab : tabs) {
			if (tab.isEnabled()) {
				if (i == index) {
					return tab;
				}
				++i;
			}
		}
		return null;
	}

	@Override
	protected void createComponents() {
		if (!xmlEditor.isHeadless()) {
			component = tabbedPane = TabbedPane.builder().transparentHeader(true).build();
		}
		// A tab without an id attribute gets its position among all xe:tab elements as its id, so
		// the third tab becomes "2". Hidden tabs are counted, so these ids don't shift when
		// visibility changes.
		int index = 0;
		for (AXml tabXml : widgetXml.findAll("xe:tab")) {
			String tabId = tabXml.getAttr("id", String.valueOf(index++)); //$NON-NLS-1$
			Tab tab = new Tab(tabId, tabXml);
			tabs.add(tab);
			
			if (tab.isEnabled() && !xmlEditor.isHeadless()) {
				tabbedPane.addTab(tab.tabItem);
			}
		}

		if (xmlEditor.isHeadless()) {
			return;
		}

		applyFontStyle(tabbedPane, style);
		applyBorderStyles(tabbedPane, style);

		// The saved tab is preferred, first from the model source, then from the temp-slot
		// preference. If it is missing or now hidden, the first visible tab is used, which is null
		// when no tab is visible. Saving right away writes that fallback back, so the preference
		// and the model match what is shown.
		activeTab = readSavedActiveTab();
		if (activeTab == null || !activeTab.isEnabled()) {
			activeTab = getTabByVisualIndex(0);
		}
		saveActiveTab(activeTab);
		if (activeTab != null) {
			activeTab.show();
		}

		// The pane reports visual indices, so each callback maps them through getTabByVisualIndex
		// before using tab ids.
		tabbedPane.addListener(new TabbedPaneListener() {

			@Override
			public void tabWillBeShown(TabbedPane tabbedPane, int index) {

				if (!listeners.isEmpty()) {
					Tab tab = getTabByVisualIndex(index);
					if (tab != null) {
						for (TabsWidgetListener listener : listeners) {
							listener.tabWillBeShown(tab.id, tab.childContainer);
						}
					}
				}
			}

			@Override
			public void activeTabChanged(TabbedPane tabbedPane, int prevIndex, int newIndex) {

				if (!listeners.isEmpty()) {
					Tab tab = getTabByVisualIndex(newIndex);
					if (tab != null) {
						for (TabsWidgetListener listener : listeners) {
							listener.tabShown(tab.id, tab.childContainer);
						}
					}
				}
				// Only while editing runs, and not during a content update or this restart itself,
				// does a tab change stop and restart editing recursively on this widget and then
				// record and persist the new active tab.
				if (!tabChangeActive && isEditingStarted() && !isContentUpdateActive()) {
					tabChangeActive = true;
					try {
						xmlEditor.stopEditingRecursive(TabsWidget.this);
						xmlEditor.startEditingRecursive(TabsWidget.this);
						activeTab = getTabByVisualIndex(newIndex);
						assert activeTab != null : "Tab not found for index " + newIndex;
						saveActiveTab(activeTab);
					}
					finally {
						// Reset in finally, so the guard is cleared even if restarting editing
						// throws.
						tabChangeActive = false;
					}
				}
			}

			// Closing is always allowed, and tabClosed does nothing.
			@Override
			public boolean canCloseTab(TabbedPane tabbedPane, TabItem tabItem, int index) {
				return true;
			}

			@Override
			public void tabClosed(TabbedPane tabbedPane, TabItem tabItem, int index) {
			}
		});
	}

	@Override
	protected void createChildWidgets(XMLDialogPart dialogPart) {
		// Only enabled tabs get child widgets, so hidden tabs keep an empty panel.
		for (Tab tab : tabs) {
			if (tab.isEnabled()) {
				tempTab = tab; // save tab during createChildWidgets()
				xmlEditor.createChildWidgets(this, tab.tabXml, dialogPart);
			}
		}
		// Cleared so that a later addChildToAWTContainer call outside the loop trips the assertion
		// instead of writing into the last tab.
		tempTab = null;
	}

	@Override
	protected void removeAllChildComponentsFromAWTContainer() {
		if (!xmlEditor.isHeadless()) {
			for (Tab tab : tabs) {
				if (tab.childContainer != null) {
					tab.childContainer.removeAll();
				}
			}
		}
	}

	@Override
	protected void addChildToAWTContainer(LayoutComponent childComponent) {
		if (!xmlEditor.isHeadless()) {
			assert tempTab != null : "No current tab";
			// Each tab panel takes its single child in BorderLayout.CENTER, and a second add to
			// the same tab fails this check.
			Check.isTrue(tempTab.childContainer.getComponentCount() == 0, "Illegal state: more than one child component added to tab: {0}", component);
			tempTab.childContainer.add(childComponent.getSwingComponent(), BorderLayout.CENTER);
		}
	}

	/**
	 * Searches every tab's panel recursively from the top down, hidden tabs included. Returns null
	 * when the component lies in no tab.
	 */
	public String getTabIdOfComponent(LayoutComponent component) {
		for (Tab tab : tabs) {
			if (isDescendantComponent(component.getSwingComponent(), tab.childContainer)) {
				return tab.id;
			}
		}
		return null;
	}

	/**
	 * Depth-first walk over the container's children, comparing by identity.
	 */
	private boolean isDescendantComponent(Component component, Container container) {
		for (Component comp : container.getComponents()) {
			if (comp == component) {
				return true;
			} else if (comp instanceof Container) {
				if (isDescendantComponent(component, (Container)comp)) {
					return true;
				}
			}
		}
		return false;
	}


	@Override
	protected void updateContent(boolean force) {
		
		if (xmlEditor.isHeadless()) {
			return;
		}
		
		if (!isEditingStarted()) {
			return;
		}
		
		// Child widgets are destroyed first and recreated below, since changed visibility may
		// change which tabs hold children.
		destroyAllChildWidgets();

		// Visibility is re-read from each tab's XML. The pane is rebuilt, with fresh panels for
		// every tab and the first visible tab selected, only if some tab's enabled flag flipped.
		boolean mustRebuildTabs = false;
		for (Tab tab : tabs) {
			boolean wasEnabled = tab.isEnabled();
			tab.updateProperties();
			if (wasEnabled != tab.isEnabled()) {
				mustRebuildTabs = true;
			}
		}
		if (mustRebuildTabs) {
			tabbedPane.removeAllTabs();
			for (Tab tab : tabs) {
				tab.createGUI();
				if (tab.isEnabled()) {
					tabbedPane.addTab(tab.tabItem);
				}
			}
			if (tabbedPane.getTabCount() > 0) {
				tabbedPane.showTab(0);
			}
		}
		// Same selection rule as createComponents, except the fallback is the pane's current
		// selection rather than the first tab, and the choice is not saved back here.
		activeTab = readSavedActiveTab();
		if (activeTab == null || !activeTab.isEnabled()) {
			activeTab = getTabByVisualIndex(tabbedPane.getActiveTabIndex());
		}

		// With no visible tab nothing is recreated. Otherwise child widgets are recreated, the
		// active tab is selected and the layout is revalidated.
		if (tabbedPane.getTabCount() > 0) {
			assert activeTab != null : "No active tab found";
			xmlEditor.createAndInitChildWidgets(this, dialogPart);
			activeTab.show();
			validateTree();
		}
	}
	
	@Override
	public String getPreferencesId() {
		// When the base class gives no id, the first tab's id, even a hidden tab's, becomes the
		// key for the temp-slot preference.
		String id = super.getPreferencesId();
		if (id == null && !tabs.isEmpty()) {
			id = tabs.get(0).id;
		}
		return id;
	}

	/**
	 * Save selected tab in temp slot as preference and, if the model has a source, assign it to the model.
	 */
	private void saveActiveTab(Tab tab) {
		
		// Nothing is stored without a tab or a key.
		if (tab == null) return;
		String id = getPreferencesId();
		if (id == null) return;
		
		// The preference lives in a "__xml-editor.widget" node of the first "temp" slot element,
		// found by its id attribute and created on first save. Its "active-tab" attribute holds
		// the tab id.
		AXml tempSlot = xmlEditor.getSlot("temp")[0]; // $NON-NLS-1$
		AXml prefNd = tempSlot.find("__xml-editor.widget@id", id); // $NON-NLS-1$
		if (prefNd == null) {
			prefNd = tempSlot.create("__xml-editor.widget"); //$NON-NLS-1$
			prefNd.setAttr("id", id); // $NON-NLS-1$
		}
		prefNd.setAttr("active-tab", tab.id); //$NON-NLS-1$
		
		if (model.hasSource()) {
			model.setSourceValueWithCorrectContext(tab.id);
		}
	}

	/**
	 * Read selected tab, either from model or from temp slot as preference.
	 */
	private Tab readSavedActiveTab() {

		// A model source value naming an enabled tab wins, while an unknown or hidden id falls
		// through to the preference.
		Value sourceValue = model.getSourceValue();
		if (!sourceValue.isEmpty()) {
			String tabId = sourceValue.toString();
			Tab tab = getTabById(tabId);
			if (tab != null && tab.isEnabled()) {
				return tab;
			}
		}

		String id = getPreferencesId();
		if (id == null) return null;
		
		AXml tempSlot = xmlEditor.getSlot("temp")[0]; // $NON-NLS-1$
		AXml prefNd = tempSlot.find("__xml-editor.widget@id", id); // $NON-NLS-1$
		if (prefNd == null) return null;
		String tabId = prefNd.getAttr("active-tab"); //$NON-NLS-1$
		// The preference tab is returned even if it is hidden, and callers check isEnabled.
		return getTabById(tabId);
	}

	@Override
	public void makeDescendantWidgetVisible(XMLWidget widget) {
		
		JComponent component = widget.getSwingComponent();
		for (Tab tab : tabs) {
			if (tab != activeTab && tab.isEnabled()) {
				if (isDescendant(component, tab.childContainer)) {
					tab.show();
					break;
				}
			}
		}
	}

	/**
	 * Walks up the parent chain, so the cost is only the tree depth. The component itself is never
	 * compared with the container.
	 */
	private static boolean isDescendant(JComponent component, Container container) {
		Container c = component.getParent();
		while (c != null) {
			if (c == container) {
				return true;
			}
			c = c.getParent();
		}
		return false;
	}

	/**
	 * One xe:tab, holding its XML, its pane entry and its panel. updateContent calls createGUI
	 * again to replace the Swing parts when it rebuilds the pane.
	 */
	private final class Tab {

		public final String id;
		public final AXml tabXml;
		public TabItem tabItem;
		private EScrollPane scrollPane;
		public TransparentPanel childContainer;
		private boolean enabled;

		Tab(String id, AXml tabXml) {
			this.id = id;
			this.tabXml = tabXml;
			createGUI();
			updateProperties();
		}
		
		/**
		 * Builds childContainer, wrapped in a ScrollableComponent when either track flag is set,
		 * then in an EScrollPane unless "scrollpane" is false. The outermost one becomes the
		 * TabItem content. When headless it returns null and leaves the fields untouched.
		 */
		public TabItem createGUI() {

			if (xmlEditor.isHeadless()) {
				return null;
			}

			String title = tabXml.getAttr("title"); //$NON-NLS-1$
			boolean trackViewPortWidth = XMLEditor.getBooleanAttr(tabXml, "track-viewport-width", false); // $NON-NLS-1$
			boolean trackViewportHeight = XMLEditor.getBooleanAttr(tabXml, "track-viewport-height", false); // $NON-NLS-1$
			childContainer = new TransparentPanel(new BorderLayout());

			// Wrap panel into ScrollableComponent for tracking
			JComponent viewPanel = childContainer;
			if (trackViewportHeight || trackViewPortWidth) {
				ScrollableComponent scrollable = new ScrollableComponent(childContainer);
				scrollable.setTrackViewportWidth(trackViewPortWidth);
				scrollable.setTrackViewportHeight(trackViewportHeight);
				viewPanel = scrollable;
			}

			// The background goes on the scroll pane and its viewport when scrolling, and on the
			// view panel itself otherwise.
			if (XMLEditor.getBooleanAttr(tabXml, "scrollpane", true)) { // $NON-NLS-1$
				scrollPane = new EScrollPane();
				scrollPane.setViewportView(viewPanel);
				if (style.backgroundColor != null) {
					scrollPane.setBackground(style.backgroundColor);
					scrollPane.getViewport().setBackground(style.backgroundColor);
				}
				tabItem = new TabItem(title, null, scrollPane, false, null);
			}
			else {
				scrollPane = null;
				if (style.backgroundColor != null) {
					viewPanel.setBackground(style.backgroundColor);
				}
				tabItem = new TabItem(title, null, viewPanel, false, null);
			}
			
			return tabItem;
		}

		/** 
		 * Return tab enabled flag. False if disabled via "visible" property of tab.
		 */
		public boolean isEnabled() {
			return enabled;
		}

		/** 
		 * Return 0-based index of tab in visible (enabled) tabs. -1 if tab is not enabled.
		 */
		public int getVisualIndex() {
			// Counts enabled tabs up to and including this one, starting from -1. Example: with A,
			// B (hidden) and C, C gets 1.
			if (!isEnabled()) {
				return -1;
			}
			int i = -1;
			for (Tab tab : tabs) {
				if (tab.isEnabled()) {
					++i;
				}
				if (tab == this) {
					return i;
				}
			}
			return -1;
		}

		public void show() {
			// Hidden tabs have no pane index, so show does nothing for them.
			if (isEnabled()) {
				tabbedPane.showTab(getVisualIndex());
				TabsWidget.this.activeTab = this;
			}
		}

		public void updateProperties() {
			// Re-read on every content update, and a missing "visible" means enabled. The title
			// line needs tabItem, so createGUI must run first, as the constructor does.
			enabled = XMLEditor.getBooleanAttr(tabXml, "visible", true); // $NON-NLS-1$
			if (!xmlEditor.isHeadless()) {
				String title = tabXml.getAttr("title"); // $NON-NLS-1$
				((JComponent)tabItem.component).putClientProperty("tab-title-client-property", title);
			}
		}
		
		@Override
		public String toString() {
			// Shows the id and visual index, for example "2 (1)", or "-1" for a hidden tab.
			return id + " (" + getVisualIndex() + ")"; // $NON-NLS-1$//$NON-NLS-2$
		}
		
	}

}
