// Stand-in for Google Maps (a renderer, not served): keeps the camera, the markers and the tap
// listener, and turns a tap on the map's view into the LatLng under it (Web Mercator, 256 dp tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    private CameraUpdate camera = new CameraUpdate(new LatLng(0, 0), 2);
    private OnMapClickListener clickListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    void tap(float dxDp, float dyDp) {
        if (clickListener == null) return;
        double degreesPerDp = 360 / (256 * Math.pow(2, camera.zoom));
        double lat = camera.target.latitude - dyDp * degreesPerDp * Math.cos(Math.toRadians(camera.target.latitude));
        clickListener.onMapClick(new LatLng(lat, camera.target.longitude + dxDp * degreesPerDp));
    }
}
