/*
 * Lists aircraft types by int code; DJIDrone_Vision at 0 is the only constant.
 */
package dji.sdk.api;

public class DJIDroneTypeDef {

    public enum DJIDroneType {
        DJIDrone_Vision(0);

        private int value;

        DJIDroneType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }
}
