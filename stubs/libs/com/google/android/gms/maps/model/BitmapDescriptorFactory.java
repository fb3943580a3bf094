// Stand-in for Google Play services' BitmapDescriptorFactory (com.google.android.gms.maps.model; no
// registry serves it): only fromResource, which the app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
