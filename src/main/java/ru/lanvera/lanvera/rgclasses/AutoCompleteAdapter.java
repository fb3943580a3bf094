/*
 * Backs an auto-complete dropdown of name-keyed maps and shows each item's name entry in a custom
 * row. It keeps two lists: data is the full source the filter searches, and the adapter's own
 * list, a copy made in the constructor, holds what is shown. The filter writes its matches into
 * the shown list, and updateContent replaces both lists. So the dropdown shows only what the last
 * filter or update put there.
 */
package ru.lanvera.lanvera.rgclasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ru.lanvera.lanvera.R;

/**
 *  Адаптер для отображения кастомного выпадающего списка
 */
public class AutoCompleteAdapter extends ArrayAdapter<HashMap<String, String>> {

    private Context context;
    private LayoutInflater inflater = null;

    /**
     * Full list searched by the filter; it is the caller's list itself, not a copy.
     */
    private ArrayList<HashMap<String, String>> data;
    private ArrayList<HashMap<String, String>> suggestions;

    public AutoCompleteAdapter(Context c, int viewResourceId,ArrayList<HashMap<String, String>> d) {
        // The parent receives a copy of d, so clear and add during filtering empty and refill only
        // the shown list and never data.
        super(c, viewResourceId,new ArrayList<HashMap<String, String>>(d));
        context = c;
        data = d;
        suggestions = new ArrayList<HashMap<String, String>>();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Count and items come from the shown list, which the filter and updateContent fill; data
     * keeps the full list that the filter searches.
     */
    public int getCount() {
        return super.getCount();
    }

    public HashMap<String, String> getItem(int position) {
        return super.getItem(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.auto_complecte_row, null);

        TextView title = (TextView)vi.findViewById(R.id.auto_complect_text); // заголовок

        // Read from the shown list, so positions refer to the current matches rather than to data.
        HashMap<String, String> item = getItem(position);

        title.setText(item.get("name"));

        return vi;
    }

    /**
     * 	Фильтруем элементы по началу названия и показываем найденные.
     */
    @Override public Filter getFilter() {
        Filter myFilter = new Filter() {
            // Matching ignores case and checks only the start of the name: typing ka keeps a city
            // named Kazan or KALUGA but not Ekaterinburg.
            @Override protected FilterResults performFiltering(CharSequence constraint) {
                // отбираем элементы, название которых начинается с введённого текста
                FilterResults results = null;

                if(constraint != null) {
                    // A new list on every call, so results already handed to publishResults are
                    // not changed while they are shown.
                    suggestions = new ArrayList<HashMap<String, String>>();
                    for (HashMap<String, String> city : data) {
                        if(city.get("name").toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            suggestions.add(city);
                        }
                    }

                    results = new FilterResults();
                    results.values = suggestions;
                    results.count = suggestions.size();
                } else {
                    // A null constraint gives an empty result with count 0, which publishResults
                    // does not apply.
                    results = new FilterResults();
                }

                return results;
            }

            @Override @SuppressWarnings("unchecked") protected void publishResults(CharSequence constraint, FilterResults results) {
                ArrayList<HashMap<String, String>> filteredList = (ArrayList<HashMap<String, String>>) results.values;
                // Only a non-empty result replaces the shown list; when nothing matches, the
                // dropdown keeps its previous items.
                if(results != null && results.count > 0) {
                    AutoCompleteAdapter.this.clear();
                    for (HashMap<String, String> c : filteredList) {
                        AutoCompleteAdapter.this.add(c);
                    }
                    notifyDataSetChanged();
                }
            }
        };

        return myFilter;
    }

    /**
     * Обновление контента из временного адаптера
     * @param arr
     */
    public void updateContent(ArrayList<HashMap<String, String>> arr) {
        // Sets both the search source and the shown list to arr, so a later filter searches the
        // new items.
        data = arr;
        clear();
        addAll(arr);
        this.notifyDataSetChanged();
    }

}
