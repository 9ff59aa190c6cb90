/*
 * Checks how Plan turns 20 survey points and a home position into a ground-station waypoint list
 * and hands it out in chunks of at most 16.
 */
package com.calvino.dji2;

import static org.junit.Assert.assertEquals;

import dji.sdk.api.GroundStation.DJIGroundStationWaypoint;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PlanTest {
    /** A plan longer than the ground station holds goes up in chunks of 16 from any index. */
    @Test
    public void longPlanIsSentInChunksOfSixteen() throws Exception {
        JSONArray survey = new JSONArray();
        for (int i = 1; i <= 20; i++) {
            survey.put(new JSONObject().put("lat", 10 + i).put("lng", 20 + i).put("alt", 30 + i));
        }
        Plan plan = new Plan("s");
        plan.buildWaypoints(survey, new LatLng(1, 2));

        // The 20 survey points become 22 waypoints with home at each end, as the first chunk
        // starting at (1, 2) and the last ending at longitude 2 show.
        assertEquals(20, plan.getNumNavWaypoints());
        assertEquals(22, plan.getNumWaypoints());
        List<DJIGroundStationWaypoint> first = plan.getWaypointChunk();
        assertEquals(16, first.size());
        assertEquals(1, first.get(0).latitude, 0);
        // Home takes the altitude of the first survey point, 30 + 1 = 31, at both ends.
        assertEquals(31, first.get(0).altitude, 0);
        List<DJIGroundStationWaypoint> rest = plan.getWaypointChunk(16);
        assertEquals(6, rest.size());
        // Index 16 is survey point 16 after the leading home, so its longitude is 20 + 16 = 36.
        assertEquals(36, rest.get(0).lontitude, 0);
        assertEquals(2, rest.get(5).lontitude, 0);
        assertEquals(31, rest.get(5).altitude, 0);
        // Asking from the end yields an empty chunk.
        assertEquals(0, plan.getWaypointChunk(22).size());
    }
}
