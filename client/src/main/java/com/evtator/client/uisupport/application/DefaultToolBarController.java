/*
 * Manages a window's toolbar. It builds the toolbar through a ToolbarManager that is created once,
 * on first use, from the window's "toolbar" definition, its UI action controller and its
 * preference element. It places the toolbar into a new toolbar row of the window, and rebuilds,
 * resets or updates it on request. hasToolBar gates creation, rebuild, reset and update.
 * toolBarPane is set only by initToolBar2, so rebuildToolBar does nothing until initToolBar2 has
 * found a toolbar definition.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.uisupport.application.toolbar.ToolbarElement;
import com.evtator.client.uisupport.application.toolbar.ToolbarManager;
import com.evtator.client.uisupport.dnd.DnDUtil;
import com.evtator.support.xml.AXml;

import java.awt.Container;

public class DefaultToolBarController implements ToolBarController
{
    protected AbstractWindow window;
    protected ToolBar toolBar;
    protected Container toolBarPane;
    protected ToolbarManager toolbarManager;

    public DefaultToolBarController (AbstractWindow window)
    {
        this.window = window;
    }

    private ToolbarManager getToolbarManager()
    {
        // The manager is created once and cached. The definition passed to it is null when the
        // application has no window definition for the window's key, or that definition has no
        // "toolbar" element.
        if (toolbarManager == null)
        {
            // Toolbar definition from the window definition
            AXml toolbarDefXml = null;
            AXml winXml = AbstractUIApplication.getInstance().getWindowDef(this.window.getKey());
            if (winXml != null)
            {
                toolbarDefXml = winXml.find("toolbar");
            }

            UIActionController uiActionController = window.getUIActionController();
            AXml preferenceElement = window.getPreferenceElement(true);
            this.toolbarManager = new ToolbarManager(this, toolbarDefXml, uiActionController, preferenceElement);
        }
        return this.toolbarManager;
    }

    public boolean hasToolBar()
    {
        // Reads the window's own definition, not the application-level lookup used in
        // getToolbarManager.
        AXml winDef = window.getWindowDefinition();
        return winDef.find("toolbar") != null;
    }

    @Override
    public ToolBar initToolBar2()
    {
        if (hasToolBar())
        {
            // Each call creates a further toolbar row. Its container is kept so that
            // rebuildToolBar can replace the toolbar inside it.
            this.toolBarPane = window.createNextToolBarRow().getToolBarContainer();
            // Going through setToolBar also registers the window for drag and drop and refreshes
            // the customize action.
            setToolBar(getToolbarManager().createToolBar());

            // The manager may return null, in which case nothing is added to the row.
            if (toolBar != null)
            {
                toolBarPane.add(toolBar);
                toolBarPane.validate();
            }
        }

        return toolBar;
    }

    @Override
    public void disposeToolbar()
    {
        if (toolBar != null)
        {
            toolBar.dispose();
            toolBar = null;
        }
    }

    @Override
    public void rebuildToolBar()
    {
        // Until initToolBar2 has created a row, there is no container to put a rebuilt toolbar
        // into.
        if (this.toolBarPane == null)
        {
            return;
        }

        if (toolBar != null)
        {
            // The old toolbar is only detached from the pane here; it is not disposed.
            this.toolBarPane.remove(toolBar);
            toolBar = null;
        }

        if (hasToolBar())
        {
            setToolBar(getToolbarManager().createToolBar());

            if (toolBar != null)
            {
                this.toolBarPane.add(toolBar);
            }
        }

        // Runs even when no new toolbar was added, so the emptied row is laid out and painted
        // again.
        toolBarPane.validate();
        toolBarPane.repaint();
    }

    @Override
    public ToolBar getToolbar()
    {
        return toolBar;
    }

    @Override
    public ToolbarElement[] getToolbarElements()
    {
        // Creates the manager if needed, even when the window definition has no toolbar.
        return getToolbarManager().getStockToolbarElements();
    }

    @Override
    public void resetToolbarToDefault()
    {
        if (hasToolBar())
        {
            getToolbarManager().resetToolbarToDefault();
        }
    }

    @Override
    public void setToolBar(ToolBar toolBar)
    {
        this.toolBar = toolBar;
        if (toolBar != null)
        {
            DnDUtil.registerDnDFrame(window.getWindowComponent());
        }

        // Refreshed on every call, including when the toolbar is set to null.
        UIAction customizeAction = window.getUIActionController().getUIAction("toolbar-customize");
        if (customizeAction != null)
        {
            customizeAction.refresh();
        }
    }

    @Override
    public void updateToolbar()
    {
        if (hasToolBar())
        {
            getToolbarManager().updateToolbar();
        }
    }
}
