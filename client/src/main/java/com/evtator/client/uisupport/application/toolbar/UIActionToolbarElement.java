/*
 * Turns a UIAction, plus its optional item XML, into a toolbar element that can build its own
 * toolbar component, a rest-menu entry, or a stock component for toolbar editing. Component
 * creation goes through createComponentInternal, which builds either the action's custom component
 * (set up by ToolbarUtil and given client properties from the XML) or a ToolbarLabel, and wraps
 * the result in a ToolbarItem. In editing mode, and always for stock components, that item is
 * wrapped once more in an EditToolbarComponent. The inner ToolbarJButton is a button bound to the
 * same action that can pin its size and paints a small menu indicator.
 */
package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.ToolBar;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Describes a toolbar element based on a UIAction.
 */
public class UIActionToolbarElement implements ToolbarElement {

    private UIAction uiAction;
    private AXml itemXml;
    private String key;

    /**
     * Constructor.
     */
    public UIActionToolbarElement(UIAction uiAction, AXml itemXml) {
        this.uiAction = uiAction;
        this.itemXml = itemXml;
        // The key is fixed at construction: an action key of "save" gives the key "action-save".
        this.key = "action-" + uiAction.getActionKey();
    }

    /**
     * Returns the key for this toolbar element.
     */
    @Override
    public Object getKey() {
        return key;
    }

    /**
     * Returns the item xml defintion for this toolbar element.
     */
    @Override
    public AXml getItemXml() {
        return itemXml;
    }

    /**
     * Returns always false.
     */
    @Override
    public boolean isFiller() {
        return false;
    }

    /**
     * Creates the toolbar component defined by this toolbar element.
     */
    @Override
    public JComponent createComponent(ToolBar toolbar, int index) {
    	JComponent component = createComponentInternal(toolbar, index);
		// In editing mode the built component is enabled whatever the action's state, then
		// wrapped; outside editing it is returned as built.
		if (toolbar.isEditing()) {
			component.setEnabled(true);
			component = new EditToolbarComponent(toolbar, index, this, component);
		}
		return component;
    }
    
    private ToolbarItem createComponentInternal(ToolBar toolbar, int index) {
    	// A null toolbar, as passed by createStockComponent, shows both icon and text.
    	boolean showIcon = (toolbar == null)? true : toolbar.getShowIcon();
    	boolean showText = (toolbar == null)? true : toolbar.getShowText();
       	if (uiAction.useCustomToolbarComponent()) {
    		// create a custom toolbar component
    		JComponent customComponent = uiAction.createCustomToolbarComponent();
    		ToolbarUtil.setupToolbarButton(customComponent);
    		addClientProperties(customComponent, itemXml);
            // The custom branch passes no UIAction to the wrapper, while the label branch below
            // passes it.
            ToolbarItem customComponentWrapper = new ToolbarItem(toolbar, index, this, customComponent, uiAction.getText(),
                    null);
            customComponentWrapper.setShowSymbols(showIcon);
            customComponentWrapper.setShowText(showText);
            customComponentWrapper.setup();
            return customComponentWrapper;
    	} else {
    		// create a label as toolbar component
    		ToolbarLabel iconLabel = new ToolbarLabel(uiAction, getIcon());
    		iconLabel.setShowPopupIndicator(uiAction.hasMenu()); // popup indictor
    		// The label is registered through the action's weak-reference listener method so it
    		// can follow later property changes of the action.
    		uiAction.addWeakRefPropertyChangeListener(iconLabel);
    		ToolbarItem toolbarItem = new ToolbarItem(toolbar, index, this, iconLabel, uiAction.getText(),
    				uiAction);
            toolbarItem.setShowSymbols(showIcon);
            toolbarItem.setShowText(showText);
    		toolbarItem.setHighlightingEnabled(true);
    		toolbarItem.setup();
    		toolbarItem.setToolTipText(uiAction.getTooltipText());
    		return toolbarItem;
    	}
    }
    
    /**
     * Tries to create a menuitem for this toolbar element and adds it to the rest menu. Returns whether a menu item
     * was created. The menu item description is based on the inner menu description of the toolbar item.
     */
    @Override
    public boolean createMenuItem(ToolBar toolbar, JPopupMenu restMenu) {
		// The action may decline to build a menu item; then nothing is added and false is
		// returned, and ToolbarPanel.setup only adds its rest menu button after some element has
		// returned true.
		JComponent menuItem = uiAction.initMenuItem(restMenu, itemXml, AbstractUIApplication.getUIInstance());
		if (menuItem != null) {
			restMenu.add(menuItem);
		}
		return menuItem != null;
    }

