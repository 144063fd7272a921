/*
 * Builds a toolbar drop-down whose items come from the comma-separated item-list attribute of the
 * action XML, and keeps its selection in step with a HasDropDown service found on the window.
 * myInit runs from the constructor. It takes the service's Converter, turns each configured token
 * into a T, and registers a change listener that pushes user selections to the service. refresh
 * pulls the service's current value back into the option. The toolbar component shows the title
 * label next to a ListItemSelector bound to that same option. The converter must be set before
 * configValuesToOption runs, because it converts every token.
 */
package com.evtator.client.uisupport.actions;

import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.misc.var.VarChangeListener;
import com.evtator.client.support.applet.option.ListItemOption;
import com.evtator.client.support.applet.option.ui.ListItemSelector;
import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.support.xml.AXml;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class DropDownUIAction<T> extends UIAction {

    /**
     * Label text shown before the selector; it defaults to a single space when the title attribute
     * is missing.
     */
    private String title;

    private ListItemOption<T> option;
    
    private ListItemSelector<T> selector;
    
    private Converter<T> converter;

    public DropDownUIAction(ApplicationSession appSession, AppWindow window,
            AXml actionXml) {
        super(appSession, window, actionXml);
        myInit();
    }

    /**
     * Each early return leaves the option unset and no listener registered, so the action then
     * only logs a warning. The converter is fetched first because configValuesToOption calls it on
     * every token.
     */
    public void myInit() {
        HasDropDown<T> service = getService();
        if (service != null) {
            converter = service.getConverter();
            if (converter == null) {
                logger.warning("converter is null");
                return;
            }
            String configValues = actionXml.getAttr("item-list");
            
            title = actionXml.getAttr("title", " ");
            if (configValues == null) {
                logger.warning("No values configured in: " + actionXml.toStringPretty());
                return;
            }
            configValuesToOption(configValues);
            if (option == null) {
                logger.warning("option is not initialised");
                return;
            }
            option.addChangeListener(new VarChangeListener() {
                public void varChanged(IVar changed) {
                    valueChanged(option.getValue());
                }
            });
        } else {
            logger.warning("service is null");
        }
    }
    
    /**
     * The service is looked up on every call rather than cached, so enablement, refresh and
     * selection changes each see whatever service the window holds at that moment.
     */
    private HasDropDown<T> getService() {
        HasDropDown<T> service = (HasDropDown<T>)window.getService(
                HasDropDown.class);
        return service;
    }

    public void uiActionPerformed(ActionEvent event) throws Exception {
        // do nothing
    }

    public boolean calculateEnabledState() {
        HasDropDown<T> hasDropDown = getService();
        if (hasDropDown != null) {
            return hasDropDown.isEnabled();
        } else {
            return false;
        }
    }

    public JComponent createCustomToolbarComponent() {
        TransparentPanel panel = new TransparentPanel();
        panel.setLayout(new FlowLayout());
        panel.add(new JLabel(this.title));
        // Capping the maximum size at the minimum size keeps the selector from growing when the
        // toolbar lays it out.
        selector = ListItemSelector.create(option);
        selector.setMaximumSize(selector.getMinimumSize());
        panel.add(selector);
        return panel;
    }

    public JComponent initToolBarItem(JComponent toolBar, AXml itemXml,
            AbstractApplication _appManager) {
        JComponent toolBarComponent = createCustomToolbarComponent();
        toolBar.add(toolBarComponent);
        return toolBarComponent;
    }

    /**
     * Copies the service's value into the option only when that value is non-null and differs from
     * the current one, so an unchanged value sets nothing. A failure to set is logged at warning
     * level, and the base refresh still runs afterwards.
     */
    public void refresh() {
        HasDropDown<T> hasDropDown = getService();
        if (hasDropDown != null) {
            T currentValue = hasDropDown.getValue();
            if (currentValue != null && option != null) {
                if (!currentValue.equals(option.getValue())) {
                    try {
                        option.setValue(currentValue);
                    } catch (Throwable e) {
                        logger.log(Level.WARNING, "cannot set current scale value: "
                                + currentValue, e);
                    }
                }
            }
        }
        super.refresh();
    }
    
    public boolean useCustomToolbarComponent() {
        return true;
    }
    
    /**
     * Example: "a, b,,c" splits on commas into "a", " b" and "c", because StringTokenizer skips
     * empty tokens. Each token is trimmed to a, b and c and then converted, giving a three-item
     * option that also replaces the option field. A null list returns null and leaves the field as
     * it was.
     */
    public ListItemOption<T> configValuesToOption(String valueList) {
        if (valueList == null) return null;
        StringTokenizer tokenizer = new StringTokenizer(valueList, ","); 
        ListItemOption.ItemList<T> itemList = ListItemOption.ItemList.<T>create();

        while (tokenizer.hasMoreTokens()) {
            itemList.addValue(converter.convert(tokenizer.nextToken().trim()));
        }
        option = itemList.createOption();
        return option;
    }
    
    private void valueChanged(T value) {
        if (value != null) {
            HasDropDown<T> hasDropDown = getService();
            if (hasDropDown != null) {
                hasDropDown.setValue(value);
            }
        }
    }
    
    public static interface Converter<T> {
        public T convert(String string);
    }
    
    public static interface HasDropDown<T> extends AppService {
        public boolean isEnabled();

        public T getValue();

        public void setValue(T value);

        public Converter<T> getConverter();
    }
}
