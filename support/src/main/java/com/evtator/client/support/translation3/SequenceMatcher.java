/*
 * Finds a lowest-cost alignment of a source list against a target list, where each step pairs two
 * elements, drops a source element or adds a target element. Callers construct a matcher, call
 * match(), then read getMatchResult(), getTotalCost() or getCoalescedMatchResult(); all three rely
 * on the list that match() fills. match() asks for path(0, 0), which memoizes computePath in a
 * (source + 1) x (target + 1) table; computePath recurses on the three possible next steps and
 * keeps the best by better(). Each result is a PathInfo linked list from the current position to
 * the end, so every node also carries the average cost of its own suffix. The static helpers apply
 * this to the characters of two strings (with runs merged into text pieces), to the children of
 * two tree nodes, and to console self-tests.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.misc.Nd;

import java.util.List;

/**
 * Editing distance computation.
 * 
 * Objective: Find minimal changes to transform source sequence into target sequence.
 * 
 * <ul>
 * <li>Cost function: {@link ElementMatcher}: Both elements equal -&gt; element match (e.g. cost 0); different -&gt; mismatch (e.g. cost
 * 1). Further distinction of matches possible (e.g. 0 &lt; cost &lt; 1).</li>
 * 
 * <li>Each step either matches a source element with a target element, deletes a source element or adds a target element. The cost of a
 * path is the average of its local costs; on equal cost the shorter path is preferred.</li>
 * </ul>
 * 
 * Impl details:
 * 
 * <ul>
 * <li>Recursive similar to Levenshtein.</li>
 * 
 * <li>Recursion produces many identical subcalls, which are memoized in a table.</li>
 * 
 * <li>Efficiency: <pre>
 *   time: O(n*m)
 *   memory: O(n*m)
 * </pre> </li>
 * </ul>
 */
public class SequenceMatcher<T> {
	
    /**
     * matching elements in sequences. Cost 0 means the elements are equal.
     */
    public interface ElementMatcher<T> {
        
        /**
         * match cost of a single element.
         * 
         * @param o1 must not be null  
         * @param o2 must not be null (use deletion/adding for that)
         */
        double match(T o1, T o2);
        
        /** if true, a match cost of 1 or more means the elements are never paired. */
        boolean isDiscrete();
    }
    
    /**
     * combines the elements of adjacent match items with the same match state.
     */
    public interface CoalesceOp<T, R> {
        R coalesce(java.util.List<T> items);
    }

    /**
     * internal linked list data structure carrying complete result of computed path.
     */
    private static class PathInfo<T> {
        /**
         * Kept in every node so prepend can score the new step with the same matcher the whole
         * table was built with.
         */
        private final ElementMatcher<T> elementMatcher;
        public final double localCost;
        public final double cost;  // average cost over the path
        public final int pathLength; // number of items in the path
        public final T sourceElement;
        public final T targetElement;
        public final PathInfo<T> next;

        public PathInfo(ElementMatcher<T> elementMatcher, double localCost, double cost, int pathLength, T sourceElement, T targetElement, PathInfo<T> next) {
            this.elementMatcher = elementMatcher;
            this.localCost = localCost;
            this.cost = cost;
            this.pathLength = pathLength;
            this.sourceElement = sourceElement;
            this.targetElement = targetElement;
            this.next = next;
        }

