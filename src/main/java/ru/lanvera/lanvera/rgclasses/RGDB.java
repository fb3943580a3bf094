package ru.lanvera.lanvera.rgclasses;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ru.lanvera.lanvera.R;

/**
 * Each table's name in LIST_TABLES sits at the same index as its column groups in COLUMNS_TABLES,
 * so both arrays must be edited together.
 */
public class RGDB extends SQLiteOpenHelper {
	// Database version
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "lanvera.db";

	// Tables list
	private static final String[] LIST_TABLES = {"news", "promo", "shops", "users", "cities", "clientdays"};

	// Columns list in tables
	private static final String[][][] COLUMNS_TABLES = {
			{{"title", "subtitle", "path", "thumb", "image", "imagesmall", "imagebig", "region"},{"date"},{}},
			{{"title", "subtitle", "path", "thumb", "image", "imagesmall", "imagebig", "region"},{"date"},{}},
			{{"name", "city", "street", "building", "phone", "site", "email", "subway", "timetable"},{"idshop"},{"latitude", "longitude"}},
			{{"citynews", "cityclient"},{"gold", "blue"},{}},
			{{"name"},{"id_city"},{}},
			{{"city", "address", "brand", "text"},{"date", "id_city"},{}}

	};

	// Current table for manipulating with items
	private String currentTable = "";

	// Context into object was initialized
	private Context context;

	/**
	 * Opening the writable database and running CREATE TABLE IF NOT EXISTS for every table adds
	 * any table missing from an existing file, without a version bump.
	 */
	public RGDB(Context contect) {
		super(contect, DATABASE_NAME, null, DATABASE_VERSION);
		context = contect;
		final SQLiteDatabase db = getWritableDatabase();
		for (int i = 0, endTbls = LIST_TABLES.length; i < endTbls; i++)
			createTable(db, LIST_TABLES[i]);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (int i = 0, endTbls = LIST_TABLES.length; i < endTbls; i++)
			createTable(db, LIST_TABLES[i]);
	}

	/**
	 * Any version change drops every table, users included, so stored card numbers and chosen
	 * cities are lost along with cached content.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int i = 0, endTbls = LIST_TABLES.length; i < endTbls; i++)
			db.execSQL("DROP TABLE IF EXISTS " + LIST_TABLES[i]);
		onCreate(db);
	}

	/**
	 * Creates table
	 *
	 * @param db - database
	 * @param tableName - table name
	 */
	private void createTable(SQLiteDatabase db, String tableName) {
		int numTable = Arrays.asList(LIST_TABLES).indexOf(tableName);
		if (numTable >= 0) {
			String[][] columns = COLUMNS_TABLES[numTable];
			// Every table also gets an autoincrement id and an insertdate filled with local time.
			// The latter drives lastInsertToTable and the "latest user" reads.
			String query = "CREATE TABLE IF NOT EXISTS " + tableName + "(id INTEGER PRIMARY KEY AUTOINCREMENT,";
			for (int i = 0, endTbls = columns.length; i < endTbls; i++) {
				for (int j = 0, endCol = columns[i].length; j < endCol; j++)
					query += columns[i][j] + (i == 0 ? " TEXT" : (i == 1 ? " INTEGER" : " REAL")) + ",";
			}
			// The trailing insertdate column also absorbs the comma left by the last group column.
			query += "insertdate DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP,'localtime')));";
			db.execSQL(query);
		}
	}

	/**
	 * Sets table in which we manipulate with data
	 *
	 * @param table - table name
	 * @return true on success or false in other case
	 */
	public boolean setCurrentTable(String table) {
		boolean set = false;
		// Only names from LIST_TABLES are accepted. On a miss the previous current table is kept
		// and false is returned.
		if (Arrays.asList(LIST_TABLES).contains(table)) {
			currentTable = table;
			set = true;
		}
		return set;
	}

	/**
	 * Returns the current table name
	 *
	 * @return the current table name
	 */
	public String getCurrentTable() {
		return currentTable;
	}

