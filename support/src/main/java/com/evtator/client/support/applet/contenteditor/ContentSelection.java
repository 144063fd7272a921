package com.evtator.client.support.applet.contenteditor;

/**
 * An interface for setting the selected state of content handled by an {@link EditorComponent}.
 */
public interface ContentSelection {

	/**
	 * Allows the {@link EditorComponent} to set the selected state of the underlying content.
	 * 
	 * @param selected <code>true</code> if the content is selected; <code>false</code> if the content is deselected.
	 */
	public void setContentSelected(boolean selected);
}
