package ru.lanvera.lanvera.rgclasses;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.lanvera.lanvera.R;

/**
 * Класс для обработки списка клиенсткие дни
 */
public class ClientDaysAdapter extends BaseAdapter {

    public static final int TYPE_SECTION_HEADER = 0;

    /**
     * LinkedHashMap keeps sections in insertion order, the same order as headers. That way section
     * n is drawn with header n.
     */
    public final Map<String, ClientDaysElementsAdapter> sections = new LinkedHashMap<String, ClientDaysElementsAdapter>();
    public final ArrayAdapter<String> headers;

    public ClientDaysAdapter(Context context) {
        headers = new ArrayAdapter<String>(context, R.layout.client_listview_headers);
    }

    /**
     * Добавление секции в адаптер
     * @param section
     * @param adapter
     */
    public void addSection(String section, ClientDaysElementsAdapter adapter) {
        // Adding an existing name again adds a second header while the map keeps a single entry.
        headers.add(section);
        sections.put(section, adapter);
    }

    /**
     * Используется для перезаполнения адаптера
     */
    public void deleteAllSections() {
        headers.clear();
        sections.clear();
    }

    /**
     * Получение элемента в адаптере по его индексу в списке
     * @param position
     * @return
     */
    public Object getItem(int position) {
        // Each section occupies its element count plus one header row. E.g. sections of 2 and 3
        // items: 0 is header A, 1-2 are A's items, 3 is header B, 4-6 are B's items; total 7.
        for (Object section : this.sections.keySet()) {
            ClientDaysElementsAdapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // проверяем, попадает ли позиция в текущую секцию
            if (position == 0) return section;
            if (position < size) return adapter.getItem(position - 1);

            // иначе соответственно смещаемся на следующую секцию
            position -= size;
        }
        // Positions past the total give null.
        return null;
    }

    /**
     * Получение общего количества элементов в списке секции, включая количество
     * заголовков и элементов
     * @return
     */
    public int getCount() {
        // суммарное количество элементов в каждой секции плюс по одному
        // заголовку на секцию
        int total = 0;
        for (ClientDaysElementsAdapter adapter : this.sections.values()) total += adapter.getCount() + 1;
        return total;
    }

    /**
     * Получение общего количества типов элементов в списке,
     * используется со списком гетерогенных элементов, когда в адаптере
     * используется несколько различных представлений, в нашем случае это заголовки и сами элементы.
     * @return
     */
    @Override public int getViewTypeCount() {
        // общее количество типов в аддаптере - это сумма от количества в каждой секции,
        // и отдельно для самой секции
        int total = 1;
        // One type for headers plus the types of every section.
        for (ClientDaysElementsAdapter adapter : sections.values()) total += adapter.getViewTypeCount();
        return total;
    }

    /**
     * Определение типа вида, в зависимости от заголовка или нет
     * @param position
     * @return
     */
    @Override public int getItemViewType(int position) {
        // Type 0 is the header. Each section's own types are shifted past those of earlier
        // sections, starting at 1. E.g. two sections with one type each: header 0, first section
        // 1, second section 2.
        int type = 1;
        for (Object section : sections.keySet()) {
            ClientDaysElementsAdapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            if (position == 0) return TYPE_SECTION_HEADER;
            if (position < size) return type + adapter.getItemViewType(position - 1);
            // иначе соответственно смещаемся на следующую секцию
            position -= size;
            type += adapter.getViewTypeCount();
        }
        // -1 for a position past the end.
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    /**
     * Проверка элемента на доступ в списке
     * @param position
     * @return
     */
    @Override public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    /**
     * Получение контента для отображения
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Object section : sections.keySet()) {
            ClientDaysElementsAdapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // The header adapter is indexed by section number, counted in the same order as the
            // map. convertView is passed through as given.
            if (position == 0) return headers.getView(sectionnum, convertView, parent);
            if (position < size) return adapter.getView(position - 1, convertView, parent);

            // иначе соответственно смещаемся на следующую секцию
            position -= size;
            sectionnum++;
        }
        return null;
    }

    /**
     * Получение ID
     * @param position
     * @return
     */
    @Override public long getItemId(int position) {
        return position;
    }

    /**
     * Обновление контента в уже добавленных секциях
     * @param list
     */
    public void updateContent(HashMap<String, List<HashMap<String, Object>>> list) {

        for (String section : list.keySet()) {
            ClientDaysElementsAdapter adapter = sections.get(section);
            if(adapter != null) {
                // Only sections already added are updated. Unknown names are skipped and no header
                // is created for them.
                adapter.updateContent(list.get(section));
            }
        }

    }

}
