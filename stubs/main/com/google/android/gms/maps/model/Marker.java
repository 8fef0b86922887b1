// Stand-in for Google Maps (a renderer, not served): a pin on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }
}
