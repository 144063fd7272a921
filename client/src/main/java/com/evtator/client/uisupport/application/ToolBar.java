package com.evtator.client.uisupport.application;

import com.evtator.client.uisupport.application.toolbar.ToolbarManager;
import com.evtator.client.uisupport.application.toolbar.ToolbarModel;
import com.evtator.client.uisupport.application.toolbar.ToolbarModelListener;
import com.evtator.client.uisupport.application.toolbar.ToolbarPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JViewport;

/**
 * Toolbar for a {@link ToolBarOwner}.
 */
public class ToolBar extends JPanel implements ToolbarModelListener
{
	private ToolbarManager manager;
	private JViewport viewport;
	private ToolbarModel model;
	private ToolbarPanel toolbarPanel;
	private boolean isEditing = false;
	private boolean showIcon = true;
	private boolean showText = false;

	/**
	 * Constructor.
	 * @param manager {@link ToolbarManager} to manage the toolbar.
	 */
	public ToolBar(ToolbarManager manager)
	{
		this.manager = manager;
		model = new ToolbarModel();
		model.addListener(this);
		init();
	}

	/**
	 * Constructor.
	 * @param manager {@link ToolbarManager} to manage the toolbar.
	 * @param model {@link ToolbarModel} containing the toolbar elements.
	 */
	public ToolBar(ToolbarManager manager, ToolbarModel model)
	{
		this.manager = manager;
		this.model = model;
		model.addListener(this);
		init();
	}

	/**
	 * @return True if this toolbar is editable.
	 */
	public boolean isEditable()
	{
		return model.isEditable();
	}

	/**
	 * Initialize this toolbar.
	 */
	private void init()
	{
		// The panel sits inside a viewport, so contents wider than the bar are clipped and can be
		// scrolled, as setEditing does.
		toolbarPanel = new ToolbarPanel(this);
		viewport = new JViewport();
		viewport.setView(toolbarPanel);
		setLayout(new BorderLayout());
		add(viewport, BorderLayout.CENTER);
		addComponentListener(new ComponentAdapter() {
			// setup() reruns only when the width changes; the viewport and panel are resized on
			// every event.
			int oldWidth = -1;

			@Override
			public void componentResized(ComponentEvent e)
			{
				Dimension size = getSize();
				viewport.setSize(size);
				toolbarPanel.setSize(viewport.getSize());
				if (size.width != oldWidth) {
					oldWidth = size.width;
					setup();
				}
			}
		});
		setup();
	}

	/**
	 * @return the {@link ToolbarModel} containing the elements of this toolbar.
	 */
	public ToolbarModel getModel()
	{
		return model;
	}

	/**
	 * @return the {@link ToolbarPanel} containing the actual toolbar elements.
	 */
	public ToolbarPanel getToolbarPanel()
	{
		return toolbarPanel;
	}

	/**
	 * Update the toolbar panel. Used when the toolbar is changed in edit mode
	 * or another preference (without/with icons/text).
	 */
	public void setup()
	{
		toolbarPanel.setup();
	}

	/**
	 * Clean up when closing the toolbar.
	 */
	public void dispose()
	{
		// Disposes the shared manager and clears the model, so neither can be reused after this.
		manager.dispose();
		model.removeListener(this);
		model.clear();
		toolbarPanel.dispose();
	}

	/**
	 * @return True when the toolbar is in edit mode
	 */
	public boolean isEditing()
	{
		return isEditing;
	}

	/**
	 * Set the editing mode for this toolbar.
	 * 
	 * @param isEditing when true the toolbar allow editing.
	 */
	public void setEditing(boolean isEditing)
	{
		if (isEditing != this.isEditing)
		{
			this.isEditing = isEditing;
			Dimension size = getSize();
			viewport.setSize(size);
			toolbarPanel.setSize(viewport.getSize());
			setup();
			if (!isEditing)
			{
				// Leaving edit mode scrolls the viewport back to the start.
				viewport.setViewPosition(new Point(0, 0));
			}
		}
	}

	/**
	 * @return True when text is shown on toolbar buttons.
	 */
	public boolean getShowText()
	{
		return showText;
	}

	/**
	 * @return True when icons are shown on toolbar buttons.
	 */
	public boolean getShowIcon()
	{
		return showIcon;
	}

	/**
	 * Set the display preferences for this toolbar.
	 * @param showIcon Show or hide the icon for this toolbar buttons
	 * @param showText Show or hide the text for this toolbar buttons
	 */
	public void setShow(boolean showIcon, boolean showText)
	{
		this.showIcon = showIcon;
		this.showText = showText;
		setup();
	}

	/*
	 * (non-Javadoc)
	 * @see com.evtator.client.uisupport.application.toolbar.ToolbarModelListener#elementsChanged(int, int)
	 */
	@Override
	public void elementsChanged(int startIndex, int endIndex)
	{
		setup();
	}

	/*
	 * (non-Javadoc)
	 * @see com.evtator.client.uisupport.application.toolbar.ToolbarModelListener#elementsInserted(int, int)
	 */
	@Override
	public void elementsInserted(int startIndex, int endIndex)
	{
		setup();
	}

	/*
	 * (non-Javadoc)
	 * @see com.evtator.client.uisupport.application.toolbar.ToolbarModelListener#elementsRemoved(int, int)
	 */
	@Override
	public void elementsRemoved(int startIndex, int endIndex)
	{
		setup();
	}

	/**
	 * Save toolbar preferences to the preference store.
	 */
	public void saveToPreferences()
	{
		manager.saveToPreferences(this);
	}

	/**
	 * Reset this toolbar to default state.
	 */
	public void reset()
	{
		manager.resetToolbarToDefault();
		model.setIsDefault(true);
	}

	@Override
	public Dimension getMinimumSize()
	{
		Dimension dim = super.getMinimumSize();
		// Keeps the bar at least 16 pixels wide, so the layout cannot shrink it to nothing.
		dim.width = Math.max(16, dim.width);
		return dim;
	}

}
