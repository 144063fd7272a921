/*
 * Lays out one page by building and solving a linear program. Each box on the page gives x, y,
 * width and height variables, and a page whose size is not fixed gives width and height variables.
 * Every variable gets a weak goal of keeping its current value, box sizes must not be negative,
 * and each parsed constraint becomes a weighted row, or a hard row if it is required.
 * Variables.form turns constraint expressions into coefficient rows, Simplex minimizes the
 * weighted errors, and solve writes the values back. resolve repeats solve, asking the
 * IntrinsicSizeResolver to measure again after each round, until nothing changes or MAX_ROUNDS is
 * reached.
 */
package com.evtator.support.layout.dynamiclayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves the constraints of a page: the required ones hold exactly, the others hold as far as
 * possible, stronger before weaker (each strength weighs far more than the next), and otherwise
 * every box keeps its place and size: a linear program, solved with a simplex over the weighted
 * errors. Intrinsic sizes are measured again after each solution until they no longer change.
 */
public final class DynamicLayout {

    /** Weight of keeping a value as it is, below the weakest constraint. */
    private static final double STAY = 0.1;
    /**
     * At most five solves. If intrinsic sizes still change after the fifth, that solution stays
     * and no error is raised.
     */
    private static final int MAX_ROUNDS = 5;
    /**
     * Tolerance for choosing pivots and for treating tableau entries as nonzero.
     */
    private static final double EPS = 1e-9;

    private DynamicLayout() {
    }

    /** The dynamic layout failed. */
    public static class DynamicLayoutException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public DynamicLayoutException(String message) {
            super(message);
        }

        public DynamicLayoutException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The layout of a page or box could not be resolved. */
    public static class DynamicLayoutResolverException extends DynamicLayoutException {
        private static final long serialVersionUID = 1L;
        /**
         * The page or box concerned; may be null.
         */
        private final Geometry geometry;

        public DynamicLayoutResolverException(Geometry geometry, String message, Throwable cause) {
            super(message, cause);
            this.geometry = geometry;
        }

        /** The page or box concerned, or null. */
        public Geometry getGeometry() {
            return geometry;
        }
    }

    /** The page being resolved; tells whether intrinsic sizes changed. */
    public static class DynamicLayoutContext {
        public final Page page;
        /**
         * Starts false in each round's new context. resolve stops once the resolver has run and
         * left it false.
         */
        boolean changed;

        DynamicLayoutContext(Page page) {
            this.page = page;
        }
    }

    /**
     * True for exactly the ten listed attribute names. The list is built again on each call.
     */
    static boolean isAttribute(String a) {
        return Arrays.asList(DynamicLayoutAttributes.LEFT, DynamicLayoutAttributes.RIGHT, DynamicLayoutAttributes.TOP,
                DynamicLayoutAttributes.BOTTOM, DynamicLayoutAttributes.WIDTH, DynamicLayoutAttributes.HEIGHT,
                DynamicLayoutAttributes.CENTER_X, DynamicLayoutAttributes.CENTER_Y, DynamicLayoutAttributes.INTRINSIC_WIDTH,
                DynamicLayoutAttributes.INTRINSIC_HEIGHT).contains(a);
    }

    /**
     * Resolves the page, then lets the resolver measure the intrinsic sizes used and resolves
     * again while they change.
     *
     * @throws DynamicLayoutResolverException if the required constraints contradict each other
     */
    public static void resolve(Page page, IntrinsicSizeResolver resolver) {
        // Collected once, before any round: the boxes whose intrinsic width or height is used.
        List<Rectangle> measured = new ArrayList<Rectangle>();
        for (Rectangle r : page.getRectangles()) {
            if (r.isIntrinsicWidthUsed() || r.isIntrinsicHeightUsed()) {
                measured.add(r);
            }
        }
        for (int round = 0; round < MAX_ROUNDS; round++) {
            solve(page);
            // If neither any box nor the page uses intrinsic sizes, one solve is enough and the
            // resolver is never called. This is why resolve can be given a null resolver in that
            // case.
            if (measured.isEmpty() && !page.isIntrinsicSizeUsed()) {
                return;
            }
            DynamicLayoutContext context = new DynamicLayoutContext(page);
            resolver.updateIntrinsicSizes(context, measured);
            if (!context.changed) {
                return;
            }
        }
    }

