/*
 * Callback delivering a fetched media list together with a DJIError in one call.
 */
package dji.sdk.interfaces;

import dji.sdk.api.DJIError;
import dji.sdk.api.media.DJIMedia;

import java.util.List;

public interface DJIMediaFetchCallBack {
    void onResult(List<DJIMedia> mList, DJIError mErr);
}
