/*
 * Base class for UI actions that work against a layout application and refresh themselves when
 * that application reports changes. initPhase2 finds the layout application in one of two ways:
 * through the configured application ID, or through the window's LayoutQueryService when no ID is
 * set. It then stores the permission manager, registers this action as a layout listener, runs the
 * subclass hook, and only then calls the superclass. While no layout application is attached, the
 * action stays disabled. dispose unregisters the listener.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.events.DocClosingEvent;
import com.evtator.client.javaclient.layout.events.SelectionChangeEvent;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetApplication;
import com.evtator.client.support.asset.control.AssetApplicationManager;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.AssetUIAction;
import com.evtator.client.uisupport.application.UIActionController;
import com.evtator.support.xml.AXml;

public abstract class LayoutUIAction extends AssetUIAction implements LayoutListener {

    protected String applicationID;
    protected LayoutApplication layoutApplication;
    protected LayoutPermissionManager permissionManager;
    protected LayoutQueryService layoutQueryService;
    private boolean reportDocumentSelectionChange;

    protected LayoutUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml, boolean reportDocumentSelectionChange) {
        super(appSession, window, actionXml);
        // The "@application" attribute is optional; when it is absent, applicationID is null and
        // initPhase2 takes the window-service path instead.
        applicationID = actionXml.get("@application", null);
        this.reportDocumentSelectionChange = reportDocumentSelectionChange;
    }

    protected LayoutUIAction(UIActionController uiActionController, AXml actionXml, AXml menuItemXml,
			boolean reportDocumentSelectionChange) {
		super(uiActionController, actionXml, menuItemXml);
		applicationID = actionXml.get("@application", null);
		this.reportDocumentSelectionChange = reportDocumentSelectionChange;
	}

	@Override
	public final void initPhase2() {
        if (applicationID != null) {
            AssetApplication assetApp = AssetApplicationManager.getInstance().getAssetApplication(applicationID);
            // If the ID names an application that is not a LayoutAssetApplication, or none at all,
            // no exception is thrown; layoutApplication stays null and calculateEnabledState then
            // returns false.
            if (assetApp instanceof LayoutAssetApplication) {
                layoutApplication = ((LayoutAssetApplication) assetApp).getLayoutApplication();
            }
        }
        else {
            layoutQueryService = window.getService(LayoutQueryService.class);
            if (layoutQueryService == null) {
                throw new RuntimeException("Query window does not provide service '" + LayoutQueryService.class.getSimpleName() + "'");
            }
            else {
                // query type 2 is the CHECKEDOUT query
                if (!(layoutQueryService.getQueryType() == 2)) {
                    throw new RuntimeException("Query window is not a layout query window (not of type CHECKEDOUT)");
                }
                else {
                    layoutApplication = layoutQueryService.getLayoutApplication();
                    if (layoutApplication == null) {
                        throw new RuntimeException("No layout application attached to window");
                    }
                }
            }
        }
        // layoutApplication can only be null here on the application-ID path, because the window
        // path throws instead.
        if (layoutApplication != null) {
            permissionManager = layoutApplication.getPermissionManager();
            layoutApplication.addLayoutListener(this);
        }
        // The hook runs after layoutApplication and permissionManager are set, so subclasses can
        // use them, but before the superclass phase-two setup.
        initPhase2Sub();
        super.initPhase2();
    }

    protected void initPhase2Sub() {
    }

    @Override
    public final boolean calculateEnabledState() {
        if (!super.calculateEnabledState()) {
            return false;
        }
        if (layoutApplication == null) {
            return false;
        }
        return calculateEnabledStateSub();
    }

    /**
     * Hook for subclasses; the default adds no extra condition.
     */
    protected boolean calculateEnabledStateSub() {
        return true;
    }

    @Override
    public void dispose() {
        // Removes the listener registered in initPhase2, so the layout application no longer calls
        // back into a disposed action.
        if (layoutApplication != null) {
            layoutApplication.removeLayoutListener(this);
        }
        super.dispose();
    }

    @Override
    public void layoutApplicationActivationChanged(boolean isActivated) {
        doUpdate();
    }

    @Override
    public void layoutApplicationQuit() {
        doUpdate();
    }

    @Override
    public void layoutApplicationRestarted() {
        doUpdate();
    }

    @Override
    public void layoutDocumentClosing(DocClosingEvent event) {
        doUpdate();
    }

    @Override
    public void layoutDocumentSelectionChanged(SelectionChangeEvent event) {
        // Selection changes trigger a refresh only for actions built with
        // reportDocumentSelectionChange set; every other layout event always calls doUpdate.
        if (reportDocumentSelectionChange) {
            doUpdate();
        }
    }

    @Override
    public void layoutOnlineStateChanged(boolean isOnline) {
        doUpdate();
    }

}
