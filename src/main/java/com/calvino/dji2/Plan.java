package com.calvino.dji2;

import dji.sdk.api.GroundStation.DJIGroundStationWaypoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The survey plan of one session. Waypoint 0 is above home at the first waypoint's altitude,
 * 1..N are the given waypoints and N+1 is above home again, so the drone climbs before it leaves
 * and comes back before it lands.
 */
public class Plan {
    /** The ground station holds at most this many waypoints at a time. */
    private static final int CHUNK_SIZE = 16;

    private final String session;
    private final List<DJIGroundStationWaypoint> waypoints = new ArrayList<DJIGroundStationWaypoint>();
    private int numNavWaypoints = 0;
    private DJILogger LOGGER = DJILogger.getLogger();

    public Plan(String session) {
        this.session = session;
    }

    /** message holds {"lat":…,"lng":…,"alt":…} objects in flying order. */
    public void buildWaypoints(JSONArray message, LatLng home) {
        waypoints.clear();
        numNavWaypoints = 0;
        try {
            List<DJIGroundStationWaypoint> survey = new ArrayList<DJIGroundStationWaypoint>();
            for (int i = 0; i < message.length(); i++) {
                JSONObject point = message.getJSONObject(i);
                survey.add(waypoint(point.getDouble("lat"), point.getDouble("lng"), point.getDouble("alt")));
            }
            if (survey.isEmpty()) {
                return;
            }
            double altitude = survey.get(0).altitude;
            waypoints.add(waypoint(home.lat, home.lng, altitude));
            waypoints.addAll(survey);
            waypoints.add(waypoint(home.lat, home.lng, altitude));
            numNavWaypoints = survey.size();
        } catch (JSONException e) {
            LOGGER.error("Invalid waypoint in plan for session " + session + ": " + e.getMessage());
        }
    }

    private static DJIGroundStationWaypoint waypoint(double lat, double lng, double altitude) {
        DJIGroundStationWaypoint waypoint = new DJIGroundStationWaypoint(lat, lng);
        waypoint.altitude = (float) altitude;
        return waypoint;
    }

    public List<DJIGroundStationWaypoint> getWaypoints() {
        return waypoints;
    }

    public List<DJIGroundStationWaypoint> getWaypointChunk() {
        return getWaypointChunk(0);
    }

    /** At most CHUNK_SIZE waypoints from start on; empty past the end. */
    public List<DJIGroundStationWaypoint> getWaypointChunk(int start) {
        int from = Math.max(0, Math.min(start, waypoints.size()));
        return new ArrayList<DJIGroundStationWaypoint>(waypoints.subList(from, Math.min(from + CHUNK_SIZE, waypoints.size())));
    }

    public int getNumWaypoints() {
        return waypoints.size();
    }

    public int getNumNavWaypoints() {
        return numNavWaypoints;
    }
}
