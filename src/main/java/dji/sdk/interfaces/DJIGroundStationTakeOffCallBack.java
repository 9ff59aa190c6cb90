/*
 * Callback reporting the GroundStationTakeOffResult of a ground station take-off request.
 */
package dji.sdk.interfaces;

import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationTakeOffResult;

public interface DJIGroundStationTakeOffCallBack {
    void onResult(GroundStationTakeOffResult result);
}
