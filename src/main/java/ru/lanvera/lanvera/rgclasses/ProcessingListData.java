package ru.lanvera.lanvera.rgclasses;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.lanvera.lanvera.R;

public class ProcessingListData implements CustEventListener.Listener {
	
	public interface ProccessingData {
		void ShowDetail(String date, String url, String title, String page, int pageNum, Boolean next_news);
		void ShowShop(double lat, double lng, String address);
		void UpdateMarkersOnMap();
		void UpdateClientCities();
		void ChangeDownloadState(String page, int state);
	}
	
	private RGDB rgdb;
	private FragmentActivity activity;
	private Context context;
	private ProccessingData proccessingData;
	
	/**
	 * These are genitive month names indexed by Calendar.MONTH, 0 to 11, used in date labels.
	 */
	public static final String[] MONTHS = new String[]{"Января", "Февраля", "Марта", "Апреля", "Мая", "Июня", "Июля", "Августа", "Сентября", "Октября", "Ноября", "Декабря"};
	/**
	 * The time of the last shown toast in ms. 0 means none has been shown yet.
	 */
	private long lastToastTime = 0; 
	private long lastClientDaysCheckingTime = 0;
	public int newsCurPosition = 0;
	public int promoCurPosition = 0;
	private Location lastMyLocation;
	private GPSTracker gpsTracker;
	private int screenWidth;
	/**
	 * A distance in metres, compared against Location.distanceTo.
	 */
	private static final Float DIST_FOR_CHANGE = 10f;
	private View clientDaysView = null;
	private Boolean clientCityChanged = false;
	/**
	 * This flag is set while a "next item" request waits for older news to arrive.
	 */
	private Boolean nextNewsProccess = false;
	private Boolean promoNewsProccess = false;
	
	/**
	 * proccessingData stays null with this constructor, so detail display, shop picking, marker
	 * updates and download state changes need the other one.
	 */
	public ProcessingListData(FragmentActivity act, Context con, int screenWidth) {
		activity = act;
		context = con;
		rgdb = new RGDB(con);
		gpsTracker = new GPSTracker(con);
		this.screenWidth = screenWidth;
	}
	
	public ProcessingListData(FragmentActivity act, Context con, ProccessingData proccessingData, GPSTracker gpsTracker, int screenWidth) {
		activity = act;
		context = con;
		this.proccessingData = proccessingData;
		rgdb = new RGDB(con);
		this.gpsTracker = gpsTracker;
		this.screenWidth = screenWidth;
	}
	
	private void getDataFromUrl(String url, String sourceName, Boolean getNewAnywayParam, Boolean showMsg) {
		CustEventListener listener = new CustEventListener();
		listener.addListener(this);
		RGHttp httpReq = new RGHttp(activity, sourceName, listener, getNewAnywayParam, showMsg);
		httpReq.execute(url);
	}
	
	public void updPromo(Boolean getNewAnywayParam, Boolean showMsg) {
		
		// запуск спиннера загрузки
		enablingProgressScreen("promo", true);
		
		//получаем все акции из БД
		List<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();
		
		// With getNewAnywayParam set, the table is skipped and a network load is always attempted;
		// outPromo then gets that flag as showMsg.
		if (!getNewAnywayParam) {
			values = rgdb.getsItemsFromPromo();
		}
				
		// если значения пусты, то загружаем из сети если есть к ней доступ
		if (values.size() == 0) {			
			// формируем дату, с которой следует получить список новостей
			String date = checkDataForPN("promo");
			if(date != "") {
				this.getDataFromUrl(activity.getString(R.string.url_promo) + "?date=" + date, "promo", getNewAnywayParam, showMsg);
			}
		}
		// если значения есть, то выводим данные из БД
		else {
			outPromo(values, getNewAnywayParam);
		}
	}
	
	public void dwnOldPromo() {
		
		// запуск спиннера загрузки
		enablingProgressScreen("promo", true);
		
		// формируем дату, с которой следует получить список новостей
		String date = checkDataForPNOld("promo");
		if(date != "") {
			this.getDataFromUrl(activity.getString(R.string.url_promo) + "?" + date, "promo", false, false);
		}
		else {
			enablingProgressScreen("promo", false);
		}
	}
	
	public void updNews(Boolean getNewAnywayParam, Boolean showMsg) {
		
		// запуск спиннера загрузки
		enablingProgressScreen("news", true);
		
		//получаем все новости из БД
		List<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();
		
		// With getNewAnywayParam set, the table is skipped and a network load is always attempted;
		// outNews then gets that flag as showMsg.
		if (!getNewAnywayParam) {
			values = rgdb.getsItemsFromNews();
		}
		
		// если значения пусты, то загружаем из сети если есть к ней доступ
		if (values.size() == 0) {
			// формируем дату, с которой следует получить список новостей
			String date = checkDataForPN("news");
			if(date != "") {
				this.getDataFromUrl(activity.getString(R.string.url_news) + "?date=" + date, "news", getNewAnywayParam, showMsg);
			}
		}
		// если значения есть, то выводим данные из БД
		else {
			outNews(values, getNewAnywayParam);
		}
	}
	
	public void dwnOldNews() {
		
		// запуск спиннера загрузки
		enablingProgressScreen("news", true);
		
		// формируем дату, с которой следует получить список новостей
		String date = checkDataForPNOld("news");
		if(date != "") {
			this.getDataFromUrl(activity.getString(R.string.url_news) + "?" + date, "news", false, false);
		}
		else {
			enablingProgressScreen("news", false);
		}
	}
	
	public void updShops() {
		
		// запуск спиннера загрузки
		enablingProgressScreen("shops", true);
		
		// получаем все магазины из БД
		List<HashMap<String, Object>> jsonArr = rgdb.getsItemsFromShops();
	   		
		// если значения пусты, то загружаем из сети если есть к ней доступ
		if (jsonArr.size() == 0) {
			// Shops are requested only when none are stored. There is no date window here.
			this.getDataFromUrl(activity.getString(R.string.url_shops), "shops", false, false);
		}
		else {
			outShops(jsonArr, false);
		}
	}
	
	public void updCitiesClient(View v, Boolean getFromServer) {
		// A null view keeps the view from the previous call; outCitiesClient does nothing until
		// some view has been given.
		if(v != null) {
			clientDaysView = v;
		}
		List<HashMap<String, Object>> jsonArr = rgdb.getsItemsFromCities();
		// The server is asked only when the cities table is empty and getFromServer is true.
		if(jsonArr.size() > 0 || !getFromServer) {
			outCitiesClient(jsonArr);
		}
		else {
			// запуск спиннера загрузки городов клиента
			enablingCitiesProgressScreen(true);
			// The cities spinner is switched off again in outCitiesClient, or on a connection
			// error.
			this.getDataFromUrl(activity.getString(R.string.url_client_days_cities), "cities", false, false);
		}
	}
	
