/*
 * A detail page whose only behaviour is a try-again button that reports to the hosting activity.
 * onAttach keeps the activity as the Listener when it implements the interface and ignores it
 * otherwise. onCreateView works out the page type once, and the button's handler calls back with
 * that type and page 1.
 */
package ru.lanvera.lanvera;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Первая детальная страница новости или акции
 */
public class DetailFragment extends Fragment {

    Listener listener;
    public interface Listener{
        // тип страницы (promo/news) и номер страницы
        void TryAgainDetail(String type, int page); // реализуется в активити
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detail, container, false);
        // The type comes from the fragment's own resource entry name: promo_det1 means promo, and
        // any other id means news.
        final String type = getResources().getResourceEntryName(getId()).equals("promo_det1") ? "promo" : "news";

        view.findViewById(R.id.detail_tryagain).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A host that is not a Listener never sets the field, so a press does nothing.
                if (listener != null) listener.TryAgainDetail(type, 1);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        try {
            listener = (Listener) a;
        } catch (ClassCastException e) {
        }
    }
}
