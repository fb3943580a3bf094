/*
 * Lists cities as rows with a name and a toggle, reading straight from the list of maps it is
 * given. Each row shows the map's name entry and sets the toggle from its optional check entry.
 * updateContent swaps in a new list and asks the list view to redraw.
 */
package ru.lanvera.lanvera.rgclasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.List;

import ru.lanvera.lanvera.R;

/**
 * Адаптер для отображения списка городов
 */
public class CitiesAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater = null;

    /**
     * Held by reference, so changes to the caller's list show after the next notifyDataSetChanged.
     */
    private List<HashMap<String, Object>> data;

    public CitiesAdapter(Context c, List<HashMap<String, Object>> d) {
        context = c;
        data = d;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_row_check, null);

        TextView itemName = (TextView)vi.findViewById(R.id.item_name); // заголовок
        ToggleButton itemCheck = (ToggleButton)vi.findViewById(R.id.item_check); // отметка

        HashMap<String, Object> item = data.get(position);

        itemName.setText((String)item.get("name"));
        // Set on every bind, because a recycled row keeps the previous item's toggle state; a
        // missing check key shows as unchecked.
        itemCheck.setChecked(item.containsKey("check") ? (Boolean)item.get("check"):false);

        return vi;
    }

    /**
     * Обновление контента из временного адаптера
     * @param arr
     */
    public void updateContent(List<HashMap<String, Object>> arr) {
        data = arr;
        this.notifyDataSetChanged();
    }

}
