package com.evtator.client.uisupport.xmleditor2;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Layout manager that positions components left to right (like FlowLayout). If the width becomes too
 * small the components are wrapped to the next line (like FlowLayout too). The LayoutManager only supports
 * the left to right flow direction.<br/>
 * The min size of a container is the greatest preferred size of the components within the container.
 * The pref size of the container is the size calculated by the last layout, but at least the min size.
 * The component alignment - defined in the component constraints - is used to set the y offsets of the components.<br/>
 * The last component of a line fills the space left up to the right side if it has an x weight.
 */
public class RightDownLayout implements LayoutManager2 {
    /**
     * Log level used for every trace message; each call checks isLoggable first, so string
     * building costs nothing when this level is off.
     */
    private static final Level LOG_LEVEL = Level.FINEST;
    public static final int DEFAULT_GAP = 4;
    public static final Logger logger = Logger.getLogger(RightDownLayout.class.getName());
    /**
     * Shared fallback for components added without constraints; it is only read here, never put in
     * the table or changed.
     */
    private static final Constraints DEFAULT_CONSTRAINTS = new Constraints();

    // instance members
    private final String name;
    private final int horizontalGap, verticalGap;
    /**
     * The one container this layout serves; checkContainer rejects any other target with an
     * AWTError.
     */
    private final Container container;
 
    /**
     * Per-child size caches, indexed like the container's components; null means stale and makes
     * calculateMinMaxPrefSizes rebuild them.
     */
    private SizeRequirements[] xChildren;
    private SizeRequirements[] yChildren;
    private LongSizeRequirements xTotal, yTotal;
    /**
     * Starts at -1,-1 so the first layout always differs and sets it; preferredLayoutSize raises
     * it to at least the min size.
     */
    private Dimension prefSize = new Dimension(-1,-1); // calculated prefSize (see layoutContainer)
    /**
     * Height of the last laid-out result; once above zero it replaces the computed minimum height.
     */
    private int minHeight = 0;
    /**
     * Height and top offset of each wrapped line, rebuilt on every calculatePositions call.
     */
    private ArrayList<Integer> lineHeights = new ArrayList<Integer>();
    private ArrayList<Integer> lineOffsets = new ArrayList<Integer>();
    
    /**
     * Hashtable keeps put, get and remove synchronized, as layout calls may run outside the
     * synchronized blocks.
     */
    private final Hashtable<Component, Constraints> constrTable = new Hashtable<Component, Constraints>();

    /**
     * Constructs a RightDownLayout using a default gap of 4 pixels.
     * @param target of the layout.
     */
    public RightDownLayout(Container target) {
        name = "";
        horizontalGap = DEFAULT_GAP;
        verticalGap = DEFAULT_GAP; 
        container = target;
    }

    /**
     * Constructs a RightDownLayout with the specified gap.
     * @param target of the layout.
     * @param gap value for the spacing between the components.
     */
    public RightDownLayout(Container target, int gap) {
        name = "";
        horizontalGap = gap; 
        verticalGap = gap; 
        container = target;
    }

    /**
     * Constructs a RightDownLayout using a default gap of 4 pixels and the specified name.
     * @param name used in log messages.
     * @param target of the layout.
     */
    public RightDownLayout(String name, Container target) {
        this.name = name;
        horizontalGap = DEFAULT_GAP;
        verticalGap = DEFAULT_GAP; 
        container = target;
    }

    /**
     * Constructs a RightDownLayout with the specified gap and name.
     * @param name used in log messages.
     * @param target of the layout.
     * @param gap value for the spacing between the components.
     */
    public RightDownLayout(String name, Container target, int gap) {
        this.name = name;
        horizontalGap = gap; 
        verticalGap = gap; 
        container = target;
    }
    
    public String getName() {
        return name;
    }

