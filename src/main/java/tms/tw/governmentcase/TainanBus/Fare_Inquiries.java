/*
 * Runs a bus fare lookup screen. The list of all routes is requested once when the screen is
 * created, and the user filters it with a numeric keypad. Tapping a route requests that route's
 * stops, and the user then picks a departure and a destination in a dialog and asks for the fare
 * between them. Every server answer comes back through ApiConnectFinish, which branches on the
 * connection id: 1 for routes, 7 for stops and 8 for fares. Stop is the master copy of the stops,
 * and GoStop and EndStop are two copies that the stop adapters rebuild so that a stop picked on
 * one side disappears from the other. AnimationCheck blocks most taps while an animation runs, and
 * a two-second timer spaces out fare requests.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tms.share.manager.log_Manager;
import tms.tw.utils.firebase.FireBase;
import tms.tw.utils.pLog;

/**
 * Fields used here but not declared in this class, such as apiConnectModule, language, vWidth,
 * vHeight, SideMenuBtn and Token, are inherited; answers to requests sent through apiConnectModule
 * arrive in ApiConnectFinish.
 */
public class Fare_Inquiries extends MainModule{
    //region Main UI
    TextView TitleTv;
    LinearLayout AllRouteList_Layout;
    LinearLayout search_layout;
    ListView ListLv;
    LinearLayout list_layout;
    TextView select_string;
    TextView EmptyTv;
    //webview_layout
    ImageView descriptioniv;
	WebView webView;

    //number_keyboard
    LinearLayout keyboard_open_layout;
    LinearLayout number_keyboard_layout;
    ImageView keyboard_close;
    /**
     * Slot i holds number_btn_i from the keypad layout. Slots 0 to 9 type digits, slot 10 clears
     * the filter, and slots 11 to 18 pick a route group, all through BtnNumbersOnClickListener.
     */
    ImageView[] Btn_number=new ImageView[19];

    //fare
    LinearLayout fare_layout;
    LinearLayout route_layout;
    TextView start_stop_btn;
    TextView end_stop_btn;
    ImageView seach_fare;

    LinearLayout fare_check_layout;
    TextView fare_search_check;
    LinearLayout fare_result_layout;

    TextView btn_diag_cancel;
    TextView btn_diag_finish;


    //endregion

    //region Main Setting
    ArrayList<HashMap<String,String>> Stop =new ArrayList<HashMap<String,String>>();
    /**
     * Departure candidates. They are fresh copies of the Stop maps, with the destination currently
     * picked taken out, and seachcheck "1" marks the picked departure.
     */
    ArrayList<HashMap<String,String>> GoStop =new ArrayList<HashMap<String,String>>();
    /**
     * Destination candidates, built the same way as GoStop but with the picked departure removed
     * and the picked destination marked.
     */
    ArrayList<HashMap<String,String>> EndStop =new ArrayList<HashMap<String,String>>();
    /**
     * Every route parsed from the connection-1 answer. Each map uses integer keys 0 to 7 for
     * typeid, type, name, id, Dest, Dept, Beacon and isReserve, and FoundRoutes and the route
     * adapter read them by those positions.
     */
    ArrayList<HashMap<Integer,Object>> FareAllRoutes = new ArrayList<HashMap<Integer,Object>>();
    //endregion

    //region Data
    AllRouteAdapter allRouteAdapter;
    /**
     * Up to four typed digits. FoundRoutes matches them against the start of route names.
     */
    StringBuilder KeyWord =new StringBuilder();
    /**
     * Empty means no group is chosen. Otherwise it holds one of the group strings that keypad keys
     * 11 to 18 set.
     */
    String FunType="";//現在所選的類別
    /**
     * Shared by the description dialog and the stop dialog. Whichever one was created last is the
     * one the stop dialog's buttons dismiss.
     */
    Dialog dialog;
	//fare
    GoStopAdapter goStopAdapter;
    EndStopAdapter endStopAdapter;
    /**
     * The confirmed departure and destination, which are the values sent in the fare request. They
     * change only when the stop dialog's finish button copies the picks in, or when a new route is
     * chosen.
     */
    String StopGoName ="";
    String StopEndName ="";
    String RouteId ="";
    /**
     * Picks made inside the stop dialog that are not yet confirmed. The finish button copies them
     * into StopGoName and StopEndName.
     */
    String TempStopGoName ="";
    String TempStopEndName ="";
    /**
     * True when a fare request may be sent. The search button clears it, and mCountDownTimer sets
     * it back two seconds after its last restart.
     */
    boolean TimeStop =true;
    /**
     * True while an animation started by playAnimation is running. While it is set, the route,
     * stop and search buttons and the back key do nothing.
     */
    boolean AnimationCheck =false;
    /**
     * Whether a departure and a destination are marked in the stop dialog. Both must be true
     * before the finish button confirms the pair.
     */
    boolean startitemcheck=false;
    boolean enditemcheck=false;

	/**
	 * Counts stop and fare answers. On every tenth one the code asks the runtime for a garbage
	 * collection and resets the count to zero.
	 */
	int buttompush=0;
	//endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set View
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//隱藏標題
        setContentView(R.layout.mainlayout);

        //Set Conn
        apiConnectModule.ConnectGetC(1,String.format(AllRouteselectFromJNI(),language),"", ApiConnectModule.Default_Timeout, 10002,apiConnectInterFace,false);

        // The adapters must exist before SetSearchLv and SetEvent run, because SetSearchLv writes
        // allRouteAdapter's list and the stop dialog binds the two stop adapters.
        allRouteAdapter =new AllRouteAdapter(this);
        goStopAdapter = new GoStopAdapter(this);
        endStopAdapter = new EndStopAdapter(this);

        //Create Widget、Set event
        CreateWidget();
        SetNavMenu();
        SetEvent();

        // At this point FareAllRoutes is still empty and both FunType and KeyWord are blank, so
        // the list shows EmptyTv and the label reads AllRoute until the route answer arrives.
        SetSearchLv();

