/*
 * Listener whose single method receives a permission result as an int.
 */
package dji.sdk.interfaces;

public interface DJIGerneralListener {
    void onGetPermissionResult(int result);
}
