package dji.sdk.api.GroundStation;

public class DJIGroundStationTypeDef {

    /** Result of a plain ground station command. */
    public enum GroundStationResult {
        GS_Result_Failed(0),
        GS_Result_Successed(1),
        GS_Result_Timeout(2);

        private int value;

        GroundStationResult(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /** Take-off result; the plugin treats value 2 as success. */
    public enum GroundStationTakeOffResult {
        GS_Takeoff_Unknown(0),
        GS_Takeoff_Timeout(1),
        GS_Takeoff_Successed(2),
        GS_Takeoff_Gps_Not_Ready(3),
        GS_Takeoff_Mode_Error(4);

        private int value;

        GroundStationTakeOffResult(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /** Same layout as the take-off result. */
    public enum GroundStationGoHomeResult {
        GS_GoHome_Unknown(0),
        GS_GoHome_Timeout(1),
        GS_GoHome_Successed(2),
        GS_GoHome_Gps_Not_Ready(3);

        private int value;

        GroundStationGoHomeResult(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /** The aircraft's pause reply code; 0 and others are unknown. */
    public enum GroundStationHoverResult {
        GS_Hover_Unknown(0),
        GS_Hover_Successed(1),
        GS_Hover_Moto_Not_Start(2),
        GS_Hover_Gps_Not_Ready(3);

        private int value;

        GroundStationHoverResult(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /** The aircraft's resume reply code; 0 and others are unknown. */
    public enum GroundStationResumeResult {
        GS_Resume_Unknown(0),
        GS_Resume_Successed(1),
        GS_Resume_Gps_Not_Ready(2);

        private int value;

        GroundStationResumeResult(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /** The aircraft's one-key-fly reply code; others mean not in auto mode. */
    public enum GroundStationOneKeyFlyResult {
        GS_One_Key_Fly_Not_Auto_Mode(0),
        GS_One_Key_Fly_Successed(1),
        GS_One_Key_Fly_Gps_Not_Ready(2),
        GS_One_Key_Fly_Takeoff(3),
        GS_One_Key_Fly_IsFlying(4);

        private int value;

        GroundStationOneKeyFlyResult(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /** The aircraft's flight mode code; codes not listed are unknown. */
    public enum GroundStationControlMode {
        GS_Mode_Manual(0),
        GS_Mode_Gps_Cruise(1),
        GS_Mode_Gps_Atti(2),
        GS_Mode_Atti(3),
        GS_Mode_Waypoint(11),
        GS_Mode_Gohome(12),
        GS_Mode_Pause_1(13),
        GS_Mode_Single(14),
        GS_Mode_Pause_2(16),
        GS_Mode_Landing(17),
        GS_Mode_TakeOff(18),
        GS_Mode_Unknown(255);

        private int value;

        GroundStationControlMode(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /** GPS quality code; the plugin reads the constant names. */
    public enum GroundStationGpsStatus {
        GS_GPS_Unknown(0),
        GS_GPS_Weak(1),
        GS_GPS_Good(2),
        GS_GPS_Excellent(3);

        private int value;

        GroundStationGpsStatus(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }
}
