package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.AppService;

/**
 *
 * View info + operations for windows with different view type states.
 */
public interface AppWindowView extends AppService {

    /**
     * Gets the windows current unique view key
     *
     * @return the windows current unique view key
     */
    public String getWindowViewKey();

    /**
     * Changes window content to the given view key, if canChangeView() == true
     *
     * @param viewKey
     *                    unique view key
     * @param viewType
     *                    view type
     */
    public void changeWindowView(String viewKey, String viewType);

    /**
     * Gets the view type
     *
     * @return the view type
     */
    public String getViewType();

    /**
     * @return true if window view can be changed
     */
    public boolean canChangeView();

}
