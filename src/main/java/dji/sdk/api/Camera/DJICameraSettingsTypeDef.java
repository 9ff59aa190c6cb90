/*
 * Defines the camera setting enums and one small parameter class. Every enum has the same shape:
 * each constant carries an int code given in its constructor and returned by value(). Nothing here
 * checks ranges or converts units; the enums only fix which codes exist and in what order.
 */
package dji.sdk.api.Camera;

/**
 * Camera setting values. Where a getter turns a reply into a constant through values()[n], the
 * constants run 0, 1, 2... in declaration order, so each value() equals its ordinal and the
 * last constant is the setter's upper bound in VisionCmd.
 */
public class DJICameraSettingsTypeDef {

    /** Set with setCameraMode; 1 is the mode that lists files over HTTP. */
    public enum CameraMode {
        Camera_Camera_Mode(0),
        Camera_USB_Mode(1);

        /**
         * Private and read only through value(); it holds the code written in the constant's
         * declaration.
         */
        private int value;

        CameraMode(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    public enum CameraPhotoSizeType {
        Camera_Photo_Size_Default(0),
        /**
         * Default is code 0 and the four sizes follow as 1 to 4, so values()[4] is the 4608x3456
         * size.
         */
        Camera_Photo_Size_4384x3288(1),
        Camera_Photo_Size_4384x2922(2),
        Camera_Photo_Size_4384x2466(3),
        Camera_Photo_Size_4608x3456(4);

        private int value;

        CameraPhotoSizeType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    public enum CameraISOType {
        Camera_ISO_Auto(0),
        /**
         * Only three fixed sensitivities sit beside Auto: a reply of 2 read through values()[2]
         * gives Camera_ISO_800.
         */
        Camera_ISO_100(1),
        Camera_ISO_800(2),
        Camera_ISO_3200(3);

        private int value;

        CameraISOType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    public enum CameraWhiteBalanceType {
        Camera_White_Balance_Auto(0),
        Camera_White_Balance_Sunny(1),
        Camera_White_Balance_Cloudy(2),
        Camera_White_Balance_Indoor(3);

        private int value;

        CameraWhiteBalanceType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    public enum CameraPhotoFormatType {
        /**
         * RAW leads at 0 and plain JPEG is last at 2, so the highest code is JPEG alone, not the
         * RAW plus JPEG pair at 1.
         */
        Camera_Photo_RAW(0),
        Camera_Photo_RAW_JPEG(1),
        Camera_Photo_JPEG(2);

        private int value;

        CameraPhotoFormatType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    public enum CameraExposureMeteringType {
        Camera_Exposure_Metering_Center(0),
        Camera_Exposure_Metering_Average(1),
        Camera_Exposure_Metering_Point(2);

        private int value;

        CameraExposureMeteringType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /** Default, then -2.0 to +2.0 EV in thirds. */
    public enum CameraExposureCompensationType {
        Camera_Exposure_Compensation_Default(0),
        /**
         * Names give EV with an underscore for the point: N_1_7 is -1.7 at code 2 and P_0_3 is
         * +0.3 at code 8.
         */
        Camera_Exposure_Compensation_N_2_0(1),
        Camera_Exposure_Compensation_N_1_7(2),
        Camera_Exposure_Compensation_N_1_3(3),
        Camera_Exposure_Compensation_N_1_0(4),
        Camera_Exposure_Compensation_N_0_7(5),
        Camera_Exposure_Compensation_N_0_3(6),
        /**
         * Zero compensation has its own code 7, apart from Default at 0.
         */
        Camera_Exposure_Compensation_N_0_0(7),
        Camera_Exposure_Compensation_P_0_3(8),
        Camera_Exposure_Compensation_P_0_7(9),
        Camera_Exposure_Compensation_P_1_0(10),
        Camera_Exposure_Compensation_P_1_3(11),
        Camera_Exposure_Compensation_P_1_7(12),
        Camera_Exposure_Compensation_P_2_0(13);

        private int value;

        CameraExposureCompensationType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    public enum CameraAntiFlickerType {
        /**
         * Auto is at 0, then 60Hz at 1 comes before 50Hz at 2.
         */
        Camera_Anti_Flicker_Auto(0),
        Camera_Anti_Flicker_60Hz(1),
        Camera_Anti_Flicker_50Hz(2);

        private int value;

        CameraAntiFlickerType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    public enum CameraSharpnessType {
        /**
         * Sharpness and contrast share one layout, Standard 0, Hard 1, Soft 2, so the same code
         * means the same step in each.
         */
        Camera_Sharpness_Standard(0),
        Camera_Sharpness_Hard(1),
        Camera_Sharpness_Soft(2);

        private int value;

        CameraSharpnessType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    public enum CameraContrastType {
        Camera_Contrast_Standard(0),
        Camera_Contrast_Hard(1),
        Camera_Contrast_Soft(2);

        private int value;

        CameraContrastType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /** The value is the number of shots. */
    public enum CameraMultiShotCount {
        /**
         * Codes are 3 and 5, not 0 and 1, so value() differs from ordinal(): Camera_Multi_Shot_5
         * has ordinal 1 but value 5, and values()[5] would throw ArrayIndexOutOfBoundsException.
         */
        Camera_Multi_Shot_3(3),
        Camera_Multi_Shot_5(5);

        private int value;

        CameraMultiShotCount(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    public enum CameraRecordingResolutionType {
        /**
         * Names give width x height and frame rate, with p for progressive and i for interlaced;
         * 1920x1080 60i at code 8 is the highest code.
         */
        Camera_Recording_Resolution_Default(0),
        Camera_Recording_Resolution_640x480_30p(1),
        Camera_Recording_Resolution_1280x720_30p(2),
        Camera_Recording_Resolution_1280x720_60p(3),
        Camera_Recording_Resolution_1280x960_30p(4),
        Camera_Recording_Resolution_1280x960_60p(5),
        Camera_Recording_Resolution_1920x1080_30i(6),
        Camera_Recording_Resolution_1920x1080_30p(7),
        Camera_Recording_Resolution_1920x1080_60i(8);

        private int value;

        CameraRecordingResolutionType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    public enum CameraRecordingFovType {
        /**
         * The three fields of view carry only numbers in their names, 0 to 2, equal to their
         * codes.
         */
        Camera_Recording_FOV0(0),
        Camera_Recording_FOV1(1),
        Camera_Recording_FOV2(2);

        private int value;

        CameraRecordingFovType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    public enum CameraActionWhenBreak {
        /**
         * Codes 0 to 2 follow declaration order, so ordinal() and value() agree here.
         */
        Camera_Keep_Current_State(0),
        Camera_Enter_Continuous_Shooting(1),
        Camera_Enter_Recording(2);

        private int value;

        CameraActionWhenBreak(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /** Value 0 to 3 is sent to the decoder as flag 1, 2, 4 or 8. */
    public enum CameraPreviewResolustionType {
        /**
         * Code 2, 640x480 at 30fps, becomes flag 4, since each flag is 1 shifted left by the code.
         */
        Resolution_Type_640x480_15fps(0),
        Resolution_Type_320x240_15fps(1),
        Resolution_Type_640x480_30fps(2),
        Resolution_Type_320x240_30fps(3);

        private int value;

        CameraPreviewResolustionType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    public enum CameraVisionType {
        Camera_Type_Vision(0),
        Camera_Type_Plus(1);

        private int value;

        CameraVisionType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Two plain ints with no range check; a new object holds 0 and 0 until its fields are set.
     */
    public static class DJICameraContinuousPhotoParam {
        public int count;
        public int interval;
    }
}
