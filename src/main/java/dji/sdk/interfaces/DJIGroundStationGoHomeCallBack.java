/*
 * Callback reporting the GroundStationGoHomeResult of a ground station go-home request.
 */
package dji.sdk.interfaces;

import dji.sdk.api.GroundStation.DJIGroundStationTypeDef.GroundStationGoHomeResult;

public interface DJIGroundStationGoHomeCallBack {
    void onResult(GroundStationGoHomeResult result);
}
