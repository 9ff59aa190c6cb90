/*
 * Callback reporting the GroundStationOneKeyFlyResult of a one-key-fly request.
 */
package dji.sdk.interfaces;

import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationOneKeyFlyResult;

public interface DJIGroundStationOneKeyFlyCallBack {
    void onResult(GroundStationOneKeyFlyResult result);
}
