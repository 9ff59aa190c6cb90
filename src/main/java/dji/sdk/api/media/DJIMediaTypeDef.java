package dji.sdk.api.media;

public class DJIMediaTypeDef {

    /** The kind of a file on the camera, from its extension. */
    public enum MediaType {
        MediaTypeJPG(0),
        MediaTypeMP4(1),
        MediaTypeMOV(2),
        MediaTypeM4V(3),
        MediaTypeUnknown(4);

        private int value;

        MediaType(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }
}
