/*
 * Offers a submenu, in the main menu and in a context menu, whose entries are the slot names of
 * the active XML editor service, sorted and each shown as "$" plus the name. The entries are
 * rebuilt from the service whenever the owning menu opens. The action's enabled state depends on
 * whether that service exists and reports a slot. Choosing an entry fetches the slot's XML
 * elements, logs each through Debug, pretty-printed or not according to the action XML, and brings
 * the component that provides XMLLogger to the front.
 */
package com.evtator.client.uisupport.xmleditor2.uiactions;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AppServiceListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.UIAction;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.docking.framework.DockingUtil;
import com.evtator.client.uisupport.exception.ExceptionDialog;
import com.evtator.client.uisupport.logging.XMLLogger;
import com.evtator.client.uisupport.util.Debug;
import com.evtator.client.uisupport.xmleditor2.XMLEditorServiceInterface;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Menu action listing the slots of the active XML editor; choosing one logs its XML.
 */
public class ShowSlotsUIAction extends UIAction {

    /**
     * Read from the "pretty" attribute of the action XML, true when absent; chooses normalized
     * logging over logging with default export options in MyAction.
     */
    private final boolean prettyPrint;
    /**
     * Context-menu variant, which hides itself whenever it is disabled.
     */
    private JMenu contextSubMenu;
    private JMenu subMenu;

    public ShowSlotsUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        prettyPrint = actionXml.getAttrBoolean("pretty", true);
        
        // Calls refresh whenever the active XML editor service changes, since the enabled state
        // and the slot list depend on which editor is active.
        addServiceListener(XMLEditorServiceInterface.class,
                new AppServiceListener<XMLEditorServiceInterface>() {
                    @Override
                    public void activeServiceChanged(XMLEditorServiceInterface previousService,
                            XMLEditorServiceInterface newService) {
                        refresh();
                    }
                });
    }

    @Override
    public JComponent initMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
        // The submenu is built from this action, so it takes the action's properties; the text and
        // a null tooltip are then set on it directly.
        this.subMenu = new JMenu(this);
        subMenu.setText(getMenuText(itemXml, appManager));
        subMenu.setToolTipText(null);
        subMenu.setEnabled(isEnabled());
        menu.add(subMenu);
        final JMenu builtSubMenu = subMenu;
        
        // Entries are loaded only when the parent is a JMenu; for any other container nothing
        // calls loadMenuItems for this submenu, so it stays empty.
        if (menu instanceof JMenu) {
            ((JMenu) menu).addMenuListener(new MenuListener() {
                @Override
                public void menuSelected(MenuEvent e) {
                    // Runs on every opening of the parent, so slots added or removed since the
                    // last opening show up.
                    loadMenuItems(builtSubMenu);
                    updateEnabledState();
                }
                @Override
                public void menuDeselected(MenuEvent e) {}
                @Override
                public void menuCanceled(MenuEvent e) {}
            });
        }
        // Returns the submenu just built.
        return builtSubMenu;
    }   

    @Override
    public JComponent initContextMenuItem(JComponent menu, AXml itemXml, AbstractApplication appManager) {
        // Here the listener sits on the submenu itself, and entries are also loaded once right
        // after the submenu is attached.
        this.contextSubMenu = new ContextSubMenuItem(this);
        contextSubMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                loadMenuItems(contextSubMenu);
                updateEnabledState();
            }
            @Override
            public void menuDeselected(MenuEvent e) {}
            @Override
            public void menuCanceled(MenuEvent e) {}
        });
        JComponent result = initContextMenuItem2(this.contextSubMenu, menu, itemXml, appManager);
        loadMenuItems(contextSubMenu);
        // Through ContextSubMenuItem.setEnabled this also hides the entry when the action is
        // disabled.
        this.contextSubMenu.setEnabled(isEnabled());
        return result;
   }  
    
    /**
     * JMenu whose visibility follows its enabled state, so a disabled context entry disappears
     * instead of showing greyed out.
     */
    class ContextSubMenuItem extends JMenu {
    	public ContextSubMenuItem(Action action) {
    		super(action);
    	}
    	
		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			this.setVisible(enabled);
		}
    }    
    
    @Override
    public boolean calculateEnabledState() {
        // Enabled only when an XML editor service is active and IterableFj.exists reports a slot
        // name from it.
        XMLEditorServiceInterface xmlEditor = getService(XMLEditorServiceInterface.class);
        return xmlEditor!=null && IterableFj.exists(xmlEditor.getSlotNames());
    }

    /**
     * Left empty: the work is done by the MyAction entries of the submenu.
     */
    @Override
    public void uiActionPerformed(ActionEvent e) {
    }

    private void loadMenuItems(JMenu menu) {
        // Cleared first so repeated openings do not pile up duplicate entries; with no active
        // editor the menu is left empty.
        menu.removeAll();
        XMLEditorServiceInterface xmlEditor = getService(XMLEditorServiceInterface.class);
        if (xmlEditor==null) {
            return;
        }
        // Copied into a list so the names can be sorted alphabetically before the entries are
        // added.
        List<String> slotNames = new ArrayList<String>();
        for (String slotName : xmlEditor.getSlotNames()) {
            slotNames.add(slotName);
        }
        Collections.sort(slotNames);
        for (String slotName : slotNames) {
            // For example slot "order" becomes "$order"; the empty slot name gets the fixed title
            // "$$".
            String title = "".equals(slotName)? "$$" : "$"+slotName;
            menu.add(new MyAction(slotName, title));
        }
    }
        
    /**
     * Menu entry for one slot; the title also serves as the label of each log call.
     */
    private final class MyAction extends AbstractAction {
        private final String title;
        private final String slotName;

        public MyAction(String slotName, String title) {
            super(title);
            this.title = title;
            this.slotName = slotName;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // The service is looked up at click time, so the editor that is active then is
                // read, not the one active when the menu was built.
                XMLEditorServiceInterface xmlEditor = getService(XMLEditorServiceInterface.class);
                if (xmlEditor!=null) {
                    AXml[] slotXmls = xmlEditor.getSlot(slotName);
                    if (slotXmls!=null) {
                        for (int i=0; i<slotXmls.length;i++) {
                            // The index is added only when the slot holds several elements: one
                            // element logs as "$order", three log as "$order[0]", "$order[1]" and
                            // "$order[2]"; null elements are skipped but still use up their index.
                            String suffix = (slotXmls.length==1)? "" : "["+i+"]";
                            AXml xml = slotXmls[i];
                            if (xml!=null) {
                                // normalize and the log call work on the result of
                                // cloneMutableDeep, not on the element returned by the slot.
                                xml = xml.cloneMutableDeep();
                                if (prettyPrint) {
                                    xml.normalize();
                                    Debug.log(title+suffix, xml);
                                } else {
                                    Debug.log(title+suffix, xml, new CXmlUtil.ExportOptions());
                                }
                            }
                        }
                    }
                    // Happens after logging, even when the slot returned no elements.
                    DockableComponent component = WindowRegistry.getComponentProvidingService(XMLLogger.class);
                    if (component!=null) {
                        DockingUtil.componentToFront(component);
                    }
                }
            } catch (Exception ex) {
                // Any failure while reading, cloning or logging is reported in a dialog for this
                // action's window instead of reaching Swing.
                ExceptionDialog.showDialog(window, ex, null, logger);
            }
        }
    }
}
