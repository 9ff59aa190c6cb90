/*
 * Callback delivering a RangeExtenderActionResult once a range extender action finishes.
 */
package dji.sdk.interfaces;

import dji.sdk.api.RangeExtender.DJIRangeExtenderMsgTypeDef.RangeExtenderActionResult;

public interface DJIRangeExtenderActionCallback {
    void onResult(RangeExtenderActionResult result);
}
