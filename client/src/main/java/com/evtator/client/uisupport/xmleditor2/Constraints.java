/*
 * Holds one component's layout constraints: minimum, maximum and preferred sizes, alignment
 * fractions, weights and margins, where -1 marks an unset size or weight. Values come from another
 * Constraints, from a Style, or from an XML element layered over a Style. Setters return this so
 * calls can be chained. None of them check ranges; valid() pulls every field back into range
 * afterwards.
 */
package com.evtator.client.uisupport.xmleditor2;

import com.evtator.support.xml.AXml;

/**
 * Model for component constraints e.g. minimum- / preferred- /
 * maximum size and alignment fields.
 */
public final class Constraints {

	final public static float ALIGN_LEFT = 0.0f;
	final public static float ALIGN_TOP = 0.0f;
	final public static float ALIGN_CENTER = 0.5f;
	final public static float ALIGN_RIGHT = 1.0f;
	final public static float ALIGN_BOTTOM = 1.0f;

	final boolean mustCopy;
	/**
	 * A width or height of -1 means unset; checkSize raises anything below -1 to -1.
	 */
	final public Size minSize = new Size(-1, -1);
	final public Size maxSize = new Size(-1, -1);
	final public Size prefSize = new Size(-1, -1);
	/**
	 * Alignment is a fraction from 0 (left or top) to 1 (right or bottom); valid clamps values
	 * outside that range to it.
	 */
	public float alignX = ALIGN_LEFT;
	public float alignY = ALIGN_CENTER;
	/**
	 * -1 means no weight given; valid turns any other negative weight into -1, so -0.5 becomes -1
	 * while 0 stays 0.
	 */
	public double weightX = -1.0;
	public double weightY = -1.0;
	final public Insets margin = new Insets(0, 0, 0, 0);

	public Constraints() {
		mustCopy = true;
	}

	public Constraints(boolean mustCopy) {
		this.mustCopy = mustCopy;
	}

	/**
	 * The size and margin fields are final, so their values are set on this object's own instances
	 * instead of sharing the source's; mustCopy is always true here, whatever the source holds.
	 */
	public Constraints(Constraints cons) {
		mustCopy = true;

		minSize.setSize(cons.minSize);
		maxSize.setSize(cons.maxSize);
		prefSize.setSize(cons.prefSize);
		alignX = cons.alignX;
		alignY = cons.alignY;
		weightX = cons.weightX;
		weightY = cons.weightY;
		margin.set(cons.margin);
	}

	/**
	 * Weights and alignment keep their field defaults; only margin and sizes are taken from the
	 * style.
	 */
	public Constraints(Style style, boolean mustCopy) {
		this.mustCopy = mustCopy;

		this.margin.set(style.getMargin());
		minSize.setSize(style.getMinimumSize());
		maxSize.setSize(style.getMaximumSize());
		prefSize.setSize(style.getPreferredSize());
	}

	Constraints(AXml xml, Style style, boolean mustCopy) {
		this.mustCopy = mustCopy;

		this.margin.set(style.getMargin());
		minSize.setSize(style.getMinimumSize());
		maxSize.setSize(style.getMaximumSize());
		prefSize.setSize(style.getPreferredSize());
		// A width of auto sets weight 1, but the weight-x read below passes the current weight as
		// its default, so an explicit attribute wins: width="auto" with weight-x="0.3" ends at
		// 0.3.
		if ("auto".equals(xml.getAttr("width"))) {
			this.weightX = 1.0;
		}
		if ("auto".equals(xml.getAttr("height"))) {
			this.weightY = 1.0;
		}
		this.weightX = xml.getAttrDouble("weight-x", this.weightX);
		this.weightY = xml.getAttrDouble("weight-y", this.weightY);
		// Words other than the three keywords go to Float.parseFloat, so "0.25" gives 0.25 and an
		// unknown word throws NumberFormatException; a number such as 1.5 stays until valid clamps
		// it.
		String as = xml.getAttr("align-x", "left");
		if ("left".equals(as)) {
			this.alignX = ALIGN_LEFT;
		} else if ("center".equals(as)) {
			this.alignX = ALIGN_CENTER;
		} else if ("right".equals(as)) {
			this.alignX = ALIGN_RIGHT;
		} else {
			this.alignX = Float.parseFloat(as);
		}
		as = xml.getAttr("align-y", "center");
		if ("top".equals(as)) {
			this.alignY = ALIGN_TOP;
		} else if ("center".equals(as)) {
			this.alignY = ALIGN_CENTER;
		} else if ("bottom".equals(as)) {
			this.alignY = ALIGN_BOTTOM;
		} else {
			this.alignY = Float.parseFloat(as);
		}
	}

