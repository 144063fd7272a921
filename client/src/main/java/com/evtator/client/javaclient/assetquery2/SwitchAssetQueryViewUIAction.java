/*
 * Action that switches an AssetQueryComponent to the view named by its view key. The key comes
 * from the action XML's view-key attribute, or from the menu item's key attribute when a menu item
 * is given. initPhase2 looks up the title of the dialog whose type matches the component's view
 * type and whose key matches, and that title is passed along when the action fires. setComponent
 * must run before initPhase2 and before the action is performed, since both use queryComponent. It
 * also registers this action as a property listener, so the toggle button's selected state follows
 * the component's current view key.
 */
package com.evtator.client.javaclient.assetquery2;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.support.util.Check;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JToggleButton;

/**
 * Action to switch the expert search view / mode.
 */
public class SwitchAssetQueryViewUIAction extends UIAction implements PropertyChangeListener {

    /**
     * Identifies the target view; both constructors check it with Check.notNull.
     */
    private final String viewKey;
    /**
     * Title of the matching dialog definition; it stays null when initPhase2 finds no match.
     */
    private String title;
    private AssetQueryComponent queryComponent;
    /**
     * Created only by createCustomToolbarComponent.
     */
    private JToggleButton toggleButton;

    /**
     * Constructor.
     *
     * @param state ApplicationSession
     * @param window AppWindow
     * @param actionXml XML
     */
    public SwitchAssetQueryViewUIAction(ApplicationSession state, AppWindow window, AXml actionXml) {
        super(state, window, actionXml);
        viewKey = actionXml.get("@view-key");
        Check.notNull(viewKey, "View key is not defined");
    }

    public SwitchAssetQueryViewUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml) {
        super(uiActionController, actionXml, menuItemXml);
        String key = actionXml.get("@view-key");
        if (menuItemXml != null) {
            // The menu item's key overrides the action's view-key, and the action's value serves
            // as the default when the menu item has no key.
            key = menuItemXml.get("@key", key);
        }
        viewKey = key;
        Check.notNull(viewKey, "View key is not defined");
    }

    @Override
    public void initPhase2() {
        // fetch title from widget variant definition
        AXml xml = appSession.getDialogDefinitionXml();
        if (xml == null) {
            throw new RuntimeException("No dialog definiton");
        }
        AXml parentElement = xml.find("dialogs");
        if (parentElement == null) {
            throw new RuntimeException("dialogs element not found in dialog definition");
        }
        boolean found = false;
        String foundTitle = null;
        // Requires setComponent to have run first, because queryComponent is read here.
        String winType = queryComponent.getViewType();
        for (AXml dialogElement = parentElement.find("dialog"); dialogElement != null;
                dialogElement = dialogElement.findNext("dialog")) {
            String type = dialogElement.get("@type", "");
            // A dialog matches only when its type equals the component's view type and its key
            // equals viewKey. The loop stops at the first such dialog.
            if (type.equals(winType)) {
                String dialogTitle = dialogElement.get("@title", "");
                String key = dialogElement.get("@key", "");
                if (key.equals(viewKey)) {
                    foundTitle = dialogTitle;
                    found = true;
                    break;
                }
            }
        }
        this.title = foundTitle;
        // A missing key is only logged. Initialisation continues, and the title stays null.
        if (!found) {
            logger.warning("Key not found in assetquery widget variants: '"+viewKey+"'");
        }
        super.initPhase2();
    }

    @Override
    public void setComponent(DockableComponent component) {
        super.setComponent(component);
        // The cast assumes an AssetQueryComponent. Listening to its property changes keeps the
        // enabled and selected states current.
        queryComponent = (AssetQueryComponent)component;
        queryComponent.addPropertyChangeListener(this);

        if (component != null && component.getComponent() != null) {
            // Binds the shortcut in the component's focused-window input map, so the key fires
            // this action whenever that window has focus.
            component.getComponent().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(getShortcut(), getActionKey());
            component.getComponent().getActionMap().put(getActionKey(), this);
        }
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        // Passes the title found in initPhase2, which may be null.
        queryComponent.changeWindowView(viewKey, title);
    }

    @Override
    public boolean useCustomToolbarComponent() {
        return true;
    }

    @Override
    public JToggleButton createCustomToolbarComponent() {
        // use JToggleButton to show initial state - and keep updated when the query widget changes
        toggleButton = new JToggleButton(this);
        // The button shows only the icon, with the text moved to the tooltip. It is not focusable,
        // so clicking it leaves focus where it was.
        toggleButton.setIcon(getIcon());
        toggleButton.setText(null);
        toggleButton.setToolTipText(getText());
        toggleButton.setFocusable(false);
        // Sets the initial selection before the button is returned.
        updateSelectedState();
        return toggleButton;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Every property change of the component re-evaluates both the enabled and the selected
        // state, whatever the property name.
        updateEnabledState();
        updateSelectedState();
    }

    private void updateSelectedState() {
        // Selected exactly when the component's current view key equals this action's key.
        boolean selected = viewKey.equals(this.queryComponent.getWindowViewKey());
        // toggleButton is created only in createCustomToolbarComponent, so a property change that
        // comes before that would find it null and is skipped.
        if (toggleButton != null) {
            toggleButton.setSelected(selected);
        }
    }

    @Override
    public void dispose() {
        // Unregisters from the component before super.dispose, so the component stops calling back
        // into this action.
        queryComponent.removePropertyChangeListener(this);
        super.dispose();
    }
}
