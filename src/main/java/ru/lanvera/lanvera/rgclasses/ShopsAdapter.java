/*
 * Binds a list of shop maps to list rows and lets the user dial a shop. getView reuses a recycled
 * row when one is given. It reads each map by key, formats the phone number, metro text and
 * distance, and attaches a click handler that asks for confirmation in a dialog before opening the
 * dialer. updateContent swaps the whole list and refreshes the view.
 */
package ru.lanvera.lanvera.rgclasses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ru.lanvera.lanvera.R;

public class ShopsAdapter extends BaseAdapter {

	/**
	 * getView casts without checks: name, building, street, subway and phone must be String values
	 * and distance must be a Float, or binding throws.
	 */
	private List<HashMap<String, Object>> data;
	private LayoutInflater inflater = null;
	private Context context;

	public ShopsAdapter(final Context ctx, final List<HashMap<String, Object>> items) {
		context = ctx;
		data = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(final int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The position is used as the id, so ids change when updateContent reorders the list.
		return position;
	}

	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = inflater.inflate(R.layout.list_row_shops, null);
		}
		TextView addr = (TextView) vi.findViewById(R.id.shops_addr);
		TextView time = (TextView) vi.findViewById(R.id.shops_time);
		TextView phone = (TextView) vi.findViewById(R.id.shops_phone);
		TextView subway = (TextView) vi.findViewById(R.id.shops_subway);
		TextView dist = (TextView) vi.findViewById(R.id.shops_dist);

		HashMap<String, Object> item = data.get(position);
		String distance = getDistText((Float) item.get("distance"));
		String subwayText = ((String) item.get("subway")).trim();
		// For example "tel. ( 495 ) 123 - 45 - 67, 765-43-21" keeps only the first number and
		// drops everything before the last "(". It then tightens "( 495 )" to "(495)" and turns
		// the " - " runs into single spaces. After that it joins the code to "123" and replaces
		// the remaining spaces with dashes, giving "(495)123-45-67".
		String tmpPhone = ((String) item.get("phone")).split(",")[0].trim()
				.replaceFirst(".+\\(", "\\(")
				.replaceFirst("\\( +([0-9]+) +\\)", "\\($1\\)")
				.replaceAll(" +(-+ +)?", " ").replaceFirst("\\) ([0-9]{1})", ")$1")
				.replaceAll(" ", "-").replaceAll("[^-0-9)(]+", "");
		// The +7 prefix is added only when the cleaned number still has "("; other numbers are
		// shown and dialled as they are.
		final String phoneNumber = ((!tmpPhone.equals("") && tmpPhone.contains("(")) ? "+7" : "")
				+ tmpPhone;

		String nameValue = (String) item.get("name");
		String buildingValue = (String) item.get("building");
		// An empty name falls back to the street, plus ", building" when building is not empty;
		// for example "Main" and "5" give "Main, 5".
		if (nameValue.equals("")) {
			nameValue = (String) item.get("street")
					+ ((!buildingValue.equals("")) ? ", " + buildingValue : "");
		}
		addr.setText(nameValue);
		time.setText((String) item.get("timetable"));
		phone.setText(phoneNumber);
		subway.setText(((!subwayText.equals("") && !subwayText.equals("-")) ? "м." : "")
				+ subwayText);
		dist.setText(distance);

		RelativeLayout phoneBlock = (RelativeLayout) vi.findViewById(R.id.shops_phone_blk);
		// The listener is set again on every bind, so a recycled row dials the captured number of
		// the shop it now shows.
		phoneBlock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(context.getString(R.string.call_to_shop));
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse("tel:" + phoneNumber));
						context.startActivity(callIntent);
						dialog.cancel();
					}
				});
				builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		});
		return vi;
	}

	/**
	 * A distance of 0 shows "?" and anything above 999999 shows ">999 км". Above 999 it shows
	 * kilometres to one decimal, and otherwise whole metres. For example 1234.6 gives "1.2 км" and
	 * 532.7 gives "533 м".
	 */
	private String getDistText(Float distance) {
		return distance.floatValue() == 0 ? "?" : distance.floatValue() > 999999 ? ">999 км" : distance
				.floatValue() > 999 ? Float.toString(round(distance / 1000, 1)) + " км" : Integer
				.toString(Math.round(distance)) + " м";
	}

	/**
	 * Rounds half up by truncating through int. A scale below 1 still uses a factor of 10. For
	 * example round(1.26f, 1) scales to 12.6, whose fraction 0.6 adds one, giving 13 and then 1.3.
	 */
	private static float round(final float number, final int scale) {
		int pow = 10;
		for (int i = 1; i < scale; i++)
			pow *= 10;
		float tmp = number * pow;
		if ((tmp - (int) tmp) >= 0.5f)
			++tmp;
		return (float) ((int) tmp) / pow;
	}

	/**
	 * The given list is stored by reference, and notifyDataSetChanged makes the view rebind its
	 * rows.
	 */
	public void updateContent(final List<HashMap<String, Object>> shops) {
		data = shops;
		notifyDataSetChanged();
	}

}