    @Override // LayoutManager2
    public void addLayoutComponent(Component comp, Object constraints) {
        // Tracing only; comp must be non-null because its class name is read before any check.
        if (logger.isLoggable(LOG_LEVEL)) logger.log(LOG_LEVEL, name + ":addLayoutComponent: " + comp.getClass().getName() + " " + constraints);
        invalidateLayout(container);
        // Constraints of any other type, including null, are silently ignored and the component
        // falls back to the defaults.
        if (constraints instanceof Constraints) {
            Constraints constr = (Constraints) constraints;
            // With mustCopy set, the stored object is a private copy, so the max size changes
            // below don't touch the caller's instance.
            if (constr.mustCopy) {
                constr = new Constraints(constr);
            }
            constr.valid();

            // Stored before the max sizes are widened; this is safe because the same object is
            // changed in place.
            constrTable.put(comp, constr);

            // weighted axes without a max size get an unbounded max size
            if (constr.weightX > 0 && constr.maxSize.width == -1) {
                // Integer.MAX_VALUE is the unbounded marker that logging prints as "oo".
                constr.maxSize.width = Integer.MAX_VALUE;
            }
            if (constr.weightY > 0 && constr.maxSize.height == -1) {
                constr.maxSize.height = Integer.MAX_VALUE;
            }
        }
    }
 
    @Override // LayoutManager
    public void addLayoutComponent(String name, Component comp) {
        // NOP - use constraints methods instead
    }

    @Override // LayoutManager
    public void removeLayoutComponent(Component comp) {
        // The size caches are cleared here so they are rebuilt for the remaining children.
        invalidateLayout(container);
        constrTable.remove(comp);
    }

    public Constraints getConstraints(Component comp) {
        // Returns null for a component added without Constraints.
        return constrTable.get(comp);
    }
     
    private Constraints getConstraints(Component comp, Constraints defaultConstr) {
        Constraints constr = constrTable.get(comp);
        return constr != null ? constr : defaultConstr;
    }

    /**
     * Each instance is bound to one container, because the caches and line data describe that
     * container's children.
     */
    void checkContainer(Container target) {
        if (container != target) {
            throw new AWTError("RightDownLayout can't be shared");
        }
    }

    @Override // LayoutManager2
    public float getLayoutAlignmentX(Container target) {
        // center within a box
        return 0.5f;
    }

    @Override // LayoutManager2
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    /**
     * Drops the cached child sizes so the next size or layout call measures again; prefSize and
     * minHeight are kept.
     */
    @Override // LayoutManager2
    public void invalidateLayout(Container target) {
        if (logger.isLoggable(LOG_LEVEL)) logger.log(LOG_LEVEL, name + ":invalidateLayout");
        checkContainer(target);
 
        xChildren = null;
        yChildren = null;

        xTotal = null;
        yTotal = null;
    }

    @Override // LayoutManager
    public Dimension minimumLayoutSize(Container parent) {
        if (logger.isLoggable(LOG_LEVEL)) logger.log(LOG_LEVEL, name + ":minimumLayoutSize called");
        long totalWidth, totalHeight;
        // Cache rebuild and reads stay under one lock so another thread can't clear xTotal between
        // them.
        synchronized(this) {
            checkContainer(parent);
            calculateMinMaxPrefSizes();

            // Min width is the widest single child's preferred width, since lines wrap and only
            // one child needs to fit.
            totalWidth = xTotal.minimum;
            totalHeight = yTotal.minimum;
        }

        Insets insets = parent.getInsets();
        Dimension size;
        // Sums are done in long and clamped, because an unbounded child plus insets would overflow
        // int.
        size = new Dimension(
            (int) Math.min(totalWidth + insets.left + insets.right, Integer.MAX_VALUE),
            (int) Math.min(totalHeight + insets.top + insets.bottom, Integer.MAX_VALUE));

        // After a layout, min height is the height actually used, so the wrapped lines are not cut
        // by a parent that asks for the minimum.
        if (minHeight > 0) {
            size.height = minHeight;
        }

        if (logger.isLoggable(LOG_LEVEL)) {
            logChildMinSizes();
            logger.log(LOG_LEVEL, name + ":minimumLayoutSize=" +
                toSizeString(size.width) + ", " + toSizeString(size.height));
        }
        return size;
    }
 
