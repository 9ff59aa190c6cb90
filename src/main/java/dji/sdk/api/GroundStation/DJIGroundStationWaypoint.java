package dji.sdk.api.GroundStation;

/** A waypoint in degrees; altitude in metres, heading, reach time and stay time as sent. */
public class DJIGroundStationWaypoint {
    public double latitude;
    public double lontitude;
    public float altitude;
    public float speed;
    public short heading;
    public short maxReachTime;
    public short stayTime;

    public DJIGroundStationWaypoint(double latitude, double lontitude) {
        this.latitude = latitude;
        this.lontitude = lontitude;
    }
}
