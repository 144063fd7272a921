package com.evtator.client.javaclient.schedule;

import static org.junit.Assert.assertEquals;

import com.evtator.client.javaclient.StandInClient;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.schedule.Schedule;
import com.evtator.support.xml.AXml;

import org.junit.Test;

/**
 * The schedule window's Check In, twice in a row: the check-in prepares the schedule as
 * ScheduleAssetApplication does (Schedule.calcAndCheckAssetRef numbers the steps' sorting from 0),
 * and the stand-in stores each step as the one it was.
 */
public class ScheduleWindowTest {

    @Test
    public void checkInTwiceKeepsTheSteps() throws Exception {
        StandInClient client = StandInClient.login();
        try {
            for (int i = 0; i < 2; i++) {
                client.run(action -> {
                    // The check-out is committed from its own copy. The check-in below takes a
                    // fresh copy, as the window reloads the asset after checking it out.
                    StandInClient.commit(StandInClient.copy(action, 610), "checkout");
                    AssetRef schedule = StandInClient.copy(action, 610);
                    Schedule.calcAndCheckAssetRef(schedule, client.session(), false);
                    StandInClient.commit(schedule, "checkin");
                });
            }
            AXml stored = client.storedAsset(610);
            // Version 3 after two rounds: each round's check-in adds one version.
            assertEquals("3", stored.get("@version"));
            // Still three steps: a second check-in that added steps instead of matching them would
            // give more.
            assertEquals(3, stored.findAll("schedule_step").size());
            // Step 1 keeps the sorting 0 that calcAndCheckAssetRef gave it.
            assertEquals("0", stored.find("schedule_step@step", "1").get("@sorting"));
        } finally {
            client.stop();
        }
    }
}
