package com.evtator.client.support.applet.structureeditor.impl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Position;

/**
 * Support for positions that are adjusted on document changes.
 *
 * Usage:
 * 1.create one PositionManager instance per Document
 * 2.use {@link #createRightBiasPosition(int)} to create a position.
 *
 * The offset is adjusted when the document changes, so a position always
 * points at the same character.
 *
 * The position is right-bias, meaning an insert at or before the position
 * moves the position, while an insert after it does not alter the position.
 *
 * The implementation is weak reference based and automatically collected.
 */
public class PositionManager {

    /**
     * Collected entries are purged only while an insert or remove event is being handled.
     */
    private List<PositionRef> positionList = new ArrayList<>();

    public PositionManager(StructuredDocument document) {
        document.addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                // attribute changes do not move positions
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                int offset = e.getOffset();
                int length = e.getLength();
                // Walks backwards so that remove(i) does not shift entries not yet visited.
                for (int i = positionList.size() - 1; i >= 0; i--) {
                    PositionRef posRef = positionList.get(i);
                    if (posRef.get() == null) {
                        // position is garbage collected
                        positionList.remove(i);
                    }
                    else if (offset <= posRef.offset) {
                        posRef.setOffset(posRef.offset + length);
                    }
                }
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                int offset = e.getOffset();
                int length = e.getLength();
                for (int i = positionList.size() - 1; i >= 0; i--) {
                    PositionRef posRef = positionList.get(i);
                    if (posRef.get() == null) {
                        // position is garbage collected
                        positionList.remove(i);
                    }
                    else if (offset <= posRef.offset) {
                        // A position inside the removed range moves to its start. Example:
                        // removing 5 characters at 4 moves 7 to 4 and 12 to 7.
                        posRef.setOffset(Math.max(posRef.offset - length, offset));
                    }
                }
            }
        });
    }

    public Position createRightBiasPosition(int offset) {
        PositionImpl pos = new PositionImpl(offset);
        // The position is held only weakly. Once the caller drops it, it stops being tracked.
        positionList.add(new PositionRef(pos));
        return pos;
    }



    /** The {@link Position} object that is in fact used by clients. */
    private static class PositionImpl implements Position {

        private int offset;

        public PositionImpl(int offset) {
            this.offset = offset;
        }

        @Override
        public int getOffset() {
            return offset;
        }
    }


    /**
     * Weak reference to a position that also keeps the current offset itself.
     */
    private static class PositionRef extends WeakReference<PositionImpl> {
        /**
         * Holds the offset apart from the referent, and setOffset writes both, so the position
         * stays current while it is alive.
         */
        int offset;

        public PositionRef(PositionImpl pos) {
            super(pos);
            this.offset = pos.getOffset();
        }

        public void setOffset(int offset) {
            this.offset = offset;
            PositionImpl pos = get();
            if (pos != null) {
                pos.offset = offset;
            }
        }
    }
}
