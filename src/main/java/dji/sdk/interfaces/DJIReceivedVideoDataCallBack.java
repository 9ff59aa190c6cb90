/*
 * Callback receiving a video data buffer and a size with each call.
 */
package dji.sdk.interfaces;

public interface DJIReceivedVideoDataCallBack {
    void onResult(byte[] videoBuffer, int size);
}
