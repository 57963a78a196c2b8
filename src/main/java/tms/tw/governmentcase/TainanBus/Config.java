/*
 * A settings screen where the user switches push notifications on or off and registers an order
 * phone number and name through a verification code. onCreate builds the views, wires the
 * listeners and loads the saved phone and name from pDB: a 10-character stored phone is rewritten
 * encrypted, and any other value is decrypted into the fields. "Get code" checks the input and
 * posts API 19. "Verify" first shows a consent dialog, and accepting it runs goVerify, which posts
 * API 20. Replies come back as broadcasts that the receiver handles between onStart and onStop and
 * passes to getJsonResult; on API 20 status 1 the phone and name are saved encrypted. A toggle
 * change is saved and sent only after a one-second timer, so quick repeated taps send only the
 * final state.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tms.share.manager.log_Manager;
import tms.tw.utils.firebase.FireBase;
import tms.tw.utils.pAES;
import tms.tw.utils.pDB;
import tms.tw.utils.pDialog;
import tms.tw.utils.pLib;
import tms.tw.utils.pLog;

/**
 * Builds on MainModule for vHeight, language, Token, appVersion, apiConnectModule, isOnline and
 * setGcmStatus, and overrides ApiConnectFinish to receive API results by number.
 */
public class Config extends MainModule {

    LinearLayout Config_btn;
    LinearLayout SystemUnderConstruction;
    ImageView switch_push;

    EditText edtOrderPhone;
    EditText edtOrderName;
    EditText edtVerifyCode;
    Button btnGetVerifcode;
    Button btnVerification;

    /**
     * The notification state as a string: only "1" counts as on. CreateWidget loads it, the switch
     * click handler flips it, and the timer saves it.
     */
    String Gcm_Status = "";
    /**
     * Static, so dialogs and toasts opened from listeners and the receiver use it. onDestroy
     * clears it only when it still points to the instance being destroyed, so a newer instance's
     * value survives.
     */
    private static Context context = null;

    /**
     * Set from the edit texts when a button is pressed. setParams and the save-on-success code
     * read them later, so they hold the values that were submitted rather than the current text.
     */
    String strOrderPhone = "";
    String strOrderName = "";
    String strVerifyCode = "";

    private BroadcastReceiver mBroadcastReceiver;

    private static String pCallback;
    private static String ViewLabel = "Config";
    private static String TAG = "[" + ViewLabel + "] ";

