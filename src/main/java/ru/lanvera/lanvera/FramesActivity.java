/*
 * The activity is the app's single host screen. A ViewFlipper holds every screen, and each screen
 * is inflated on its first visit; its child index is remembered in indexesScreens, keyed by the
 * same page codes that changeScreenOnMenu stores in curPage. The news and promo screens each page
 * through a three-view ViewPager: a list, a first detail and a second detail. ProcessingListData
 * and DetailPageWorker fetch and render items and report back through OutDetail, OutConnDetailErr
 * and OutConnErr, which drive the detail states, the parked detail maps and the action-bar share
 * and refresh buttons. The shops screen adds list and map tabs, CardWorker builds the card
 * screens, and the about screen holds links and city settings. Work started from AsyncTasks and
 * Timers runs off the UI thread, so view changes on those paths are posted through runOnUiThread.
 */
package ru.lanvera.lanvera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.lanvera.lanvera.rgclasses.Analytics;
import ru.lanvera.lanvera.rgclasses.CardWorker;
import ru.lanvera.lanvera.rgclasses.CustEventListener;
import ru.lanvera.lanvera.rgclasses.DetailPageWorker;
import ru.lanvera.lanvera.rgclasses.GPSTracker;
import ru.lanvera.lanvera.rgclasses.ProcessingListData;
import ru.lanvera.lanvera.rgclasses.RGDB;
import ru.lanvera.lanvera.rgclasses.Utils;

/**
 * Besides being the activity, the class is the callback target for list processing, custom events,
 * card screens, list fragments and both detail fragment types. That is why many public methods
 * here are called by those helpers rather than by this class.
 */