    /** Variables: x, y, width, height of each box, width and height of a page whose size may change. */
    private static final class Variables {
        /**
         * Index of each geometry's first variable. A box has four variables (x at b, y at b+1,
         * width at b+2, height at b+3); a page whose size is not fixed has two (width at b, height
         * at b+1).
         */
        final Map<Geometry, Integer> base = new HashMap<Geometry, Integer>();
        /**
         * Current values in variable order, used as the targets of the keep-as-is rows.
         */
        final List<Double> current = new ArrayList<Double>();

        void add(Geometry g, double... values) {
            base.put(g, current.size());
            for (double v : values) {
                current.add(v);
            }
        }

        /** coefficients over the variables, the constant last */
        double[] form(Constraint.Expression e) {
            // One slot per variable plus the constant in the last slot. Terms are added into the
            // slots, so repeated terms add up.
            double[] f = new double[current.size() + 1];
            f[f.length - 1] = e.constant;
            for (Constraint.Term t : e.terms) {
                add(f, t.geometry, t.attribute, t.coefficient);
            }
            return f;
        }

        /**
         * Adds one term. Intrinsic attributes always become constants: the coefficient times the
         * measured intrinsic size.
         */
        private void add(double[] f, Geometry g, String a, double c) {
            Integer b = base.get(g);
            int k = f.length - 1;
            if (DynamicLayoutAttributes.INTRINSIC_WIDTH.equals(a)) {
                f[k] += c * g.intrinsicWidth;
            } else if (DynamicLayoutAttributes.INTRINSIC_HEIGHT.equals(a)) {
                f[k] += c * g.intrinsicHeight;
            } else if (!g.isMovable() || b == null) {
                // a page, or a box of another page: what has no variable here is constant
                double w = b != null ? 0 : g.width;
                // This branch covers the page, or a box of another page. Position always comes
                // from the geometry's x and y. Size maps to the page's own variables when b is
                // set; otherwise wi is -1 and the size is folded into the constant. Example: a box
                // of another page at x 10 with width 50, as right with coefficient 1, gives 10 +
                // 50 = 60.
                double h = b != null ? 0 : g.height;
                int wi = b != null ? b : -1;
                if (DynamicLayoutAttributes.LEFT.equals(a) || DynamicLayoutAttributes.RIGHT.equals(a)
                        || DynamicLayoutAttributes.CENTER_X.equals(a)) {
                    // Left, right and centerX all start from x; right then adds the width and
                    // centerX adds half of it below.
                    f[k] += c * g.x;
                } else if (DynamicLayoutAttributes.TOP.equals(a) || DynamicLayoutAttributes.BOTTOM.equals(a)
                        || DynamicLayoutAttributes.CENTER_Y.equals(a)) {
                    f[k] += c * g.y;
                }
                if (DynamicLayoutAttributes.RIGHT.equals(a) || DynamicLayoutAttributes.WIDTH.equals(a)) {
                    put(f, wi, c, c * w);
                } else if (DynamicLayoutAttributes.BOTTOM.equals(a) || DynamicLayoutAttributes.HEIGHT.equals(a)) {
                    // Height is the variable after width (wi + 1), or a constant when there is no
                    // variable.
                    put(f, wi < 0 ? -1 : wi + 1, c, c * h);
                } else if (DynamicLayoutAttributes.CENTER_X.equals(a)) {
                    // centerX is x plus half the width, so the width gets half the coefficient.
                    put(f, wi, c / 2, c * w / 2);
                } else if (DynamicLayoutAttributes.CENTER_Y.equals(a)) {
                    put(f, wi < 0 ? -1 : wi + 1, c / 2, c * h / 2);
                }
            } else {
                // A movable box of this page. pos is x or y and size is width or height. Right is
                // pos + size, and centerX is pos + size / 2.
                boolean horizontal = DynamicLayoutAttributes.LEFT.equals(a) || DynamicLayoutAttributes.RIGHT.equals(a)
                        || DynamicLayoutAttributes.WIDTH.equals(a) || DynamicLayoutAttributes.CENTER_X.equals(a);
                int pos = horizontal ? b : b + 1;
                int size = horizontal ? b + 2 : b + 3;
                if (DynamicLayoutAttributes.LEFT.equals(a) || DynamicLayoutAttributes.TOP.equals(a)) {
                    f[pos] += c;
                } else if (DynamicLayoutAttributes.WIDTH.equals(a) || DynamicLayoutAttributes.HEIGHT.equals(a)) {
                    f[size] += c;
                } else if (DynamicLayoutAttributes.RIGHT.equals(a) || DynamicLayoutAttributes.BOTTOM.equals(a)) {
                    f[pos] += c;
                    f[size] += c;
                } else {
                    f[pos] += c;
                    f[size] += c / 2;
                }
            }
        }

