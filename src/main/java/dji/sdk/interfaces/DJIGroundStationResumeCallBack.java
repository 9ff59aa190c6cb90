/*
 * Callback reporting the GroundStationResumeResult of a ground station resume request.
 */
package dji.sdk.interfaces;

import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationResumeResult;

public interface DJIGroundStationResumeCallBack {
    void onResult(GroundStationResumeResult result);
}
