package com.evtator.client.javaclient.planning;

import static org.junit.Assert.assertEquals;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.planning.Tile;

import org.junit.Test;

/**
 * Planning, page selection mode: a page dragged onto the left half of another goes before it (the
 * drop, PlanningPanel.handleInternalDrop, moves the dragged page tiles before the page dropped on),
 * stored so.
 */
public class PlanningModelTest {

    @Test
    public void pageDraggedOntoAnotherGoesBeforeIt() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            PlanningModel model = StandInPlanning.open(client, 600);
            Tile[] pages = model.getPlanningCanvas().getTiles();
            // pages[3] is the fourth page, named 4; dropped on the first page it goes before it.
            // The update waits until the move is stored.
            StandInPlanning.update(model, () -> model.movePageTileTo(new Tile[] { pages[3] }, pages[0]));
            assertEquals("4 1 2 3", StandInPlanning.storedPages(client, 600));
        } finally {
            client.stop();
        }
    }
}
