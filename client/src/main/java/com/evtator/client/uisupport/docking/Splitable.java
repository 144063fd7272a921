package com.evtator.client.uisupport.docking;

import java.awt.Component;

/**
 * if a docking tab contains splitable components it can register Splitable instances
 * to handle preference save/restore of divider positions. Components like the main
 * designer tab which when opened the first time contain multiple nested splitables.
 */
public interface Splitable {

    /** returns the number of containers inside the tab controllable by the splitable */
    int getSplitAreaCount();

    int getDividerCount();

    /**
     * Index runs from 0 to getSplitAreaCount() - 1.
     */
    Component getComponentAt(int index);

    /**
     * Checks if the splitting dividers are valid or must be restored again.
     * @return false, to force restoring the divider positions again
     */
    boolean checkDividerPositions();

    /**
     * Divider positions are stored in the component preferences and read again by
     * restoreDividerPositions.
     */
    void saveDividerPositions();

    /**
     * May be called several times in a row by DividerRestorer until checkDividerPositions returns
     * true, so it must be repeatable.
     */
    void restoreDividerPositions();

}
