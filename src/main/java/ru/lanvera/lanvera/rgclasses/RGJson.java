/*
 * Turns JSON text from the server into lists of string-keyed maps that list screens can bind to
 * directly. Each parser builds one map per record, filling missing keys with "" or 0 so every map
 * has the same keys. The news, promo, client-city and client-day parsers expect a top-level
 * "nodes" array whose items wrap the record in "node". The shop parser reads a "shops" array,
 * while the city and street parsers read the keys of a flat object. Every parser catches all
 * exceptions and returns whatever rows it built before the failure, so bad input yields a short or
 * empty list rather than an error.
 */
package ru.lanvera.lanvera.rgclasses;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RGJson {

    /**
     * Returns one map per node with title, subtitle, path, three image ids, the region id and the
     * date as epoch milliseconds, or 0 when absent.
     */
    public List<HashMap<String, Object>> parseNews(String data_json) {

        List<HashMap<String, Object>> json_out = new ArrayList<HashMap<String, Object>>();
        if (data_json != "") {
            HashMap<String, Object> tmp_out = null;
            try {
                JSONObject data_obj = new JSONObject(data_json);
                JSONArray data_arr = data_obj.getJSONArray("nodes");
                final int n = data_arr.length();

                for (int i = 0; i < n; ++i) {
                    final JSONObject data_row = data_arr.getJSONObject(i).getJSONObject("node");
                    tmp_out = new HashMap<String, Object>();
                    tmp_out.put("title", data_row.has("title") ? data_row.getString("title") : "");
                    tmp_out.put("subtitle", data_row.has("field_news_subtitle_value") ? data_row.getString("field_news_subtitle_value") : "");
                    tmp_out.put("path", data_row.has("path") ? data_row.getString("path") : "");
                    tmp_out.put("thumb", data_row.has("field_news_thumb_fid") ? data_row.getString("field_news_thumb_fid") : "");
                    tmp_out.put("image", data_row.has("field_news_image_fid") ? data_row.getString("field_news_image_fid") : "");
                    tmp_out.put("imagesmall", data_row.has("field_news_image_fid_1") ? data_row.getString("field_news_image_fid_1") : "");
                    tmp_out.put("imagebig", data_row.has("field_news_image_fid_2") ? data_row.getString("field_news_image_fid_2") : "");
                    tmp_out.put("region", data_row.has("tid") ? data_row.getString("tid") : "");
                    long date = 0;
                    if (data_row.has("field_news_date_value")) {
                        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd");
                        // Only the text after the first comma is parsed as year-month-day in the
                        // device time zone; a value with no comma has no element [1], and that
                        // exception ends the loop with the rows parsed so far.
                        date = fmt.parse(data_row.getString("field_news_date_value").split(",")[1].trim()).getTime();
                    }
                    tmp_out.put("date", date);
                    // Rows are added in order, so inserting at i is the same as appending.
                    json_out.add(i, tmp_out);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json_out;
    }

    /**
     * Reads the same node fields and date format as parseNews and returns maps with the same keys.
     */
    public List<HashMap<String, Object>> parsePromo(String data_json) {

        List<HashMap<String, Object>> json_out = new ArrayList<HashMap<String, Object>>();
        if (data_json != "") {
            HashMap<String, Object> tmp_out = null;
            try {
                JSONObject data_obj = new JSONObject(data_json);
                JSONArray data_arr = data_obj.getJSONArray("nodes");
                final int n = data_arr.length();
                for (int i = 0; i < n; ++i) {
                    final JSONObject data_row = data_arr.getJSONObject(i).getJSONObject("node");
                    tmp_out = new HashMap<String, Object>();
                    tmp_out.put("title", data_row.has("title") ? data_row.getString("title") : "");
                    tmp_out.put("subtitle", data_row.has("field_news_subtitle_value") ? data_row.getString("field_news_subtitle_value") : "");
                    tmp_out.put("path", data_row.has("path") ? data_row.getString("path") : "");
                    tmp_out.put("thumb", data_row.has("field_news_thumb_fid") ? data_row.getString("field_news_thumb_fid") : "");
                    tmp_out.put("image", data_row.has("field_news_image_fid") ? data_row.getString("field_news_image_fid") : "");
                    tmp_out.put("imagesmall", data_row.has("field_news_image_fid_1") ? data_row.getString("field_news_image_fid_1") : "");
                    tmp_out.put("imagebig", data_row.has("field_news_image_fid_2") ? data_row.getString("field_news_image_fid_2") : "");
                    tmp_out.put("region", data_row.has("tid") ? data_row.getString("tid") : "");
                    long date = 0;
                    if (data_row.has("field_news_date_value")) {
                        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd");
                        date = fmt.parse(data_row.getString("field_news_date_value").split(",")[1].trim()).getTime();
                    }
                    tmp_out.put("date", date);
                    json_out.add(i, tmp_out);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json_out;
    }

    /**
     * Returns one map per shop with a numeric id, name, contact strings and coordinates; a shop
     * without "contacts" gets empty strings and 0.0 coordinates, so all maps carry the same keys.
     */
    public List<HashMap<String, Object>> parseShops(String data_json) {
        List<HashMap<String, Object>> json_out = new ArrayList<HashMap<String, Object>>();
        try {
            JSONObject data_obj = new JSONObject(data_json);
            // The "shops" value is read as text and parsed again into an array.
            final JSONArray shops = new JSONArray(data_obj.getString("shops"));
            HashMap<String, Object> tmp_out = null;
            for (int i = 0; i < shops.length(); ++i) {
                final JSONObject data_row = shops.getJSONObject(i);
                tmp_out = new HashMap<String, Object>();
                tmp_out.put("idshop", data_row.has("id") ? data_row.getInt("id") : 0);
                tmp_out.put("name", data_row.has("name") ? data_row.getString("name") : "");
                if (data_row.has("contacts")) {
                    JSONObject shop_contacts = (JSONObject) data_row.get("contacts");
                    tmp_out.put("city", shop_contacts.has("city") ? shop_contacts.getString("city") : "");
                    tmp_out.put("street", shop_contacts.has("street") ? shop_contacts.getString("street") : "");
                    tmp_out.put("building", shop_contacts.has("building") ? shop_contacts.getString("building") : "");
                    tmp_out.put("phone", shop_contacts.has("phone") ? shop_contacts.getString("phone") : "");
                    tmp_out.put("site", shop_contacts.has("site") ? shop_contacts.getString("site") : "");
                    tmp_out.put("email", shop_contacts.has("email") ? shop_contacts.getString("email") : "");
                    tmp_out.put("timetable", shop_contacts.has("timetable") ? shop_contacts.getString("timetable") : "");
                    tmp_out.put("subway", shop_contacts.has("subway") ? shop_contacts.getString("subway") : "");
                    if (shop_contacts.has("coordinates")) {
                        JSONObject shop_contacts_coordinates = (JSONObject) shop_contacts.get("coordinates");
                        // Commas are turned into points before parsing, so "55,75" becomes 55.75.
                        // In both branches the ternary is promoted to double, so a missing key
                        // also stores a Double 0.0, never an Integer.
                        tmp_out.put("latitude", shop_contacts_coordinates.has("latitude") ? Double.parseDouble(shop_contacts_coordinates.getString("latitude").replace(",", ".")) : 0);
                        tmp_out.put("longitude", shop_contacts_coordinates.has("longitude") ? Double.parseDouble(shop_contacts_coordinates.getString("longitude").replace(",", ".")) : 0);
                    } else {
                        tmp_out.put("latitude", 0.0);
                        tmp_out.put("longitude", 0.0);
                    }
                } else {
                    tmp_out.put("city", "");
                    tmp_out.put("street", "");
                    tmp_out.put("building", "");
                    tmp_out.put("phone", "");
                    tmp_out.put("site", "");
                    tmp_out.put("email", "");
                    tmp_out.put("timetable", "");
                    tmp_out.put("subway", "");
                    tmp_out.put("latitude", 0.0);
                    tmp_out.put("longitude", 0.0);
                }
                json_out.add(i, tmp_out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json_out;
    }

    /**
     * Each key of the object is a pipe-separated code and its value is the display name. Fields 2,
     * 3 and 6 of the code become id, region and city: "a|b|12|5|x|y|7" gives id "12", region "5",
     * city "7". Shorter keys get "" for the fields they lack. The output follows the object's key
     * iteration order.
     */
    public ArrayList<HashMap<String, String>> parseCities(String data_json) {

        ArrayList<HashMap<String, String>> json_out = new ArrayList<HashMap<String, String>>();
        try {
            JSONObject data_obj = new JSONObject(data_json);
            Iterator<String> iter = data_obj.keys();
            HashMap<String, String> tmp_out = null;
            while (iter.hasNext()) {
                tmp_out = new HashMap<String, String>();
                String key = iter.next();
                tmp_out.put("name", data_obj.getString(key));
                // The pipe is escaped because split takes a regular expression.
                String[] key_vals = key.split("\\|");
                if (key_vals.length > 2) tmp_out.put("id", key_vals[2]); else tmp_out.put("id", "");
                if (key_vals.length > 3) tmp_out.put("region", key_vals[3]); else tmp_out.put("region", "");
                if (key_vals.length > 6) tmp_out.put("city", key_vals[6]); else tmp_out.put("city", "");
                json_out.add(tmp_out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json_out;
    }

    /**
     * Each key's value becomes the name, and the part after the first pipe becomes the index: key
     * "n|42" gives index "42". A key without a pipe gives "".
     */
    public ArrayList<HashMap<String, String>> parseStreets(String data_json) {

        ArrayList<HashMap<String, String>> json_out = new ArrayList<HashMap<String, String>>();
        try {
            JSONObject data_obj = new JSONObject(data_json);
            Iterator<String> iter = data_obj.keys();
            HashMap<String, String> tmp_out = null;

            while (iter.hasNext()) {
                tmp_out = new HashMap<String, String>();
                String key = iter.next();
                String[] name_index = key.split("\\|");
                tmp_out.put("name", data_obj.getString(key));
                tmp_out.put("index", name_index.length > 1 ? name_index[1] : "");
                json_out.add(tmp_out);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return json_out;
    }

    /**
     * Only nodes that have a name produce a row, and id_city is the node's position in the array,
     * not its position in the output. If only nodes 0 and 2 have names, the rows get id_city 0 and
     * 2.
     */
    public List<HashMap<String, Object>> parseClientCities(String data_json) {
        List<HashMap<String, Object>> json_out = new ArrayList<HashMap<String, Object>>();
        if (data_json != "") {
            HashMap<String, Object> tmp_out = null;
            try {
                JSONObject data_obj = new JSONObject(data_json);
                JSONArray data_arr = data_obj.getJSONArray("nodes");
                final int n = data_arr.length();
                for (int i = 0; i < n; ++i) {
                    final JSONObject data_row = data_arr.getJSONObject(i).getJSONObject("node");
                    tmp_out = new HashMap<String, Object>();
                    if (data_row.has("name")) {
                        tmp_out.put("name", data_row.getString("name"));
                        tmp_out.put("id_city", i);
                        json_out.add(tmp_out);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json_out;
    }

    /**
     * The four text fields are read with getString, which throws when a key is missing; that stops
     * the loop and returns only the earlier rows. id_city is always 0L, and the date is
     * day.month.year text converted to epoch milliseconds, or 0 when absent.
     */
    public List<HashMap<String, Object>> parseClientDays(String data_json) {
        List<HashMap<String, Object>> json_out = new ArrayList<HashMap<String, Object>>();
        if (data_json != "") {
            HashMap<String, Object> tmp_out = null;
            try {
                JSONObject data_obj = new JSONObject(data_json);
                JSONArray data_arr = data_obj.getJSONArray("nodes");
                final int n = data_arr.length();

                for (int i = 0; i < n; ++i) {
                    final JSONObject data_row = data_arr.getJSONObject(i).getJSONObject("node");
                    tmp_out = new HashMap<String, Object>();
                    tmp_out.put("city", data_row.getString("Город"));
                    tmp_out.put("address", data_row.getString("Адрес"));
                    tmp_out.put("brand", data_row.getString("Марка"));
                    tmp_out.put("text", data_row.getString("Скидка"));
                    long date = 0;
                    tmp_out.put("id_city", 0L);
                    if (data_row.has("Дата")) {
                        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("dd.MM.yyyy");
                        date = fmt.parse(data_row.getString("Дата")).getTime();
                    }
                    tmp_out.put("date", date);
                    json_out.add(i, tmp_out);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json_out;
    }
}
