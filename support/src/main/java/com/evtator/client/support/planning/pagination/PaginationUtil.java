/*
 * Static helpers for pagination: list and stack operations, column-span arithmetic,
 * section-hierarchy comparisons, ordered insertion of vertical ranges, and spacing between range
 * types. append, prepend and push copy their input and return unmodifiable lists, with a list's
 * head as the stack top. The section helpers walk parent links and compare sections with equals,
 * which matches on the full dotted path.
 */
package com.evtator.client.support.planning.pagination;

import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaginationUtil {

	// util

	public static <T> List<T> append(List<T> l, T elem) {
		ArrayList<T> result = new ArrayList<T>(l);
		result.add(elem);
		return Collections.unmodifiableList(result);
	}

	public static <T> List<T> emptyList() {
		return Collections.emptyList();
	}

	public static <T> List<T> prepend(T elem, List<T> l) {
		ArrayList<T> result = new ArrayList<T>(l);
		result.add(0, elem);
		return Collections.unmodifiableList(result);
	}

	public static <T> List<T> emptyStack() {
		return emptyList();
	}

	public static <T> List<T> push(T elem, List<T> stack) {
		return PaginationUtil.prepend(elem, stack);
	}

	public static <T> List<T> pop(List<T> stack) {
		// The result is an unmodifiable view of the input's tail, not a copy; an empty stack makes
		// subList throw.
		return Collections.unmodifiableList(stack.subList(1, stack.size()));
	}

	public static <T> T top(List<T> stack) {
		return stack.get(0);
	}

	public static double columnSpanWidth(TargetPage targetPage, int columnSpan) {
		// Width of n columns with n-1 gaps between them, e.g. column width 50, sep 5 and span 3
		// give 150 + 10 = 160.
		return targetPage.columnWidth*columnSpan + targetPage.columnSep*(columnSpan-1);
	}

	public static boolean isSectionChange(Environment environment, State state) {
		return isSectionChange(state.prevSection(environment), state.currentSection(environment));
	}

	private static boolean isSectionChange(Section before, Section after) {
		if (before == null) {
			// With no previous section, there is a change only if there is a current section.
			return (after != null);
		}
		return ! before.equals(after);
	}

  // returns non-null list
	public static List<Section> headerSections(Section before, Section after) {
		// Both paths are built root first by inserting at index 0 while walking up parent links.
		List<Section> beforePath = new ArrayList<>();
		Section s = before;
		while (s != null) {
			beforePath.add(0, s);
			s = s.parent;
		}
		List<Section> afterPath = new ArrayList<>();
		s = after;
		while (s != null) {
			afterPath.add(0, s);
			s = s.parent;
		}
		// Skips the shared prefix and returns the rest of the after path, e.g. before A.B.C and
		// after A.B.D.E give [A.B.D, A.B.D.E]; a null before gives the whole after path.
		int i = 0;
		while (i < beforePath.size() &&
				   i < afterPath.size() &&
				   beforePath.get(i).equals(afterPath.get(i)))
		{
			i += 1;
		}
		List<Section> result = new ArrayList<Section>();
		while (i < afterPath.size()) {
			result.add(afterPath.get(i));
			i += 1;
		}
		return result;
	}


  // Do they really mean columns to the right?
  // Or TODO: we could say that spanning means also spanning to the left
  // (as long as there are more columns)
  public static int columnSpan(FrameRequ frameRequ, double width) {
    // Each column adds a gap and then its width, and equality does not count, e.g. width 120, sep
    // 5, column 50 gives w = 55, 110, 165 and returns 3; if no count exceeds the width, the result
    // is columnCount + 1.
    TargetPage targetPage = frameRequ.environment.getTargetPageList().get(frameRequ.pageIdx);
    double w = 0;
    for (int i = 0; i < targetPage.columnCount; i++) {
      w += targetPage.columnSep;
      w += targetPage.columnWidth;
      if (w > width) {
        return i + 1;
      }
    }
    return targetPage.columnCount + 1;
  }

	// TODO: move to textual contents
  public static int columnSpan(double width, double columnSep, double columnWidth) {
    // Same counting without a column limit: it stops at the first count whose total exceeds width.
    double w = 0;
    int i = 0;
    while (true) {
      i += 1;
      w += columnSep;
			w += columnWidth;
      if (w > width) {
        return i;
      }
    }
  }

  // add range and take care of order
	public static void addVRange(List<VRangeAbsolute> ranges, VRangeAbsolute range) {
		// Inserts before the first range whose yOffset is not smaller, so the new range goes ahead
		// of ranges with an equal yOffset; the list is expected to be sorted already.
		int i = 0;
		while (i < ranges.size() && range.yOffset > ranges.get(i).yOffset) {
			i += 1;
		}
		ranges.add(i, range);
	}

	public static double getSpacing(Environment environment,
																Section section,
																VRangeType before,
																VRangeType after) {
		// AD and RESERVED share their spacing, so a reserved range is spaced like an ad.
		switch (before) {
			case AD :
			case RESERVED :
				switch (after) {
					case AD :
					case RESERVED :
						return environment.adAdSep(section);
					case HEADER :
						return environment.adHeaderSep(section);
					default :
						throw new RuntimeException("unreachable (spacing " + before + "-" + after);
				}
			case HEADER : {
				switch (after) {
					case AD :
					case RESERVED :
						return environment.headerAdSep(section);
					case HEADER :
						return environment.headerHeaderSep(section);
					default :
						throw new RuntimeException("unreachable (spacing " + before + "-" + after);
				}
			}
			default :
				throw new RuntimeException("unreachable (spacing " + before + "-" + after);
		}
	}

	public enum VRangeType {
		AD, HEADER, RESERVED
	}

  // TODO: perhaps we want another class
	// for distinguishing the more "straightforward"
	// purpose of laying out a column and the more
	// "abstract" or even artificial rather than
	// natural purpose of blocking layout rectangles, i.e.
	// don't use flow across them
	public static class VRangeAbsolute {

		/**
		 * yOffset stays mutable while height and type are fixed.
		 */
		public double yOffset;
		public final double height;
		public final VRangeType type;

		// TODO: don't allow null
		public final LayoutObject layoutObjectOpt;
		public final int firstColumnIdx;
		// semi-hack
		// (when distributing contents
		// on multiple columns, these ranges can be constraint
		// Note: current implementation does not constraint
		// these ranges to be distributed on different columns
		public double maxYOffset = Double.MAX_VALUE;
		public int distributeColumn = -1;


		public VRangeAbsolute(VRangeType type, double yOffset, double height, LayoutObject layoutObjectOpt, int firstColumnIdx) {
			super();
			this.type = type;
			this.yOffset = yOffset;
			this.height = height;
			this.layoutObjectOpt = layoutObjectOpt;
			this.firstColumnIdx = firstColumnIdx;
			// The check runs after the fields are set, and a zero height is accepted.
			if (height < 0) {
				throw new IllegalArgumentException("Negative height");
			}
		}

		@Override
		public String toString() {
			return "(" + yOffset + ".." + (yOffset + height) + ")";
		}
	}

  // true if the asset is flagged as a section header
	public static boolean isHeader(Asset asset) {
		// Any asset-flag feature with the section-header value is enough.
		for (AssetFeature af : asset.struct().getAssetFeatureIter("evtator:asset-flag")) {
			if ("is-section-header".equals(af.getFeatureValue(FeatureBase.FeatureValueType.ENUMERATION))) {
				return true;
			}
		}
		return false;
	}

	public static double epsilonDistanceMM() {
		return 1.0;
	}

	public static boolean isSubSection(Section s1, Section s2) {
		// True when s2 equals s1 or one of its ancestors; a null s1 or s2 gives false.
		if (s1 == null) {
			return false;
		}
		if (s1.equals(s2)) {
			return true;
		}
		return isSubSection(s1.parent, s2);
	}

	public static Section mostSpecificCommonParentSection(Section s1, Section s2) {
		// Drops one level from either side and keeps the deeper result, with ss2 winning ties in
		// depth; e.g. A.B.C and A.B.D.E give A.B.
		if (s1 == null || s2 == null) {
			return null;
		}
		if (s1.equals(s2)) {
			return s1;
		}
		Section ss1 = mostSpecificCommonParentSection(s1.parent, s2);
		Section ss2 = mostSpecificCommonParentSection(s1, s2.parent);
		if (depth(ss1) > depth(ss2)) {
			return ss1;
		} else {
			return ss2;
		}
	}

	private static int depth(Section s) {
		if (s == null) {
			return 0;
		} else {
			return 1 + depth(s.parent);
		}
	}

	/**
	 * Prints A.B, the common parent of the two sample paths, to standard error.
	 */
	public static void main(String[] args) {
		Section s1 = Section.create("A", "B", "C");
		Section s2 = Section.create("A", "B", "D", "E");
		System.err.println(mostSpecificCommonParentSection(s1, s2));
	}

}