public class FramesActivity extends SherlockFragmentActivity implements ProcessingListData.ProccessingData,
        CustEventListener.Listener, CardWorker.CardShower, ListFragment.ListFragInter, DetailFragment.Listener,
        DetailDownloadFragment.Listener {
    /**
     * One child is added per screen on its first visit, in visit order. Child positions therefore
     * differ from run to run and must be looked up in indexesScreens, never assumed.
     */
    private ViewFlipper mFlipper;
    /**
     * Action-bar buttons. The update-balance button also serves news and promo as the trigger that
     * shows a parked detail.
     */
    private ImageView abMenu, shareMenuBut, updBalanceMenuBut;
    /**
     * Request code for the share chooser; onActivityResult matches on it to re-enable the
     * action-bar buttons disabled before the chooser opened.
     */
    private int SHARE_CHOOSER = 1;
    private SlidingMenu menuSliding;
    private LayoutInflater inflater;
    private TextView menuTitle;
    private RelativeLayout ab_blk;
    /**
     * Set by onCreateOptionsMenu so that the onPrepareOptionsMenu call following menu creation
     * does not toggle the sliding menu.
     */
    private Boolean menuCreate = false;
    private RGDB rgdb;
    private CardWorker cardWorker;
    private ProcessingListData processing;
    private DetailPageWorker detailPageWorker;
    private Analytics analytics;
    /**
     * backTimer times the exit window after a back press. shopsRefreshTimer repeats the shop list
     * refresh, and it exists only between onResume and onPause.
     */
    private Timer backTimer, shopsRefreshTimer;
    /**
     * Time in milliseconds of the last connection toast; 0 means none yet. showConnectionToast
     * uses it to allow at most one toast per 2000 ms.
     */
    private long lastToastTime = 0;
    /**
     * Starts at 480 and is overwritten with the real display height in onCreate. A quarter of it
     * is the swipe distance that dismisses the no-city block.
     */
    private int screenHeight = 480;
	private GoogleMap map;
	private ActionBar actionbar;
	/**
	 * City name from GPSTracker. It is empty until a lookup succeeds, and once non-empty it is
	 * reused instead of asking the tracker again.
	 */
	private String geoCity = "";
	/**
	 * Read by onBackPressed when curPage is 2: the value "promo" returns to the promo screen, and
	 * anything else, including null, returns to news.
	 */
	private String curDetPage;
	/**
	 * isYourGeoCity is true once the GPS city is accepted or agrees with the stored one. backQuit
	 * arms the second-back exit. returnToClientDays makes back on the about screen go to the
	 * client-days screen.
	 */
	private Boolean isYourGeoCity = false, backQuit = false, returnToClientDays = false;
	/**
	 * curPage holds the screen code: 0 promo, 1 news, 3 shops, 5 card, 9 about, 12 client days,
	 * and -1 before the first screen. mobileDetNum is the value DetailUrlFix appends as the mobile
	 * query parameter.
	 */
	private int curPage = -1, mobileDetNum = 2;
	private GPSTracker gpsTracker;
	/**
	 * False when the activity was created in portrait and true in landscape; any other orientation
	 * value leaves it false.
	 */
	private boolean curOrientation = false;
	/**
	 * Title and URL shared for the detail currently rendered on each screen. Empty strings keep
	 * the share icon hidden.
	 */
	private String shareNewsTitle = "", shareNewsUrl = "", sharePromoTitle = "", sharePromoUrl = "";
	/**
	 * The IconABShow flags turn false while a pager is dragged from its first detail, which hides
	 * the share and refresh icons. NoCityBlockShow controls the "choose a city" banner, and
	 * NoCityBlockStatic blocks swipe dismissal for 2 seconds after the banner appears.
	 */
	private Boolean newsIconABShow = true, promoIconABShow = true, newsPromoNoCityBlockShow = false, newsPromoNoCityBlockStatic = false;
	/**
	 * The no-city banners found inside the news and promo list fragments. They stay null if a
	 * fragment or view is missing, and every use checks for null.
	 */
	private LinearLayout newsNoCityBlock, promoNoCityBlock;
	/**
	 * Inner ListViews of the pull-to-refresh lists; the banner's swipe-to-dismiss touch listener
	 * is attached to them.
	 */
	private ListView newsNoCityListTouch, promoNoCityListTouch;
	/**
	 * A detail that arrived while the user was reading another one is parked here under the keys
	 * content, date, page, view, url and title. The refresh button renders it and sets the field
	 * back to null.
	 */
	private HashMap<String, Object> newsDetailData = null, promoDetailData = null;
	

    private ViewPager newsPager, promoPager;
    private List<View> newsPages, promoPages;
    public View news1, news2, promo1, promo2, citiesNewsView, citiesClientView;
    /**
     * One adapter per screen, each wrapping the fixed three-view list built when that screen is
     * first opened.
     */
    private SectionsPagerAdapter newsPagerAdapter, promoPagerAdapter;
	/**
	 * cardPage is the card sub-screen in view: 5 pick, 6 balance, 7 register, 8 active.
	 * cardPageFirst is 5 or 6, whichever entry screen came last, and back from register returns
	 * there. aboutPage is 9 for the main about view, 10 for news cities and 11 for client cities.
	 */
	private int cardPage = 5, cardPageFirst = 5, aboutPage = 9;
	/**
	 * Indexed by screen code 0..12. A value of -1 means the screen has not been inflated; any
	 * other value is its ViewFlipper child index. Codes 2 and 4 are never filled by the shown
	 * code.
	 */
	private int[] indexesScreens = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Builds the shared helpers, the action bar, the sliding menu and its click handlers, starts
     * the GPS city check in the background, and opens the news screen as the first page.
     * ImageLoader must be initialised before any list inflated later loads images.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frames);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

        analytics = new Analytics(this);

        Utils utils = new Utils();

        // Tablets, as reported by isTablet, are locked to landscape; everything else is locked to
        // portrait.
        if(utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Real display size. API levels below HONEYCOMB_MR2 use the older getWidth and getHeight
        // calls; newer ones fill a Point.
        int screenWidth;
        int sdk = Build.VERSION.SDK_INT;
        Display display = getWindowManager().getDefaultDisplay();

        if (sdk < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        } else {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }

        inflater = LayoutInflater.from(this);
        gpsTracker = new GPSTracker(getApplicationContext());
        // screenWidth is handed to the detail renderer, the list processor and the sliding menu.
        // For example, a 720 px wide display gives a menu 480 px wide (720 * 2 / 3).
        detailPageWorker = new DetailPageWorker(this, screenWidth);
        rgdb = new RGDB(getApplicationContext());
        processing = new ProcessingListData(this, getApplicationContext(), this, gpsTracker, screenWidth);
        
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	curOrientation = false;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	curOrientation = true;
        }
		
        // Title and logo are hidden, and the custom layout supplies the title text, the menu
        // button and the share and refresh buttons found next.
        actionbar = getSupportActionBar();
        actionbar.setDisplayUseLogoEnabled(false);
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.menu_custom);
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        ab_blk = (RelativeLayout) findViewById(R.id.ab_blk);
        menuTitle = (TextView) findViewById(R.id.menu_title);
        shareMenuBut = (ImageView) findViewById(R.id.menu_share);
        updBalanceMenuBut = (ImageView) findViewById(R.id.menu_upd_balance);

        // The buttons are disabled before the chooser starts and re-enabled in onActivityResult.
        // curPage 0 shares the promo title and URL; every other page shares the news pair.
        shareMenuBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                setEnableAbBut(false);
                Intent sharing = new Intent(android.content.Intent.ACTION_SEND);
                sharing.setType("text/plain");

                sharing.putExtra(android.content.Intent.EXTRA_TEXT, (curPage==0 ? sharePromoTitle : shareNewsTitle) + " " + (curPage==0 ? sharePromoUrl : shareNewsUrl));

                startActivityForResult(Intent.createChooser(sharing, "Поделиться"), SHARE_CHOOSER);
            }
        });

        // On promo or news the click renders the parked detail, if one exists, and updates the
        // share data. On any other page it asks CardWorker to reload the balance. A click handler
        // already runs on the UI thread, so runOnUiThread executes the runnable at once.
        updBalanceMenuBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	runOnUiThread(new Runnable() {
                    public void run() {
                        String content, date, page;
                        View curView;
                        String url, title;

                        if(curPage==0) { //promo
                            if(promoDetailData != null) {
                                content = (String) promoDetailData.get("content");
                                date = (String) promoDetailData.get("date");
                                page = (String) promoDetailData.get("page");
                                curView = (View) promoDetailData.get("view");
                                url = (String) promoDetailData.get("url");
                                title = (String) promoDetailData.get("title");
                                // The map is cleared before the completeness check. An entry
                                // missing content, date, page or view is dropped and never shown.
                                promoDetailData = null;
                                if(content != null && date != null && page != null && curView != null) {
                                    analytics.promo(url);
                                    sharePromoTitle = title;
                                    sharePromoUrl = DetailUrlFix(url, false);
                                    // State 2 is the value this class treats as a rendered detail.
                                    // setShareIconIcon and CorrectOutDetail test for it, so it
                                    // must be set together with OutDetail.
                                    detailPageWorker.showStateDetail(2, page, curView);
                                    detailPageWorker.OutDetail(content, date, curView);
                                }
                            }

                            setUpdBlcVis(); //всё равно скроется
                        } else if(curPage==1) { //news
                            if(newsDetailData != null) {
                                content = (String) newsDetailData.get("content");
                                date = (String) newsDetailData.get("date");
                                page = (String) newsDetailData.get("page");
                                curView = (View) newsDetailData.get("view");
                                url = (String) newsDetailData.get("url");
                                title = (String) newsDetailData.get("title");
                                newsDetailData = null;
                                if(content != null && date != null && page != null && curView != null) {
                                    analytics.news(url);
                                    shareNewsTitle = title;
                                    shareNewsUrl = DetailUrlFix(url, false);
                                    detailPageWorker.showStateDetail(2, page, curView);
                                    detailPageWorker.OutDetail(content, date, curView);

                                }
                            }

                            setUpdBlcVis(); //всё равно скроется
                        } else {
                            // Reached for every page except 0 and 1. setUpdBlcVis shows this
                            // button elsewhere only on the card balance screen.
                            cardWorker.getBalance(true, false);
                        }
                    }
                });
            }
        });
        abMenu = (ImageView) findViewById(R.id.ab_menu);
        abMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                menuSliding.toggle();
            }
        });

        // Hides the home icon and its parent container. The platform id is used from Honeycomb on,
        // and ActionBarSherlock's own id on older systems.
        View homeIcon = findViewById(Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB ? android.R.id.home : R.id.abs__home);
        ((View) homeIcon.getParent()).setVisibility(View.GONE);
        homeIcon.setVisibility(View.GONE);

        // The left menu slides over the whole window, including the action bar, and covers two
        // thirds of the screen width.
        menuSliding = new SlidingMenu(this);
        menuSliding.setMode(SlidingMenu.LEFT);
        menuSliding.setFadeDegree(0.5f);
        menuSliding.setShadowWidth(50);
        menuSliding.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        menuSliding.setMenu(R.layout.left_menu);
        menuSliding.setBehindWidth(screenWidth * 2 / 3);

        RelativeLayout menu_promo = (RelativeLayout) findViewById(R.id.left_menu_promo);
        RelativeLayout menu_news = (RelativeLayout) findViewById(R.id.left_menu_news);
        RelativeLayout menu_shops = (RelativeLayout) findViewById(R.id.left_menu_shops);
        RelativeLayout menu_card = (RelativeLayout) findViewById(R.id.left_menu_card);
        RelativeLayout menu_about = (RelativeLayout) findViewById(R.id.left_menu_about);
        RelativeLayout menu_client = (RelativeLayout) findViewById(R.id.left_menu_client);
        RelativeLayout menu_logo = (RelativeLayout) findViewById(R.id.left_menu_logo);


        // Each menu row passes its screen code to changeScreenOnMenu; the codes must match the
        // cases handled there and the indexesScreens slots.
        menu_promo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               changeScreenOnMenu(0);
            }
        });
        menu_news.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                changeScreenOnMenu(1);
            }
        });
        menu_shops.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               changeScreenOnMenu(3);
            }
        });
        menu_card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               changeScreenOnMenu(5);
            }
        });
        menu_about.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                changeScreenOnMenu(9);
            }
        });
        menu_client.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                changeScreenOnMenu(12);
            }
        });



        // Sizes the menu's logo row to the action bar height. The platform attribute is tried
        // first, then the library's own attribute; if neither resolves, the layout height is left
        // unchanged.
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
            ViewGroup.LayoutParams params = menu_logo.getLayoutParams();
            params.height = actionBarHeight;
        } else if(getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
        {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
            ViewGroup.LayoutParams params = menu_logo.getLayoutParams();
            params.height = actionBarHeight;
        }

        // Opening the menu hides the keyboard and re-triggers the map tab. Closing it also clears
        // backQuit, so the armed exit is dropped whenever the menu closes.
        menuSliding.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            public void onOpen() {
                abMenu.setImageResource(R.drawable.menu_ic_on);
                closeKeyboard();
                hackForRedrawMap();
            }
        });
        menuSliding.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            public void onClose() {
                abMenu.setImageResource(R.drawable.menu_ic);
                backQuit = false;
                hackForRedrawMap();
            }
        });

        mFlipper = (ViewFlipper) findViewById(R.id.main_flipper);

		// The GPS city check runs off the UI thread; every view change it causes is posted through
		// runOnUiThread.
		new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
            	checkingCityFromGPS();
            	return null;
            }
    	}.execute();
        
        // News is the start screen, so it becomes flipper child 0 and indexesScreens[0] becomes 0.
        changeScreenOnMenu(1);
    }
    
    /**
     * Compares the GPS city with the stored news city. If both are empty the no-city banner is
     * shown. If GPS found a city different from the stored one, the user is asked whether it is
     * theirs. Otherwise, when GPS found nothing but a city is stored or the two match, the GPS
     * city counts as confirmed.
     */
    private void checkingCityFromGPS() {
        // Only the first successful lookup is kept; later calls reuse geoCity.
        if(geoCity.equals("")) geoCity = gpsTracker.getCurrentUserCity();
        final String gpsCityName = geoCity;
        String cityName = rgdb.getCityNewsName();

        if(gpsCityName.equals("") && cityName.equals("")) {
        	// Если город не определён по GPS и не выбран в приложении
        	newsPromoNoCityBlockShow = true;
        	visibilityNoCityBlock();
        } else if(!gpsCityName.equals("") && !gpsCityName.equals(cityName)) {
        	// Если город по GPS отличается от города в приложении
        	runOnUiThread(new Runnable() {
                public void run() {
                    newsPromoNoCityBlockShow = true;

                    // Both buttons close the dialog, and the dismiss listener then applies the
                    // banner flag: "yes" clears it through checkingCityFromGPSPressOK, "no" leaves
                    // it set.
                    AlertDialog.Builder builder = new AlertDialog.Builder(FramesActivity.this);
                    builder.setMessage(getString(R.string.city_news_promo_gps_your_city) + "\n" + gpsCityName.toUpperCase() + "?")
                           .setPositiveButton("ДА", new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                   checkingCityFromGPSPressOK();
                               }
                           })
                           .setNegativeButton("НЕТ", new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                            	   isYourGeoCity = false;
                            	   newsPromoNoCityBlockShow = true;
                               }
                           });
                    AlertDialog dialog = builder.show();
                    dialog.setOnDismissListener(new AlertDialog.OnDismissListener(){
                        public void onDismiss(DialogInterface dialog) {
                            visibilityNoCityBlock();
                         }});

                    // Centres the message text; the view is looked up after show because the
                    // dialog's views exist only then.
                    TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                    textView.setGravity(Gravity.CENTER);
                    dialog.show();
                }
            });
        } else isYourGeoCity = true;
    }
    
    // Если нажали ДА во всплывающем окне при значении gps города
    private void checkingCityFromGPSPressOK() {
    	// Runs after the user accepts the GPS city. It stores the news and promo region, resets
    	// both list positions, reloads both lists, updates the about screen and, if needed, the
    	// client city. An empty geoCity does nothing.
    	if(!geoCity.equals("")) {
    		isYourGeoCity = true;
    		newsPromoNoCityBlockShow = false;
    		
    		String newsPromoCity;
    		
    		// News and promo use three regions: the two named cities keep their own name, and
    		// every other city falls back to "Регионы".
    		if(geoCity.equals("Москва") || geoCity.equals("Санкт-Петербург")) newsPromoCity = geoCity;
    		else newsPromoCity = "Регионы";
    		
    		rgdb.setCityNews(newsPromoCity);
        	// Positions go back to 0 so that both lists are fetched again from the start for the
        	// new region.
        	processing.newsCurPosition = 0;
        	processing.promoCurPosition = 0;
        	processing.updNews(false, false);
        	processing.updPromo(false, false);
        	
        	final TextView cityNewsNameField = (TextView) findViewById(R.id.news_city_name);
            if(cityNewsNameField != null) cityNewsNameField.setText(newsPromoCity);
        	// The city list is refreshed only if its screen was inflated; the test is > 0 because
        	// a slot still at -1 means not inflated.
        	if(indexesScreens[10] > 0 && citiesNewsView != null) processing.outCitiesNews(citiesNewsView);
        	
        	// Если клиентский город пустой, тогда надо изменить значение (в настройках и листе)
        	if(rgdb.getCityClientName().equals("") && ((indexesScreens[11] > 0 && citiesClientView != null) || indexesScreens[12] > 0)) {
            	processing.enablingClientProgressScreen(true);
        		
        		List<HashMap<String, Object>> jsonArr = rgdb.getsItemsFromCities();
        		int i = 0, countCities = jsonArr.size();
        		HashMap<String, Object> city;
        		
        		if(countCities > 0) {
	        		for(i=0; i<countCities; i++) {
	    				city = jsonArr.get(i);
	    				if(geoCity.equals((String) city.get("name"))) {
	    					rgdb.setCityClient(geoCity);

                            final TextView cityClientNameField = (TextView) findViewById(R.id.client_city_name);
	    	                if(cityClientNameField != null) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        cityClientNameField.setText(geoCity);
                                    }
                                });
                            }

	    	                if(indexesScreens[12] > 0) processing.updClientDaysFromDb(false);
	    	                if(indexesScreens[11] > 0 && citiesClientView != null) processing.updCitiesClient(citiesClientView, false);
	    					break;
	    				}
	    			}
        		}
        	}
    	}
    }
    
    /**
     * Acts only on the shops screen with the map tab selected. After 500 ms it selects the list
     * tab and then the map tab, which runs both tab listeners and switches the ViewSwitcher away
     * and back to the map.
     */
    private void hackForRedrawMap() {
    	if(curPage==3 && actionbar != null && actionbar.getSelectedTab().getPosition() == 1) {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
	            public void run() {
	            	runOnUiThread(new Runnable() {
	                    public void run() {
	                	     actionbar.selectTab(actionbar.getTabAt(0));
		           	    	 actionbar.selectTab(actionbar.getTabAt(1));
	                    }
	            	});
	            }
	        }, 500);
        }
    }

    /**
     * Applies newsPromoNoCityBlockShow to both banners and rebinds their swipe listeners. Showing
     * the banner also starts a 2000 ms window during which swipes cannot hide it.
     */
    private void visibilityNoCityBlock() {
    	// Если блок показывается, необходимо добавить паузу, а потом можно спрятать по тачу
    	if(newsPromoNoCityBlockShow) {
            newsPromoNoCityBlockStatic = true;

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    newsPromoNoCityBlockStatic = false;
                }
            }, 2000);
        }

        // Runs on the UI thread because callers include the background GPS check and the banner's
        // own touch handler.
        runOnUiThread(new Runnable() {
            public void run() {
                if(promoNoCityBlock != null) promoNoCityBlock.setVisibility(newsPromoNoCityBlockShow ? View.VISIBLE : View.GONE);
                if(newsNoCityBlock != null) newsNoCityBlock.setVisibility(newsPromoNoCityBlockShow ? View.VISIBLE : View.GONE);

                addTouchListListenerNoCityBlock("news");
                addTouchListListenerNoCityBlock("promo");
            }
        });
    }
    
    /**
     * type is "news" or "promo"; any other value, or a list not yet found, does nothing. While the
     * banner is hidden the listener is removed, so list touches cost nothing extra.
     */
    private void addTouchListListenerNoCityBlock(String type) {
    	ListView listView = null;
    	if(type.equals("news")) {
    		listView = newsNoCityListTouch;
    	} else if(type.equals("promo")) {
    		listView = promoNoCityListTouch;
    	}
    	
    	if(listView != null) {
    		if(newsPromoNoCityBlockShow) {
    			final ListView listView1 = listView;
    	    	// A vertical drag longer than a quarter of the screen hides the banner. For
    	    	// example, with screenHeight 800 the limit is 200 px, so a press at y=500 moved to
    	    	// y=280 (a 220 px drag) dismisses it.
    	    	final int scrollLimit = screenHeight / 4;
    	    	
	    	    listView.setOnTouchListener(new View.OnTouchListener(){
	    	        private float startPos = 0;
	    	        public boolean onTouch(View v, MotionEvent event) {
	    	            if(newsPromoNoCityBlockShow && !newsPromoNoCityBlockStatic) {
		    	            float curPos = event.getY();
		    	            int actionType = event.getAction();
		    	            if (actionType == MotionEvent.ACTION_DOWN) {
		    	                startPos = curPos;
		    	            } else if (actionType == MotionEvent.ACTION_MOVE) {
		    	                if(Math.abs(Math.abs(startPos) - Math.abs(curPos)) > scrollLimit) {
		    	                	// The listener removes itself before visibilityNoCityBlock
		    	                	// runs, and that call then finds the flag false and leaves the
		    	                	// listener off.
		    	                	listView1.setOnTouchListener(null);
		    	                	newsPromoNoCityBlockShow = false;
		    	                    visibilityNoCityBlock();
		    	                }
		    	            }
	    	            }
	    	            // Returns false so the list still receives the touch and scrolls normally.
	    	            return false;
	    	        }
	    	    });
    		} else {
    			listView.setOnTouchListener(null);
    		}
    	}
    }


    /**
     * Creates at most one repeating timer. Its first run is immediate and it repeats every 300000
     * ms (1000*60*5, five minutes). It refreshes shop distances only while the shops screen is in
     * view. The null check means the call from openShops and the one from onResume start only one
     * timer.
     */
    private void setUptDistByTime() {
    	if(shopsRefreshTimer == null) {
    		shopsRefreshTimer = new Timer();

    		shopsRefreshTimer.schedule(new TimerTask() {
                public void run() {
                	if(curPage==3) {
                		runOnUiThread(new Runnable() {
		            		public void run() {
		            			processing.outShops(null, false);
		                    }
		            	});
                	}
                }
            }, 0, 1000*60*5);
    	}
    }

    /**
     * The refresh timer is stopped while the activity is paused and cleared, so that onResume can
     * start a new one.
     */
    public void onPause() {
        super.onPause();
        
        shopsRefreshTimer.cancel();
		shopsRefreshTimer = null;
    }

    public void onResume() {
        super.onResume();
        
        setUptDistByTime();
		
        // About-page buttons are disabled when one of them opens another app, and they come back
        // here when the user returns.
        if(curPage==9) {
        	// Надо разблочить кнопки
        	enableAboutPage(true);
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The analytics session opens here and is closed in onStop, so each start is paired with one
     * stop.
     */
    protected void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));

		FlurryAgent.setLogEnabled(true);

		FlurryAgent.setLogEvents(true);
		
        analytics.start();
    }

    protected void onStop() {
        super.onStop();

        FlurryAgent.setLogEvents(false);
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.onEndSession(this);
        analytics.stop();
    }

    /**
     * With the menu closed, back first steps within the current screen: detail to list, card
     * register or active to the previous card step, a city list to about, about back to client
     * days. Otherwise the first back opens the menu, the next arms an exit with a toast, and a
     * third within 4 seconds leaves. Closing the menu or pressing a screen-level back clears the
     * armed exit.
     */
    public void onBackPressed() {
        final Boolean showing = menuSliding.isMenuShowing();
        if(!showing) {
        	if(curPage==0) { //вернёт на список, если это попап
	    		// Pager items 1 and 2 are the two detail views, and back moves one item left. Item
	    		// 0, the list, falls through to the menu and exit handling.
	    		int curDet = promoPager.getCurrentItem();
	    		if(curDet==1 || curDet==2) {
	    			promoPager.setCurrentItem(curDet - 1);
	    			backQuit = false;
	    			return;
	    		}
	    	} else if(curPage==1) { //вернёт на список, если это попап
	    		int curDet = newsPager.getCurrentItem();
	    		if(curDet==1 || curDet==2) {
	    			newsPager.setCurrentItem(curDet - 1);
	    			backQuit = false;
	    			return;
	    		}
	    	} else if(curPage==2) { //вернёт на список
	    		if(curDetPage != null && curDetPage.equals("promo")) changeScreenOnMenu(0);
	    		else changeScreenOnMenu(1);
	    		backQuit = false;
	    		return;
	    	} else if(curPage==5) { //вернёт на предыдущий экран карты
	    		// From register (7) back returns to balance if balance was the last entry screen
	    		// (cardPageFirst 6), otherwise to the card picker. From the active screen (8) back
	    		// returns to register.
	    		if(cardPage==7) {
	    			if(cardPageFirst==6) {
	    				OpenCardBalance(false);
		    			backQuit = false;
		    			return;
	    			} else {
	    				OpenCardPick(false);
		    			backQuit = false;
		    			return;
	    			}
	        	} else if(cardPage==8) {
	        		OpenCardRegister();
	        		backQuit = false;
	    			return;
	        	}
	    	} else if(curPage==9) {
	    		// Pages 10 and 11 are the city lists opened from about. Back from the main about
	    		// view goes to client days only when that screen sent the user to about.
	    		if(aboutPage==10 || aboutPage==11) {
	    			openAbout();
	    			backQuit = false;
	    			return;
	    		} else if(returnToClientDays) {
	    			changeScreenOnMenu(12);
	    			backQuit = false;
	    			return;
	    		}
	    	}
        }

        // backQuit is set only by a previous back press while the menu was showing, and it is
        // cleared by the 4000 ms timer below.
        if(backQuit) {
        	super.onBackPressed();
        } else if(showing) {
        	backQuit = true;
    		Toast.makeText(getApplicationContext(), getString(R.string.back_but_message), Toast.LENGTH_SHORT).show();
    		// A newer press replaces the pending timer, so the exit window always runs 4 seconds
    		// from the latest armed press.
    		if(backTimer!=null) backTimer.cancel();
    		backTimer = new Timer();
    		backTimer.schedule(new TimerTask() {
                public void run() {
                	runOnUiThread(new Runnable() {
                		public void run() {
                			backQuit = false;
                        }
                	});
                }
            }, 4000);
        } else {
        	menuSliding.showMenu();
        }
    }


    /**
     * Only the share chooser result is handled; it undoes the disabling done in the share click
     * handler.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SHARE_CHOOSER) {
            setEnableAbBut(true);
        }
    }

    /**
     * Creates no items: the options menu exists only so the hardware menu key reaches
     * onPrepareOptionsMenu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menuCreate = true;
        return(true);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return(true);
    }

    // Аппаратная кнопка меню открывает и закрывает боковое меню
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The prepare call that follows menu creation is skipped once; every later one toggles the
        // sliding menu.
        if(menuCreate) {
            menuCreate = false;
        } else menuSliding.toggle();

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Also locks the sliding gesture, so the menu can be neither tapped nor swiped open while
     * disabled.
     */
    public void setEnableAbBut(Boolean enable) {
        shareMenuBut.setEnabled(enable);
        abMenu.setEnabled(enable);
        updBalanceMenuBut.setEnabled(enable);
        menuSliding.setSlidingEnabled(enable);
    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = getCurrentFocus();
            if(view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Marks the menu icon matching curPage. Screens with no menu entry, such as the city lists,
     * leave every icon unmarked.
     */
    private void changeMenuIcon() {
        ImageView menu_promo_img = (ImageView) findViewById(R.id.left_menu_promo_img);
        ImageView menu_news_img = (ImageView) findViewById(R.id.left_menu_news_img);
        ImageView menu_shops_img = (ImageView) findViewById(R.id.left_menu_shops_img);
        ImageView menu_card_img = (ImageView) findViewById(R.id.left_menu_card_img);
        ImageView menu_about_img = (ImageView) findViewById(R.id.left_menu_about_img);
        ImageView menu_client_img = (ImageView) findViewById(R.id.left_menu_client_img);

        menu_promo_img.setImageResource(curPage == 0 ? R.drawable.menu_promo_on : R.drawable.menu_promo);
        menu_news_img.setImageResource(curPage == 1 ? R.drawable.menu_news_on : R.drawable.menu_news);
        menu_shops_img.setImageResource(curPage == 3 ? R.drawable.menu_shops_on : R.drawable.menu_shops);
        menu_card_img.setImageResource(curPage == 5 ? R.drawable.menu_card_on : R.drawable.menu_card);
        menu_about_img.setImageResource(curPage == 9 ? R.drawable.menu_about_on : R.drawable.menu_about);
        menu_client_img.setImageResource(curPage == 12 ? R.drawable.menu_client_days_on : R.drawable.menu_client_days);
    }

    /**
     * The share icon shows only on the first detail item of news or promo when that detail is
     * rendered (state 2), the icon is not suppressed by a drag, and both the title and the URL are
     * non-empty.
     */
    private void setShareIconIcon() {
        if(shareMenuBut != null) {
            if(curPage==1 && newsIconABShow && newsPager.getCurrentItem()==1 && detailPageWorker.getStateDetail(news1) == 2
                    && !shareNewsTitle.equals("") && !shareNewsUrl.equals("")) {
                shareMenuBut.setVisibility(View.VISIBLE);
                shareMenuBut.setImageResource(R.drawable.share_news);
            } else if(curPage==0 && promoIconABShow && promoPager.getCurrentItem()==1 && detailPageWorker.getStateDetail(promo1) == 2
                    && !sharePromoTitle.equals("") && !sharePromoUrl.equals("")) {
                shareMenuBut.setVisibility(View.VISIBLE);
                shareMenuBut.setImageResource(R.drawable.share_promo);
            } else shareMenuBut.setVisibility(View.GONE);
        }
    }
    
    /**
     * The button is shown for three cases: the card balance screen, or the first detail item of
     * news or promo while a parked detail waits and icons are not suppressed. In the two detail
     * cases it switches to the highlighted icon.
     */
    private void setUpdBlcVis() {
    	if(updBalanceMenuBut != null) {
    		if(curPage == 5 && cardPage == 6) {
    			updBalanceMenuBut.setVisibility(View.VISIBLE);
    		}
    		else if(curPage == 1 && newsIconABShow && newsDetailData != null && newsPager.getCurrentItem() == 1) {
    			setIconUpdBlc(true);
        		updBalanceMenuBut.setVisibility(View.VISIBLE);
    		} else if(curPage==0 && promoIconABShow && promoDetailData != null && promoPager.getCurrentItem() == 1) {
    			setIconUpdBlc(true);
        		updBalanceMenuBut.setVisibility(View.VISIBLE);
    		}
    		else updBalanceMenuBut.setVisibility(View.GONE);
    	}
    }
    
    public void setIconUpdBlc(Boolean highlight) {
    	if(highlight)
    		 updBalanceMenuBut.setImageResource(R.drawable.ic_action_refresh_off);
    	else updBalanceMenuBut.setImageResource(R.drawable.ic_action_refresh);
    }
    
    /**
     * Sets curPage, resets the navigation mode and back-exit flag, opens the screen for the given
     * code, then updates the menu icons, the share and refresh buttons and GPS tracking. Codes
     * without a case only update those parts.
     */
    private void changeScreenOnMenu(int page) {
    	// Чтобы вернуться потом к детайлу клиентской страницы
    	if(returnToClientDays && curPage!=12) returnToClientDays = false;
    	
        curPage = page;
        backQuit = false;
        // Reset to standard every time, which hides the shop tabs; openShops switches back to tab
        // mode.
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        switch (page) {
            case 0:
            	ab_blk.setBackgroundResource(R.drawable.ab_bg_promo);
                openNewPromo();
                break;
            case 1:
            	ab_blk.setBackgroundResource(R.drawable.ab_bg_news);
                openNewNews();
                break;
            case 3:
            	ab_blk.setBackgroundResource(R.drawable.ab_bg_shops);
                openShops();
                break;
            case 5:
            	ab_blk.setBackgroundResource(R.drawable.ab_bg_card);
                // The card screen returns to its last sub-screen. Note that cardPage 7 maps to the
                // register screen and cardPage 8 to the active screen; any other value opens the
                // picker, which checks for a saved card.
                if(cardPage == 6) OpenCardBalance(false);
                else if(cardPage == 7) OpenCardRegister();
                else if(cardPage == 8) OpenCardActive();
                else OpenCardPick(true);
                break;
            case 9:
            	ab_blk.setBackgroundResource(R.drawable.ab_bg_card);
                openAbout();
                break;
            case 12:
            	ab_blk.setBackgroundResource(R.drawable.ab_bg_news);
                openClientDays();
                break;
        }
        changeMenuIcon();

        menuSliding.showContent();
        setShareIconIcon();

        // Location tracking continues only for codes 3 and 4.
        if (page != 3 && page != 4) gpsTracker.stopLookingLocation();
        
        // Card screens call setUpdBlcVis themselves once cardPage is updated, so the call here is
        // skipped for them.
        if(page != 5) setUpdBlcVis();
    }

    /**
     * The first visit inflates the news container and its three pager views, wires the pager
     * listener and the no-city banner, marks the first detail empty and loads the list in the
     * background. Later visits only switch the flipper and log the event.
     */
    private void openNewNews() {
        if(indexesScreens[0] < 0) {
            indexesScreens[0] = mFlipper.getChildCount();

            mFlipper.addView(inflater.inflate(R.layout.news, null));

            newsPages = new ArrayList<View>();
            newsPages.add(inflater.inflate(R.layout.news_list, null));
            news1 = inflater.inflate(R.layout.news_det1, null); news1.setId(0);
            newsPages.add(news1);
            news2 = inflater.inflate(R.layout.news_det2, null);  news2.setId(1);
            newsPages.add(news2);

            newsPagerAdapter = new SectionsPagerAdapter(newsPages);
            newsPager = (ViewPager) findViewById(R.id.newsPager);
            // With three pages and a limit of three, the adapter never destroys a page, so news1
            // and news2 keep their content across swipes.
            newsPager.setOffscreenPageLimit(3);
            newsPager.setAdapter(newsPagerAdapter);

	        newsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	            @Override
	            public void onPageScrolled(int i, float v, int i2) {
	            }
	            @Override
	            public void onPageSelected(int i) {
	            }
	            @Override
	            public void onPageScrollStateChanged(int state) {
	            	// Runs on every drag state change. Settling
	            	// on item 2 while the second page's download state is 0 (the value OutDetail
	            	// sets once a detail arrives) requests the next news. While dragging on item
	            	// 1, a detail still in state 0 is requested, and the action bar icons are
	            	// hidden until the pager settles.
	            	int showingPage = newsPager.getCurrentItem();
	            	newsIconABShow = true;
	            	if(state == ViewPager.SCROLL_STATE_IDLE) { //Page is stopped
                        if(showingPage == 2 && detailPageWorker.getStateDetailDownload(news2) == 0) {
                            processing.getNextNews(2);
                        }
	            	} else {
                        if(showingPage == 1) {
                            if(detailPageWorker.getStateDetail(news1) == 0) processing.getNextNews(1);
                            newsIconABShow = false;
                        }
                    }
	            	
	        	setUpdBlcVis();
                setShareIconIcon();
	            }
	        });

            // The list fragment lives in the layout just added to the flipper, so it can be found
            // only after addView; if it is missing, the banner and its swipe handling are skipped.
            Fragment listFragment = getSupportFragmentManager().findFragmentById(R.id.list_news);
            if(listFragment != null) {
                View viewFragment = listFragment.getView();
                newsNoCityBlock = (LinearLayout) viewFragment.findViewById(R.id.news_promo_settings_city);

                    PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) viewFragment.findViewById(R.id.newsList);
                    if (mPullRefreshListView != null) {
                        mPullRefreshListView.setEnabled(false);
                        newsNoCityListTouch = mPullRefreshListView.getRefreshableView();
                    }
            }
            
            
            // Tapping the banner hides it and opens the about screen, where the news city is
            // chosen.
            if(newsNoCityBlock != null) {
            	newsNoCityBlock.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	newsPromoNoCityBlockShow = false;
                    	visibilityNoCityBlock();
                    	changeScreenOnMenu(9);
                    }
                });
            	newsNoCityBlock.setVisibility(newsPromoNoCityBlockShow ? View.VISIBLE : View.GONE);
            	addTouchListListenerNoCityBlock("news");
            }
            

            // State 0 marks the detail as not yet requested; the pager listener fetches a detail
            // when it sees that state on item 1.
            detailPageWorker.showStateDetail(0, "news", news1);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    processing.updNews(false, false);
                    return null;
                }
            }.execute();
        }

        menuTitle.setText(R.string.ab_title_news);
        mFlipper.setDisplayedChild(indexesScreens[0]);
        FlurryAgent.logEvent(getString(R.string.menu_news));
    }


    /**
     * Same structure as openNewNews for the promo screen. Its list fragment uses the same
     * R.id.newsList and banner ids, so state stays separate only through the promo fields.
     */
    private void openNewPromo() {
        if(indexesScreens[1] < 0) {
            indexesScreens[1] = mFlipper.getChildCount();

            mFlipper.addView(inflater.inflate(R.layout.promo, null));

            promoPages = new ArrayList<View>();
            promoPages.add(inflater.inflate(R.layout.promo_list, null));
            promo1 = inflater.inflate(R.layout.promo_det1, null);  promo1.setId(0);
            promoPages.add(promo1);
            promo2 = inflater.inflate(R.layout.promo_det2, null);  promo2.setId(1);
            promoPages.add(promo2);

            promoPagerAdapter = new SectionsPagerAdapter(promoPages);
            promoPager = (ViewPager) findViewById(R.id.promoPager);
            promoPager.setOffscreenPageLimit(3);
            promoPager.setAdapter(promoPagerAdapter);



            promoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
                @Override
                public void onPageScrolled(int i, float v, int i2) {
                 }
                @Override
                public void onPageSelected(int i) {
                }
                @Override
                public void onPageScrollStateChanged(int state) {
                	// Same rules as the news pager: settling on item 2 with the second view's
                	// download state at 0 requests the next promo, and dragging on item 1 while
                	// the first detail is at state 0 requests it and hides the icons until the
                	// pager stops.
                	int showingPage = promoPager.getCurrentItem();
                	promoIconABShow = true;
                	if(state == ViewPager.SCROLL_STATE_IDLE) { //Page is stopped
                        if(showingPage == 2 && detailPageWorker.getStateDetailDownload(promo2) == 0) {
                            processing.getNextPromos(2);
                        }
	            	} else {
                        if(showingPage == 1) {
                            if(detailPageWorker.getStateDetail(promo1) == 0) processing.getNextPromos(1);
                            promoIconABShow = false;
                        }
                    }

	            	setUpdBlcVis();
                    setShareIconIcon();
                }
            });

            Fragment listFragment = getSupportFragmentManager().findFragmentById(R.id.list_promo);
            if(listFragment != null) {
                View viewFragment = listFragment.getView();
                promoNoCityBlock = (LinearLayout) viewFragment.findViewById(R.id.news_promo_settings_city);

                    PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) viewFragment.findViewById(R.id.newsList);
                    if (mPullRefreshListView != null) {
                        mPullRefreshListView.setEnabled(false);
                        promoNoCityListTouch = mPullRefreshListView.getRefreshableView();
                    }

            }
            
            if(promoNoCityBlock != null) {
            	promoNoCityBlock.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    	newsPromoNoCityBlockShow = false;
                    	visibilityNoCityBlock();
                    	changeScreenOnMenu(9);
                    }
                });
            	promoNoCityBlock.setVisibility(newsPromoNoCityBlockShow ? View.VISIBLE : View.GONE);
            	addTouchListListenerNoCityBlock("promo");
            }
            
            detailPageWorker.showStateDetail(0, "promo", promo1);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    processing.updPromo(false, false);
                    return null;
                }
            }.execute();
        }

        menuTitle.setText(R.string.ab_title_promo);
        mFlipper.setDisplayedChild(indexesScreens[1]);
        FlurryAgent.logEvent(getString(R.string.menu_promo));
    }

    /**
     * Tab mode is set on every visit because changeScreenOnMenu resets it. The tabs, the map and
     * the shop fetch are created only on the first visit.
     */
    private void openShops() {
    	actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        if(indexesScreens[3] < 0) {
            indexesScreens[3] = mFlipper.getChildCount();

            LayoutInflater inflater  = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mFlipper.addView(inflater.inflate(R.layout.shops_map, null));

            ActionBar.Tab mHomeTab = actionbar.newTab().setText("СПИСКОМ").setTabListener(new ActionBar.TabListener(){
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					ViewSwitcher tabs = (ViewSwitcher) findViewById(R.id.shops_content);
	                tabs.setDisplayedChild(0);
				}
				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
            });
			actionbar.addTab(mHomeTab);
			// The map tab shows the map only if Google Play services are installed; otherwise it
			// selects the list tab again, and checkGoogleServices shows its install prompt after
			// 100 ms.
			ActionBar.Tab mShopAboutTab = actionbar.newTab().setText("НА КАРТЕ").setTabListener(new ActionBar.TabListener(){
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					if (checkGoogleServices(true, false)) {
						ViewSwitcher tabs = (ViewSwitcher) findViewById(R.id.shops_content);
		                tabs.setDisplayedChild(1);
					} else actionbar.selectTab(actionbar.getTabAt(0));
				}
				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
            });
			actionbar.addTab(mShopAboutTab);
			
			// The map is created only when the services package exists. With delay true, the
			// install prompt for a missing package waits 2000 ms.
			if (checkGoogleServices(true,true)) createGoogleMap();
            
            Fragment listFragment = getSupportFragmentManager().findFragmentById(R.id.list_shops);
            if(listFragment != null) {
                View viewFragment = listFragment.getView();

                    PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) viewFragment.findViewById(R.id.newsList);
                    if (mPullRefreshListView != null) mPullRefreshListView.setEnabled(false);

            }

            // Shops are fetched off the UI thread, and the repeating distance refresh starts after
            // that fetch.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    processing.updShops();
                    setUptDistByTime();
                    return null;
                }
            }.execute();
            
        }
        menuTitle.setText(R.string.ab_title_shops);
        mFlipper.setDisplayedChild(indexesScreens[3]);
        FlurryAgent.logEvent(getString(R.string.menu_shops));
    }

    /**
     * getMap may return null, in which case no adapter, listener or camera is set and map stays
     * null. UpdateMarkersOnMap and ShowShop check for that.
     */
    private void createGoogleMap() {
    	map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    	if(map != null) {
	    	map.setMyLocationEnabled(true);
		    
	    	// Окошко маркера: адрес, телефон и время работы
	    	map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
		     
		        // One bubble view is inflated and refilled for every marker, so only one info
		        // window's content exists at a time.
		        private final View window = getLayoutInflater().inflate( R.layout.map_bubble, null);
		     
		        public View getInfoWindow(Marker marker) {

		            ((TextView) window.findViewById(R.id.bubble_addr)).setText(marker.getTitle());
                    // The snippet has the form "Телефон: <phone>|Время работы: <time>" or ends
                    // with "|". For "Телефон: +7(123)456-78-90|", String.split drops the trailing
                    // empty part and returns one element, so the time line is blank.
                    String[] shopData = marker.getSnippet().split("\\|");
                    ((TextView) window.findViewById(R.id.bubble_phone)).setText(shopData[0]);
			            
			        ((TextView) window.findViewById(R.id.bubble_time)).setText(shopData.length>1 ? shopData[1] : "");
		            return window;
		        }

		        public View getInfoContents(Marker marker) {
		            return null;
		        }
		    });
			
			//Слушатель нажатий окошка
			map.setOnInfoWindowClickListener(
			    new GoogleMap.OnInfoWindowClickListener(){
			        public void onInfoWindowClick(Marker marker) {
			        	
			        	// The "Телефон: " prefix is stripped to get the number. ACTION_DIAL opens
			        	// the dialer with it filled in and does not place the call.
			        	final String phoneNumber = marker.getSnippet().split("\\|")[0].replaceFirst("Телефон: ", "");

                        AlertDialog.Builder builder = new AlertDialog.Builder(FramesActivity.this);
		    	        builder.setMessage(getString(R.string.call_to_shop))
		    	               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    	                   public void onClick(DialogInterface dialog, int id) {
		    	                	    Intent callIntent = new Intent(Intent.ACTION_DIAL);
		    	                        callIntent.setData(Uri.parse("tel:"+ phoneNumber));
		    	                        startActivity(callIntent);
		    	                        
		    	                        dialog.cancel();
		    	                   }
		    	               })
		    	               .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
		    	                   public void onClick(DialogInterface dialog, int id) {
		    	                       dialog.cancel();
		    	                   }
		    	               });
		    	        builder.show();
			        }
			    }
			);
		    
		    // The camera opens at zoom 17 on the last known location when one exists, otherwise on
		    // fixed coordinates.
		    Location lastMyLocation = gpsTracker.getMyLocation();
		    
		    if(lastMyLocation != null) {
		    	Double lat = lastMyLocation.getLatitude();
		        Double lng = lastMyLocation.getLongitude();
		    	 map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
		    }
		    else map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.751667, 37.617778), 17));//Москва
    	}
    }
	
	/************************************* ProccessingData *************************************/
	public void UpdateMarkersOnMap() {
		if(map != null) {
			final List<HashMap<String, Object>> shops = rgdb.getsItemsFromShops();

			runOnUiThread(new Runnable() {
		        public void run() {
		        	HashMap<String, Object> shop;
					int i = shops.size();
					String phone;
					String tmpPhone;
					Double latitude, longitude;
					LatLng pos;
					String name;
					String building, street, time;
					
					// Rows are read from last to first while i counts down; each row needs
					// latitude and longitude values and non-null timetable, phone, name, street
					// and building strings.
					if(i > 0) map.clear();
		    		while(i>0) {
		    			shop =  shops.get(--i);
		    			
		    			latitude = (Double) shop.get("latitude");
		    			longitude = (Double) shop.get("longitude");
		    			pos = new LatLng(latitude, longitude);
		    			
		    			time = (String) shop.get("timetable");
		    			
		    			
		    			// Normalises the phone: drop everything before the last "(", tighten the
		    			// area code, collapse spaced dashes to single spaces, attach the first
		    			// digit to ")", turn spaces into dashes and strip other characters. For
		    			// example, "8 ( 123 ) 456 - 78 - 90" becomes "(123)456-78-90".
		    			tmpPhone = ((String) shop.get("phone")).trim();
		    			tmpPhone = tmpPhone.replaceFirst(".+\\(", "\\(");
		    			tmpPhone = tmpPhone.replaceFirst("\\( +([0-9]+) +\\)", "\\($1\\)");
		    			tmpPhone = tmpPhone.replaceAll(" +(-+ +)?", " ");
		    			tmpPhone = tmpPhone.replaceFirst("\\) ([0-9]{1})", ")$1");
		    			tmpPhone = tmpPhone.replaceAll(" ", "-");
		    			tmpPhone = tmpPhone.replaceAll("[^-0-9)(]+","");
		    			
		    			// "+7" is prefixed only to a non-empty result; an empty phone stays empty,
		    			// so the bubble shows the label alone.
		    			phone = (tmpPhone.equals("") ? "" : "+7") + tmpPhone;
		    			
		    			name = (String) shop.get("name");
		    			building = (String) shop.get("building");
		    			street = (String) shop.get("street");
		    			
		    			// The title is "street, building", or the street alone when building is
		    			// empty, or the shop name when street is empty. The snippet joins phone
		    			// and time with "|", the separator the info window splits on.
		    			map.addMarker(new MarkerOptions()
				    			.position(pos)
				    			.title(street.equals("") ? name : (street + (building.equals("") ? "" : ", " + building)))
				    			.snippet("Телефон: " + phone + "|" + (time.equals("") ? "" : "Время работы: " + time))
				    			.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker))
				    		);
		    		}
		        }
		    });
		}
	}

    /**
     * The first visit inflates the about page and wires its links, city rows, phone dialog and
     * share button. Every visit shows it and resets aboutPage to 9, so back from here no longer
     * steps to a city list.
     */
    private void openAbout() {
        if(indexesScreens[9] < 0) {
            indexesScreens[9] = mFlipper.getChildCount();

            LayoutInflater inflater  = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mFlipper.addView(inflater.inflate(R.layout.about_page, null));

            RelativeLayout linkSite = (RelativeLayout) findViewById(R.id.about_site);
            // Buttons that launch another app disable the page first; onResume re-enables them
            // when curPage is still 9.
            linkSite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    analytics.linkToSite();
                    enableAboutPage(false);
                    Intent goToLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cosmetics-chain.example/"));
                    startActivity(goToLink);
                }});

            RelativeLayout linkShop = (RelativeLayout) findViewById(R.id.about_shop);
            linkShop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    analytics.linkToShop();
                    enableAboutPage(false);
                    Intent goToLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.cosmetics-chain.example/"));
                    startActivity(goToLink);
                }});

            final TextView cityNewsNameField = (TextView) findViewById(R.id.news_city_name);
            final TextView cityClientNameField = (TextView) findViewById(R.id.client_city_name);
            // An empty stored city is shown with fallback texts instead: "all cities" for news,
            // "not chosen" for the client city.
            String cityNewsName = rgdb.getCityNewsName();
            if(cityNewsName.equals("")) cityNewsName = getString(R.string.city_all_cities);
            cityNewsNameField.setText(cityNewsName);

            String cityClientName = rgdb.getCityClientName();
            if(cityClientName.equals("")) cityClientName = getString(R.string.city_not_choose);
            cityClientNameField.setText(cityClientName);

            RelativeLayout newsCity = (RelativeLayout) findViewById(R.id.news_city);
            newsCity.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openCitiesNews();
                }});

            RelativeLayout clientCity = (RelativeLayout) findViewById(R.id.client_city);
            clientCity.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openCitiesClient();
                }});

            ImageView vk = (ImageView) findViewById(R.id.vk_link);
            vk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    enableAboutPage(false);
                    Intent goToLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vk.com/cosmeticschain"));
                    startActivity(goToLink);
                }});


            ImageView fb = (ImageView) findViewById(R.id.fb_link);
            fb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    enableAboutPage(false);
                    Intent goToLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/pages/КОСМЕТИКС/000000000000000"));
                    startActivity(goToLink);
                }});


            ImageView tw = (ImageView) findViewById(R.id.tw_link);
            tw.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent goToLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/CosmeticsChain"));
                    startActivity(goToLink);

                }});

            // The dialog's dismiss listener re-enables the page whether the user chose OK or
            // cancel.
            LinearLayout phone = (LinearLayout) findViewById(R.id.about_phone);
            phone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    enableAboutPage(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(FramesActivity.this);
                    builder.setMessage(getString(R.string.call_to_lanvera))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                    callIntent.setData(Uri.parse("tel:"+ "8-800-000-00-00"));
                                    startActivity(callIntent);

                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.show();
                    dialog.setOnDismissListener(new AlertDialog.OnDismissListener(){
                        public void onDismiss(DialogInterface dialog) {
                            enableAboutPage(true);
                        }});
                }});

            LinearLayout share = (LinearLayout) findViewById(R.id.about_share);
            share.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    enableAboutPage(false);
                    final Intent sharing = new Intent(android.content.Intent.ACTION_SEND);
                    sharing.putExtra(android.content.Intent.EXTRA_TEXT, "Рекомендую мобильное приложение КОСМЕТИКС! http://play.google.com/store/apps/details?id=com.example.cosmeticschain");
                    sharing.setType("text/plain");
                    startActivity(Intent.createChooser(sharing, "Рассказать о приложении"));
                }});

            ImageView mobileup = (ImageView) findViewById(R.id.logo_mobileup);
            mobileup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    enableAboutPage(false);
                    Intent goToLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-studio.example/"));
                    startActivity(goToLink);
                }});

        }


        menuTitle.setText(R.string.ab_title_about);
        mFlipper.setDisplayedChild(indexesScreens[9]);
        aboutPage = 9;
    }

    /**
     * The city list view is inflated once and refilled on every visit. aboutPage 10 makes back
     * return to the about page.
     */
    private void openCitiesNews() {
        if(indexesScreens[10] < 0) {
            indexesScreens[10] = mFlipper.getChildCount();

            LayoutInflater inflater  = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            citiesNewsView = inflater.inflate(R.layout.cities_listview, null);
            mFlipper.addView(citiesNewsView);


        }

        processing.outCitiesNews(citiesNewsView);

        menuTitle.setText(R.string.about_news_city);
        ab_blk.setBackgroundResource(R.drawable.ab_bg_news);
        mFlipper.setDisplayedChild(indexesScreens[10]);
        aboutPage = 10;
    }

    /**
     * Client-city counterpart of openCitiesNews; the list is refreshed on every visit, and
     * aboutPage 11 makes back return to about.
     */
    private void openCitiesClient() {
        if(indexesScreens[11] < 0) {
            indexesScreens[11] = mFlipper.getChildCount();

            LayoutInflater inflater  = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            citiesClientView = inflater.inflate(R.layout.cities_listview, null);
            mFlipper.addView(citiesClientView);
        }

        processing.updCitiesClient(citiesClientView, true);

        menuTitle.setText(R.string.about_client_city);
        ab_blk.setBackgroundResource(R.drawable.ab_bg_news);
        mFlipper.setDisplayedChild(indexesScreens[11]);
        aboutPage = 11;
    }

    /**
     * The first visit builds the client-days screen and runs the city check with city-list
     * fetching allowed. Later visits only re-check for updates and refresh the label, and only
     * when the GPS city is not flagged as confirmed. The stored client city is read once at the
     * start.
     */
    private void openClientDays() {
    	final String cityName = rgdb.getCityClientName();
    	
        if(indexesScreens[12] < 0) {
            indexesScreens[12] = mFlipper.getChildCount();

            LayoutInflater inflater  = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mFlipper.addView(inflater.inflate(R.layout.client_days_main, null));
            
            // Going to settings sets returnToClientDays before changeScreenOnMenu(9), so back from
            // about comes here.
            LinearLayout goToSettings = (LinearLayout) findViewById(R.id.client_days_settings);
            goToSettings.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	returnToClientDays = true;
                	changeScreenOnMenu(9);
                }});
            
            PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.client_promos_list);
            ListView listView = mPullRefreshListView.getRefreshableView();
            
    	    	// Прячем блок выбора города при прокрутке вниз и показываем при прокрутке вверх
    	    	listView.setOnTouchListener(new View.OnTouchListener(){
    	        	// Hides the city bar when the finger moves up and shows it when the finger
    	        	// moves down, after any move of more than 2 px. For example, a press at y=300
    	        	// then a move to y=295 hides the bar; a further move to y=290 makes no call
    	        	// because down is already false.
    	        	private float lastYPos = 0;
    	        	private Boolean down = null;
    	        	
    	        	private LinearLayout citySettingsBlock = (LinearLayout) findViewById(R.id.client_days_settings);
    	        	
    	            public boolean onTouch(View v, MotionEvent event) {
    	            	float curPos = event.getY();
    	                int actionType = event.getAction();
    	                if (actionType == MotionEvent.ACTION_DOWN) {
    	                    lastYPos = curPos;
    	                    down = null;
    	                } else if (actionType == MotionEvent.ACTION_MOVE) {
    	                	if (Math.abs(Math.abs(lastYPos) - Math.abs(curPos)) > 2) {
    	                		if (lastYPos > curPos) {
	    	                		if(down == null || down) citySettingsBlock.setVisibility(View.GONE);
	    	                		down = false;
    	                		} else {
    	                			if(down == null || !down) citySettingsBlock.setVisibility(View.VISIBLE);
	    	                		down = true;
    	                		}
    	                		lastYPos = curPos;
    	                	}
    	                }
    	                // Returns false so the list keeps scrolling under its own handling.
    	                return false;
    	            }
    	        });
            
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    String mode = refreshView.getCurrentMode().name();

                    // Only a pull from the top reloads from the server; the mode is compared by
                    // its enum name.
                    if(mode.equals("PULL_FROM_START")) {
                        processing.updClientDaysFromServer(false);
                    }
                }
            });

            Button sendRequestForClientDays = (Button) findViewById(R.id.client_days_start);
            sendRequestForClientDays.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(final View v) {
                	// The city is read again at click time because settings may have changed it.
                	// Subject and body both end with the city name, and without a stored city only
                	// a toast is shown.
                	String cityName = rgdb.getCityClientName();
                	if(!cityName.equals("")) {
                		final String emailApp = "mailto:" + getString(R.string.client_days_email_email) +
		        		        		        "?subject=" + getString(R.string.client_days_email_subject) + " " + cityName +
		                                		"&body=" + getString(R.string.client_days_email_body) + " " + cityName;
		        		Uri uri = Uri.parse(emailApp);
		        		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		        		sendIntent.setData(uri);
		        		startActivity(Intent.createChooser(sendIntent, getString(R.string.client_days_email_title)));
                	} else {
                		Toast.makeText(FramesActivity.this, getString(R.string.client_days_choose_city), Toast.LENGTH_SHORT).show();
                	}
                }});
            
            Button stillNotUpdatedButton = (Button) findViewById(R.id.client_days_update);
            stillNotUpdatedButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(final View v) {
                	// Будем с кнопки только качать...
                	processing.updClientDaysFromServer(true);
                }});
            checkingClientCityForClientDays(true, cityName);
        } else if(!isYourGeoCity) {
        	processing.checkUpdClientDays(false);
        	setClientCityNameInSettingsBlock(cityName);
        }
        
        menuTitle.setText(R.string.about_client_city);
        mFlipper.setDisplayedChild(indexesScreens[12]);
        FlurryAgent.logEvent(getString(R.string.menu_client));
    }
    
    /**
     * A null argument means "read from the database"; an empty name is shown as the "not chosen"
     * text. The label is set on the UI thread because callers include background callbacks.
     */
    private void setClientCityNameInSettingsBlock(String cityName1) {
    	if(cityName1==null) cityName1 = rgdb.getCityClientName();
    	final TextView cityNameField = (TextView) findViewById(R.id.client_user_city);
        if(cityNameField != null) {
        	final String cityName = cityName1;
        	runOnUiThread(new Runnable() {
                public void run() {
                	cityNameField.setText(getString(R.string.client_days_main_city) + " " + (!cityName.equals("") ?  cityName : getString(R.string.city_not_choose)));
                }
        	});
        }
    }
    
    /**
     * Decides whether client-day promos may be refreshed now. When no client city is stored but
     * the GPS city was confirmed, it first tries to take the GPS city from the cities table. If
     * that table is empty and getCities is true, it asks for the city list instead and waits for
     * UpdateClientCities to call back. A refresh clears isYourGeoCity.
     */
    private void checkingClientCityForClientDays(Boolean getCities, String cityName) {
    	if(cityName==null) cityName = rgdb.getCityClientName(); //проверка на всякий случай
    	Boolean updClientDays = false;
    	
    	if(cityName.equals("") && isYourGeoCity && !geoCity.equals("")) { //Если без города и нашли по гео, то обновление всё-таки будет
        	processing.enablingClientProgressScreen(true);
    		
    		List<HashMap<String, Object>> jsonArr = rgdb.getsItemsFromCities();
    		int i = 0, countCities = jsonArr.size();
    		HashMap<String, Object> city;
    		
    		if(countCities > 0) {
        		// The first city whose name equals geoCity exactly is stored. A refresh follows
        		// even when no name matches, with the client city still empty.
        		for(i=0; i<countCities; i++) {
    				city = jsonArr.get(i);
    				if(geoCity.equals((String) city.get("name"))) {
    					rgdb.setCityClient(geoCity);
            			cityName = geoCity;
    					
    					final TextView cityClientNameField = (TextView) findViewById(R.id.client_city_name);
    	                if(cityClientNameField != null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    cityClientNameField.setText(geoCity);
                                }
                            });
                        }
    	                
    					break;
    				}
    			}
        		updClientDays = true;
    		} else {
    			// With getCities false, as in the UpdateClientCities callback, an empty table
    			// still leads to a refresh, so the callback cannot ask for the list again in a
    			// loop.
    			if(getCities) {
    				processing.updCitiesClient(null, true);
    			}
    			else updClientDays = true;
    		}
    	} else updClientDays = true;
    	
    	if(updClientDays) {
    		processing.checkUpdClientDays(true);
        	isYourGeoCity = false;
    	}
    	
        setClientCityNameInSettingsBlock(cityName);
    }
    
    /**
     * Called once the client cities have been downloaded, to finish the check that openClientDays
     * deferred.
     */
    @Override
    public void UpdateClientCities() {
        checkingClientCityForClientDays(false, null);
    }

    /**
     * Views that are not inflated yet are skipped.
     */
    private void enableAboutPage(Boolean enable) {
        RelativeLayout linkSite = (RelativeLayout) findViewById(R.id.about_site);
        RelativeLayout linkShop = (RelativeLayout) findViewById(R.id.about_shop);
        ImageView vk = (ImageView) findViewById(R.id.vk_link);
        ImageView fb = (ImageView) findViewById(R.id.fb_link);
        ImageView tw = (ImageView) findViewById(R.id.tw_link);
        LinearLayout share = (LinearLayout) findViewById(R.id.about_share);
        ImageView mobileup = (ImageView) findViewById(R.id.logo_mobileup);
        LinearLayout phone = (LinearLayout) findViewById(R.id.about_phone);

        if(linkSite!= null) { linkSite.setEnabled(enable); }
        if(linkShop != null) { linkShop.setEnabled(enable); }
        if(vk != null) { vk.setEnabled(enable); }
        if(fb != null) { fb.setEnabled(enable); }
        if(tw != null) { tw.setEnabled(enable); }
        if(share != null) { share.setEnabled(enable); }
        if(mobileup != null) { mobileup.setEnabled(enable); }
        if(phone != null) { phone.setEnabled(enable); }

    }

