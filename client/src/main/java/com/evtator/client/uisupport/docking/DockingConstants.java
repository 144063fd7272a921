package com.evtator.client.uisupport.docking;

import com.evtator.client.support.application.Selection;
import com.evtator.client.uisupport.application.MenuBuilder;

/**
 * This interface is intended to group various constants and small interfaces together
 * which are related to perspective code.
 */
public interface DockingConstants {

    /**
     * This interface defines the actions which are show when there is no tab selected, i.e.
     * the perspective is standalone without children. The implementation must be registered
     * on some service registry (usually the AppServiceListener cares).
     */
    interface MainActionsSelection extends Selection {

        /**
         * Narrows the item type so callers get action menus without casting.
         */
        @Override
        Iterable<MenuBuilder.CActionMenu> getSelectedItems();

    }

}