	/**
	 * Normalizes in place; for example alignX 1.4 becomes 1, a margin of -3 becomes 0, and weightX
	 * -2 becomes -1.
	 */
	void valid() {
		if (weightX < 0 && weightX != -1) {
			weightX = -1;
		}
		if (weightY < 0 && weightY != -1) {
			weightY = -1;
		}
		if (alignX < 0) {
			alignX = 0;
		}
		if (alignX > 1) {
			alignX = 1;
		}
		if (alignY < 0) {
			alignY = 0;
		}
		if (alignY > 1) {
			alignY = 1;
		}
		checkSize(minSize);
		checkSize(maxSize);
		checkSize(prefSize);
		if (margin.top < 0) {
			margin.top = 0;
		}
		if (margin.left < 0) {
			margin.left = 0;
		}
		if (margin.bottom < 0) {
			margin.bottom = 0;
		}
		if (margin.right < 0) {
			margin.right = 0;
		}
	}

	void checkSize(Size size) {
		if (size.width < -1) {
			size.width = -1;
		}
		if (size.height < -1) {
			size.height = -1;
		}
	}

	/**
	 * Sets min, max and preferred width to one value so all three agree.
	 */
	public Constraints setFixedWidth(int x) {
		this.minSize.width = x;
		this.maxSize.width = x;
		this.prefSize.width = x;
		return this;
	}

	public Constraints setFixedHeight(int x) {
		this.minSize.height = x;
		this.maxSize.height = x;
		this.prefSize.height = x;
		return this;
	}

	public Constraints setMinSize(int x, int y) {
		this.minSize.setSize(x, y);
		return this;
	}

	public Constraints setMinWidth(int x) {
		this.minSize.width = x;
		return this;
	}

	public Constraints setMinHeight(int x) {
		this.minSize.height = x;
		return this;
	}

	public Constraints setMaxSize(int x, int y) {
		this.maxSize.setSize(x, y);
		return this;
	}

	public Constraints setMaxWidth(int x) {
		this.maxSize.width = x;
		return this;
	}

	public Constraints setMaxHeight(int x) {
		this.maxSize.height = x;
		return this;
	}

	public Constraints setPreferredSize(int x, int y) {
		this.prefSize.setSize(x, y);
		return this;
	}

	public Constraints setPreferredWidth(int x) {
		this.prefSize.width = x;
		return this;
	}

	public Constraints setPreferredHeight(int x) {
		this.prefSize.height = x;
		return this;
	}

	public Constraints setAlignX(float x) {
		this.alignX = x;
		return this;
	}

	public Constraints setAlignY(float x) {
		this.alignY = x;
		return this;
	}

	public Constraints setWeightX(float x) {
		this.weightX = x;
		return this;
	}

	public Constraints setWeightY(float y) {
		this.weightY = y;
		return this;
	}

	public Constraints setMargin(int top, int left, int bottom, int right) {
		this.margin.set(top, left, bottom, right);
		return this;
	}

	@Override
	public String toString() {
		return "[min" + minSize + ", max" + maxSize + ", pref" + prefSize + ", weightX=" + weightX + ", weightY="
				+ weightY + ", alignX=" + alignX + ", alignY=" + alignY + "]";
	}
}
