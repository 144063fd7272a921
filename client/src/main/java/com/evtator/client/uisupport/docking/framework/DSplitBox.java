package com.evtator.client.uisupport.docking.framework;

import com.evtator.client.uisupport.docking.Splitable;
import com.evtator.client.uisupport.swing.MultiSplitPane;
import com.evtator.support.xml.AXml;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

/**
 * Dynamic box for splits (x,y).
 */
final class DSplitBox extends AbstractDBox implements Splitable
{
	protected static final Logger logger = Logger.getLogger(DSplitBox.class.getName());

	protected DSplitBox(int id, DefaultComponentsController controller, MultiSplitPane.Align align,
			AXml containerDefXml)
	{
		super(id, controller, align, containerDefXml);

		// The swing component must be set before the divider positions are applied to it.
		setSwingComponent(new MultiSplitPane(align));

		// divider positions (startup initialization)
		getSplitPane().setSavedDividerPositions(getDividerPositionsFromXml(containerDefXml));
	}

	public MultiSplitPane getSplitPane()
	{
		return (MultiSplitPane) this.component;
	}

	@Override
	public void layoutComponents()
	{
		// Runs at most once; a second call throws instead of building the split pane again.
		if (isLayouted)
		{
			throw new IllegalStateException("layoutComponents already called");
		}
		isLayouted = true;

		// The area count is set before components are placed at indices 0 to n-1.
		getSplitPane().setSplitAreaCount(this.components.size());

		for (int i = 0; i < this.components.size(); i++)
		{
			ComponentInfo compInfo = this.components.get(i);
			JComponent comp = compInfo.dockable.getComponent();
			ComponentConstraints compConstr = compInfo.constraints;
			setSizeConstraints(comp, compConstr);

			getSplitPane().setComponentAt(i, comp);
		}

		restoreDividerPositions();
	}

	/**
	 * Gets the divider position from the given node.
	 * Expected format: integer divider positions separated by comma,
	 * as attribute "divider-positions".
	 */
	private int[] getDividerPositionsFromXml(AXml xml)
	{
		if (xml == null)
		{
			return null;
		}

		return parseDividerPositions(xml.getAttr("divider-positions"));
	}

	private int[] parseDividerPositions(String dividerPosStr)
	{
		try
		{
			if (dividerPosStr == null)
			{
				return null;
			}

			String[] posStrs = dividerPosStr.split(",");

			// Any entry that is not a number causes all positions to be dropped, not just that
			// one, and a warning is logged.
			if (posStrs.length == 0)
			{
				return null;
			}

			int res[] = new int[posStrs.length];

			for (int i = 0; i < posStrs.length; i++)
			{
				res[i] = Integer.valueOf(posStrs[i].trim());
			}

			return res;
		}
		catch (NumberFormatException e)
		{
			logger.log(Level.WARNING, "cannot parse divider positions: " + dividerPosStr, e);
		}

		return null;
	}

	@Override
	public boolean checkDividerPositions()
	{
		return getSplitPane().checkDividerPositions();
	}

	@Override
	public void restoreDividerPositions()
	{
		getSplitPane().restoreDividerPositions();
	}

	@Override
	public void saveDividerPositions()
	{
		getSplitPane().saveDividerPositions();
	}

	@Override
	public AXml persistLayout()
	{
		AXml xml = AXml.createElement("dsplitbox");
		xml.setAttr("id", getId());
		xml.setAttr("orientation", getSplitPane().getAlign() == MultiSplitPane.Align.X_AXIS ? "horizontal" : "vertical");
		int nComponents = this.components.size();
		xml.setAttr("count", nComponents);

		xml.setAttr("width", getSplitPane().getWidth());
		xml.setAttr("height", getSplitPane().getHeight());
		// A pane with fewer than two components has no divider, so the attribute is left out.
		if (nComponents >= 2)
		{
			// add divider position info
			int[] dividerPos = getSplitPane().getAbsoluteDividerPositions();
			assert dividerPos.length == nComponents - 1
					: "dividerPos.length=" + dividerPos.length + ", but #components=" + nComponents;

			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < dividerPos.length; i++)
			{
				if (i > 0)
				{
					buf.append(',');
				}
				buf.append(dividerPos[i]);
			}

			xml.setAttr("divider-positions", buf.toString());
		}

		for (ComponentInfo child : this.components)
		{
			AXml childLayout = child.dockable.persistLayout();
			xml.appendChild(childLayout);
		}