        /**
         * An index of -1 means there is no variable, so the constant part is added instead.
         */
        private static void put(double[] f, int index, double c, double constant) {
            if (index >= 0) {
                f[index] += c;
            } else {
                f[f.length - 1] += constant;
            }
        }
    }

    private static void solve(Page page) {
        Variables vars = new Variables();
        // The page's variables are added first, so when they exist they are at indices 0 and 1.
        if (!page.sizeFixed) {
            vars.add(page, page.width, page.height);
        }
        for (Rectangle r : page.getRectangles()) {
            vars.add(r, r.x, r.y, r.width, r.height);
        }
        int n = vars.current.size();
        Simplex lp = new Simplex(n);
        // Keep-as-is rows: x_i - current_i = 0 with weight STAY. Each unit a variable moves costs
        // 0.1, so moving a box by 5 costs 0.5.
        for (int i = 0; i < n; i++) {
            double[] f = new double[n + 1];
            f[i] = 1;
            f[n] = -vars.current.get(i);
            lp.add(f, Constraint.RelationalOperator.eq, STAY);
        }
        for (Rectangle r : page.getRectangles()) {
            int b = vars.base.get(r);
            // Width and height of each box (b+2 and b+3) must be at least 0; weight 0 makes these
            // rows hard.
            for (int i = 2; i < 4; i++) {
                double[] f = new double[n + 1];
                f[b + i] = 1;
                lp.add(f, Constraint.RelationalOperator.ge, 0);
            }
        }
        // Each constraint lhs op rhs becomes (lhs - rhs) op 0. Required constraints get weight 0,
        // which makes them hard; the others get their strength's weight.
        for (Constraint c : page.constraints) {
            double[] l = vars.form(c.lhs);
            double[] r = vars.form(c.rhs);
            for (int i = 0; i <= n; i++) {
                l[i] -= r[i];
            }
            lp.add(l, c.operator, c.strength == Constraint.Strength.required ? 0 : c.strength.weight);
        }
        double[] x = lp.minimize();
        // minimize returns null only when the hard rows cannot all hold.
        if (x == null) {
            throw new DynamicLayoutResolverException(page, "The required constraints of page " + page.getIdentifier()
                    + " contradict each other", null);
        }
        if (!page.sizeFixed) {
            int b = vars.base.get(page);
            page.width = x[b];
            page.height = x[b + 1];
        }
        for (Rectangle r : page.getRectangles()) {
            int b = vars.base.get(r);
            r.x = x[b];
            r.y = x[b + 1];
            r.width = x[b + 2];
            r.height = x[b + 3];
        }
    }

    /**
     * Minimizes the weighted errors of linear constraints <code>f.x + c op 0</code> over free
     * variables x; weight 0 makes a constraint hard. Two phase simplex with Bland's rule.
     */
    static final class Simplex {
        /**
         * Number of free variables. Each one is split into x+ and x- columns that must not be
         * negative.
         */
        private final int n;
        private final List<double[]> forms = new ArrayList<double[]>();
        private final List<Constraint.RelationalOperator> ops = new ArrayList<Constraint.RelationalOperator>();
        private final List<Double> weights = new ArrayList<Double>();

        Simplex(int n) {
            this.n = n;
        }

        /**
         * The form has n coefficients and then the constant.
         */
        void add(double[] form, Constraint.RelationalOperator op, double weight) {
            forms.add(form);
            ops.add(op);
            weights.add(weight);
        }

