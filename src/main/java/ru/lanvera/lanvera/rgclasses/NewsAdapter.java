/*
 * Binds a list of news items, each a map of strings, to list_row views, showing title and subtitle
 * as HTML and a thumbnail through the shared Universal Image Loader instance. getView reuses a
 * recycled row when given one and picks the image URL by screen width, and updateContent swaps the
 * whole list and refreshes the list view.
 */
package ru.lanvera.lanvera.rgclasses;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

import ru.lanvera.lanvera.R;

public class NewsAdapter extends BaseAdapter {

    private int screenWidth;
    private Context context;
    private LayoutInflater inflater = null;
    /**
     * Each map needs String values under title, subtitle, imagebig and imagesmall, since getView
     * casts and compares them.
     */
    private List<HashMap<String, Object>> data;
    private ImageLoader imageLoader=ImageLoader.getInstance();
    private DisplayImageOptions options;

    public NewsAdapter(Context context, List<HashMap<String, Object>> items, int screenWidth) {
        this.context = context;
        this.data = items;

        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The logo shows while an image loads, a recycled view is cleared before its new image
        // loads, and images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.logo_transparent)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        this.screenWidth = screenWidth;
    }

    public int getCount() {
        return this.data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * Ids are positions, so they change whenever the list is replaced.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = this.inflater.inflate(R.layout.list_row, null);
        }

        TextView title = (TextView) vi.findViewById(R.id.list_title);
        TextView desc = (TextView) vi.findViewById(R.id.list_desc);
        ImageView thumb_image = (ImageView) vi.findViewById(R.id.list_image);

        HashMap<String, Object> item = this.data.get(position);

        title.setText(Html.fromHtml((String) item.get("title")));
        desc.setText(Html.fromHtml((String) item.get("subtitle")));

        String URL_img_big = (String) item.get("imagebig");
        String URL_img_small = (String) item.get("imagesmall");

        // Example: at width 720 with big empty and small set, the small URL is used; at width 320
        // with small empty, the big URL is used. A width of exactly 480 counts as wide.
        if (URL_img_big.equals("") && URL_img_small.equals("")) {
            // A recycled row may still wait for its earlier item's picture.
            this.imageLoader.cancelDisplayTask(thumb_image);
            thumb_image.setImageResource(R.drawable.logo_transparent);
        } else {
            // Wide screens prefer the big image, narrow ones the small image
            this.imageLoader.displayImage(this.screenWidth >= 480 ? !URL_img_big.equals("") ? URL_img_big : URL_img_small : URL_img_small.equals("") ? URL_img_big : URL_img_small, thumb_image, options);
        }

        return vi;
    }

    /**
     * Keeps the given list itself, not a copy, then tells the list view to redraw.
     */
    public void updateContent(List<HashMap<String,Object>> arr) {
        this.data = arr;
        notifyDataSetChanged();
    }
}
