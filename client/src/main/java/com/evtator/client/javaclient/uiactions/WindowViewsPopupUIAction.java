/*
 * Popup selector that lets the user switch the current window between the views defined for its
 * window type. getItems builds the choices from the dialog entries under dialogs in the session's
 * dialog definition XML, keeping those whose type matches the view's type and marking the entry
 * whose key equals the current view key as currentItem. executeAction switches the view later on
 * the Swing event thread and then refreshes action states. Every step needs the window to offer an
 * AppWindowView service.
 */
package com.evtator.client.javaclient.uiactions;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.actions.PopupUIAction;
import com.evtator.client.uisupport.actions.SelectorPopupComponent;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AppWindowView;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

public class WindowViewsPopupUIAction extends PopupUIAction<WindowViewsPopupUIAction.ViewItem> {
    
    public WindowViewsPopupUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }
    
    
    protected PopupUIAction.PopupComponent<ViewItem> createPopupComponent(Collection<ViewItem> items, ViewItem selectedItem) {
        return new SelectorPopupComponent<ViewItem>(this, items, selectedItem);
    }
    
    
    protected void executeAction(ViewItem selectedItem) {
        final AppWindowView view = getService(AppWindowView.class);
        // Without a view service or a chosen item nothing changes.
        if ((view != null) && (selectedItem != null)) {
            final String key = selectedItem.key;
            logger.info("change window view: " + key);
            // Deferred with invokeLater so the view change and the refresh run on the event
            // dispatch thread after the current event has been handled.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        view.changeWindowView(key, title);
                        // Both the component context's controller and the window's controller are
                        // refreshed when present, so actions in each reflect the new view.
                        if (getComponent() != null) {
                            getComponent().getContext().getUIActionController().updateUIActions();
                        }
                        if (getAbstractWindow() != null) {
                            getAbstractWindow().getUIActionController().updateUIActions();
                        }
                    }
                });
        }
    }
    
    
    protected Collection<ViewItem> getItems() {
        // Reset first so a stale item from an earlier call never survives an early return or a
        // list with no matching key.
        currentItem = null;
        List<ViewItem> viewItems = new ArrayList<ViewItem>();
        
        final AppWindowView view = getService(AppWindowView.class);
        if (view == null) {
            return viewItems;
        }
        
        String currentView = view.getWindowViewKey();
        
        AXml xml = appSession.getDialogDefinitionXml();
        if (xml == null) {
            return viewItems;
        }
        AXml parentElement = xml.find("dialogs");
        if (parentElement == null) {
            return viewItems;
        }
        String winType = view.getViewType();
        // Example: dialogs typed A, B, A with keys k1, k2, k3, view type A and current key k3
        // yield items k1 and k3, with k3 as currentItem.
        for (AXml dialogElement : parentElement.findAll("dialog")) {
            String type = dialogElement.get("@type", "");
            if (type.equals(winType)) {
                String title = dialogElement.get("@title", "");
                String key = dialogElement.get("@key", "");
                ViewItem action = new ViewItem(title, key);
                viewItems.add(action);
                if (key.equals(currentView)) {
                    currentItem = action;
                }
            }
        }
        
        return viewItems;
    }
    
    
    public boolean calculateEnabledState() {
        final AppWindowView view = getService(AppWindowView.class);
        // Needs a view service that allows changing views as well as the inherited enablement.
        return (view != null) && view.canChangeView() && super.calculateEnabledState();
    }
    
    
    /**
     * Items compare and hash by key alone, so two dialog entries with the same key but different
     * titles count as one item; the text form is the title.
     */
    final class ViewItem {
        
        public final String title;
        public final String key;
        
        public ViewItem(String title, String key) {
            this.title = title;
            this.key = key;
        }
        
        
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof ViewItem)) {
                return false;
            }
            return ((ViewItem) obj).key.equals(key);
        }
        
        public int hashCode() {
            return key.hashCode();
        }
        
        public String toString() {
            return title;
        }
    }
}
