/*
 * Builds one toolbar entry that holds several actions side by side, plus a submenu version of the
 * same actions for the rest menu. createComponent and createStockComponent both go through
 * createComponentImpl, which puts the row of controls from createCustomComponent into a
 * ToolbarItem titled by the item XML's title attribute. That item is further wrapped in an
 * EditToolbarComponent while the toolbar is editing, and always for the stock copy. createMenuItem
 * instead asks each action for its own menu item, pairing action i with item XML i.
 */
package com.evtator.client.uisupport.application.toolbar;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.ToolBar;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Toolbar element showing a group of buttons.
 * In this implementation a toolbar element is
 * basically a plain JComponent that is able
 * to create an identical menu item for the
 * 'Rest' menu.
 *
 */
public class ButtonGroupToolbarElement implements ToolbarElement {
    private UIAction[] uiActions;
    /**
     * Parallel to uiActions: entry i is the XML handed to initMenuItem for action i, so it needs
     * at least as many entries as there are actions.
     */
    private AXml[] itemXmls;
    private AXml itemXml;
    private String key;

    public ButtonGroupToolbarElement(UIAction[] uiActions, AXml[] itemXmls, AXml itemXml) {
        this.uiActions = uiActions.clone();
        this.itemXmls = itemXmls;
        this.itemXml = itemXml;
        // The key is the item XML's key attribute behind a fixed prefix, so a key of nav gives
        // buttongroup-nav.
        this.key = "buttongroup-" + itemXml.getAttr("key");
    }

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public JComponent createComponent(ToolBar toolbar, int index) {
        JComponent component = createComponentImpl(toolbar, index, toolbar.getShowText(), toolbar.getShowIcon());
        if (toolbar.isEditing()) {
            component = new EditToolbarComponent(toolbar, index, this, component);
        }
        return component;
    }

    private JComponent createComponentImpl(ToolBar toolbar, int index, boolean showText, boolean showSymbols) {
        JComponent component = createCustomComponent(toolbar);
        String text = itemXml.getAttr("title");
        ToolbarItem item = new ToolbarItem(toolbar, index, this, component, text, null);
        item.setShowText(showText);
        item.setShowSymbols(showSymbols);
        item.setup();
        return item;
    }

    /**
     * Lays the actions out left to right, each supplying its own component or getting a JButton
     * bound to it, then forces every child to one common height.
     */
    private JComponent createCustomComponent(ToolBar toolbar) {
        TransparentPanel result = new TransparentPanel();
        result.setLayout(new BoxLayout(result, BoxLayout.X_AXIS));
        result.setAlignmentX(0.5f);
        int minHeight = 0;
        for (int i = 0; i < uiActions.length; i++) {
            JComponent component = null;
            if (uiActions[i].useCustomToolbarComponent()) {
                component = uiActions[i].createCustomToolbarComponent();
            } else {
                JButton button = new JButton(uiActions[i]);
                // A null toolbar means a stock copy; there, as while editing, the button is
                // switched on at creation whatever the action's state.
                if (toolbar == null || toolbar.isEditing()) {
                    button.setEnabled(true);
                }
                component = button;
            }
            ToolbarUtil.setupToolbarButton(component);
            // Segment positions are set only with at least two actions and when isSynthetica() is
            // false; three actions become first, middle and last, while two have no middle.
            if (!AbstractUIApplication.isSynthetica() && uiActions.length >= 2) {
                // use client properties to implement the multi-button segmented look
                component.putClientProperty("JButton.buttonType", "segmentedTextured");
                if (i == 0) {
                    component.putClientProperty("Quaqua.Button.style", "toggleWest"); // first
                    component.putClientProperty("JButton.segmentPosition", "first");
                } else if (i == uiActions.length -1) {
                    component.putClientProperty("Quaqua.Button.style", "toggleEast"); // last
                    component.putClientProperty("JButton.segmentPosition", "last");
                } else {
                    component.putClientProperty("Quaqua.Button.style", "toggleCenter"); // middle
                    component.putClientProperty("JButton.segmentPosition", "middle");
                }
            }
            // track the largest minimum height
            minHeight = Math.max(minHeight, component.getMinimumSize().height);

            result.add(component);

            if (AbstractUIApplication.isSynthetica()) {
                result.add(Box.createHorizontalStrut(-8)); // let neighbouring buttons overlap
            }
        }
        // On Macintosh without Synthetica the shared height is capped at 27, so children with
        // minimum heights 22 and 30 both end up 27 high instead of 30.
        if (AppEnvironment.isMacintosh() && !AppEnvironment.isSynthetica()) {
            minHeight = Math.min(minHeight, 27);
        }
        // add border concerning rounded corners
        if (AbstractUIApplication.isSynthetica()) {
            // Every child was followed by a strut of -8, so this strut of 8 cancels the one after
            // the last control.
            result.add(Box.createHorizontalStrut(8));
        }
        // give all components the same height
        for (int i = 0; i < result.getComponentCount(); i++) {
            Dimension dim = result.getComponent(i).getMinimumSize();
            dim.height = minHeight;
            result.getComponent(i).setPreferredSize(dim);
            result.getComponent(i).setMinimumSize(dim);
            result.getComponent(i).setMaximumSize(dim);
        }

        return result;
    }

    @Override
    public boolean createMenuItem(ToolBar toolbar, JPopupMenu restMenu) {
        String text = itemXml.getAttr("title");
        JMenuItem menu = new JMenu(text);
        for (int i = 0; i < uiActions.length; i++) {
            JComponent menuItem = uiActions[i].initMenuItem(menu, itemXmls[i], AbstractApplication.getInstance());
            if (menuItem != null) {
                menu.add(menuItem);
            }
        }
        restMenu.add(menu);
        return true;
    }

    @Override
    public JComponent createStockComponent() {
        JComponent component = createComponentImpl(null, -1, true, true);
        component = new EditToolbarComponent(null, -1, this, component);
        return component;
    }

    @Override
    public AXml getItemXml() {
        return itemXml;
    }

    @Override
    public boolean isFiller() {
        return false;
    }

}
