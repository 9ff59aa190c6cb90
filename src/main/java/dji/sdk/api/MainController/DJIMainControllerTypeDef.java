/*
 * Defines two enums that tie a fixed integer code to each main controller error kind and to each
 * Phantom model, and callers read that code through value().
 */
package dji.sdk.api.MainController;

public class DJIMainControllerTypeDef {

    public enum DJIMCUErrorType {
        /**
         * Codes run from 0 to 15 in declaration order, so for this enum value() gives the same
         * number as ordinal().
         */
        MCU_NO_ERROR                            (0),
        MCU_CONFIG_ERROR                        (1),
        MCU_SERIALNUM_ERROR                     (2),
        MCU_IMU_ERROR                           (3),
        MCU_X1_ERROR                            (4),
        MCU_X2_ERROR                            (5),
        MCU_PMU_ERROR                           (6),
        MCU_TRANSMITTER_ERROR                   (7),
        MCU_SENSOR_ERROR                        (8),
        MCU_COMPASS_ERROR                       (9),
        MCU_IMU_CALIBRATION_ERROR               (10),
        MCU_COMPASS_CALIBRATION_ERROR           (11),
        MCU_TRANSMITTER_CALIBRATION_ERROR       (12),
        MCU_INVALID_BATTERY_ERROR               (13),
        MCU_INVALID_BATTERY_COMMUNICATION_ERROR (14),
        MCU_UNKOWN_ERROR                        (15);

        /**
         * Only the constructor assigns this field, so each constant keeps the code it was declared
         * with.
         */
        private int value;

        DJIMCUErrorType(int value) {
            this.value  = value ;
        }

        public int value(){
            return this.value;
        }
    }

    public enum DJIPhantomType {
        DJIPhantom2Vision(0),
        DJIPhantom2VisionPlus(1),
        /**
         * Unknown takes code 2, the next number after the two named models.
         */
        Unknown(2);

        private int value;

        DJIPhantomType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }

    }
}
