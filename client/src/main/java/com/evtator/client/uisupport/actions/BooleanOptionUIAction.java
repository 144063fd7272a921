/*
 * Binds one boolean option, looked up by the "@option-key" attribute among the window's option
 * owners, to a toolbar button or a checkbox menu item. initOption resolves the option and attaches
 * a change listener that fires listenerSupport, and every component created here registers a
 * handler on listenerSupport that re-reads optionValue(). So option changes flow option → listener
 * → listenerSupport → components. The lookup runs in the constructor, again in initPhase2 if it is
 * still unresolved, and in refresh when no owner returns the same instance any more. While no
 * option is resolved, the action is disabled and the components show false.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.misc.ListenerSupport;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.BooleanOption;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.misc.OptionOwner;
import com.evtator.client.uisupport.misc.OptionOwnerService;
import com.evtator.support.xml.AXml;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

/**
 * UI action for a {@link BooleanOption}.
 *
 */
public class BooleanOptionUIAction extends UIAction {

    /**
     * Listener support
     */
    private final ListenerSupport<Void> listenerSupport = new ListenerSupport<Void>();

    /**
     * The boolean option.
     */
    private BooleanOption option;

    /**
     * Option value reversed
     */
    private boolean isReverse;

    /**
     * If true no toggle is performed
     */
    private boolean noToggle;

    /**
     * Change listener for the option
     */
    private VarChangeListener optionChangeListener;

    /**
     * Icon to use if selected e.g. for toggle buttons
     */
    private Icon selectedIcon;

    public BooleanOptionUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        String selectedIconRes = actionXml.get("@selected-icon-key");
        if (selectedIconRes != null) {
            selectedIcon = appSession.getIcon(selectedIconRes);
        }

