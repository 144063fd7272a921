/*
 * Offers a popup for choosing which engine extracts image metadata, and passes the choice to the
 * ImageInfoWindow it belongs to. The choice is passed once in initPhase2 and again in
 * executeAction each time the user picks an entry. Both calls do nothing when the window is not an
 * ImageInfoWindow.
 */
package com.evtator.client.uisupport.imageinfo;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.actions.PopupUIAction;
import com.evtator.client.uisupport.actions.SelectorPopupComponent;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.support.xml.AXml;

import java.util.Arrays;
import java.util.Collection;

public class ImageInfoSelectEngineUIAction extends PopupUIAction<ImageInfoSelectEngineUIAction.Engine> {

    public enum Engine {
        ExifTool,
        ImageFile
    }

    public ImageInfoSelectEngineUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
        // ExifTool is the starting item, the same as the default of the window's own engine field.
        currentItem = Engine.ExifTool;
    }

    @Override
    public void initPhase2() {
        super.initPhase2();
        ImageInfoWindow win = AbstractWindow.cast(window, ImageInfoWindow.class);
        if (win != null) {
            win.setEngine(getSelectedItem());
        }
    }

    @Override
    protected PopupComponent<Engine> createPopupComponent(Collection<Engine> items, Engine selectedItem) {
        SelectorPopupComponent<Engine> comp = new SelectorPopupComponent<>(this, items, selectedItem);
        return comp;
    }

    @Override
    protected void executeAction(Engine selectedItem) {
        ImageInfoWindow win = AbstractWindow.cast(window, ImageInfoWindow.class);
        if (win != null) {
            win.setEngine(selectedItem);
        }
    }

    @Override
    protected Collection<Engine> getItems() {
        // Lists every constant in declaration order, so a new Engine constant appears in the popup
        // with no further change here.
        return Arrays.asList(Engine.values());
    }
}