	@Override
	public JComponent createStockComponent() {
		// Index -1 and a null toolbar mark a component that belongs to no toolbar; it is always
		// wrapped for editing.
		ToolbarItem component = createComponentInternal(null, -1);
		return new EditToolbarComponent(null, -1, this, component);
	}

    /**
     * Returns the icon for this UIAction.
     */
    private Icon getIcon() {
        Icon icon = uiAction.getIcon();
        // fallback to a "generic server action" icon
        if (icon == null) {
            // Used only when the action has no icon of its own.
            icon = AbstractUIApplication.getInstance().getIcon("server-action");
        }
        return icon;
    }
    
    @Override
    public String toString() {
    	return "UIAction: "+uiAction.getText();
    }

	/**
	 * A JButton which is associated with an UIAction. This component is used by the toolbar panel.
	 */
	public class ToolbarJButton extends JButton implements ToolbarComponent {

		private ToolBar toolBar;
		private int index;
		private Dimension fixedSize;

		public ToolbarJButton(ToolBar toolBar, int index) {
			super(uiAction);

			this.toolBar = toolBar;
			this.index = index;
			setContentAreaFilled(false);
   	        // Remove 3D appearance
	        setBorderPainted(false);
		 }

		@Override
		public int getIndex() {
			return index;
		}
		@Override
		public ToolBar getToolbar() {
			return toolBar;
		}
		@Override
		public ToolbarElement getToolbarElement() {
			return UIActionToolbarElement.this;
		}

		@Override
		public void paint(Graphics g) {
			super.paint(g);
			// The colour follows the action's enabled state, not the button's own enabled flag.
			if (getAction().isEnabled()) {
				g.setColor(Color.BLACK);
			} else {
				g.setColor(Color.GRAY);
			}
			if (uiAction.hasMenu()) {
				// menu indicator
				Dimension size = getSize();
				// A small down-pointing triangle in the bottom-right corner: for a 30x24 button it
				// covers x 23..27 at y 18, x 24..26 at y 19 and x 25 at y 19..20.
				g.drawLine(size.width - 7, size.height - 6, size.width - 3, size.height - 6);
				g.drawLine(size.width - 6, size.height - 5, size.width - 4, size.height - 5);
				g.drawLine(size.width - 5, size.height - 4, size.width - 5, size.height - 5);
				if (getAction().isEnabled()) {
					// For an enabled action, light gray pixels are set at the outer ends of the
					// two lower rows, beside the black triangle.
					g.setColor(Color.LIGHT_GRAY);
					g.drawLine(size.width - 7, size.height - 5, size.width - 7, size.height - 5);
					g.drawLine(size.width - 3, size.height - 5, size.width - 3, size.height - 5);
					g.drawLine(size.width - 6, size.height - 4, size.width - 6, size.height - 4);
					g.drawLine(size.width - 4, size.height - 4, size.width - 4, size.height - 4);
				}
			}
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			repaint();
		}

		/**
		 * A non-null size replaces the preferred, minimum and maximum sizes alike; null restores
		 * the sizes computed by JButton.
		 */
		public void setFixedSize(Dimension size) {
			fixedSize = size;
		}

		@Override
		public Dimension getPreferredSize() {
			return (fixedSize != null)? fixedSize : super.getPreferredSize();
		}

		@Override
		public Dimension getMinimumSize() {
			return (fixedSize != null)? fixedSize : super.getMinimumSize();
		}

		@Override
		public Dimension getMaximumSize() {
			return (fixedSize != null)? fixedSize : super.getMaximumSize();
		}
	}

    private static void addClientProperties(JComponent component, AXml itemXml) {
    	if (itemXml != null) {
    		// Each "client-property" child adds one client property from its key and value
    		// attributes; with no item XML the component is left unchanged.
    		for (AXml propXml = itemXml.find("client-property"); propXml != null; propXml = propXml.findNext("client-property")) {
    			component.putClientProperty(propXml.get("@key"), propXml.get("@value"));
    		}
    	}
    }
}
