/*
 * Runs the loyalty-card pages of one activity: picking a card and showing its balances,
 * registering a new card, and activating a card with a confirmation code. Each create method binds
 * one page's views and listeners, and several handlers later read those views without null checks,
 * so the matching create method must run before its flow starts. Requests go out through RGHttp or
 * RGSoap with a type string and the shared listener, and every reply returns to OutCard or
 * OutConnErr, which branch on that type on the UI thread. State crosses these steps in fields:
 * numberCard and the balance strings carry a gold card from the first balance reply to the
 * total-balance reply, and regCardIsValid and fieldsCorrect carry the card check into the final
 * registration. RGDB keeps the last checked gold or blue card so checkPastUserCard can reload it
 * silently.
 */
package ru.lanvera.lanvera.rgclasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.lanvera.lanvera.CardRulesActivity;
import ru.lanvera.lanvera.R;

/**
 * One object both starts the requests and receives their replies, because the constructor
 * registers it with its own CustEventListener. It holds the views of several pages at once; a
 * page's fields stay null until its create method has run.
 */
public class CardWorker implements CustEventListener.Listener {
    private Activity activity;
    private CardShower cardShower;
    private Analytics analytics;
    private RGDB rgdb;
    private RGJson jsonParser;
    private XMLParser parser;
    private CustEventListener listener;
    /**
     * Result code the card-validity service returns for an accepted card. The cardvalid and
     * preregcard replies compare the lower-cased code text with it as an exact string match.
     */
    private static final String VALID_CARD_CODE = "0";
    /**
     * Maps the other result codes of the card-validity replies to message resources. A code not in
     * this map falls back to the generic unknown-error text, so a new server code needs an entry
     * here to get its own message.
     */
    private static final HashMap<String, Integer> listCardValidationErrors = new HashMap<String, Integer>()
    {{
        put("100", R.string.card_error_code_100);
        put("101", R.string.card_error_code_101);
        put("102", R.string.card_error_code_102);
        put("103", R.string.card_error_code_103);
        put("104", R.string.card_error_code_104);
        put("105", R.string.card_error_code_105);
        put("106", R.string.card_error_code_106);
        put("107", R.string.card_error_code_107);
        put("201", R.string.card_error_code_201);
        put("202", R.string.card_error_code_202);
        put("203", R.string.card_error_code_203);
        put("204", R.string.card_error_code_204);
        put("205", R.string.card_error_code_205);
        put("206", R.string.card_error_code_206);
        put("207", R.string.card_error_code_207);
        put("208", R.string.card_error_code_208);
        put("209", R.string.card_error_code_209);
        put("210", R.string.card_error_code_210);
        put("211", R.string.card_error_code_211);
    }};
    /**
     * Wall-clock time in milliseconds of the last toast shown by showLimitToast; zero means no
     * toast has been shown yet.
     */
    private long lastToastTime = 0;
    /**
     * Colours are six-digit RRGGBB hex strings without alpha. Each use parses them base 16 and
     * adds 0xFF000000 to make them opaque, so "AAAAAA" becomes 0xFFAAAAAA.
     */
    private final String HINT_COLOR     = "AAAAAA";
    private final String HINT_ERR_COLOR = "e0969c";
    private final String TEXT_COLOR     = "ffffff";
    private final String TEXT_ERR_COLOR = "e0969c";
    /**
     * Colour given to a field that has passed its focus-loss or submit check; the next edit resets
     * it to TEXT_COLOR through the field's watcher.
     */
    private final String TEXT_VALID_COLOR = "00ff00";

    /**
     * Picker page views, bound in createCardPicker; setEnableCardPicker checks them for null
     * because it can run before that.
     */
    private Button pickCheck;
    private Button pickReg;
    private Spinner spinner;
    private EditText cardFieldPick;
    private RelativeLayout loadingPicker;

    /**
     * Server credentials read from string resources in the constructor and passed to every RGHttp
     * and RGSoap request.
     */
    private String login, pass;

    /**
     * Full number of the card in the current balance request; a gold number already carries the
     * getNumberGold offset. The gold total-balance request and the per-program requests read it
     * again when replies arrive, so it must stay unchanged while the controls are locked.
     */
    private Long numberCard;
    /**
     * Balances parsed from the first balance reply. They live in fields because a gold card needs
     * a second reply before anything is shown, and that reply's handler displays these stored
     * values.
     */
    private String balanceValue = "0";
    private String bonusValue = "0";
    private String sisleyValue = "0";
    private String givenchyValue = "0";
    private String kenzoValue = "0";

    /**
     * Balance page views, bound in createCardBalance; the balance replies write into the three
     * per-program fields.
     */
    private TextView kenzoField;
    private TextView sisleyField;
    private TextView givenchyField;
    private RelativeLayout regFinish;
    private LinearLayout regFinishBg;
    private RelativeLayout balanceReg;
    private Button balanceAnother;
    private TextView balanceRules;
    private RelativeLayout loadingBalance;

    /**
     * Date last chosen in the date dialog; updateLabel formats and checks it.
     */
    private Calendar myCalendar = Calendar.getInstance();
    /**
     * Bounds for the date dialog: createCardRegister moves calendarMin back 80 years and
     * calendarMax back 10, matching the 10-to-80 age range the date checks enforce.
     */
    private Calendar calendarMin = Calendar.getInstance();
    private Calendar calendarMax = Calendar.getInstance();
    /**
     * Drawables loaded in createCardRegister; setCityIcon and setStreetIcon set their images by
     * resource id.
     */
    private Drawable auto_ico;
    private Drawable auto_ico_err;
    private Drawable auto_ico_off;
    private Drawable auto_ico_spinner;

    private EditText dateEdit;
    private EditText cardField;
    private ProgressBar cardRegNumberSpinner;
    private EditText phoneField;
    private EditText lnameField;
    private EditText fnameField;
    private EditText onameField;
    private EditText houseField;
    private EditText corpField;
    private EditText appartField;
    private EditText indexField;
    private RadioGroup radioGender;
    private AutoCompleteTextView cityField;
    private AutoCompleteTextView streetField;
    private AutoCompleteAdapter cityAdapter;
    private AutoCompleteAdapter streetAdapter;
    private ImageView cityIcon;
    private ImageView streetIcon;
    private ProgressBar citySpinner;
    private ProgressBar streetSpinner;
    private TextView phoneLabel;
    private TextView dateLabel;
    private RelativeLayout loadingRegister;
    /**
     * Latest text of the city and street fields. Each watcher run overwrites it, and the delayed
     * task reads it when it fires, so the lookup uses the text present after the last edit.
     */
    private String cityText;
    private String streetText;
    /**
     * At most one pending lookup per field: each edit cancels the previous Timer and creates a new
     * one.
     */
    private Timer cityTimer;
    private Timer streetTimer;

    /**
     * Set by any edit of the registration card field and cleared when a card-check reply arrives.
     * The focus-loss handler sends a check only while it is true, so leaving the field without
     * editing sends nothing.
     */
    private Boolean cardNumChange = false;
    /**
     * Overall result of a registration attempt. The register click sets it true; any failing check
     * in CheckAllFields or any rejected preregcard reply sets it false, and CheckAllFields submits
     * only while it is still true.
     */
    private Boolean fieldsCorrect = false;

    /**
     * Activation page views, bound in createCardActive; cardNumVerify receives the offset number
     * sent for activation.
     */
    private EditText cardCodeCard;
    private EditText cardCodeCode;
    private Long cardNumVerify;
    private Button regBut;

    /**
     * True when the current balance request is for a blue card. getBalance copies it into the
     * request options as "blue", and the replies read the type from those options.
     */
    private Boolean curBalanceBlue = false;
    /**
     * Set only when a city is picked from the suggestions and cleared by any typed change. An
     * empty cityId blocks street suggestions, the Next key in the city field and registration;
     * city name and region are what RegistrationUser sends.
     */
    private String cityId = "";
    private String cityName = "";
    private String cityRegion = "";
    private String streetName = "";
    /**
     * Set just before a suggestion is written into the field, so the watcher run triggered by that
     * setText skips scheduling a lookup and keeps the picked data; the watcher then resets it to
     * false.
     */
    private Boolean cityPick = false;
    private Boolean streetPick = false;
    /**
     * Three states: null while the card number is unchecked or a check is pending, true after the
     * service accepted it, false after any local or server rejection. The register button proceeds
     * only on true.
     */
    private Boolean regCardIsValid = null;

    /**
     * Reads the credentials, creates the XML parser and a CustEventListener with this object as
     * its listener, and opens RGDB on the application context. No views are bound here; the create
     * methods do that.
     */
    public CardWorker(Activity act, CardShower show, Analytics anal) {
        activity = act;
        cardShower = show;
        analytics = anal;
        login = activity.getString(R.string.app_server_login);
        pass = activity.getString(R.string.app_server_pass);
        parser = new XMLParser();
        listener = new CustEventListener();
        listener.addListener(this);
        rgdb = new RGDB(activity.getApplicationContext());
    }

