/*
 * Holds a mutable latitude-longitude pair; Plan reads one as home, and toJSON writes it as an
 * object with lat and lng keys.
 */
package com.calvino.dji2;

import org.json.JSONException;
import org.json.JSONObject;

/** A position in degrees. */
public class LatLng {
    public double lat;
    public double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("lat", lat);
        json.put("lng", lng);
        return json;
    }
}