    @Override // LayoutManager2
    public Dimension maximumLayoutSize(Container parent) {
        if (logger.isLoggable(LOG_LEVEL)) logger.log(LOG_LEVEL, name + ":maximumLayoutSize called");
        
        long totalWidth, totalHeight;
        synchronized(this) {
            checkContainer(parent);
            calculateMinMaxPrefSizes();

            // Max is all children tiled in one row or column with gaps, as summed by
            // getTiledMaxSize.
            totalWidth = xTotal.maximum;
            totalHeight = yTotal.maximum;
        }

        Insets insets = parent.getInsets();
        Dimension size = new Dimension(
            (int) Math.min(totalWidth + insets.left + insets.right, Integer.MAX_VALUE),
            (int) Math.min(totalHeight + insets.top + insets.bottom, Integer.MAX_VALUE));

        if (logger.isLoggable(LOG_LEVEL)) {
            logChildMaxSizes();
            logger.log(LOG_LEVEL, name + ":maximumLayoutSize=" +
                toSizeString(size.width) + ", " + toSizeString(size.height));
        }
        return size;
    }
 
    @Override // LayoutManager
    public Dimension preferredLayoutSize(Container parent) {
        if (logger.isLoggable(LOG_LEVEL)) logger.log(LOG_LEVEL, name + ":preferredLayoutSize called");
        synchronized(this) {
            checkContainer(parent);
            calculateMinMaxPrefSizes();

            // preferred size is at least the min size (see layoutContainer)
            prefSize.width = Math.max(prefSize.width, (int) xTotal.minimum);
            prefSize.height = Math.max(prefSize.height, (int) yTotal.minimum);
        }
 
        // A copy is returned so callers can't change the cached prefSize.
        Dimension size = new Dimension(prefSize);
        if (logger.isLoggable(LOG_LEVEL)) {
            logChildPrefSizes();
            logger.log(LOG_LEVEL, name + ":preferredLayoutSize=" +
                toSizeString(size.width) + ", " + toSizeString(size.height));
        }
        return size;
    }

    /**
     * Does nothing while the caches are valid; invalidateLayout forces a recompute.
     */
    void calculateMinMaxPrefSizes() {
        if (xChildren == null || yChildren == null) {
            int n = container.getComponentCount();
            xChildren = new SizeRequirements[n]; 
            yChildren = new SizeRequirements[n];
            for (int i = 0; i < n; i++) {
                Component c = container.getComponent(i);
                Constraints constr = getConstraints(c, DEFAULT_CONSTRAINTS);
    
                // Hidden children take no space but keep their slot, so the array index still
                // matches the component index.
                if (!c.isVisible()) {
                    xChildren[i] = new SizeRequirements(0,0,0, constr.alignX, 0,0);
                    yChildren[i] = new SizeRequirements(0,0,0, constr.alignY, 0,0);
                    continue;
                }

                // A -1 entry in the constraints means "not set" and is filled from the component's
                // own size.
                Size min = new Size(constr.minSize);
                if ((min.width == -1) || (min.height == -1)) {
                    setMissingValues(min, c.getMinimumSize());
                }
    
                Size max = new Size(constr.maxSize);
                if ((max.width == -1) || (max.height == -1)) {
                    setMissingValues(max, c.getMaximumSize());
                }
    
                Size pref = new Size(constr.prefSize);
                if ((pref.width == -1) || (pref.height == -1)) {
                    setMissingValues(pref, c.getPreferredSize());
                }

                // Negative sizes are raised to 0 before the clamps below.
                check(min);
                check(max);
                check(pref);

                // within valid range
                min.width = Math.min(min.width, max.width);
                pref.width = Math.min(pref.width, max.width);
                pref.width = Math.max(pref.width, min.width);

                min.height = Math.min(min.height, max.height);
                pref.height = Math.min(pref.height, max.height);
                pref.height = Math.max(pref.height, min.height);

                // Margins are added in long and clamped so an unbounded max stays at
                // Integer.MAX_VALUE and does not wrap to negative.
                long margin = constr.margin.left + constr.margin.right;
                min.width = (int) Math.min(min.width + margin, Integer.MAX_VALUE);
                pref.width = (int) Math.min(pref.width + margin, Integer.MAX_VALUE);
                max.width = (int) Math.min(max.width + margin, Integer.MAX_VALUE);
    
                margin = constr.margin.top + constr.margin.bottom;
                min.height = (int) Math.min(min.height + margin, Integer.MAX_VALUE);
                pref.height = (int) Math.min(pref.height + margin, Integer.MAX_VALUE);
                max.height = (int) Math.min(max.height + margin, Integer.MAX_VALUE);
    
                xChildren[i] = new SizeRequirements(min.width, pref.width, max.width,
                    constr.alignX, constr.margin.left, constr.margin.right);
                yChildren[i] = new SizeRequirements(min.height, pref.height, max.height,
                    constr.alignY, constr.margin.top, constr.margin.bottom);
            }

            xTotal = new LongSizeRequirements();
            yTotal = new LongSizeRequirements();
            // The totals use long because summing many maxima can go past the int range.
            xTotal.minimum = getAlignedPrefSize(xChildren);
            xTotal.maximum = getTiledMaxSize(xChildren, horizontalGap);
            yTotal.minimum = getAlignedPrefSize(yChildren);
            yTotal.maximum = getTiledMaxSize(yChildren, verticalGap);
        }
    }

