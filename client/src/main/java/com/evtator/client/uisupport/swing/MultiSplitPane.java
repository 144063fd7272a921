package com.evtator.client.uisupport.swing;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.docking.Splitable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A JPanel that divides up its space into more than two areas. One of
 * {@link #setSplitAreaCount(int)}, {@link #insertComponentAt(int, Component)},
 * or {@link #removeComponentAndShrink(int)} should be used to configure the
 * number of splits.
 */
public class MultiSplitPane extends JPanel implements Splitable {

	private static final Logger logger = Logger.getLogger(MultiSplitPane.class.getName());

	/**
	 * Size of the divider in pixels.
	 */
	static final int DIVIDER_SIZE = 7;

	/**
	 * Orientation of the splits. Note that {@link #X_AXIS} corresponds to
	 * {@link JSplitPane#HORIZONTAL_SPLIT} and {@link #Y_AXIS} to
	 * {@link JSplitPane#VERTICAL_SPLIT}.
	 */
	public enum Align {
		/** The splits are along the x-axis, i.e., areas align vertically. */
		X_AXIS,
		/** The splits are along the y-axis, i.e., areas align horizontally. */
		Y_AXIS
	};

	private final Align align;

	private final int orientation;

	/**
	 * Number of split areas
	 */
	private int splitAreaCount;

	private boolean disposed;

	/**
	 * The last known locations of all DIVIDERS. Is used for comparing and
	 * possibly restoring the actual locations of the dividers, see
	 * {@link #saveDividerPositions}, {@link #restoreDividerPositions}, and
	 * {@link #checkDividerPositions}.
	 */
	private int[] savedDividerPositions;

	/**
	 * All JSplitPanes in consecutive order. The specified component for a given
	 * index makes up the left-hand side of the JSplitPane at that index, with
	 * one exception: The rightmost (index == splitAreaCount-1) component can be
	 * found on the right-hand side of the last JSplitPane. For splitAreaCount==2
	 * the array has size 1 and contains a single JSplitPane. For splitAreaCount<=1
	 * the array is empty.
	 */
	protected JSplitPane[] splitPanes;

	/**
	 * Constructs a MultiSplitPane with no split area, i.e.,
	 * {@link #getSplitAreaCount()} and {@link #getDividerCount()} will be 0.
	 * Call {@link #setSplitAreaCount(int)} to change that. Empty string is used
	 * for the component name.
	 * 
	 * @param align
	 *            the Align
	 */
	public MultiSplitPane(Align align) {
		this("", align);
	}

	/**
	 * Constructs a MultiSplitPane with no split area, i.e.,
	 * {@link #getSplitAreaCount()} and {@link #getDividerCount()} will be 0.
	 * Call {@link #setSplitAreaCount(int)} to change that.
	 * 
	 * @param name
	 *            The name of the component
	 * @param align
	 *            the Align
	 */
	public MultiSplitPane(String name, Align align) {
		this(name, align, 0);
	}

	/**
	 * Constructs MultiSplitPane with an initial number of split
	 * areas. Empty string is used for the component name.
	 * <p>
	 * If <code>nSplitAreas&gt;=2</code> a JSplitPane will be shown already, although
	 * a ratio of total track size and distances between splitters may not be
	 * applicable then.
	 * 
	 * @param align
	 *            orientation of columns
	 * @param nSplitAreas
	 *            number of split areas, 0 is allowed
	 */
	public MultiSplitPane(Align align, int nSplitAreas) {
		this("", align, nSplitAreas);
	}

	/**
	 * Constructs MultiSplitPane with an initial number of split
	 * areas.
	 * <p>
	 * If <code>nSplitAreas&gt;=2</code> a JSplitPane will be shown already, although
	 * a ratio of total track size and distances between splitters may not be
	 * applicable then.
	 * 
	 * @param name
	 *            The name of the component
	 * @param align
	 *            orientation of columns
	 * @param nSplitAreas
	 *            number of split areas, 0 is allowed
	 */
	public MultiSplitPane(String name, Align align, int nSplitAreas) {
		super(new BorderLayout());
		if (name != null) {
			setName(name);
		}
		this.align = align;
		this.orientation = (align == Align.X_AXIS) ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT;
		splitAreaCount = nSplitAreas;
		// One JSplitPane per divider, which is one fewer than the areas. Zero or one area needs no
		// JSplitPane.
		splitPanes = new JSplitPane[ Math.max( nSplitAreas - 1, 0) ];
		if (nSplitAreas == 1) {
			add( createDummyComponent(), BorderLayout.CENTER);
		} else if (nSplitAreas > 1) {
			for (int i = 0; i < nSplitAreas - 1; i++) {
				JSplitPane newSplitPane = createSplitPane();
				newSplitPane.setLeftComponent( createDummyComponent() );
				splitPanes[i] = newSplitPane;
				if (i > 0) {
					// Each JSplitPane after the first is nested as the right side of its
					// predecessor, so only splitPanes[0] is added to this panel.
					splitPanes[i-1].setRightComponent(newSplitPane);
				}
			}
			// The last area fills the right side of the last JSplitPane, since it has no
			// JSplitPane of its own.
			splitPanes[nSplitAreas - 2].setRightComponent( createDummyComponent() );
			add( splitPanes[0], BorderLayout.CENTER);
			// Listeners are only attached for two or more areas. A single area has no resize
			// weights to keep up to date.
			attachComponentListeners();
		}
	}

	public void setSavedDividerPositions(int[] dividerPositions) {
		this.savedDividerPositions = dividerPositions;
	}

	/**
	 * Returns the axis along which the splits align this MultiSplitPane.
	 * 
	 * @return this MultiSplitPane's {@link Align}
	 */
	public final Align getAlign() {
		return this.align;
	}

	/**
	 * Returns the number of split areas in this MultiSplitPane.
	 */
	@Override
	public final int getSplitAreaCount() {
		return splitAreaCount;
	}

	/**
	 * Returns the current number of dividers in this MultiSplitPane.
	 */
	@Override
	public final int getDividerCount() {
		return splitAreaCount > 0 ? splitAreaCount - 1 : 0;
	}

	/**
	 * Returns the JSplitPane that is associated with the specified divider,
	 * where the dividers are 0-based. Use this with caution, the splitPane may
	 * be removed and re-created any time later through arbitrary method calls
	 * here.
	 * 
	 * @param index
	 *            0-based index of the divider
	 */
	public JSplitPane getSplitPane(int index) {
		return splitPanes[index];
	}

	/**
	 * Sets the number of components in this MultiSplitPane.
	 * <p>
	 * If newSplitAreaCount is less than the current number of components, all
	 * components at index newSplitAreaCount and greater are discarded. If the
	 * new number of components is greater than the current number, empty
	 * placeholder panels are added at the end of the new range.
	 * 
	 * @param newSplitAreaCount
	 *            new number (count) of split areas, must be &gt;=0.
	 */
	public void setSplitAreaCount(int newSplitAreaCount) {
		if (this.splitAreaCount == newSplitAreaCount) {
			return;
		}
		// Listeners are detached using the old count and re-attached using the new one. Doing this
		// in any other order would leave listeners on components that are no longer areas, or miss
		// the new ones.
		detachComponentListeners();
		int oldCount = splitAreaCount;
		splitAreaCount = newSplitAreaCount;
		if (oldCount < newSplitAreaCount) {
			enlarge(oldCount, newSplitAreaCount);
		} else {
			reduce(oldCount, newSplitAreaCount);
		}
		attachComponentListeners();
	}

	private void enlarge(int oldCount, int newCount) {
		if (newCount == 1) {
			// Growing to exactly one area is only possible from zero areas, because the counts are
			// known to differ.
			assert oldCount == 0;
			add(createDummyComponent(), BorderLayout.CENTER);
		} else if (oldCount <= 1) {
			assert newCount >= 2;
			Component oldComponent = null;
			if (oldCount == 1) {
				oldComponent = getComponent(0);
				remove(oldComponent);
			}
			splitPanes = new JSplitPane[newCount-1];
			// Create completely new JSplitPanes.
			for (int i = 0; i < newCount - 1; i++) {
				JSplitPane newSplitPane = createSplitPane();
				// The previous single component is reused as the first area, so its content
				// survives growing from 1 to many areas.
				Component leftComp = ( i == 0 && oldComponent != null) ? oldComponent : createDummyComponent();
				newSplitPane.setLeftComponent( leftComp );
				splitPanes[i] = newSplitPane;
				if (i > 0) {
					splitPanes[i-1].setRightComponent(newSplitPane);
				}
			}
			splitPanes[newCount - 2].setRightComponent( createDummyComponent() );
			add( splitPanes[0], BorderLayout.CENTER);
		} else {
			JSplitPane[] oldSplitPanes = splitPanes;
			splitPanes = new JSplitPane[newCount-1];
			// copy already existing JSplitPanes
			int nCopy = oldCount-1;
			for (int i = 0; i < nCopy; i++) {
				splitPanes[i] = oldSplitPanes[i];
			}
			// for previously last component to be copied additionally
			Component lastComponent = oldSplitPanes[nCopy-1].getRightComponent();
			// create new JSplitPanes for new components
			for (int i = nCopy; i < newCount - 1; i++) {
				JSplitPane newSplitPane = createSplitPane();
				if ( i == nCopy ) {
					newSplitPane.setLeftComponent( lastComponent );
				} else {
					newSplitPane.setLeftComponent( createDummyComponent() );
				}
				splitPanes[i] = newSplitPane;
				splitPanes[i-1].setRightComponent(newSplitPane);
			}
			splitPanes[newCount-2].setRightComponent( createDummyComponent() );
		}
	}

	private void reduce(int oldCount, int newCount) {
		if (newCount == 0) {
			removeAll();
			splitPanes = new JSplitPane[0];
		} else if (newCount == 1) {
			// Keeps only the first component. It is read before removeAll detaches it.
			Component comp = splitPanes[0].getLeftComponent();
			removeAll();
			add(comp, BorderLayout.CENTER);
			splitPanes = new JSplitPane[0];
		} else {
			JSplitPane[] oldSplitPanes = splitPanes;
			splitPanes = new JSplitPane[newCount-1];
			int nCopy = newCount - 1;
			for (int i = 0; i < nCopy; i++) {
				splitPanes[i] = oldSplitPanes[i];
			}
			// the component at the new last index becomes the right side of the last JSplitPane
			Component lastComponent = oldSplitPanes[newCount-1].getLeftComponent();
			splitPanes[newCount-2].setRightComponent(lastComponent);
		}
	}

	/**
	 * Removes the specified component from this MultiSplitPane, shrinking the
	 * number of areas. The divider between the components on the left and
	 * right of the specified component is also removed. After removal, all
	 * components with indexes less than index are unaffected, while components
	 * with indexes greater than or equal to index are shifted down by one.
	 * 
	 * @param index
	 *            the index of the scroll area to be removed
	 * @exception IndexOutOfBoundsException
	 *                if index is not in the range <code>0 &lt;=
	 *                index &lt; getSplitAreaCount()</code>
	 */
	public void removeComponentAndShrink(int index) {
		if (index < 0 || index >= splitAreaCount) {
			throw new IndexOutOfBoundsException("index=" + index + ", splitAreaCount=" + splitAreaCount);
		}
		detachComponentListeners();
		if (splitAreaCount == 1) {
			removeAll();
			splitAreaCount = 0;
			splitPanes = new JSplitPane[0];
		} else if (splitAreaCount == 2) {
			// With two areas the remaining component replaces the single JSplitPane directly in
			// this panel. It is read before removeAll detaches it.
			Component comp = getComponentAt(index == 0 ? 1 : 0);
			splitAreaCount = 1;
			removeAll();
			add(comp, BorderLayout.CENTER);
			splitPanes = new JSplitPane[0];
		} else {
			// Removing either of the last two components is handled by dropping the last
			// JSplitPane. The surviving neighbour becomes the right side of the new last
			// JSplitPane.
			if (index >= splitAreaCount - 2) {
				/*
				 * As a JSplitPane cannot be shrunk, drop the last JSplitPane and
				 * put the remaining neighbor component into its predecessor.
				 */
				Component comp = getComponentAt((index == splitAreaCount - 1) ? index - 1 : index + 1);

				int newCount = splitAreaCount - 1; // removed one component

				// Copy existing JSplitPanes
				JSplitPane[] oldSplitPanes = splitPanes;
				splitPanes = new JSplitPane[newCount-1];
				int nCopy = newCount-1;
				for (int i = 0; i < nCopy; i++) {
					splitPanes[i] = oldSplitPanes[i];
				}
				splitPanes[newCount-2].setRightComponent( comp );
				splitAreaCount = newCount;
			} else {
				/*
				 * Drop the JSplitPane holding the component; the following
				 * JSplitPane moves up into its place.
				 */
				// save proportional scale for all not yet restored split areas
				double[] savedProportionalDividerPositions = getProportionalDividerPositions();
				JSplitPane removedSplitPane = splitPanes[index];
				// The removed JSplitPane's span is the space that its right-hand successor takes
				// over, so the successor's dividers are placed within it.
				int availableSize = (align==Align.X_AXIS) ? removedSplitPane.getWidth() : removedSplitPane.getHeight();
				// Detaches the successor JSplitPane from the removed one before it is re-parented,
				// either into the predecessor or directly into this panel.
				removedSplitPane.setRightComponent(null);
				// splitAreaCount is not yet adapted
				int newCount = splitAreaCount - 1; // removed one component
				JSplitPane[] oldSplitPanes = splitPanes; // backup previously existing JSplitPanes
				splitPanes = new JSplitPane[newCount-1]; // new Array
				// copy existing, #0 .. #index-1 into same positions
				for (int i = 0; i < index; i++) {
					splitPanes[i] = oldSplitPanes[i];
				}
				// copy JSplitPanes behind index in front
				for (int i = index; i < newCount-1; i++) {
					splitPanes[i] = oldSplitPanes[i+1];
				}
				if (index > 0) {
					JSplitPane parentSplitPane = splitPanes[index-1];
					parentSplitPane.setRightComponent(splitPanes[index]);
				} else {
					// the next JSplitPane becomes the top-level one
					removeAll();
					add(splitPanes[0], BorderLayout.CENTER);
				}
				splitAreaCount = newCount;
				// remove proportion of just removed resp. parent split area
				double[] proportionalDividerPositions = removeIndex(index, savedProportionalDividerPositions);
				setProportionalDividerPositions(index, availableSize, proportionalDividerPositions);
			}
		}
		attachComponentListeners();
	}

	private double[] removeIndex(int index, double[] arr) {
		// Copy all elements except the one at index
		double[] result = new double[arr.length - 1];
		int j = 0;
		for (int i = 0; i < arr.length; i++) {
			if (i != index) {
				result[j++] = arr[i];
			}
		}
		return result;
	}

	/**
	 * Inserts the specified component at the specified index in this
	 * MultiSplitPane using a 50:50 split.
	 * <p>
	 * If index = getSplitAreaCount() the new scroll panel is appended to the end
	 * of the list of components.
	 * <p>
	 * Note: {@link #setComponentAt(int, Component)} with a non-null component
	 * should be used to replace the displayed component.
	 * 
	 * @param index
	 *            the position at which to insert the component
	 * @param component
	 *            the component to insert
	 * @exception IndexOutOfBoundsException
	 *                if index is not in the range <code>0 &lt;= index &lt;= getSplitAreaCount()</code>
	 */

	public void insertComponentAt(int index, Component component) {
		this.insertComponentAt(index, component, 0.5);
	}
	
	/**
	 * Inserts the specified component at the specified index in this
	 * MultiSplitPane using given split.
	 * <p>
	 * If index = getSplitAreaCount() the new scroll panel is appended to the end
	 * of the list of components.
	 * <p>
	 * Note: {@link #setComponentAt(int, Component)} with a non-null component
	 * should be used to replace the displayed component.
	 * 
	 * @param index
	 *            the position at which to insert the component
	 * @param component
	 *            the component to insert
	 * @param ratio
	 *            the split proportion
	 * @exception IndexOutOfBoundsException
	 *                if index is not in the range <code>0 &lt;= index &lt;= getSplitAreaCount()</code>
	 */
	public void insertComponentAt(int index, Component component, double ratio) {
		if (index < 0 || index > splitAreaCount) {
			throw new IndexOutOfBoundsException("index=" + index + ", splitAreaCount=" + splitAreaCount);
		}
		
		JSplitPane newSplitPane = null;
		int newSplitPaneIndex = -1;
		Dimension parentSize = null;
		boolean isLeftSideComponent = true; // initial value given for easier employment following condition 
		detachComponentListeners();
		// The positions are read before the structure changes, because afterwards the JSplitPanes
		// no longer match the old divider indices.
		double[] savedProportionalDividerPositions = getProportionalDividerPositions();
		if (splitAreaCount == 0) {
			splitAreaCount = 1;
			add(component, BorderLayout.CENTER);
			splitPanes = new JSplitPane[0];
		} else if (splitAreaCount == 1) {
			isLeftSideComponent = (index == 0);
			splitAreaCount = 2;
			Component comp = getComponent(0);
			// The whole panel size is read before removeAll. The new JSplitPane fills the panel,
			// so this is its space.
			parentSize = getSize();
			removeAll();
			newSplitPaneIndex = 0;
			newSplitPane = createSplitPane();
			newSplitPane.setLeftComponent(isLeftSideComponent ? component : comp);
			newSplitPane.setRightComponent(isLeftSideComponent ? comp : component);
			add(newSplitPane, BorderLayout.CENTER);
		} else {
			if (index >= splitAreaCount - 1) {
				// An index of splitAreaCount-1 puts the new component left of the current last
				// one. An index of splitAreaCount appends it on the right, after the current last
				// one.
				isLeftSideComponent = (index == splitAreaCount - 1);
				Component comp = getComponentAt( splitAreaCount-1 );
				JSplitPane lastSplitPane = splitPanes[splitAreaCount-2];
				// parentSize is the space the new JSplitPane takes over: the old right side of the
				// last JSplitPane. It must be read before setRightComponent replaces that side.
				parentSize = lastSplitPane.getRightComponent().getSize();
				newSplitPaneIndex = splitAreaCount - 1;
				newSplitPane = createSplitPane();
				lastSplitPane.setRightComponent(newSplitPane);
				newSplitPane.setLeftComponent(isLeftSideComponent ? component : comp);
				newSplitPane.setRightComponent(isLeftSideComponent ? comp : component);
				splitAreaCount++;
			} else {
				JSplitPane insertBeforeSplitPane = splitPanes[index];
				JSplitPane insertBehindSplitPane = (index > 0) ? splitPanes[index-1] : null;
				newSplitPane = createSplitPane();
				newSplitPaneIndex = index;
				splitAreaCount++;
				if (insertBehindSplitPane != null) {
					parentSize = insertBehindSplitPane.getRightComponent().getSize();
					insertBehindSplitPane.setRightComponent(newSplitPane);
				} else {
					parentSize = getSize();
					removeAll();
					add(newSplitPane, BorderLayout.CENTER);
				}
				newSplitPane.setLeftComponent(component);
				newSplitPane.setRightComponent(insertBeforeSplitPane);
			}
		}
		if (newSplitPane != null) {
			assert (parentSize != null);
			assert (newSplitPaneIndex >= 0);
			// copy existing JSplitPanes fitting into tmp
			JSplitPane[] tmp = splitPanes;
			splitPanes = new JSplitPane[splitAreaCount-1];
			// Fills the new array with the old JSplitPanes in order and puts newSplitPane at
			// newSplitPaneIndex.
			int j = 0;
			// copy existing JSplitPanes around new JSplitPane
			for (int i = 0; i < splitAreaCount-1; i++) {
				if (i == newSplitPaneIndex) {
					splitPanes[i] = newSplitPane;
				} else {
					splitPanes[i] = tmp[j++];
				}
			}
			// When the new component becomes the right-hand side, the ratio is flipped so that the
			// ratio still describes the new component's share. Example: 0.3 turns into 0.7.
			if (!isLeftSideComponent) {
				ratio = 1 - ratio;
			}
			double[] proportionalDividerPositions = new double[ splitAreaCount - 1 ];
			proportionalDividerPositions[ newSplitPaneIndex ] = ratio;
			// shift the saved positions behind the new divider by one
			System.arraycopy( savedProportionalDividerPositions, newSplitPaneIndex, proportionalDividerPositions, newSplitPaneIndex+1, splitAreaCount - newSplitPaneIndex - 2);
			int availableSpace = (align == Align.X_AXIS) ? parentSize.width : parentSize.height;
			setProportionalDividerPositions( newSplitPaneIndex, availableSpace, proportionalDividerPositions);
		}
		attachComponentListeners();
	}

	private JComponent createDummyComponent() {
		JPanel dummy = new JPanel();
		dummy.setMinimumSize( new Dimension(0,0) );
		dummy.setMaximumSize( new Dimension( Integer.MAX_VALUE, Integer.MAX_VALUE) );
		dummy.setPreferredSize( new Dimension(100,100) );
		return dummy;
	}

	protected JSplitPane createSplitPane() {
		JSplitPane splitPane = new JSplitPane(orientation);
		splitPane.setDividerSize(DIVIDER_SIZE);
		Color splitterColor = Colors.getDockableBackgroundOpaque();
		splitPane.setUI(new MySplitPaneUI(splitterColor));
		splitPane.setContinuousLayout(true);
		AppletUtil.removeVisualMargin(splitPane);
		// no border around the split pane
		splitPane.setBorder(null);
		// Starts each JSplitPane with an equal split of extra space. calculateResizeWeights
		// replaces this once components are resized.
		splitPane.setResizeWeight( 0.5d );
		return splitPane;
	}

	/**
	 * Sets the component at the specified index in this MultiSplitPane to be the
	 * specified component.
	 * <p>
	 * Replaces the current component at that index.
	 * 
	 * @param index
	 *            index of the component to replace
	 * @param component
	 *            Component to display
	 * @exception IndexOutOfBoundsException
	 *                if index is not in the range
	 *                <code>0 &lt;= index &lt; getSplitAreaCount()</code>
	 * @exception IllegalArgumentException
	 *                if component is null
	 */
	public void setComponentAt( int index, Component component) {
		if ( index < 0 || index >= splitAreaCount ) {
			throw new IndexOutOfBoundsException("index=" + index + ", splitAreaCount=" + splitAreaCount);
		}
		if (component == null) {
			throw new IllegalArgumentException("MultiSplitPanes cannot contain null components");
		}
		if ( splitAreaCount == 1 ) {
			removeAll();
			add( component, BorderLayout.CENTER);
			return;
		}
		Component oldComponent;
		if ( index == splitAreaCount - 1 ) {
			// The last component is the right side of the JSplitPane before it. All others are the
			// left side of the JSplitPane at their own index.
			oldComponent = splitPanes[ index - 1 ].getRightComponent();
			splitPanes[ index - 1 ].setRightComponent( component );
		} else {
			oldComponent = splitPanes[ index ].getLeftComponent();
			splitPanes[ index ].setLeftComponent( component );
		}
		// setComponentAt changes the count of neither areas nor JSplitPanes, so only the listener
		// on the swapped component moves. With one area no listener is attached, so that case
		// returns early.
		oldComponent.removeComponentListener( componentListener );
		component.addComponentListener( componentListener );
	}

	/**
	 * Returns the component at the specified index in this MultiSplitPane.
	 * 
	 * @param index
	 *            index of component to return
	 * @return the component at that index
	 * @exception IndexOutOfBoundsException
	 *                if index is not in the range <code>0 &lt;=
	 *                index &lt; getSplitAreaCount()</code>
	 */
	@Override
	public Component getComponentAt(int index) {
		
		if (index < 0 || index >= this.splitAreaCount) {
			throw new IndexOutOfBoundsException("index=" + index + ", splitAreaCount=" + this.splitAreaCount);
		}
		if ( splitAreaCount == 1) {
			return getComponent(0);
		}
		if (index == splitAreaCount - 1) {
			return splitPanes[ index - 1 ].getRightComponent();
		}
		return splitPanes[ index ].getLeftComponent();
	}

	protected static class MySplitPaneDivider extends BasicSplitPaneDivider {
		protected final MySplitPaneUI ui;

		public MySplitPaneDivider(MySplitPaneUI ui) {
			super(ui);
			this.ui = ui;
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension preferredSize = super.getPreferredSize();
			if (ui.getOrientation() == JSplitPane.VERTICAL_SPLIT) {
				preferredSize.height = DIVIDER_SIZE;
			} else { // HORIZONTAL_SPLIT
				preferredSize.width = DIVIDER_SIZE;
			}
			return preferredSize;
		}

		@Override
		public void paint(Graphics g) {
			int width = this.getWidth();
			int height = this.getHeight();
			g.setColor(ui.getDividerBgColor());
			g.fillRect(0, 0, width, height);
			Icon icon = ApplicationSession.getSession().getIcon("splitpane-divider-dimple");
			// Draws the icon offset by 2 pixels up and left from the divider's centre. Width and
			// height are ints, so the division is already integer.
			icon.paintIcon(this, g, Math.round(width / 2) - 2, Math.round(height / 2) - 2);
		}
	}

	/**
	 * Create MySplitPaneUI with given divider color value.
	 * 
	 * @param dividerBgColor
	 *            Color to fill the divider. May be null to keep default color
	 *            black.
	 */
	public static SplitPaneUI createSplitPaneUI(Color dividerBgColor) {
		return new MySplitPaneUI(dividerBgColor);
	}

	protected static class MySplitPaneUI extends BasicSplitPaneUI {

		/**
		 * Background color of the divider.
		 */
		protected final Color dividerBgColor;

		MySplitPaneUI(Color dividerBgColor) {
			// A null color falls back to black, so paint always has a color to fill with.
			this.dividerBgColor = dividerBgColor == null ? Color.BLACK : dividerBgColor;
		}

		@Override
		public BasicSplitPaneDivider createDefaultDivider() {
			return new MySplitPaneDivider(this);
		}

		public Color getDividerBgColor() {
			return dividerBgColor;
		}
	}

	private void calculateResizeWeights() {

		int[] spans = getComponentSpans();

		for (int i = 0; i < splitAreaCount - 1; ++i) {
			JSplitPane splitPane = splitPanes[i];
			int span = spans[i];
			// splitAreaCount is passed as the exclusive end, so the last area is included even
			// though it has no JSplitPane of its own.
			int totalSpan = sum(spans, i, splitAreaCount);
			double resizeWeight = 0;
			if (totalSpan > 0) {
				// Sets the weight to this area's share of the span from this area to the end,
				// because this JSplitPane holds only those areas. Example: spans 100, 200, 300
				// give weights 100/600 and 200/500. Clamped to [0,1], and left at 0 while nothing
				// has a size yet.
				resizeWeight = Math.max(Math.min((double) span / totalSpan, 1), 0);
			}
			splitPane.setResizeWeight( resizeWeight );
		}

	}

	private int[] spansBuf = null;

	/**
	 * Returns an array containing the lengths of all split areas.
	 */
	private int[] getComponentSpans() {
		// The buffer is reused and only grown, so it can be longer than splitAreaCount. Callers
		// only read the first splitAreaCount entries.
		if (spansBuf == null || spansBuf.length < splitAreaCount) {
			spansBuf = new int[splitAreaCount];
		}
		for (int i = 0; i < splitAreaCount; i++) {
			Component comp = getComponentAt(i);
			int span = align == Align.X_AXIS ? comp.getWidth() : comp.getHeight();
			// could be less than zero initially
			spansBuf[i] = Math.max(span, 0);
		}
		return spansBuf;
	}

	/**
	 * Returns the sum of the elements of <code>arr</code> in the range
	 * [<code>from</code>,...,<code>to-1</code>]. The method returns 0 if
	 * <code>to&lt;=from</code>.
	 * 
	 * @param arr
	 *            should not be <code>null</code>
	 */
	private int sum(int[] arr, int from, int to) {
		int res = 0;
		for (int i = from; i < to; ++i) {
			res += arr[i];
		}
		return res;
	}

	private final ComponentListener componentListener = new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent e) {
			// Resize events can still arrive after dispose, when the structure may no longer be
			// valid, so they are ignored then.
			if (!disposed) {
				calculateResizeWeights();
			}
		}
	};

	/**
	 * Attaches the resize listener to all currently contained
	 * components.
	 */
	private void attachComponentListeners() {
		if (splitAreaCount > 1) {
			for (int i = 0; i < splitAreaCount; ++i) {
				Component comp = getComponentAt(i);
				assert comp != null : "null component at index " + i + " (splitAreaCount=" + splitAreaCount + ")";
				comp.addComponentListener(componentListener);
			}
		}
	}

	private void detachComponentListeners() {
		if (splitAreaCount > 1) {
			for (int i = 0; i < splitAreaCount; ++i) {
				Component comp = getComponentAt(i);
				comp.removeComponentListener(componentListener);
			}
		}
	}

	/**
	 * Obtains the current absolute positions of the dividers between the
	 * components. Zero means left resp. top position.
	 * 
	 * @return the current divider positions
	 */
	public int[] getAbsoluteDividerPositions() {
		int n = (splitAreaCount > 1) ? splitAreaCount - 1 : 0;
		int[] pos = new int[n];
		for (int i=0; i<n; ++i) {
			pos[i] = splitPanes[i].getDividerLocation();
		}
		return pos;
	}

	/**
	 * Detaches the resize listener from the contained components and marks
	 * this MultiSplitPane as disposed.
	 */
	public void dispose() {
		// ComponentListeners must be removed where they were attached
		detachComponentListeners();
		disposed = true;
	}

	public int getSplitPaneIndexForComponentIndex(int index) {
		if (index < 0 || index >= splitAreaCount) {
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
		// The last area has no JSplitPane of its own; it belongs to the JSplitPane of the area
		// before it.
		if (index == splitAreaCount-1) {
			return index-1;
		}
		return index;
	}

	/**
	 * Obtains the current relative positions of the dividers between the
	 * components. Zero means left resp. top position, and the size of the
	 * respecting component means right resp. lower position.
	 * 
	 * @return the current divider positions, where position i relates to divider
	 *         i, counted from left resp. top
	 */
	public double[] getProportionalDividerPositions() {
		int n = (splitAreaCount > 1) ? splitAreaCount - 1 : 0;
		double[] positions = new double[n];
		if (n == 0) {
			return positions;
		}
		double halfDividerSize = ((double)splitPanes[0].getDividerSize()) / 2;
		for (int i=0; i<n; ++i) {
			JSplitPane splitPane = splitPanes[i];
			int absolutePos = splitPane.getDividerLocation();
			int size = (align == Align.X_AXIS) ? splitPane.getWidth() : splitPane.getHeight();
			// Measures the divider's centre as a fraction of this JSplitPane's own width or
			// height, not of the whole panel. This matches how setProportionalDividerPositions
			// reads the values back. A size of 0 before layout divides by zero and gives Infinity
			// or NaN.
			positions[i] = (absolutePos + halfDividerSize) / size;
		}
		return positions;
	}

	/**
	 * Sets positions of a subset of the dividers between the
	 * components. Zero means left resp. top position, and the size of the
	 * respecting component means right resp. lower position.
	 * <p>
	 * Note that for the set of proportional values to have any meaningful
	 * effect, the component itself must already be of proper size.
	 * 
	 * @param startDivider 0-based index of split pane of first divider whose
	 *        position should be set (0 &lt;= startDivider &lt; #dividers)
	 * @param panelSize the size available for the component from which the
	 *        dividers are placed
	 * @param positions the positions to be set, where positions[i] relates to divider
	 *        i, counted from left resp. top (positions.length &gt;=
	 *        #dividers)
	 */
	public void setProportionalDividerPositions(int startDivider, int panelSize, double[] positions) {
		if (startDivider < 0 || startDivider >= splitPanes.length) {
			throw new IndexOutOfBoundsException("startIndex=" + startDivider + ", #dividers=" + splitPanes.length);
		}
		if (positions.length < splitPanes.length) {
			throw new IndexOutOfBoundsException("positions.length=" + positions.length + ", #dividers=" + splitPanes.length);
		}
		// Unreachable when splitPanes is empty, because the startDivider check above already
		// throws for length 0.
		if (splitPanes.length == 0) {
			return;
		}
		int dividerSize = splitPanes[0].getDividerSize();
		double halfDividerSize = (double)dividerSize / 2;
		for (int i = startDivider; i<splitPanes.length; ++i) {
			JSplitPane splitPane = splitPanes[i];
			// Pixel position of the divider's left/top edge: the proportion marks the divider's
			// centre, so half the divider size is subtracted. Example: panelSize 400, position
			// 0.5, divider 7 gives round(200 - 3.5) = 197 (Math.round rounds 196.5 up).
			int dividerLocationAbsolute = (int) Math.round( panelSize * positions[i] - halfDividerSize );
			splitPane.setDividerLocation( dividerLocationAbsolute );
			// Each later JSplitPane lives in the right side of this one, so the next divider is
			// placed within what remains after this area and the divider. Example: 400 - 197 - 7 =
			// 196. Clamped at 0 so a position past the end cannot produce a negative size.
			panelSize = Math.max(0, panelSize-dividerLocationAbsolute-dividerSize);
		}
	}

	/**
	 * Size of the given split area, not including the dividers.
	 *
	 * @param index
	 *            0-based index of split area; the size of the last area is that
	 *            of its JSplitPane minus the divider location and the divider
	 *            size.
	 */
	public Dimension getSplitAreaSize(int index) {
		if (index < 0 || index >= splitAreaCount) {
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
		if (splitAreaCount == 1) {
			return getComponentAt(0).getSize();
		}
		JSplitPane splitPane = getSplitPane( getSplitPaneIndexForComponentIndex( index ) );
		Dimension splitPaneSize = splitPane.getSize();
		int dividerPos = splitPane.getDividerLocation();
		int dividerSize = splitPane.getDividerSize();
		if (align == Align.X_AXIS) {
			// The last area lies to the right of the divider, so its span is what is left after
			// the divider location and the divider size. Every other area spans from 0 to the
			// divider.
			int span = index==splitAreaCount-1 ? splitPaneSize.width-dividerPos-dividerSize : dividerPos;
			return new Dimension( span, splitPaneSize.height);
		} else {
			int span = index==splitAreaCount-1 ? splitPaneSize.height-dividerPos-dividerSize : dividerPos;
			return new Dimension ( splitPaneSize.width, span );
		}
	}

	@Override
	public boolean checkDividerPositions() {
		if (savedDividerPositions == null) {
			return true;
		}
		boolean valid = true;
		// Only dividers that exist both now and in the saved array are compared, so a count that
		// differs on either side is tolerated. This method only reports and logs a difference; it
		// does not move any divider.
		int n = Math.min( this.getDividerCount(), savedDividerPositions.length );
		for (int i=0; i<n; ++i) {
			JSplitPane splitPane = getSplitPane( i );
			int actualPos = splitPane.getDividerLocation();
			int targetPos = savedDividerPositions[i];
			if (targetPos != actualPos) {
				logger.warning("fixing position of splitter " + i + ": actual=" + actualPos + ", target=" + targetPos);
				valid = false;
			}
		}
		return valid;
	}

	@Override
	public void restoreDividerPositions() {
		if (savedDividerPositions == null) {
			return;
		}
		int n = Math.min( this.getDividerCount(), savedDividerPositions.length );
		for (int i=0; i<n; ++i) {
			this.getSplitPane( i ).setDividerLocation( savedDividerPositions[i] );
		}
	}

	@Override
	public void saveDividerPositions() {
		int n = this.getDividerCount();
		// The array is reused when its length fits; otherwise a new one is made. The caller of
		// setSavedDividerPositions may therefore see its own array overwritten.
		if (savedDividerPositions == null || savedDividerPositions.length != n) {
			savedDividerPositions = new int[n];
		}
		for (int i=0; i<n; ++i) {
			savedDividerPositions[i] = this.getSplitPane( i ).getDividerLocation();
		}
	}

	public int[] getSavedDividerPositions() {
		return this.savedDividerPositions;
	}

}