        /**
         * Builds the path that takes one more step before this one: with both elements non-null it
         * pairs them, a null source adds the target element, and a null target deletes the source
         * element. Returns null only when a discrete matcher rejects a pairing; a deletion or an
         * addition always yields a path.
         */
        public PathInfo<T> prepend(T newSourceElement, T newTargetElement) {
            double lCost;
            if (newSourceElement != null && newTargetElement != null) {
                lCost = elementMatcher.match(newSourceElement, newTargetElement);
                // With the default matcher any unequal pair costs 1.0, so unequal elements are
                // never paired and can only be deleted and added; the caller's better() then drops
                // this null path.
                if (elementMatcher.isDiscrete() && lCost >= 1.0) {
                    return null;
                }
            }
            else {
                // pathLength > 0 excludes the empty end node, whose two null elements would
                // otherwise count as a neighbouring addition or deletion. Example: deleting b then
                // a from [a, b] against []: b gives cost 1.0, then a takes lCost = 1.0, so the run
                // still averages 1.0.
                if (elementMatcher.isDiscrete() && pathLength > 0 && 
                        ((newSourceElement == null && sourceElement == null) || (newTargetElement == null && targetElement == null))) {  // consecutive insertions or consecutive deletions keep the current average cost
                    lCost = cost; 
                }
                else {
                	lCost = 1.0;
                }
            }
            // Incremental mean over pathLength + 1 steps. Example [a, b, c, d] against [a, b, c]:
            // deleting d gives 1.0 over 1 step, pairing c gives 1.0 + (0 - 1.0) / 2 = 0.5, b gives
            // 0.333 and a gives 0.25.
            double newCost = cost + ((lCost - cost) / (pathLength + 1));
            return new PathInfo<T>(elementMatcher, lCost, newCost, pathLength + 1, newSourceElement, newTargetElement, this);
        }
        
        /**
         * True only for the end node built by computePath, since every step has at least one
         * non-null element; match() stops its walk there.
         */
        public boolean isEmpty() {
            return sourceElement == null && targetElement == null;
        }

    }

    public static enum MatchState {
        REMOVED, NEW, CHANGED, UNCHANGED
    }

    public static class MatchItem<T> {
        public final T sourceElement;
        public final T targetElement;
        public final double localCost;
        public final double totalCost;
        
        public MatchItem(T sourceElement, T targetElement, double localCost, double totalCost, int pathLength) {
            this.sourceElement = sourceElement;
            this.targetElement = targetElement;
            this.localCost = localCost;
            this.totalCost = totalCost;
        }
        
        /**
         * A pair with any nonzero cost counts as CHANGED; under a discrete matcher only pairs
         * below 1.0 reach here, so the default matcher yields only UNCHANGED pairs.
         */
        public MatchState getMatchState() {
            if (sourceElement == null) {
                return MatchState.NEW;
            }
            if (targetElement == null) {
                return MatchState.REMOVED;
            }
            if (localCost == 0) {
                return MatchState.UNCHANGED;
            }
            return MatchState.CHANGED;
        }

    }

    // memo table of computed paths, indexed by target position (column) and source position (row)
    private static class Table<T> {
        /**
         * A null cell means the path for that position has not been computed yet; computePath
         * never returns null, so a filled cell is never recomputed.
         */
        Object[][] store;

        public Table(int cols, int rows) {
            this.store = new Object[rows][];
            for (int i = 0; i < rows; i++) {
                this.store[i] = new Object[cols];
            }
        }

        public void set(int col, int row, T value) {
            store[row][col] = value;
        }

        @SuppressWarnings("unchecked")
        public T get(int col, int row) {
            return (T)store[row][col];
        }
    }

    private final List<T> source;
    private final List<T> target;
    private final Table<PathInfo<T>> table;
    private final ElementMatcher<T> elementMatcher;
    
    /**
     * Null until match() runs; getMatchResult, getTotalCost and getCoalescedMatchResult read it,
     * so match() has to be called first.
     */
    private List<MatchItem<T>> matchResult;

    public SequenceMatcher(List<T> source, List<T> target) {
    	this(null, source, target);
    }
    
    public SequenceMatcher(ElementMatcher<T> elementMatcher, List<T> source, List<T> target) {
    	if (elementMatcher == null) {
    		elementMatcher = createDefaultElementMatcher();
    	}
    	this.elementMatcher = elementMatcher;
        this.source = source;
        this.target = target;
        // One extra row and one extra column stand for the position past the last element, where
        // one or both sequences are used up.
        table = new Table<PathInfo<T>>(target.size() + 1, source.size() + 1);
    }
    