    /**
     * A one-second countdown with no work per tick. Each toggle cancels and restarts it, so taps
     * of on, off, on within half a second give a single onFinish that sends "1".
     */
    CountDownTimer mCountDownTimer = new CountDownTimer(1000, 1000) {
        @Override
        public void onFinish() {
            // When offline, the icon and field have already changed, but this path neither saves
            // nor sends the new value.
            if (isOnline()) {
                // The value is saved before it is sent, and onResume later re-sends this saved
                // value.
                log_Manager.getIntance(Config.this).setGcmSettingString("Gcm_Status", Gcm_Status);
                setGcmStatus(Gcm_Status);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires this call before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);

        // Assigned before the widgets and listeners are set up, because their dialogs and toasts
        // use it.
        context = this;

        // CreateWidget must run before SetEvent, because SetEvent attaches listeners to the views
        // CreateWidget finds; reversing them leaves those fields null.
        CreateWidget();

        SetEvent();


        String showPhone = "";
        String showName = "";
        // Both keys default to an empty string when nothing is stored.
        String orderPhone = pDB.get("ORDER_PHONE", "");
        String orderName = pDB.get("ORDER_NAME", "");
        // With no stored phone the fields stay blank, and the name is not read either.
        if (!orderPhone.equals("")) {
            String RANDOM_KEY = pDB.get("RANDOM_KEY", "");
            // A stored phone of exactly 10 characters, the length the input checks require, is
            // treated as plaintext and rewritten encrypted. This branch leaves showPhone and
            // showName empty, so the fields start blank until the next launch decrypts them.
            if (orderPhone.length() == 10) {
                // 舊版存的是明碼，改存加密字串
                try {
                    // The RANDOM_KEY bytes are passed in both the key and the IV positions, with
                    // the transformation named explicitly. Decryption below must use the same
                    // arguments.
                    byte[] cipherPhone = pAES.encryptAndBase64Encode(
                            orderPhone.getBytes(), RANDOM_KEY.getBytes(), RANDOM_KEY.getBytes(), "AES/CBC/PKCS5Padding");

                    pDB.set("ORDER_PHONE", new String(cipherPhone));

                    byte[] cipherName = pAES.encryptAndBase64Encode(
                            orderName.getBytes(), RANDOM_KEY.getBytes(), RANDOM_KEY.getBytes(), "AES/CBC/PKCS5Padding");

                    pDB.set("ORDER_NAME", new String(cipherName));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // The phone is decrypted before the name, so if the name fails the phone still
                    // shows and the name field stays blank.
                    byte[] plainPhone = pAES.decryptBase64EncodeData(
                            orderPhone.getBytes(), RANDOM_KEY.getBytes(), RANDOM_KEY.getBytes(), "AES/CBC/PKCS5Padding");

                    showPhone = new String(plainPhone);

                    byte[] plainName = pAES.decryptBase64EncodeData(
                            orderName.getBytes(), RANDOM_KEY.getBytes(), RANDOM_KEY.getBytes(), "AES/CBC/PKCS5Padding");

                    showName = new String(plainName);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        edtOrderPhone.setText(showPhone);
        edtOrderName.setText(showName);

        isOnline();
    }

    private void CreateWidget() {
        // The top bar is 9% of vHeight, truncated to an int: a vHeight of 2000 gives 180 px.
        RelativeLayout TopLayout = (RelativeLayout) RelativeLayout.inflate(this, R.layout.top_menu, null);
        ((RelativeLayout) findViewById(R.id.TopLayout)).addView(TopLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (vHeight * 0.09)));

        RelativeLayout ConfigLayout = (RelativeLayout) RelativeLayout.inflate(this, R.layout.ctl_config, null);
        ((RelativeLayout) findViewById(R.id.ContentLayout)).addView(ConfigLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView txtTitle = (TextView) findViewById(R.id.TitleTv);
        txtTitle.setText(getResources().getString(R.string.SetupTitle));

        // SideMenuBtn is looked up in the whole activity layout, while switch_push and the form
        // views are looked up inside the inflated ConfigLayout.
        SideMenuBtn = (ImageView) findViewById(R.id.menu);
        Config_btn = (LinearLayout) findViewById(R.id.Config_btn);
        SystemUnderConstruction = (LinearLayout) findViewById(R.id.SystemUnderConstruction);
        switch_push = (ImageView) ConfigLayout.findViewById(R.id.switch_push);

        Gcm_Status = log_Manager.getIntance(this).getGcmSettingString("Gcm_Status");

        edtOrderPhone = (EditText) ConfigLayout.findViewById(R.id.edtOrderPhone);
        edtOrderName = (EditText) ConfigLayout.findViewById(R.id.edtOrderName);
        edtVerifyCode = (EditText) ConfigLayout.findViewById(R.id.edtVerifyCode);
        btnGetVerifcode = (Button) ConfigLayout.findViewById(R.id.btnGetVerifcode);
        btnVerification = (Button) ConfigLayout.findViewById(R.id.btnVerification);

        // 防止被遮蔽
        btnGetVerifcode.setFilterTouchesWhenObscured(true);
        btnVerification.setFilterTouchesWhenObscured(true);
        // A second guard: if the touch carries FLAG_WINDOW_IS_OBSCURED, a warning toast is shown
        // and the event is consumed, so onClick never fires. Returning false lets normal click
        // handling go on.
        btnGetVerifcode.setOnTouchListener((v, event) -> {
            if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
                Toast.makeText(this, "觸控事件被遮蔽，請檢查是否有其他應用覆蓋畫面！", Toast.LENGTH_LONG).show();
                return true; // 阻止事件傳遞
            }
            return false;
        });
        btnVerification.setOnTouchListener((v, event) -> {
            if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
                Toast.makeText(this, "觸控事件被遮蔽，請檢查是否有其他應用覆蓋畫面！", Toast.LENGTH_LONG).show();
                return true; // 阻止事件傳遞
            }
            return false;
        });

        // Only "cht" shows the settings and sets the switch icon from Gcm_Status. "en" and "jp"
        // hide them behind the under-construction layout. Any other value changes neither view's
        // visibility.
        switch (language) {
            case "cht":
                Config_btn.setVisibility(View.VISIBLE);
                SystemUnderConstruction.setVisibility(View.GONE);
                if (Gcm_Status.equals("1"))
                    switch_push.setImageResource(R.drawable.config_open);
                else
                    switch_push.setImageResource(R.drawable.config_close);
                break;
            case "en": // 英文介面
                Config_btn.setVisibility(View.GONE);
                SystemUnderConstruction.setVisibility(View.VISIBLE);
                break;
            case "jp": //日文介面
                Config_btn.setVisibility(View.GONE);
                SystemUnderConstruction.setVisibility(View.VISIBLE);
                break;
        }

        SetNavMenu();
    }

    private void SetEvent() {
        SideMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                switchDrawer();
            }
        });