        /** The values of the variables, or null if the hard constraints cannot all hold. */
        double[] minimize() {
            int m = forms.size();
            // columns: x+ (n), x- (n), per row: error+ , error-, slack; then one artificial per row
            int cols = 2 * n + 3 * m;
            int art = cols;
            int total = cols + m;
            double[][] t = new double[m][total + 1];
            double[] cost = new double[total];
            for (int i = 0; i < m; i++) {
                double[] f = forms.get(i);
                double w = weights.get(i);
                double[] row = t[i];
                for (int j = 0; j < n; j++) {
                    row[j] = f[j];
                    row[n + j] = -f[j];
                }
                // Column e is this row's error+, e+1 its error- and e+2 its slack.
                int e = 2 * n + 3 * i;
                Constraint.RelationalOperator op = ops.get(i);
                // Soft row: f.x - e+ + e- = -c, so f.x + c = e+ - e-. For example, a le row with
                // f.x + c = 3 puts 3 into e+ at cost 3w, while -3 goes into e- at no cost.
                if (w > 0) {
                    // f.x + c = e+ - e- ; for le only e+ costs, for ge only e-
                    row[e] = -1;
                    row[e + 1] = 1;
                    cost[e] = op == Constraint.RelationalOperator.ge ? 0 : w;
                    cost[e + 1] = op == Constraint.RelationalOperator.le ? 0 : w;
                } else if (op != Constraint.RelationalOperator.eq) {
                    row[e + 2] = op == Constraint.RelationalOperator.le ? 1 : -1;
                }
                // The right-hand side is -c. A negative row is negated as a whole so every
                // right-hand side is at least 0, which makes the artificial columns a feasible
                // starting basis.
                row[total] = -f[n];
                if (row[total] < 0) {
                    for (int j = 0; j <= total; j++) {
                        row[j] = -row[j];
                    }
                }
                // Set after the possible negation, so the artificial coefficient is always +1.
                row[art + i] = 1;
            }
            int[] basis = new int[m];
            for (int i = 0; i < m; i++) {
                basis[i] = art + i;
            }
            // Phase 1 minimizes the sum of the artificials, and any column may enter.
            double[] phase1 = new double[total];
            Arrays.fill(phase1, art, total, 1);
            run(t, basis, phase1, total);
            // Artificials still in the basis with a positive value mean the hard rows cannot hold
            // together.
            double infeasibility = 0;
            for (int i = 0; i < m; i++) {
                if (basis[i] >= art) {
                    infeasibility += t[i][total];
                }
            }
            if (infeasibility > 1e-6) {
                return null;
            }
            // Artificials left in the basis at zero are pivoted out on any nonzero non-artificial
            // column of their row. A row with no such column keeps its artificial.
            for (int i = 0; i < m; i++) {
                if (basis[i] >= art) {
                    for (int j = 0; j < art; j++) {
                        if (Math.abs(t[i][j]) > EPS) {
                            pivot(t, basis, i, j);
                            break;
                        }
                    }
                }
            }
            // Phase 2 uses the real costs, and only columns below art may enter, so artificials
            // never come back.
            run(t, basis, cost, art);
            double[] x = new double[n];
            // Each variable is x+ minus x-; columns outside the basis are 0. Error and slack
            // columns are not returned.
            for (int i = 0; i < m; i++) {
                if (basis[i] < n) {
                    x[basis[i]] += t[i][total];
                } else if (basis[i] < 2 * n) {
                    x[basis[i] - n] -= t[i][total];
                }
            }
            return x;
        }

        /** Simplex iterations entering only columns below limit. */
        private static void run(double[][] t, int[] basis, double[] cost, int limit) {
            // Index of the right-hand-side column, or 0 when there are no rows.
            int rhs = t.length > 0 ? t[0].length - 1 : 0;
            // Stops after 100000 iterations with whatever basis it has reached.
            for (int iteration = 0; iteration < 100000; iteration++) {
                int enter = -1;
                // Bland's rule: the first column with a positive reduced cost (c_B times the
                // column minus c_j) enters.
                for (int j = 0; j < limit && enter < 0; j++) {
                    double z = -cost[j];
                    for (int i = 0; i < t.length; i++) {
                        z += cost[basis[i]] * t[i][j];
                    }
                    if (z > EPS) {
                        enter = j;
                    }
                }
                if (enter < 0) {
                    return;
                }
                // Ratio test. Ties within EPS go to the row whose basic column has the smaller
                // index.
                int leave = -1;
                double best = Double.MAX_VALUE;
                for (int i = 0; i < t.length; i++) {
                    if (t[i][enter] > EPS) {
                        double ratio = t[i][rhs] / t[i][enter];
                        if (ratio < best - EPS || (Math.abs(ratio - best) <= EPS && basis[i] < basis[leave])) {
                            best = ratio;
                            leave = i;
                        }
                    }
                }
                // No row limits the entering column, so the run stops with the current basis.
                if (leave < 0) {
                    return;
                }
                pivot(t, basis, leave, enter);
            }
        }

        /**
         * Scales the pivot row so the pivot is 1, clears the column from all other rows, and
         * records col as basic for that row.
         */
        private static void pivot(double[][] t, int[] basis, int row, int col) {
            double p = t[row][col];
            for (int j = 0; j < t[row].length; j++) {
                t[row][j] /= p;
            }
            for (int i = 0; i < t.length; i++) {
                if (i != row && t[i][col] != 0) {
                    double f = t[i][col];
                    for (int j = 0; j < t[i].length; j++) {
                        t[i][j] -= f * t[row][j];
                    }
                }
            }
            basis[row] = col;
        }
    }
}
