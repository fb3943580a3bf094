// Stand-in for Google Play services' CameraUpdateFactory (com.google.android.gms.maps; no registry
// serves it): only newLatLngZoom, which the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
