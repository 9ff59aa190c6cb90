/*
 * Plain record of camera state flags, each false until set. The flags are independent booleans, so
 * several can be true at once, and a caller checks the flag it needs rather than reading them as
 * one state.
 */
package dji.sdk.api.Camera;

/** The camera's state word, one flag per bit. */
public class DJICameraSystemState {
    public boolean isTakingRawPhoto;
    public boolean isTakingContinusPhoto;
    public boolean isTakingMultiPhoto;
    public boolean isTakingOnePhoto;
    public boolean isTimeSynced;
    public boolean isRecording;
    public boolean isCameraOverHeated;
    public boolean isCameraSensorError;
    public boolean isInvalidOperation;
    public boolean isSeriousError;
    public boolean isSDCardExist;
    public boolean isUSBMode;
    public boolean isConnectedToPC;
}
