package dji.sdk.api.Gimbal;

/**
 * One axis of a gimbal move: enabled or not, its direction, whether the angle is relative to the
 * present one (type) or absolute, and the angle in degrees (0 or more).
 */
public class DJIGimbalRotation {
    public boolean enable;
    public boolean direction;
    public boolean type;
    public int angle;

    public DJIGimbalRotation(boolean enable, boolean direction, boolean type, int angle) {
        this.enable = enable;
        this.direction = direction;
        this.type = type;
        this.angle = angle;
    }
}
