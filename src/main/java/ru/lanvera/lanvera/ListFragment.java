/*
 * Inflates the shared pull-to-refresh list layout and wires its refresh gesture to the host
 * activity, depending on which list this fragment instance is. The fragment's id resource name
 * picks the case. list_news and list_promo refresh in both directions and report whether the pull
 * came from the top. list_shops allows pulling from the top only, and any other name gets no
 * listener. The activity is cast in onAttach, which runs before onCreateView, so the listeners
 * read a field that is already set; if the activity does not implement ListFragInter, pulls reach
 * no callback.
 */
package ru.lanvera.lanvera;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Компановка списков новостей, акций и магазинов
 */
public class ListFragment extends SherlockFragment {


    /**
     * Интерфейс для работы Pull Refresh
     */
    private ListFragInter listFragInter;
    /**
     * Implemented by the host activity; fromTop is true for a pull from the list start and false
     * for a pull from its end.
     */
    public interface ListFragInter {
        void PullRefreshNews(Boolean fromTop);
        void PullRefreshPromo(Boolean fromTop);
        void PullRefreshShops();
    }
    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // активити может не реализовывать интерфейс
        try {
            listFragInter = (ListFragInter) a;
        } catch (ClassCastException e) {
        }
    }



    /**
     * View
     */
    private View view;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.list, container, false);

        // Entry name of this fragment's id, so the same class serves several lists that differ
        // only by their ids.
        final String curFrag = getResources().getResourceEntryName(getId());

        PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.newsList);

        if (curFrag.equals("list_news")) {
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    if (listFragInter != null) {
                        // The mode is compared by its name; any mode other than these two starts
                        // no callback.
                        String mode = refreshView.getCurrentMode().name();
                        if (mode.equals("PULL_FROM_START"))    listFragInter.PullRefreshNews(true);
                        else if (mode.equals("PULL_FROM_END")) listFragInter.PullRefreshNews(false);
                    }
                }
            });
        } else if (curFrag.equals("list_promo")) {
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    if (listFragInter != null) {
                        String mode = refreshView.getCurrentMode().name();
                        if (mode.equals("PULL_FROM_START"))    listFragInter.PullRefreshPromo(true);
                        else if (mode.equals("PULL_FROM_END")) listFragInter.PullRefreshPromo(false);
                    }
                }
            });
        } else if (curFrag.equals("list_shops")) {
            // Restricts the gesture so shops can only be refreshed from the top; the divider
            // height is in pixels.
            mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            mPullRefreshListView.getRefreshableView().setDividerHeight(10);
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    if (listFragInter != null && refreshView.getCurrentMode().name().equals("PULL_FROM_START"))
                        listFragInter.PullRefreshShops();
                }
            });
        }

        return view;

    }



}