        // Warnings are suppressed here because the owners may not provide the option yet;
        // initPhase2 repeats the lookup with warnings on.
        this.initOption(false);
    }

    /**
     * Read from the action XML on every call rather than cached, so refresh and initOption always
     * use the configured key.
     */
    public String getOptionKey() {
        return actionXml.getEx("@option-key");
    }

    @Override
    public void initPhase2() {
        if (option == null) {
            // option might be not exist in phase 1
            this.initOption(true);
        }
        super.initPhase2();
    }

    @Override
    public void refresh() {
        // check if option is still provided
        if (option != null) {
            // Compares by identity: the binding is kept only if some owner still returns the very
            // same option instance under the key. If the option was never resolved, control goes
            // straight to a new lookup.
            for (OptionOwner propertyOwner : getOptionOwners()) {
                IVar ownerOption = propertyOwner.getOption(getOptionKey());
                if (ownerOption == this.option) {
                    // still ok: refresh
                    super.refresh();
                    return;
                }
            }
        }
        // option must have changed: (re)check
        this.initOption(false);
        super.refresh();
    }

    private void initOption(boolean logWarnings) {
        // Without a window no lookup happens, the option stays null and the action stays disabled;
        // "@reverse" and "@no-toggle" then also keep their default of false.
        if (window == null) {
            return; // e.g. not called from a window: like in toolbar
        }
        this.isReverse = actionXml.getBoolean("@reverse", false);
        this.noToggle = actionXml.getBoolean("@no-toggle", false);
        // Records whether any owner existed at all, so the warning below can tell a missing owner
        // from a missing or non-boolean option.
        boolean isOptionOwner = false;
        for (OptionOwner propertyOwner : getOptionOwners()) {
            isOptionOwner = true;
            IVar ownerOption = propertyOwner.getOption(getOptionKey());
            // The first owner whose value under the key is a BooleanOption wins, and the break
            // below stops the search.
            if (!(ownerOption instanceof BooleanOption)) {
                continue; // not boolean option: keep searching
            }
            this.option = (BooleanOption) ownerOption;
            // Fired right away so that components that already exist re-read the newly resolved
            // value.
            this.listenerSupport.fireEvent(null);
            this.optionChangeListener = new VarChangeListener() {
                @Override
                public void varChanged(IVar var) {
                    BooleanOptionUIAction.this.listenerSupport.fireEvent(null);
                }
            };
            this.option.addChangeListener(this.optionChangeListener);
            break;
        }
        if (this.option == null && logWarnings) {
            if (!isOptionOwner && logWarnings) {
                logger.warning("Window does not provide service 'OptionOwner'");
            } else {
                logger.warning("Option '" + getOptionKey() + "' not found or is no boolean option");
            }
        }
    }

    private Iterable<? extends OptionOwner> getOptionOwners() {
        Iterable<? extends OptionOwner> optionOwners;
        // A window that is itself an OptionOwner is the only owner consulted, and its registered
        // OptionOwnerService instances are then ignored.
        if (window instanceof OptionOwner) {
            // use window itself as option owner (even if not registered as there was no phase 1)
            optionOwners = Collections.singleton((OptionOwner) window);
        } else {
            optionOwners = window.getServices(OptionOwnerService.class);
        }
        return optionOwners;
    }

    @Override
    public boolean calculateEnabledState() {
        // Adds a requirement to the inherited rules: the option must be resolved.
        return super.calculateEnabledState() && this.option != null;
    }

    @Override
    public void uiActionPerformed(ActionEvent e) throws Exception {
        if (option == null) {
            return;
        }
        // With "@no-toggle" the option is set to !isReverse, so the displayed value becomes true
        // each time. For example, with reverse on it is set to false, which optionValue() shows as
        // true.
        if (!this.noToggle) {
            option.toggle();
        } else {
            option.setValue(!this.isReverse);
        }
    }

    @Override
    public JComponent initToolBarItem(JComponent toolBar, AXml itemXml, AbstractApplication appManager) {
        AbstractButton button = createCustomToolbarComponent();
        toolBar.add(button);
        return button;
    }

    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
        // The menu always uses a checkbox item, whether or not a selected icon is configured.
        JMenuItem menuItem = new CheckboxMenuItem();
        menu.add(menuItem);
        return menuItem;
    }

    @Override
    public boolean useCustomToolbarComponent() {
        return true;
    }

    @Override
    public AbstractButton createCustomToolbarComponent() {
        // With a selected icon, a plain button shows the value by swapping its icon. Without one,
        // a toggle button shows it through its selected state.
        if (selectedIcon != null) {
            return new ToolbarButton();
        } else {
            return new ToolbarToggleButton();
        }
    }

    private void setupButton(AbstractButton button) {
        if (selectedIcon != null) {
            button.setIcon(optionValue() ? selectedIcon : getIcon());
        } else {
            button.setSelected(optionValue());
        }
        // The button does not take keyboard focus when clicked.
        button.setFocusable(false);
    }

    @Override
    public void dispose() {
        super.dispose();
        // The listener exists only if an option was resolved, so this also guards the option
        // dereference.
        if (optionChangeListener != null) {
            option.removeChangeListener(optionChangeListener);
        }
    }

    /**
     * JToggleButton flips its own selection on a click. The handler puts it back in line with the
     * option after each option change.
     */
    private class ToolbarToggleButton extends JToggleButton {

        public ToolbarToggleButton() {
            super(BooleanOptionUIAction.this);
            BooleanOptionUIAction.this.setupButton(this);
            BooleanOptionUIAction.this.listenerSupport.addListener(new Handler<Void>() {
                @Override
                public void handle(Void object) {
                    BooleanOptionUIAction.this.setupButton(ToolbarToggleButton.this);
                }
            });
            if (BooleanOptionUIAction.this.noToggle) {
                this.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // restore the button state from the option to avoid any toggling behavior
                        BooleanOptionUIAction.this.setupButton(ToolbarToggleButton.this);
                    }
                });
            }
        }
    }


    // -- Toolbar button icon/mode

    private class ToolbarButton extends JButton {

        public ToolbarButton() {
            super(BooleanOptionUIAction.this);
            BooleanOptionUIAction.this.setupButton(this);
            // After the platform-specific toolbar setup, border and content area are turned off so
            // that only the icon is drawn.
            MacUIUtilities.initToolbarButton(this);

            setBorderPainted(false);
            setContentAreaFilled(false);
            BooleanOptionUIAction.this.listenerSupport.addListener(new Handler<Void>() {
                @Override
                public void handle(Void object) {
                    BooleanOptionUIAction.this.setupButton(ToolbarButton.this);
                }
            });
        }

    }

    private class CheckboxMenuItem extends JCheckBoxMenuItem {

        public CheckboxMenuItem() {
            super(BooleanOptionUIAction.this);
            // Initial state is taken here, because the handler below reacts only to later option
            // events.
            setSelected(BooleanOptionUIAction.this.optionValue());
            BooleanOptionUIAction.this.listenerSupport.addListener(new Handler<Void>() {
                @Override
                public void handle(Void object) {
                    setSelected(BooleanOptionUIAction.this.optionValue());
                }
            });
        }
    }

    private boolean optionValue() {
        if (option == null) {
            return false;
        }
        boolean value = option.getValue(Boolean.FALSE);
        if (isReverse) {
            value = !value;
        }
        return value;
    }

}
