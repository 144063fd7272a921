package com.evtator.client.javaclient.localfolder;

import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;

import java.util.Map;

/**
 * Application window for local assets
 */
public class LocalFolderWindow extends AbstractWindow {

	/**
	 * The key of this window implementation.
	 */
    public static final String WINDOW_KEY = "local-folder-window";

    public LocalFolderWindow() {
        super(WINDOW_KEY);
    }

    @Override
    protected WindowImpl createWindowComponent() {
        return new FrameImpl(this);
    }

    @Override
    protected void init(Map<String, Object> properties) {
    	// nothing to do
    }

    @Override
    protected boolean isCloseInOfflineMode() {
        // this window should not be closed in offline mode
        return false;
    }
    
    @Override
    public void refresh(boolean showProgressDialog) {
        // Only passes the call to the base class; kept as an override point.
        super.refresh(showProgressDialog);
    }

}