    /**
     * Walks the best path from the start of both sequences and stores one item per step; each call
     * rebuilds the list but reuses the memo table.
     */
    public void match() {
        matchResult = MiscUtil.newArrayList();
        PathInfo<T> p = path(0, 0);
        for (; !p.isEmpty(); p = p.next) {
        	matchResult.add(new MatchItem<T>(p.sourceElement, p.targetElement, p.localCost, p.cost, p.pathLength));
        }
    }

    public List<MatchItem<T>> getMatchResult() {
    	return matchResult;
    }
    
    /**
     * The first item's running average covers the whole path, so it is the overall cost; with both
     * lists empty the result is empty and the cost is 0.
     */
    public double getTotalCost() {
        if (matchResult.size() > 0) {
            return matchResult.get(0).totalCost;
        }
        return 0;
    }

    /**
     * adjacent items with the same match state are coalesced into one match item.
     * 
     * @param <R> new entry element type.
     */
    public <R> List<MatchItem<R>> getCoalescedMatchResult(CoalesceOp<T, R> coalesceOp) {
    	List<MatchItem<R>> result = MiscUtil.newArrayList();
        int i = 0;
        // Splits the result into maximal runs of one match state and emits one item per run.
        // Example: UNCHANGED, UNCHANGED, NEW gives two items, the first combining two elements.
        while (i < matchResult.size()) {
            List<T> sourceElements = MiscUtil.newArrayList();
            List<T> targetElements = MiscUtil.newArrayList();
            double localCost = 0.0;
            double totalCost = 0.0;
            SequenceMatcher.MatchState state = matchResult.get(i).getMatchState();
            int j = i;
            while (j < matchResult.size() && matchResult.get(j).getMatchState() == state) {
            	sourceElements.add(matchResult.get(j).sourceElement);
            	targetElements.add(matchResult.get(j).targetElement);
            	// The local costs of a run are summed, while the total cost is taken from the
            	// run's last item, which is the average of the path from that item on.
            	localCost += matchResult.get(j).localCost;
                totalCost = matchResult.get(j).totalCost;
                ++j;
            }
            i = j;
            // The coalesce operation receives the run's source elements and, separately, its
            // target elements, so for an added run it gets only null sources and for a deleted run
            // only null targets; the path length passed on is 0.
            result.add(new MatchItem<R>(coalesceOp.coalesce(sourceElements), coalesceOp.coalesce(targetElements), localCost, totalCost, 0));
        }
        return result;
    }
    
    /**
     * Computes path for source[i..] vs target[j..].
     */
    private PathInfo<T> path(int i, int j) {
        // The column is the target index j and the row is the source index i, the reverse of the
        // argument order here.
        if (table.get(j, i) == null) {
            table.set(j, i, computePath(i, j));
        }
        return table.get(j, i);
    }

    private PathInfo<T> computePath(int i, int j) {
    	// Both sequences used up: an empty end node with cost 0 and length 0 ends every path.
    	if (i == source.size() && j == target.size()) {
            return new PathInfo<T>(elementMatcher, 0.0, 0, 0, null, null, null);
        }
        // Source used up: the only step left is to add the next target element.
        if (i == source.size()) {
            PathInfo<T> next = path(i, j + 1);
            return next.prepend(null, target.get(j));
        }
        // Target used up: the only step left is to delete the next source element.
        if (j == target.size()) {
            PathInfo<T> next = path(i + 1, j);
            return next.prepend(source.get(i), null);
        }
        // All three next steps are tried; p1 is null when a discrete matcher rejects pairing these
        // two elements.
        PathInfo<T> next = path(i + 1, j + 1); // source update
        PathInfo<T> p1 = next.prepend(source.get(i), target.get(j));
        next = path(i + 1, j); // source delete
        PathInfo<T> p2 = next.prepend(source.get(i), null);
        next = path(i, j + 1); // source add
        PathInfo<T> p3 = next.prepend(null, target.get(j));

        // better keeps its first argument on a full tie, so options of equal cost and equal length
        // prefer pairing, then deleting, then adding.
        return better(better(p1, p2), p3);
    }

