package ru.lanvera.lanvera.rgclasses;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShopsParcel implements Parcelable {

	private List<HashMap<String, Object>> shops;

	public ShopsParcel(final List<HashMap<String, Object>> list) {
		shops = list;
	}

	/**
	 * Reads the layout written by writeToParcel: list size, then for each map its size followed by
	 * key/value pairs. Every value is read back with the type it was written with.
	 */
	private ShopsParcel(Parcel in) {
		int length;
		length = in.readInt();
		shops = new ArrayList<HashMap<String, Object>>();
		while (length-- > 0) {
			int size = in.readInt();
			HashMap<String, Object> map = new HashMap<String, Object>();
			while (size-- > 0) {
				String key = in.readString();
				Object val = in.readValue(ShopsParcel.class.getClassLoader());
				map.put(key, val);
			}
			shops.add(map);
		}
	}

	public List<HashMap<String, Object>> getList() {
		return shops;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The order written here must match the reading constructor exactly.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(shops.size());
		for (HashMap<String, Object> map : shops) {
			dest.writeInt(map.size());
			for (String key : map.keySet()) {
				dest.writeString(key);
				Object val = map.get(key);
				dest.writeValue(val);
			}
		}
	}

	public static final Parcelable.Creator<ShopsParcel> CREATOR = new Parcelable.Creator<ShopsParcel>() {
		public ShopsParcel createFromParcel(Parcel in) {
			return new ShopsParcel(in);
		}

		public ShopsParcel[] newArray(int size) {
			return new ShopsParcel[size];
		}
	};

}
