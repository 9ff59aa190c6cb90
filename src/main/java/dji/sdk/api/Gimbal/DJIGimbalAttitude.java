package dji.sdk.api.Gimbal;

/** The gimbal's angles as the aircraft last reported them. */
public class DJIGimbalAttitude {
    public double pitch;
    public double roll;
    public double yaw;
}
