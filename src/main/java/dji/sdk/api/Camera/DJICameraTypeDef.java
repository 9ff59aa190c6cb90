package dji.sdk.api.Camera;

public class DJICameraTypeDef {

    /** The capture type byte of a file-name push, 1 to 4; any other byte is Camera_Unkown. */
    public enum CameraFileNamePushType {
        Camera_Unkown(0),
        Camera_Single_Capture(1),
        Camera_Multi_Capture(2),
        Camera_Continous_Capture(3),
        Camera_Take_Video(4);

        private int value;

        CameraFileNamePushType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }
}