    /**
     * Fills only the -1 fields; values set explicitly are kept.
     */
    private void setMissingValues(Dimension targetSize, Dimension defaultSize) {
        if (targetSize.width == -1) {
            targetSize.width = defaultSize.width;
        }
        if (targetSize.height == -1) {
            targetSize.height = defaultSize.height;
        }
    }

    private void check(Size size) {
        if (size.width < 0) {
            size.width = 0;
        }
        if (size.height < 0) {
            size.height = 0;
        }
    }

    /**
     * Sum of maxima plus one gap between neighbours. Example: 10, 20, 30 with gap 4 gives 68.
     */
    private long getTiledMaxSize(SizeRequirements[] children, int gap) {
        long maxSize = 0;
        for (int i = 0; i < children.length; i++) {
            maxSize += children[i].maximum;
            if (i < children.length - 1) {
                maxSize += gap;
            }
        }
        return maxSize;
    }
 
    /**
     * Largest preferred size of any child; 0 for an empty container.
     */
    private long getAlignedPrefSize(SizeRequirements[] children) {
        long prefSize = 0;
        for (int i = 0; i < children.length; i++) {
            prefSize = Math.max(prefSize, children[i].preferred);
        }
        return prefSize;
    }

    @Override // LayoutManager
    public void layoutContainer(Container parent) {
        if (logger.isLoggable(LOG_LEVEL)) logger.log(LOG_LEVEL, name + ":layoutContainer called");
        checkContainer(parent);
        int nChildren = container.getComponentCount();
        // Result arrays per child, filled by calculatePositions and applied after the lock is
        // released.
        int[] xOffsets = new int[nChildren];
        int[] xSpans = new int[nChildren];
        int[] yOffsets = new int[nChildren];
        int[] ySpans = new int[nChildren];
        double xWeights[] = new double[nChildren];
        double yWeights[] = new double[nChildren];
        
        // Go through the children and get the weights for 
        // each component.
        Dimension alloc = container.getSize();
        Insets in = container.getInsets();
        // Width left for the children inside the insets; it can go negative if the container is
        // smaller than its insets.
        alloc.width -= in.left + in.right;
        alloc.height -= in.top + in.bottom;
        Dimension actualSize;
        int i;
        synchronized (this) {
            calculateMinMaxPrefSizes();
            Weight weights = new Weight();
            for (i = 0; i < nChildren; i++) {
                Component comp = container.getComponent(i);
                if (comp.isVisible()) {
                    Constraints constr = getConstraints(comp, DEFAULT_CONSTRAINTS);
                    componentWeight(comp, constr, weights);
                    xWeights[i] = weights.x;
                    yWeights[i] = weights.y;
                } else {
                    xWeights[i] = 0;
                    yWeights[i] = 0;
                }
            }
            actualSize = calculatePositions(alloc, xWeights, yWeights, xOffsets, yOffsets, xSpans, ySpans);
        }
        for (i = 0; i < nChildren; i++) {
            Component c = container.getComponent(i);
            // Offsets are added in long and clamped so large insets can't overflow the position.
            c.setBounds((int) Math.min((long) in.left + xOffsets[i], Integer.MAX_VALUE), 
                        (int) Math.min((long) in.top + yOffsets[i], Integer.MAX_VALUE),
                        xSpans[i], ySpans[i]);
        }
        if (logger.isLoggable(LOG_LEVEL)) {
            if (nChildren > 0) {
                logChildMinSizes();
                logChildMaxSizes();
                logChildPrefSizes();
                logChildMargins();
                logChildBounds();
            } else {
                logger.log(LOG_LEVEL, name + ":layoutContainer finished (empty container)");
            }
        }
        
        // Same clamping as the bounds, adding insets to the area the children used.
        actualSize.setSize(Math.min(actualSize.width + in.left + in.right, Integer.MAX_VALUE),
                           Math.min(actualSize.height + in.top + in.bottom, Integer.MAX_VALUE));

        // Laying out can change the preferred height, because the number of wrapped lines depends
        // on the width. Storing it and revalidating lets the parent give the new height.
        if (!prefSize.equals(actualSize)) { // revalidate if the laid out size differs from prefSize
            prefSize.setSize(actualSize);
            minHeight = actualSize.height;
            if (logger.isLoggable(LOG_LEVEL)) logger.log(LOG_LEVEL, name + ": revalidate --> new prefSize="
                + prefSize.width +  ", " + prefSize.height);
            // revalidate later, outside of layoutContainer
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (container instanceof JComponent) {
                        ((JComponent) container).revalidate();
                    } else {
                        container.invalidate();
                    }
                }});
        }
    }

    /**
     * Reused holder for the x and y weights of a single component.
     */
    private static final class Weight {
        double x;
        double y;
    }

    /**
     * A negative weight means "inherit". A nested container with this layout passes up the largest
     * weight among its children on that axis. Anything still negative becomes 0.
     */
    private void componentWeight(Component comp, Constraints constr, Weight result) {
        if (!comp.isVisible()) {
            result.x = 0;
            result.y = 0;
            return;
        }

        double weightX = constr.weightX;
        double weightY = constr.weightY;
        
        // If the container has no weight set (negative) then use the maximum weight
        // of its children (deep search).
        if (comp instanceof Container &&  // container?
            (weightX < 0 || weightY < 0)) // weight not fix for both axes?
        {
            LayoutManager layout = ((Container) comp).getLayout();
            if (layout instanceof RightDownLayout) { // sub container uses the same layout?
                // Sets x, y to the maximum weights on the axes
                // that do not have a given weight.
                ((RightDownLayout) layout).getMaxWeights(result);

                if (weightX < 0) weightX = result.x;
                if (weightY < 0) weightY = result.y;
            }
        }
        if (weightX < 0) weightX = 0;
        if (weightY < 0) weightY = 0;
        result.x = weightX; 
        result.y = weightY;
    }
    
    // Set x and y to the maximum weight found on each axis.
    private void getMaxWeights(Weight result) {
        int n = container.getComponentCount();
        double maxWeightX = 0.0;
        double maxWeightY = 0.0;
        
        for (int i = 0; i < n; i++) {
            Component comp = container.getComponent(i);
            Constraints constr = getConstraints(comp, DEFAULT_CONSTRAINTS);
            componentWeight(comp, constr, result);
            if (result.x > maxWeightX)
                maxWeightX = result.x;
            if (result.y > maxWeightY)
                maxWeightY = result.y;
        }
        result.x = maxWeightX;
        result.y = maxWeightY;
    }


    /**
     * Flows children left to right at their preferred sizes, wrapping when the next one doesn't
     * fit. Returns the bounding size used, without insets.
     */
    private Dimension calculatePositions(Dimension alloc, double[] xWeights, double[] yWeights, int[] xOffsets, int[] yOffsets, int[] xSpans, int[] ySpans) {
        int n = container.getComponentCount();
        int[] lineOfComponent = new int[n];

        lineHeights.clear();
        lineOffsets.clear();

        int lineNo = 0;
        int lineOffset = 0;
        int xOffset = 0;
        int maxLineHeight = 0;
        int spaceLeft = alloc.width;
        Dimension actual = new Dimension(0,0);

        for (int i = 0; i < n; i++) {
            SizeRequirements xReq = xChildren[i];
            SizeRequirements yReq = yChildren[i];
            // Wraps only when the line already holds something, so a child wider than the whole
            // width still gets its own line and no endless wrapping.
            if ((xOffset > 0) && (spaceLeft < xReq.preferred)) { // new line
                lineNo++;
                lineHeights.add(maxLineHeight);
                lineOffsets.add(lineOffset);
                xOffset = 0;
                // The next line starts below the tallest child on this line plus the vertical gap.
                lineOffset += maxLineHeight + verticalGap;
                maxLineHeight = 0;
                spaceLeft = alloc.width;
            }
            lineOfComponent[i] = lineNo; // for alignment

            xOffsets[i] = xOffset;
            yOffsets[i] = lineOffset;
            xSpans[i] = xReq.preferred;
            ySpans[i] = yReq. preferred;

            maxLineHeight = Math.max(ySpans[i], maxLineHeight);
            // The gap after the last child is not counted, because the extent is measured before
            // the gap is added.
            actual.width = Math.max(actual.width, xOffset + xSpans[i]);
            actual.height = Math.max(actual.height, lineOffset + ySpans[i]);

            xOffset += xSpans[i] + horizontalGap; // next component
            // Example: width 100, gap 4, children 40 and 40 leave 12, so a third child of 20
            // wraps.
            spaceLeft -= xSpans[i] + horizontalGap;
        }

        // Saves the last line, which the loop never closes; an empty container still gets one line
        // of height 0.
        lineHeights.add(maxLineHeight);
        lineOffsets.add(lineOffset);

        for (int i = 0; i < n; i++) {
            SizeRequirements yReq = yChildren[i];
            lineNo = lineOfComponent[i];
            int lineHeight = lineHeights.get(lineNo).intValue();
            // Children with a y weight fill the full line height; the others are placed by their
            // alignment within the line.
            if (yWeights[i] > 0) {
                ySpans[i] = lineHeight; // full height
            }
            // Example: line height 30, child 10, alignment 0.5 gives offset 10, then the top
            // margin (marginLeft on the y axis) is added.
            yOffsets[i] = (int) (lineOffsets.get(lineNo).intValue() + (lineHeight - ySpans[i]) * yReq.alignment)
                + yReq.marginLeft;
            ySpans[i] -= yReq.marginLeft + yReq.marginRight;

            // Only the last child of a line can stretch, and only toward the right edge, never
            // narrowing.
            if ((i == n - 1) || (lineOfComponent[i+1] != lineNo)) { // last component on line
                if (xWeights[i] > 0) { // stretch to right side
                    if (xOffsets[i] + xSpans[i] < alloc.width) {
                        xSpans[i] = alloc.width - xOffsets[i];
                    }
                }
            }
            xOffsets[i] += xChildren[i].marginLeft;
            xSpans[i] -= xChildren[i].marginLeft + xChildren[i].marginRight;
        }

        return actual;
    }

    private void logChildPrefSizes() {
        int n = container.getComponentCount();
        if (n > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append(name).append(":prefSizes: ");
            for (int i = 0; i < n; i++) {
                buf.append("[").
                    append(toSizeString(xChildren[i].preferred)).append(", ").
                    append(toSizeString(yChildren[i].preferred)).append("]");
            }
            logger.log(LOG_LEVEL, buf.toString());
        }
    }

    private void logChildMinSizes() {
        int n = container.getComponentCount();
        if (n > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append(name).append(":minSizes: ");
            for (int i = 0; i < n; i++) {
                buf.append("[").
                    append(toSizeString(xChildren[i].minimum)).append(", ").
                    append(toSizeString(yChildren[i].minimum)).append("]");
            }
            logger.log(LOG_LEVEL, buf.toString());
        }
    }

    private void logChildMaxSizes() {
        int n = container.getComponentCount();
        if (n > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append(name).append(":maxSizes: ");
            for (int i = 0; i < n; i++) {
                buf.append("[").
                    append(toSizeString(xChildren[i].maximum)).append(", ").
                    append(toSizeString(yChildren[i].maximum)).append("]");
            }
            logger.log(LOG_LEVEL, buf.toString());
        }
    }

    private String toSizeString(int size) {
        // "oo" marks the unbounded Integer.MAX_VALUE size in log output.
        return size != Integer.MAX_VALUE ? String.valueOf(size) : "oo";
    }

    private void logChildMargins() {
        int n = container.getComponentCount();
        if (n > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append(name).append(":margins(t,l,b,r): ");
            for (int i = 0; i < n; i++) {
                // On the y axis marginLeft and marginRight hold the top and bottom margins, so the
                // order printed is top, left, bottom, right.
                buf.append("[").
                    append(yChildren[i].marginLeft).append(", ").
                    append(xChildren[i].marginLeft).append(", ").
                    append(yChildren[i].marginRight).append(", ").
                    append(xChildren[i].marginRight).append("]");
            }
            logger.log(LOG_LEVEL, buf.toString());
        }
    }

    private void logChildBounds() {
        int n = container.getComponentCount();
        if (n > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append(name).append(":bounds: ");
            for (int i = 0; i < n; i++) {
                Component c = container.getComponent(i);
                Bounds bounds = new Bounds(c.getBounds());
                buf.append(bounds.toString());
            }
            logger.log(LOG_LEVEL, buf.toString());
        }
    }

    /**
     * SizeRequirements is a utility class that helps layout managers lay
     * components out.
     */
    public class SizeRequirements {
        /**
         * The minimum size requirement for a components.
         */
        public int minimum;
        
        /**
         * The preferred size specification for a component.
         */
        public int preferred;
        
        /**
         * The maximum size requirement for a component.
         */
        public int maximum;
        
        /**
         * The alignment requested.
         */
        public float alignment;
     
        /**
         * The margin of the component at the left side
         */
        public int marginLeft;
        
        /**
         * The margin of the component at the right side
         */
        public int marginRight;
     
        /**
         * Create a SizeRequirements object with default minimum, preferred and maximum sizes.
         */
        public SizeRequirements() {
            minimum = 0;
            preferred = 0;
            maximum = 0;
            alignment = 0.5f;
        }
        
        /**
         * Creates a SizeRequirements object with the given size requirements and alignment.
         * @param min the minimum size >= 0
         * @param pref the preferred size >= 0
         * @param max the maximum size >= 0
         * @param alignment the alignment 0 &lt;= x &lt;= 1
         * @param marginLeft the margin at the left side
         * @param marginRight the margin at the right side
         */
        public SizeRequirements(int min, int pref, int max, float alignment, int marginLeft, int marginRight) {
            this.minimum = min;
            this.preferred = pref;
            this.maximum = max;
            // Alignment is clamped into [0,1]; the sizes and margins are stored as given.
            this.alignment = (alignment > 1.0f) ? 1.0f : ((alignment < 0.0f) ? 0.0f : alignment);
            this.marginLeft = marginLeft;
            this.marginRight = marginRight;
        }
     
        public String toString() {
            return "[" + minimum + "," + preferred + "," + maximum + ", marginL=" + marginLeft + ", marginR=" + marginRight + "]@" + alignment;
        }
    }
    
    /**
     * LongSizeRequirements are the same as SizeRequirements, but with long values.
     */
    public class LongSizeRequirements {
        /**
         * The minimum size requirement for a components.
         */
        public long minimum;

        /**
         * The preferred size specification for a component.
         */
        public long preferred;

        /**
         * The maximum size requirement for a component.
         */
        public long maximum;

        /**
         * The alignment requested.
         */
        public float alignment;

        /**
         * Create a LongSizeRequirements object with default minimum,
         * preferred and maximum sizes.
         */
        public LongSizeRequirements() {
            minimum = 0;
            preferred = 0;
            maximum = 0;
            alignment = 0.5f;
        }

        /**
         * Creates a LongSizeRequirements object with the given size requirements
         * and alignment.
         *
         * @param min The minimum size >= 0
         * @param pref The preferred size >= 0
         * @param max The maximum size >= 0
         * @param a The alignment 0 &lt;= x &lt;= 1
         */
        public LongSizeRequirements(int min, int pref, int max, float a) {
            this.minimum = min;
            this.preferred = pref;
            this.maximum = max;
            this.alignment = (a > 1.0f) ? 1.0f : ((a < 0.0f) ? 0.0f : a);
        }

        public String toString() {
            return "[" + minimum + "," + preferred + "," + maximum + "]@" + alignment;
        }
    }
}
