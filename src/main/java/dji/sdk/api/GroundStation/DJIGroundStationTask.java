package dji.sdk.api.GroundStation;

import java.util.ArrayList;
import java.util.List;

/** The waypoints of one ground station task, in flying order. */
public class DJIGroundStationTask {
    public List<DJIGroundStationWaypoint> mWaypointsList = new ArrayList<DJIGroundStationWaypoint>();

    public void addWaypoint(DJIGroundStationWaypoint waypoint) {
        mWaypointsList.add(waypoint);
    }

    public void RemoveAllWaypoint() {
        mWaypointsList.clear();
    }
}
