package com.evtator.client.support.applet.structureeditor.impl.conditionaltext;

import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.textediting.TextRangeList;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A list of conditional text ranges (ConditionalTextRange).
 */
public class ConditionalTextRangeList implements TextRangeList {

	// the list of conditional text ranges
	private List<ConditionalTextRange> ranges;

	/**
	 * Create an empty ConditionalTextRangeList.
	 */
	public ConditionalTextRangeList() {
	    this.ranges = new ArrayList<ConditionalTextRange>();
	}

	/**
	 * Get the conditional text range at this index.
	 * @param i the index of the text range
	 * @return the conditional text range
	 */
	@Override
	public TextRange getRangeAtIndex(int i) {

		// The list must stay ordered by start offset, because the document listener and
		// findInsertIndex rely on that order.
		return ranges.get(i);
	}

	/** 
	 * Get the number of ranges in this list.
	 */
	@Override
	public int getRangeCount() {
		
		return ranges.size();
	}

	/**
	 *  This method is not supported in this class and always throws
	 *  an UnsupportedOperationException.
	 */
	@Override
	public void removeRanges(int startOffset, int endOffset) {
		
		throw new UnsupportedOperationException("method removeRanges is not defined");
	}

	/**
	 * Add a conditional text range to the list.
	 * @param range the conditional text range 
	 */
	public void add(ConditionalTextRange range) {
		
		ranges.add(range);
	}

	/**
	 * Insert a conditional text range in the list at this index.
	 * @param index the index within the list
	 * @param range the conditional text range 
	 */
	public void insert(int index, ConditionalTextRange range) {
		
		ranges.add(index, range);
	}

	/**
	 * Get an iterator for the list of ConditionalTextRanges
	 * @return the list iterator
	 */
	public ListIterator<ConditionalTextRange> getListIterator() {
		
		// The returned iterator modifies the underlying list directly, and the document listener
		// uses it to remove, split and merge ranges.
		return ranges.listIterator();
	}

	/**
	 * Clear the complete text range list.
	 */
	public void clear() {
		
		ranges.clear();
	}


	// ----------------------- ConditionalTextRange --------------------------------------------

	/**
	 * A single conditional text range, which describes a single text range, with conditional text.
	 */
	public static class ConditionalTextRange extends TextRange {

		// info about the conditions for this text range 
		private ConditionalTextInfo conditionalTextInfo;
		
		/**
		 * Create one conditional text range with
		 * start and end offset, conditional text info
		 * 
		 * @param start the start offset of the text range
		 * @param end the end offset of the text range
		 * @param conditionalTextInfo the conditional text info
		 */
		public ConditionalTextRange(int start, int end, ConditionalTextInfo conditionalTextInfo) {
			// The info is passed to TextRange as well, so the highlight painter can read it from
			// the range info.
			super(start, end, conditionalTextInfo);
			
			this.conditionalTextInfo = conditionalTextInfo;
		}

		/**
		 * Get the ConditionalTextInfo.
		 * 
		 * @return the ConditionalTextInfo for this range
		 */
		public ConditionalTextInfo getConditionalTextInfo() {
			
			return conditionalTextInfo;
		}
	}

	
	// ----------------------- ConditionalTextInfo --------------------------------------------

	/**
	 * Information about conditional texts and conditions for a text range.
	 */
	public static class ConditionalTextInfo {
		
		// all text conditions for this range
		private List<TextCondition> textConditions;

		/**
		 * Create a ConditionalTextInfo object with
		 * the list of text conditions.
		 * 
		 * @param textConditions list of conditions for the conditional text range
		 */
		public ConditionalTextInfo(List<TextCondition> textConditions) {

			// sort the TextConditions by name
			Collections.sort(textConditions, new Comparator<TextCondition>() {
		        @Override
				public int compare(TextCondition o1, TextCondition o2) {
		            return o1.getName().compareTo(o2.getName());
		        }
			});

			this.textConditions = textConditions;
		}

		/**
		 * Get the text conditions.
		 * @return the text conditions
		 */
		public List<TextCondition> getTextConditions() {
			
			return textConditions;
		}

		/**
		 * Get the colors from the text conditions as Iterable.
		 * @return the colors of the text conditions
		 */
		public Iterable<Color> getColors() {
			
			return new Iterable<Color>() {
				@Override
				public Iterator<Color> iterator() {
					return new Iterator<Color>() {

						Iterator<TextCondition> textConditionsIter = textConditions.iterator();
						
						@Override
						public boolean hasNext() {
							
							return textConditionsIter.hasNext();
						}
						
						@Override
						public Color next() {
							
							return textConditionsIter.next().getColor();
						}
						
						// Removing through this iterator also removes the condition from this
						// info's list.
						@Override
						public void remove() {

							textConditionsIter.remove();
						}
					};
				}
			};
		}
		
		/**
		 * Get the number of colors.
		 * 
		 * @return the number of colors
		 */
		public int getNumberOfColors() {
			
			return textConditions.size();
		}

		/**
		 * Test if this conditional text info has the same text conditions as a 
		 * different conditional text info.
		 * 
		 * @param conditionalTextInfo the other conditional text info
		 * @return is the other conditional text info equal to this conditional text info
		 */
		public boolean isEqual(ConditionalTextInfo conditionalTextInfo) {
			
			List<TextCondition> otherTextConditions = conditionalTextInfo.getTextConditions();
			if (otherTextConditions == null) {

				if (textConditions == null)
					return true;
				
				return false;
			}

			if (textConditions == null) {
				
				return false;
			}
			
			int size = textConditions.size();
			if (size != otherTextConditions.size())
				return false;
			
			for (int index = 0; index < size; index++) {
			
				if (!textConditions.get(index).isEqual(otherTextConditions.get(index)))
					return false;
			}
			
			return true;
		}

		@Override
		public String toString() {
			
			return "ConditionalTextInfo(" + textConditions + ")";
		}
	}
		

	// ---------------------------- TextCondition -------------------------------

	/**
	 * Information about one text condition (name and color).
	 * Each text condition has exactly one color.
	 */
	public static class TextCondition {

		// the name of the condition
		private String name;
		
		// the color of the condition
		private Color color = Color.BLUE;

		/**
		 * Create one TextCondition with name and color for this text condition.
		 * 
		 * @param name the name of the condition
		 * @param color the color if this the condition
		 */
		public TextCondition(String name, Color color) {
			
			this.name = name;
			this.color = color;
		}
		
		/**
		 * Get the color of this text condition.
		 * @return color
		 */
		public Color getColor() {
			
			return color;
		}

		/**
		 * Get the name of this text condition.
		 * @return name
		 */
		public String getName() {
			
			return name;
		}

		/**
		 * Test if this text condition is equal to another condition.
		 * 
		 * @param textCondition the other text condition
		 * @return if this condition is equal to the other condition
		 */
		public boolean isEqual(TextCondition textCondition) {

			// Names must be non-null, otherwise this comparison throws a NullPointerException.
			return name.equals(textCondition.getName());
		}

		@Override
		public String toString() {
			
			return "TextCondition(" + name + ", " + color + ")";
		}
	}
}