    /**
     * Binds the picker page. Editing the number or changing the card type re-runs
     * checkCorrectPickCard only to recolour the field; the check button runs it again and acts on
     * its result.
     */
    public void createCardPicker() {
        pickCheck = (Button) activity.findViewById(R.id.balance_pick_but);
        pickReg = (Button) activity.findViewById(R.id.balance_pick_reg);
        cardFieldPick = (EditText) activity.findViewById(R.id.card_number);
        spinner = (Spinner) activity.findViewById(R.id.choose_card);
        loadingPicker = (RelativeLayout) activity.findViewById(R.id.circleProgressCardPicker);

        cardFieldPick.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                checkCorrectPickCard();
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A type change changes both the valid range and the allowed length, so the text
                // is rechecked and the length filter replaced.
                checkCorrectPickCard();
                setMaxLengthPickCard();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        pickCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // checkCorrectPickCard returns -1 for an empty, zero or unparsable entry, 0 for a
              // number outside the chosen type's range, or the number to query; a gold number
              // comes back offset, for example 1234 becomes 99900001234.
              numberCard = checkCorrectPickCard();
              if (numberCard > 0L) {
                  // Controls stay locked until a reply handler unlocks them: after the first reply
                  // for a blue card or any error, after the total-balance reply for a successful
                  // gold card.
                  setEnableCardPicker(false);
                  showProgressCardPicker(true);
                  // The type is fixed here from the spinner; the reply reads it from the request
                  // options, so later spinner changes do not affect this request.
                  curBalanceBlue = !isGoldPick();
                  getBalance(false, false);
              } else {
                  // Negative means nothing usable was typed and zero means a number outside the
                  // type's range; each gets its own message.
                  if (numberCard < 0) showLimitToast(activity.getString(R.string.balance_enter_card));
                  else showLimitToast(activity.getString(R.string.card_error_number));
              }
            }
        });

        pickReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardShower.OpenCardRegister();
            }
        });

        setMaxLengthPickCard();
    }


    /**
     * Turns the picker controls and the host's action-bar button on or off; unbound views are
     * skipped.
     */
    private void setEnableCardPicker(Boolean value) {
        if (pickCheck != null) pickCheck.setEnabled(value);
        if (pickReg != null) pickReg.setEnabled(value);
        if (spinner != null) spinner.setEnabled(value);
        if (cardFieldPick != null) cardFieldPick.setEnabled(value);
        cardShower.setEnableAbBut(value);
    }


    /**
     * Limits typing to 8 characters for gold cards and 13 for blue by replacing the whole filter
     * array, which also drops any other input filter set on the field.
     */
    private void setMaxLengthPickCard() {
        Boolean gold = isGoldPick();
        int num = 13;
        if (gold) num = 8;
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(num);
        cardFieldPick.setFilters(FilterArray);
    }


    /**
     * Reloads a card saved by an earlier successful manual check. A stored gold card wins over a
     * blue one; 0 means an empty slot, which is what clearUserCards writes. Returns true when a
     * stored card was found and a silent balance request started.
     */
    public Boolean checkPastUserCard() {
        Long gold = rgdb.getGoldCard();
        Boolean res = false;
        if (gold > 0L) {
            numberCard = gold;
            curBalanceBlue = false;
            // auto=true suppresses error toasts and skips storing the card again; balance=true
            // opens and clears the balance page before the reply arrives.
            getBalance(true, true);
            res = true;
        } else {
            Long blue = rgdb.getBlueCard();
            if (blue > 0L) {
                numberCard = blue;
                curBalanceBlue = true;
                getBalance(true, true);
                res = true;
            }
        }
        return res;
    }


    /**
     * Binds the balance page: registration link, switching to another card, the rules screen, and
     * the overlay shown after registration, which closes on a tap on itself or its background.
     */
    public void createCardBalance() {
        kenzoField = (TextView) activity.findViewById(R.id.balance_kenzo);
        sisleyField = (TextView) activity.findViewById(R.id.balance_orhid);
        givenchyField = (TextView) activity.findViewById(R.id.balance_key);
        regFinish = (RelativeLayout) activity.findViewById(R.id.reg_finish);
        regFinishBg = (LinearLayout) activity.findViewById(R.id.reg_top_bg);
        loadingBalance = (RelativeLayout) activity.findViewById(R.id.circleProgressBalance);
        balanceReg = (RelativeLayout) activity.findViewById(R.id.balance_reg);
        balanceAnother = (Button) activity.findViewById(R.id.balance_another);
        balanceRules = (TextView) activity.findViewById(R.id.balance_rules);

        balanceReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardShower.OpenCardRegister();
            }
        });

        balanceAnother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forgets both stored cards so the next start does not reload this one, then
                // returns to an empty picker.
                clearUserCards(true);
                cardFieldPick.setText("");
                cardShower.OpenCardPick(false);
            }
        });

        balanceRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(activity.getApplicationContext(), CardRulesActivity.class);
                activity.startActivity(myIntent);
            }
        });

        regFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideRegFinish(false);
            }
        });

        regFinishBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideRegFinish(false);
            }
        });
    }

    /**
     * Shows or hides the overlay and its background together; both taps call this with false.
     */
    public void showHideRegFinish(Boolean show) {
        int val = View.VISIBLE;
        if (!show) val = View.GONE;
        regFinish.setVisibility(val);
        regFinishBg.setVisibility(val);
    }


    /**
     * Disabling also shows the balance progress and enabling hides it, so the spinner always
     * follows the locked state.
     */
    private void setEnableCardBalance(Boolean value) {
        if (balanceReg != null) balanceReg.setEnabled(value);
        if (balanceAnother != null) balanceAnother.setEnabled(value);
        if (balanceRules != null) balanceRules.setEnabled(value);
        cardShower.setEnableAbBut(value);
        showProgressBalance(!value);
    }


    private void showProgressBalance(Boolean value) {
        if (loadingBalance != null) loadingBalance.setVisibility((value) ? View.VISIBLE : View.GONE);
    }


    private void showProgressCardPicker(Boolean value) {
        if (loadingPicker != null) loadingPicker.setVisibility((value) ? View.VISIBLE : View.GONE);
    }


    private void showProgressRegister(Boolean value) {
        if (loadingRegister != null) loadingRegister.setVisibility((value) ? View.VISIBLE : View.GONE);
    }


    /**
     * Same pattern for the picker's check button alone: disabling also shows the balance progress
     * and disables the action-bar button.
     */
    private void enableBalancePage(Boolean en) {
        pickCheck.setEnabled(en);
        showProgressBalance(!en);
        cardShower.setEnableAbBut(en);
    }


    /**
     * Starts the first balance request for numberCard. The options map travels with the request
     * and returns to OutCard, which reads "blue" and "autoPick" from it rather than from current
     * fields. In auto mode with balance=true the balance page is opened with zeroed values before
     * the reply.
     */
    public void getBalance(Boolean auto, Boolean balance) {
        HashMap<String, Object> opt = new HashMap<String, Object>();
        opt.put("blue", curBalanceBlue);
        if (auto) {
            if (balance) {
                cardShower.OpenCardBalance(false);
                clearBalancePage();
            }
            opt.put("autoPick", true);
        }
        RGHttp httpReq = new RGHttp(activity, "cardpick", listener, login, pass, opt);
        // Locks the balance page and shows its progress spinner; OutCard or OutConnErr undo this
        // when the reply or failure arrives.
        setEnableCardBalance(false);
        httpReq.execute("https://soap-gateway.example/csp/services/loyalty.SoapService.cls?soap_method=getBalance&cardNumber=" + numberCard);
    }


    /**
     * Resets all balance texts to zero so values of a previous card are not shown while a new one
     * loads.
     */
    private void clearBalancePage() {
        TextView balance = (TextView) activity.findViewById(R.id.card_balance);
        TextView bonus = (TextView) activity.findViewById(R.id.card_bonus);
        balance.setText("0");
        bonus.setText("0");
        kenzoField.setText("0 " + activity.getString(R.string.balance_kenzo));
        sisleyField.setText("0 " + activity.getString(R.string.balance_orhid));
        givenchyField.setText("0 " + activity.getString(R.string.balance_key));
    }


    /**
     * Writing 0 marks a slot empty, since checkPastUserCard treats only positive numbers as
     * stored. With all=false the slot follows the spinner's current type, not the type of the last
     * request.
     */
    public void clearUserCards(Boolean all) {
        if (all) {
            rgdb.setGoldCard(0L);
            rgdb.setBlueCard(0L);
        } else {
            if (isGoldPick()) {
                rgdb.setGoldCard(0L);
            } else {
                rgdb.setBlueCard(0L);
            }
        }
    }


    /**
     * Compares the selected spinner label, lower-cased, with a fixed label text; every other label
     * counts as blue, so renaming the spinner items changes how card types are handled.
     */
    private Boolean isGoldPick() {
        return spinner.getItemAtPosition(spinner.getSelectedItemPosition()).toString().toLowerCase().equals("золотая карта");
    }


    /**
     * Reads and classifies the picker number while recolouring the field. Empty text becomes "0"
     * and unparsable text leaves 0, both giving -1. Gold accepts 1000 to 6000000 and returns the
     * getNumberGold value; blue accepts exactly 13 digits, 1000000000000 to 9999999999999,
     * unchanged; anything else returns 0.
     */
    private Long checkCorrectPickCard() {
        Boolean gold = isGoldPick();
        String num = cardFieldPick.getText().toString();
        Long number = 0L;
        try {
            if (num.equals("")) num = "0";
            number = Long.parseLong(num);
        } catch (NumberFormatException e) {
            // user sees error about number
        }
        if (number <= 0) {
            // Empty or zero input gets the error text colour but a grey hint, so an empty field
            // still shows its hint normally.
            cardFieldPick.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
            cardFieldPick.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
            number = -1L;
        } else {
            if (gold) {
                if ((number > 999) && (number <= 6000000)) {
                    cardFieldPick.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);// white
                    cardFieldPick.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
                    number = getNumberGold(number);
                } else {
                    cardFieldPick.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    cardFieldPick.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    number = 0L;
                }
            } else {
                if ((number > 999999999999L) && (number < 10000000000000L)) {
                    cardFieldPick.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);// white
                    cardFieldPick.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
                } else {
                    cardFieldPick.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    cardFieldPick.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    number = 0L;
                }
            }
        }
        return number;
    }


    /**
     * Adds the fixed base 99900000000 to a short gold number, so 1234 gives 99900001234. Input
     * outside 1 to 99999999 is replaced by 0, and the result is then the bare base.
     */
    private Long getNumberGold(Long number) {
        if ((number <= 0) || (number >= 100000000)) number = 0L;
        return number + 99900000000L;
    }


    // ============= REGISTRATION PAGE METHODS ==============

    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Stores the chosen date with the zero-based month the picker supplies, then
            // updateLabel validates and writes it.
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
        }
    };


    /**
     * Binds the registration page and wires a live check for every field. Watchers give soft
     * feedback while typing, focus-loss handlers apply the stricter final rule and turn passing
     * fields green, and the register button runs the card check before CheckAllFields. City and
     * street use delayed server suggestions, and the street stays disabled until a city is picked.
     */
    public void createCardRegister() {
        Button register = (Button) activity.findViewById(R.id.card_reg_but);
        regBut = register;
        TextView regBef = (TextView) activity.findViewById(R.id.card_get_bef);
        cardField =  (EditText) activity.findViewById(R.id.card_reg_number);
        cardRegNumberSpinner = (ProgressBar) activity.findViewById(R.id.card_reg_number_spinner);
        dateEdit = (EditText) activity.findViewById(R.id.card_reg_date);
        phoneField = (EditText) activity.findViewById(R.id.card_reg_phone);
        lnameField = (EditText) activity.findViewById(R.id.card_reg_lname);
        fnameField = (EditText) activity.findViewById(R.id.card_reg_fname);
        onameField = (EditText) activity.findViewById(R.id.card_reg_oname);
        houseField = (EditText) activity.findViewById(R.id.card_reg_house);
        corpField = (EditText) activity.findViewById(R.id.card_reg_crp);
        appartField = (EditText) activity.findViewById(R.id.card_reg_aprt);
        indexField = (EditText) activity.findViewById(R.id.card_reg_idx);
        radioGender = (RadioGroup) activity.findViewById(R.id.card_reg_gender);
        phoneLabel = (TextView) activity.findViewById(R.id.card_reg_phone_label);
        dateLabel = (TextView) activity.findViewById(R.id.card_reg_date_label);
        loadingRegister = (RelativeLayout) activity.findViewById(R.id.circleProgressRegister);

        auto_ico = activity.getApplicationContext().getResources().getDrawable(R.drawable.autocomp_ico);
        auto_ico_off = activity.getApplicationContext().getResources().getDrawable(R.drawable.autocomp__off_ico);
        auto_ico_err = activity.getApplicationContext().getResources().getDrawable(R.drawable.autocomp_err_ico);
        auto_ico_spinner = activity.getApplicationContext().getResources().getDrawable(R.drawable.spinner_icon);

        // Bounds are taken from the current moment: the latest allowed birth date is 10 years back
        // and the earliest 80 years back.
        calendarMax.add(Calendar.YEAR, -10);
        calendarMin.add(Calendar.YEAR, -80);

        ScrollView regScroll = (ScrollView) activity.findViewById(R.id.reg_body);

        jsonParser = new RGJson();
        ArrayList<HashMap<String, String>> jsonOut = new ArrayList<HashMap<String, String>>();

        cityField = (AutoCompleteTextView) activity.findViewById(R.id.card_reg_city);
        // Starts with an empty list; the citycompletions reply replaces it through updateContent.
        cityAdapter = new AutoCompleteAdapter(activity.getApplicationContext(), R.layout.auto_complecte_row, jsonOut);
        cityField.setAdapter(cityAdapter);

        cityIcon = (ImageView) activity.findViewById(R.id.card_reg_city_ico);
        citySpinner = (ProgressBar) activity.findViewById(R.id.card_reg_city_spinner);
        cityField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // The text is saved for the delayed task, so only the text after the last edit
                // within one second is sent.
                cityText = cityField.getText().toString();
                if (cityTimer != null) cityTimer.cancel();
                cityTimer = new Timer();
                if (!cityPick) {
                    // A lookup runs 1000 ms after the last edit. The TimerTask runs on a timer
                    // thread, so it posts the request back to the UI thread where the views live.
                    cityTimer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            getCityCompletion(cityText);
                                        }
                                    });
                                }
                            },
                            1000
                    );
                    // A typed change invalidates the earlier pick: the id, name and region used
                    // for registration are cleared, and the street is disabled with its off icon
                    // until a new pick.
                    cityId = "";
                    cityName = "";
                    cityRegion = "";
                    // streetField is looked up further down this method, before any user edit can
                    // fire this watcher.
                    streetField.setEnabled(false);
                    setStreetIcon(1);
                }
                cityField.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);//0xffffffff
                cityField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);
                setCityIcon(0);
                // Any city change, typed or picked, empties the street, which fires the street
                // watcher; that run schedules a lookup with empty text, which getStreetCompletion
                // ignores.
                streetField.setText("");
                // Reset here so only the single setText made by a pick is skipped.
                cityPick = false;
            }
        });
        cityField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final HashMap<String, String> item = cityAdapter.getItem(position);
                // Set before setText so the watcher run caused by that call keeps the picked id,
                // name and region instead of clearing them.
                cityPick = true;
                if (cityTimer != null) cityTimer.cancel();
                cityId = item.get("id");
                cityName = item.get("city");
                cityRegion = item.get("region");
                // The field shows the suggestion's "name" entry, while "id", "city" and "region"
                // are kept for street lookups and registration.
                cityField.setText(item.get("name"));
                streetField.setEnabled(true);
                cityField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);
                setStreetIcon(0);
            }
        });
        cityField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Reopens the current suggestion list whenever the field regains focus.
                    cityField.showDropDown();
                }
            }
        });
        cityField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean res = false;
                // Consuming the Next action keeps focus in the city field until a suggestion has
                // been picked.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (cityId.equals("")) {
                        showLimitToast(activity.getString(R.string.error_city_press_next));
                        res = true;
                    }
                }
                return res;
            }
        });

        streetField = (AutoCompleteTextView) activity.findViewById(R.id.card_reg_street);
        streetAdapter = new AutoCompleteAdapter(activity.getApplicationContext(), R.layout.auto_complecte_row, new ArrayList<HashMap<String, String>>());
        streetField.setAdapter(streetAdapter);

        streetIcon = (ImageView) activity.findViewById(R.id.card_reg_street_ico);
        streetSpinner = (ProgressBar) activity.findViewById(R.id.card_reg_street_spinner);
        streetField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                streetText = streetField.getText().toString();
                if (streetTimer != null) streetTimer.cancel();
                streetTimer = new Timer();
                // Same one-second delay as the city field; getStreetCompletion sends nothing until
                // a city id exists.
                if (!streetPick) {
                    streetTimer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            getStreetCompletion(streetText);
                                        }
                                    });
                                }
                            },
                            1000
                    );
                    // A typed street no longer matches a pick, so CheckAllFields rejects it until
                    // a suggestion is chosen again.
                    streetName = "";
                }
                streetField.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);//0xffffffff
                streetField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);
                setStreetIcon(0);
                streetPick = false;
            }
        });
        streetField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> item = streetAdapter.getItem(position);
                streetPick = true;
                if (streetTimer != null) streetTimer.cancel();
                streetName = item.get("name");
                streetField.setText(item.get("name"));
                // The picked street's postal index fills the index field only when that is blank,
                // so a typed index is kept.
                if (indexField.getText().toString().trim().equals("")) {
                    indexField.setText(item.get("index"));
                }
                streetField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);
            }
        });
        streetField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    streetField.showDropDown();
                }
            }
        });

        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // While typing only too many digits is flagged, since a shorter number may still
                // be in progress; spaces, brackets and pluses are ignored by stripping non-digits.
                int phoneNumsLen = phoneField.getText().toString().replaceAll("[^0-9]+", "").length();
                if (phoneNumsLen > 11) {
                    phoneField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    phoneField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    phoneLabel.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                } else {
                    phoneField.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);//0xffffffff
                    phoneField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);
                    phoneLabel.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);// white
                }
            }
        });
        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String phoneNums = phoneField.getText().toString().replaceAll("[^0-9]+", "");
                    int phoneNumsLen = phoneNums.length();
                    // Accepted on leaving the field: 10 digits, or 11 digits starting with 7 or 8.
                    // For example "+7 999 555 55 55" strips to 11 digits starting with 7 and
                    // passes, while 9 digits fail.
                    if (((phoneNumsLen < 10) || (phoneNumsLen > 11)) || ((phoneNumsLen == 11) && !((phoneNums.substring(0, 1).equals("7")) || (phoneNums.substring(0, 1).equals("8"))))) {
                        phoneField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        phoneField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        phoneLabel.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        // On failure the label shows a sample of the expected format next to its
                        // normal text.
                        phoneLabel.setText(activity.getString(R.string.card_reg_phone)+" (+7 999 555 55 55)");

                        // set error
                        showLimitToast("Проверьте формат ввода телефона");
                    }
                    else {
                        phoneField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);
                    }
                }
            }
        });

        regBef.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardShower.OpenCardActive();
            }
        });

        // Both a click and gaining focus open the dialog, so the picker opens on the first tap as
        // well as on later ones.
        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        dateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus ) {
                    showDatePickerDialog();
                } else {
                    // check date
                    String date = dateEdit.getText().toString().trim();
                    // On leaving the field the text must be exactly dd/MM/yyyy and give an age
                    // from 10 to 80; the pattern check comes first because getAge parses the parts
                    // without guarding against bad text.
                    Pattern pattern = Pattern.compile("^[0-9]{2}/[0-9]{2}/[0-9]{4}$");
                    if (!pattern.matcher(date).matches()) {
                        dateEdit.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        dateEdit.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        dateLabel.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    }
                    else {
                        int age = getAge(date);
                        if ((age < 10) || (age > 80)) {
                            dateEdit.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                            dateEdit.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                            dateLabel.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        } else {
                            dateEdit.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
                        }
                    }
                }
            }
        });

        cardField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checks the number with the server only when focus leaves after an edit. Numbers
                // 1000 to 6000000 are offset by getNumberGold and sent as a cardvalid request,
                // with the state reset to unchecked until the reply.
                if (!hasFocus && cardNumChange) {
                    String num = cardField.getText().toString();
                    Long number = 0L;
                    try {
                        if (num.equals("")) num = "0";
                        number = Long.parseLong(num);
                    } catch (NumberFormatException e) {
                        // user sees error about number
                    }
                    if (number > 999 && number <=6000000) {
                        regCardIsValid = null;
                        checkValidationNumberCard(getNumberGold(number));
                    } else {
                        cardField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        cardField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        regCardIsValid = false;
                    }
                }
            }
        });
        cardField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Marks the number as edited so the next focus loss checks it with the server
                // again.
                cardNumChange = true;
                String num = cardField.getText().toString();
                Long number = 0L;
                try {
                    if (num.equals("")) num = "0";
                    number = Long.parseLong(num);
                } catch (NumberFormatException e) {
                    // user sees error about number
                }
                // An in-range edit returns the state to null, dropping any earlier server
                // approval; an out-of-range number is rejected at once without a request.
                if (number <= 0) {
                    cardField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    cardField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
                    regCardIsValid = null;
                } else {
                    if ((number > 999) && (number <= 6000000)) {
                        cardField.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);// white
                        cardField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
                        regCardIsValid = null;
                    } else {
                        cardField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        cardField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        regCardIsValid = false;
                    }
                }
            }
        });


        lnameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String text = lnameField.getText().toString();
                if (text.equals("")) {
                    lnameField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    lnameField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);
                } else {
                    // Names allow only Cyrillic letters and hyphens. While typing the raw text is
                    // tested, so a trailing space shows as an error; the focus-loss check trims
                    // first.
                    Pattern pattern = Pattern.compile("^[-а-яА-ЯёЁ]+$");
                    if (pattern.matcher(text).matches()) {
                        lnameField.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);// white
                        lnameField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
                    } else {
                        lnameField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        lnameField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    }
                }
            }
        });
        lnameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String lname = lnameField.getText().toString().trim();
                    Pattern pattern = Pattern.compile("^[-а-яА-ЯёЁ]+$");
                    if (!pattern.matcher(lname).matches()) {
                        lnameField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
                        lnameField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    } else {
                        lnameField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
                    }
                }
            }
        });

        fnameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String text = fnameField.getText().toString();
                if (text.equals("")) {
                    fnameField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    fnameField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);
                } else {
                    Pattern pattern = Pattern.compile("^[-а-яА-ЯёЁ]+$");
                    if (pattern.matcher(text).matches()) {
                        fnameField.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);// white
                        fnameField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
                    } else {
                        fnameField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        fnameField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    }
                }
            }
        });
        fnameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String fname = fnameField.getText().toString().trim();
                    // Required name: an empty or untrimmed-invalid value turns red on leaving the
                    // field, and CheckAllFields applies the same rule.
                    Pattern pattern = Pattern.compile("^[-а-яА-ЯёЁ]+$");
                    if (!pattern.matcher(fname).matches()) {
                        fnameField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
                        fnameField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    } else {
                        fnameField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
                    }
                }
            }
        });

        onameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String text = onameField.getText().toString();
                if (text.equals("")) {
                    onameField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    onameField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);
                } else {
                    Pattern pattern = Pattern.compile("^[-а-яА-ЯёЁ]+$");
                    if (pattern.matcher(text).matches()) {
                        onameField.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);
                        onameField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
                    } else {
                        onameField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        onameField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    }
                }
            }
        });
        onameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String oname = onameField.getText().toString().trim();
                    Pattern pattern = Pattern.compile("^[-а-яА-ЯёЁ]+$");
                    // The patronymic is optional: an empty value is left uncoloured on focus loss
                    // and skipped by CheckAllFields.
                    if (!oname.equals("")) {
                        if (!pattern.matcher(oname).matches()) {
                            onameField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
                            onameField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        } else {
                            onameField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
                        }
                    }
                }
            }
        });

        houseField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String text = houseField.getText().toString();
                if (text.equals("")) {
                    houseField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    houseField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);
                } else {
                    // House numbers allow digits, Latin and Cyrillic letters, hyphens and slashes.
                    // Like the corp and apartment fields below, the house is optional and checked
                    // on focus loss only when non-empty.
                    Pattern pattern = Pattern.compile("^[-/0-9a-zA-Zа-яА-Я]+$");
                    if (pattern.matcher(text).matches()) {
                        houseField.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);
                        houseField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
                    } else {
                        houseField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        houseField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    }
                }
            }
        });
        houseField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String house = houseField.getText().toString().trim();
                    if (!house.equals("")) {
                        Pattern pattern = Pattern.compile("^[-/0-9a-zA-Zа-яА-Я]+$");
                        if (!pattern.matcher(house).matches()) {
                            houseField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
                            houseField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        } else {
                            houseField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
                        }
                    }
                }
            }
        });

        corpField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String text = corpField.getText().toString();
                if (text.equals("")) {
                    corpField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    corpField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);
                } else {
                    // The corp field accepts digits only.
                    Pattern pattern = Pattern.compile("^[0-9]+$");
                    if (pattern.matcher(text).matches()) {
                        corpField.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);
                        corpField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
                    } else {
                        corpField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        corpField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    }
                }
            }
        });
        corpField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String corp = corpField.getText().toString().trim();
                    if (!corp.equals("")) {
                        Pattern pattern = Pattern.compile("^[0-9]+$");
                        if (!pattern.matcher(corp).matches()) {
                            corpField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
                            corpField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        } else {
                            corpField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
                        }
                    }
                }
            }
        });

        appartField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String text = appartField.getText().toString();
                if (text.equals("")) {
                    appartField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    appartField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);
                } else {
                    // Apartment values allow digits and Latin or Cyrillic letters, with no
                    // punctuation.
                    Pattern pattern = Pattern.compile("^[0-9a-zA-Zа-яА-Я]+$");
                    if (pattern.matcher(text).matches()) {
                        appartField.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);
                        appartField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
                    } else {
                        appartField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        appartField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    }
                }
            }
        });
        appartField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String appart = appartField.getText().toString().trim();
                    if (!appart.equals("")) {
                        Pattern pattern = Pattern.compile("^[0-9a-zA-Zа-яА-Я]+$");
                        if (!pattern.matcher(appart).matches()) {
                            appartField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
                            appartField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        } else {
                            appartField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
                        }
                    }
                }
            }
        });

        indexField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String text = indexField.getText().toString();
                if (text.equals("")) {
                    indexField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    indexField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);
                } else {
                    // While typing, up to six digits are fine; the focus-loss rule demands exactly
                    // six.
                    Pattern pattern = Pattern.compile("^[0-9]{0,6}$");
                    if (pattern.matcher(text).matches()) {
                        indexField.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);// white
                        indexField.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
                    } else {
                        indexField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        indexField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    }
                }
            }
        });
        indexField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String index = indexField.getText().toString().trim();
                    if (!index.equals("")) {
                        Pattern pattern = Pattern.compile("^[0-9]{6}$");
                        if (!pattern.matcher(index).matches()) {
                            indexField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
                            indexField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        } else {
                            indexField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
                        }
                    }
                }
            }
        });

        // Female is preselected, so RegistrationUser normally finds a checked button.
        radioGender.check(R.id.card_reg_gender_female);

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts optimistic; any failed check below, in CheckAllFields or in the
                // preregcard reply sets it false.
                fieldsCorrect = true;
                String num = cardField.getText().toString();
                Long number = 0L;
                try {
                    if (num.equals("")) num = "0";
                    number = Long.parseLong(num);
                } catch (NumberFormatException e) {
                    // user sees error about number
                }
                // Submitting needs a server-approved number still in range. The card is checked
                // once more as a preregcard request; that reply calls CheckAllFields, which
                // submits only if everything passed.
                if ((regCardIsValid != null) && regCardIsValid && (number > 999) && (number <= 6000000)) {
                    regBut.setEnabled(false);
                    showProgressRegister(true);
                    setEnableCardRegister(false);
                    RGHttp httpReq = new RGHttp(activity, "preregcard", listener, login, pass);
                    httpReq.execute("https://soap-gateway.example/csp/services/goldcards.Site2Siebel.cls?soap_method=goldCardIsValid&CardNumber=" + getNumberGold(number));
                } else {
                    cardField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    cardField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    // On a local rejection the card is marked invalid, so the user must edit it
                    // and pass a new server check before submitting again.
                    regCardIsValid = false;
                    fieldsCorrect = false;
                    // CheckAllFields then shows its own toast, but showLimitToast drops it because
                    // it falls within 2000 ms of this one.
                    if ((regCardIsValid == null) || !regCardIsValid) showLimitToast(activity.getString(R.string.card_error_number));
                    CheckAllFields();
                }
            }
        });
    }

    /**
     * Locks or unlocks every registration input and the action-bar button while a request is
     * running; unbound views are skipped.
     */
    private void setEnableCardRegister(Boolean value) {
        if (regBut != null) regBut.setEnabled(value);
        if (cardField != null) cardField.setEnabled(value);
        if (dateEdit != null) dateEdit.setEnabled(value);
        if (phoneField != null) phoneField.setEnabled(value);
        if (lnameField != null) lnameField.setEnabled(value);
        if (fnameField != null) fnameField.setEnabled(value);
        if (onameField != null) onameField.setEnabled(value);
        if (houseField != null) houseField.setEnabled(value);
        if (corpField != null) corpField.setEnabled(value);
        if (appartField != null) appartField.setEnabled(value);
        if (appartField != null) appartField.setEnabled(value);
        if (indexField != null) indexField.setEnabled(value);
        if (radioGender != null) radioGender.setEnabled(value);
        if (cityField != null) cityField.setEnabled(value);
        if (streetField != null) streetField.setEnabled(value);
        cardShower.setEnableAbBut(value);
    }

    // ============= CARD ACTIVATION PAGE METHODS ==============

    public void createCardActive() {
        // Binds the activation page. The button checks the short card number (1 to 99999999) and a
        // non-empty code locally, then sends the offset number and the URL-encoded code as a
        // cardcode SOAP request, whose reply OutCard handles.
        Button cardCodeBut = (Button) activity.findViewById(R.id.card_code_but);
        cardCodeCard = (EditText) activity.findViewById(R.id.card_code_card);
        cardCodeCode = (EditText) activity.findViewById(R.id.card_code_code);

        cardCodeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String num = cardCodeCard.getText().toString();
                String code = cardCodeCode.getText().toString();
                Boolean checks = true;
                Long number = 0L;
                try {
                    if (num.equals("")) num = "0";
                    number = Long.parseLong(num);
                } catch (NumberFormatException e) {
                    // user sees error about number
                }
                // Both problems are marked before returning, so the user sees every failing field
                // at once; a single toast then covers both.
                if ((number <= 0) || (number >= 100000000)) {
                    checks = false;
                    cardCodeCard.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    cardCodeCard.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                }
                if ((code == null) || (code.equals(""))) {
                    checks = false;
                    cardCodeCode.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    cardCodeCode.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                }
                if (!checks) {
                    showLimitToast("Проверьте поля");
                } else {
                    try {
                        // Offsets the short number, so 1234 becomes 99900001234, and sends its
                        // decimal text as the card value.
                        cardNumVerify = getNumberGold(number);
                        HashMap<String, String> data = new HashMap<String, String>();
                        data.put("card", cardNumVerify.toString());
                        // UTF-8 is always supported by the Java platform, so the catch below is
                        // not reached.
                        data.put("code", URLEncoder.encode(code, "UTF-8"));

                        RGSoap rgSoap = new RGSoap(activity, "cardcode", listener, "", login, pass, data);

                        rgSoap.execute("https://soap-gateway.example/csp/services/goldcards.Site2Siebel.cls?soap_method=verifyCode");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
        });

        cardCodeCard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String num = cardCodeCard.getText().toString();
                Long number = 0L;
                try {
                    if (num.equals("")) num = "0";
                    number = Long.parseLong(num);
                } catch (NumberFormatException e) {
                    // user sees error about number
                }
                if (number <= 0) {
                    cardCodeCard.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    cardCodeCard.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
                } else {
                    // Matches the click check: below 100000000, so at most eight digits are
                    // accepted.
                    if (number < 100000000) {
                        cardCodeCard.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);// white
                        cardCodeCard.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
                    } else {
                        cardCodeCard.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        cardCodeCard.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    }
                }
            }
        });
        cardCodeCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String code = cardCodeCode.getText().toString();
                if ((code == null) || (code.equals(""))) {
                    cardCodeCode.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                    cardCodeCode.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
                }
                else {
                    cardCodeCode.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);// white
                    cardCodeCode.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
                }
            }
        });

    }

    // ================ DATE METHODS =====================

    private void showDatePickerDialog() {
        // Opens the date dialog at the field's current date when that is valid dd/MM/yyyy,
        // otherwise at the defaults d, m and y below; Calendar months are zero-based, so the text
        // month is reduced by one.
        String dateCur = dateEdit.getText().toString().trim();
        int d = 1, m = 0, y = 1990;
        if (dateCur.length() > 0) {
            Pattern pattern = Pattern.compile("^[0-9]{2}/[0-9]{2}/[0-9]{4}$");
            if (pattern.matcher(dateCur).matches()) {
                String[] dateVals = dateCur.split("/");
                d = Integer.parseInt(dateVals[0]);
                m = Integer.parseInt(dateVals[1])-1;
                y = Integer.parseInt(dateVals[2]);
            }
        }
        DatePickerDialog dialog = new DatePickerDialog(activity, date, y, m, d);
        try {
            // The dialog's inner picker is read from its private mDatePicker field by reflection.
            // If the field is missing or inaccessible the catch below ignores it and the dialog
            // opens without bounds.
            Field mDatePickerField = dialog.getClass().getDeclaredField("mDatePicker");
            mDatePickerField.setAccessible(true);
            final DatePicker mDatePickerInstance = (DatePicker) mDatePickerField.get(dialog);
            // From API 11 the picker enforces the range itself; older versions get a change
            // listener that snaps any date outside it back to the nearest bound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mDatePickerInstance.setMinDate(calendarMin.getTimeInMillis());
                mDatePickerInstance.setMaxDate(calendarMax.getTimeInMillis());
            } else {
                final int maxYear = calendarMax.get(Calendar.YEAR);
                final int maxMonth = calendarMax.get(Calendar.MONTH);
                final int maxDay = calendarMax.get(Calendar.DAY_OF_MONTH);
                final int minYear = calendarMin.get(Calendar.YEAR);
                final int minMonth = calendarMin.get(Calendar.MONTH);
                final int minDay = calendarMin.get(Calendar.DAY_OF_MONTH);
                // This init also moves the picker to the latest allowed date, replacing the start
                // date parsed above.
                mDatePickerInstance.init(maxYear, maxMonth, maxDay, new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        Calendar newDate = Calendar.getInstance();
                        newDate.set(year, month, day);
                        // A date later than the 10-year bound snaps to that bound and one earlier
                        // than the 80-year bound snaps to the other; passing this listener again
                        // keeps the clamp active.
                        if (calendarMax.before(newDate)) {
                            view.init(maxYear, maxMonth, maxDay, this);
                        } else if (calendarMin.after(newDate)) {
                            view.init(minYear, minMonth, minDay, this);
                        }
                    }
                });
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {}
        dialog.show();
    }


    /**
     * Formats the picked date as dd/MM/yyyy, works out the age and colours the field, showing one
     * toast for an age under 10 and another for over 80. The text is written in either case.
     */
    private void updateLabel() {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        String newDate = sdf.format(myCalendar.getTime());
        int age = getAge(newDate);
        if ((age < 10) || (age > 80)) {
            dateEdit.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
            dateEdit.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
            dateLabel.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
            if (age < 10) showLimitToast(activity.getString(R.string.card_reg_date_error_high));
            else showLimitToast(activity.getString(R.string.card_reg_date_error_low));
        } else {
            dateEdit.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);// white
            dateEdit.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);//gray
            dateLabel.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);// white
        }
        dateEdit.setText(newDate);
    }


    // ============== GET-SERVER METHODS ==============

    private void checkExistNumberCard(Long number) {
        // Asks the range service whether a number belongs to a card series, after rejecting
        // numbers up to 10000 locally. Its cardexist reply leaves the state null on success, so it
        // can only rule numbers out, never approve them.
        if (number <= 10000) {
            cardField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
            cardField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
            regCardIsValid = false;
        } else {
            RGHttp httpReq = new RGHttp(activity, "cardexist", listener, login, pass);
            httpReq.execute("https://soap-gateway.example/csp/services/goldcards.Web.cls?soap_method=isActionRange&cardNumber=" + number);
        }
    }


    /**
     * Sends a gold card number to the validity service, showing the field spinner and locking the
     * field until the cardvalid reply or a connection error releases it. Numbers from
     * getNumberGold are at least 99900000000, so calls from the card field take the request
     * branch.
     */
    private void checkValidationNumberCard(Long number) {
        if (number <= 10000) {
            regCardIsValid = false;
        } else {
            cardRegNumberSpinner.setVisibility(View.VISIBLE);
            cardField.setEnabled(false);
            RGHttp httpReq = new RGHttp(activity, "cardvalid", listener, login, pass);
            httpReq.execute("https://soap-gateway.example/csp/services/goldcards.Site2Siebel.cls?soap_method=goldCardIsValid&CardNumber=" + number);
        }
    }


    /**
     * Turns dd/MM/yyyy text into the yyyy-MM-ddT00:00:00 form sent on registration; any other text
     * yields an empty string.
     */
    private String getCorrectDate(String date) {
        String correctDate = "";

        Pattern pattern = Pattern.compile("^[0-9]{2}/[0-9]{2}/[0-9]{4}$");
        if (pattern.matcher(date).matches()) {
            String[] dateVals = date.split("/");
            correctDate = dateVals[2]+"-"+dateVals[1]+"-"+dateVals[0]+"T00:00:00";
        }

        return correctDate;
    }


    /**
     * Whole years between a dd/MM/yyyy date and today: the year difference, minus one while this
     * year's month and day have not yet reached the birth month and day. A date N years back but
     * one day after today's month and day gives N-1. The text must already match the pattern,
     * since parse errors are not caught.
     */
    private int getAge(String datePick) {
        String[] dateVals = datePick.split("/");
        Calendar ageCalendar = Calendar.getInstance();
        int curYear = ageCalendar.get(Calendar.YEAR);
        int curMonth = ageCalendar.get(Calendar.MONTH);
        int curDay = ageCalendar.get(Calendar.DAY_OF_MONTH);
        ageCalendar.set(Integer.parseInt(dateVals[2]), Integer.parseInt(dateVals[1])-1, Integer.parseInt(dateVals[0]));
        int difference = curYear - ageCalendar.get(Calendar.YEAR);
        if ((curMonth < ageCalendar.get(Calendar.MONTH)) || ((curMonth == ageCalendar.get(Calendar.MONTH)) && (curDay < ageCalendar.get(Calendar.DAY_OF_MONTH)))) {
            difference--;
        }

        return difference;
    }


    /**
     * State 2 shows the spinner instead of the icon; otherwise the icon is shown with the error
     * image for 3, the disabled image for 1, and the normal image for any other value.
     */
    private void setCityIcon(int state) {
        if (state == 2) {
            citySpinner.setVisibility(View.VISIBLE);
            cityIcon.setVisibility(View.GONE);
        } else {
            citySpinner.setVisibility(View.GONE);
            cityIcon.setVisibility(View.VISIBLE);
            if (state == 3) {
                cityIcon.setImageResource(R.drawable.autocomp_err_ico);
            } else if (state == 1) {
                cityIcon.setImageResource(R.drawable.autocomp__off_ico);
            } else {
                cityIcon.setImageResource(R.drawable.autocomp_ico);
            }
        }
    }


    /**
     * Requests city suggestions for non-empty text, URL-encoded into the path, and shows the
     * spinner until the citycompletions reply or a connection error resets the icon.
     */
    private void getCityCompletion(String letters) {
        if (!letters.equals("")) {
            try {
                RGHttp httpReq = new RGHttp(activity, "citycompletions", listener, login, pass);
                httpReq.execute("http://www.shop-portal.example/activation/locality/autocomplete1/" + URLEncoder.encode(letters, "UTF-8"));
                setCityIcon(2);
            } catch (UnsupportedEncodingException e) {
            }
        }
    }


    private void setStreetIcon(int state) {
        if (state == 2) {
            streetSpinner.setVisibility(View.VISIBLE);
            streetIcon.setVisibility(View.GONE);
        } else {
            streetSpinner.setVisibility(View.GONE);
            streetIcon.setVisibility(View.VISIBLE);
            if (state == 3) {
                streetIcon.setImageResource(R.drawable.autocomp_err_ico);
            } else if (state == 1) {
                streetIcon.setImageResource(R.drawable.autocomp__off_ico);
            } else {
                streetIcon.setImageResource(R.drawable.autocomp_ico);
            }
        }
    }


    /**
     * Needs both text and a picked cityId; the id is appended to the path so suggestions come from
     * that city.
     */
    private void getStreetCompletion(String letters) {
        if (!((letters.equals("")) || (cityId.equals("")))) {
            try {
                RGHttp httpReq = new RGHttp(activity, "streetcompletions", listener, login, pass);
                httpReq.execute("http://www.shop-portal.example/activation/street/autocomplete/" + URLEncoder.encode(letters, "UTF-8") + "/" + cityId);
                setStreetIcon(2);
            } catch (UnsupportedEncodingException e) {
            }
        }
    }


    /**
     * Final client-side check before submitting: recolours each field green or red and sets
     * fieldsCorrect false on any failure, but never sets it true, so the card result from the
     * register click or preregcard reply carries through. Surname, first name, date, phone and
     * city are required; patronymic, house, apartment, street, index and corp are checked only
     * when filled. It then submits or unlocks the form.
     */
    private void CheckAllFields() {
        String date = dateEdit.getText().toString().trim();
        String phone = phoneField.getText().toString().trim().replaceAll("[^0-9]+", "");
        String lname = lnameField.getText().toString().trim();
        String fname = fnameField.getText().toString().trim();
        String oname = onameField.getText().toString().trim();
        String house = houseField.getText().toString().trim();
        String corp = corpField.getText().toString().trim();
        String appart = appartField.getText().toString().trim();
        String index = indexField.getText().toString().trim();
        String street = streetField.getText().toString().trim();

        Pattern pattern = Pattern.compile("^[-а-яА-ЯёЁ]+$");
        if (!pattern.matcher(lname).matches()) {
            lnameField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
            lnameField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
            fieldsCorrect = false;
        } else {
            lnameField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
        }

        pattern = Pattern.compile("^[-а-яА-ЯёЁ]+$");
        if (!pattern.matcher(fname).matches()) {
            fnameField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
            fnameField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
            fieldsCorrect = false;
        } else {
            fnameField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
        }

        if (!oname.equals("")) {
            pattern = Pattern.compile("^[-а-яА-ЯёЁ]+$");
            if (!pattern.matcher(oname).matches()) {
                onameField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
                onameField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                fieldsCorrect = false;
            } else {
                onameField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
            }
        }

        pattern = Pattern.compile("^[0-9]{2}/[0-9]{2}/[0-9]{4}$");
        if (!pattern.matcher(date).matches()) {
            dateEdit.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
            dateEdit.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
            dateLabel.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
            fieldsCorrect = false;
        }
        else {
            int age = getAge(date);
            if ((age < 10) || (age > 80)) {
                dateEdit.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
                dateEdit.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                dateLabel.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                fieldsCorrect = false;
            } else {
                dateEdit.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
            }
        }

        int phoneNumsLen = phone.length();
        if (((phoneNumsLen < 10) || (phoneNumsLen > 11)) || ((phoneNumsLen == 11) && !((phone.substring(0, 1).equals("7")) || (phone.substring(0, 1).equals("8"))))) {
            phoneField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
            phoneField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
            phoneLabel.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
            phoneLabel.setText(activity.getString(R.string.card_reg_phone)+" (+7 999 555 55 55)");
            fieldsCorrect = false;
        } else {
            phoneField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);
        }

        // The city counts only when picked from suggestions, since typing clears cityId.
        if (cityId.equals("")) {
            cityField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
            cityField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
            setCityIcon(3);
            fieldsCorrect = false;
        } else {
            cityField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
        }

        pattern = Pattern.compile("^[-/0-9a-zA-Zа-яА-Я]+$");
        if (!house.equals("")) {
            if (!pattern.matcher(house).matches()) {
                houseField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
                houseField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                fieldsCorrect = false;
            } else {
                houseField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
            }
        }

        pattern = Pattern.compile("^[0-9a-zA-Zа-яА-Я]+$");
        if (!appart.equals("")) {
            if (!pattern.matcher(appart).matches()) {
                appartField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
                appartField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                fieldsCorrect = false;
            } else {
                appartField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
            }
        }

        // The street must equal the name last picked from suggestions, and may hold letters,
        // digits, spaces, hyphens and dots.
        pattern = Pattern.compile("^[-. 0-9a-zA-Zа-яА-ЯёЁ]+$");
        if (!street.equals("")) {
            if (!(street.equals(streetName) && pattern.matcher(street).matches())) {
                streetField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
                streetField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                setStreetIcon(3);
                fieldsCorrect = false;
            } else {
                streetField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
            }
        }

        pattern = Pattern.compile("^[0-9]{6}$");
        if (!index.equals("")) {
            if (!pattern.matcher(index).matches()) {
                indexField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
                indexField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                fieldsCorrect = false;
            } else {
                indexField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
            }
        }

        pattern = Pattern.compile("^[0-9]+$");
        if (!corp.equals("")) {
            if (!pattern.matcher(corp).matches()) {
                corpField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
                corpField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                fieldsCorrect = false;
            } else {
                corpField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);// 0xff00ff00
            }
        }

        // On success the form stays locked while RegistrationUser runs; the registration_user
        // reply or a connection error unlocks it.
        if (fieldsCorrect) {
            RegistrationUser();
        } else {
            showLimitToast("Проверьте все поля");
            showProgressRegister(false);
            setEnableCardRegister(true);
            regBut.setEnabled(true);
        }
    }


    /**
     * Collects the form into the map sent by the putClient SOAP call. The card number is offset
     * with getNumberGold, names are capitalised, the date converted by getCorrectDate, the phone
     * normalised to 11 digits starting with 7, and city name and region come from the picked
     * suggestion rather than the field text.
     */
    private void RegistrationUser() {
        String num      = cardField.getText().toString().trim();
        String blue     = "";
        String lname    = lnameField.getText().toString().trim().toLowerCase();
        String fname    = fnameField.getText().toString().trim().toLowerCase();
        String oname    = onameField.getText().toString().trim().toLowerCase();
        String date     = dateEdit.getText().toString().trim();
        String phone    = phoneField.getText().toString().trim().replaceAll("[^0-9]+", "");
        String house    = houseField.getText().toString().trim();
        String corp     = corpField.getText().toString().trim();
        String appart   = appartField.getText().toString().trim();
        String index    = indexField.getText().toString().trim();
        String street   = streetField.getText().toString().trim();
        String gender   = "";

        Long number = 0L;
        try {
            if (num.equals("")) num = "0";
            number = Long.parseLong(num);
        } catch (NumberFormatException e) {
            // user sees error about number
        }

        // The checked button's label decides the gender: the two fixed labels map to "male" and
        // "female", and any other label or no selection sends an empty value.
        int rb = radioGender.getCheckedRadioButtonId();
        if (rb >= 0) {
            View radioButton = activity.findViewById(rb);
            int radioIndex = radioGender.indexOfChild(radioButton);
            RadioButton btn = (RadioButton) radioGender.getChildAt(radioIndex);
            String genderBtn = (String) btn.getText();
            if (genderBtn.toLowerCase().equals("мужской")) gender = "male";
            else if (genderBtn.toLowerCase().equals("женский")) gender = "female";
        }

        // Eleven digits lose their first digit and ten are kept, then 7 is prefixed; so
        // 89995555555 becomes 9995555555 and then 79995555555, and 9995555555 also ends as
        // 79995555555.
        if (phone.length() > 10) phone = phone.substring(1,11);
        phone = "7"+phone;

        // Each name was lower-cased above, so this yields one capital letter followed by lower
        // case whatever case was typed.
        if (lname.length() > 0) lname = lname.substring(0,1).toUpperCase()+lname.substring(1);
        if (fname.length() > 0) fname = fname.substring(0,1).toUpperCase()+fname.substring(1);
        if (oname.length() > 0) oname = oname.substring(0,1).toUpperCase()+oname.substring(1);

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("card", getNumberGold(number).toString());
        data.put("blue", blue);
        data.put("lname", lname);
        data.put("fname", fname);
        data.put("oname", oname);
        data.put("date", getCorrectDate(date));
        data.put("phone", phone);
        data.put("house", house);
        data.put("corp", corp);
        data.put("appart", appart);
        data.put("index", index);
        data.put("street", street);
        data.put("city", cityName);
        data.put("region", cityRegion);
        data.put("gender", gender);
        // Asks the service to confirm by SMS; the success dialog then leads to the activation page
        // where the received code is entered.
        data.put("confirmby", "sms");

        RGSoap rgSoap = new RGSoap(activity, "registration_user", listener, "", login, pass, data);

        rgSoap.execute("https://soap-gateway.example/csp/services/goldcards.Site2Siebel.cls?soap_method=putClient");
    }


    /**
     * Formats a numeric balance string with the default locale's format but a space as the
     * grouping separator, so "1234567" becomes "1 234 567". The input must parse as a double; the
     * cardpick reply stores only values it has parsed, or "0".
     */
    private String getBalanceInCorrectFormat(String balance) {
        double amount = Double.parseDouble(balance);
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
        DecimalFormatSymbols custom = new DecimalFormatSymbols();
        custom.setGroupingSeparator(' ');
        format.setDecimalFormatSymbols(custom);
        return format.format(amount);
    }


    /**
     * Callbacks into the hosting screen: switching between the activation, balance, registration
     * and picker pages, enabling the action-bar button while requests run, and flagging the
     * balance refresh icon after a connection error.
     */
    public interface CardShower {
        void OpenCardActive();
        void OpenCardBalance(Boolean show);
        void OpenCardRegister();
        void setEnableAbBut(Boolean val);
        void setIconUpdBlc(Boolean val);
        void OpenCardPick(Boolean checkCards);
    }


    @Override
    public void OutCard(final String content, final String type, final HashMap<String, Object> options) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type.equals("cardpick")) {
                    Document doc = parser.getDomElement(content);
                    NodeList nl;
                    Element e;
                    Boolean autoPick = false;
                    Boolean isBlueCard = false;
                    // Options return unchanged from getBalance; a missing "autoPick" entry counts
                    // as a manual check.
                    if (options != null) {
                        autoPick = (Boolean) options.get("autoPick");
                        isBlueCard = (Boolean) options.get("blue");
                        if (autoPick == null) autoPick = false;
                    }
                    // The card type is taken from the request, not from the spinner, which may
                    // show the other type by the time the answer arrives.
                    Boolean isGold = !isBlueCard;
                    String errorMessage = "";

                    if (doc != null) {
                        nl = doc.getElementsByTagName("status");
                        e = (Element) nl.item(0);
                        int statusCode = -1;
                        String description = "";

                        if (e != null) {
                            // A missing status element leaves code -1, which is handled like a
                            // server error without a description.
                            statusCode = Integer.parseInt(parser.getValue(e, "code"));
                            description = parser.getValue(e, "description");
                        }

                        if (statusCode == 0) {
                            nl = doc.getElementsByTagName("cardBlocked");
                            String blockCard = parser.getElementValue(nl.item(0));

                            // "Y" is treated as blocked for both types, while "P" is an error only
                            // for gold cards; a blue card with "P" goes on to its balances.
                            if (blockCard.equals("Y")) {
                                errorMessage = activity.getString(R.string.card_error_blocked);
                            } else if (isGold && blockCard.equals("P")) {
                                errorMessage = activity.getString(R.string.card_error_unregistered);
                            } else {
                                nl = doc.getElementsByTagName("lastSale");
                                String lastSale = parser.getElementValue(nl.item(0));
                                // An empty last-sale value is reported with its own message
                                // instead of showing balances.
                                if (lastSale.equals("")) {
                                    errorMessage = activity.getString(R.string.card_error_no_shops);
                                } else {
                                    // All five values are reset before parsing so a program absent
                                    // from this reply shows 0 rather than a previous card's
                                    // balance.
                                    balanceValue = "0";
                                    bonusValue = "0";
                                    sisleyValue = "0";
                                    givenchyValue = "0";
                                    kenzoValue = "0";
                                    NodeList nl1 = doc.getElementsByTagName("loyalty");
                                    Element e1 = (Element) nl1.item(0);

                                    if (e1 != null) {
                                        NodeList nl2 = e1.getElementsByTagName("Item");
                                        int cntNl2 = nl2.getLength();
                                        if (cntNl2 > 0) {
                                            for (int i = 0; i < cntNl2; i++) {
                                                Element e2 = (Element) nl2.item(i);
                                                String programmType = "";
                                                if (e2 != null) {
                                                    programmType = parser.getValue(e2, "programmType");
                                                }
                                                // Items are matched by exact program-type label;
                                                // other labels and empty ones are ignored, and an
                                                // empty or non-positive balance is stored as "0".
                                                if (!programmType.equals("")) {
                                                    String balance = "";
                                                    if (e2 != null) {
                                                        balance = parser.getValue(e2, "balance");
                                                    }
                                                    if (balance.equals("") || (Double.parseDouble(balance) <= 0)) balance = "0";
                                                    if (programmType.equals("ДР")) bonusValue = balance;
                                                    else if (programmType.equals("Общие накопления")) balanceValue = balance;
                                                    else if (programmType.equals("Sisley")) sisleyValue = balance;
                                                    else if (programmType.equals("Givenchy")) givenchyValue = balance;
                                                    else if (programmType.equals("Kenzo")) kenzoValue = balance;
                                                }
                                            }
                                        }
                                    }

                                    // Gold cards need a second reply before anything is shown. The
                                    // same options go with it, and the controls stay locked until
                                    // it arrives.
                                    if (isGold) {
                                        HashMap<String, Object> opt = new HashMap<String, Object>();
                                        opt.put("blue", isBlueCard);
                                        if (autoPick) {
                                            opt.put("autoPick", true);
                                        }
                                        RGHttp httpReq = new RGHttp(activity, "cardpicktotalbalance", listener, login, pass, opt);
                                        httpReq.execute("https://soap-gateway.example/csp/services/web.DiscountCard.cls?soap_method=getAccum&card=" + numberCard);
                                    } else {
                                        // A manual check switches to the balance page and stores
                                        // the card; an automatic one already opened the page in
                                        // getBalance and came from the stored card.
                                        if (!autoPick) {
                                            cardShower.OpenCardBalance(false);
                                            clearBalancePage();
                                            if (isGold) rgdb.setGoldCard(numberCard);
                                            else rgdb.setBlueCard(numberCard);
                                        }
                                        analytics.cardBalance(isBlueCard);
                                        cardFieldPick.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);//0xffffffff
                                        cardFieldPick.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);
                                        TextView balance = (TextView) activity.findViewById(R.id.card_balance);
                                        TextView bonus = (TextView) activity.findViewById(R.id.card_bonus);
                                        balance.setText(getBalanceInCorrectFormat(balanceValue));
                                        bonus.setText(getBalanceInCorrectFormat(bonusValue));
                                        kenzoField.setText(kenzoValue + " " + activity.getString(R.string.balance_kenzo));
                                        sisleyField.setText(sisleyValue + " " + activity.getString(R.string.balance_orhid));
                                        givenchyField.setText(givenchyValue + " " + activity.getString(R.string.balance_key));
                                    }
                                }
                            }
                        } else {
                            if (!description.equals("")) errorMessage = description;
                            else errorMessage = activity.getString(R.string.card_unknown_error);
                        }
                    } else {
                        errorMessage = activity.getString(R.string.card_error_number);
                    }

                    // Automatic reloads fail silently; manual checks mark the field red and show
                    // the message as a plain toast, which showLimitToast does not throttle.
                    if (!errorMessage.equals("") && !autoPick) {
                        cardFieldPick.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        cardFieldPick.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        Toast toast = Toast.makeText(activity.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
                        toast.show();
                    }

                    // Unlocks unless a gold request succeeded, in which case the total-balance
                    // reply unlocks instead.
                    if (!isGold || !errorMessage.equals("")) {
                        setEnableCardPicker(true);
                        setEnableCardBalance(true);
                        showProgressCardPicker(false);
                    }

                } else if (type.equals("cardpicktotalbalance")) {
                    // Second step for gold cards. It checks block state and last sale again inside
                    // the info element and requires a positive accumTotal, otherwise reporting the
                    // card as unregistered; on success it shows the balances stored by the first
                    // step.
                    Document doc = parser.getDomElement(content);
                    NodeList nl;
                    Element e;
                    Boolean autoPick = false;
                    Boolean isBlueCard = false;
                    if (options != null) {
                        autoPick = (Boolean) options.get("autoPick");
                        isBlueCard = (Boolean) options.get("blue");
                        if (autoPick == null) autoPick = false;
                    }
                    String errorMessage = "";

                    if (doc != null) {
                        nl = doc.getElementsByTagName("status");
                        e = (Element) nl.item(0);
                        int statusCode = -1;
                        String description = "";

                        if (e != null) {
                            statusCode = Integer.parseInt(parser.getValue(e, "code"));
                            description = parser.getValue(e, "description");
                        }

                        if (statusCode == 0) {
                            Boolean isGold = !isBlueCard;
                            nl = doc.getElementsByTagName("info");
                            Element info = (Element) nl.item(0);
                            if (info != null) {
                                String blockCard = parser.getValue(info, "cardBlocked");
                                if (blockCard.equals("Y")) {
                                    errorMessage = activity.getString(R.string.card_error_blocked);
                                } else if (isGold && blockCard.equals("P")) {
                                    errorMessage = activity.getString(R.string.card_error_unregistered);
                                } else {
                                    String lastSale = parser.getValue(info, "lastSale");
                                    if (lastSale.equals("")) {
                                        errorMessage = activity.getString(R.string.card_error_no_shops);
                                    } else {
                                        String accumTotal = parser.getValue(info, "accumTotal");
                                        if (accumTotal.equals("") || Double.parseDouble(accumTotal) <= 0) {
                                            errorMessage = activity.getString(R.string.card_error_unregistered);
                                        } else {
                                            if (!autoPick) {
                                                cardShower.OpenCardBalance(false);
                                                clearBalancePage();
                                                if (isGold) rgdb.setGoldCard(numberCard);
                                                else rgdb.setBlueCard(numberCard);
                                            }
                                            analytics.cardBalance(isBlueCard);
                                            cardFieldPick.setTextColor(Integer.parseInt(TEXT_COLOR, 16)+0xFF000000);//0xffffffff
                                            cardFieldPick.setHintTextColor(Integer.parseInt(HINT_COLOR, 16)+0xFF000000);
                                            TextView balance = (TextView) activity.findViewById(R.id.card_balance);
                                            TextView bonus = (TextView) activity.findViewById(R.id.card_bonus);
                                            balance.setText(getBalanceInCorrectFormat(balanceValue));
                                            bonus.setText(getBalanceInCorrectFormat(bonusValue));
                                            kenzoField.setText(kenzoValue + " " + activity.getString(R.string.balance_kenzo));
                                            sisleyField.setText(sisleyValue + " " + activity.getString(R.string.balance_orhid));
                                            givenchyField.setText(givenchyValue + " " + activity.getString(R.string.balance_key));
                                        }
                                    }
                                }
                            } else {
                                errorMessage = activity.getString(R.string.card_unknown_error);
                            }
                        } else {
                            if (!description.equals("")) errorMessage = description;
                            else errorMessage = activity.getString(R.string.card_unknown_error);
                        }
                    } else {
                        errorMessage = activity.getString(R.string.card_error_number);
                    }

                    if (!errorMessage.equals("") && !autoPick) {
                        cardFieldPick.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        cardFieldPick.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        Toast toast = Toast.makeText(activity.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
                        toast.show();
                    }

                    // This reply always ends the gold flow, so the controls are unlocked in every
                    // outcome.
                    setEnableCardPicker(true);
                    setEnableCardBalance(true);
                    showProgressCardPicker(false);

                } else if (type.equals("kenzo")) {
                    // Per-program chain: a successful reply shows the first CardInfoItem's total
                    // and requests the next program for the same numberCard, while a failed
                    // status, missing status or unparsable reply shows 0 and unlocks the balance
                    // page, ending the chain.
                    Document doc = parser.getDomElement(content);
                    NodeList nl, n2;
                    Element e, el;
                    String kenzo = "0";

                    if (doc != null) {
                        nl = doc.getElementsByTagName("status");
                        e = (Element) nl.item(0);

                        if (e != null) {
                            int statusCode = Integer.parseInt(parser.getValue(e, "code"));
                            if (statusCode == 0) {
                                n2 = doc.getElementsByTagName("CardInfoItem");
                                el = (Element) n2.item(0);
                                kenzo = parser.getValue(el, "total");
                                kenzoField.setText(kenzo + " " + activity.getString(R.string.balance_kenzo));

                                RGHttp httpReq = new RGHttp(activity, "sisley", listener, login, pass);
                                httpReq.execute("https://soap-gateway.example/csp/services/web.Marketing.cls?soap_method=getBonusBalanceOnProg&card=" + numberCard + "&loyalty=SISL");
                            } else {
                                kenzoField.setText(kenzo + activity.getString(R.string.balance_kenzo));
                                setEnableCardBalance(true);
                            }
                        } else {
                            showLimitToast(activity.getString(R.string.card_server_error));
                            kenzoField.setText(kenzo + activity.getString(R.string.balance_kenzo));
                            setEnableCardBalance(true);
                        }
                    } else {
                        kenzoField.setText(kenzo + activity.getString(R.string.balance_kenzo));
                        setEnableCardBalance(true);
                    }
                } else if (type.equals("sisley")) {
                    Document doc = parser.getDomElement(content);
                    NodeList nl, n2;
                    Element e, el;
                    String sisley = "0";

                    if (doc != null) {
                        nl = doc.getElementsByTagName("status");
                        e = (Element) nl.item(0);

                        if (e != null) {
                            int statusCode = Integer.parseInt(parser.getValue(e, "code"));
                            if (statusCode == 0) {
                                n2 = doc.getElementsByTagName("CardInfoItem");
                                el = (Element) n2.item(0);
                                sisley = parser.getValue(el, "total");
                                sisleyField.setText(sisley + " " + activity.getString(R.string.balance_orhid));

                                RGHttp httpReq = new RGHttp(activity, "givenchy", listener, login, pass);
                                httpReq.execute("https://soap-gateway.example/csp/services/web.Marketing.cls?soap_method=getBonusBalanceOnProg&card=" + numberCard + "&loyalty=LVMH");
                            } else {
                                sisleyField.setText(sisley + activity.getString(R.string.balance_orhid));
                                setEnableCardBalance(true);
                            }
                        } else {
                            showLimitToast(activity.getString(R.string.card_server_error));
                            sisleyField.setText(sisley + activity.getString(R.string.balance_orhid));
                            setEnableCardBalance(true);
                        }
                    } else {
                        sisleyField.setText(sisley + activity.getString(R.string.balance_orhid));
                        setEnableCardBalance(true);
                    }
                } else if (type.equals("givenchy")) {
                    // Last step of the per-program chain; it writes the value, 0 on any failure,
                    // and unlocks in every case.
                    Document doc = parser.getDomElement(content);
                    NodeList nl, n2;
                    Element e, el;
                    String givenchy = "0";

                    if (doc != null) {
                        nl = doc.getElementsByTagName("status");
                        e = (Element) nl.item(0);

                        if (e != null) {
                            int statusCode = Integer.parseInt(parser.getValue(e, "code"));
                            if (statusCode == 0) {
                                n2 = doc.getElementsByTagName("CardInfoItem");
                                el = (Element) n2.item(0);
                                givenchy = parser.getValue(el, "total");
                            }
                        } else {
                            showLimitToast(activity.getString(R.string.card_server_error));
                        }
                    }

                    givenchyField.setText(givenchy + " " + activity.getString(R.string.balance_key));
                    setEnableCardBalance(true);
                }

                // A true range answer leaves regCardIsValid null, so the number still needs the
                // validity check; any other answer or an unparsable reply rejects it. Clearing
                // cardNumChange stops a repeat request on the next focus loss.
                if (type.equals("cardexist")) {
                    cardNumChange = false;
                    XMLParser parser = new XMLParser();

                    Document doc = parser.getDomElement(content);
                    if (doc != null) {
                        NodeList nl = doc.getElementsByTagName("isActionRangeResponse");
                        Element e = (Element) nl.item(0);
                        if (e != null) {
                            String result = parser.getValue(e, "isActionRangeResult").toLowerCase();
                            if (result.equals("true")) {
                                cardField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);
                                regCardIsValid = null;
                            } else {
                                cardField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                                cardField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                                regCardIsValid = false;
                            }
                        } else {
                            showLimitToast(activity.getString(R.string.card_server_error));
                            cardField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                            cardField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                            regCardIsValid = false;
                        }
                    } else {
                        cardField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        cardField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        regCardIsValid = false;
                    }

                } else if (type.equals("cardvalid")) {
                    // Sets the three-state result from the code, showing the mapped message for
                    // rejected codes. The spinner and field lock set by checkValidationNumberCard
                    // are released whatever the result.
                    cardNumChange = false;
                    XMLParser parser = new XMLParser();

                    Document doc = parser.getDomElement(content);
                    if (doc != null) {
                        NodeList nl = doc.getElementsByTagName("goldCardIsValidResult");
                        Element e = (Element) nl.item(0);
                        if (e != null) {
                            String result = parser.getValue(e, "code").toLowerCase();
                            if (result.equals(VALID_CARD_CODE)) {
                                cardField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);
                                regCardIsValid = true;
                            } else {
                                if (listCardValidationErrors.containsKey(result)) showLimitToast(activity.getString(listCardValidationErrors.get(result)));
                                else showLimitToast(activity.getString(R.string.card_unknown_error));
                                cardField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                                cardField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                                regCardIsValid = false;
                            }
                        } else {
                            showLimitToast(activity.getString(R.string.card_server_error));
                            cardField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                            cardField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                            regCardIsValid = false;
                        }
                    } else {
                        cardField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        cardField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        regCardIsValid = false;
                    }
                    cardRegNumberSpinner.setVisibility(View.GONE);
                    cardField.setEnabled(true);

                } else if (type.equals("citycompletions")) {
                    // The body must look like one JSON object from { to }; because . does not
                    // match line breaks, the whole object must be on one line. Anything else marks
                    // the field red with the error icon.
                    Pattern pattern = Pattern.compile("^\\{.+\\}$");
                    if (pattern.matcher(content).matches()) {
                        ArrayList<HashMap<String, String>> out = jsonParser.parseCities(content);
                        cityAdapter.updateContent(out);
                        setCityIcon(0);
                    } else {
                        cityField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
                        cityField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        setCityIcon(3);
                    }
                } else if (type.equals("streetcompletions")) {
                    Pattern pattern = Pattern.compile("^\\{.+\\}$");
                    if (pattern.matcher(content).matches()) {
                        ArrayList<HashMap<String, String>> out = jsonParser.parseStreets(content);
                        streetAdapter.updateContent(out);
                        setStreetIcon(0);
                    } else {
                        streetField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);
                        streetField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        setStreetIcon(3);
                    }
                } else if (type.equals("preregcard")) {
                    // Same result handling as cardvalid, but a rejection also clears
                    // fieldsCorrect, and CheckAllFields always runs afterwards to colour the form
                    // and then submit or unlock it.
                    cardNumChange = false;
                    XMLParser parser = new XMLParser();

                    Document doc = parser.getDomElement(content);
                    if (doc != null) {
                        NodeList nl = doc.getElementsByTagName("goldCardIsValidResult");
                        Element e = (Element) nl.item(0);
                        if (e != null) {
                            String result = parser.getValue(e, "code").toLowerCase();
                            if (result.equals(VALID_CARD_CODE)) {
                                cardField.setTextColor(Integer.parseInt(TEXT_VALID_COLOR, 16)+0xFF000000);
                                regCardIsValid = true;
                            } else {
                                if (listCardValidationErrors.containsKey(result)) showLimitToast(activity.getString(listCardValidationErrors.get(result)));
                                else showLimitToast(activity.getString(R.string.card_unknown_error));
                                cardField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                                cardField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                                regCardIsValid = false;
                                fieldsCorrect = false;
                            }
                        } else {
                            showLimitToast(activity.getString(R.string.card_server_error));
                            cardField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                            cardField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                            regCardIsValid = false;
                            fieldsCorrect = false;
                        }
                    } else {
                        cardField.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        cardField.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        regCardIsValid = false;
                        fieldsCorrect = false;
                    }
                    CheckAllFields();
                } else if (type.equals("registration_user")) {
                    // Code "0" in putClientResult means success: analytics are told and a dialog
                    // reports that the code was sent. Any other code shows the server description
                    // or a fallback text, and the form is unlocked in every case, including an
                    // unparsable reply.
                    XMLParser parser = new XMLParser();
                    String result;
                    Document doc = parser.getDomElement(content);
                    if (doc != null) {
                        NodeList nl = doc.getElementsByTagName("putClientResult");
                        Element e = (Element) nl.item(0);
                        result = "-1";
                        if (e != null) {
                            result = parser.getValue(e, "code").toLowerCase();
                        }
                        if (result.equals("0")) {

                            analytics.cardRegister();

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage("Код подтверждения отправлен по sms");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    cardShower.OpenCardActive();
                                    // Copies the short card number typed for registration into the
                                    // activation page, where the same 1-to-99999999 rule applies.
                                    cardCodeCard.setText(cardField.getText().toString());
                                    dialog.cancel();
                                }
                            });
                            AlertDialog dialog = builder.show();
                            // The message view is looked up after show because the dialog builds
                            // its views then; centring it needs that view.
                            TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
                            messageText.setGravity(Gravity.CENTER);
                            dialog.show();
                        } else {
                            String desc = parser.getValue(e, "description");
                            if (desc.equals("")) desc = activity.getString(R.string.error_reg);
                            Toast toast = Toast.makeText(activity.getApplicationContext(), desc, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                    regBut.setEnabled(true);
                    setEnableCardRegister(true);
                    showProgressRegister(false);
                } else if (type.equals("cardcode")) {
                    // Code "0" in verifyCodeResult means the card is active, and the dialog's OK
                    // returns to the picker. Any other code shows the server description or a
                    // fallback and marks both activation fields red; an unparsable reply gets a
                    // generic toast.
                    XMLParser parser = new XMLParser();
                    String result;
                    Document doc = parser.getDomElement(content);
                    if (doc != null) {
                        NodeList nl = doc.getElementsByTagName("verifyCodeResult");
                        Element e = (Element) nl.item(0);
                        result = "-1";
                        if (e != null) {
                            result = parser.getValue(e, "code").toLowerCase();
                        }
                        if (result.equals("0")) {
                            analytics.cardActive();
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.card_code_active));
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    cardShower.OpenCardPick(false);
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        } else {
                            String desc = parser.getValue(e, "description");
                            if (desc.equals("")) desc = activity.getString(R.string.error_activate);
                            Toast toast = Toast.makeText(activity.getApplicationContext(), desc, Toast.LENGTH_SHORT);
                            toast.show();
                            cardCodeCode.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                            cardCodeCode.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                            cardCodeCard.setTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                            cardCodeCard.setHintTextColor(Integer.parseInt(TEXT_ERR_COLOR, 16)+0xFF000000);//0xFFe0969c
                        }
                    } else {
                        Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_have), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });
    }

    /**
     * The listener's other callbacks carry events these pages do not use, so they are left empty.
     */
    @Override
    public void OutList(final String type, final String content, Boolean page, final Boolean isAuto) {}

    @Override
    public void OutDetail(final String content, final HashMap<String, Object> options) {}

    @Override
    public void OutConnErr(final String type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All balance-chain types share one recovery: flag the refresh icon and unlock
                // both the picker and balance pages.
                if (type.equals("cardpick") || type.equals("cardpicktotalbalance") || type.equals("kenzo") || type.equals("sisley") || type.equals("givenchy")) {
                    cardShower.setIconUpdBlc(true);
                    setEnableCardPicker(true);
                    setEnableCardBalance(true);
                    showProgressCardPicker(false);
                } else if (type.equals("citycompletions")) {
                    setCityIcon(0);
                } else if (type.equals("streetcompletions")) {
                    setStreetIcon(0);
                } else if (type.equals("cardvalid")) {
                    // Releases the spinner and lock set by checkValidationNumberCard.
                    // regCardIsValid stays null and cardNumChange stays true, so the next focus
                    // loss sends the check again.
                    cardRegNumberSpinner.setVisibility(View.GONE);
                    cardField.setEnabled(true);
                } else if (type.equals("preregcard")) {
                    regBut.setEnabled(true);
                    setEnableCardRegister(true);
                    showProgressRegister(false);
                } else if (type.equals("registration_user")) {
                    regBut.setEnabled(true);
                    setEnableCardRegister(true);
                    showProgressRegister(false);
                }
                // Shown for every type, throttled by showLimitToast like the other messages.
                showConnectionToast();
            }
        });
    }

    @Override
    public void OutConnDetailErr(HashMap<String, Object> options) {}

    private void showConnectionToast() {
        showLimitToast(activity.getString(R.string.inet_connection));
    }

    /**
     * Shows at most one toast per 2000 ms; messages within that window are dropped, not queued.
     * With toasts at 0 ms, 1500 ms and 2500 ms, only the first and third appear.
     */
    private void showLimitToast(String text) {
        long curToastTime = Calendar.getInstance().getTimeInMillis();
        if ((lastToastTime == 0) || (curToastTime-lastToastTime > 2000)) {
            lastToastTime = curToastTime;
            Toast toast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
