/*
 * Callback reporting an operation's completion as a DJIError to onResult.
 */
package dji.sdk.interfaces;

import dji.sdk.api.DJIError;

public interface DJIExecuteResultCallback {
    void onResult(DJIError mErr);
}
