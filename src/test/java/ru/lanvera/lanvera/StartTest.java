package ru.lanvera.lanvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import java.util.HashMap;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void opensOnNewsWithRowsFromServerAndMenuClosed() {
        launch();
        ListView news = list(R.id.list_news);
        waitFor("news rows", () -> rows(news) > 0);

        assertEquals(activity.getString(R.string.ab_title_news), text(R.id.menu_title));
        HashMap<?, ?> first = (HashMap<?, ?>) news.getItemAtPosition(news.getHeaderViewsCount());
        assertFalse(((String) first.get("title")).isEmpty());
        assertFalse(activity.findViewById(R.id.left_menu_news).isShown());
    }
}
