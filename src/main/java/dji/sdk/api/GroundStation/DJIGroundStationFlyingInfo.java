/*
 * Plain record of one flying-info snapshot. Attitude and velocity are ints, while altitude and
 * coordinates are doubles. Mode and GPS quality are enums whose codes are defined in
 * DJIGroundStationTypeDef.
 */
package dji.sdk.api.GroundStation;

import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationControlMode;
import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationGpsStatus;

/** The aircraft's state while a ground station task runs. */
public class DJIGroundStationFlyingInfo {
    public int targetWaypointIndex;
    public int pitch;
    public int roll;
    public int yaw;
    public int vx;
    public int vy;
    public int vz;
    public double altitude;
    public double homeLocationLatitude;
    public double homeLocationLongitude;
    public double phantomLocationLatitude;
    public double phantomLocationLongitude;
    /**
     * GroundStationControlMode codes skip 4 to 10 and 15.
     */
    public GroundStationControlMode controlMode;
    public GroundStationGpsStatus gpsStatus;
}
