package com.evtator.client.uisupport.xmleditor2;

/**
 * The <code>align</code> attribute defines if horizontally or vertically oriented containers fit there children
 * horizontally, vertically or to both.
 */
public enum Align {
	RIGHT,
	DOWN,
	RIGHT_DOWN;
	/**
	 * "fillright" is accepted as an alias for RIGHT_DOWN. Null or any other value throws
	 * IllegalStateException rather than falling back to a default.
	 */
	public static Align parse(String v) {
		if ("right".equals(v))
			return RIGHT;
		if ("down".equals(v))
			return DOWN;
		if ("right-down".equals(v))
			return RIGHT_DOWN;
		if ("fillright".equals(v))
			return RIGHT_DOWN;
		throw new IllegalStateException("illegal alignment value \"" + v + "\"");
	}
}
