/*
 * Hosts child widgets inside a scroll pane. createComponents builds a view panel with a weighted
 * box layout, puts it in an EScrollPane and makes the pane the widget's component. After that, the
 * container callbacks add and remove children on the view panel rather than on the pane. In
 * headless mode no view panel exists, so those callbacks do nothing.
 */
package com.evtator.client.uisupport.xmleditor2.widgets;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.uisupport.xmleditor2.LayoutComponent;
import com.evtator.client.uisupport.xmleditor2.WeightedBoxLayout;
import com.evtator.client.uisupport.xmleditor2.WidgetModel;
import com.evtator.client.uisupport.xmleditor2.XMLDialogPart;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.support.xml.AXml;

import java.awt.Dimension;

import javax.swing.JComponent;

public class ScrollPaneWidget extends AbstractContainerWidget
{
	/** panel used for placing the children */
	private JComponent viewPanel;

	public ScrollPaneWidget(AXml widgetXml, XMLEditor xmlEditor, XMLDialogPart dialogPart, WidgetModel model)
	{
		super("scrollpane", widgetXml, xmlEditor, dialogPart, model);
	}



	/** {@inheritDoc} */
	@Override
	protected void createComponents()
	{
		if (xmlEditor.isHeadless()) return;

		String gapStr = widgetXml.getAttr("gap");
		if (gapStr != null)
		{
			// The gap attribute is converted with the editor's compensation values; it is set
			// before the layout is built because the layout reads gap.
			int theGap = style.getNormedSize(gapStr, xmlEditor.getCompensationValues());
			setGap(theGap);
		}
		boolean trackViewPortWidth = XMLEditor.getBooleanAttr(widgetXml, "track-viewport-width", false);
		boolean trackViewportHeight = XMLEditor.getBooleanAttr(widgetXml, "track-viewport-height", false);
		// When either track-viewport flag is set, the panel is wrapped so it can follow the
		// viewport's width or height; otherwise a plain transparent panel is the view.
		if (!trackViewportHeight && !trackViewPortWidth)
		{
			viewPanel = new TransparentPanel();
		}
		else
		{

			ScrollableComponent scrollable = new ScrollableComponent(new TransparentPanel());
			scrollable.setTrackViewportWidth(trackViewPortWidth);
			scrollable.setTrackViewportHeight(trackViewportHeight);
			viewPanel = scrollable;
		}

		// use custom box layout, to support childs with equal size in both orientations
		WeightedBoxLayout layout = new WeightedBoxLayout(viewPanel, align, gap.intValue());
		viewPanel.setLayout(layout);

		EScrollPane scrollPane = (EScrollPane) createSwingComponent();
		scrollPane.setViewportView(viewPanel);
		// A 1x1 preferred size keeps the pane from asking for its content's full size, so the
		// surrounding layout sets its extent and the content scrolls.
		scrollPane.setPreferredSize(new Dimension(1, 1));
		component = scrollPane;
		if (style.backgroundColor != null)
		{
			component.setBackground(style.backgroundColor);
		}

		applyBorderStyles(component);
	}

	
	@Override
	protected JComponent createSwingComponent()
	{
		return new EScrollPane();
	}

	
	
	@Override
	protected void removeAllChildComponentsFromAWTContainer()
	{
		if (viewPanel != null)
		{
			viewPanel.removeAll();
		}
	}



	@Override
	protected void addChildToAWTContainer(LayoutComponent childComponent)
	{
		if (viewPanel != null)
		{
			viewPanel.add(childComponent.getSwingComponent(), childComponent.constr);
		}
	}

}