    /**
     * @param p1
     * @param p2
     * @return <code>p1</code> or <code>p2</code> whichever has lower {@link PathInfo#cost}, on equal cost the shorter path; a null path loses.
     */
    private static <T> PathInfo<T> better(PathInfo<T> p1, PathInfo<T> p2) {
        if (p1 == null) {
            return p2;
        }
        if (p2 == null) {
            return p1;
        }
        if (p2.cost < p1.cost) {
            return p2;
        }
        // Costs are compared as exact doubles, so the length tie-break applies only when both
        // averages are exactly equal.
        if (p2.cost == p1.cost ) {
            if (p2.pathLength < p1.pathLength) {
                return p2;
            }
        }
        return p1;
    }
    
    /**
     * discrete element matcher based on equals: cost 0 for equal elements, 1 otherwise.
     */
    public static <T> ElementMatcher<T> createDefaultElementMatcher() {
    	// Either element null costs 1.0 as well, though prepend only asks for pairs with both
    	// elements non-null.
    	return new ElementMatcher<T>() {
			@Override
			public double match(T o1, T o2) {
				if (o1 == null || o2 == null)
					return 1.0;
				return o1.equals(o2) ? 0.0 : 1.0;
			}
			@Override
			public boolean isDiscrete() {
				return true;
			}
		};
    }
        
    public static class PlainTextDiff {
    	public final List<SequenceMatcher.MatchItem<Character>> matchResult;
    	public final List<TextDiffItem> diffContent;
    	public final double cost;
    	
    	public PlainTextDiff(List<SequenceMatcher.MatchItem<Character>> matchResult, List<TextDiffItem> diffContent, double cost) {
    		this.matchResult = matchResult;
    		this.diffContent = diffContent;
    		this.cost = cost;
    	}
    }
    
    /**
     * Compares two strings character by character with the default matcher and returns the raw
     * per-character result, the merged text pieces from diff and the overall cost.
     */
    public static PlainTextDiff matchText(String source, String target) {
    	List<Character> sourceList = MiscUtil.newArrayList();
        for (int i = 0; i < source.length(); ++i) {
            sourceList.add(source.charAt(i));
        }
        List<Character> targetList = MiscUtil.newArrayList();
        for (int i = 0; i < target.length(); ++i) {
        	targetList.add(target.charAt(i));
        }
        CoalesceOp<Character, String> coalesceOp = new CoalesceOp<Character, String>() {
			@Override
			public String coalesce(List<Character> xs) {
				// Returns null for an empty run or for one whose first element is null, so an
				// added run gets a null source text and a deleted run a null target text, and
				// getMatchState on the merged item still tells NEW from REMOVED. Within one run
				// the elements are either all null or none, since the state depends on which side
				// is null.
				if (xs.size() == 0 || xs.get(0) == null) {
	                return null;
	            }
	            StringBuilder result = new StringBuilder();
	            for (Character c : xs) {
	                if (c == null) {
	                    continue;
	                }
	                result.append(c.charValue());
	            }
	            return result.toString();
	        }
		};
		ElementMatcher<Character> elementMatcher = createDefaultElementMatcher();
        SequenceMatcher<Character> matcher = new SequenceMatcher<Character>(elementMatcher, sourceList, targetList);
        matcher.match();
        List<MatchItem<Character>> r = matcher.getMatchResult();
    	// Example: "abc" against "abcd" merges into an UNCHANGED piece "abc" and a NEW piece "d".
    	return new PlainTextDiff(r, SequenceMatcher.diff(matcher.getCoalescedMatchResult(coalesceOp)), matcher.getTotalCost());
    }

    public static class TextDiffItem {
    	public final MatchState state;
    	public final String text;
    	
    	public TextDiffItem(MatchState state, String text) {
    		this.state = state;
    		this.text = text;
    	}
    }
 	
    /**
     * Deleted pieces carry their source text; all other states carry the target text, since only a
     * deleted piece has no target side.
     */
    public static List<TextDiffItem> diff(List<MatchItem<String>> textMatchResult) {
        List<TextDiffItem> result = MiscUtil.newArrayList();
        for (MatchItem<String> m : textMatchResult) {
            MatchState matchState = m.getMatchState();
            if (matchState == MatchState.REMOVED) {
            	result.add(new TextDiffItem(matchState, m.sourceElement));
            }
            else {
            	result.add(new TextDiffItem(matchState, m.targetElement));
            }
        }
        return result;
    }
    
