/*
 * Lists the routes whose type code is 71 to 76 and lets the user narrow that list with an
 * on-screen keypad of digit keys and route category keys. onCreate builds the views, wires the
 * listeners and, when online, starts one route request; ApiConnectFinish parses the JSON reply
 * into AllRoutes and hands the rows to TaxiRouteAdapter. Each key press edits KeyWord or FunType
 * and then calls SetSearchLv, which asks FoundRoutes for the matching subset and retitles the
 * list. Tapping a row or its reserve button passes that route's fields to RealTimeRoute, and the
 * top-right menu opens the order history or favourite screens.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tms.share.manager.log_Manager;
import tms.tw.utils.firebase.FireBase;
import tms.tw.utils.pAES;
import tms.tw.utils.pDB;

/**
 * Relies on members that are used here but not declared here, such as language, apiConnectModule,
 * apiConnectInterFace, isOnline, SideMenuBtn, Token, setGcmStatus and toRoundCorner, all reached
 * through MainModule.
 */
public class TaxiBus extends MainModule {

    public static String ViewLabel = "TaxiBus";
    public static String mTAG = "[" + ViewLabel + "] ";
    Resources resources;
    /**
     * Static, so it is shared by every instance; initValues points it at the newest activity and
     * onDestroy clears it only while it still refers to the instance being destroyed.
     */
    static Context context;
    /**
     * The category filter. An empty string means no category; keys 11 to 18 set it to one of the
     * category resource strings, and key 10 empties it again.
     */
    String FunType = "";
    int vWidth, vHeight;
    TextView titleTv, title_bus;
    TextView EmptyTv;
    ImageView descriptioniv;
    ImageView keyboard_close;//鍵盤縮合鍵
    ImageView[] Number_btn = new ImageView[19];//0~9 數字鍵, 10 清除, 11~18 路線類別
    LinearLayout number_keyboard_layout, list_layout, keyboard_open_layout;
    ProgressBar mProgressBar;
    ListView ListLv;
    WebView webView;
    RelativeLayout PagerLayout;
    Dialog dialog;
    /**
     * The digits typed on the keypad, kept to at most four characters by NumberBtnsClick.
     */
    StringBuilder KeyWord = new StringBuilder();

