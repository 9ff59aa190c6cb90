/*
 * Callback whose onError receives a DJIMCUErrorType from the main controller.
 */
package dji.sdk.interfaces;

import dji.sdk.api.MainController.DJIMainControllerTypeDef.DJIMCUErrorType;

public interface DJIMcuErrorCallBack {
    void onError(DJIMCUErrorType error);
}