    /**
     * compares tree node payloads for equality.
     */
    public interface TreeNodeInfoMatcher<T> {
        boolean isEqual(T left, T right);
    }
	
    /**
     * matches the child sequences of two nodes element wise
     */
	public static <T> List<MatchItem<Nd<T>>> matchTree(ElementMatcher<Nd<T>> eltMatch, Nd<T> left, Nd<T> right) {
		// Only the direct children of the two nodes are aligned; their own subtrees are not
		// visited, and the given matcher alone decides how alike two children are.
		List<Nd<T>> source = MiscUtil.newArrayList();
		for (Nd<T> child : left.getChildren()) {
			source.add(child);
		}
		List<Nd<T>> target = MiscUtil.newArrayList();
		for (Nd<T> child : right.getChildren()) {
			target.add(child);
		}
        SequenceMatcher<Nd<T>> matcher = new SequenceMatcher<Nd<T>>(eltMatch, source, target);
        matcher.match();
        return matcher.getMatchResult();				
	}
	
    /**
     * Prints one line per step to standard error: source, target (null shown by show as "-"),
     * local cost and running average.
     */
    public static void debugMatchResult(List<? extends MatchItem<?>> matchResult) {
        System.err.println("Match result:");
        for (MatchItem<?> m : matchResult) {
            Object newSource = m.sourceElement;
            Object newTarget = m.targetElement;

            double localCost = m.localCost;
            double totalCost = m.totalCost;
            System.err.println(show(newSource) + " <--> " + show(newTarget) + " | " + localCost + " | " + totalCost);
        }
        System.err.println("---");
    	
    }
    
	public static void section(String title) {
		// Prints the title between two lines of 76 '=' characters.
		char[] cs = new char[76];
		java.util.Arrays.fill(cs, '=');
		String s = new String(cs);
		System.err.println(s);
		System.err.println(title);
		System.err.println(s);
	}

    /**
     * Uses the default equals-based matcher and prints each step and the overall cost.
     */
    public static void matchTest(String[] srcElements, String[] targetElements) {
        SequenceMatcher<String> matcher = new SequenceMatcher<String>(java.util.Arrays.asList(srcElements), java.util.Arrays.asList(targetElements)); 
        matcher.match();
        for (MatchItem<String> m : matcher.getMatchResult()) {
            Object newSource = m.sourceElement;
            Object newTarget = m.targetElement;

            double localCost = m.localCost;
        	double totalCost = m.totalCost;
            System.err.println(show(newSource) + " <--> " + show(newTarget) + " | " + localCost + " | " + totalCost);
        }
        System.err.println("Total cost: " + matcher.getTotalCost());
        System.err.println("---");
    }
    
    public static String show(Object element) {
    	if (element == null) {
    		return "-";
    	}
    	return element.toString();
    }
    
    /**
     * Prints each merged piece with a marker for its state, then checks that keeping every piece
     * except deleted ones reproduces the target.
     */
    public static void diffTest(String source, String target) {
		System.err.println("source: '" + source + "', target: '" + target + "'");
    	PlainTextDiff diff = matchText(source, target);
        for (TextDiffItem m : diff.diffContent) {
            switch (m.state) {
            case CHANGED: System.err.println("<c>" + m.text + "</c>"); break;
            case NEW: System.err.println("<n>" + m.text + "</n>"); break;
            case REMOVED: System.err.println("<d>" + m.text + "</d>"); break;
            case UNCHANGED: System.err.println(m.text); break;
        }
        }
        // Changed, added and unchanged pieces carry target text, so their concatenation must equal
        // the target; a mismatch throws IllegalStateException.
        StringBuilder sb = new StringBuilder();
        for (TextDiffItem m : diff.diffContent) {
            switch (m.state) {
            case CHANGED:
            case NEW:
            case UNCHANGED:
            	sb.append(m.text);
                break;
            case REMOVED:
            	break;
            }
        }
    	System.err.println("Total cost: " + (diff.matchResult.size() > 0 ? diff.matchResult.get(0).totalCost : 0));
        boolean valid = target.equals(sb.toString());
    	System.err.println("Result matches target: " + valid);
        if (!valid) {
        	throw new IllegalStateException();
        }
        System.err.println("---");
    }

