// Stand-in for Google Play services' SupportMapFragment (com.google.android.gms.maps; no registry
// serves a version that has getMap() and runs on support-v4 r7): a support-v4 Fragment that a layout
// can declare with <fragment class="com.google.android.gms.maps.SupportMapFragment"/>. Its view is
// the plain view of its GoogleMap stand-in (the camera target and one row per marker).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getMap().getView();
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }

    /** The fragment's map, created once; null while the fragment has no activity. */
    public final GoogleMap getMap() {
        if (map == null && getActivity() != null) map = new GoogleMap(getActivity());
        return map;
    }
}
