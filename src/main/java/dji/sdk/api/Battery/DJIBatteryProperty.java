package dji.sdk.api.Battery;

/** The battery's state; remainPowerPercent runs 0 to 100. */
public class DJIBatteryProperty {
    public int remainPowerPercent;
}