    /**
     * Self-test driver: each section feeds list or string pairs to matchTest or diffTest; only
     * diffTest can throw, when a rebuilt text differs from its target.
     */
    public static void main(String[] args) {
    	section("Complete and empty matching");
    	matchTest(new String[]{"a", "b", "c", "d"}, new String[]{"a", "b", "c", "d"});
    	matchTest(new String[]{"a", "b", "c", "d"}, new String[]{});
    	matchTest(new String[]{}, new String[]{"a", "b", "c", "d"});
    	matchTest(new String[]{}, new String[]{});
    	section("Matching with elements missing in target");
    	matchTest(new String[]{"a", "b", "c", "d"}, new String[]{"a", "b", "c"});
    	matchTest(new String[]{"a", "b", "c", "d"}, new String[]{"a", "b"});
    	matchTest(new String[]{"a", "b", "c", "d"}, new String[]{"a"});
    	matchTest(new String[]{"a", "b", "c", "d"}, new String[]{"a", "c", "d"});
    	matchTest(new String[]{"a", "b", "c", "d"}, new String[]{"a", "b",     "d"});
    	matchTest(new String[]{"a", "b", "c", "d"}, new String[]{"a",     "d"});
    	matchTest(new String[]{"a", "b", "c", "d"}, new String[]{          "d"});
    	section("Matching with elements removed in source");
    	matchTest(new String[]{     "b", "c", "d"}, new String[]{"a", "b", "c", "d"});
    	matchTest(new String[]{          "c", "d"}, new String[]{"a", "b", "c", "d"});
    	matchTest(new String[]{               "d"}, new String[]{"a", "b", "c", "d"});
    	matchTest(new String[]{"a",     "c", "d"}, new String[]{"a", "b", "c", "d"});
    	matchTest(new String[]{"a", "b",     "d"}, new String[]{"a", "b", "c", "d"});
    	matchTest(new String[]{"a",          "d"}, new String[]{"a", "b", "c", "d"});
    	matchTest(new String[]{     "b", "c", "d"}, new String[]{"a", "b",     "d"});
    	section("Matching with elements updated in source");
    	matchTest(new String[]{"a", "b", "u", "d"}, new String[]{"a", "b", "c", "d"});
    	matchTest(new String[]{"a", "u", "u", "d"}, new String[]{"a", "b", "c", "d"});
    	matchTest(new String[]{"u", "b", "u", "u"}, new String[]{"a", "b", "c", "d"});
    	matchTest(new String[]{"a", "b", "u", "u"}, new String[]{"a", "b", "c", "d"});
    	section("Matching with elements updated in source and missing in target");
    	matchTest(new String[]{"a", "b", "u", "d"}, new String[]{"a", "b", "c"});
    	matchTest(new String[]{"a", "u", "u", "d"}, new String[]{"a",     "c", "d"});
    	matchTest(new String[]{"u", "b", "u", "u"}, new String[]{"a", "b", "c", "d"});
    	matchTest(new String[]{"a", "b", "u", "u"}, new String[]{          "b", "c"});
    	matchTest(new String[]{"a", "u", "n", "n", "c", "u", "d", "u"}, new String[]{"a", "b", "c", "d", "e", "f"});
    	section("Diff");
    	diffTest("abc", "abcd");
    	diffTest("abc", "adbc");
    	diffTest("abcd", "abd");
    	diffTest("spanning over an element. With some more words. ", "spanning an additional element. With some more words. ");
    	diffTest(" over an ", " an additional ");
    	diffTest("segment", "sement");
    	diffTest("abc", "def");
    }

}
