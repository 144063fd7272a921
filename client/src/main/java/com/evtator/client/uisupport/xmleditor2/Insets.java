/*
 * Mutable java.awt.Insets subtype that adds copying, component-wise summing and an emptiness test,
 * with a comma-separated text form in top, left, bottom, right order.
 */
package com.evtator.client.uisupport.xmleditor2;

public class Insets extends java.awt.Insets {
	
	public Insets(int top, int left, int bottom, int right) {
		super(top, left, bottom, right);
	}

	public Insets(java.awt.Insets insets) {
		super(insets.top, insets.left, insets.bottom, insets.right);
	}
	
	public void set(java.awt.Insets insets) {
		set(insets.top, insets.left, insets.bottom, insets.right);
	}

	/**
	 * Sums each side in place, so adding 1,2,3,4 to 1,1,1,1 gives 2,3,4,5.
	 */
	public void add(Insets insets) {
		this.top += insets.top;
		this.left += insets.left;
		this.bottom += insets.bottom;
		this.right += insets.right;
	}

	public boolean isEmpty() {
		return (top == 0 && left == 0 && bottom == 0 && right == 0);
	}

	@Override
	public String toString() {
		return "[" + toShortString() + "]";
	}

	public String toShortString() {
		return top + "," + left + "," + bottom + "," + right;
	}
}
