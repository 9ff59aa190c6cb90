/*
 * Plain data holder with public mutable fields and no methods; it is the value
 * DJIMcuUpdateStateCallBack.onResult receives. Fields default to zero or false until set, so a
 * zero reading cannot be told apart from one never written.
 */
package dji.sdk.api.MainController;

/** The flight controller's state; positions in degrees, as the craft info reports them. */
public class DJIMainControllerSystemState {
    public double satelliteCount;
    public double homeLocationLatitude;
    public double homeLocationLongitude;
    public double phantomLocationLatitude;
    public double phantomLocationLongitude;
    public double velocityX;
    public double velocityY;
    public double velocityZ;
    public double speed;
    public double altitude;
    public double pitch;
    public double roll;
    public double yaw;
    public double remainPower;
    public double remainFlyTime;
    public double powerLevel;
    public boolean isFlying;
    public int noFlyStatus;
    public double noFlyZoneCenterLatitude;
    public double noFlyZoneCenterLongitude;
    public double noFlyZoneRadius;
}
