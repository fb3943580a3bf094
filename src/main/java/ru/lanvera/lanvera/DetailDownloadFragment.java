/*
 * Shows a retry message for a detail page that failed to load and passes the retry tap on to the
 * host activity. The fragment's own id resource name decides the kind: promo_det2 means promotions
 * and any other name means news. That choice sets both the message text and the type sent back.
 * The host is captured in onAttach, so it must implement Listener for taps to reach it.
 */
package ru.lanvera.lanvera;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Обработчик события повторной попытки загрузки данных
 */
public class DetailDownloadFragment extends Fragment {

    private Activity activity;

    /**
     * Интерфейс и дальше обработка кликов по кнопке
     */
    Listener listener;
    public interface Listener{
        // тип страницы (promo/news) и номер страницы
        void TryAgainDetail(String type, int page); // реализуется в активити
    }

    private View view;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.detail_download, container, false);
        // Needs a fragment id that is a resource, such as one set in layout XML; its entry name is
        // the key compared below.
        String nameFrag = getResources().getResourceEntryName(getId());
        TextView dwlNext = (TextView) view.findViewById(R.id.detail_download_text);
        if (nameFrag.equals("promo_det2")) dwlNext.setText(getString(R.string.detail_download_promo));
        else dwlNext.setText(getString(R.string.detail_download_news));

        TextView tryAgain = (TextView) view.findViewById(R.id.detail_tryagain);
        final String finalNameFrag = nameFrag;
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Sends promo or news together with page 2 on every tap; nothing is sent while no
                // listener is attached.
                if (listener != null) listener.TryAgainDetail(finalNameFrag.equals("promo_det2") ? "promo" : "news", 2);
            }
        });

        return view;
    }



    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // активити может не реализовывать интерфейс
        try {
            listener = (Listener) a; // ссылка на активити
        } catch (ClassCastException e) {
        }
    }



}
