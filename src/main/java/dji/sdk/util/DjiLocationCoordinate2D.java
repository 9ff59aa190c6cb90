package dji.sdk.util;

/** A point on the earth in degrees. */
public class DjiLocationCoordinate2D {
    public double latitude;
    public double longitude;

    public DjiLocationCoordinate2D(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** True for a latitude within ±90 and a longitude within ±180. */
    public boolean IsValid() {
        return Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0;
    }
}
