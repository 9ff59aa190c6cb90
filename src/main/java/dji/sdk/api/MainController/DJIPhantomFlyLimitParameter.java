package dji.sdk.api.MainController;

/** Height and distance limits of the flight, applied when isLimited is set. */
public class DJIPhantomFlyLimitParameter {
    public boolean isLimited;
    public short heightLimit;
    public short distanceLimit;
}
