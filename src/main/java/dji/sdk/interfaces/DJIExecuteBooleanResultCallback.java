/*
 * Callback reporting the boolean outcome of an executed operation.
 */
package dji.sdk.interfaces;

public interface DJIExecuteBooleanResultCallback {
    void onResult(boolean result);
}