    /**
     * The full route list from the latest non-empty API reply. Each map uses key 0 for the type
     * code (Integer), 1 for the type name, 2 for the route name, 3 for the id, 4 for the
     * destination, 5 for the departure, 6 for the beacon id and 7 for the reserve flag as text.
     */
    ArrayList<HashMap<Integer, Object>> AllRoutes = new ArrayList<HashMap<Integer, Object>>();
    TaxiRouteAdapter taxiRouteAdapter;
    private View view_pop;
    /**
     * Built on the first tap of descriptioniv and reused on every later tap.
     */
    private PopupWindow mPopupwinow = null;
    private TextView menuItem1_order, menuItem2_favorite, menuItem_alert1, menuItem_alert2;
    private LinearLayout menu_m3, menu_m4;

    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);
        // The order of these calls matters: initValues sets up the lists, CreateWidget finds and
        // attaches the views, and SetEvent then puts listeners on those views, so calling SetEvent
        // earlier would dereference views that are still null.
        initValues();

        CreateWidget();

        SetEvent();

        // The adapter starts with an empty AllRouteInfos, so the list shows no rows until the
        // route reply arrives.
        taxiRouteAdapter = new TaxiRouteAdapter(this);
        ListLv.setOnItemClickListener(taxiRouteAdapter);

        // When offline no request is sent, AllRoutes stays empty, and SetSearchLv then leaves the
        // list as it is on every key press.
        if (isOnline()) {
            // Task id 1 sends the reply to the TaskId == 1 branch of ApiConnectFinish; the URL
            // comes from the format string returned by AllRouteselectFromJNI, with the current
            // language filled in.
            apiConnectModule.ConnectGetC(1, String.format(AllRouteselectFromJNI(), language),
                    "", ApiConnectModule.Default_Timeout, 10002, apiConnectInterFace, false);//查全部路線
        }

    }


    /**
     * These static lists and the arrays below are shared by all instances; initValues replaces
     * them with fresh, empty ones and clearDataList empties the lists when the activity stops.
     */
    private static List<String> listDate, listDutyStatus, listReserveId, listPathId, listPathInfo, listToStopId, listToStopName, listSeatCount, listStopNote, listGoBack, listFromStopId, listfromStopName, listFromStopNote;
    private static CharSequence[] sqcDate, sqcDutyStatus, sqcReserveId, sqcPathId, sqcPathInfo, sqcToStopId, sqcToStopName, sqcSeatCount, sqcStopNote, sqcGoBack, sqcFromStopId, sqcfromStopName, sqcFromStopNote;

    /**
     * Must run before clearDataList is first reached, because clearDataList calls clear() on these
     * lists and would throw if they were still null.
     */
    public void initValues() {
        resources = getResources();
        context = TaxiBus.this;
        listDate = new ArrayList<String>();
        listDutyStatus = new ArrayList<String>();
        listReserveId = new ArrayList<String>();
        listPathId = new ArrayList<String>();
        listPathInfo = new ArrayList<String>();
        listToStopId = new ArrayList<String>();
        listToStopName = new ArrayList<String>();
        listSeatCount = new ArrayList<String>();
        listStopNote = new ArrayList<String>();
        listGoBack = new ArrayList<String>();
        listFromStopId = new ArrayList<String>();
        listfromStopName = new ArrayList<String>();
        listFromStopNote = new ArrayList<String>();


        // Each array starts out holding the contents of R.array.emptyarray.
        sqcDate = (CharSequence[]) getResources().getStringArray(R.array.emptyarray);
        sqcDutyStatus = (CharSequence[]) getResources().getStringArray(R.array.emptyarray);
        sqcReserveId = (CharSequence[]) getResources().getStringArray(R.array.emptyarray);
        sqcPathId = (CharSequence[]) getResources().getStringArray(R.array.emptyarray);
        sqcPathInfo = (CharSequence[]) getResources().getStringArray(R.array.emptyarray);
        sqcToStopId = (CharSequence[]) getResources().getStringArray(R.array.emptyarray);
        sqcToStopName = (CharSequence[]) getResources().getStringArray(R.array.emptyarray);
        sqcSeatCount = (CharSequence[]) getResources().getStringArray(R.array.emptyarray);
        sqcStopNote = (CharSequence[]) getResources().getStringArray(R.array.emptyarray);
        sqcGoBack = (CharSequence[]) getResources().getStringArray(R.array.emptyarray);
        sqcFromStopId = (CharSequence[]) getResources().getStringArray(R.array.emptyarray);
        sqcfromStopName = (CharSequence[]) getResources().getStringArray(R.array.emptyarray);
        sqcFromStopNote = (CharSequence[]) getResources().getStringArray(R.array.emptyarray);

    }

    public void clearDataList() {
        listDate.clear();
        listDutyStatus.clear();
        listReserveId.clear();
        listPathId.clear();
        listPathInfo.clear();
        listToStopId.clear();
        listToStopName.clear();
        listSeatCount.clear();
        listStopNote.clear();
        listGoBack.clear();
        listFromStopId.clear();
        listfromStopName.clear();
        listFromStopNote.clear();


    }

    /**
     * Reads the screen size into vWidth and vHeight, which later sizes the top bar and the dialog,
     * then inflates the top menu, the content area and the keypad and attaches them to the main
     * layout.
     */
    private void CreateWidget() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        vHeight = dm.heightPixels;
        vWidth = dm.widthPixels;

        final RelativeLayout TopMenu = (RelativeLayout) RelativeLayout.inflate(this, R.layout.top_menu, null);
        final RelativeLayout ContentLaytout = (RelativeLayout) RelativeLayout.inflate(this, R.layout.ctl_fare, null);
        final LinearLayout mNumber_keyboard_layout = (LinearLayout) LinearLayout.inflate(this, R.layout.number_keyboard, null);

        RelativeLayout TopLayout = (RelativeLayout) findViewById(R.id.TopLayout);
        RelativeLayout MainLayout = (RelativeLayout) findViewById(R.id.ContentLayout);

        // The top bar is given 9% of the screen height, truncated to an int: a 1920 px tall screen
        // gives 1920 * 0.09 = 172.8, so 172 px.
        TopLayout.addView(TopMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (vHeight * 0.09)));
        MainLayout.addView(ContentLaytout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        number_keyboard_layout = (LinearLayout) ContentLaytout.findViewById(R.id.number_layout);
        // The keypad must be attached here, before the Number_btn lookups below, because those use
        // the activity's findViewById, which only finds views that are already in the window's
        // hierarchy.
        number_keyboard_layout.addView(mNumber_keyboard_layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        titleTv = (TextView) findViewById(R.id.TitleTv);
        titleTv.setText(getResources().getString(R.string.TaxiZone));

        title_bus = (TextView) ContentLaytout.findViewById(R.id.search_edit);
        title_bus.setText(getResources().getString(R.string.AllRoute));


        SetNavMenu();

        list_layout = (LinearLayout) ContentLaytout.findViewById(R.id.ListLayout);//listview

        ListLv = (ListView) ContentLaytout.findViewById(R.id.ListLv);

        descriptioniv = (ImageView) findViewById(R.id.RightBtnMenu);//右上圖示
        descriptioniv.setImageResource(R.drawable.btn_time);

        // The top-right menu icon is shown only when language is "cht". In other languages it
        // stays invisible but keeps its layout space.
        if (language.equals("cht")) {
            descriptioniv.setVisibility(View.VISIBLE);
        } else {
            descriptioniv.setVisibility(View.INVISIBLE);
        }
        mProgressBar = (ProgressBar) findViewById(R.id.mProgressBar);

        keyboard_open_layout = (LinearLayout) ContentLaytout.findViewById(R.id.buttom_layout);//鍵盤選取 展開的放大鏡
        keyboard_close = (ImageView) mNumber_keyboard_layout.findViewById(R.id.keyboard_close);//鍵盤 縮合鍵

        // All 19 slots must be filled, because SetEvent gives every entry a click listener and
        // would fail on a null one.
        Number_btn[0] = (ImageView) findViewById(R.id.number_btn_0);
        Number_btn[1] = (ImageView) findViewById(R.id.number_btn_1);
        Number_btn[2] = (ImageView) findViewById(R.id.number_btn_2);
        Number_btn[3] = (ImageView) findViewById(R.id.number_btn_3);
        Number_btn[4] = (ImageView) findViewById(R.id.number_btn_4);
        Number_btn[5] = (ImageView) findViewById(R.id.number_btn_5);
        Number_btn[6] = (ImageView) findViewById(R.id.number_btn_6);
        Number_btn[7] = (ImageView) findViewById(R.id.number_btn_7);
        Number_btn[8] = (ImageView) findViewById(R.id.number_btn_8);
        Number_btn[9] = (ImageView) findViewById(R.id.number_btn_9);
        Number_btn[10] = (ImageView) findViewById(R.id.number_btn_10);
        Number_btn[11] = (ImageView) findViewById(R.id.number_btn_11);
        Number_btn[12] = (ImageView) findViewById(R.id.number_btn_12);
        Number_btn[13] = (ImageView) findViewById(R.id.number_btn_13);
        Number_btn[14] = (ImageView) findViewById(R.id.number_btn_14);
        Number_btn[15] = (ImageView) findViewById(R.id.number_btn_15);
        Number_btn[16] = (ImageView) findViewById(R.id.number_btn_16);
        Number_btn[17] = (ImageView) findViewById(R.id.number_btn_17);
        Number_btn[18] = (ImageView) findViewById(R.id.number_btn_18);

        // The WebView sits above the content layout and stays GONE until setWebView makes it
        // visible.
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setBackgroundColor(getResources().getColor(R.color.white));
        MainLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));//先放上webView 但可見度影藏
        webView.setVisibility(View.GONE);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and only cancels the floating button's click when
        // iBeaconMonitorService.web_check is set and suspensionButton exists. Otherwise the
        // activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (tms.tw.governmentcase.TainanBus.iBeaconMonitorService.web_check && suspensionButton != null) {
                suspensionButton.cancelClick();
                return true;
            } else {
                System.gc();
                finish();
            }
        }
        // Reached for every other key, and also for the back key after finish() has been called.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();


        if (isOnline()) {
            try {
                // Re-sends the stored Gcm_Status setting only when the GcmUpdata flag reads "0"
                // and a Token is present. Any exception, including one from a missing stored
                // value, is printed and ignored so that resuming still succeeds.
                if (log_Manager.getIntance(this).getString("GcmUpdata").equals("0") && !Token.equals("")) {
                    String gcm_status = log_Manager.getIntance(this).getGcmSettingString("Gcm_Status");
                    setGcmStatus(gcm_status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Empties the static data lists each time the activity stops; they stay empty until
        // something adds to them again.
        clearDataList();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Compares identities so that a newer TaxiBus instance, which has already replaced the
        // static context, does not lose its reference when an older instance is destroyed.
        if (context == this) {
            context = null;
        }
        super.onDestroy();
    }

    private void SetEvent() {
        // Opens or closes the side drawer.
        SideMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDrawer();
            }
        });


        descriptioniv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The popup and its views are built only once; later taps skip this block and show
                // the same popup again.
                if (mPopupwinow == null) {
                    view_pop = LayoutInflater.from(TaxiBus.this)
                            .inflate(R.layout.menu_businfo, null);
                    menuItem1_order = (TextView) view_pop.findViewById(R.id.menu_item1);
                    menuItem1_order.setText(getResources().getString(R.string.menu_my_order_history));
                    menuItem_alert1 = (TextView) view_pop.findViewById(R.id.alert1);
                    menuItem_alert1.setVisibility(View.INVISIBLE);

                    menuItem2_favorite = (TextView) view_pop.findViewById(R.id.menu_item2);
                    menuItem2_favorite.setText(getResources().getString(R.string.menu_my_order_favorite));
                    menuItem_alert2 = (TextView) view_pop.findViewById(R.id.alert2);
                    menuItem_alert2.setVisibility(View.INVISIBLE);

                    // Only the first two menu rows, order history and favourites, are used on this
                    // screen, so the third and fourth rows are hidden.
                    menu_m3 = (LinearLayout)view_pop.findViewById(R.id.menu_m3);
                    menu_m3.setVisibility(View.GONE);
                    menu_m4 = (LinearLayout)view_pop.findViewById(R.id.menu_m4);
                    menu_m4.setVisibility(View.GONE);

                    // Wraps its content in both dimensions and is created focusable.
                    mPopupwinow = new PopupWindow(view_pop,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, true);

                    // Each menu entry opens its screen and then dismisses the popup, so the menu
                    // never stays open behind the new activity.
                    menuItem1_order.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showOrder_History();
                            mPopupwinow.dismiss();
                        }
                    });

                    menuItem2_favorite.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showOrder_MyFavorite();
                            mPopupwinow.dismiss();
                        }
                    });

                }

                // Anchors the popup just below the icon with no offset.
                mPopupwinow.showAsDropDown(descriptioniv, 0, 0);
            }
        });

        // Every keypad key shares one listener, which tells the keys apart by their view id.
        for (ImageView mImageview : Number_btn) {
            mImageview.setOnClickListener(NumberBtnsClick);
        }

        // Opening the keypad shrinks the list's layout weight to 6.5 to make room for it and hides
        // the bar that reopens the keypad.
        keyboard_open_layout.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout.LayoutParams pa = (LinearLayout.LayoutParams) list_layout.getLayoutParams();
                pa.weight = (float) 6.5;
                list_layout.setLayoutParams(pa);
                number_keyboard_layout.setVisibility(View.VISIBLE);
                keyboard_open_layout.setVisibility(View.GONE);
            }
        });

        keyboard_close.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the keypad reverses the open handler: the list weight goes back to 11,
                // the keypad is hidden and the reopen bar is shown again.
                LinearLayout.LayoutParams pa = (LinearLayout.LayoutParams) list_layout.getLayoutParams();
                pa.weight = (float) 11;
                list_layout.setLayoutParams(pa);
                number_keyboard_layout.setVisibility(View.GONE);
                keyboard_open_layout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showOrder_History() {
        // Both menu targets go through GoToNext, so both are started with FLAG_ACTIVITY_CLEAR_TOP.
        GoToNext(MyOrderHistory.class);
    }

    private void showOrder_MyFavorite() {
        GoToNext(MyOrderFavorite.class);
    }

    /**
     * Returns the stored order phone number in plain text and saves it back encrypted if it was
     * stored in plain text. It returns an empty string when nothing is stored or when encryption
     * or decryption throws. RANDOM_KEY supplies both the AES key and the CBC IV.
     */
    private String getPhone() {
        String trueKey = pDB.get("ORDER_PHONE", "");
        if (trueKey.equals("")) {
            return "";
        }
        String randomKey = pDB.get("RANDOM_KEY", "");
        // Plain text and stored ciphertext are told apart by length. A 10-character number pads to
        // one 16-byte AES block, which Base64-encodes to 24 characters, so a 10-character value is
        // taken as plain text and anything else as ciphertext.
        if (trueKey.length() == 10) {
            String encryptToken = "";
            try {
                byte[] pwdBytes = pAES.encryptAndBase64Encode(trueKey.getBytes(),
                        randomKey.getBytes(), randomKey.getBytes(),
                        "AES/CBC/PKCS5Padding");
                encryptToken = new String(pwdBytes);
                pDB.set("ORDER_PHONE", encryptToken);
                // Returns the original plain value, not the token that was just saved.
                return trueKey;

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Any value that is not 10 characters long is decoded from Base64 and decrypted with
            // the same key and IV.
            byte[] pwdBytes;
            try {
                pwdBytes = pAES.decryptBase64EncodeData(trueKey.getBytes(),
                        randomKey.getBytes(), randomKey.getBytes(),
                        "AES/CBC/PKCS5Padding");
                return new String(pwdBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only when encryption or decryption throws, because each successful path returns
        // earlier.
        return "";
    }

    /**
     * Shows the hidden WebView, clears the page and cache shown before, and loads the URL.
     */
    private void setWebView(String _url) {
        webView.setVisibility(View.VISIBLE);
        webView.clearView();
        webView.clearCache(true);
        webView.loadUrl(_url);
        // The client is set after loadUrl is called, and both of its callbacks only call the
        // superclass.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }

    /**
     * Updates KeyWord or FunType according to the key pressed, then always refreshes the list and
     * the title through SetSearchLv.
     */
    View.OnClickListener NumberBtnsClick = new View.OnClickListener() {//鍵盤設置
        @Override
        public void onClick(View v) {

            // Drops the oldest digit before any key is handled, so the text never passes four
            // characters: with "1234", pressing 5 gives "2345". On the clearing keys this runs
            // too, but the text is emptied anyway.
            if (KeyWord.length() >= 4) KeyWord.deleteCharAt(0);

            switch (v.getId()) {
                case R.id.number_btn_0:
                    KeyWord.append("0");
                    break;
                case R.id.number_btn_1:
                    KeyWord.append("1");
                    break;
                case R.id.number_btn_2:
                    KeyWord.append("2");
                    break;
                case R.id.number_btn_3:
                    KeyWord.append("3");
                    break;
                case R.id.number_btn_4:
                    KeyWord.append("4");
                    break;
                case R.id.number_btn_5:
                    KeyWord.append("5");
                    break;
                case R.id.number_btn_6:
                    KeyWord.append("6");
                    break;
                case R.id.number_btn_7:
                    KeyWord.append("7");
                    break;
                case R.id.number_btn_8:
                    KeyWord.append("8");
                    break;
                case R.id.number_btn_9:
                    KeyWord.append("9");
                    break;
                // Key 10 clears both the digits and the category, which brings back the full list.
                case R.id.number_btn_10:
                    KeyWord.delete(0, KeyWord.length());
                    FunType = "";
                    break;
                // Each category key clears the typed digits before it sets the category, so a new
                // category always starts with no digits.
                case R.id.number_btn_11:
                    KeyWord.delete(0, KeyWord.length());
                    FunType = getResources().getString(R.string.Green);
                    break;
                case R.id.number_btn_12:
                    KeyWord.delete(0, KeyWord.length());
                    FunType = getResources().getString(R.string.Orange);
                    break;
                case R.id.number_btn_13:
                    KeyWord.delete(0, KeyWord.length());
                    FunType = getResources().getString(R.string.Brown);
                    break;
                case R.id.number_btn_14:
                    KeyWord.delete(0, KeyWord.length());
                    FunType = getResources().getString(R.string.Blue);
                    break;
                case R.id.number_btn_15:
                    KeyWord.delete(0, KeyWord.length());
                    FunType = getResources().getString(R.string.Red);
                    break;
                case R.id.number_btn_16:
                    KeyWord.delete(0, KeyWord.length());
                    FunType = getResources().getString(R.string.Yellow);
                    break;
                case R.id.number_btn_17:
                    KeyWord.delete(0, KeyWord.length());
                    FunType = getResources().getString(R.string.Other);
                    break;
                case R.id.number_btn_18:
                    KeyWord.delete(0, KeyWord.length());
                    FunType = getResources().getString(R.string.CityBus);
                    break;
            }

            SetSearchLv();

        }
    };


    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if the target activity is already in the task, the
     * activities above it are closed rather than a second copy being stacked. setFlags replaces
     * any flags set earlier on the intent.
     */
    private void GoToNext(Class<?> Next) {
        Intent mIntent = new Intent();
        mIntent.setClass(TaxiBus.this, Next);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mIntent);
    }

    /**
     * Passes one route's fields to RealTimeRoute under the bundle keys TypeID, RouteID, RouteName,
     * RouteStart, RouteEnd and isReserve. TypeID is the only int; the other values are strings.
     */
    private void SendInformatToNext(int TypeID, String RouteID, String RouteName, String RouteStart, String RouteEnd, String isReserve) {
        Intent mIntent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putInt("TypeID", TypeID);
        mBundle.putString("RouteID", RouteID);
        mBundle.putString("RouteName", RouteName);
        mBundle.putString("RouteStart", RouteStart);
        mBundle.putString("RouteEnd", RouteEnd);
        mBundle.putString("isReserve", isReserve);
        mIntent.putExtras(mBundle);
        mIntent.setClass(TaxiBus.this, RealTimeRoute.class);
        startActivity(mIntent);
    }

    /**
     * Builds a rounded-corner message dialog from layout resources. It closes when the user
     * touches outside it.
     */
    private void showdescriptiondialog() {
        final LinearLayout layout = (LinearLayout) LinearLayout.inflate(TaxiBus.this, R.layout.item_content, null);
        final Bitmap OriginalImage = ((BitmapDrawable) getResources().getDrawable(R.drawable.img_contentbar)).getBitmap();
        // The background bitmap is given a corner radius of 40 through toRoundCorner before it is
        // wrapped as a drawable.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(toRoundCorner(OriginalImage, 40));
        dialog = new Dialog(TaxiBus.this, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is sized from the screen: on a 1080 x 1920 screen it is (int) 842.4 = 842 px
        // wide and 1344 px tall.
        dialog.setContentView(layout, new ViewGroup.LayoutParams((int) (vWidth * 0.78), (int) (vHeight * 0.7)));
        dialog.setCanceledOnTouchOutside(true);

        ImageView TitleIV = (ImageView) layout.findViewById(R.id.TitleIv);
        TextView Title = (TextView) layout.findViewById(R.id.TitleTv);
        TextView Content = (TextView) layout.findViewById(R.id.ContentTv);
        ImageView basemap = (ImageView) layout.findViewById(R.id.Basemap);
        basemap.setBackgroundDrawable(bitmapDrawable);

        TitleIV.setVisibility(View.VISIBLE);
        Title.setTextColor(getResources().getColor(R.color.historical_title));
        Title.setTextSize(getResources().getDimension(R.dimen.Description_title));
        Title.setText(getResources().getString(R.string.MsgTitle));

        Content.setTextSize(getResources().getDimension(R.dimen.Description_content));
        Content.setText(getResources().getString(R.string.MsgContent));

        dialog.show();
    }

    /**
     * Rebuilds the list from the current FunType and KeyWord, then sets the title above the list.
     */
    private void SetSearchLv() {

        // Skips filtering until routes have loaded; before that, key presses only change the
        // title.
        if (!AllRoutes.isEmpty()) {
            taxiRouteAdapter.AllRouteInfos = FoundRoutes(FunType, KeyWord.toString());
            ListLv.setAdapter(taxiRouteAdapter);
            ListLv.setEmptyView(EmptyTv);
            taxiRouteAdapter.notifyDataSetChanged();
        }

        // Maps the category to its display label. Only Green, Orange, Brown, Blue and Red have a
        // show_ label; Yellow, Other and CityBus show the FunType text itself.
        String SearchFunType = FunType;
        if (FunType.equals(getResources().getString(R.string.Green))) {
            SearchFunType = getResources().getString(R.string.show_Green);
        } else if (FunType.equals(getResources().getString(R.string.Orange))) {
            SearchFunType = getResources().getString(R.string.show_Orange);
        } else if (FunType.equals(getResources().getString(R.string.Brown))) {
            SearchFunType = getResources().getString(R.string.show_Brown);
        } else if (FunType.equals(getResources().getString(R.string.Blue))) {
            SearchFunType = getResources().getString(R.string.show_Blue);
        } else if (FunType.equals(getResources().getString(R.string.Red))) {
            SearchFunType = getResources().getString(R.string.show_Red);
        }

        // The title shows the label followed by any digits, for example the Blue label plus "12".
        // With only a category it shows the label, and with neither it shows the AllRoute text.
        if (!(KeyWord.length() == 0)) {
            title_bus.setText(SearchFunType + KeyWord.toString());
        } else if (!FunType.equals("")) {
            title_bus.setText(SearchFunType);
        } else {
            title_bus.setText(getResources().getString(R.string.AllRoute));
        }
    }//Search function

    @Override
    public void ApiConnectFinish(int TaskId, ApiResponseData Response) {
        if (TaskId == 1) {
            // Rows are first collected into a local list, so a failed or empty reply leaves the
            // routes already in AllRoutes untouched.
            ArrayList<HashMap<Integer, Object>> LoadAllRoutes = new ArrayList<HashMap<Integer, Object>>();
            if (Response.Response_Status.equals("Success")) {
                if (Response.Response_J.length() != 0) {
                    JSONArray ja = Response.Response_J;
                    // The try block surrounds the whole loop, so a JSONException on one row stops
                    // parsing there. Rows parsed before it are still kept.
                    try {
                        for (int j = 0; j < ja.length(); j++) {
                            JSONObject data = ja.getJSONObject(j);
                            int type = Integer.valueOf(data.getString("typeid"));
                            boolean sb = true;
                            // Only type codes 71 to 76 are kept; rows with any other typeid are
                            // skipped.
                            switch(type) {
                                case 71:
                                case 72:
                                case 73:
                                case 74:
                                case 75:
                                case 76:sb = true;break;

                                default:sb = false;
                            }
                            if(sb) {
                                String Routename = data.getString("type");
                                String result = data.getString("name");
                                String id = data.getString("id");
                                String destination = data.getString("Dest");
                                String departure = data.getString("Dept");
                                String beacon_id = data.getString("Beacon");
                                // isReserve arrives as a JSON int and is stored as text, so that
                                // every reader can cast key 7 to String.
                                String isReserve = String.valueOf(data.getInt("isReserve"));

                                HashMap<Integer, Object> hashMaps = new HashMap<Integer, Object>();
                                hashMaps.put(0, type);
                                hashMaps.put(1, Routename);
                                hashMaps.put(2, result);
                                hashMaps.put(3, id);
                                hashMaps.put(4, destination);
                                hashMaps.put(5, departure);
                                hashMaps.put(6, beacon_id);
                                hashMaps.put(7, isReserve);

                                LoadAllRoutes.add(hashMaps);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // AllRoutes is replaced only when at least one row was parsed.
            if (!LoadAllRoutes.isEmpty()) {
                AllRoutes.clear();
                for(HashMap<Integer,Object> hs:LoadAllRoutes){
                    // Each row map is copied into AllRoutes with new HashMap, so AllRoutes holds
                    // its own maps, not the ones built above.
                    AllRoutes.add(new HashMap<>(hs));
                }
                if (!AllRoutes.isEmpty()) {
                    // addAll appends to whatever the adapter already holds. The next SetSearchLv
                    // call replaces the adapter's list with the filtered result.
                    taxiRouteAdapter.AllRouteInfos.addAll(AllRoutes);
                    ListLv.setAdapter(taxiRouteAdapter);
                    ListLv.setOnItemClickListener(taxiRouteAdapter);
                }
            }
        }

    }

    /**
     * Returns the routes from AllRoutes that match a category and a typed prefix. Matching is a
     * case-insensitive regex anchored at the start of the route name (key 2), so the keyword "12"
     * matches "123" but not "312". An empty keyword matches every route in the category.
     */
    public ArrayList<HashMap<Integer, Object>> FoundRoutes(String FunType, String funKeyWord) {
        ArrayList<HashMap<Integer, Object>> FoundRoutes = new ArrayList<HashMap<Integer, Object>>();

        // CityBus keeps only type code 1 and matches the digits alone, without a category prefix.
        if (FunType.equals(getResources().getString(R.string.CityBus))) {
            for (HashMap<Integer, Object> route : AllRoutes) {
                int type_pos = Integer.parseInt(route.get(0).toString());
                switch (type_pos) {
                    case 1:
                        if (funKeyWord.length() > 0) {
                            Pattern p = Pattern.compile("^" + funKeyWord, Pattern.CASE_INSENSITIVE);
                            Matcher m = p.matcher((String) route.get(2));
                            if (m.find()) {
                                FoundRoutes.add(route);
                            }
                        } else {
                            FoundRoutes.add(route);
                        }
                        break;
                }
            }
        } else if (FunType.equals(getResources().getString(R.string.Green))) {
            // For a colour category the category text is put in front of the digits, so the route
            // name must start with that text followed by the typed digits. Each colour accepts two
            // type codes, and routes loaded by ApiConnectFinish carry the 7x code of the pair.
            funKeyWord = FunType + funKeyWord;
            for (HashMap<Integer, Object> route : AllRoutes) {
                int type_pos = Integer.parseInt(route.get(0).toString());
                switch (type_pos) {
                    case 11:
                    case 71:
                        if (funKeyWord.length() > 0) {
                            Pattern p = Pattern.compile("^" + funKeyWord, Pattern.CASE_INSENSITIVE);
                            Matcher m = p.matcher((String) route.get(2));
                            if (m.find()) {
                                FoundRoutes.add(route);
                            }
                        } else {
                            FoundRoutes.add(route);
                        }
                        break;
                }
            }
        } else if (FunType.equals(getResources().getString(R.string.Orange))) {
            funKeyWord = FunType + funKeyWord;
            for (HashMap<Integer, Object> route : AllRoutes) {
                int type_pos = Integer.parseInt(route.get(0).toString());
                switch (type_pos) {
                    case 14:
                    case 74:
                        if (funKeyWord.length() > 0) {
                            Pattern p = Pattern.compile("^" + funKeyWord, Pattern.CASE_INSENSITIVE);
                            Matcher m = p.matcher((String) route.get(2));
                            if (m.find()) {
                                FoundRoutes.add(route);
                            }
                        } else {
                            FoundRoutes.add(route);
                        }
                        break;
                }
            }
        } else if (FunType.equals(getResources().getString(R.string.Brown))) {
            funKeyWord = FunType + funKeyWord;
            for (HashMap<Integer, Object> route : AllRoutes) {
                int type_pos = Integer.parseInt(route.get(0).toString());
                switch (type_pos) {
                    case 13:
                    case 73:
                        if (funKeyWord.length() > 0) {
                            Pattern p = Pattern.compile("^" + funKeyWord, Pattern.CASE_INSENSITIVE);
                            Matcher m = p.matcher((String) route.get(2));
                            if (m.find()) {
                                FoundRoutes.add(route);
                            }
                        } else {
                            FoundRoutes.add(route);
                        }
                        break;
                }
            }
        } else if (FunType.equals(getResources().getString(R.string.Blue))) {
            funKeyWord = FunType + funKeyWord;
            for (HashMap<Integer, Object> route : AllRoutes) {
                int type_pos = Integer.parseInt(route.get(0).toString());
                switch (type_pos) {
                    case 12:
                    case 72:
                        if (funKeyWord.length() > 0) {
                            Pattern p = Pattern.compile("^" + funKeyWord, Pattern.CASE_INSENSITIVE);
                            Matcher m = p.matcher((String) route.get(2));
                            if (m.find()) {
                                FoundRoutes.add(route);
                            }
                        } else {
                            FoundRoutes.add(route);
                        }
                        break;
                }
            }
        } else if (FunType.equals(getResources().getString(R.string.Yellow))) {
            funKeyWord = FunType + funKeyWord;
            for (HashMap<Integer, Object> route : AllRoutes) {
                int type_pos = Integer.parseInt(route.get(0).toString());
                switch (type_pos) {
                    case 15:
                    case 75:
                        if (funKeyWord.length() > 0) {
                            Pattern p = Pattern.compile("^" + funKeyWord, Pattern.CASE_INSENSITIVE);
                            Matcher m = p.matcher((String) route.get(2));
                            if (m.find()) {
                                FoundRoutes.add(route);
                            }
                        } else {
                            FoundRoutes.add(route);
                        }
                        break;
                }
            }
        } else if (FunType.equals(getResources().getString(R.string.Red))) {
            funKeyWord = FunType + funKeyWord;
            for (HashMap<Integer, Object> route : AllRoutes) {
                int type_pos = Integer.parseInt(route.get(0).toString());
                switch (type_pos) {
                    case 16:
                    case 76:
                        if (funKeyWord.length() > 0) {
                            Pattern p = Pattern.compile("^" + funKeyWord, Pattern.CASE_INSENSITIVE);
                            Matcher m = p.matcher((String) route.get(2));
                            if (m.find()) {
                                FoundRoutes.add(route);
                            }
                        } else {
                            FoundRoutes.add(route);
                        }
                        break;
                }
            }
        } else if (FunType.equals(getResources().getString(R.string.Other))) {
            // Other keeps every type except 1 and 11 to 16, and, like CityBus, matches the digits
            // without a category prefix.
            for (HashMap<Integer, Object> route : AllRoutes) {
                int type_pos = Integer.parseInt(route.get(0).toString());
                switch (type_pos) {
                    case 1:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        break;
                    default:
                        if (funKeyWord.length() > 0) {
                            Pattern p = Pattern.compile("^" + funKeyWord, Pattern.CASE_INSENSITIVE);
                            Matcher m = p.matcher((String) route.get(2));
                            if (m.find()) {
                                FoundRoutes.add(route);
                            }
                        } else {
                            FoundRoutes.add(route);
                        }
                        break;
                }
            }
        } else {
            // Reached when FunType is empty or matches none of the named categories. With no
            // category and no digits, the keyword is empty and every route is returned.
            funKeyWord = FunType + funKeyWord;
            for (HashMap<Integer, Object> route : AllRoutes) {
                if (funKeyWord.length() > 0) {
                    Pattern p = Pattern.compile("^" + funKeyWord, Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher((String) route.get(2));
                    if (m.find()) {
                        FoundRoutes.add(route);
                    }
                } else {
                    FoundRoutes.add(route);
                }
            }
        }
        return FoundRoutes;
    }

    /**
     * Binds the filtered routes to list rows. It also acts as the list's item-click listener,
     * while the real click work is done by the per-row listeners set in getView.
     */
    private class TaxiRouteAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        Context ctx;
        /**
         * Replaced with each filter result by SetSearchLv and appended to by ApiConnectFinish.
         */
        ArrayList<HashMap<Integer, Object>> AllRouteInfos = new ArrayList<HashMap<Integer, Object>>();

        public TaxiRouteAdapter(Context c) {
            ctx = c;
        }

        @Override
        public int getCount() {
            return AllRouteInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return AllRouteInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just the positions, so they change whenever the filtered list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout objView;
            // Reuses a recycled row when one is passed in, so every child view below must be reset
            // for the current position.
            if (convertView == null) {
                objView = (LinearLayout) LinearLayout.inflate(ctx, R.layout.item_fare, null);
            } else {
                objView = (LinearLayout) convertView;
            }

            LinearLayout item_fare = (LinearLayout) objView.findViewById(R.id.lsItem);
            TextView RouteId_select_tv = (TextView) objView.findViewById(R.id.RouteId_select_tv);
            TextView RouteName_select_tv = (TextView) objView.findViewById(R.id.RouteName_select_tv);
            ImageButton imgOrderable = (ImageButton) objView.findViewById(R.id.imgOrderable);
            // Hidden first because a recycled row may still show the button from the route it
            // displayed before.
            imgOrderable.setVisibility(View.GONE);//預設隱藏預訂按鈕

            // New listeners are created on every bind so that each one holds the position this row
            // now shows.
            item_fare.setOnClickListener(new btnClick_BUS((TaxiBus) ctx, position));
            imgOrderable.setOnClickListener(new btnClick_OrderTaxi((TaxiBus) ctx, position));

            HashMap<Integer, Object> Firststop = (HashMap<Integer, Object>) AllRouteInfos.get(position);
            int Typeoriginid = Integer.valueOf((Firststop.get(0)).toString());

            boolean sb = false;
            switch(Typeoriginid) {
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:sb = true;break;

                default:sb = false;
            }

            // The reserve button is shown only for type codes 71 to 76 and only when language is
            // "cht".
            if(sb){
                if(MainModule.language.equals("cht")) imgOrderable.setVisibility(View.VISIBLE);
            }

            RouteId_select_tv.setText((String) Firststop.get(2));
            // English uses a spaced dash between the stops and other languages use a bare dash, so
            // the text reads departure, dash, destination.
            String cmbs=MainModule.language.equals("en")?" - ":"-";
            RouteName_select_tv.setText((String) Firststop.get(5) + cmbs + (String) Firststop.get(4));

            return objView;
        }


        /**
         * Opens the real-time screen for the route at the bound position.
         */
        class btnClick_BUS implements View.OnClickListener {
            private int position;
            private TaxiBus routeSelect;

            btnClick_BUS(TaxiBus act, int pos) {
                routeSelect = act;
                position = pos;
            }

            @Override
            public void onClick(View v) {
                // The route is read from AllRouteInfos when the click happens, not when the row
                // was bound, so if a new filter has replaced the list the position refers to the
                // current list.
                HashMap<Integer, Object> Firststop = (HashMap<Integer, Object>) AllRouteInfos.get(position);
                int Typeoriginid = Integer.valueOf((Firststop.get(0)).toString());
                String id = (String) Firststop.get(3);
                String RouteName = (String) Firststop.get(2);
                String RouteStart = (String) Firststop.get(5);
                String RouteEnd = (String) Firststop.get(4);
                String isReserve = (String) Firststop.get(7);

                SendInformatToNext(Typeoriginid, id, RouteName, RouteStart, RouteEnd, isReserve);//取得站牌資訊
            }
        }

        /**
         * Handles the reserve button. It opens the same real-time screen as a row tap and also
         * logs an analytics event.
         */
        class btnClick_OrderTaxi implements View.OnClickListener {
            private int position;
            private TaxiBus routeSelect;

            btnClick_OrderTaxi(TaxiBus act, int pos) {
                routeSelect = act;
                position = pos;
            }

            @Override
            public void onClick(View v) {
                HashMap<Integer, Object> Firststop = (HashMap<Integer, Object>) AllRouteInfos.get(position);
                int Typeoriginid = Integer.valueOf((Firststop.get(0)).toString());
                String id = (String) Firststop.get(3);
                String RouteName = (String) Firststop.get(2);
                String RouteStart = (String) Firststop.get(5);
                String RouteEnd = (String) Firststop.get(4);
                String isReserve = (String) Firststop.get(7);

                SendInformatToNext(Typeoriginid, id, RouteName, RouteStart, RouteEnd, isReserve);

                // The event name is E_Bus_RouteList with the route name appended, so each route is
                // counted under its own event.
                FireBase.logEvent(true, FireBase.E_Bus_RouteList+RouteName);
            }
        }

        /**
         * Left empty because taps are handled by the listener attached to each row's lsItem view
         * in getView.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    }


}
