/*
 * Lays out the children of one container in a single row when align is Align.RIGHT, or in a single
 * column for any other Align value, with per-child Constraints supplying sizes, margins, alignment
 * and weights. Along the tiled axis child sizes are summed, and across it the largest child
 * decides. calculateMinMaxPrefSizes builds cached per-child SizeRequirements with margins and gaps
 * folded in, and invalidateLayout clears that cache. The three size queries and layoutContainer
 * all rebuild the cache lazily under the instance lock. layoutContainer then collects weights,
 * hands extra space out by weight or shrinks children toward their minimum, and sets bounds offset
 * by the insets.
 */
package com.evtator.client.uisupport.xmleditor2;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The WeightedBoxLayout allows horizontal or vertical tiling of components and respect
 * position settings via {@link Constraints} at add time.
 * 
 */
public class WeightedBoxLayout implements LayoutManager2 {

    /**
     * Every log call is guarded by isLoggable at this level, so debug strings are only built when
     * FINER logging is enabled.
     */
    private final static Level LOG_LEVEL = Level.FINER;

    public static final int DEFAULT_GAP = 0;

    public static final Logger logger = Logger.getLogger(WeightedBoxLayout.class.getName());

    /**
     * Used for any component added without a Constraints object; it is shared by all instances and
     * is never stored in constrTable.
     */
    private static final Constraints DEFAULT_CONSTRAINTS = new Constraints();

    /**
     * Used only in log messages and toString.
     */
    private final String name; // for debugging
    /**
     * Align.RIGHT tiles along x and aligns along y; every other value tiles along y and aligns
     * along x.
     */
    private final Align align;
    /**
     * Gap between consecutive children along the tiled axis only; the last child gets none.
     */
    private final int gap;
    /**
     * Each layout is bound to this single container; checkContainer rejects calls made for any
     * other container.
     */
    private final Container container;
    /**
     * Per-child requirements, indexed like container.getComponent(i); null means stale, and
     * calculateMinMaxPrefSizes rebuilds them.
     */
    private SizeRequirements[] xChildren;
    private SizeRequirements[] yChildren;
    /**
     * Long totals for the whole container, built alongside the child arrays so that summed
     * unbounded maxima do not overflow int.
     */
    private LongSizeRequirements xTotal;
    private LongSizeRequirements yTotal;
    /**
     * Components without an entry fall back to DEFAULT_CONSTRAINTS.
     */
    private final Hashtable<Component, Constraints> constrTable = new Hashtable<Component, Constraints>();

    public WeightedBoxLayout(Container target, Align align) {
        this.name = "";
        this.align = align;
        this.gap = DEFAULT_GAP;
        container = target;
    }

    public WeightedBoxLayout(Container target, Align align, int gap) {
        this.name = "";
        this.align = align;
        this.gap = gap;
        container = target;
    }

    public WeightedBoxLayout(String name, Container target, Align align) {
        this.name = name;
        this.align = align;
        this.gap = DEFAULT_GAP;
        container = target;
    }

    public WeightedBoxLayout(String name, Container target, Align align, int gap) {
        this.name = name;
        this.align = align;
        this.gap = gap;
        container = target;
    }

