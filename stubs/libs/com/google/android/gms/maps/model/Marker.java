// Stand-in for Google Play services' Marker (com.google.android.gms.maps.model; no registry serves
// it): what GoogleMap.addMarker returns, with the title, snippet and position of its MarkerOptions.
// The public constructor is for the GoogleMap stand-in (another package); the app does not call it.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }
}
