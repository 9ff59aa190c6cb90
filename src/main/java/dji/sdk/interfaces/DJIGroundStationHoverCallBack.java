/*
 * Callback reporting the GroundStationHoverResult of a ground station hover request.
 */
package dji.sdk.interfaces;

import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationHoverResult;

public interface DJIGroundStationHoverCallBack {
    void onResult(GroundStationHoverResult result);
}