		return xml;
	}

	@Override
	public void removeChild (AbstractDockingPanel childPanel)
	{
		int index = indexOf(childPanel);
		if (index == -1)
		{
			return;
		}

		// we cannot just remove the component from the split panel, we have to shrink its size
		// and make sure that the remaining divider positions do no change
		this.components.remove(index);
		getSplitPane().removeComponentAndShrink(index);
		saveDividerPositions();

		childPanel.setParentPanel(null);

		AbstractDockingPanel parent = getParentPanel();

		// An empty box removes itself from its parent; a box with one child hands that child to
		// the parent in its own place (a box without a parent stays and shows it).
		if (getSplitAreaCount() == 0)
		{
			if (parent != null)
			{
				parent.removeChild(this);
			}

			getSplitPane().dispose();
		}
		else if (getSplitAreaCount() == 1)
		{
			// no need for a mini-box
			if (parent != null)
			{
				ComponentInfo compInfo = this.components.get(0);
				// The area count is set to 0 so the child's component is released before the
				// parent adopts it.
				getSplitPane().setSplitAreaCount(0);
				parent.replaceChild(this, compInfo.dockable);
				getSplitPane().dispose();
			}
		}
	}

	@Override
	public void addChild (int index, AbstractDockingPanel childPanel, DockingConstraints constraints)
	{
		// Adding a panel already in this box does nothing; a panel belonging to another box
		// throws.
		if (indexOf(childPanel) >= 0)
		{
			return;
		}

		if (childPanel.getParentPanel() != null)
		{
			throw new IllegalArgumentException("child panel has already a parent");
		}

		if (constraints == null)
		{
			constraints = new DockingConstraints();
		}

		if (index < 0)
		{
			// add at the end
			index = this.components.size();
		}

		this.components.add(index, new ComponentInfo(childPanel, new ComponentConstraints()));
		childPanel.setParentPanel(this);

		double ratio = constraints.splitRatio;
		// Compared after the list insert but before the pane insert, so this is true only for an
		// append.
		if (index == getSplitAreaCount())
		{	// if inserted at end turn calculation around
			ratio = 1.0 - ratio;
		}

		getSplitPane().insertComponentAt(index, childPanel.getComponent(), ratio);
		saveDividerPositions();
	}

	@Override
	public void replaceChild(AbstractDockingPanel childPanel, AbstractDockingPanel newPanel)
	{
		int index = indexOf(childPanel);
		if (index >= 0)
		{
			// Constraints are reset; the replaced child's size constraints are not carried over.
			this.components.set(index, new ComponentInfo(newPanel, new ComponentConstraints()));
			getSplitPane().setComponentAt(index, newPanel.getComponent());
			childPanel.setParentPanel(null);
			newPanel.setParentPanel(this);
		}
	}

	/**
	 * @see com.evtator.client.uisupport.docking.Splitable#getComponentAt(int)
	 */
	@Override
	public Component getComponentAt(int index)
	{
		return getSplitPane().getComponentAt(index);
	}

	/**
	 * @see com.evtator.client.uisupport.docking.Splitable#getDividerCount()
	 */
	@Override
	public int getDividerCount()
	{
		return getSplitPane().getDividerCount();
	}

	/**
	 * @see com.evtator.client.uisupport.docking.Splitable#getSplitAreaCount()
	 */
	@Override
	public int getSplitAreaCount()
	{
		return getSplitPane().getSplitAreaCount();
	}

	/**
	 * @param childPanel		dockable component which is placed in the left side of the split
	 * @return 					ratio (0..1 inclusive divider) of the apportionment for the left side panel
	 */
	double getLeftSideSplitRatio(AbstractDockingPanel childPanel)
	{
		int index = this.indexOf(childPanel);
		if (index == -1)
		{
			return 0;
		}

		// we cannot just get the divider because that is display-related, we want the split ratio instead

		if (getSplitPane().getSplitAreaCount() <= 1)
		{ // only this component: take 50%
			return 0.5;
		}
		else
		{
			// we cannot easily compute the split ration from the complete split pane,
			// so compute from sub-sub-splitpane [index] with [index+1]
			// (it is easy to notice for logical splitpanes with 3 components)

			int splitPaneIndex = getSplitPane().getSplitPaneIndexForComponentIndex(index);
			JSplitPane splitPane = getSplitPane().getSplitPane(splitPaneIndex);
			int span = align == MultiSplitPane.Align.X_AXIS ? splitPane.getSize().width : splitPane.getSize().height;
			// The middle of the divider is measured from the start of the sub-pane. Example:
			// location 295, size 10, span 600 gives (295+5)/600 = 0.5.
			double ratio = (splitPane.getDividerLocation() + splitPane.getDividerSize() / 2d) / span;
			return ratio;
		}
	}

}
