package dji.sdk.api.MainController;

/** Centre of a no-fly zone in degrees. */
public class DJIPhantomNoFlyZone {
    public double zoneCenterLatitude;
    public double zoneCenterLongitude;
}
