/*
 * Shows a list of billboard items fetched as a JSON array and lets the user filter it by keyword.
 * onCreate builds the layout and, when online, sends request index 18; otherwise it shows the
 * empty panel. ApiConnectFinish parses the reply into mBillboardDataList, rebuilds the adapter
 * through updateList, and switches between the empty and regular panels. The search dialog sends
 * the same request with an added keyword, so its reply takes the same path. A broadcast receiver
 * is registered in onResume and removed in onStop, and it shows an arrival dialog on whichever
 * activity is current.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tms.share.manager.log_Manager;
import tms.tw.utils.pLog;

/**
 * Relies on inherited members such as language, Token, apiConnectModule, vHeight and the drawer
 * helpers. It is also the row-click listener for BillboardAdapter.
 */
public class Billboard extends MainModule implements BillboardAdapter.OnItemClickListener {

    /**
     * Sent as the Mode query value, 0, on both the initial list request and the search request.
     */
    public static final int TEST_MODE = 0;
    private ConstraintLayout clEmpty;
    private ConstraintLayout clRegular;
    private RecyclerView rvBillboard;
    /**
     * Cleared at the start of each successful parse, so a new reply replaces the rows instead of
     * appending to them.
     */
    private ArrayList<BillboardData> mBillboardDataList;
    private BillboardAdapter mAdapter;
    private ImageView imgSearch;
    private Dialog mDialog;
    /**
     * Non-null only while a receiver is registered; registerBroadcastReceiver checks it to avoid
     * registering twice, and unregisterBroadcastReceiver sets it back to null.
     */
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);

        initViews();
        setListeners();
        initLanguages();

        mBillboardDataList = new ArrayList<>();

        if (isOnline()) {
            // Example: with language "en" the query part becomes ?Lang=en&Mode=0.
            String url = BillboardURLFromJNI() + "?Lang=" + language + "&Mode=" + TEST_MODE;
            // Index 18 tags the request so that ApiConnectFinish handles the reply as the
            // billboard list.
            apiConnectModule.ConnectGetJsonArrayC(18, url, "", ApiConnectModule.Default_Timeout,
                    MainModule.apiConnectInterFace, false);
        } else {
            // Offline at creation, nothing is requested and the empty panel stays until the
            // activity is recreated.
            clRegular.setVisibility(View.INVISIBLE);
            clEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onStop, so the receiver is active only between these two
        // callbacks.
        registerBroadcastReceiver();
        if (isOnline()) {
            try {
                // Re-sends the stored GCM status only when the GcmUpdata flag is "0" and Token is
                // non-empty; any exception from these lookups is printed and ignored.
                String gcmUpdata = log_Manager.getIntance(this).getString("GcmUpdata");
                boolean isTokenEmpty = Token.equals("");
                if (gcmUpdata.equals("0") && !isTokenEmpty) {
                    setGcmStatus(log_Manager.getIntance(this).getGcmSettingString("Gcm_Status"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        unregisterBroadcastReceiver();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With web_check set and a suspensionButton present, back cancels that button and
            // consumes the key. Otherwise the activity finishes, and the key is still passed to
            // super.
            if (iBeaconMonitorService.web_check) {
                if (suspensionButton != null) {
                    suspensionButton.cancelClick();
                    return true;
                }
            }
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initViews() {

        // Runs before initLayouts, which uses vHeight for the top bar height.
        GetProportion();
        initLayouts();
        SetNavMenu();
    }

    private void initLayouts() {

        RelativeLayout rlTop = (RelativeLayout) RelativeLayout.inflate(this, R.layout.top_menu, null);
        RelativeLayout rlTopSection = (RelativeLayout) findViewById(R.id.TopLayout);
        // The top bar gets 9% of vHeight, truncated to int; for example, vHeight 2000 gives 180
        // px.
        rlTopSection.addView(rlTop, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (vHeight * 0.09)));

        ConstraintLayout clContent = (ConstraintLayout) RelativeLayout.inflate(this, R.layout.content_billboard, null);
        RelativeLayout rlContentSection = (RelativeLayout) findViewById(R.id.ContentLayout);
        rlContentSection.addView(clContent, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Must be assigned here because setListeners, called after initViews, attaches the drawer
        // click to it.
        SideMenuBtn = (ImageView) findViewById(R.id.menu);

        TextView TaskNameTv = (TextView) findViewById(R.id.TitleTv);
        TaskNameTv.setText(getResources().getString(R.string.HistoricalTitle));

        clEmpty = (ConstraintLayout) findViewById(R.id.cl_empty);
        clRegular = (ConstraintLayout) findViewById(R.id.cl_regular);
        rvBillboard = (RecyclerView) findViewById(R.id.rv_billboard);
        // The shared right-hand top button is reused as the search button that opens showDialog.
        imgSearch = (ImageView) findViewById(R.id.RightBtnMenu);
        imgSearch.setImageResource(R.drawable.btn_search_location);
    }

    private void setListeners() {

        SideMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDrawer();
            }
        });

        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    private void initLanguages() {

        switch (language) {
            case "en":
                break;
            case "cht":
                break;
            case "jp":
                break;
        }
    }

    @Override
    public void ApiConnectFinish(int API_Index, ApiResponseData apiResponseData) {
        // Only index 18 is handled; replies with any other index are ignored.
        switch (API_Index) {
            case 18:
                // A failed status leaves the current list and panels unchanged and only logs.
                if (apiResponseData.Response_Status.equals("Success")) {
                    try {
                        mBillboardDataList.clear();
                        JSONArray jsonArray = apiResponseData.Response_J;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject billboardData = jsonArray.getJSONObject(i);
                            // ID and TOP_ORDER arrive as strings; a non-numeric value throws and
                            // lands in the catch below.
                            int id = Integer.valueOf(billboardData.getString("ID"));
                            String title = billboardData.getString("TITLE");
                            String url = billboardData.getString("url");
                            String time = billboardData.getString("CREATE_TIME");
                            int topOrder = Integer.valueOf(billboardData.getString("TOP_ORDER"));
                            mBillboardDataList.add(new BillboardData(id, title, url, time, topOrder));
                        }

                        // An empty array shows the empty panel and leaves the adapter as it was.
                        if (mBillboardDataList.size() > 0) {
                            updateList();
                            clEmpty.setVisibility(View.INVISIBLE);
                            clRegular.setVisibility(View.VISIBLE);
                        } else {
                            clRegular.setVisibility(View.INVISIBLE);
                            clEmpty.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        // Any missing key or bad number shows the empty panel; the list may be
                        // partly filled, but the adapter is not updated.
                        clRegular.setVisibility(View.INVISIBLE);
                        clEmpty.setVisibility(View.VISIBLE);
                    }
                } else {
                    pLog.e(false, "TainanBus", "Search Fail");
                }
                break;
        }
    }

    private void updateList() {

        // A new adapter is built on every successful reply; stable ids pair with the adapter's
        // getItemId, which returns the position.
        mAdapter = new BillboardAdapter(mBillboardDataList);
        mAdapter.setHasStableIds(true);
        mAdapter.setOnItemClickerListener(Billboard.this);
        rvBillboard.setHasFixedSize(true);
        rvBillboard.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvBillboard.setAdapter(mAdapter);
        // Keeps up to 100 off-screen row views before they are recycled.
        rvBillboard.setItemViewCacheSize(100);
        // Copies the same list into the adapter again, then redraws every row.
        mAdapter.updateAll(mBillboardDataList);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(String title, String url) {
        if (url.contains("http://") || url.contains("https://")) {
            WebViewDialog webViewDialog = new WebViewDialog(Billboard.this, title, url);
        }
    }

    private void showDialog() {

        Display mDisplay = getWindowManager().getDefaultDisplay();
        int screenWidth = mDisplay.getWidth();
        int screenHeight = mDisplay.getHeight();
        // Integer division happens before multiplication. For a 1080 x 1920 screen: 1080/10*9 =
        // 972 and 1920/20*8 = 768. For a 1085 px width the result is still 972.
        int dialogWidth = screenWidth / 10 * 9;
        int dialogHeight = screenHeight / 20 * 8;
        mDialog = new Dialog(this, R.style.DialogRegular);
        mDialog.setContentView(R.layout.dialog_search);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        params.width = dialogWidth;
        params.height = dialogHeight;

        TextView tvName = (TextView) mDialog.findViewById(R.id.tv_name);
        // Declared final so the OK listener can read the typed text.
        final EditText etSearch = (EditText) mDialog.findViewById(R.id.et_search);
        TextView tvOk = (TextView) mDialog.findViewById(R.id.tv_ok);
        TextView tvCancel = (TextView) mDialog.findViewById(R.id.tv_cancel);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String keyword = etSearch.getText().toString();
                // The keyword goes into the URL percent-encoded and can be empty; the reply comes back
                // through the same index 18 handler.
                String url = BillboardURLFromJNI() + "?Lang=" + language + "&Mode=" + TEST_MODE + "&Kw=" + Uri.encode(keyword);
                apiConnectModule.ConnectGetJsonArrayC(18, url, "", ApiConnectModule.Default_Timeout,
                        MainModule.apiConnectInterFace, false);
                // The dialog closes right after sending, without waiting for the reply.
                mDialog.cancel();
            }
        });

        mDialog.show();
    }

    //資料回傳監聽
    private void registerBroadcastReceiver() {

        // Prevents a second registration if onResume runs again before onStop has cleared the
        // field.
        if (mBroadcastReceiver == null) {

            pLog.e(false, "TainanBus", "registerBroadcastReceiver");

            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    pLog.i(false, "TainanBus", "onReceive : " + intent.getAction().toString());

                    if (intent != null && intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {
                        String routeName = intent.getStringExtra("routeName");
                        String stationName = intent.getStringExtra("stationName");
                        String arriveTime = intent.getStringExtra("arriveTime");
                        // The dialog goes to whatever activity AppActivityManager reports as
                        // current, which need not be this screen; it is skipped when there is none
                        // or it is finishing.
                        Activity activity = AppActivityManager.getCurrentActivity();
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(() -> {
                                // Only MainModule subclasses provide showDialogSmartWaitingComing;
                                // other activities get no dialog.
                                if (activity instanceof MainModule) {
                                    ((MainModule) activity).showDialogSmartWaitingComing(activity, routeName, stationName, arriveTime);
                                }
                            });
                        } else {
                            pLog.w(false, "TainanBus", "No active Activity, cannot show dialog");
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("tainanBus.ShowDialogSmartWaitingComing");
            // On API 33 and above the receiver is registered as not exported, so only broadcasts
            // from this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mBroadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mBroadcastReceiver, intentFilter);
            }
        }
    }

    //資料回傳監聽
    private void unregisterBroadcastReceiver() {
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
