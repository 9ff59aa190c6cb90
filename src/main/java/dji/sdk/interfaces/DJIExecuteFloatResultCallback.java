/*
 * Callback reporting a float value produced by an executed operation.
 */
package dji.sdk.interfaces;

public interface DJIExecuteFloatResultCallback {
    void onResult(float result);
}