        ListLv.setOnItemClickListener(allRouteAdapter);

    }

    /**
     * Inflates the top menu, the main fare content and the keypad, attaches them to TopLayout,
     * ContentLayout and number_layout, and caches the child views the handlers use later.
     */
    private void CreateWidget()
    {
        //重要,設定寬度影響後續S
        RelativeLayout mRelativeLayout_top = (RelativeLayout) RelativeLayout.inflate(this, R.layout.top_menu, null);
        RelativeLayout mRelativeLayout_ctl= (RelativeLayout) RelativeLayout.inflate(this, R.layout.ctl_fare, null);
        LinearLayout mLinearLayout_number= (LinearLayout) LinearLayout.inflate(this, R.layout.number_keyboard, null);

        RelativeLayout TopLayout=(RelativeLayout)this.findViewById(R.id.TopLayout);
        // The width is -1 (MATCH_PARENT) and the height is 9% of vHeight; for example, a vHeight
        // of 1920 gives a top bar 172 px tall.
        TopLayout.addView(mRelativeLayout_top, new android.view.ViewGroup.LayoutParams(-1, (int)(vHeight*0.09)));

        RelativeLayout ContentLayout=(RelativeLayout)this.findViewById(R.id.ContentLayout);
        ContentLayout.addView(mRelativeLayout_ctl, new android.view.ViewGroup.LayoutParams(-1, -1));

        //keyboardlayout
        number_keyboard_layout=(LinearLayout)mRelativeLayout_ctl.findViewById(R.id.number_layout);
        // The keypad fills number_layout. The open and close handlers show or hide the keypad by
        // toggling number_keyboard_layout.
        number_keyboard_layout.addView(mLinearLayout_number,new android.view.ViewGroup.LayoutParams(-1, -1));

        //設定TopMenu文字
        TitleTv=(TextView) mRelativeLayout_top.findViewById(R.id.TitleTv);
        TitleTv.setText(getResources().getString(R.string.FareTitle));

        AllRouteList_Layout=(LinearLayout)mRelativeLayout_ctl.findViewById(R.id.AllRouteList_Layout);
        select_string=(TextView)mRelativeLayout_ctl.findViewById(R.id.search_edit);

        list_layout=(LinearLayout)mRelativeLayout_ctl.findViewById(R.id.ListLayout);
        ListLv= (ListView)mRelativeLayout_ctl.findViewById(R.id.ListLv);
        EmptyTv=(TextView)mRelativeLayout_ctl.findViewById(R.id.EmptyTv);
        EmptyTv.setVisibility(View.VISIBLE);
        // With the empty view set, the list hides itself and EmptyTv shows whenever the adapter
        // count is zero.
        ListLv.setEmptyView(EmptyTv);

        keyboard_open_layout=(LinearLayout)mRelativeLayout_ctl.findViewById(R.id.buttom_layout);
        // Found through the activity rather than the inflated menu. This works because the top
        // menu has already been added to TopLayout above.
        descriptioniv=(ImageView)this.findViewById(R.id.RightBtnMenu);
        descriptioniv.setImageDrawable(getResources().getDrawable(R.drawable.btn_description));

        //set kerboard btn
        keyboard_close=(ImageView)mLinearLayout_number.findViewById(R.id.keyboard_close);
        // SetEvent loops over the whole array, so every one of the 19 ids must exist in the keypad
        // layout or that loop fails on a null entry.
        Btn_number[0]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_0);
        Btn_number[1]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_1);
        Btn_number[2]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_2);
        Btn_number[3]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_3);
        Btn_number[4]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_4);
        Btn_number[5]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_5);
        Btn_number[6]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_6);
        Btn_number[7]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_7);
        Btn_number[8]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_8);
        Btn_number[9]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_9);
        Btn_number[10]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_10);
        Btn_number[11]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_11);
        Btn_number[12]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_12);
        Btn_number[13]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_13);
        Btn_number[14]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_14);
        Btn_number[15]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_15);
        Btn_number[16]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_16);
        Btn_number[17]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_17);
        Btn_number[18]=(ImageView)mLinearLayout_number.findViewById(R.id.number_btn_18);


        //fare
        fare_layout=(LinearLayout)mRelativeLayout_ctl.findViewById(R.id.fare_layout);
        route_layout=(LinearLayout)mRelativeLayout_ctl.findViewById(R.id.route_layout);
        start_stop_btn=(TextView)mRelativeLayout_ctl.findViewById(R.id.start_stop_btn);
        end_stop_btn=(TextView)mRelativeLayout_ctl.findViewById(R.id.end_stop_btn);
        seach_fare=(ImageView)mRelativeLayout_ctl.findViewById(R.id.seach_fare);

        fare_check_layout=(LinearLayout)mRelativeLayout_ctl.findViewById(R.id.fare_check_layout);
        fare_search_check=(TextView)mRelativeLayout_ctl.findViewById(R.id.fare_search_check);
        fare_result_layout=(LinearLayout)mRelativeLayout_ctl.findViewById(R.id.fare_result_layout);
    }

    @Override
    protected void onResume(){
        // The receiver is registered on every resume, and registerBroadcastReceiver skips the work
        // when one already exists.
        super.onResume();	

        //一開始前往頁面必須送出推撥狀態
        registerBroadcastReceiver();
        // The push status is sent only when the device is online, the GcmUpdata flag is "0" and a
        // token is present.
        if(isOnline() && log_Manager.getIntance(this) !=null){
            if("0".equals(log_Manager.getIntance(this).getString("GcmUpdata"))){
                if(!TextUtils.isEmpty(Token)){
                    setGcmStatus(log_Manager.getIntance(this).getGcmSettingString("Gcm_Status"));
                }
            }
        }

    }

    @Override
    public void onStop(){
        // Unregistering here also nulls mBroadcastReceiver, so the next onResume builds and
        // registers a new receiver.
        unregisterBroadcastReceiver();
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Attaches every click handler. It relies on the views cached by CreateWidget.
     */
    private void SetEvent(){
        SideMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDrawer();
            }
        });

        // All keypad keys share one listener, which tells them apart by view id.
        for(int i=0;i<Btn_number.length;i++ ){
            Btn_number[i].setOnClickListener(BtnNumbersOnClickListener);
        }

        keyboard_open_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the keypad shrinks the list's weight to 6.5 to make room for it. Closing
                // it restores 11, so the two values must stay paired with the weights in the
                // layout.
                LinearLayout.LayoutParams params =(LinearLayout.LayoutParams)list_layout.getLayoutParams();
                params.weight=6.5f;
                list_layout.setLayoutParams(params);
                number_keyboard_layout.setVisibility(View.VISIBLE);
                keyboard_open_layout.setVisibility(View.GONE);
            }
        });

        keyboard_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the list weight used before the keypad opened and brings back the bar
                // that reopens the keypad.
                LinearLayout.LayoutParams params =(LinearLayout.LayoutParams)list_layout.getLayoutParams();
                params.weight=11;
                list_layout.setLayoutParams(params);
                number_keyboard_layout.setVisibility(View.GONE);
                keyboard_open_layout.setVisibility(View.VISIBLE);
            }
        });

        // Logs the analytics event first and then opens the fare description dialog.
        descriptioniv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FireBase.logEvent(true, FireBase.FareSearch_Info);
                showdescriptiondialog();
            }
        });

        // Returns from the fare panel to the route list using the same four visibility changes as
        // the back key. Taps during an animation are ignored.
        route_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AnimationCheck){
                    AllRouteList_Layout.setVisibility(View.VISIBLE);
                    fare_check_layout.setVisibility(View.VISIBLE);
                    fare_result_layout.setVisibility(View.GONE);
                    fare_layout.setVisibility(View.GONE);
                }
            }
        });

        // Both stop buttons open the same dialog, which shows the departure and destination lists
        // side by side.
        start_stop_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AnimationCheck){
                    showseachstopdialog();
                }
            }
        });

        end_stop_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AnimationCheck){
                    showseachstopdialog();
                }
            }
        });

        // The analytics event is logged before the AnimationCheck test, so a tap that is ignored
        // during an animation is still counted.
        seach_fare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FireBase.logEvent(true, FireBase.FareSearch_Search);
                if(!AnimationCheck){
                    // A fare is requested only when both a departure and a destination have been
                    // confirmed. Otherwise the FareHint text is shown with animation type 1 on the
                    // hint area.
                    if(!StopGoName.equals("")&&!StopEndName.equals("")){
                        // Throttle: when TimeStop is true, the request is sent and the two-second
                        // timer starts. A tap while it is false only restarts the timer and sends
                        // nothing. For example, a tap at 0 s sends, a tap at 1.5 s pushes
                        // re-enabling out to 3.5 s, and the next request goes out only on a tap
                        // after that.
                        if(TimeStop){
                            // Connection id 8 asks for the fare. The format string from
                            // FareURLFromJNI gets RouteId, both stop names passed through
                            // Uri.encode so spaces and non-ASCII characters survive in the URL,
                            // and language.
                            apiConnectModule.ConnectGetC(8,String.format(FareURLFromJNI(),RouteId,Uri.encode(StopGoName), Uri.encode(StopEndName),language),"", ApiConnectModule.Default_Timeout, 10004,apiConnectInterFace,false);
                            TimeStop=false;
                            mCountDownTimer.start();
                        }
                        else{
                            // Restarting the timer after cancel makes the two-second wait count
                            // from this tap rather than from the last request.
                            mCountDownTimer.cancel();
                            TimeStop=false;
                            mCountDownTimer.start();
                        }
                    }
                    else{
                        fare_search_check.setText(getResources().getString(R.string.FareHint));
                        playAnimation(1);
                    }
                }
            }
        });

    }
    /**
     * The back key is handled in order. First it closes the suspension button's web view if one is
     * showing, then it is swallowed during an animation, then it leaves the fare panel for the
     * route list, and otherwise it finishes the activity. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // iBeaconMonitorService.web_check is read directly from that class, and the branch
            // also needs suspensionButton to exist.
            if (iBeaconMonitorService.web_check && suspensionButton != null) {
                suspensionButton.cancelClick();
                return true;
            } else {
                // Ignoring back while an animation runs keeps the panels from switching halfway
                // through a slide.
                if (AnimationCheck) return true;

                // A visible fare panel means a route is open, so back shows the route list again
                // instead of leaving the screen.
                if (fare_layout.getVisibility() == View.VISIBLE) {
                    AllRouteList_Layout.setVisibility(View.VISIBLE);
                    fare_check_layout.setVisibility(View.VISIBLE);
                    fare_result_layout.setVisibility(View.GONE);
                    fare_layout.setVisibility(View.GONE);
                    return true;
                } else {
                    // After finish the method still falls through and returns the superclass's
                    // result for the key.
                    this.finish();
                }
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refilters the route list with the current group and keyword, then rewrites select_string to
     * describe the filter.
     */
    private void SetSearchLv(){
       //Main
        if(FareAllRoutes!=null){
            allRouteAdapter.FareAllRouteInfos=FoundRoutes(FunType, KeyWord.toString());
            ListLv.setAdapter(allRouteAdapter);
            ListLv.setEmptyView(EmptyTv);
            allRouteAdapter.notifyDataSetChanged();
        }

        //選擇字串前綴Change
        String change =FunType;
        if(FunType.equals(getResources().getString(R.string.Green))){
            change = getResources().getString(R.string.show_Green);
        }
        else if(FunType.equals(getResources().getString(R.string.Orange))){
            change = getResources().getString(R.string.show_Orange);
        }
        else if(FunType.equals(getResources().getString(R.string.Brown))){
            change = getResources().getString(R.string.show_Brown);
        }
        else if(FunType.equals(getResources().getString(R.string.Blue))){
            change =getResources().getString(R.string.show_Blue);
        }
        else if(FunType.equals(getResources().getString(R.string.Red))){
            change = getResources().getString(R.string.show_Red);
        }

        // Label examples: with Green chosen and KeyWord "12", it shows the show_Green text
        // followed by 12. With no group and KeyWord "3", it shows 3. With both empty, it shows the
        // AllRoute text.
        if(KeyWord.length()!=0&&!KeyWord.toString().equals("")){
            select_string.setText(change+KeyWord.toString());
        }else if(!FunType.equals("")){
            select_string.setText(change);
        }else{
            select_string.setText(getResources().getString(R.string.AllRoute));
        }

    }

    /**
     * Type 0 slides fare_layout in with translate_up. Type 1 plays translate_scale on the hint
     * area and type 2 plays it on the result area. Any other value starts nothing, though both
     * animations are still loaded.
     */
    private void playAnimation(int Type){
        Animation translateAnim = null;
        translateAnim =AnimationUtils.loadAnimation(this, R.anim.translate_up);
        Animation translateAnim2=AnimationUtils.loadAnimation(this, R.anim.translate_scale);
        switch (Type){
            case 0:
                fare_layout.startAnimation(translateAnim);
                break;

            case 1:
                fare_check_layout.startAnimation(translateAnim2);
                break;

            case 2:
                fare_result_layout.startAnimation(translateAnim2);
                break;
        }

        // The listeners are attached after startAnimation. This still catches onAnimationStart
        // because a View begins its animation when it next draws, not inside startAnimation. Only
        // the animation actually started ever fires its listener.
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                AnimationCheck =true;
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                AnimationCheck =false;
            }
        });

        translateAnim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                AnimationCheck =true;
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                AnimationCheck =false;
            }
        });
    }

    //fare
    private void showdescriptiondialog(){
        // Builds a dialog 78% by 70% of the screen. Its background is img_contentbar with corners
        // rounded to radius 40 by toRoundCorner, and a WebView inside it loads the page from
        // FareInformationURLFromJNI formatted with language.
        LinearLayout descriptionLayout = (LinearLayout) LinearLayout.inflate(this, R.layout.diag_fare_des, null);
        Drawable OriDrawable=getResources().getDrawable(R.drawable.img_contentbar);
        // The cast requires img_contentbar to be a bitmap drawable; another drawable type would
        // throw ClassCastException here.
        Bitmap drawableBitmap=((BitmapDrawable)OriDrawable).getBitmap();
        Bitmap RoundCorner=toRoundCorner(drawableBitmap,40);
        BitmapDrawable drawable = new BitmapDrawable(RoundCorner);
        dialog = new Dialog(this, R.style.dialog);
        //设置Content视图
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // For example, a screen of 1080 by 1920 gives a dialog of 842 by 1344 px, since the int
        // casts drop the fractions.
        dialog.setContentView(descriptionLayout,new ViewGroup.LayoutParams((int) (vWidth*0.78),(int) (vHeight*0.7)));
        dialog.setCanceledOnTouchOutside(true);

        ImageView Basemap=(ImageView)descriptionLayout.findViewById(R.id.Basemap);
        Basemap.setBackgroundDrawable(drawable);

        // webView is kept in a field, and each new description dialog replaces it.
        webView =(WebView)descriptionLayout.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setBackgroundColor(getResources().getColor(R.color.transparent));
        webView.setVisibility(View.VISIBLE);
        // With this client, SSL errors on the page are put to the user instead of being handled
        // silently.
        webView.setWebViewClient(new CustomWebViewClient());
        webView.loadUrl(String.format(FareInformationURLFromJNI(),language));

        dialog.show();

    }

    /**
     * Opens the stop picker. The two lists are bound to the shared adapters, so reopening the
     * dialog shows GoStop and EndStop as they stand, including marks left by earlier picks that
     * were not confirmed.
     */
    private void showseachstopdialog(){
        LinearLayout stopLayout = (LinearLayout) LinearLayout.inflate(this, R.layout.diag_fare_stop, null);

        dialog = new Dialog(this, R.style.dialog);
        //设置Content视图
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(stopLayout,new ViewGroup.LayoutParams((int) (vWidth*0.78),(int) (vHeight*0.7)));
        // Touching outside does not close the dialog, so it closes only through the cancel or
        // finish buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        //初始化元件
        ListView StartStopLv = (ListView)stopLayout.findViewById(R.id.StartStopLv);
        ListView EndStopLv = (ListView)stopLayout.findViewById(R.id.EndStopLv);
        //繼續以前的搜尋
        btn_diag_cancel=(TextView) stopLayout.findViewById(R.id.btn_cancel);
        btn_diag_finish=(TextView)stopLayout.findViewById(R.id.btn_finish);

        // Each list uses its adapter both for rows and as its item-click listener.
        StartStopLv.setAdapter(goStopAdapter);
        StartStopLv. setOnItemClickListener(goStopAdapter);
        EndStopLv.setAdapter(endStopAdapter);
        EndStopLv. setOnItemClickListener(endStopAdapter);
        goStopAdapter.notifyDataSetChanged();
        endStopAdapter.notifyDataSetChanged();

        // dark_gray2 on the finish text signals a usable pair. Cancel sets disable_color, and the
        // adapters switch back to dark_gray2 once both sides are marked.
        if(!StopGoName.equals("")&&!StopEndName.equals("")){
            btn_diag_finish.setTextColor(getResources().getColor(R.color.dark_gray2));
        }

        // Cancel discards the picks that were not confirmed. It rebuilds both lists from Stop,
        // re-marks the confirmed names, and removes each confirmed name from the opposite list.
        // Example: confirmed A to C while B was picked as departure; after cancel, GoStop has A
        // marked and C removed, EndStop has C marked and A removed, and TempStopGoName is A again.
        btn_diag_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New map copies are made, so marks set in GoStop or EndStop never reach Stop.
                GoStop.clear();
                EndStop.clear();
                for(HashMap<String,String> temp : Stop){
                    GoStop.add(new HashMap<String,String>(temp));
                    EndStop.add(new HashMap<String,String>(temp));
                }
                startitemcheck =false;
                //補回剛開選的item
                for(int i=0;i<GoStop.size();i++){
                    // The flag and the temporary name are set only when a confirmed name is found,
                    // so before anything is confirmed the finish button stays inactive.
                    if(GoStop.get(i).get("stopname").equals(StopGoName)){
                        GoStop.get(i).put("seachcheck", "1");
                        startitemcheck =true;
                        TempStopGoName =GoStop.get(i).get("stopname");
                        break;
                    }
                }

                //將剛開選的目的地移除
                for(int a=0;a<GoStop.size();a++){
                    // Only the first match is removed, which is enough because Stop holds each
                    // name once after deduplication.
                    if(GoStop.get(a).get("stopname").equals(StopEndName)){
                        GoStop.remove(a);
                        break;
                    }
                }
                enditemcheck=false;

                //補回剛開選的item
                for(int i=0;i<EndStop.size();i++){
                    if(EndStop.get(i).get("stopname").equals(StopEndName)){
                        EndStop.get(i).put("seachcheck", "1");
                        enditemcheck=true;
                        TempStopEndName =EndStop.get(i).get("stopname");
                        break;
                    }
                }

                //將剛開選的出發點移除
                for(int a=0;a<EndStop.size();a++){
                    if(EndStop.get(a).get("stopname").equals(StopGoName)){
                        EndStop.remove(a);
                        break;
                    }
                }



                // After the reset the finish text looks disabled again, even when the confirmed
                // pair was restored.
                btn_diag_finish.setTextColor(getResources().getColor(R.color.disable_color));

                dialog.dismiss();
            }
        });

        // Finish does nothing until both sides are marked, and the dialog stays open. When both
        // are marked, it confirms the picks and writes a two-line label on each stop button.
        btn_diag_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(startitemcheck&&enditemcheck){
                    StopGoName =TempStopGoName;
                    StopEndName =TempStopEndName;

                    // The span runs from the end of the StartStop prefix to the end of the text,
                    // so only the newline and the stop name are coloured green. For example, a
                    // 2-character prefix colours positions 2 to the end.
                    SpannableStringBuilder styled= new SpannableStringBuilder(getResources().getString(R.string.StartStop)+"\n"+ StopGoName);
                    styled.setSpan(new ForegroundColorSpan( getResources().getColor(R.color.Bus_green)),
                            getResources().getString(R.string.StartStop).length(),styled.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The side padding is 20% of the button's current width; for example, a width
                    // of 400 px gives 80 px on each side. The width is already laid out because
                    // the user reached this point by tapping these buttons.
                    start_stop_btn.setPadding((int)(start_stop_btn.getWidth()*0.20), 0,(int)(start_stop_btn.getWidth()*0.20), 0);
                    start_stop_btn.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                    start_stop_btn.setText(styled);

                    SpannableStringBuilder styled2= new SpannableStringBuilder(getResources().getString(R.string.EndStop)+"\n"+ StopEndName);
                    styled2.setSpan(new ForegroundColorSpan( getResources().getColor(R.color.text_red)),
                            getResources().getString(R.string.EndStop).length(),styled2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The destination button uses 17.5% padding and a red span from the end of the
                    // EndStop prefix.
                    end_stop_btn.setPadding((int)(end_stop_btn.getWidth()*0.175), 0,(int)(end_stop_btn.getWidth()*0.175), 0);
                    end_stop_btn.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                    end_stop_btn.setText(styled2);

                    dialog.dismiss();
                }

            }
        });
    }



    /**
     * Single callback for all requests. The ConnId given to ConnectGetC chooses the branch: 1 is
     * the route list, 7 is the stops of a route, and 8 is a fare.
     */
    @Override
    public void ApiConnectFinish( int ConnId, ApiResponseData OJ) {
        if(ConnId==1){
            //add All route
            JSONArray GetWebData;
            ArrayList<HashMap<Integer,Object>> mRouteAllArrInfos=new ArrayList<HashMap<Integer,Object>>();
            // Parsing runs only for a Success status with a non-empty array. Otherwise
            // mRouteAllArrInfos stays empty and the old FareAllRoutes is kept.
            if (OJ.Response_Status.equals("Success")&& OJ.Response_J.length()!=0) {
                GetWebData= OJ.Response_J;

                try {
                    JSONObject mJsonObjectinfo;
                    String routename="";
                    String Routeid="";
                    String type ="";
                    String typeid="";
                    String Dest="";
                    String Dept="";
                    String Beacon="";
                    String isReserve="";
                    for(int i = 0; i < GetWebData.length();i++) {
                        // Every element needs all eight fields. A missing one throws
                        // JSONException, which ends the loop while keeping the routes parsed
                        // before it.
                        mJsonObjectinfo= GetWebData.getJSONObject(i);
                        routename = mJsonObjectinfo.getString("name");
                        Routeid = mJsonObjectinfo.getString("id");
                        type =mJsonObjectinfo.getString("type");
                        typeid = mJsonObjectinfo.getString("typeid");
                        Dest = mJsonObjectinfo.getString("Dest");
                        Dept = mJsonObjectinfo.getString("Dept");
                        Beacon = mJsonObjectinfo.getString("Beacon");
                        // isReserve is read as an integer and stored as text, so every value in
                        // the map is a String.
                        isReserve = String.valueOf(mJsonObjectinfo.getInt("isReserve"));

                        //set Data
                        HashMap<Integer,Object> RouteAllHashMaps=new HashMap<Integer,Object>();
                        // These key positions are what FoundRoutes (0 and 2) and the route adapter
                        // (2, 3, 4 and 5) read.
                        RouteAllHashMaps.put(0, typeid);
                        RouteAllHashMaps.put(1, type);
                        RouteAllHashMaps.put(2, routename);
                        RouteAllHashMaps.put(3, Routeid);
                        RouteAllHashMaps.put(4, Dest);
                        RouteAllHashMaps.put(5, Dept);
                        RouteAllHashMaps.put(6, Beacon);
                        RouteAllHashMaps.put(7, isReserve);

                        mRouteAllArrInfos.add(RouteAllHashMaps);
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }


            }

            // FareAllRoutes is replaced only when at least one route was parsed, so a failed
            // reload keeps the previous list.
            if(!mRouteAllArrInfos.isEmpty()){
                FareAllRoutes.clear();
                for(HashMap<Integer,Object> temp : mRouteAllArrInfos){
                    FareAllRoutes.add(new HashMap<Integer,Object>(temp));
                }

                if(!FareAllRoutes.isEmpty()){
                    // The adapter's list is rebuilt from the new routes using the current filter.
                    allRouteAdapter.FareAllRouteInfos=FoundRoutes(FunType, KeyWord.toString());
                    // The list is rebound and its listener reattached so the rows show the newly
                    // filtered routes.
                    ListLv.setAdapter(allRouteAdapter);
                    ListLv.setOnItemClickListener(allRouteAdapter);
                }
            }

        }
        else if(ConnId==7){
            JSONArray GetWebData;
            // This local Stop shadows the field, and the field is reached below through this.Stop.
            ArrayList<HashMap<String,String>> Stop =new ArrayList<HashMap<String,String>>();

            if (OJ.Response_Status.equals("Success")&& OJ.Response_J.length()!=0) {
                GetWebData= OJ.Response_J;
                JSONObject mJsonObjectinfo =null;
                JSONArray StopData =null;
                HashMap<String,String> temp =null;

                try {
                    for(int i=0;i<GetWebData.length();i++){
                        mJsonObjectinfo=GetWebData.getJSONObject(i);
                        // The stop field holds a JSON array written as a string, so it is parsed a
                        // second time. Stops from every element are joined into one list, each
                        // starting unmarked.
                        StopData =new JSONArray( mJsonObjectinfo.getString("stop"));

                        for(int a=0;a<StopData.length();a++){
                            temp =new HashMap<String,String>();

                            JSONObject StopJO=StopData.getJSONObject(a);
                            temp.put("stopid", StopJO.getString("stopid"));
                            temp.put("stopname", StopJO.getString("stopname"));
                            temp.put("seachcheck", "0");

                            Stop.add(temp);
                        }

                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            // The three field lists are cleared even when parsing failed, so a bad answer opens
            // the fare panel with empty stop lists.
            this.Stop.clear();
            this.GoStop.clear();
            this.EndStop.clear();

            if(!Stop.isEmpty()){
                //移除站名重複的物件
                for(int i=0;i<Stop.size()-1;i++){
                    // Duplicate names are removed so each name appears once and the first
                    // occurrence is kept. The inner loop walks backwards so a removal never shifts
                    // an index still to be checked. For example, A,B,A,C,B loses index 2 for i=0,
                    // giving A,B,C,B, then index 3 for i=1, giving A,B,C.
                    for(int a=Stop.size()-1;a>i;a--){
                        if(Stop.get(a).get("stopname").equals(Stop.get(i).get("stopname"))){
                            Stop.remove(a);
                        }
                    }
                }

                // Three separate copies per stop let a mark in GoStop or EndStop stay out of the
                // others and out of Stop.
                for(HashMap<String,String> temp : Stop){
                    this.Stop.add(new HashMap<String,String>(temp));
                    this.GoStop.add(new HashMap<String,String>(temp));
                    this.EndStop.add(new HashMap<String,String>(temp));
                }
            }

            // The fare panel replaces the route list and slides in with animation type 0.
            AllRouteList_Layout.setVisibility(View.GONE);
            fare_layout.setVisibility(View.VISIBLE);
            playAnimation(0);
	
			// The same counter is advanced in the fare branch, so the garbage collection call runs
			// after every ten stop or fare answers combined.
			if(++buttompush==10){
				Runtime.getRuntime().gc();
				buttompush=0;
			}
        }

        else if(ConnId==8){
            // The fare answer is a JSON object rather than an array. All of its keys are copied as
            // strings into FareInfoMap.
            HashMap<String,Object> FareInfoMap =new HashMap<String,Object>();

            if (OJ.Response_Status.equals("Success")&& OJ.Response_O.length()!=0) {
                try {
                    JSONObject mJSONObject =OJ.Response_O;
                    HashMap<String,String> mHashMap =new HashMap<String,String>();

                    // names() returns null for an object with no keys, so the loop is skipped and
                    // the map stays empty.
                    JSONArray temp =mJSONObject.names();

                    if (temp != null) {
                        for (int i = 0; i < temp.length(); i++) {
                            String key2 = temp.getString (i);
                            // getString also turns numeric values into text, so fare amounts can
                            // be concatenated below.
                            String value = mJSONObject.getString(key2);
                            mHashMap.put(key2, value);
                        }
                    }
                    FareInfoMap.putAll( mHashMap );

                } catch (JSONException e) {
                    Log.d("_JSONException ERROR", e.getMessage());
                }
            }

            // A non-empty map without a Status key counts as a fare. Its four amounts fareCash,
            // fareCashHalf, fareIc and fareIcHalf are shown, and any missing one prints as null.
            if(!FareInfoMap.isEmpty()&&!FareInfoMap.containsKey("Status")){

                fare_check_layout.setVisibility(View.GONE);
                fare_result_layout.setVisibility(View.VISIBLE);

                // These views are looked up through the activity on each answer rather than cached
                // in CreateWidget.
                TextView fare_cash_tv=(TextView)this.findViewById(R.id.fare_cash_tv);
                TextView fare_cash_ha_tv=(TextView)this.findViewById(R.id.fare_cash_ha_tv);
                TextView fare_ic_tv =(TextView)this.findViewById(R.id.fare_ic_tv);
                TextView fare_ic_ha_tv=(TextView)this.findViewById(R.id.fare_ic_ha_tv);

                // English puts the currency text before the amount, and other languages put it
                // after. For example, with an amount of 18, English gives FullTicket, Dollar, 18
                // and the others give FullTicket, 18, Dollar.
                if(language.equals("en")){
                    fare_cash_tv.setText(getResources().getString(R.string.FullTicket)+getResources().getString(R.string.Dollar)+((String) FareInfoMap.get("fareCash")));
                    fare_cash_ha_tv.setText(getResources().getString(R.string.HalfTicket)+getResources().getString(R.string.Dollar)+((String) FareInfoMap.get("fareCashHalf")));
                    fare_ic_tv .setText(getResources().getString(R.string.FullTicket)+getResources().getString(R.string.Dollar)+((String) FareInfoMap.get("fareIc")));
                    fare_ic_ha_tv.setText(getResources().getString(R.string.HalfTicket)+getResources().getString(R.string.Dollar)+((String) FareInfoMap.get("fareIcHalf")));
                }
                else{
                    fare_cash_tv.setText(getResources().getString(R.string.FullTicket)+((String) FareInfoMap.get("fareCash"))+getResources().getString(R.string.Dollar));
                    fare_cash_ha_tv.setText(getResources().getString(R.string.HalfTicket)+((String) FareInfoMap.get("fareCashHalf"))+getResources().getString(R.string.Dollar));
                    fare_ic_tv .setText(getResources().getString(R.string.FullTicket)+((String) FareInfoMap.get("fareIc"))+getResources().getString(R.string.Dollar));
                    fare_ic_ha_tv.setText(getResources().getString(R.string.HalfTicket)+((String) FareInfoMap.get("fareIcHalf"))+getResources().getString(R.string.Dollar));
                }
                playAnimation(2);
            }
            else if(!FareInfoMap.isEmpty()&& FareInfoMap.containsKey("Status")){
                // A Status key marks a server-side refusal. Its Message is shown when present, and
                // otherwise NoresultsMsg is shown.
                fare_check_layout.setVisibility(View.VISIBLE);
                fare_result_layout.setVisibility(View.GONE);
                if(FareInfoMap.containsKey("Message")){
                    fare_search_check.setText((String)FareInfoMap.get("Message"));
                    playAnimation(1);
                }
                else{
                    fare_search_check.setText(getResources().getString(R.string.NoresultsMsg));
                    playAnimation(1);
                }
            }
            else{
                // An empty map comes from a failed request, an empty object or a parse error, and
                // all of these show NoresultsMsg.
                fare_check_layout.setVisibility(View.VISIBLE);
                fare_result_layout.setVisibility(View.GONE);
                fare_search_check.setText(getResources().getString(R.string.NoresultsMsg));
                playAnimation(1);
            }

            // The garbage collection counter is shared with the stop branch.
            if(++buttompush==10){
                Runtime.getRuntime().gc();
                buttompush=0;
            }
        }
    }

    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Builds and registers the receiver only when none is held, so repeated onResume calls never
     * register it twice.
     */
    private void registerBroadcastReceiver() {
        // The receiver handles only the ShowDialogSmartWaitingComing action and reads routeName,
        // stationName and arriveTime from its extras.
        if(mBroadcastReceiver==null){
            pLog.e(false,"TainanBus","registerBroadcastReceiver");
            mBroadcastReceiver=new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    pLog.i(false,"TainanBus","onReceive : "+ intent.getAction().toString());

                    // The action check repeats the filter's single action, so other intents are
                    // ignored.
                    if(intent!=null && intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")){
                        String routename = intent.getStringExtra("routeName");
                        String gotostopStr = intent.getStringExtra("stationName");
                        String remainTime = intent.getStringExtra("arriveTime");
                        //show dialog

					Activity currentActivity = AppActivityManager.getCurrentActivity();
					// The dialog goes to whichever activity is current, which need not be this
					// screen. When there is none, or it is finishing, only a warning is logged.
					if (currentActivity != null && !currentActivity.isFinishing()) {
						// The dialog is built on that activity's UI thread, and only MainModule
						// subclasses can show it.
						currentActivity.runOnUiThread(()->{
							if(currentActivity instanceof MainModule){
                                ((MainModule)currentActivity).showDialogSmartWaitingComing(currentActivity,routename,gotostopStr,remainTime);
                            }
						});

					} else {
						// 當前活動不存在，紀錄警告
                        pLog.w(false,"TainanBus","No active Activity, cannot show dialog");

					}

                    }
                }
            };

            IntentFilter mIntentFilter=new IntentFilter();
            mIntentFilter.addAction("tainanBus.ShowDialogSmartWaitingComing");

            // The registerReceiver overload with flags is used from API level 33;
            // RECEIVER_EXPORTED lets broadcasts from outside the app reach this receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                this.registerReceiver(mBroadcastReceiver,mIntentFilter, Context.RECEIVER_EXPORTED);
            } else{
                this.registerReceiver(mBroadcastReceiver,mIntentFilter);
            }
        }
    }

    /**
     * An IllegalArgumentException from unregisterReceiver is logged and swallowed. The field is
     * set to null only after a successful unregister.
     */
    private void unregisterBroadcastReceiver() {
        try {
            if(mBroadcastReceiver != null) {
                //移除广播接收者
                this.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }

        } catch (IllegalArgumentException ex) {
            pLog.e(false,"TainanBus", "Receiver not registered or already unregistered: " + ex.getMessage());
        }
    }

    //region //Adapter
    public ArrayList<HashMap<Integer, Object>> FoundRoutes(String FunType,String KeyWord){
        // Returns references to the maps in FareAllRoutes, not copies. Each branch filters by the
        // typeid at key 0, parsed as an int, and then by a case-insensitive regex anchored at the
        // start of the route name at key 2.
        ArrayList<HashMap<Integer, Object>> mSearchRouteInfos=new ArrayList<HashMap<Integer, Object>>();
        HashMap<Integer, Object> SearchRouteInfos;

        // CityBus keeps typeid 1 and matches only KeyWord. For example, KeyWord 5 keeps names
        // starting with 5 and drops those that merely contain it.
        if(FunType.equals(getResources().getString(R.string.CityBus))){
            Integer returnTypeid;
            for (int i = 0; i < FareAllRoutes.size(); i++) {
                SearchRouteInfos=FareAllRoutes.get(i);
                returnTypeid = Integer.parseInt(SearchRouteInfos.get(0).toString());
                if(returnTypeid==1){
                    if(KeyWord.length()>0){
                        // KeyWord holds only digits from the keypad, so the pattern is a plain
                        // prefix.
                        final Pattern pattern2 = Pattern.compile("^"+KeyWord, Pattern.CASE_INSENSITIVE);//比對關鍵字
                        final Matcher matcher2 = pattern2.matcher((String)SearchRouteInfos.get(2));
                        if(matcher2.find()){//判斷有無相同字串
                            mSearchRouteInfos.add(SearchRouteInfos);
                        }
                    }
                    else{
                        mSearchRouteInfos.add(SearchRouteInfos);
                    }
                }
            }
        }
        else if(FunType.equals(getResources().getString(R.string.Green))){
            // The parameter FunType shadows the field, so this append changes only the local copy.
            // Colour groups match the group text followed by the keyword. For example, if the
            // group text were G and KeyWord were 1, the pattern ^G1 would keep G12 but not G21.
            FunType+=KeyWord;//為了直接比較快跟不用區分哪種 字串型態，都要前綴+訴尋找字

            Integer returnTypeid;
            for (int i = 0; i < FareAllRoutes.size(); i++) {
                SearchRouteInfos=FareAllRoutes.get(i);
                returnTypeid = Integer.parseInt(SearchRouteInfos.get(0).toString());
                // Each colour group accepts a pair of typeids: 11 and 71 here, then 12 and 72, 13
                // and 73, 14 and 74, 15 and 75, and 16 and 76 for Blue, Brown, Orange, Yellow and
                // Red.
                if(returnTypeid ==11||returnTypeid ==71 ){
                    if(FunType.length()>0){
                        final Pattern pattern2 = Pattern.compile("^"+FunType, Pattern.CASE_INSENSITIVE);//比對關鍵字
                        final Matcher matcher2 = pattern2.matcher((String)SearchRouteInfos.get(2));
                        if(matcher2.find()){//判斷有無相同字串
                            mSearchRouteInfos.add(SearchRouteInfos);
                        }
                    }
                    else{
                        mSearchRouteInfos.add(SearchRouteInfos);
                    }

                }
            }
        }
        else if(FunType.equals(getResources().getString(R.string.Blue))){
            FunType+=KeyWord;

            Integer returnTypeid;
            for (int i = 0; i < FareAllRoutes.size(); i++) {
                SearchRouteInfos=FareAllRoutes.get(i);
                returnTypeid = Integer.parseInt(SearchRouteInfos.get(0).toString());
                if(returnTypeid ==12||returnTypeid ==72 ){
                    if(FunType.length()>0){
                        final Pattern pattern2 = Pattern.compile("^"+FunType, Pattern.CASE_INSENSITIVE);//比對關鍵字
                        final Matcher matcher2 = pattern2.matcher((String)SearchRouteInfos.get(2));
                        if(matcher2.find()){//判斷有無相同字串
                            mSearchRouteInfos.add(SearchRouteInfos);
                        }
                    }
                    else{
                        mSearchRouteInfos.add(SearchRouteInfos);
                    }
                }
            }
        }
        else if(FunType.equals(getResources().getString(R.string.Brown))){
            FunType+=KeyWord;

            Integer returnTypeid;
            for (int i = 0; i < FareAllRoutes.size(); i++) {
                SearchRouteInfos=FareAllRoutes.get(i);
                returnTypeid = Integer.parseInt(SearchRouteInfos.get(0).toString());
                if(returnTypeid ==13||returnTypeid ==73 ){
                    if(FunType.length()>0){
                        final Pattern pattern2 = Pattern.compile("^"+FunType, Pattern.CASE_INSENSITIVE);//比對關鍵字
                        final Matcher matcher2 = pattern2.matcher((String)SearchRouteInfos.get(2));
                        if(matcher2.find()){//判斷有無相同字串
                            mSearchRouteInfos.add(SearchRouteInfos);
                        }
                    }
                    else{
                        mSearchRouteInfos.add(SearchRouteInfos);
                    }
                }
            }
        }
        else if(FunType.equals(getResources().getString(R.string.Orange))){
            FunType+=KeyWord;

            Integer returnTypeid;
            for (int i = 0; i < FareAllRoutes.size(); i++) {
                SearchRouteInfos=FareAllRoutes.get(i);
                returnTypeid = Integer.parseInt(SearchRouteInfos.get(0).toString());
                if(returnTypeid ==14||returnTypeid ==74 ){
                    if(FunType.length()>0){
                        final Pattern pattern2 = Pattern.compile("^"+FunType, Pattern.CASE_INSENSITIVE);//比對關鍵字
                        final Matcher matcher2 = pattern2.matcher((String)SearchRouteInfos.get(2));
                        if(matcher2.find()){//判斷有無相同字串
                            mSearchRouteInfos.add(SearchRouteInfos);
                        }
                    }
                    else{
                        mSearchRouteInfos.add(SearchRouteInfos);
                    }
                }
            }
        }
        else if(FunType.equals(getResources().getString(R.string.Yellow))){
            FunType+=KeyWord;

            Integer returnTypeid;
            for (int i = 0; i < FareAllRoutes.size(); i++) {
                SearchRouteInfos=FareAllRoutes.get(i);
                returnTypeid = Integer.parseInt(SearchRouteInfos.get(0).toString());
                if(returnTypeid ==15||returnTypeid ==75 ){
                    if(FunType.length()>0){
                        final Pattern pattern2 = Pattern.compile("^"+FunType, Pattern.CASE_INSENSITIVE);//比對關鍵字
                        final Matcher matcher2 = pattern2.matcher((String)SearchRouteInfos.get(2));
                        if(matcher2.find()){//判斷有無相同字串
                            mSearchRouteInfos.add(SearchRouteInfos);
                        }
                    }
                    else{
                        mSearchRouteInfos.add(SearchRouteInfos);
                    }
                }
            }
        }
        else if(FunType.equals(getResources().getString(R.string.Red))){
            FunType+=KeyWord;

            Integer returnTypeid;
            for (int i = 0; i < FareAllRoutes.size(); i++) {
                SearchRouteInfos=FareAllRoutes.get(i);
                returnTypeid = Integer.parseInt(SearchRouteInfos.get(0).toString());
                if(returnTypeid ==16||returnTypeid ==76 ){
                    if(FunType.length()>0){
                        final Pattern pattern2 = Pattern.compile("^"+FunType, Pattern.CASE_INSENSITIVE);//比對關鍵字
                        final Matcher matcher2 = pattern2.matcher((String)SearchRouteInfos.get(2));
                        if(matcher2.find()){//判斷有無相同字串
                            mSearchRouteInfos.add(SearchRouteInfos);
                        }
                    }
                    else{
                        mSearchRouteInfos.add(SearchRouteInfos);
                    }
                }
            }
        }
        else if(FunType.equals(getResources().getString(R.string.Other))){
            Integer returnTypeid;
            for (int i = 0; i < FareAllRoutes.size(); i++) {
                SearchRouteInfos=FareAllRoutes.get(i);
                returnTypeid = Integer.parseInt(SearchRouteInfos.get(0).toString());
                // Other keeps every route whose typeid is not 1 and not 11 to 16, and matches only
                // KeyWord as a prefix.
                if(returnTypeid!=1&&returnTypeid!=11&&
                        returnTypeid!=12&&returnTypeid!=13&&
                        returnTypeid!=14&&returnTypeid!=15&&returnTypeid!=16){
                    if(KeyWord.length()>0){
                        final Pattern pattern2 = Pattern.compile("^"+KeyWord, Pattern.CASE_INSENSITIVE);//比對關鍵字
                        final Matcher matcher2 = pattern2.matcher((String)SearchRouteInfos.get(2));
                        if(matcher2.find()){//判斷有無相同字串
                            mSearchRouteInfos.add(SearchRouteInfos);
                        }
                    }
                    else{
                        mSearchRouteInfos.add(SearchRouteInfos);
                    }
                }
            }
        }
        else{
            // Any other FunType, including empty, applies no typeid test. With FunType empty,
            // KeyWord 7 keeps names such as 7, 70 and 77, and an empty keyword keeps every route.
            FunType+=KeyWord;//為了直接比較快跟不用區分哪種 字串型態，都要前綴+訴尋找字
            for (int i = 0; i < FareAllRoutes.size(); i++) {
                SearchRouteInfos=FareAllRoutes.get(i);
                if(FunType.length()>0){
                    final Pattern pattern2 = Pattern.compile("^"+FunType, Pattern.CASE_INSENSITIVE);//比對關鍵字
                    final Matcher matcher2 = pattern2.matcher((String)SearchRouteInfos.get(2));
                    if(matcher2.find()){//判斷有無相同字串
                        mSearchRouteInfos.add(SearchRouteInfos);
                    }
                }
                else{
                    mSearchRouteInfos.add(SearchRouteInfos);
                }
            }
        }
        // An empty FareAllRoutes or no match gives an empty list, which makes ListLv show EmptyTv.
        return mSearchRouteInfos;
    }

    /**
     * Backs the route list with the filtered list that SetSearchLv and ApiConnectFinish assign,
     * and serves as the list's click handler that starts the stop lookup.
     */
    public class AllRouteAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
        Context ctx;
        /**
         * This list is replaced, never edited in place, each time the filter or the route data
         * changes.
         */
        ArrayList<HashMap<Integer,Object>> FareAllRouteInfos=new ArrayList<HashMap<Integer,Object>>();

        public AllRouteAdapter(Context ctx){
            this.ctx =ctx;
        }

        @Override
        public int getCount() {
            return FareAllRouteInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return  FareAllRouteInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout mAllRouteList_Item=null;
            TextView TempRouteId;
            TextView TempRouteName;
            ImageButton temp_img;

            // A recycled row is reused as it is, and every field is set again below so no value
            // from an earlier route remains.
            if (convertView == null){
                mAllRouteList_Item = (LinearLayout)LinearLayout.inflate(ctx, R.layout.item_fare, null);
            }
            else
                mAllRouteList_Item=(LinearLayout) convertView;

            //set物件
            TempRouteId = (TextView)mAllRouteList_Item.findViewById(R.id.RouteId_select_tv);
            TempRouteName = (TextView)mAllRouteList_Item.findViewById(R.id.RouteName_select_tv);
            temp_img=(ImageButton) mAllRouteList_Item.findViewById(R.id.imgOrderable);
            //不使用
            temp_img.setVisibility(View.GONE);

            HashMap<Integer,Object> AllRoutes= (HashMap<Integer,Object>)FareAllRouteInfos.get(position);

            TempRouteId.setText((String)AllRoutes.get(2));//routename
            // The second line reads Dept, a hyphen, then Dest, taken from keys 5 and 4.
            TempRouteName.setText((String)AllRoutes.get(5)+"-"+(String)AllRoutes.get(4));//start-end

            return mAllRouteList_Item;
        }

        /**
         * Shows the route's name and endpoints in the fare panel, resets both stop buttons to
         * their prompts, clears all picks, and requests the route's stops.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            //將搜尋結果顯示
            fare_check_layout.setVisibility(View.VISIBLE);
            // The hint area is reset to FareHint so a message from a previous route does not
            // linger.
            fare_search_check.setText(getResources().getString(R.string.FareHint));

            // These views are looked up through the outer activity because they belong to the fare
            // panel, not to the row.
            TextView fare_route_name=(TextView)Fare_Inquiries.this.findViewById(R.id.route_name);
            fare_route_name.setText(FareAllRouteInfos.get(position).get(2).toString());

            TextView fare_route_stop=(TextView)Fare_Inquiries.this.findViewById(R.id.route_stop);
            fare_route_stop.setText(FareAllRouteInfos.get(position).get(5).toString()+"-"+FareAllRouteInfos.get(position).get(4).toString());

            // The buttons are centred again because confirmed labels switch them to left alignment
            // with extra padding.
            start_stop_btn.setGravity(Gravity.CENTER);
            end_stop_btn.setGravity(Gravity.CENTER);

            start_stop_btn.setText(getResources().getString(R.string.SelectSstop));
            end_stop_btn.setText(getResources().getString(R.string.SelectEstop));

            // Choosing a route clears the confirmed and the picked stops before the stops of that
            // route are requested.
            RouteId =FareAllRouteInfos.get(position).get(3).toString();
            StopGoName ="";
            StopEndName ="";
            TempStopGoName ="";
            TempStopEndName ="";
            startitemcheck =false;
            enditemcheck=false;
            FireBase.logEvent(true, FireBase.FareSearch_RouteList + FareAllRouteInfos.get(position).get(2).toString());
            // Connection id 7 asks for this route's stops. The ConnId==7 branch fills Stop, GoStop
            // and EndStop and then shows the fare panel.
            apiConnectModule.ConnectGetC(7,String.format(RouteStopURLFromJNI(),RouteId,language),"", ApiConnectModule.Default_Timeout, 10002,apiConnectInterFace,false);


        }

    }

    //region GoStop Adapter
    public class GoStopAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
        /**
         * Adapter for the departure list, backed directly by the outer GoStop list. Marked rows
         * use orange text.
         */
        Context ctx;

        public  GoStopAdapter(Context ctx){
            this.ctx=ctx;
        }

        @Override
        public int getCount() {
            return GoStop.size();
        }

        @Override
        public Object getItem(int position) {
            return GoStop.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout general_route_time=null;
            TextView Stop_tv;

            if (convertView == null){
                general_route_time = (LinearLayout) LinearLayout.inflate(ctx, R.layout.item_fare_stop, null);
            }
            else
                general_route_time=(LinearLayout) convertView;

            //set物件
            Stop_tv = (TextView)general_route_time.findViewById(R.id.Time_tv);
            Stop_tv.setText(GoStop.get(position).get("stopname"));

            //set物件
            if(GoStop.get(position).get("seachcheck").equals("0")){
                Stop_tv.setTextColor(getResources().getColor(R.color.dark_gray2));
            }
            else{
                Stop_tv.setTextColor(getResources().getColor(R.color.text_orange));
            }

            return general_route_time;
        }

        /**
         * Marks the tapped departure, then rebuilds EndStop from Stop so the previous departure
         * returns there, keeps the marked destination, and removes the new departure. Example:
         * Stop A,B,C,D with C marked as destination; tapping B makes EndStop A, C marked, D.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Clearing every mark first keeps at most one departure marked.
            for(int i=0;i<GoStop.size();i++){
                GoStop.get(i).put("seachcheck", "0");
            }


            //標記所選的出發站
            GoStop.get(position).put("seachcheck", "1");
            // Only the temporary pick changes here. StopGoName stays unchanged until the finish
            // button is pressed.
            startitemcheck =true;


            // 將原來stop中是終點站所選的，在替換回來
            String Temp_Name;
            Temp_Name="";
            // The destination mark is remembered by name because EndStop is about to be rebuilt
            // from unmarked copies.
            for(int i=0;i<EndStop.size();i++){
                if(EndStop.get(i).get("seachcheck").equals("1")){
                    Temp_Name =EndStop.get(i).get("stopname");
                    enditemcheck=true;
                    break;
                }
            }

            //還原回來
            //補全站牌
            EndStop.clear();
            // Rebuilding from Stop brings back the stop removed for the previous departure.
            for(HashMap<String,String> temp : Stop){
                EndStop.add(new HashMap<String,String>(temp));
            }

            for(int j=0;j<EndStop.size();j++){
                if(EndStop.get(j).get("stopname").equals(Temp_Name)){
                    EndStop.get(j).put("seachcheck", "1");
                    break;
                }
            }


            //將剛開選的出發點移除
            for(int a=0;a<EndStop.size();a++){
                // position still indexes GoStop correctly because GoStop is not rebuilt in this
                // handler.
                if(EndStop.get(a).get("stopname").equals(GoStop.get(position).get("stopname"))){
                    EndStop.remove(a);
                    break;
                }
            }

            // Both lists are refreshed because this tap changed the marks in one and the contents
            // of the other.
            goStopAdapter.notifyDataSetChanged();
            endStopAdapter.notifyDataSetChanged();

            TempStopGoName =GoStop.get(position).get("stopname");

            // The finish text looks active once a destination is also marked.
            if(enditemcheck) btn_diag_finish.setTextColor(getResources().getColor(R.color.dark_gray2));

        }
    }
    //endregion

    //region EndStop Adapter
    public class EndStopAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
        /**
         * Adapter for the destination list, backed by EndStop and mirroring the departure adapter
         * with the two lists swapped.
         */
        Context ctx;

        public  EndStopAdapter(Context ctx){
            this.ctx=ctx;
        }

        @Override
        public int getCount() {
            return EndStop.size();
        }

        @Override
        public Object getItem(int position) {
            return EndStop.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout general_route_time=null;
            TextView Stop_tv;

            if (convertView == null){
                general_route_time = (LinearLayout) LinearLayout.inflate(ctx, R.layout.item_fare_stop, null);
            }
            else
                general_route_time=(LinearLayout) convertView;

            Stop_tv = (TextView)general_route_time.findViewById(R.id.Time_tv);
            Stop_tv.setText(EndStop.get(position).get("stopname"));

            if(EndStop.get(position).get("seachcheck").equals("0")){
                Stop_tv.setTextColor(getResources().getColor(R.color.dark_gray2));
            }
            else{
                Stop_tv.setTextColor(getResources().getColor(R.color.text_orange));
            }

            return general_route_time;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Clearing every mark first keeps at most one destination marked.
            for(int i=0;i<EndStop.size();i++){
                EndStop.get(i).put("seachcheck", "0");
            }

            // Only the temporary destination changes here. StopEndName stays unchanged until the
            // finish button is pressed.
            EndStop.get(position).put("seachcheck", "1");
            enditemcheck=true;

            //原來在Start Stop中所被選的，還原回來
            String Temp_Name;
            Temp_Name="";
            // The departure mark is read by name before GoStop is rebuilt from unmarked copies of
            // Stop.
            for(int i=0;i<GoStop.size();i++){
                if(GoStop.get(i).get("seachcheck").equals("1")){
                    Temp_Name =GoStop.get(i).get("stopname");
                    startitemcheck =true;
                    break;
                }
            }

            //還原回來
            //補全站牌
            GoStop.clear();
            // Rebuilding from Stop restores the stop that was removed for the previous
            // destination.
            for(HashMap<String,String> temp : Stop){
                GoStop.add(new HashMap<String,String>(temp));
            }

            // The remembered departure name is marked again in the rebuilt list.
            for(int j=0;j<GoStop.size();j++){
                if(GoStop.get(j).get("stopname").equals(Temp_Name)){
                    GoStop.get(j).put("seachcheck", "1");
                    break;
                }
            }


            //將剛開選的目的地移除
            for(int a=0;a<GoStop.size();a++){
                // EndStop is untouched in this handler, so position still points at the
                // destination just picked.
                if(GoStop.get(a).get("stopname").equals(EndStop.get(position).get("stopname"))){
                    GoStop.remove(a);
                    break;
                }
            }

            goStopAdapter.notifyDataSetChanged();
            endStopAdapter.notifyDataSetChanged();

            // The temporary destination name is stored for the finish button to confirm.
            TempStopEndName =EndStop.get(position).get("stopname");

            // The finish text looks active once a departure is also marked.
            if(startitemcheck) btn_diag_finish.setTextColor(getResources().getColor(R.color.dark_gray2));
        }
    }
    //endregion

    class CustomWebViewClient extends WebViewClient {
        /**
         * On a certificate error it asks the user, and the page load waits until the continue
         * button calls proceed or the cancel button calls cancel.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            error.getCertificate();

            // 显示SSL错误对话框，允许用户选择“继续”或“取消”
            AlertDialog.Builder builder = new AlertDialog.Builder(Fare_Inquiries.this);
            builder.setTitle("SSL 憑證錯誤");
            builder.setMessage("無法驗證伺服器SSL憑證。\n仍要繼續嗎?");
            builder.setPositiveButton("繼續", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed(); // 继续加载页面
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel(); // 中止加载页面
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    //查詢間隔秒數計算
    CountDownTimer mCountDownTimer =new CountDownTimer(2000, 1000) {
        // Runs for 2000 ms with a 1000 ms tick that does nothing. Only onFinish matters, as it
        // sets TimeStop back so the next search tap may send a request.
        @Override
        public void onFinish() {
            TimeStop=true;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };


    //number btn
    View.OnClickListener BtnNumbersOnClickListener=new View.OnClickListener() {
        // Keeps at most four digits: when four are held, the oldest is dropped before appending,
        // so 1234 followed by 5 becomes 2345. Group keys and the clear key empty KeyWord and set
        // FunType. Every key ends with SetSearchLv.
        @Override
        public void onClick(View v) {
            if(KeyWord.length()>=4){
                KeyWord.deleteCharAt(0);// 將第一個字拿掉
            }

            int viewId = v.getId();
            if (viewId == R.id.number_btn_0) {
                KeyWord.append("0");
            } else if (viewId == R.id.number_btn_1) {
                KeyWord.append("1");
            } else if (viewId == R.id.number_btn_2) {
                KeyWord.append("2");
            } else if (viewId == R.id.number_btn_3) {
                KeyWord.append("3");
            } else if (viewId == R.id.number_btn_4) {
                KeyWord.append("4");
            } else if (viewId == R.id.number_btn_5) {
                KeyWord.append("5");
            } else if (viewId == R.id.number_btn_6) {
                KeyWord.append("6");
            } else if (viewId == R.id.number_btn_7) {
                KeyWord.append("7");
            } else if (viewId == R.id.number_btn_8) {
                KeyWord.append("8");
            } else if (viewId == R.id.number_btn_9) {
                KeyWord.append("9");
            } else if (viewId == R.id.number_btn_10) {//cancel
                // Key 10 clears both the digits and the group, which brings back the full route
                // list with the AllRoute label.
                KeyWord.delete(0, KeyWord.length());
                FunType ="";
            } else if (viewId == R.id.number_btn_11) {
                KeyWord.delete(0, KeyWord.length());
                // Choosing a group starts a new search, so the digits typed before are dropped.
                FunType=getResources().getString(R.string.Green);
            } else if (viewId == R.id.number_btn_12) {
                KeyWord.delete(0, KeyWord.length());
                FunType =getResources().getString(R.string.Orange);
            } else if (viewId == R.id.number_btn_13) {
                KeyWord.delete(0, KeyWord.length());
                FunType =getResources().getString(R.string.Brown);
            } else if (viewId == R.id.number_btn_14) {
                KeyWord.delete(0, KeyWord.length());
                FunType=getResources().getString(R.string.Blue);
            } else if (viewId == R.id.number_btn_15) {
                KeyWord.delete(0, KeyWord.length());
                FunType =getResources().getString(R.string.Red);
            } else if (viewId == R.id.number_btn_16) {
                KeyWord.delete(0, KeyWord.length());
                FunType =getResources().getString(R.string.Yellow);
            } else if (viewId == R.id.number_btn_17) {
                KeyWord.delete(0, KeyWord.length());
                FunType =getResources().getString(R.string.Other);
            } else if (viewId == R.id.number_btn_18) {
                KeyWord.delete(0, KeyWord.length());
                FunType=getResources().getString(R.string.CityBus);
            }


            // Refilters and relabels after every key press, so the list follows each digit as it
            // is typed.
            SetSearchLv();


        }
    };
    //endregion
}
