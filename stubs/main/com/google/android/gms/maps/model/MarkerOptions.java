// Stand-in for Google Maps (a renderer, not served): where a new marker goes.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }
}
