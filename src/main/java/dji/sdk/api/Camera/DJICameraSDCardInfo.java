package dji.sdk.api.Camera;

/** The SD card's state flags and sizes as the camera reports them. */
public class DJICameraSDCardInfo {
    public boolean hasError;
    public boolean readOnly;
    public boolean invalidFormat;
    public boolean isFormated;
    public boolean isFormating;
    public boolean isFull;
    public boolean isValid;
    public boolean isInserted;
    public int totalSize;
    public int remainSize;
}
