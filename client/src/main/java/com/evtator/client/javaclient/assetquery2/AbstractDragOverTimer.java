package com.evtator.client.javaclient.assetquery2;

import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Timer to expand tree nodes when dragging over these nodes
 */
public abstract class AbstractDragOverTimer<T> extends Timer implements ActionListener {

    public static final int DRAG_OPEN_TARGET_DELAY = 500; 

    protected T currentItem;
    //TBD: definitly not nice. No generic way to check for "same" target position
    private int currentX = -1;
    private int currentY = -1;

    public AbstractDragOverTimer() {
        super(DRAG_OPEN_TARGET_DELAY, null);
        addActionListener(this);
        // Fires once per start. A repeating timer would expand the node again every 500 ms.
        setRepeats(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (currentItem == null) {
            return;
        }
        expandTargetNode();
        // The state is reset after expanding, so the next drag-over on the same spot schedules
        // again rather than being ignored as unchanged.
        currentItem = null;
        currentX = -1;
        currentY = -1;
    }

    /**
     * Expands given target after drag over has been detected for some time ({@link #getInitialDelay()})
     */
    protected abstract void expandTargetNode();

    /**
     * Called onDragOver to schedule expanding when timer has elapsed
     * 
     * @param targetpathx
     *      x position in paint component when drag action is over that item 
     * @param targetpathy
     *      y position in paint component when drag action is over that item 
     */
    public void handleDragOverItem(T targetItem, int targetpathx, int targetpathy) {
        // Repeated drag-over events at the same position and on the same item must not restart the
        // timer. Otherwise the 500 ms delay would never run out while the mouse rests.
        if (targetpathx == currentX && targetpathy == currentY && 
                MiscUtil.isEqual(targetItem, currentItem))
            return;
        
        currentX = targetpathx;
        currentY = targetpathy;
        currentItem = targetItem;
        // Any move to a new position or item restarts the delay from zero.
        stop();
        if (targetItem != null && isItemExpandable()) {
            start();
        }
    }

    /**
     * Check whether item pointed to by dragging can be expanded
     */
    protected abstract boolean isItemExpandable();

    /**
     * Cancel expanding on drop, typically on onDrop
     */
    public void cancel() {
        stop();
        // The position is kept. A later drag-over at the same coordinates with a null item then
        // counts as unchanged.
        currentItem = null;
    }
}
