package com.evtator.client.support.applet.contenteditor;

public class StoryChangedNotification implements EditorNotification {

	/** Whether to scroll to the start of the new story. */
	public final boolean scrollToStoryStart;
	
	/**
	 * True scrolls the view to the start of the new story.
	 */
	public StoryChangedNotification(boolean scrollToStoryStart) {
		this.scrollToStoryStart = scrollToStoryStart;
	}
}