    public String getName() {
        return name;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        if (logger.isLoggable(LOG_LEVEL)) {
            logger.log(LOG_LEVEL, name + ":addLayoutComponent: " + comp.getClass().getName() + " " + constraints);
        }
        // Only Constraints instances are stored; a null or foreign constraints object leaves the
        // component on defaults.
        if (constraints instanceof Constraints) {
            Constraints constr = (Constraints) constraints;
            // With mustCopy set, a new Constraints built from the caller's object is stored
            // instead of the caller's instance.
            if (constr.mustCopy)
                constr = new Constraints(constr);
            constr.valid();
            // Adding the same component again replaces its earlier entry.
            constrTable.put(comp, constr);

            // This lets us support maxSize == -1 for the caller
            if (constr.weightX > 0 && constr.maxSize.width == -1) {
                constr.maxSize.width = Integer.MAX_VALUE;
            }
            if (constr.weightY > 0 && constr.maxSize.height == -1) {
                constr.maxSize.height = Integer.MAX_VALUE;
            }
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        // not used by this class
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        constrTable.remove(comp);
    }

    /**
     * Returns null for components added without a Constraints object.
     */
    public Constraints getConstraints(Component comp) {
        return constrTable.get(comp);
    }

    /** Return Constraints if exists else given default constraints */
    private Constraints getConstraints(Component comp, Constraints defaultConstr) {
        Constraints constr = constrTable.get(comp);
        return constr != null ? constr : defaultConstr;
    }

    void checkContainer(Container target) {
        if (container != target) {
            throw new java.awt.AWTError("WeightedBoxLayout can't be shared");
        }
    }

    // --- LayoutManager2 ---

    @Override
    public float getLayoutAlignmentX(Container target) {
        // Both axes report centered alignment to the parent.
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
        if (logger.isLoggable(LOG_LEVEL)) {
            logger.log(LOG_LEVEL, name + ":invalidateLayout");
        }
        checkContainer(target);
        // Dropping all four caches forces the next size query or layout to re-read every child's
        // sizes and constraints.
        xChildren = null;
        yChildren = null;
        xTotal = null;
        yTotal = null;
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        if (logger.isLoggable(LOG_LEVEL)) {
            logger.log(LOG_LEVEL, name + ":minimumLayoutSize called");
        }
        long totalWidth;
        long totalHeight;
        // The caches are shared instance fields, so computing them and reading the totals happen
        // under one lock.
        synchronized (this) {
            checkContainer(parent);
            calculateMinMaxPrefSizes();
            totalWidth = xTotal.minimum;
            totalHeight = yTotal.minimum;
        }
        Insets insets = parent.getInsets();
        // Totals are long and the insets are added in long arithmetic, then clamped, so an
        // unbounded child (Integer.MAX_VALUE) plus insets of 4 yields Integer.MAX_VALUE instead of
        // wrapping negative.
        Dimension size = new Dimension((int) Math.min(totalWidth + insets.left + insets.right, Integer.MAX_VALUE),
                (int) Math.min(totalHeight + insets.top + insets.bottom, Integer.MAX_VALUE));
        if (logger.isLoggable(LOG_LEVEL)) {
            logChildMinSizes();
            logger.log(LOG_LEVEL, name + ":minimumLayoutSize=" + toSizeString(size.width) + ", " + toSizeString(size.height));
        }
        return size;
    }

    @Override
    public Dimension maximumLayoutSize(Container parent) {
        if (logger.isLoggable(LOG_LEVEL)) {
            logger.log(LOG_LEVEL, name + ":maximumLayoutSize called");
        }
        long totalWidth;
        long totalHeight;
        synchronized (this) {
            checkContainer(parent);
            // Same pattern as minimumLayoutSize, but it reads the maximum totals.
            calculateMinMaxPrefSizes();
            totalWidth = xTotal.maximum;
            totalHeight = yTotal.maximum;
        }
        Insets insets = parent.getInsets();
        Dimension size = new Dimension((int) Math.min(totalWidth + insets.left + insets.right, Integer.MAX_VALUE),
                (int) Math.min(totalHeight + insets.top + insets.bottom, Integer.MAX_VALUE));
        if (logger.isLoggable(LOG_LEVEL)) {
            logChildMaxSizes();
            logger.log(LOG_LEVEL, name + ":maximumLayoutSize=" + toSizeString(size.width) + ", " + toSizeString(size.height));
        }
        return size;
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        if (logger.isLoggable(LOG_LEVEL)) {
            logger.log(LOG_LEVEL, name + ":preferredLayoutSize called");
        }
        long totalWidth;
        long totalHeight;
        synchronized (this) {
            checkContainer(parent);
            // Same pattern again, reading the preferred totals.
            calculateMinMaxPrefSizes();
            totalWidth = xTotal.preferred;
            totalHeight = yTotal.preferred;
        }
        Insets insets = parent.getInsets();
        Dimension size = new Dimension((int) Math.min(totalWidth + insets.left + insets.right, Integer.MAX_VALUE),
                (int) Math.min(totalHeight + insets.top + insets.bottom, Integer.MAX_VALUE));
        if (logger.isLoggable(LOG_LEVEL)) {
            logChildPrefSizes();
            logger.log(LOG_LEVEL, name + ":preferredLayoutSize=" + toSizeString(size.width) + ", " + toSizeString(size.height));
        }
        return size;
    }

    /** Requests information from the subcomponents for size calculation */
    void calculateMinMaxPrefSizes() {
        // Only rebuilds when a cache was cleared; otherwise the arrays from the previous call are
        // reused.
        if (xChildren == null || yChildren == null) {
            int n = container.getComponentCount();
            xChildren = new SizeRequirements[n];
            yChildren = new SizeRequirements[n];

            for (int i = 0; i < n; i++) {
                // collect sizes from the components
                Component c = container.getComponent(i);
                Constraints constr = getConstraints(c, DEFAULT_CONSTRAINTS);

                // Invisible children get zero sizes, so they take no space yet keep their index
                // aligned with the container's component list.
                if (!c.isVisible()) {
                    xChildren[i] = new SizeRequirements(0, 0, 0, constr.alignX, 0, 0);
                    yChildren[i] = new SizeRequirements(0, 0, 0, constr.alignY, 0, 0);
                } else {

                    // The containers min/max/pref sizes behave differently compared to the
                    // standard Java behavior:
                    // * Insets should be in included and not calculated on top.
                    // * max sizes should never be less than min/pref, but that can happen.
                    // * margins should be included too in it's size values
                    Size min = new Size(constr.minSize);
                    // A -1 in the Constraints means "ask the component", filled in per axis, so
                    // width can be fixed while height comes from the component.
                    if (min.width == -1 || min.height == -1)
                        setMissingValues(min, c.getMinimumSize());
                    Size max = new Size(constr.maxSize);
                    if (max.width == -1 || max.height == -1)
                        setMissingValues(max, c.getMaximumSize());
                    Size pref = new Size(constr.prefSize);
                    if (pref.width == -1 || pref.height == -1)
                        setMissingValues(pref, c.getPreferredSize());
                    // Negative values from constraints or components are treated as 0.
                    check(min);
                    check(max);
                    check(pref);
                    // Enforces min <= pref <= max per axis, with max taking precedence: min 50,
                    // pref 30, max 40 becomes min 40, pref 40.
                    min.width = Math.min(min.width, max.width);
                    pref.width = Math.min(pref.width, max.width);
                    pref.width = Math.max(pref.width, min.width);
                    min.height = Math.min(min.height, max.height);
                    pref.height = Math.min(pref.height, max.height);
                    pref.height = Math.max(pref.height, min.height);

                    // Margins are added in long arithmetic and clamped so that an unbounded
                    // maximum stays Integer.MAX_VALUE. Each child before the last also carries the
                    // gap on the tiled axis: three children with gap 5 add 10 in total.
                    long margin = constr.margin.left + constr.margin.right;
                    if (i < n - 1 && align == Align.RIGHT) {
                        margin += gap;
                    }
                    min.width = (int) Math.min(min.width + margin, Integer.MAX_VALUE);
                    pref.width = (int) Math.min(pref.width + margin, Integer.MAX_VALUE);
                    max.width = (int) Math.min(max.width + margin, Integer.MAX_VALUE);

                    margin = constr.margin.top + constr.margin.bottom;
                    if (i < n - 1 && align == Align.DOWN) {
                        margin += gap;
                    }
                    min.height = (int) Math.min(min.height + margin, Integer.MAX_VALUE);
                    pref.height = (int) Math.min(pref.height + margin, Integer.MAX_VALUE);
                    max.height = (int) Math.min(max.height + margin, Integer.MAX_VALUE);

                    // Sizes here include margins and gap; the positioning methods subtract them
                    // again when computing spans.
                    xChildren[i] = new SizeRequirements(min.width, pref.width, max.width, constr.alignX, constr.margin.left,
                            constr.margin.right);
                    // In the y array, marginLeft holds the top margin and marginRight the bottom
                    // margin.
                    yChildren[i] = new SizeRequirements(min.height, pref.height, max.height, constr.alignY, constr.margin.top,
                            constr.margin.bottom);

                }
            }
            // The tiled axis sums child requirements and the other axis takes the largest child's.
            if (align == Align.RIGHT) {
                xTotal = getTiledSizeRequirements(xChildren);
                yTotal = getAlignedSizeRequirements(yChildren);
            } else {
                xTotal = getAlignedSizeRequirements(xChildren);
                yTotal = getTiledSizeRequirements(yChildren);
            }
        }
    }

    /** Check size for negative counts and set 0 */
    private void check(Size size) {
        if (size.width < 0) {
            size.width = 0;
        }
        if (size.height < 0) {
            size.height = 0;
        }
    }

    /** Requirements in an axis in which the components are tiled. */
    private LongSizeRequirements getTiledSizeRequirements(SizeRequirements[] children) {
        // Sums in long so many large or unbounded children do not overflow; an empty array yields
        // all zeros.
        LongSizeRequirements total = new LongSizeRequirements();
        for (int i = 0; i < children.length; i++) {
            SizeRequirements req = children[i];
            total.minimum += req.minimum;
            total.preferred += req.preferred;
            total.maximum += req.maximum;
        }
        return total;
    }

    /** Requirements in an axis in which the components are aligned. */
    private LongSizeRequirements getAlignedSizeRequirements(SizeRequirements[] children) {
        // Takes the largest child value per field; an empty array yields all zeros.
        LongSizeRequirements total = new LongSizeRequirements();
        for (int i = 0; i < children.length; i++) {
            SizeRequirements req = children[i];
            total.minimum = Math.max(total.minimum, req.minimum);
            total.preferred = Math.max(total.preferred, req.preferred);
            total.maximum = Math.max(total.maximum, req.maximum);
        }
        return total;
    }

    /** Override only in target when default value given */
    private void setMissingValues(Dimension targetSize, Dimension defaultSize) {
        // Only fields still at -1 are replaced; explicit values, including 0, are kept.
        if (targetSize.width == -1) {
            targetSize.width = defaultSize.width;
        }
        if (targetSize.height == -1) {
            targetSize.height = defaultSize.height;
        }
    }

    @Override
    public void layoutContainer(Container parent) {
        if (logger.isLoggable(LOG_LEVEL)) {
            logger.log(LOG_LEVEL, name + ":layoutContainer called");
        }
        checkContainer(parent);
        int nChildren = container.getComponentCount();
        int[] xOffsets = new int[nChildren];
        int[] xSpans = new int[nChildren];
        int[] yOffsets = new int[nChildren];
        int[] ySpans = new int[nChildren];
        double[] xWeights = new double[nChildren];
        double[] yWeights = new double[nChildren];

        // Perform the actual layout.
        Dimension alloc = container.getSize();
        Insets in = container.getInsets();
        // The allocation excludes insets; offsets are shifted by in.left and in.top when bounds
        // are set.
        alloc.width -= in.left + in.right;
        alloc.height -= in.top + in.bottom;

        synchronized (this) {
            calculateMinMaxPrefSizes();

            // One Weight is reused for every child; componentWeight overwrites both fields on each
            // call.
            Weight weights = new Weight();

            // collect weights of child components
            for (int j = 0; j < nChildren; j++) {
                Component comp = container.getComponent(j);
                // Invisible children get weight 0 so they never receive extra space.
                if (comp.isVisible()) {

                    Constraints constr = getConstraints(comp, DEFAULT_CONSTRAINTS);
                    componentWeight(comp, constr, weights);
                    xWeights[j] = weights.x;
                    yWeights[j] = weights.y;
                } else {
                    xWeights[j] = 0;
                    yWeights[j] = 0;
                }
            }

            // The weight arrays are handed to the positioning methods, and
            // calculateExpandedTiledPositions may zero entries, which is why they are allocated
            // fresh on each layout.
            if (align == Align.RIGHT) {
                calculateTiledPositions(alloc.width, xTotal, xChildren, xWeights, xOffsets, xSpans);
                calculateAlignedPositions(alloc.height, yTotal, yChildren, yWeights, yOffsets, ySpans);
            } else {
                calculateAlignedPositions(alloc.width, xTotal, xChildren, xWeights, xOffsets, xSpans);
                calculateTiledPositions(alloc.height, yTotal, yChildren, yWeights, yOffsets, ySpans);
            }
        }

        for (int i = 0; i < nChildren; i++) {
            Component c = container.getComponent(i);
            // Offsets are relative to the inset area; adding the insets in long arithmetic and
            // clamping prevents overflow for huge offsets.
            c.setBounds((int) Math.min((long) in.left + xOffsets[i], Integer.MAX_VALUE),
                    (int) Math.min((long) in.top + yOffsets[i], Integer.MAX_VALUE), xSpans[i], ySpans[i]);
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
    }

    /** Determines the positions for the components. */
    private void calculateTiledPositions(int allocated, LongSizeRequirements totalReq, SizeRequirements[] childrenReq,
            double[] weights, int[] offsets, int[] spans) {

        // Extra space is shared out by weight only when the allocation covers the total preferred
        // size; otherwise every child shrinks toward its minimum regardless of weight.
        if (allocated >= totalReq.preferred) {
            calculateExpandedTiledPositions(allocated, totalReq, childrenReq, weights, offsets, spans);
        } else {
            calculateCompressedTiledPositions(allocated, totalReq, childrenReq, offsets, spans);
        }
    }

    /** Determine the positions for the components which won't fit in their preferred sizes. */
    private void calculateCompressedTiledPositions(int allocated, LongSizeRequirements totalReq, SizeRequirements[] childrenReq,
            int[] offsets, int[] spans) {

        // Each child shrinks by the same fraction of its own (preferred - minimum). Example: prefs
        // 100 and 60, mins 50 and 40, allocated 125 gives available 70, shortfall 35 and factor
        // 0.5, so spans are 75 and 50. Below the total minimum the factor caps at 1 and children
        // sit at their minimum.
        long availableSpace = totalReq.preferred - totalReq.minimum;
        float totalPlay = Math.min(totalReq.preferred - allocated, availableSpace);
        float factor = (availableSpace == 0) ? 0 : (totalPlay / availableSpace);

        int totalOffset = 0;
        for (int i = 0; i < spans.length; i++) {
            SizeRequirements req = childrenReq[i];
            int theGap = i < spans.length - 1 ? gap : 0;
            offsets[i] = totalOffset + req.marginLeft;
            float play = factor * (req.preferred - req.minimum); // == spaceSaved[i]
            // The float-to-int cast truncates, so the spans can total a few pixels less than
            // allocated.
            spans[i] = (int) (req.preferred - play); // spans without margin
            // Requirements included margins and gap; subtracting them leaves the component's own
            // span.
            spans[i] -= req.marginLeft + req.marginRight + theGap;
            // The next child starts after this child's right margin and the gap.
            totalOffset = (int) Math.min((long) offsets[i] + spans[i] + req.marginRight + theGap, Integer.MAX_VALUE);
        }
    }

    /** Determine the position for the components, given the components have room to expand. */
    private void calculateExpandedTiledPositions(int allocated, LongSizeRequirements totalReq, SizeRequirements[] childrenReq,
            double[] weights, int[] offsets, int[] spans) {

        // Safe to narrow, since this path is only taken when the preferred total does not exceed
        // allocated.
        int spaceLeft = allocated - (int) totalReq.preferred;
        int n = childrenReq.length;

        if (logger.isLoggable(LOG_LEVEL)) {
            logger.log(LOG_LEVEL, name + ":spaceLeft=" + spaceLeft + ", allocated=" + allocated + ", totalPref="
                    + totalReq.preferred);
        }

        for (int i = 0; i < n; i++) {
            // Every child starts at its preferred size; weighted children then grow from there.
            spans[i] = childrenReq[i].preferred;
        }

        // incorporate weight and space. Loop until there are no new round without weight in it or there no space left
        while (spaceLeft > 0) {
            int additionalSpace = spaceLeft;

            // local calculation of total weight, since can change if max is reached
            float totalWeight = 0.0f;
            for (int i = 0; i < n; i++)
                totalWeight += weights[i];

            // With no weighted children left, the remaining space stays unused after the last
            // child.
            if (totalWeight == 0.0f)
                break;

            for (int i = 0; i < n; i++) {
                if (weights[i] > 0) {

                    SizeRequirements req = childrenReq[i];
                    int oldSpan = spans[i];
                    // Example: spaceLeft 10, weights 1 and 2. Child 0 gets ceil(10/3) = 4, leaving
                    // 6; child 1 gets ceil(20/3) = 7, leaving -1, which is handed back so child 1
                    // ends at +6.
                    spans[i] += (int) Math.ceil((additionalSpace * weights[i]) / totalWeight);

                    if (spans[i] > req.maximum) {
                        spans[i] = req.maximum;
                        weights[i] = 0; // drop it for the next round
                    }
                    spaceLeft -= spans[i] - oldSpan; // remove used space
                    if (spaceLeft <= 0) {
                        // Rounding up can overshoot; the excess is taken back from the child that
                        // crossed zero.
                        spans[i] += spaceLeft; // spaceLeft is <= 0
                        break; // all space used up
                    }
                }
            }
        }

        int totalOffset = 0;
        for (int i = 0; i < n; i++) {
            SizeRequirements req = childrenReq[i];
            int theGap = i < n - 1 ? gap : 0;
            // Spans now drop the margins and gap, which were part of the requirements.
            spans[i] -= req.marginLeft + req.marginRight + theGap;
            offsets[i] = totalOffset + req.marginLeft;
            totalOffset = (int) Math.min((long) offsets[i] + spans[i] + req.marginRight + theGap, Integer.MAX_VALUE);
        }
    }

    /** Determines the positions for the components in each axis in which the components are aligned. */
    private void calculateAlignedPositions(int allocated, LongSizeRequirements totalReq, SizeRequirements[] childrenReq,
            double[] weights, int[] offsets, int[] spans) {
        for (int i = 0; i < childrenReq.length; i++) {
            SizeRequirements req = childrenReq[i];
            // place components between min and max size or available size if weighted
            spans[i] = (weights[i] > 0) ? Math.min(allocated, req.maximum) : Math.min(req.preferred, allocated);
            spans[i] = Math.max(spans[i], req.minimum);
            // Spare space is split by alignment: allocated 100, span 40 and alignment 0.5 give
            // offset 30 plus the leading margin. An oversized child just starts at its margin.
            if (allocated - spans[i] >= 0)
                offsets[i] = (int) ((allocated - spans[i]) * req.alignment) + req.marginLeft;
            else
                offsets[i] = req.marginLeft;

            // For y requirements these fields hold the top and bottom margins.
            spans[i] -= req.marginLeft + req.marginRight;
        }
    }

    /** Returns the max weights of the children in the result */
    private void getMaxWeights(Weight result) {
        // Computes each child's effective weight through componentWeight, which may recurse into
        // nested layouts, and returns the maximum per axis. result doubles as scratch space during
        // the loop.
        int n = container.getComponentCount();
        double maxWeightX = 0.0;
        double maxWeightY = 0.0;
        for (int i = 0; i < n; i++) {
            Component comp = container.getComponent(i);
            Constraints constr = getConstraints(comp, DEFAULT_CONSTRAINTS);
            componentWeight(comp, constr, result);
            if (result.x > maxWeightX) {
                maxWeightX = result.x;
            }
            if (result.y > maxWeightY) {
                maxWeightY = result.y;
            }
        }
        result.x = maxWeightX;
        result.y = maxWeightY;
    }

    private void componentWeight(Component comp, Constraints constr, Weight result) {
        if (!comp.isVisible()) {
            result.x = 0.0;
            result.y = 0.0;
            return;
        }

        double weightX = constr.weightX;
        double weightY = constr.weightY;

        // handle sub container ---
        if ((comp instanceof Container) && (weightX < 0.0 || weightY < 0.0)) {
            LayoutManager layout = ((Container) comp).getLayout();
            if (layout instanceof WeightedBoxLayout) {
                ((WeightedBoxLayout) layout).getMaxWeights(result);
                if (weightX < 0.0) {
                    weightX = result.x;
                }
                if (weightY < 0.0) {
                    weightY = result.y;
                }
            }
        }

        // Negative weights left unresolved, such as on plain components or on containers using
        // another layout, count as 0.
        if (weightX < 0) {
            weightX = 0.0;
        }
        if (weightY < 0) {
            weightY = 0.0;
        }
        result.x = weightX;
        result.y = weightY;
    }

    // --- misc ---

    @Override
    public String toString() {
        return "WeightedBoxLayout(" + name + ")";
    }

    /**
     * Per-child, per-axis requirements including margins. The constructor clamps alignment into
     * [0, 1], and the margins are left/right on x or top/bottom on y.
     */
    public class SizeRequirements {

        public int minimum;
        public int preferred;
        public int maximum;
        public float alignment;
        public int marginLeft;
        public int marginRight;

        public SizeRequirements() {
            minimum = 0;
            preferred = 0;
            maximum = 0;
            alignment = 0.5f;
        }

        public SizeRequirements(int min, int pref, int max, float alignment, int marginLeft, int marginRight) {
            minimum = min;
            preferred = pref;
            maximum = max;
            this.alignment = alignment > 1f ? 1f : (alignment < 0 ? 0 : alignment);
            this.marginLeft = marginLeft;
            this.marginRight = marginRight;
        }

        @Override
        public String toString() {
            return "[" + minimum + "," + preferred + "," + maximum + ", marginL=" + marginLeft + ", marginR=" + marginRight
                    + "]@" + alignment;
        }
    }

    /**
     * Container totals kept in long so that sums of int sizes, including Integer.MAX_VALUE, do not
     * overflow.
     */
    public class LongSizeRequirements {

        public long minimum;
        public long preferred;
        public long maximum;
        public float alignment;

        public LongSizeRequirements() {
            minimum = 0L;
            preferred = 0L;
            maximum = 0L;
            alignment = 0.5f;
        }

        public LongSizeRequirements(int min, int pref, int max, float a) {
            minimum = min;
            preferred = pref;
            maximum = max;
            alignment = a > 1f ? 1f : (a < 0 ? 0 : a);
        }

        @Override
        public String toString() {
            return "[" + minimum + "," + preferred + "," + maximum + "]@" + alignment;
        }
    }

    /** Holds the result for two values */
    private static final class Weight {

        double x;
        double y;
    }

    /** For debugging */
    private void logChildPrefSizes() {
        // Reads the cached per-child arrays, so callers invoke it only after
        // calculateMinMaxPrefSizes.
        int n = container.getComponentCount();
        if (n > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append(name).append(":prefSizes: ");
            for (int i = 0; i < n; i++) {
                buf.append("[").append(toSizeString(xChildren[i].preferred)).append(", ").append(toSizeString(yChildren[i].preferred))
                        .append("]");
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
                buf.append("[").append(toSizeString(xChildren[i].minimum)).append(", ").append(toSizeString(yChildren[i].minimum))
                        .append("]");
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
                buf.append("[").append(toSizeString(xChildren[i].maximum)).append(", ").append(toSizeString(yChildren[i].maximum))
                        .append("]");
            }
            logger.log(LOG_LEVEL, buf.toString());
        }
    }

    private String toSizeString(int size) {
        // Integer.MAX_VALUE marks an unbounded size and prints as "oo".
        return size != Integer.MAX_VALUE ? String.valueOf(size) : "oo";
    }

    private void logChildMargins() {
        int n = container.getComponentCount();
        if (n > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append(name).append(":margins(t,l,b,r): ");
            for (int i = 0; i < n; i++) {
                // The top and bottom margins come from the y array, giving the printed t, l, b, r
                // order.
                buf.append("[").append(yChildren[i].marginLeft).append(", ").append(xChildren[i].marginLeft)
                        .append(", ").append(yChildren[i].marginRight).append(", ").append(xChildren[i].marginRight).append("]");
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
                // Logs the bounds actually applied by setBounds, not the computed arrays.
                Component c = container.getComponent(i);
                Bounds bounds = new Bounds(c.getBounds());
                buf.append(bounds.toString());
            }
            logger.log(LOG_LEVEL, buf.toString());
        }
    }
}