	/**
	 * Adds items in passed table
	 *
	 * @param tableName - table name
	 * @param items - items to add
	 * @param columns - columns list in passed table
	 * @return true on success or false in other case
	 */
	private boolean addItemToTable(String tableName, List<HashMap<String, Object>> items, String[][] columns) {
		boolean added = false;
		SQLiteDatabase db = this.getWritableDatabase();

		String keys = "";
		String placeholders = "";

		// Keys and placeholders come from all three groups in order, so bind index 1 is the first
		// TEXT column. The trailing comma is cut after the loop, which needs at least one column.
		for (int i = 0; i < 3; i++) {
			for (int j = 0, end = columns[i].length; j < end; j++) {
				keys += columns[i][j] + ",";
				placeholders += "?,";
			}
		}

		keys = keys.substring(0, keys.length() - 1);
		placeholders = placeholders.substring(0, placeholders.length() - 1);

		SQLiteStatement sqst = db.compileStatement("INSERT INTO " + tableName + " (" + keys + ") VALUES (" + placeholders + ")");

		for (int i = 0, size = items.size(); i < size; i++) {
			HashMap<String, Object> item = items.get(i);
			sqst.clearBindings();
			int index = 1;

			for (int j = 0; j < 3; j++) {
				for (int k = 0, end = columns[j].length; k < end; k++) {
					String column = columns[j][k];
					// A missing text key is stored as an empty string. A missing numeric key is
					// stored as 0.
					if (j == 0)
						sqst.bindString(index, item.containsKey(column) ? item.get(column).toString() : "");
					else
						bindNumber(sqst, index, item.containsKey(column) ? item.get(column) : 0);
					index++;
				}
			}
			sqst.execute();
		}
		sqst.close();
		// True is returned whenever no exception was thrown, including for an empty item list.
		added = true;

		return added;
	}

	/**
	 * Binds a numeric value to a statement parameter
	 *
	 * @param statement - statement
	 * @param index - parameter index
	 * @param value - value
	 */
	private static void bindNumber(SQLiteStatement statement, int index, Object value) {
		// A null value is bound as SQL NULL. Double and Float keep their fraction. Any other
		// Number goes through longValue(), so a BigDecimal of 2.7 is stored as 2. Non-numbers are
		// bound as text.
		if (value == null)
			statement.bindNull(index);
		else if (value instanceof Double || value instanceof Float)
			statement.bindDouble(index, ((Number) value).doubleValue());
		else if (value instanceof Number)
			statement.bindLong(index, ((Number) value).longValue());
		else
			statement.bindString(index, value.toString());
	}

	/**
	 * Adds news in db
	 *
	 * @param items - news
	 * @return true on success or false in other case
	 */
	public boolean addItemToNews(List<HashMap<String, Object>> items) {
		return addItemToTable("news", items, COLUMNS_TABLES[Arrays.asList(LIST_TABLES).indexOf("news")]);
	}

	/**
	 * Adds promos in db
	 *
	 * @param items - promos
	 * @return true on success or false in other case
	 */
	public boolean addItemToPromo(List<HashMap<String, Object>> items) {
		return addItemToTable("promo", items, COLUMNS_TABLES[Arrays.asList(LIST_TABLES).indexOf("promo")]);
	}

	/**
	 * Adds shops in db
	 *
	 * @param items - shops
	 * @return true on success or false in other case
	 */
	public boolean addItemToShops(List<HashMap<String, Object>> items) {
		return addItemToTable("shops", items, COLUMNS_TABLES[Arrays.asList(LIST_TABLES).indexOf("shops")]);
	}

	/**
	 * Adds cities in db
	 *
	 * @param items - cities
	 * @return true on success or false in other case
	 */
	public boolean addItemToCities(List<HashMap<String, Object>> items) {
		return addItemToTable("cities", items, COLUMNS_TABLES[Arrays.asList(LIST_TABLES).indexOf("cities")]);
	}

	/**
	 * Adds client days in db
	 *
	 * @param items - client days
	 * @return true on success or false in other case
	 */
	public boolean addItemToClientDays(List<HashMap<String, Object>> items) {
		return addItemToTable("clientdays", items, COLUMNS_TABLES[Arrays.asList(LIST_TABLES).indexOf("clientdays")]);
	}

	/**
	 * Adds items in db
	 *
	 * @param items - items
	 * @return true on success or false in other case
	 */
	public boolean addItemToCurrentTable(List<HashMap<String, Object>> items) {
		boolean added = false;
		String curTbl = getCurrentTable();
		// An empty current table means none was set. In that case nothing is written and false is
		// returned.
		if (curTbl != "") {
			int numTable = Arrays.asList(LIST_TABLES).indexOf(curTbl);
			if (numTable >= 0) {
				String[][] cols = COLUMNS_TABLES[numTable];
				added = addItemToTable(curTbl, items, cols);
			}
		}
		return added;
	}

