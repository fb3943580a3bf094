// Stand-in for Google Play services' GoogleMap (com.google.android.gms.maps; no registry serves it):
// keeps its markers, camera target and zoom, info window adapter and info window click listener, and
// shows a plain view instead of map tiles: a line with the camera target, one row (a TextView with
// the title) per marker, and below them the info window of the last tapped row. A tap on a row shows
// the adapter's getInfoWindow view (getInfoContents when that is null, the title and snippet when
// both are null); a tap on that view calls the OnInfoWindowClickListener with the marker.
// getMarkers, getCameraTarget and getCameraZoom are added accessors of the stand-in.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final Context context;
    private final LinearLayout view;
    private final TextView cameraLine;
    private final LinearLayout rows;
    private final FrameLayout infoWindowFrame;
    private final List<Marker> markers = new ArrayList<Marker>();
    private LatLng cameraTarget;
    private float cameraZoom;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(Context context) {
        this.context = context;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        cameraLine = new TextView(context);
        view.addView(cameraLine, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        infoWindowFrame = new FrameLayout(context);
        view.addView(infoWindowFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The view SupportMapFragment shows. */
    View getView() {
        return view;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public final void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        cameraLine.setText(cameraTarget.latitude + ", " + cameraTarget.longitude + " (zoom " + cameraZoom + ")");
    }

    public final Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        markers.add(marker);
        TextView row = new TextView(context);
        row.setText(marker.getTitle());
        row.setTag(marker);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInfoWindow(marker);
            }
        });
        rows.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    /** Drops every marker, its row and any info window shown. */
    public final void clear() {
        markers.clear();
        rows.removeAllViews();
        infoWindowFrame.removeAllViews();
    }

    /** Stand-in accessor: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** Stand-in accessor: the camera target of the last moveCamera, null before any. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** Stand-in accessor: the zoom of the last moveCamera, 0 before any. */
    public float getCameraZoom() {
        return cameraZoom;
    }

    private void showInfoWindow(final Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            TextView text = new TextView(context);
            text.setText(marker.getSnippet() == null ? marker.getTitle()
                    : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        infoWindowFrame.removeAllViews();
        if (window.getParent() instanceof ViewGroup) ((ViewGroup) window.getParent()).removeView(window);
        window.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        infoWindowFrame.addView(window, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
