package com.calvino.dji2;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

/** A way of reaching the drone's network. */
public interface Connection {
    void verifyDroneConnection(Context context);

    boolean connect(JSONArray ssids, Context context) throws JSONException;
}