	public void checkUpdClientDays(Boolean show) {
		// The last insert time is read from the table only while the cached value is not positive.
		// After that, compareNewClientDaysData keeps it current.
		if(lastClientDaysCheckingTime <= 0) {
			lastClientDaysCheckingTime = rgdb.lastInsertToClient();
		}
		long currentTime = new Date().getTime();
		// 1000 * 60 * 60 * 3 = 10,800,000 ms, which is three hours. A zero time or an older one
		// triggers a server fetch; otherwise the table is shown only when asked or when the city
		// changed.
		if(lastClientDaysCheckingTime == 0 ||
			(currentTime - lastClientDaysCheckingTime) > 1000 * 60 * 60 * 3) {
			updClientDaysFromServer(true);
		}
		else {
			if(show || clientCityChanged) {
				// Inside the three-hour window the table is shown only on request or after the
				// city changed.
				updClientDaysFromDb(true);
			}
		}
	}
	
	/**
	 * Обновление акций для клиентов с сервера
	 */
	public void updClientDaysFromServer(Boolean spinnerShow) {
		enablingClientProgressScreen(spinnerShow);
		this.getDataFromUrl(activity.getString(R.string.url_client_days_promo), "clientdays", false, false);
	}
	
	/**
	 * Обновление акций для клиентов из БД
	 */
	public void updClientDaysFromDb(Boolean getFromServer) {
		List<HashMap<String, Object>> jsonArr = rgdb.getsItemsFromClientDays();
		// Records found in the table, or a caller that forbids a server request, lead to showing
		// the table as it is, even when empty.
		if(jsonArr.size() > 0 || !getFromServer) {
			outClientDays(jsonArr);
		}
		else {
			updClientDaysFromServer(true);
		}
	}
	
	
	private static final int COMPARE_NEW_CLIENT_DAYS_STATUS_OLD_INFO = 0;
	private static final int COMPARE_NEW_CLIENT_DAYS_STATUS_NOT_HAVE_NEW = 1;
	private static final int COMPARE_NEW_CLIENT_DAYS_STATUS_HAVE_NEW = 2;
	/**
	 * Сравнение новых полученных датых для клиентов с записями в БД
	 * @param newListData
	 * в функцию передаем данные, полученные с сервера
	 * @return статус сравнения
	 */
	private int compareNewClientDaysData(List<HashMap<String, Object>> newListData) {
		
		// The check time is stamped before any comparison, so checkUpdClientDays waits another
		// three hours even when the server sent nothing current.
		lastClientDaysCheckingTime = new Date().getTime();
		
		//сверяем каждый пришедший итем с записями в БД
		// записи БД за прошедшие дни исключаем из сравнения
		// если в БД не осталось актуальных записей, то очищаем таблицу записей, затем заносим все пришедшие из полученных данных
		int returnStatus;
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// today is local midnight of the current day, so an item dated any time today still counts
		// as current.
		long today = cal.getTimeInMillis();
		
		int size = newListData.size();
		
		//удаляем из новых записей, записи, датированные прошедим числом
		for(int i = 0; i < size; i++) {
			// Removing at i shifts the next element into i, so i and size are both stepped back.
			// Example: for [past, future], the past item is removed at i = 0, i becomes -1 and
			// then 0 again, and size becomes 1.
			if((long)(newListData.get(i)).get("date") < today) {
				newListData.remove(i);
				i--;
				size--;
			}
		}
		
		// если нет новых записей, то ничего не делаем и текущий статус - старые данные
		if(size <= 0) {
			returnStatus = COMPARE_NEW_CLIENT_DAYS_STATUS_OLD_INFO;
		}
		else {
			// получаем все данные из БД
			List<HashMap<String, Object>> valuesDb = rgdb.getsAllItemsFromClientDays();
			int sizeDb = valuesDb.size();
			
			// если в базе нет записей, то просто загоняем все новые туда и текущий статус "есть новое"
			if(sizeDb == 0) {
				rgdb.addItemToClientDays(newListData);
				returnStatus = COMPARE_NEW_CLIENT_DAYS_STATUS_HAVE_NEW;
			}
			// если в БД не пусто, то сравниваем
			else {
				
				List<HashMap<String, Object>> listItemsForDeleting = new ArrayList<HashMap<String,Object>>();
				
				//перебираем записи из БД
				for(int i=0; i<sizeDb; i++) {
					
					HashMap<String,Object> dbItem = valuesDb.get(i);
					
					//если запись из БД датирована прошедшей датой
					if((long)dbItem.get("date") < today) {
						// это нужно чтобы исключить ее из дальнейшего сравнения
						valuesDb.remove(i);
						i--;
						sizeDb--;
					}
					else {
						
						// если в списке полученных значений, такого итема нет, то добавляем в список на удаление из БД
						int newItemSearchResult = newListData.indexOf(dbItem);
						if(newItemSearchResult < 0) {
							listItemsForDeleting.add(dbItem);
						}
						else {	
							//если же такое значение найдено, то удаляем его из списка полученных данных
							// следует помнить, что нам не нужно удалять соответствующую запись из БД
							// это нужно чтобы исключить занесение в БД дубликатов
							newListData.remove(newItemSearchResult);
						}
					}
				}
				
				// если в БД остались актуальные записи
				if (sizeDb > 0) {
					// по умолчанию считаем, что новых записей нет
					returnStatus = COMPARE_NEW_CLIENT_DAYS_STATUS_NOT_HAVE_NEW;
					
					//если в полученных данных еще что-то осталось после исключения из него одинаковых записей БД
					if(newListData.size() > 0) {
						//добавляем их в БД
						rgdb.addItemToClientDays(newListData);
						returnStatus = COMPARE_NEW_CLIENT_DAYS_STATUS_HAVE_NEW;
					}
					
					//если остались записи, которые следует удалить после исключения из них одинаковых с новыми, то эти старые записи удаляем
					if(listItemsForDeleting.size() > 0) {
						rgdb.deleteFromClientDays(listItemsForDeleting);
						returnStatus = COMPARE_NEW_CLIENT_DAYS_STATUS_HAVE_NEW;
					}
				}
				// если в БД только датированные прошедшим числом записи
				else {					
					// если это так, то мы просто удаляем записи и добавляем оставшиеся, а их получается все
					rgdb.clearTableClientDays();
					rgdb.addItemToClientDays(newListData);
					returnStatus = COMPARE_NEW_CLIENT_DAYS_STATUS_HAVE_NEW;
				}
			}
		}
		
		return returnStatus;
	}
	