	/**
	 * Getting items from table
	 *
	 * @param tableName - table name
	 * @param start - start position
	 * @param end - end position
	 * @param columns - columns list of the table
	 * @param limit - is limited count of items
	 * @param where - where call
	 * @return items
	 */
	private List<HashMap<String, Object>> getsItemsFromTable(String tableName, int start, int end, String[][] columns, boolean limit, HashMap<String, String> where) {
		SQLiteDatabase db = this.getReadableDatabase();
		List<HashMap<String, Object>> items = new ArrayList<>();

		String whereQuery = "";
		// Each map value carries its own operator and operand and is appended straight after the
		// key. For example, key "date" with ">=1700" gives "date>=1700". Conditions are joined
		// with AND, and the final substring drops the last " AND " (5 characters).
		if (where != null) {
			whereQuery = " WHERE ";
			for (String key : where.keySet()) {
				String value = where.get(key);
				whereQuery += key + value + " AND ";
			}
			whereQuery = whereQuery.substring(0, whereQuery.length() - 5);
		}

		// Tables other than shops and cities are sorted newest date first.
		Cursor cursor = db.rawQuery("SELECT * FROM " + tableName +
				whereQuery +
				(tableName != "shops" && tableName != "cities" ? " ORDER BY date DESC" : "") +
				(limit ? " LIMIT " + (start) + ", " + (end - start) : ""), null);

		if (cursor.moveToFirst()) {
			do {
				HashMap<String, Object> tmpOut = new HashMap<>();
				// Values are read by group: text as String, integer as Long, real as Double.
				for (int i = 0; i < 3; i++) {
					for (int j = 0, endCol = columns[i].length; j < endCol; j++) {
						int posColumn = cursor.getColumnIndex(columns[i][j]);
						if (posColumn >= 0) {
							switch (i) {
								case 0:
									tmpOut.put(columns[i][j], cursor.getString(posColumn));
									break;
								case 1:
									tmpOut.put(columns[i][j], cursor.getLong(posColumn));
									break;
								case 2:
									tmpOut.put(columns[i][j], cursor.getDouble(posColumn));
									break;
							}
						}
						else
							tmpOut.put(columns[i][j], (i == 0 ? "" : 0));
					}
				}
				items.add(tmpOut);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return items;
	}

	/**
	 * Returns news
	 *
	 * @return news
	 */
	public List<HashMap<String, Object>> getsItemsFromNews() {
		String cityName = getCityNewsName();
		HashMap<String, String> whereQuery = null;
		// With no news city stored, every row is returned. Otherwise only rows whose region
		// contains the all-regions marker or the city name are returned. Single quotes are doubled
		// so the city fits inside the SQL literal.
		if (!cityName.equals("")) {
			whereQuery = new HashMap<>();
			String region = " LIKE '%" + context.getString(R.string.news_promo_all_regions) + "%'";
			region += " OR region LIKE '%" + cityName.replace("'", "''") + "%'";
			whereQuery.put("region", region);
		}
		return getsItemsFromTable("news", 0, 0, COLUMNS_TABLES[Arrays.asList(LIST_TABLES).indexOf("news")], false, whereQuery);
	}

	/**
	 * Returns promos
	 *
	 * @return promos
	 */
	public List<HashMap<String, Object>> getsItemsFromPromo() {
		String cityName = getCityNewsName();
		HashMap<String, String> whereQuery = null;
		if (!cityName.equals("")) {
			whereQuery = new HashMap<>();
			String region = " LIKE '%" + context.getString(R.string.news_promo_all_regions) + "%'";
			region += " OR region LIKE '%" + cityName.replace("'", "''") + "%'";
			whereQuery.put("region", region);
		}
		return getsItemsFromTable("promo", 0, 0, COLUMNS_TABLES[Arrays.asList(LIST_TABLES).indexOf("promo")], false, whereQuery);
	}

	/**
	 * Returns shops
	 *
	 * @return shops
	 */
	public List<HashMap<String, Object>> getsItemsFromShops() {
		return getsItemsFromTable("shops", 0, 0, COLUMNS_TABLES[Arrays.asList(LIST_TABLES).indexOf("shops")], false, null);
	}

	/**
	 * Returns cities
	 *
	 * @return cities
	 */
	public List<HashMap<String, Object>> getsItemsFromCities() {
		return getsItemsFromTable("cities", 0, 0, COLUMNS_TABLES[Arrays.asList(LIST_TABLES).indexOf("cities")], false, null);
	}

	/**
	 * Returns client days
	 *
	 * @return client days
	 */
	public List<HashMap<String, Object>> getsItemsFromClientDays() {
		String cityName = getCityClientName();
		HashMap<String, String> whereQuery = new HashMap<>();
		// The city filter is an exact match, and is skipped when no client city is stored.
		if (!cityName.equals(""))
			whereQuery.put("city", "='" + cityName.replace("'", "''") + "'");
		// Only client days dated from local midnight today onward are kept. The date column is
		// compared as epoch milliseconds.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long time = today.getTimeInMillis();
		whereQuery.put("date", ">=" + time);
		return getsItemsFromTable("clientdays", 0, 0, COLUMNS_TABLES[Arrays.asList(LIST_TABLES).indexOf("clientdays")], false, whereQuery);
	}

	/**
	 * Returns all client days
	 *
	 * @return all client days
	 */
	public List<HashMap<String, Object>> getsAllItemsFromClientDays() {
		return getsItemsFromTable("clientdays", 0, 0, COLUMNS_TABLES[Arrays.asList(LIST_TABLES).indexOf("clientdays")], false, null);
	}

	/**
	 * Returns items from current table
	 *
	 * @return items from current table
	 */
	public List<HashMap<String, Object>> getsItemsFromCurrentTable() {
		List<HashMap<String, Object>> list;
		String curTbl = getCurrentTable();
		if (curTbl == "")
			list = new ArrayList<>();
		else {
			int numTable = Arrays.asList(LIST_TABLES).indexOf(curTbl);
			if (numTable < 0)
				list = new ArrayList<>();
			else {
				String[][] cols = COLUMNS_TABLES[numTable];
				list = getsItemsFromTable(curTbl, 0, 0, cols, false, null);
			}
		}
		return list;
	}

	/**
	 * Returns items from table into selected range
	 *
	 * @param start - start position
	 * @param end - end position
	 * @return items
	 */
	public List<HashMap<String, Object>> getsItemsFromNews(int start, int end) {
		return getsItemsFromTable("news", start, end, COLUMNS_TABLES[Arrays.asList(LIST_TABLES).indexOf("news")], true, null);
	}

	/**
	 * Returns items from table into selected range
	 *
	 * @param start - start position
	 * @param end - end position
	 * @return items
	 */
	public List<HashMap<String, Object>> getsItemsFromPromo(int start, int end) {
		return getsItemsFromTable("promo", start, end, COLUMNS_TABLES[Arrays.asList(LIST_TABLES).indexOf("promo")], true, null);
	}

	/**
	 * Returns items from table into selected range
	 *
	 * @param start - start position
	 * @param end - end position
	 * @return items
	 */
	public List<HashMap<String, Object>> getsItemsFromShops(int start, int end) {
		return getsItemsFromTable("shops", start, end, COLUMNS_TABLES[Arrays.asList(LIST_TABLES).indexOf("shops")], true, null);
	}

	/**
	 * Returns items from current table into selected range
	 *
	 * @param start - start position
	 * @param end - end position
	 * @return items
	 */
	public List<HashMap<String, Object>> getsItemsFromCurrentTable(int start, int end) {
		List<HashMap<String, Object>> list;
		String curTbl = getCurrentTable();
		if (curTbl == "")
			list = new ArrayList<>();
		else {
			int numTable = Arrays.asList(LIST_TABLES).indexOf(curTbl);
			if (numTable < 0)
				list = new ArrayList<>();
			else {
				String[][] cols = COLUMNS_TABLES[numTable];
				list = getsItemsFromTable(curTbl, start, end, cols, true, null);
			}
		}
		return list;
	}

	/**
	 * Returns a count of table items
	 *
	 * @param tableName - table name
	 * @return a count of table items
	 */
	private long countItemsOfTable(String tableName) {
		SQLiteDatabase db = this.getReadableDatabase();
		// An empty table counts as 0.
		long count = DatabaseUtils.queryNumEntries(db, tableName);

		return count;
	}

	/**
	 * Returns a count of news items
	 *
	 * @return a count of news items
	 */
	public long countItemsOfNews() {
		return countItemsOfTable("news");
	}

	/**
	 * Returns a count of promo items
	 *
	 * @return a count of promo items
	 */
	public long countItemsOfPromo() {
		return countItemsOfTable("promo");
	}

	/**
	 * Returns a count of shop items
	 *
	 * @return a count of shop items
	 */
	public long countItemsOfShops() {
		return countItemsOfTable("shops");
	}

	/**
	 * Returns a count of city items
	 *
	 * @return a count of city items
	 */
	public long countItemsOfCities() {
		return countItemsOfTable("cities");
	}

	/**
	 * Returns a count of client day items
	 *
	 * @return a count of client day items
	 */
	public long countItemsOfClientDays() {
		return countItemsOfTable("clientdays");
	}

	/**
	 * Returns a count of items in current table
	 *
	 * @return a count of items in current table
	 */
	public long countItemsOfCurrentTable() {
		long count = 0;
		String curTbl = getCurrentTable();
		// With no current table set, 0 is returned without touching the database.
		if (curTbl != "")
			count = countItemsOfTable(curTbl);
		return count;
	}

	/**
	 * Removes one or a few items from table
	 *
	 * @param tableName - table name
	 * @param where - where call
	 */
	private void deleteFromTable(String tableName, String where) {
		String whereQuery = "";
		// A null where removes every row in the table.
		if (where != null)
			whereQuery = " WHERE " + where;
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM " + tableName + whereQuery);
	}

	/**
	 * Removes items matching a where clause with bound arguments
	 *
	 * @param tableName - table name
	 * @param where - where call with placeholders
	 * @param args - arguments for placeholders
	 */
	private void deleteFromTable(String tableName, String where, Object[] args) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Values are passed as bound arguments, so quotes in them need no escaping.
		db.execSQL("DELETE FROM " + tableName + " WHERE " + where, args);
	}

	/**
	 * Deletes client days from db
	 *
	 * @param items - client days
	 */
	public void deleteFromClientDays(List<HashMap<String, Object>> items) {
		if (items != null && items.size() != 0) {
			// A row is deleted only when all six columns equal the item's values.
			String where = "city=? AND address=? AND brand=? AND text=? AND date=? AND id_city=?";
			for (int i = 0, countItems = items.size(); i < countItems; i++) {
				HashMap<String, Object> item = items.get(i);
				Object[] args = {
						String.valueOf((String)item.get("city")),
						String.valueOf((String)item.get("address")),
						String.valueOf((String)item.get("brand")),
						String.valueOf((String)item.get("text")),
						item.get("date"),
						item.get("id_city")
				};
				deleteFromTable("clientdays", where, args);
			}
		}
	}

	/**
	 * Clears all items from table
	 *
	 * @param tableName - table name
	 */
	private void clearTable(String tableName) {
		deleteFromTable(tableName, null);
	}

	/**
	 * Clears all news from db
	 */
	public void clearTableNews() {
		clearTable("news");
	}

	/**
	 * Clears all promos from db
	 */
	public void clearTablePromo() {
		clearTable("promo");
	}

	/**
	 * Clears all shops from db
	 */
	public void clearTableShops() {
		clearTable("shops");
	}

	/**
	 * Clears all cities from db
	 */
	public void clearTableCities() {
		clearTable("cities");
	}

	/**
	 * Clears all client days
	 */
	public void clearTableClientDays() {
		clearTable("clientdays");
	}

	/**
	 * Clears all items from current table
	 */
	public void clearTableCurrentTable() {
		String curTbl = getCurrentTable();
		if (curTbl != "")
			clearTable(curTbl);
	}

	/**
	 * Timestamp of last insert of an item in db
	 *
	 * @param tableName - table name
	 * @return a timestamp
	 */
	private long lastInsertToTable(String tableName) {
		SQLiteDatabase db = this.getReadableDatabase();
		long timestamp = 0L;

		// insertdate is stored by SQLite as "YYYY-MM-DD HH:MM:SS" in local time. It is parsed
		// below in the device's default time zone.
		String query = "SELECT insertdate from " + tableName + " order by insertdate DESC limit 1";
		Cursor cursor = db.rawQuery(query, null);

		// An empty table, or a value that fails to parse, yields 0.
		if (cursor != null && cursor.moveToFirst()) {
			String timestampDb = cursor.getString(0);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
			try {
				timestamp = sdf.parse(timestampDb).getTime();
			}
			catch (ParseException e) {
				Log.e("MSG", "Get incorrect format date for last update in client days");
			}
		}
		cursor.close();

		return timestamp;
	}

	/**
	 * Timestamp of last insert of news in db
	 *
	 * @return a timestamp
	 */
	public long lastInsertToNews() {
		return lastInsertToTable("news");
	}

	/**
	 * Timestamp of last insert of promo in db
	 *
	 * @return a timestamp
	 */
	public long lastInsertToPromo() {
		return lastInsertToTable("promo");
	}

	/**
	 * Timestamp of last insert of shops in db
	 *
	 * @return a timestamp
	 */
	public long lastInsertToShops() {
		return lastInsertToTable("shops");
	}

	/**
	 * Timestamp of last insert of client days in db
	 *
	 * @return a timestamp
	 */
	public long lastInsertToClient() {
		return lastInsertToTable("clientdays");
	}

	/**
	 * Timestamp of last insert in current table
	 *
	 * @return a timestamp
	 */
	public long lastInsertToCurrentTable() {
		long timestamp = 0;
		String curTbl = getCurrentTable();
		if (curTbl != "")
			timestamp = lastInsertToTable(curTbl);
		return timestamp;
	}

	/**
	 * Latest date of items in table
	 *
	 * @param tableName - table name
	 * @return a timestamp
	 */
	private long lastDateFromTable(String tableName) {
		SQLiteDatabase db = this.getReadableDatabase();
		String timestamp = "0";

		// date is read as text and parsed as a long. An empty table yields "0", which becomes 0.
		String query = "SELECT date from " + tableName + " order by date DESC limit 1";
		Cursor cursor = db.rawQuery(query, null);

		if (cursor != null && cursor.moveToFirst())
			timestamp = cursor.getString(0);
		cursor.close();

		return Long.parseLong(timestamp);
	}

	/**
	 * Latest date of news in db
	 *
	 * @return a timestamp
	 */
	public long lastDateFromNewsTS() {
		return lastDateFromTable("news");
	}

	/**
	 * Latest date of promo in db
	 *
	 * @return a timestamp
	 */
	public long lastDateFromPromoTS() {
		return lastDateFromTable("promo");
	}

	/**
	 * Earliest date of items in table
	 *
	 * @param tableName - table name
	 * @return a timestamp
	 */
	private long firstDateFromTable(String tableName) {
		SQLiteDatabase db = this.getReadableDatabase();
		String timestamp = "0";

		String query = "SELECT date from " + tableName + " order by date ASC limit 1";
		Cursor cursor = db.rawQuery(query, null);

		if (cursor != null && cursor.moveToFirst())
			timestamp = cursor.getString(0);
		cursor.close();

		return Long.parseLong(timestamp);
	}

	/**
	 * Earliest date of news in db
	 *
	 * @return a timestamp
	 */
	public long firstDateFromNewsTS() {
		return firstDateFromTable("news");
	}

	/**
	 * Earliest date of promo in db
	 *
	 * @return a timestamp
	 */
	public long firstDateFromPromoTS() {
		return firstDateFromTable("promo");
	}

	/**
	 * Latest date of news
	 *
	 * @return latest date of news in db
	 */
	public Date lastDateFromNews() {
		// The stored date is treated as epoch milliseconds. An empty table gives the epoch itself.
		return new Date(lastDateFromNewsTS());
	}

	/**
	 * Latest date of promo
	 *
	 * @return latest date of promo in db
	 */
	public Date lastDateFromPromo() {
		return new Date(lastDateFromPromoTS());
	}

	/**
	 * Returns card number
	 *
	 * @param card - card name
	 * @return a card number
	 */
	private Long getCardNum(String card) {
		Long number = 0L;
		if (!card.equals("")) {
			SQLiteDatabase db = this.getReadableDatabase();

			// The card name is inserted as a column name, so only the fixed names "gold" and
			// "blue" are passed in. The newest users row is used.
			String query = "SELECT " + card + " from users order by insertdate DESC limit 1";
			Cursor cursor = db.rawQuery(query, null);

			// With no users row, the number stays 0.
			if (cursor != null && cursor.moveToFirst())
				number = cursor.getLong(0);
			cursor.close();
		}
		return number;
	}

	/**
	 * Returns gold card number
	 *
	 * @return gold card number
	 */
	public Long getGoldCard() {
		return getCardNum("gold");
	}

	/**
	 * Returns blue card number
	 *
	 * @return blue card number
	 */
	public Long getBlueCard() {
		return getCardNum("blue");
	}

	/**
	 * Sets card number
	 *
	 * @param card - card name
	 * @param number - card number
	 */
	private void setCardNum(String card, Long number) {
		// Negative numbers are ignored.
		if (!card.equals("") && number >= 0) {
			SQLiteDatabase db = this.getWritableDatabase();
			// The UPDATE has no WHERE, so every users row is changed. It affects nothing unless a
			// row exists, which is why callers run createUser first.
			SQLiteStatement sqst = db.compileStatement("UPDATE users set " + card + " = " + number);
			sqst.execute();
		}
	}

	/**
	 * Sets gold card number
	 *
	 * @param number - card number
	 */
	public void setGoldCard(Long number) {
		// The card is set only after a users row is known to exist.
		if (createUser())
			setCardNum("gold", number);
	}

	/**
	 * Sets blue card number
	 *
	 * @param number - card number
	 */
	public void setBlueCard(Long number) {
		if (createUser())
			setCardNum("blue", number);
	}

	/**
	 * Returns city name
	 *
	 * @param cityType - city type
	 * @return city name
	 */
	private String getCityName(String cityType) {
		String cityName = "";
		if (!cityType.equals("")) {
			SQLiteDatabase db = this.getReadableDatabase();

			// The column name is inserted into the SQL, so only "citynews" and "cityclient" are
			// passed in. With no users row, an empty string is returned.
			String query = "SELECT " + cityType + " from users order by insertdate DESC limit 1";
			Cursor cursor = db.rawQuery(query, null);

			if (cursor != null && cursor.moveToFirst())
				cityName = cursor.getString(0);
			cursor.close();
		}
		return cityName;
	}

	/**
	 * Returns city news name
	 *
	 * @return city news name
	 */
	public String getCityNewsName() {
		return getCityName("citynews");
	}

	/**
	 * Returns city client days name
	 *
	 * @return city client days name
	 */
	public String getCityClientName() {
		return getCityName("cityclient");
	}

	/**
	 * Set a city name
	 *
	 * @param cityType - city type
	 * @param cityName - city name
	 */
	private void setCity(String cityType, String cityName) {
		if (!cityType.equals("")) {
			SQLiteDatabase db = this.getWritableDatabase();
			// Single quotes are doubled so the name stays inside the SQL literal. A null name is
			// stored as the text "null".
			SQLiteStatement sqst = db.compileStatement("UPDATE users set " + cityType + " = '" + String.valueOf(cityName).replace("'", "''") + "'");
			sqst.execute();
		}
	}

	/**
	 * Set a city news name
	 *
	 * @param cityName - city name
	 */
	public void setCityNews(String cityName) {
		if (createUser())
			setCity("citynews", cityName);
	}

	/**
	 * Set a city client days name
	 *
	 * @param cityName - city name
	 */
	public void setCityClient(String cityName) {
		if (createUser())
			setCity("cityclient", cityName);
	}

	/**
	 * Create user
	 *
	 * @return true on success or false in other case
	 */
	private boolean createUser() {
		boolean added;
		// A single default row is inserted only when the users table is empty, so repeated calls
		// keep one row.
		if (!checkUser()) {
			List<HashMap<String, Object>> users = new ArrayList<>();
			HashMap<String, Object> user = new HashMap<>();
			user.put("gold", 0);
			user.put("blue", 0);
			user.put("citynews", "");
			user.put("cityclient", "");
			users.add(user);
			added = addItemToTable("users", users, COLUMNS_TABLES[Arrays.asList(LIST_TABLES).indexOf("users")]);
		}
		else
			added = true;
		return added;
	}

	/**
	 * Checks for exist users
	 *
	 * @return true if user exists, otherwise false
	 */
	private boolean checkUser() {
		boolean bExist;
		SQLiteDatabase db = this.getReadableDatabase();
		// Any row at all counts as an existing user.
		bExist = (DatabaseUtils.queryNumEntries(db, "users") > 0);
		return bExist;
	}
}
