/*
 * Holds event classes for the editor. GoToTextPositionEvent carries a story id and a character
 * position.
 */
package com.evtator.client.javaclient.incopyeditor;

public final class EditorEvents 
{
    public static class GoToTextPositionEvent
    {
        public final String storyId;
        public final int charPosition;
        
        /**
         * The source argument is not stored; only the story id and position are kept.
         */
        public GoToTextPositionEvent(Object source, String storyId, int position)
        {
            this.storyId = storyId;
            charPosition = position;
        }
        
        @Override
        public String toString()
        {
            return "GoToTextPosition: story=" + storyId + ", pos=" + charPosition;
        }
    }
    
}