	public void outCitiesNews(View v) {
		final View viewBlock = v;
		if(viewBlock != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					
					PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) viewBlock.findViewById(R.id.cities_list);
					if(mPullRefreshListView != null) {
						final ListView listView = mPullRefreshListView.getRefreshableView();
						if(listView == null) { showLimitToast(activity.getString(R.string.error_have)); }
						else {
							if(listView.getAdapter() == null) {
							
								// иконку убираем
								ImageView citiesBackImage = (ImageView) viewBlock.findViewById(R.id.cities_list_image);
								if(citiesBackImage != null) {
									citiesBackImage.setVisibility(View.GONE);
								}
							
								String cityName = rgdb.getCityNewsName();
								String curName = "";
								for(int i = 0; i < citiesNewsList.size(); i++) {
									curName = (String)citiesNewsList.get(i).get("name");
									// The check mark goes on the row whose name equals the saved
									// city, or on "all cities" when the saved name is empty.
									citiesNewsList.get(i).put("check", (cityName.equals(curName) || ((cityName.equals("")) && (curName.equals(activity.getString(R.string.city_all_cities))))));
								}
							
								// создаем адаптер
								CitiesAdapter adapter = new CitiesAdapter(viewBlock.getContext(), citiesNewsList);
	
								// настраиваем список
								listView.setAdapter(adapter);
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> citiesList, View viewButton, int position, long id) {
									
										ToggleButton itemCheck = (ToggleButton)viewButton.findViewById(R.id.item_check);
										// если нажали на выбранный уже город, то ничего не делаем
										if(!itemCheck.isChecked()) {
										
											//блокируем список на время обновления
											listView.setEnabled(false);
										
											// получаем название выбранного города
											HashMap<String, Object> city = (HashMap<String, Object>)citiesList.getItemAtPosition(position);
											String cityName = (String)city.get("name");
										
											//меняем имя в кнопке
											TextView cityNewsNameField = (TextView) activity.findViewById(R.id.news_city_name);
											cityNewsNameField.setText(cityName);
										
											//выставляем отметку
											itemCheck.toggle();			
											
											// The row position includes the list header, so
											// position - 1 is the index in citiesNewsList.
											int pos = position - 1;
											for(int i = 0; i < citiesNewsList.size(); i++) {
												citiesNewsList.get(i).put("check", (i == pos));
											}
										
											//если пользователь выбрал другой город
											HashMap<String, Object> currentCity = citiesNewsList.get(position-1);
											// сохраняем новый город и обновляем список
											rgdb.setCityNews((int)currentCity.get("id") > 0 ? cityName : "");
											// Both positions are reset because the news and promo
											// lists are reloaded for the new city.
											newsCurPosition = 0;
											promoCurPosition = 0;
										
											//вызываем обновление новостей и акций
											updNews(false, false);
											updPromo(false, false);
										
											//обновляем список городов
											outCitiesNews(viewBlock);
										}
									}
								});						
							}
							else {
								((CitiesAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).updateContent(citiesNewsList);
							}
							//разблокируем список
							listView.setEnabled(true);
						}
					}
				}
			});
		}
	}
	
	public void outCitiesClient(List<HashMap<String, Object>> listData) {
				
		enablingCitiesProgressScreen(false);
		
		if(clientDaysView != null) {
			final View viewBlock =  clientDaysView;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					
					PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) viewBlock.findViewById(R.id.cities_list);
					if(mPullRefreshListView != null) {
						final ListView listView = mPullRefreshListView.getRefreshableView();
						if(listView == null) { showLimitToast(activity.getString(R.string.error_have)); }
						else {
							
							String cityName = rgdb.getCityClientName();
							for(int i = 0; i < listData.size(); i++) {
									String curName = (String)listData.get(i).get("name");
									listData.get(i).put("check", cityName.equals(curName));
							}
							
							// The client cities are ordered with Moscow and Saint Petersburg
							// first, after the check marks are set.
							Collections.sort(listData, new MapComparator("name"));
							
							if(listView.getAdapter() == null) {
								
								// иконку убираем
								ImageView citiesBackImage = (ImageView) viewBlock.findViewById(R.id.cities_list_image);
								if(citiesBackImage != null) {
									citiesBackImage.setVisibility(View.GONE);
								}
								
								// создаем адаптер
								CitiesAdapter adapter = new CitiesAdapter(viewBlock.getContext(), listData);
		
								// настраиваем список
								listView.setAdapter(adapter);
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> citiesList, View viewButton, int position, long id) {
										
										ToggleButton itemCheck = (ToggleButton)viewButton.findViewById(R.id.item_check);
										// если нажали на выбранный уже город, то ничего не делаем
										if(!itemCheck.isChecked()) {
											
											// получаем название выбранного города
											HashMap<String, Object> city = (HashMap<String, Object>)citiesList.getItemAtPosition(position);
											String cityName = (String)city.get("name");
											
											//меняем имя в кнопке
											TextView cityClientNameField = (TextView) activity.findViewById(R.id.client_city_name);
											cityClientNameField.setText(cityName);
											
											//если пользователь выбрал другой город
											rgdb.setCityClient(cityName);
											for(int i = 0; i < listData.size(); i++) {
													listData.get(i).put("check", cityName.equals(listData.get(i).get("name")));
											}
											
											//обновляем список городов
											outCitiesClient(listData);
											
											//отмечаем, что выбран новый город
											clientCityChanged = true;
										}
									}
								});						
							}
							else {
								((CitiesAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).updateContent(listData);
							}
						}
					}
				}
			});
		}
	}
	
	private void enablingCitiesProgressScreen(final Boolean visible) {
		if(clientDaysView != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					
					if(!visible) {
						// останавливаем спиннер обновления
						PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) clientDaysView.findViewById(R.id.cities_list);
						if(mPullRefreshListView != null) {
							mPullRefreshListView.onRefreshComplete();
						}
					}
					
					// обрабатываем спиннер загрузки, если он не был отключен
					RelativeLayout progressSpinner = (RelativeLayout) clientDaysView.findViewById(R.id.circleProgressCities);
					if(progressSpinner != null) {
						progressSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				}
			});
		}
	}
	
	public void outClientDays(List<HashMap<String, Object>> listData) {
				
		enablingClientProgressScreen(false);
		
		// The city change is counted as handled once any client day list has been shown.
		clientCityChanged = false;
		
		// An empty list shows the "no records" block instead of the list.
		if(listData.size() == 0) {
			showClientDaysEmptyBlock();
		}
		else {			
			
			// показываем настройки регионов и списков
			final LinearLayout citySettingsBlock = (LinearLayout) activity.findViewById(R.id.client_days_settings);
			if(citySettingsBlock != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						citySettingsBlock.setVisibility(View.VISIBLE);
						
						// ищем список и блоки сообщений
						PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) activity.findViewById(R.id.client_promos_list);
						LinearLayout emptyBlock = (LinearLayout) activity.findViewById(R.id.client_promos_empty);
						LinearLayout stillNotUpdatedBlock = (LinearLayout) activity.findViewById(R.id.client_promos_still_not_update);
						
						// прячем блоки с сообщениями о том, что в списке нет записей ии тому что данные не обновлены
						if(emptyBlock != null) {
							emptyBlock.setVisibility(View.GONE);
						}
						if(stillNotUpdatedBlock != null) {
							stillNotUpdatedBlock.setVisibility(View.GONE);
						}
						
						if(mPullRefreshListView != null) {
							// показываем список
							mPullRefreshListView.setVisibility(View.VISIBLE);
							
							ListView listView = mPullRefreshListView.getRefreshableView();
							if(listView == null) { showLimitToast(activity.getString(R.string.error_have)); }
							else {
								
								// Items are grouped into one section per distinct date value.
								HashMap<Date, List<HashMap<String, Object>>> clientDaysList = getListClientDaysBySections(listData);
								
								//сортируем ключи по убыванию
								List<Date> sortedList = new ArrayList<Date>(clientDaysList.keySet());
								Collections.sort(sortedList, new Comparator<Date>() {
							        @Override
							        public int compare(Date o1, Date o2) {
							        	// Never returns 0. The keys come from a HashMap, so no two
							        	// are equal.
							        	return o1.after(o2) ? -1 : 1;
							        }
								});
								
								Calendar calendar = Calendar.getInstance();
								ClientDaysAdapter adapter;
								
								// On the first call an adapter is created. On later calls the
								// wrapped adapter is emptied and refilled, then set again.
								if(listView.getAdapter() == null) {
									// если список секций пуст - создаем адаптер
									adapter = new ClientDaysAdapter(activity.getApplicationContext());	
								}					
								else {
									// если список секций не пуст - получаем адаптер, модифицируем и перепривязываем
									adapter = (ClientDaysAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
									adapter.deleteAllSections();
								}
								
								// sortedList is in descending order, and walking it from the end
								// adds sections oldest first.
								for(int i = sortedList.size() - 1; i >= 0; i--) {
									ClientDaysElementsAdapter clientDayadapter = new ClientDaysElementsAdapter(activity.getApplicationContext(), clientDaysList.get(sortedList.get(i)));
									calendar.setTime(sortedList.get(i));
									// The title is "day month year". MONTHS is indexed by
									// Calendar.MONTH, 0 to 11; for example, index 2 gives "Марта".
									String dateItem = calendar.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR);
									adapter.addSection(dateItem, clientDayadapter);							
								}			
								listView.setAdapter(adapter);							
							}
						}
					}
				});
			}
		}
	}
	
	private void showClientDaysEmptyBlock() {
		final LinearLayout citySettingsBlock = (LinearLayout) activity.findViewById(R.id.client_days_settings);
		if(citySettingsBlock != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					citySettingsBlock.setVisibility(View.VISIBLE);
					PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) activity.findViewById(R.id.client_promos_list);
					LinearLayout emptyBlock = (LinearLayout) activity.findViewById(R.id.client_promos_empty);
					LinearLayout stillNotUpdatedBlock = (LinearLayout) activity.findViewById(R.id.client_promos_still_not_update);
					mPullRefreshListView.setVisibility(View.GONE);
					stillNotUpdatedBlock.setVisibility(View.GONE);
					emptyBlock.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	private void showClientDaysStillNotUpdatedBlock() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout citySettingsBlock = (LinearLayout) activity.findViewById(R.id.client_days_settings);
				citySettingsBlock.setVisibility(View.VISIBLE);
				PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) activity.findViewById(R.id.client_promos_list);
				LinearLayout emptyBlock = (LinearLayout) activity.findViewById(R.id.client_promos_empty);
				LinearLayout stillNotUpdatedBlock = (LinearLayout) activity.findViewById(R.id.client_promos_still_not_update);
				mPullRefreshListView.setVisibility(View.GONE);
				emptyBlock.setVisibility(View.GONE);
				stillNotUpdatedBlock.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void enablingClientProgressScreen(final Boolean visible) {
		
		if(!visible) {
			// останавливаем спиннер обновления
			Timer timerRefresh = new Timer();
			timerRefresh.schedule(new TimerTask() {
	            public void run() {
	            	timerRefresh.cancel();
	            	// The pull-to-refresh completion runs 500 ms later: the lookup happens on the
	            	// timer thread and the call is posted to the UI thread.
	            	PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) activity.findViewById(R.id.client_promos_list);
	     			if(mPullRefreshListView != null) {
	     				activity.runOnUiThread(new Runnable() {
							public void run() {
								mPullRefreshListView.onRefreshComplete();
							}
						});
	     			}
	            }
	        }, 500);
		}
		
		// This runs at once, independently of the delayed refresh completion above.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// обрабатываем спиннер загрузки, если он не был отключен
				RelativeLayout progressSpinner = (RelativeLayout) activity.findViewById(R.id.circleProgressClientDays);
				if(progressSpinner != null) {
					progressSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			}
		});
	}
	
	private HashMap<Date, List<HashMap<String, Object>>> getListClientDaysBySections(List<HashMap<String, Object>> list) {
		//формируем секции
		HashMap<Date, List<HashMap<String, Object>>> clientDaysList = new HashMap<Date, List<HashMap<String, Object>>>();
		HashMap<String, Object> item;
		List<HashMap<String, Object>> itemList; 
		Date time;
		
		int countItems = list.size();
		for(int i = 0; i < countItems; i++) {
			item = list.get(i);
			// Items are grouped by the exact millisecond value, so two items on the same day with
			// different times form separate sections. Items with a date of 0 or less get no
			// section.
			long timeStampItem = (long)item.get("date");
			if (timeStampItem > 0) {
				time = new Date(timeStampItem);
				if(!clientDaysList.containsKey(time)) {
					itemList = new ArrayList<HashMap<String, Object>>();
				}
				else {
					itemList = clientDaysList.get(time);
				}
				itemList.add(item);
				clientDaysList.put(time, itemList);
			}
		}
		return clientDaysList;
	}
	
	private void outPromo(final List<HashMap<String, Object>> list, final Boolean showMsg) {
		if (list.size() > 0) {
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Fragment fragmentPromo = activity.getSupportFragmentManager().findFragmentById(R.id.list_promo);
					if(fragmentPromo == null) { Log.d("MSG", "promo fragment not created"); }
					else {
						View view = fragmentPromo.getView();
						if (view != null) {
							

							PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.newsList);
							final ListView listView = mPullRefreshListView.getRefreshableView();
							if(listView == null && showMsg) { showLimitToast(activity.getString(R.string.not_promo)); }							
							
							if (listView.getAdapter() == null) {	
								
								// иконку убираем
								ImageView backLogo = (ImageView) view.findViewById(R.id.newsList_icon_logo);
								if (backLogo.getVisibility() != View.GONE) {
									backLogo.setVisibility(View.GONE);
								}
								
								// создаем адаптер
								PromoAdapter adapter = new PromoAdapter(view.getContext(), list, screenWidth);
		
								// настраиваем список
								listView.setAdapter(adapter);
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> promoList, View view, int position, long id) {
										// выбираем запись
										HashMap<String, Object> item = (HashMap<String, Object>)promoList.getItemAtPosition(position);
										
										// формируем дату
										Date day = new Date(((Number)item.get("date")).longValue());
										Calendar calendar = Calendar.getInstance();
										calendar.setTime(day);
										// The detail date is "day month" without the year.
										String dateNews = calendar.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[calendar.get(Calendar.MONTH)];
										// выподим детальную информацию
										updateDetail(dateNews, (String)item.get("path"), (String)item.get("title"), "promo", 1, false);
										// запоминаем текущую позицию в списке, чтобы потом можно было переходить к следующей позиции
										promoCurPosition = position;
									}
								});
							}
							else {
								((PromoAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).updateContent(list);
							}
						}
					}
				}
			});			
		}
		else if (showMsg) {
			showLimitToast(activity.getString(R.string.not_promo));
		}
		
		// останавливаем спиннер загрузки
		enablingProgressScreen("promo", false);
	}
	
	/**
	 * These are fixed city entries for the news and promo filter. The "check" values are
	 * overwritten each time the list is shown, and "id" 0 marks "all cities".
	 */
	private static List<HashMap<String, Object>> citiesNewsList = new ArrayList<HashMap<String, Object>>();
	static {
		
		HashMap<String, Object> city;
		
		// Moscow
		city = new HashMap<String, Object>();
		city.put("name", "Москва");
		city.put("id", 523);
		city.put("check", false);
		citiesNewsList.add(city);
		
		// SPB
		city = new HashMap<String, Object>();
		city.put("name", "Санкт-Петербург");
		city.put("id", 671);
		city.put("check", false);
		citiesNewsList.add(city);
		
		// Regions
		city = new HashMap<String, Object>();
		city.put("name", "Регионы");
		city.put("id", 672);
		city.put("check", false);
		citiesNewsList.add(city);
		
		// All cities
		city = new HashMap<String, Object>();
		city.put("name", "Все города");
		city.put("id", 0);
		city.put("check", false);
		citiesNewsList.add(city);
	}
	
 	
	
	class MapComparator implements Comparator<HashMap<String, Object>> {
        private final String key;
        private final String spb;
        private final String moscow;

        public MapComparator(String key) {
            this.key = key;
            moscow = activity.getString(R.string.city_moscow);
            spb = activity.getString(R.string.city_spb);
        }

        /**
         * Moscow sorts first, Saint Petersburg second, and all other names in String.compareTo
         * order. The names come from string resources, not from the list.
         */
        public int compare(HashMap<String, Object> first, HashMap<String, Object> second) {
        	
        	String firstVal = (String) first.get(key);
        	String secondVal = (String) second.get(key);
        	
            int result;
            
            if (firstVal.equals(moscow)) {
            	result = -1;
            }
            else if(secondVal.equals(spb)) {
            	result = 1;
            }
            else if(secondVal.equals(moscow)) {
            	result = 1;
            }
            else if(firstVal.equals(spb)) {
            	result = -1;
            }
            else {
            	result = firstVal.compareTo(secondVal);
            }
            
            return result;
        }
    };
	
	private void outNews(final List<HashMap<String, Object>> list, final Boolean showMsg) {
		if (list.size() > 0) {
			
			activity.runOnUiThread(new Runnable() {
				public void run() {

					Fragment fragmentNews = activity.getSupportFragmentManager().findFragmentById(R.id.list_news);
					if(fragmentNews == null) { Log.d("MSG", "news fragment not created"); }
					else {
						View view = fragmentNews.getView();
						if (view != null) {
							

							PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.newsList);
							final ListView listView = mPullRefreshListView.getRefreshableView();
							if(listView == null && showMsg) { showLimitToast(activity.getString(R.string.not_news)); }							
							
							if (listView.getAdapter() == null) {	
								
								// иконку убираем и включаем список
								ImageView backLogo = (ImageView) view.findViewById(R.id.newsList_icon_logo);
								if (backLogo.getVisibility() != View.GONE) {
									backLogo.setVisibility(View.GONE);
									
									// включаем обновление списка
									mPullRefreshListView.setEnabled(true);
								}
								
								// создаем адаптер
								NewsAdapter adapter = new NewsAdapter(view.getContext(), list, screenWidth);
		
								// настраиваем список
								listView.setAdapter(adapter);
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> newsList, View view, int position, long id) {
										// выбираем запись
										HashMap<String, Object> item = (HashMap<String, Object>)newsList.getItemAtPosition(position);
										
										// формируем дату
										Date day = new Date(((Number)item.get("date")).longValue());
										Calendar calendar = Calendar.getInstance();
										calendar.setTime(day);
										// The detail date is "day month" without the year.
										String dateNews = calendar.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[calendar.get(Calendar.MONTH)];
										// выподим детальную информацию
										updateDetail(dateNews, (String)item.get("path"), (String)item.get("title"), "news", 1, false);
										// запоминаем текущую позицию в списке, чтобы потом можно было переходить к следующей позиции
										newsCurPosition = position;
									}
								});
							}
							else {
								((NewsAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).updateContent(list);
							}
						}
					}
				}
			});			
		}
		else if (showMsg) {
			showLimitToast(activity.getString(R.string.not_news));
		}
		
		// останавливаем спиннер загрузки
		enablingProgressScreen("news", false);
	}
	
	private void enablingProgressScreen(String page, final Boolean visible) {
		
		final View viewBlock;
		Fragment frag;
		
		//проверяем, на какую страницу грузим данные
		if (page.equals("promo")) {
			frag = activity.getSupportFragmentManager().findFragmentById(R.id.list_promo);
			if(frag == null) { return; }
			else { viewBlock = frag.getView(); }
		}
		else if (page.equals("news")) {
			frag = activity.getSupportFragmentManager().findFragmentById(R.id.list_news);
			if(frag == null) { return; }
			else { viewBlock = frag.getView(); }
		}
		else if (page.equals("shops")) {
			frag = activity.getSupportFragmentManager().findFragmentById(R.id.list_shops);
			if(frag == null) { return; }
			else { viewBlock = frag.getView(); }
		}
		else { return; }
		
		if(viewBlock != null) {	
			
			final PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) viewBlock.findViewById(R.id.newsList);

			activity.runOnUiThread(new Runnable() {
				public void run() {
		
					int cnt = 0;
					if(mPullRefreshListView != null) {
						if(!visible) {
							// останавливаем спиннер обновления
							mPullRefreshListView.onRefreshComplete();
						}
						ListView listView = mPullRefreshListView.getRefreshableView();
					
						HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)listView.getAdapter();
						if(headerViewListAdapter != null) { cnt = headerViewListAdapter.getWrappedAdapter().getCount(); }
					}
						
					// обрабатываем спиннер загрузки, если он не был отключен или просто данных нет
					if(!visible || cnt == 0) {
						RelativeLayout progressSpinner = (RelativeLayout) viewBlock.findViewById(R.id.circleProgressList);
						if(progressSpinner != null) {
							progressSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
						}
					}
				}
			});
		}
	}
	
	public void outShops(List<HashMap<String, Object>> list, final Boolean showMsg) {
						
		if(list == null) {
			list = rgdb.getsItemsFromShops();
		}
		
		final Boolean gpsEnabled = gpsTracker.checkGPS();

		// Делаем так, что если локация устройства меняется незначительно, то не надо
		// каждый раз перекачивать список и повторно всю фигню крутить
		if(list != null && list.size() > 0 && (lastMyLocation == null || lastMyLocation.distanceTo(gpsTracker.getMyLocation()) > DIST_FOR_CHANGE)) {
		
			// если выключен gps не сработает и правильнее пустое занчение закинуть
			if(gpsEnabled) {
				// lastMyLocation changes only while GPS is on. With GPS off it keeps its old
				// value, and if that value is null every shop gets distance 0 and every call
				// recomputes.
				lastMyLocation = gpsTracker.getLastKnowLocation();
			}
			
			// Distances have to be set before sorting, because ShopsComparator reads the
			// "distance" key of every shop.
			list = updDistShops(list);
			
			// сортируем с учетом расстояния объекты
			Collections.sort(list, new ShopsComparator());
					
			// ищем view для фрагмента магазинов
			View view = activity.getSupportFragmentManager().findFragmentById(R.id.list_shops).getView();
			//если нет view, то дальше нет поина продолжать
			if (view == null) { return; }
			
			final View viewBlock = view;
			
			// добываем The PullToRefreshListView object
			final PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.newsList);
			// если не получили список, то дальше нет поина продолжать
			if(mPullRefreshListView == null) { return; }
						
			// добываем The Actual ListView
			final ListView listView = mPullRefreshListView.getRefreshableView();
			// если не получили список, то дальше нет поина продолжать
			if(listView == null) { return; }
			
			if (listView.getAdapter() == null) {
				
				//почему-то этот код в потоке приходится запускать, а иначе не работает. такое впечатление что ui поток перерисовку выполняет прямо сразу после выполнения обновления данных
				final List<HashMap<String, Object>> list1 = list;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// иконку убираем и включаем список
						ImageView backLogo = (ImageView) viewBlock.findViewById(R.id.newsList_icon_logo);
						if (backLogo.getVisibility() != View.GONE) {
							backLogo.setVisibility(View.GONE);
							// включаем обновление списка
							mPullRefreshListView.setEnabled(true);
						}
								
						// создаем адаптер
						ShopsAdapter adapter = new ShopsAdapter(viewBlock.getContext(), list1);

						// настраиваем список
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> shopsList, View view, int position, long id) {
								HashMap<String, Object> item = (HashMap<String, Object>)shopsList.getItemAtPosition(position);
								// The shop address passed on is "street, building".
								pickshop((Double)item.get("latitude"), (Double)item.get("longitude"), item.get("street") + ", " + item.get("building"));
							}
						});
					}
				});
			}
			// обновляем список
			else if(gpsEnabled) {
				
				final List<HashMap<String, Object>> list1 = list;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						((ShopsAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).updateContent(list1);
					}
				});
			}
			
			// обновляем маркеры на карте
			if(!showMsg) {
				// The map markers are refreshed only on calls without showMsg.
				proccessingData.UpdateMarkersOnMap();
			}
			
		}
		
		// The shops spinner is stopped 500 ms later from a timer thread; enablingProgressScreen
		// posts its view work to the UI thread.
		Timer timerRefresh = new Timer();
		timerRefresh.schedule(new TimerTask() {
            public void run() {
            	timerRefresh.cancel();
            	enablingProgressScreen("shops", false);
            }
        }, 500);
		
		if(showMsg) {
			// An empty shop list with showMsg set starts a new load through updShops instead of a
			// toast.
			if(list == null || list.size() == 0) {
				updShops();
			}
			else if(gpsEnabled) {
				showLimitToast(activity.getString(R.string.shop_distance));
			}
			else {
				showLimitToast(activity.getString(R.string.shop_gps_error));
			}
		}
		
		// After 2000 ms the GPS state is checked on the UI thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
            public void run() {
            	timer.cancel();
            	
            	activity.runOnUiThread(new Runnable() {
					public void run() {
						gpsTracker.isEnabled(true, activity);
					}
				});
            }
        }, 2000);
	}
	
	// сравнение магазинов по расстоянию от текущего местоположения
	class ShopsComparator implements Comparator<HashMap<String, Object>> {
		public int compare(HashMap<String, Object> shop1, HashMap<String, Object> shop2) {
			Float dist1 = (Float)shop1.get("distance");
			Float dist2 = (Float)shop2.get("distance");
			// Shops are sorted by ascending distance in metres.
			return dist1 == dist2 ? 0 : dist1 > dist2 ? 1 : dist1 < dist2 ? -1 : 0;
		}
	}
	
	// "следующая новость" - здесь
	public void getNextNews(int page) {
		
		ListView listView = ((PullToRefreshListView) activity.getSupportFragmentManager().findFragmentById(R.id.list_news).getView().findViewById(R.id.newsList)).getRefreshableView();
		
		if(listView != null) {
						
			// сначла проверяем, есть ли ещё записи в списке, после текущей пооизиции
			if(listView.getCount() - 2 > newsCurPosition) {
				// выбираем запись
				HashMap<String, Object> item = (HashMap<String, Object>)listView.getItemAtPosition(++newsCurPosition);
				
				// формируем дату
				Date day = new Date(((Number)item.get("date")).longValue());
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(day);
				String dateNews = calendar.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[calendar.get(Calendar.MONTH)];
				// выподим детальную информацию
				updateDetail(dateNews, (String)item.get("path"), (String)item.get("title"), "news", page, true);
			}
			else {
				// если записей больше нет, то пытаемся загрузить более старые
				setWaitingNext("news", true);
				dwnOldNews();
			}
		}			
	}
	
	// "следующая акция" - здесь
	public void getNextPromos(int page) {

		ListView listView = ((PullToRefreshListView) activity.getSupportFragmentManager().findFragmentById(R.id.list_promo).getView().findViewById(R.id.newsList)).getRefreshableView();
		
		if(listView != null) {			
			// сначла проверяем, есть ли ещё записи в списке, после текущей пооизиции
			if(listView.getCount() - 2 > promoCurPosition) {
				// выбираем запись
				HashMap<String, Object> item = (HashMap<String, Object>)listView.getItemAtPosition(++promoCurPosition);
				
				// формируем дату
				Date day = new Date(((Number)item.get("date")).longValue());
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(day);
				String dateNews = calendar.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[calendar.get(Calendar.MONTH)];
				// выподим детальную информацию
				updateDetail(dateNews, (String)item.get("path"), (String)item.get("title"), "promo", page, true);
			}
			else {
				// если записей больше нет, то пытаемся загрузить более старые
				setWaitingNext("promo", true);
				dwnOldPromo();
			}
		}		
	}
	
	public Boolean isWaitingNext(String page) {
		// Any page other than "promo" reads the news flag.
		return page.equals("promo") ? promoNewsProccess : nextNewsProccess;
	}
	
	public void setWaitingNext(String page, Boolean status) {
		if(page.equals("promo")) {
			promoNewsProccess = status;
		}
		else {
			nextNewsProccess = status;
		}
		// The caller is told 1 while waiting for the next item and 0 otherwise.
		proccessingData.ChangeDownloadState(page, status ? 1 : 0);
	}
	
	private String checkDataForPN(String typePN) {
        String date = "";
        long ts = 0;
        if (typePN == "news") {
			ts = rgdb.lastDateFromNewsTS();
		}
		else if (typePN == "promo") {
			ts = rgdb.lastDateFromPromoTS();
		}
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (ts != 0) {
            // The request starts the day after the newest stored item.
            // With nothing stored, it starts one month back. Either way a non-empty yyyy-MM-dd
            // string is returned in the default time zone.
            date += dateFormat.format(new Date(ts + DateUtils.DAY_IN_MILLIS));
        } else {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -1);
            date += dateFormat.format(cal.getTime());
        }
        return date;
    }
	
	private String checkDataForPNOld(String typePN) {
        String date = "";
        long ts = 0;
        if (typePN == "news") {
			ts = rgdb.firstDateFromNewsTS();
		}
		else if (typePN == "promo") {
			ts = rgdb.firstDateFromPromoTS();
		}
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (ts != 0) {
        	// Older items are requested for the month that ends one day before the oldest stored
        	// item. The result is "datefrom=X&dateto=Y", or "date=Z" (one month ago) when nothing
        	// is stored. Callers add only "?" in front, not "date=".
        	Date d = new Date(ts - DateUtils.DAY_IN_MILLIS);
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);
			cal.add(Calendar.MONTH, -1);			
			date += "datefrom=" + dateFormat.format(cal.getTime());
			date += "&dateto=" + dateFormat.format(d);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -1);
            date += "date=" + dateFormat.format(cal.getTime());
        }
        return date;
    }
	
	private List<HashMap<String, Object>> updDistShops(List<HashMap<String, Object>> shops) {
		if(shops != null) {
			int length = shops.size();
			Location shopLoc = new Location("shop");
			// Shops are walked from the last index down to 0. Each map is updated in place and set
			// back at the same index.
			while(--length >= 0) {
				HashMap<String, Object> shop = shops.get(length);
				if(lastMyLocation != null) {
					shopLoc.setLatitude((Double)shop.get("latitude"));
					shopLoc.setLongitude((Double)shop.get("longitude"));
					shop.put("distance", lastMyLocation.distanceTo(shopLoc));
				}
				else {
					// Without a location every distance is 0f. The stable Collections.sort then
					// keeps the stored order.
					shop.put("distance", 0f);
				}
				shops.set(length, shop);
			}
		}
		return shops;
	}
		
	private void outDetail(String xml_content, String page, String dateNews, String path, String title) {}
	
	public void updateDetail(String day, String path, String title, String page, int pageDet, Boolean next_news) {
		proccessingData.ShowDetail(day, path, title, page, pageDet, next_news);
	}
	
	private void pickshop(double lat, double lng, String address) {
		proccessingData.ShowShop(lat, lng, address);
	}
	
	public HashMap<String, String> getSharingTitleUrl() {
		return new HashMap<String, String>();
	}
	
	//функция получения данных из listener по окончании загрузки данных
	@Override
	public void OutList(String sourceName, String list_content, Boolean getNewAnywayParam, Boolean showMsg) {
		
		RGJson jsonParser = new RGJson();
		List<HashMap<String, Object>> jsonArr;
        
		//событие после загрузки акций
		if (sourceName == "promo") {
			
			jsonArr = jsonParser.parsePromo(list_content);
			
			// если пришли данные
			if (jsonArr.size() > 0) {
				
				//пишем данные в БД
				rgdb.addItemToPromo(jsonArr);
				//получаем все данные из БД в пору с временем
				jsonArr = rgdb.getsItemsFromPromo();
			}
			
			//выводим данные
			outPromo(jsonArr, showMsg);
			
			//проверка следующей новости/акции
			if(isWaitingNext("promo")) {
				setWaitingNext("promo", false);
				getNextPromos(2);
			}
		}
		//событие после загрузки новостей
		else if (sourceName == "news") {
			
			jsonArr = jsonParser.parseNews(list_content);
			
			// если пришли данные
			if (jsonArr.size() > 0) {
				
				//пишем данные в БД
				rgdb.addItemToNews(jsonArr);
				//получаем все данные из БД в пору с временем
				jsonArr = rgdb.getsItemsFromNews();
			}
			
			//выводим данные
			outNews(jsonArr, showMsg);
			
			//проверка следующей новости/акции
			if(isWaitingNext("news")) {
				setWaitingNext("news", false);
				getNextNews(2);
			}
		}
		//событие после магазинов
		else if (sourceName == "shops") {
			
			jsonArr = jsonParser.parseShops(list_content);
			
			// если пришли данные
			if (jsonArr.size() > 0) {
				
				//пишем данные в БД
				rgdb.addItemToShops(jsonArr);
				//получаем все данные из БД в пору с временем
				jsonArr = rgdb.getsItemsFromShops();
			}
			
			//выводим данные
			outShops(jsonArr, false);
		}
		
		//событие после загрузки городов для клиентов
		else if (sourceName == "cities") {
			
			final List<HashMap<String, Object>> jsonArr1 = jsonParser.parseClientCities(list_content);
			
			// Clearing and rewriting the cities table runs on a background thread; outCitiesClient
			// posts its own view changes to the UI thread. The table is cleared only when the
			// server sent at least one city.
			new AsyncTask<Void, Void, Void>() {
				@Override
		        protected Void doInBackground(Void... params) {
					// если пришли данные
					if (jsonArr1.size() > 0) {
						
						// очищаем таблицу городов
						rgdb.clearTableCities();
						//пишем данные в БД
						rgdb.addItemToCities(jsonArr1);
					}
					
					//выводим данные
					updCitiesClient(null, false);
					
					proccessingData.UpdateClientCities();
			
					return null;
				}
			}.execute();
		}
		
		//событие после загрузки акций для клиентов
		else if (sourceName == "clientdays") {
			
			// Parsing happens on the calling thread. The comparison and the table writes run in
			// the background task.
			final List<HashMap<String, Object>> jsonArr1 = jsonParser.parseClientDays(list_content);
			
			new AsyncTask<Void, Void, Void>() {
				@Override
		        protected Void doInBackground(Void... params) {
					// сравниваем полученные данные с записями в БД
					int compareStatus = compareNewClientDaysData(jsonArr1);
					
					// если нет данных, то просто останавливаем спиннеры по обновлению списка
					if(compareStatus == COMPARE_NEW_CLIENT_DAYS_STATUS_OLD_INFO) {
						
						// останавливаем спиннер загрузки
						enablingClientProgressScreen(false);
						
						//содержимое меняем и показываем сообщение о том, что даже нет смысла пытаться обновить
						showClientDaysStillNotUpdatedBlock();
					}
					// если нет новых записей типа среди тех, которые были, то тоже останавливаем обновления,
					// но список главные не апдейтим и показываем сообщение типа "нет новых записей"
					//если на экране еще ничего нет, то пытаемся обновить оттуда
					else if (compareStatus == COMPARE_NEW_CLIENT_DAYS_STATUS_NOT_HAVE_NEW) {
						
						//если мы не выбрали новый город, а значит все старые данные и мы их обновили на новые, то мы покажем сообщение пользователю
						//в противном случае пользователь уже выбрал новый город и данные будут меняться соответствующие ему
						activity.runOnUiThread( new Runnable(){
							public void run() {
								
								// This runs on the UI thread. After a city change, the stored
								// records for the new city are shown instead of the "nothing new"
								// message.
								if(clientCityChanged) {
									updClientDaysFromDb(false);
								}
								else {
									
									showLimitToast(activity.getString(R.string.client_days_not_new_message));
								
									// ищем список акций для пользователя
									PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) activity.findViewById(R.id.client_promos_list);
									if(mPullRefreshListView != null) {
										ListView listView = mPullRefreshListView.getRefreshableView();
										// A list that already has rows stays as it is. An empty or
										// missing list is filled from the table.
										if(listView != null && listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
									
											// останавливаем спиннер загрузки
											enablingClientProgressScreen(false);
										
											// показываем список
											if(mPullRefreshListView.getVisibility() != View.VISIBLE) {
												mPullRefreshListView.setVisibility(View.VISIBLE);
											}
										}
										else {
											updClientDaysFromDb(false);
										}
									}
								}
							}
						});
					}
					//если пришли совершенно новые данные, то просто обновляем содержимое списка
					else if (compareStatus == COMPARE_NEW_CLIENT_DAYS_STATUS_HAVE_NEW) {
						// The table changed, so the list is rebuilt from it; false stops a second
						// server request.
						updClientDaysFromDb(false);
					}
			
					return null;
				}
			}.execute();
		}
	}
	@Override
	public void OutDetail(String content, HashMap<String, Object> options) {
	}

	@Override
	public void OutCard(String content, String type, HashMap<String, Object> options) {
	}
	
	public void stopLookingLocation() {
		gpsTracker.stopLookingLocation();
	}

	@Override
	public void OutConnErr(String page) {
		// The client days and client cities have their own spinners; every other page goes
		// through enablingProgressScreen.
		if (page == "clientdays") {
			enablingClientProgressScreen(false);
		}
		else if (page == "cities") {
			enablingCitiesProgressScreen(false);
		}
		else {
			enablingProgressScreen(page, false);
		}
		// The activity shows the connection toast and ends a next detail page that waits for this list.
		((CustEventListener.Listener) activity).OutConnErr(page);
	}
	
	@Override
	public void OutConnDetailErr(HashMap<String, Object> options) {
	}
	
	private void showLimitToast(String msg) {
		long curToastTime = Calendar.getInstance().getTimeInMillis();
		// At most one toast is shown per 2000 ms; messages inside that window are dropped.
		if(lastToastTime == 0 || (curToastTime - lastToastTime) > 2000) {
			lastToastTime = curToastTime;
			Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}
}