        // The icon and field change at once and the analytics event names the new state, but
        // saving and sending wait for the timer.
        switch_push.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Gcm_Status.equals("1")) {
                    FireBase.logEvent(true, FireBase.Settings_NotificationSwitchOff);
                    switch_push.setImageResource(R.drawable.config_close);
                    Gcm_Status = "0";
                    // Cancelling before start makes each tap restart the full second instead of
                    // keeping an earlier deadline.
                    mCountDownTimer.cancel();
                    mCountDownTimer.start();
                } else {
                    FireBase.logEvent(true, FireBase.Settings_NotificationSwitchOn);
                    switch_push.setImageResource(R.drawable.config_open);
                    Gcm_Status = "1";
                    mCountDownTimer.cancel();
                    mCountDownTimer.start();
                }
            }
        });

        btnGetVerifcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Read at click time, so these fields hold exactly what API 19 receives.
                strOrderPhone = edtOrderPhone.getText().toString();
                strOrderName = edtOrderName.getText().toString();

                // Exactly 10 characters are required: a 9-character entry shows the no-phone
                // notice, and format checks never run on it.
                if (strOrderPhone.equals("") || strOrderPhone.length() != 10) {
                    // 請確認輸入號碼
                    String titleString = getResources().getString(R.string.status_notice);
                    String msgString = getResources().getString(R.string.setting_err_nophone);
                    pDialog.popupDialog01(context, titleString, msgString);

                } else {

                    // The checks run in order (phone format, then name present, then name
                    // content), and the first one that fails shows its dialog and stops the
                    // request.
                    if (!pLib.verifyFormat_phone(strOrderPhone)) { //驗證手機號碼

                        String titleString = getResources().getString(R.string.status_notice);
                        String msgString = getResources().getString(R.string.setting_err_phone_format);
                        pDialog.popupDialog01(context, titleString, msgString);

                    } else if (strOrderName.equals("")) {

                        // 請確認輸入姓名
                        String titleString = getResources().getString(R.string.status_notice);
                        String msgString = getResources().getString(R.string.setting_err_noname);
                        pDialog.popupDialog01(context, titleString, msgString);

                    } else if (!pLib.validateInput(strOrderName)) {

                        String titleString = getResources().getString(R.string.status_notice);
                        String msgString = getResources().getString(R.string.setting_err_name_format);
                        pDialog.popupDialog01(context, titleString, msgString);

                    } else {

                        // 取得驗證碼
                        GetIdentityCode();
                    }
                }
            }
        });

        // Verification goes through the consent dialog, so goVerify runs only after the user
        // accepts.
        btnVerification.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                popup_getUserPermission();
            }
        });
    }

    /**
     * Re-reads all three fields, so edits made after requesting the code are what gets verified.
     * It repeats the get-code checks and adds a non-empty check on the code, with no length rule
     * for the code.
     */
    private void goVerify() {
        strOrderPhone = edtOrderPhone.getText().toString();
        strOrderName = edtOrderName.getText().toString();
        strVerifyCode = edtVerifyCode.getText().toString();

        if (strOrderPhone.equals("") || strOrderPhone.length() != 10) {

            String titleString = getResources().getString(R.string.SetupTitle);
            String msgString = getResources().getString(R.string.setting_err_nophone);
            pDialog.popupDialog01(context, titleString, msgString);

        } else if (!pLib.verifyFormat_phone(strOrderPhone)) { //驗證手機號碼

            String titleString = getResources().getString(R.string.status_notice);
            String msgString = getResources().getString(R.string.setting_err_phone_format);
            pDialog.popupDialog01(context, titleString, msgString);

        } else if (strOrderName.equals("")) {

            String titleString = getResources().getString(R.string.SetupTitle);
            String msgString = getResources().getString(R.string.setting_err_noname);
            pDialog.popupDialog01(context, titleString, msgString);

        } else if (!pLib.validateInput(strOrderName)) {

            String titleString = getResources().getString(R.string.status_notice);
            String msgString = getResources().getString(R.string.setting_err_name_format);
            pDialog.popupDialog01(context, titleString, msgString);

        } else if (strVerifyCode.equals("")) {

            String titleString = getResources().getString(R.string.SetupTitle);
            String msgString = getResources().getString(R.string.setting_err_nocode);
            pDialog.popupDialog01(context, titleString, msgString);

        } else {

            VerifyCodeAndSettingUser();

        }
    }

    // 取得驗證碼
    private void GetIdentityCode() {
        // The API id is passed as a string, and setParams and getJsonResult compare it as the
        // string "19".
        final String api_id = String.valueOf(19);
        final String token = GetVerifyCodeFromJNI();

        // Must run after the callers have set strOrderPhone and strOrderName, because setParams
        // reads those fields.
        ContentValues values = setParams(api_id);

        // This action string must stay equal to the one the receiver filters on, or the reply
        // never reaches getJsonResult.
        apiConnectModule.conn(context, ApiConnectModule.POST, api_id, token, values, "tainanBus.GetIdentityCode", true);
    }

    // 發送資料給server
    private void VerifyCodeAndSettingUser() {
        final String api_id = String.valueOf(20);
        // Same flow as GetIdentityCode, with API id "20" and a token from SettingUserFromJNI.
        final String token = SettingUserFromJNI();

        ContentValues values = setParams(api_id);

        apiConnectModule.conn(context, ApiConnectModule.POST, api_id, token, values, "tainanBus.SettingUser", true);
    }

    // Set Params
    private ContentValues setParams(String api) {
        ContentValues values = new ContentValues();

        // 傳送驗證碼
        if (Objects.equals(api, String.valueOf(19))) {
            values.put("phone", strOrderPhone);
            values.put("name", strOrderName);

        } else if (Objects.equals(api, String.valueOf(20))) {

            values.put("phone", strOrderPhone);
            values.put("name", strOrderName);

            values.put("phoneType", "Android");
            values.put("appVerCode", appVersion);
            values.put("identityCode", strVerifyCode);
            values.put("deviceId", GetDeviceUUID());
            values.put("deviceToken", Token);
        }

        return values;
    }

    @Override
    public
    void ApiConnectFinish(int api, ApiResponseData Data) {

        int apiCode = api;

        // The int-keyed callback path. A Response_J that is not a JSONArray throws at the cast,
        // and the empty catch absorbs it.
        if (apiCode == 19) {
            if (Data.Response_Status.equals("Success")) {
                if (Data.Response_J.length() > 0) {
                    try {
                        JSONArray jAry = (JSONArray) Data.Response_J;

                        for (int i = 0; i < jAry.length(); i++) {
                            JSONObject jData = jAry.getJSONObject(i);
                            String info = jData.getString("info");
                            String url = jData.getString("url");
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } else if (apiCode == 20) {

            // On "Success", the submitted phone and name are saved encrypted, the same way the
            // broadcast path does on status 1.
            if (Data.Response_Status.equals("Success")) {

                // 記住號碼
                try {
                    String RANDOM_KEY = pDB.get("RANDOM_KEY", "");

                    byte[] cipherPhone = pAES.encryptAndBase64Encode(
                            strOrderPhone.getBytes(), RANDOM_KEY.getBytes(), RANDOM_KEY.getBytes(), "AES/CBC/PKCS5Padding");

                    pDB.set("ORDER_PHONE", new String(cipherPhone));

                    byte[] cipherName = pAES.encryptAndBase64Encode(
                            strOrderName.getBytes(), RANDOM_KEY.getBytes(), RANDOM_KEY.getBytes(), "AES/CBC/PKCS5Padding");

                    pDB.set("ORDER_NAME", new String(cipherName));
                } catch (Exception e) {
                }
            }
        }

    }


    /**
     * Static and shared across instances. onDestroy dismisses it only when its owner activity is
     * the instance being destroyed.
     */
    public static Dialog popupDialog;

    // 取得用戶資料授權
    private void popup_getUserPermission() {

        String strMsg = getResources().getString(R.string.orderNotice_new);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // The dialog width is 17/20 of the screen width, divided first in integer math: 1080 gives
        // 54 × 17 = 918, and 1079 gives 53 × 17 = 901.
        int W = metrics.widthPixels;
        int H = metrics.heightPixels;

        popupDialog = new Dialog(context, R.style.popupDialog);                 // 设定一个自定义的样式对象
        popupDialog.setContentView(R.layout.popup_dialog_01);           // 一定要在 show() 方法調用前設定
        // Not cancelable, so the back key does not close it; only the accept or reject buttons do.
        popupDialog.setCancelable(false);
        Window window1 = popupDialog.getWindow();                               // 尺寸
        WindowManager.LayoutParams lp = window1.getAttributes();
        lp.width = W / 20 * 17;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // FLAG_SECURE keeps screenshots and screen recording from capturing this consent window.
        window1.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        TextView content_str0Tv = (TextView) popupDialog.findViewById(R.id.str_0);  // 標題
        // The title view is blanked, so only the consent text and the two buttons show.
        content_str0Tv.setText("");

        content_str0Tv = (TextView) popupDialog.findViewById(R.id.str_1);   // 内容
        content_str0Tv.setText(strMsg);
        content_str0Tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        TextView tv_OK = (TextView) popupDialog.findViewById(R.id.tv_ok);       // 按鈕
        tv_OK.setText(getResources().getString(R.string.orderNotice_accept));
        tv_OK.setOnClickListener(new View.OnClickListener() {                   // 設置 同意
            public void onClick(View view) {

                // goVerify's validation dialogs or request start before this dialog is cancelled.
                goVerify();

                popupDialog.cancel();
            }
        });

        TextView tv_Cancel = (TextView) popupDialog.findViewById(R.id.tv_cancel);
        tv_Cancel.setText(getResources().getString(R.string.orderNotice_reject));
        tv_Cancel.setOnClickListener(new View.OnClickListener() {               // 設置 取消
            public void onClick(View view) {
                // Rejecting closes the dialog and sends nothing.
                popupDialog.cancel();
            }
        });

        popupDialog.show();

    }


    @Override
    protected
    void onResume() {
        super.onResume();
        // The saved notification state is re-sent only when all four hold: online, a log manager
        // exists, "GcmUpdata" equals "0", and Token is non-empty.
        if (isOnline() && log_Manager.getIntance(this) != null && "0".equals(log_Manager.getIntance(this).getString("GcmUpdata")) && !TextUtils.isEmpty(Token)) {
            setGcmStatus(log_Manager.getIntance(this).getGcmSettingString("Gcm_Status"));
        }
    }

    @Override
    protected
    void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so replies that arrive while the screen is
        // stopped are not handled here.
        registerBroadcastReceiver();
    }

    @Override
    public
    void onStop() {
        unregisterBroadcastReceiver();
        super.onStop();
    }

    @Override
    public
    void onDestroy() {
        // The ownership check stops this instance from closing a dialog that another Config
        // instance opened.
        if (popupDialog != null && popupDialog.getOwnerActivity() == this) {
            popupDialog.dismiss();
            popupDialog = null;
        }
        if (context == this) {
            context = null;
        }
        super.onDestroy();
    }

    @Override
    public
    boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 懸浮按鈕開啟中時，返回鍵先關閉它
                if (iBeaconMonitorService.web_check && suspensionButton != null) {
                    suspensionButton.cancelClick();
                    return true;
                }
                System.gc();
                // Otherwise the activity finishes, and the key still falls through to super.
                finish();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles HTTP replies delivered by the receiver. A null response gives a server-error toast,
     * "timeout" gives a timeout toast, and anything else is parsed as a JSON object.
     */
    public
    void getJsonResult(String api, String responseString) {
        pLog.i(false, "TainanBus", TAG + "[JSON] Call Back API    : " + api);
        pLog.i(false, "TainanBus", TAG + "[JSON] Call Back result : " + responseString);

        if (responseString == null) {
            pLog.e(false, "TainanBus", TAG + "[JSON] ***** SERVER ERROR *****");
            Toast.makeText(context, "***** SERVER ERROR *****", Toast.LENGTH_SHORT).show();
            return;
        } else if (responseString.equals("timeout")) {
            Toast.makeText(context, "TIMEOUT", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            if (api.equals(String.valueOf(19))) {

                // 傳送驗證碼
                JSONObject obj = new JSONObject(responseString);
                // With no statusCode key nothing is shown. statusCode 0 and 1 show the server
                // message without a title, and any other code shows it under the error title.
                if (obj.has("statusCode")) {
                    int Statuscode = obj.getInt("statusCode");
                    // A missing "message" throws JSONException, which the catch below turns into
                    // the parse-error toast.
                    String message = obj.getString("message");

                    pLog.e(false, "TainanBus", TAG + "[ GetIdentityCode ] code    : " + Statuscode);
                    pLog.e(false, "TainanBus", TAG + "[ GetIdentityCode ] message : " + message);

                    if (Statuscode == 0) {

                        pDialog.popupDialog01(context, "", message);

                    } else if (Statuscode == 1) {

                        pDialog.popupDialog01(context, "", message);

                    } else {

                        String titleString = getResources().getString(R.string.status_error);
                        String msgString = message;
                        pDialog.popupDialog01(context, titleString, msgString);
                    }

                }
            } else if (api.equals(String.valueOf(20))) {

                // 發送資料給server
                JSONObject obj = new JSONObject(responseString);
                if (obj.has("statusCode")) {
                    int Statuscode = obj.getInt("statusCode");
                    String message = obj.getString("message");

                    pLog.e(false, "TainanBus", TAG + "[ SettingUser ] code    : " + Statuscode);
                    pLog.e(false, "TainanBus", TAG + "[ SettingUser ] message : " + message);

                    if (Statuscode == 0) {

                        pDialog.popupDialog01(context, "", message);

                    } else if (Statuscode == 1) {

                        // 記住號碼
                        try {
                            // Saves the submitted values, not the current field text, using the
                            // same key and IV arguments that onCreate uses to decrypt.
                            String RANDOM_KEY = pDB.get("RANDOM_KEY", "");

                            byte[] cipherPhone = pAES.encryptAndBase64Encode(
                                    strOrderPhone.getBytes(), RANDOM_KEY.getBytes(), RANDOM_KEY.getBytes(), "AES/CBC/PKCS5Padding");

                            pDB.set("ORDER_PHONE", new String(cipherPhone));

                            byte[] cipherName = pAES.encryptAndBase64Encode(
                                    strOrderName.getBytes(), RANDOM_KEY.getBytes(), RANDOM_KEY.getBytes(), "AES/CBC/PKCS5Padding");

                            pDB.set("ORDER_NAME", new String(cipherName));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String cancelStr = getResources().getString(R.string.action_ok);
                        // The dialog's button sends the tainanBus.ToMainPage action, which the
                        // receiver turns into a switch to StartUp.
                        pDialog.popupDialog(context, 19, 7, "", message, false, null, null, true, cancelStr, "tainanBus.ToMainPage", null);

                    } else {

                        String titleString = getResources().getString(R.string.status_error);
                        String msgString = message;
                        pDialog.popupDialog01(context, titleString, msgString);
                    }
                }
            }

        } catch (JSONException e) {
            pLog.e(false, "TainanBus", TAG + "[JSON] Json parse error : " + e.getMessage());
            Toast.makeText(context, "Json parse error", Toast.LENGTH_SHORT).show();
        }
    }


    // 註冊 BroadcastReceiver 監聽事件
    private void registerBroadcastReceiver() {
        // Guards against registering twice if onStart runs again without onStop.
        if (mBroadcastReceiver != null) {
            return;
        }

        pLog.e(false, "TainanBus", TAG + "registerBroadcastReceiver");
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pLog.i(false, "TainanBus", TAG + "onReceive : " + intent.getAction().toString());

                if (intent != null) {
                    // Routes by action: both HTTP actions go to getJsonResult with the HTTP_API
                    // and HTTP_RESPONSE extras, ToMainPage switches pages, and the smart-waiting
                    // action shows a dialog.
                    if (intent.getAction().equals("tainanBus.GetIdentityCode")) {

                        // httpPost
                        String api = intent.getStringExtra("HTTP_API");
                        String result = intent.getStringExtra("HTTP_RESPONSE");

                        pLog.i(false, "TainanBus", TAG + " [" + api + "] RESPONSE = " + result);

                        getJsonResult(api, result);


                    } else if (intent.getAction().equals("tainanBus.SettingUser")) {

                        // httpPost
                        String api = intent.getStringExtra("HTTP_API");
                        String result = intent.getStringExtra("HTTP_RESPONSE");

                        pLog.i(false, "TainanBus", TAG + " [" + api + "] RESPONSE = " + result);

                        getJsonResult(api, result);

                    } else if (intent.getAction().equals("tainanBus.ToMainPage")) {

                        FireBase.logEvent(true, FireBase.SideMenu_Home);
                        SwitchPage(StartUp.class);

                    } else if (intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {

                        String routeName = intent.getStringExtra("routeName");
                        String stationName = intent.getStringExtra("stationName");
                        String arriveTime = intent.getStringExtra("arriveTime");

                        // The dialog goes to whichever activity AppActivityManager reports as
                        // current, not necessarily this one. It runs on that activity's UI thread
                        // and only when that activity is a MainModule.
                        Activity activity = AppActivityManager.getCurrentActivity();
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(() -> {
                                if (activity instanceof MainModule) {
                                    ((MainModule) activity).showDialogSmartWaitingComing(activity, routeName, stationName, arriveTime);
                                }
                            });
                        } else {
                            pLog.w(false, "TainanBus", "No active Activity, cannot show dialog");
                        }

                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("tainanBus.GetIdentityCode");
        filter.addAction("tainanBus.SettingUser");
        filter.addAction("tainanBus.ToMainPage");
        filter.addAction("tainanBus.ShowDialogSmartWaitingComing");

        // From Android 13 on, runtime receivers must state whether they are exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, as the app's own
        // signature permission does before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
            registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, filter, Manifest.permission.OWN_BROADCAST, null);
        }
    }

    // 註銷 BroadcastReceiver 監聽事件
    private void unregisterBroadcastReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so that exception is logged. Nulling the field lets the next onStart
        // register again.
        try {
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            pLog.e(false, "TainanBus", "Receiver not registered or already unregistered: " + e.getMessage());
        }
    }

}
