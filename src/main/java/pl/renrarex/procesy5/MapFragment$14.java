package pl.renrarex.procesy5;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads zoom, lon and lat from the JSON. On bad input the values read so far are kept, the rest
 * stay 0, and the callback still runs.
 */
final class MapFragment$14 implements MapFragment.ViewportCallback {
    final MapFragment fragment;
    final MapFragment.ExtentCallback extentCallback;

    MapFragment$14(MapFragment mapFragment, MapFragment.ExtentCallback extentCallback) {
        this.fragment = mapFragment;
        this.extentCallback = extentCallback;
    }

    @Override
    public final void onViewport(String params) {
        float zoom = 0.0f;
        double lon = 0.0;
        double lat = 0.0;
        try {
            JSONObject data = new JSONObject(params);
            zoom = (float) data.getDouble("zoom");
            lon = data.getDouble("lon");
            lat = data.getDouble("lat");
        } catch (JSONException e) {
        }
        this.extentCallback.onExtent(zoom, lon, lat);
    }
}
