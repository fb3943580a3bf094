/*
 * Supplies the rows of one client-day section, each showing a store address, a brand and a
 * promotion text from the address, brand and text entries of a map. ClientDaysAdapter adds one of
 * these per section and uses getCount to place the rows after the header. For example, a section
 * with two items takes three positions: the header, then rows 0 and 1.
 */
package ru.lanvera.lanvera.rgclasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ru.lanvera.lanvera.R;

public class ClientDaysElementsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater = null;

    private List<HashMap<String, Object>> data;

    public ClientDaysElementsAdapter(Context c, List<HashMap<String, Object>> d) {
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
        if(convertView==null) {
            vi = inflater.inflate(R.layout.list_row_client_days, null);
        }

        TextView shopsName = (TextView) vi.findViewById(R.id.client_shop); // назв. магазина
        TextView brandName = (TextView) vi.findViewById(R.id.client_brand); // назв. бренда
        TextView textPromo = (TextView) vi.findViewById(R.id.client_promo); // текст акции

        // position is already relative to this section, because ClientDaysAdapter subtracts the
        // header and earlier sections before calling.
        HashMap<String, Object> item = data.get(position);

        shopsName.setText((String) item.get("address"));
        brandName.setText((String) item.get("brand"));
        textPromo.setText((String) item.get("text"));

        return vi;
    }

    /**
     * Обновление контента из временного адаптера
     * @param arr
     */
    public void updateContent(List<HashMap<String, Object>> arr) {
        // Called by ClientDaysAdapter.updateContent for each matching section name; the list is
        // used as given, not copied.
        data = arr;
        this.notifyDataSetChanged();
    }

}
