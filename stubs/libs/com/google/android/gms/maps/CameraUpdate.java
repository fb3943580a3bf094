// Stand-in for Google Play services' CameraUpdate (com.google.android.gms.maps; no registry serves
// it): the camera target and zoom that GoogleMap.moveCamera takes; made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
