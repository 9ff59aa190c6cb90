/*
 * Keeps the current warnings and errors as two JSON maps keyed by category, each entry a message
 * object with a name and args. The check methods turn drone state, ground-station results and
 * camera error codes into entries, replacing or clearing the entry for their category. getWarnings
 * and getErrors return the stored messages as arrays. Because keys are categories, each map holds
 * at most one message per category, and a newer item replaces the older one.
 */
package com.calvino.dji2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DDWarnings {

    /**
     * A battery warning needs less than 20 percent, and a range-extender warning needs a level
     * below 2, which is 20 percent after scaling. Both also need a drop of more than 5 points
     * below the last warned value.
     */
    private static final int MIN_BATT_PERCENT = 20;
    private static final int MIN_RANGE_EXTENDER_LEVEL = 2;
    private static final int MIN_BATT_CHANGE_PERC = 5;

    /**
     * Values that last raised a warning. Starting at 100 lets the first low reading warn.
     */
    private int lastDroneBattPercent = 100;
    private int lastRangeExtenderLevel = 100;

    private DJILogger LOGGER = DJILogger.getLogger();
    private JSONObject warnings = new JSONObject();
    private JSONObject errors = new JSONObject();


    public void initialize() {
    }

    public void resetState() {
        warnings = new JSONObject();
        errors = new JSONObject();
        lastDroneBattPercent = 100;
        lastRangeExtenderLevel = 100;
    }

    public void close() {

    }

    /**
     * names() is null when the map is empty, so an empty array is returned. Otherwise the message
     * objects are returned in the key order of names().
     */
    public JSONArray getWarnings() {
        JSONArray warningNames = warnings.names();
        JSONArray retMessage;
        if (warningNames == null) {
            retMessage = new JSONArray();
        } else {
            try {
                retMessage = warnings.toJSONArray(warningNames);
            } catch (JSONException e) {
                LOGGER.error("Failed to build warning array.");
                retMessage = new JSONArray();
            }
        }

        return retMessage;
    }

    /**
     * Mirrors getWarnings for the error map.
     */
    public JSONArray getErrors() {
        JSONArray errorNames = errors.names();
        JSONArray retMessage;
        if (errorNames == null) {
            retMessage = new JSONArray();
        } else {
            try {
                retMessage = errors.toJSONArray(errorNames);
            } catch (JSONException e) {
                LOGGER.error("Failed to build error array.");
                retMessage = new JSONArray();
            }
        }

        return retMessage;
    }

    /**
     * Removes the category from both maps, so one call can drop a warning and an error together.
     */
    public void clearItems(String type) {
        errors.remove(type);
        warnings.remove(type);
    }

    public void addWarning(String type, String name) {
        addItem(type, name, new JSONObject(), true);
    }

    public void addError(String type, String name) {
        addItem(type, name, new JSONObject(), false);
    }

    public void addWarning(String type, String name, JSONObject args) {
        addItem(type, name, args, true);
    }

    public void addError(String type, String name, JSONObject args) {
        addItem(type, name, args, false);
    }

    /**
     * put replaces any existing entry for the type, so only the latest message per category is
     * kept in each map.
     */
    private void addItem(String type, String name, JSONObject args, boolean isWarning) {
        try {
            JSONObject message = new JSONObject();
            message.put("name", name);
            message.put("args", args);

            if (isWarning) {
                warnings.put(type, message);
            } else {
                errors.put(type, message);
            }
        } catch (JSONException e) {
            LOGGER.warn("Exception adding error item.");
            e.printStackTrace();
        }
    }


    /**
     * Missing keys are skipped. A range-extender value that is not an int throws, and the battery
     * check is then skipped as well.
     */
    public void updateWarningsFromState(JSONObject state) {
        try {
            if (state.has("rangeExtenderPowerLevel")) {
                checkRangeExtenderWarning(state.getInt("rangeExtenderPowerLevel"));
            }

            if (state.has("power")) {
                checkBatteryWarning(state.getInt("power"));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The level is scaled by 10. For example, level 1 gives 10: 10 < 20 and 10 < 100 - 5, so it
     * warns and stores 10. A later level 1 fails 10 < 5, so the entry is cleared.
     */
    public void checkRangeExtenderWarning(int rangeExtenderLevel) {
        int rangeExtenderPercent = rangeExtenderLevel * 10;
        if (rangeExtenderPercent < MIN_RANGE_EXTENDER_LEVEL * 10 &&
                rangeExtenderPercent < lastRangeExtenderLevel - MIN_BATT_CHANGE_PERC) {
            lastRangeExtenderLevel = rangeExtenderPercent;
            JSONObject args = new JSONObject();
            try {
                args.put("battery", rangeExtenderPercent);
            } catch (JSONException e) {
                //nothing to do really
            }
            addWarning("Range Extender", "LOW_RANGE_EXTENDER", args);
        } else {
            clearItems("Range Extender");
        }
    }

    /**
     * For example, 15 after the starting 100 warns and stores 15. A reading of 12 then clears the
     * warning because 12 is not below 10, and 9 warns again.
     */
    public void checkBatteryWarning(int battPercent) {
        if (battPercent < MIN_BATT_PERCENT &&
                battPercent < lastDroneBattPercent - MIN_BATT_CHANGE_PERC) {
            lastDroneBattPercent = battPercent;
            JSONObject args = new JSONObject();
            try {
                args.put("battery", battPercent);
            } catch (JSONException e) {
                //nothing to do really
            }
            addWarning("Battery", "LOW_BATTERY", args);
        } else {
            clearItems("Battery");
        }
    }

    /**
     * A failed result is stored as an error, not a warning, and a success clears the category.
     */
    public void checkGroundStationWarning(boolean gsResult) {
        if (!gsResult) {
            addError("Groundstation", "WAYPOINT_ERROR");
        } else {
            clearItems("Groundstation");
        }

    }

    public void checkCameraWarning(int errorCode) {
        checkCameraWarning(errorCode, false);
    }

    /**
     * Only -5, -2, 232, 233 and 234 store an item: the two disconnect codes as a warning and the
     * SD card codes as errors. 0 and -12 clear the Camera category only when canClear is true, and
     * every other code is only logged.
     */
    public void checkCameraWarning(int errorCode, boolean canClear) {
        String errorMessage = "";
        boolean isError = true;
        switch (errorCode) {
            case -12:
                LOGGER.warn("Camera Error: No media on SD card.");
                if (canClear) clearItems("Camera");
                break;
            case -5:
            case -2:
                LOGGER.warn("Camera Error: Camera connection not present.");
                errorMessage = "CAMERA_DISCONNECT";
                isError = false;
                break;
            case 0:
                LOGGER.info("Camera command succeeded.");
                if (canClear) clearItems("Camera");
                break;
            case 225:
                LOGGER.warn("Camera Error: Timed out sending command to camera.");
                break;
            case 228:
                LOGGER.warn("Camera Error: Camera not in capture mode.");
                break;
            case 232:
                LOGGER.warn("Camera Error: No SD card in camera.");
                errorMessage = "NO_SD_CARD";
                break;
            case 233:
                LOGGER.warn("Camera Error: SD card full.");
                errorMessage = "SD_CARD_FULL";
                break;
            case 234:
                LOGGER.warn("Camera Error: SD card error.");
                errorMessage = "SD_CARD_ERROR";
                break;
            default:
                LOGGER.warn("Camera Error: Unknown Error when calling camera: " + errorCode);
                break;
        }
        if (errorMessage != "") {
            if (isError) {
                addError("Camera", errorMessage);
            } else {
                addWarning("Camera", errorMessage);
            }
        }
    }
}
