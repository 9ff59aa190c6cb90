/*
 * Callback reporting a ground station command's outcome as a GroundStationResult.
 */
package dji.sdk.interfaces;

import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationResult;

public interface DJIGroundStationExecutCallBack {
    void onResult(GroundStationResult result);
}
