/*
 * Supplies a docked component's toolbar: initToolBar2 has the toolbar manager create it and stores
 * it through setToolBar, which also registers the component's application window for drag and drop
 * and refreshes the toolbar-customize action. updateToolbar is passed straight to the manager.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.uisupport.application.toolbar.ToolbarElement;
import com.evtator.client.uisupport.application.toolbar.ToolbarManager;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;

/**
 * Defines the toolbar for a component.
 */
public class ComponentToolbarController implements ToolBarController{

	private final AbstractDockableComponent component;

    private final ToolbarManager toolbarManager;
    private final UIActionController  uiActionController;
    protected ToolBar toolBar;

    public ComponentToolbarController(AbstractDockableComponent component, ToolbarManager toolbarManager, UIActionController uiActionController){
    	this.component = component;
        this.toolbarManager = toolbarManager;
        this.uiActionController = uiActionController;
    }

	public void disposeToolbar() {
	}

	public ToolBar getToolbar() {
		return null;
	}

	public ToolbarElement[] getToolbarElements() {
		return null;
	}

	/**
	 * Initializes the toolbar (phase 2) from the toolbar manager
	 * @return the created toolbar
	 */
	@Override
	public ToolBar initToolBar2(){
        ToolBar toolbar = toolbarManager.createToolBar();
        setToolBar(toolbar);
        // Returns the field just set by setToolBar, which holds the manager's new toolbar.
        return toolBar;
	}

	public void rebuildToolBar() {
	}

	public void resetToolbarToDefault() {
	}

	public void setToolBar(ToolBar toolBar){
        this.toolBar = toolBar;
        if (toolBar != null){
            // Registration happens only for a non-null toolbar and needs the component's
            // controller and app window to be reachable.
            DnDUtil.registerDnDFrame(component.getController().getAppWindow().getWindowComponent());
        }
        // Refresh the toolbar customize action
        UIAction toolbarCustomizeAction = uiActionController.getUIAction("toolbar-customize");
        // The customize action is refreshed so its state reflects the replaced toolbar; if the
        // controller has no such action, nothing happens.
        if (toolbarCustomizeAction != null) {
            toolbarCustomizeAction.refresh();
        }
	}

	public void updateToolbar() {
		toolbarManager.updateToolbar();
	}

}
