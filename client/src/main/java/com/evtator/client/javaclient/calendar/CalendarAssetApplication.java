/*
 * Plugs calendar assets into the default asset action flow. Its action turns both checkout
 * commands into opening a calendar window, writable or read only. At command state 3 it sets the
 * asset's manager command to "none" and then, on the event dispatch thread, builds a property map,
 * initializes a CalendarWindow with it and shows it. The map carries the root asset ref and the
 * read-only flag under the keys that CalendarComponent.init reads from its context.
 */
package com.evtator.client.javaclient.calendar;

import com.evtator.client.javaclient.assetcontrol.DefaultAssetAction;
import com.evtator.client.javaclient.assetcontrol.DefaultAssetApplication;
import com.evtator.client.javaclient.calendarcommon.AbstractCalendarScheduleComponent;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetAction;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.model.corpus.api.HistoryLogFunction;

import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Application of calendar assets: opening a calendar shows its schedules in a calendar window.
 * The calendar itself is not checked out; the order of its schedules is saved by updates.
 */
public class CalendarAssetApplication extends DefaultAssetApplication {

    /**
     * Identifier returned by getID.
     */
    public static final String APPLICATION_ID = "calendar";

    @Override
    public String getID() {
        return APPLICATION_ID;
    }

    /**
     * A calendar needs no storage at checkout, because opening it only shows a window.
     */
    public boolean needStorageAtCheckout() {
        return false;
    }

    @Override
    public AssetAction createAssetAction(ApplicationSession appSession, AssetRef assetRef, int actionID, HistoryLogFunction logFunction) {
        // Both checkout commands go to openWindow and differ only in the read-only flag.
        return new DefaultAssetAction(appSession, this, assetRef, actionID, logFunction) {
            @Override
            public void cmdCheckout(int cmdState) throws Exception {
                openWindow(cmdState, false);
            }

            @Override
            public void cmdCheckoutReadonly(int cmdState) throws Exception {
                openWindow(cmdState, true);
            }

            // readOnly is final because the anonymous Runnable below captures it. Any command
            // state other than 3 does nothing.
            private void openWindow(int cmdState, final boolean readOnly) {
                // state 3: before the server command, which is skipped
                if (cmdState == 3) {
                    assetRef.getAsset().setAssetManagerCmd("none");
                    // Unlike the basket, the whole window is created, initialized and shown in one
                    // later task on the event dispatch thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            Map<String, Object> properties = new HashMap<String, Object>();
                            properties.put(AbstractCalendarScheduleComponent.PROPERTY_ROOT_ASSET_REF, assetRef);
                            // The flag goes in as a Boolean, and CalendarComponent turns it back
                            // with TypeConversion.toBoolean.
                            properties.put(AbstractCalendarScheduleComponent.PROPERTY_READONLY, readOnly);
                            CalendarWindow window = new CalendarWindow();
                            // initWindow must come before showWindow so the component already has
                            // its asset and title when the window appears.
                            window.initWindow(properties);
                            window.showWindow();
                        }
                    });
                }
            }
        };
    }
}