//-=List Fragments =-
    public void PullRefreshNews(Boolean fromTop) {
        if(fromTop) processing.updNews(true, true);
        else processing.dwnOldNews();
    }
    public void PullRefreshPromo(Boolean fromTop) {
        if(fromTop) processing.updPromo(true, true);
        else processing.dwnOldPromo();
    }
    public void PullRefreshShops() {
        processing.outShops(null, true);
    }
//-=/List Fragments =-

//-=Detail Fragments =-
    private void showProgressDetail(Boolean show, String page) {
        View viewFragment = getSupportFragmentManager().findFragmentById(page.equals("news") ? R.id.list_news : R.id.list_promo).getView();
        RelativeLayout circleProgress = (RelativeLayout) viewFragment.findViewById(R.id.circleProgressDetail);

        circleProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void ChangeDownloadState(String page, int state) {
        detailPageWorker.showStateDetailDownload(state, page, page.equals("promo") ? promo2 : news2);
    }
//-=/Detail Fragments =-

//-=CardWorker=-
    public void OpenCardPick(Boolean checkCards) {
        if(indexesScreens[5] < 0) {
            indexesScreens[5] = mFlipper.getChildCount();

            LayoutInflater inflater  = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mFlipper.addView(inflater.inflate(R.layout.balance_pick, null));

            if(cardWorker == null) cardWorker = new CardWorker(this, this, analytics);
            cardWorker.createCardPicker();
        }

        closeKeyboard();

        menuTitle.setText(R.string.ab_title_card);
        mFlipper.setDisplayedChild(indexesScreens[5]);


        if(checkCards) {
            if(!cardWorker.checkPastUserCard()) {
                cardPageFirst = 5;
                cardPage = 5;
            }
        } else {
            cardPageFirst = 5;
            cardPage = 5;
        }
        setUpdBlcVis();
        FlurryAgent.logEvent(getString(R.string.menu_card));
    }
    
    
    
    //ОТКРЫЛСЯ БАЛАНС

    public void OpenCardBalance(Boolean show) {
        if(indexesScreens[6] < 0) {
            indexesScreens[6] = mFlipper.getChildCount();

            LayoutInflater inflater  = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mFlipper.addView(inflater.inflate(R.layout.balance, null));

            if(cardWorker == null) cardWorker = new CardWorker(this, this, analytics);
            cardWorker.createCardBalance();
        }

        cardWorker.showHideRegFinish(show);

        ScrollView sc = (ScrollView) findViewById(R.id.balance_body);
        sc.scrollTo(0,0);

        closeKeyboard();

        menuTitle.setText(R.string.ab_title_card);
        mFlipper.setDisplayedChild(indexesScreens[6]);

        cardPageFirst = 6;
        cardPage = 6;
        setUpdBlcVis();
    }
    
    //РЕГИСТРАЦИЯ

    public void OpenCardRegister() {
        if(indexesScreens[7] < 0) {
            indexesScreens[7] = mFlipper.getChildCount();

            LayoutInflater inflater  = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mFlipper.addView(inflater.inflate(R.layout.card_registration, null));


            if(cardWorker == null) cardWorker = new CardWorker(this, this, analytics);
            cardWorker.createCardRegister();
        }

        closeKeyboard();


        menuTitle.setText(R.string.ab_title_reg);
        mFlipper.setDisplayedChild(indexesScreens[7]);

        cardPage = 7;
        setUpdBlcVis();
    }
    
    //ПОСЛЕРЕГИСТРАЦИОННЫЙ

    public void OpenCardActive() {
        if(indexesScreens[8] < 0) {
            indexesScreens[8] = mFlipper.getChildCount();

            LayoutInflater inflater  = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mFlipper.addView(inflater.inflate(R.layout.card_code, null));

            if(cardWorker == null) cardWorker = new CardWorker(this, this, analytics);
            cardWorker.createCardActive();
        }

        closeKeyboard();


        menuTitle.setText(R.string.ab_title_active);
        mFlipper.setDisplayedChild(indexesScreens[8]);

        cardPage = 8;
        setUpdBlcVis();
    }

//-=/CardWorker=-

//-=Detail Pages=-

    public void TryAgainDetail(String page, int pageNum) {
        if(page.equals("promo")) processing.getNextPromos(pageNum);
        else processing.getNextNews(pageNum);
    }

    /**
     * Starts showing a detail in the first detail view of the page. The second view's download
     * state is set to 1. For pageNum 1 the first view is set to state 1 and the pager jumps to it.
     * The URL gets the mobile parameter before DetailPageWorker receives it.
     */
    public void ShowDetail(String date, String url, String title, String page, int pageNum, Boolean next) {
        View view;
        if(page.equals("promo")) view = promo1;
        else view = news1;

        detailPageWorker.showStateDetailDownload(1, page, page.equals("promo") ? promo2 : news2); //только на всякий случай

        if(pageNum == 1) {
            detailPageWorker.showStateDetail(1, page, view);

            if(page.equals("promo")) promoPager.setCurrentItem(1);
            else newsPager.setCurrentItem(1);
        }

        detailPageWorker.ShowDetail(date, DetailUrlFix(url, true), title, page, view, next);
    }
    
    /**
     * Strips any existing mobile parameter and tidies the query, then appends mobile=mobileDetNum
     * when add is true. For example, "/news?mobile=1&id=5" becomes "/news?&id=5", then
     * "/news?id=5", and with add true and mobileDetNum 2 it becomes "/news?id=5&mobile=2".
     */
    private String DetailUrlFix(String url, Boolean add) {
    	// remove mobile= if is exist
    	String urlTmp = url.replaceAll("(|&)mobile=([0-9]*)", "");
    	
    	urlTmp = urlTmp.replaceAll("\\?&", "?");
    	urlTmp = urlTmp.replaceAll("\\?$", "");
    	
    	// add mobile= if requested
    	if(add) return urlTmp + (urlTmp.indexOf('?')!=-1 ? "&" : "?")  + "mobile=" + mobileDetNum;
        else return urlTmp;
    }

    // Список магазинов
    public void ShowShop(double lat, double lng, String addr) {
        // Coordinates must both be positive, so rows with zero or negative values never move the
        // map. Selecting tab 1 runs the map tab listener, which brings the map into view before
        // the camera moves.
        if(lat > 0 && lng > 0) {
            if (map != null) {
                analytics.shop(addr);
                actionbar.selectTab(actionbar.getTabAt(1));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
            }
            else checkGoogleServices(false, false);
        }
    }

    /**
     * Reports whether the Google Play services package is installed by looking up its application
     * info. When it is missing and showAlert is set, an install dialog appears after 2000 ms or
     * 100 ms, depending on delay. The result is returned at once; the dialog appears later.
     */
    private Boolean checkGoogleServices(Boolean showAlert, Boolean delay) {
        Boolean state = false;
        try {
            getPackageManager().getApplicationInfo("com.google.android.gms", 0 );
            state = true;
        } catch( PackageManager.NameNotFoundException e ) {}

        if(state == false && showAlert) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(FramesActivity.this)
                                    .setTitle("Google Play Services")
                                    .setMessage(getString(R.string.google_service))
                                    .setCancelable(true)
                                    .setPositiveButton("Установить",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    // Tries the store app with a web link, then the
                                                    // store app with a market link, and finally any app
                                                    // able to open the web link.
                                                    try {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                                        intent.setPackage("com.android.vending");
                                                        startActivity(intent);
                                                    } catch(ActivityNotFoundException anfe) {
                                                        try {
                                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                                            intent.setPackage("com.android.vending");
                                                            startActivity(intent);
                                                        } catch(ActivityNotFoundException anfe2) {
                                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                                            startActivity(intent);
                                                        }

                                                    }

                                                }
                                            }).setNegativeButton("Отмена",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Toast.makeText(getApplicationContext(),  getString(R.string.google_service_cancel), Toast.LENGTH_SHORT).show();
                                            dialog.cancel();
                                        }
                                    }).create().show();
                        }
                    });
                }
            }, (delay ? 2000 : 100));
        }
        return(state);
    }
    
    public void OutCard(String content, String type, HashMap<String, Object> options) {

    }

    public void OutList(String type, String result, Boolean getNew, Boolean showMsg) {
        //ничего здесь не делать
    }

    /**
     * Receives a fetched detail, with its fields taken from options. On the UI thread it sets the
     * second page's download state to 0 and lets CorrectOutDetail decide how to show the content;
     * the share title and URL (without the mobile parameter) follow the detail that is rendered.
     * Any page other than "promo" counts as news.
     */
    public void OutDetail(String content1, HashMap<String, Object> options) {

        final String content = content1;
        final String date = (String) options.get("date");
        final String url = (String) options.get("url");
        final String title = (String) options.get("title");
        final String page = (String) options.get("page");
        final View curView = (View) options.get("view");

        runOnUiThread(new Runnable() {
            public void run() {
                detailPageWorker.showStateDetailDownload(0, page, page.equals("promo") ? promo2 : news2);

                CorrectOutDetail(content, date, curView, page, url, title);
            }
		});
    }
    
	/**
	 * Content containing an html, head or body tag is treated as an error page: the error state is
	 * shown only if the user is on the second item or the first detail is not yet rendered. Valid
	 * content is parked as pending when the user is reading a rendered detail on item 0 or 1;
	 * otherwise it is rendered at once, the pager moves to item 1 and the share data follows it.
	 */
	private void CorrectOutDetail(String content, String date, View curView, String page, String url, String title) {
        if(content.contains("<html") || content.contains("<head") || content.contains("<body")) {
        	if(page.equals("promo")) {
        		// The error state 3 replaces the view only when nothing readable is on it; a
        		// detail already rendered and visible stays in place, and only the toast appears.
        		if(promoPager.getCurrentItem() == 2 || detailPageWorker.getStateDetail(curView) != 2) {
                	promoPager.setCurrentItem(1, false);
        			detailPageWorker.showStateDetail(3, page, curView);
        		}
    		} else if(page.equals("news") && (newsPager.getCurrentItem() == 2 || detailPageWorker.getStateDetail(curView) != 2)) {
	        	detailPageWorker.showStateDetail(3, page, curView);
	        	newsPager.setCurrentItem(1, false);
    		}
        	
            Toast.makeText(getApplicationContext(), "При получении страницы произошла ошибка", Toast.LENGTH_SHORT).show();
        }
        else {
        	if(page.equals("promo")) {
	    		// For example, with a rendered detail on item 1 and a new one arriving, the new
	    		// one is stored and the refresh button lights up. If the user had swiped to item
	    		// 2, the new one is drawn into curView and the pager snaps back to item 1.
	    		if(promoPager.getCurrentItem() != 2 && detailPageWorker.getStateDetail(curView) == 2) {
	    			promoDetailData = new HashMap<String, Object>();
	        	    promoDetailData.put("content", content);
	        	    promoDetailData.put("date", date);
	        	    promoDetailData.put("page", page);
	        	    promoDetailData.put("view", curView);
                
                	promoDetailData.put("url", url);
                	promoDetailData.put("title", title);
	    		} else {
	                analytics.promo(url);

	    			detailPageWorker.showStateDetail(2, page, curView);
	    			detailPageWorker.OutDetail(content, date, curView);
	                
	                promoPager.setCurrentItem(1, false);
	                promoDetailData = null;
	                sharePromoTitle = title;
	                sharePromoUrl = DetailUrlFix(url, false);
	                setShareIconIcon();
	    		}
			} else { // Новости по умолчанию
				if(newsPager.getCurrentItem() != 2 && detailPageWorker.getStateDetail(curView) == 2) {
					newsDetailData = new HashMap<String, Object>();
					newsDetailData.put("content", content);
					newsDetailData.put("date", date);
					newsDetailData.put("page", page);
					newsDetailData.put("view", curView);
	                
	                newsDetailData.put("url", url);
	                newsDetailData.put("title", title);
				} else {
					analytics.news(url);
					
					detailPageWorker.showStateDetail(2, page, curView);
					detailPageWorker.OutDetail(content, date, curView);

                    newsPager.setCurrentItem(1, false);
                    newsDetailData = null;
					shareNewsTitle = title;
					shareNewsUrl = DetailUrlFix(url, false);
					setShareIconIcon();
				}
			}
        	// Shows or hides the refresh button to match whether a detail is now parked.
        	setUpdBlcVis();

        }
    }

    /**
     * Marks both detail views of the page as failed (state 3) and shows a throttled connection
     * toast. When the failed request was a "next" fetch, the page's list position is moved back by
     * one so the same item is requested again.
     */
    public void OutConnDetailErr(HashMap<String, Object> options1) {
    	
    	final HashMap<String, Object> options = options1;
            		
	    final String page = (String) options.get("page");
	    final View curView = (View) options.get("view");
	    
	    runOnUiThread(new Runnable() {
            public void run() {

                detailPageWorker.showStateDetail(3, page, curView);
                
                detailPageWorker.showStateDetailDownload(3, page, page.equals("promo") ? promo2 : news2);

                showConnectionToast();

                Boolean next = (Boolean) options.get("next");
                if(next) {
                    if(page.equals("promo")) processing.promoCurPosition--;
                    else processing.newsCurPosition--;
                }
            }
		});
    }

    /**
     * Only a type that was waiting for its next item has that flag cleared and its second detail
     * view marked failed; the toast is shown in every case, subject to throttling.
     */
    public void OutConnErr(String type) {
        if(processing.isWaitingNext(type)) {
            processing.setWaitingNext(type, false);
            detailPageWorker.showStateDetailDownload(3, type, type.equals("promo") ? promo2 : news2);
        }

        showConnectionToast();
    }

    /**
     * At most one toast per 2000 ms. For failures at T, T+1500 ms and T+2500 ms, toasts appear at
     * T and at T+2500 ms.
     */
    private void showConnectionToast() {
        Calendar c = Calendar.getInstance();
        long curToastTime = c.getTimeInMillis();
        if(lastToastTime == 0 || (curToastTime - lastToastTime) > 2000) {
            lastToastTime = curToastTime;
            Toast.makeText(getApplicationContext(), getString(R.string.inet_connection), Toast.LENGTH_SHORT).show();
        }
    }
//-=/Detail Pages=-


//-=SectionsPagerAdapter=-
    private void addToStack(Integer page, int position) {
    }
    /**
     * Pages a fixed list of views. Each view is its own key object, so isViewFromObject is a plain
     * equality check, and destroyItem removes the view it was given.
     */
    public class SectionsPagerAdapter extends PagerAdapter {

        List<View> pages = null;

        public SectionsPagerAdapter(List<View> newpages) {
            pages = newpages;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View v = pages.get(position);
            // Each view is inserted at child index 0 of the pager; the ViewPager lays pages out by
            // position, not by child order.
            collection.addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }
        @Override
        public int getCount() {
            return pages.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        /**
         * Returns the view for a position from the same list the pager shows, without
         * instantiating it.
         */
        public View getItemView(int position) {
            return pages.get(position);
        }

    }
//-=/SectionsPagerAdapter=-

}
