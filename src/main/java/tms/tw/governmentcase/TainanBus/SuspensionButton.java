package tms.tw.governmentcase.TainanBus;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import tms.share.manager.log_Manager;

/**
 * 懸浮按鈕自定義類別
 * */
public class SuspensionButton implements View.OnTouchListener {

    Activity activity;
    private GestureDetector mGestureDetector;
    private ListView informationListLv;
    private  InformationAdapter informationAdapter;
    private DisplayMetrics dm = null;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mStatusBarHeight;
    private int mLastX; // 上次的X軸
    private int mLastY; // 上次的Y軸
    private int mStartX; // 起始的X軸
    private int mStartY; // 起始的Y軸
    private int mNavigationBarHeight = 0; // 記住虛擬按鍵高度
    private boolean suspensionbutton_check = false;
    private int temp_x;
    private int temp_y;
    // UI
    private FrameLayout rootLayout = null;
    private RelativeLayout mlayout = null;
    private LinearLayout mAnimationlayout = null;
    private LinearLayout backgroundLayout = null;
    private LinearLayout informationLayout = null;
    private ImageView right = null;
    // 拖曳後不執行點擊事件
    private boolean isMove;


    public SuspensionButton(Activity activity){

        // 使用懸浮按鈕的activity
        this.activity = activity;
        initView();

        // A stored "beaconX" of -1 is taken to mean no position has been saved yet, so the intro
        // animation runs only on first use.
        if (log_Manager.getIntance(activity).getInt("beaconX") == -1){

            // 尚未記錄按鈕位置，先播放動畫
            createAnimationView();
            playAnimation();
        }
        else {

            // 依已記錄的位置建立按鈕
            createButtonView();
        }
    }


    /**
     * @Description 判斷 activity 是否已經 destroy
     * @return true: 尚未 destroy ，但有可能是 finishing
     *         false: activity 已經 destroyed
     */
    private boolean activityCheck() {

        // A null activity counts as not destroyed, so later calls on activity still run.
        if (activity == null)
            return true; //尚未 Destroy ，但有可能是 finishing
        else if (activity.isDestroyed() == false)
            return true; //尚未 Destroy ，但有可能是 finishing
        else
            return false; //已經 Destroy
    }


    /**
     * initView 獲取以下參數
     * 螢幕寬度、螢幕高度、狀態列高度、虛擬按鍵高度、rootLayout
     */
    private void initView(){

        if (activityCheck()) {

            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                dm = activity.getResources().getDisplayMetrics();
                mScreenWidth = dm.widthPixels; // 螢幕寬度
                mScreenHeight = dm.heightPixels; // 螢幕高度
            }

            // 獲取狀態列高度的方式
            Rect frame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            mStatusBarHeight = frame.top; // 狀態列高度的方式

            // frame.top can be 0 before the window has been laid out. The framework dimension is
            // read by reflection instead, and on failure the height stays 0.
            if (mStatusBarHeight <= 0) {
                try {
                    Class<?> c = Class.forName("com.android.internal.R$dimen");
                    Object obj = c.newInstance();
                    Field field = c.getField("status_bar_height");
                    int x = Integer.parseInt(field.get(obj).toString());
                    mStatusBarHeight = activity.getResources().getDimensionPixelSize(x);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            if (checkNavigationBar()) {

                Display display = activity.getWindowManager().getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                Class c;
                try {
                    c = Class.forName("android.view.Display");
                    Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
                    method.invoke(display, dm);

                    // 取得虛擬按鍵高度
                    mNavigationBarHeight = dm.heightPixels - mScreenHeight;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The decor view is cast to FrameLayout because every overlay here is added to it with
            // FrameLayout.LayoutParams.
            rootLayout = (FrameLayout) activity.getWindow().getDecorView();
        }
    }

    /**
     * @Description 判斷有無虛擬按鍵 (navigation key)
     * @return true: 有虛擬按鍵
     *         false: 無虛擬按鍵
     */
    public boolean checkNavigationBar() {
        boolean haveNav = false;
        Resources rs = activity.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            haveNav = rs.getBoolean(id);
        }

        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // This property overrides the resource flag. "1" means no navigation bar and "0"
            // forces one; any other value keeps the resource result.
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");

            // 判斷有無虛擬按鍵條
            if ("1".equals(navBarOverride)) {
                haveNav = false;
            } else if ("0".equals(navBarOverride)) {
                haveNav = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return haveNav;
    }


    /**
     * 建立動畫頁面
     */
    private void createAnimationView(){

        if (rootLayout != null) {

            mAnimationlayout = (LinearLayout) LinearLayout.inflate(activity, R.layout.suspension_button_animation, null);
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            param.gravity = Gravity.CENTER;
            rootLayout.addView(mAnimationlayout, param);
        }
    }


    /**
     * 播放懸浮按鈕移動動畫
     */
    private void playAnimation() {

        if (rootLayout != null && mAnimationlayout != null) {

            // 設定懸浮按鈕移動位置
            log_Manager.getIntance(activity).setInt("beaconX", (int) Math.abs(mScreenWidth - mScreenWidth * 0.18));
            // The animation's end point is saved as the button position before it plays, so
            // createButtonView in onAnimationEnd finds a stored position. For example, at
            // 1080x1920 with no navigation bar, beaconX = 1080 - 194.4 = 885 and beaconY = 576 +
            // 97.2 = 673.
            log_Manager.getIntance(activity).setInt("beaconY", (int) Math.abs((mScreenHeight + mNavigationBarHeight) * 0.3 + mScreenWidth * 0.09));

            ImageButton floatingImageView = (ImageButton) mAnimationlayout.findViewById(R.id.floating_imageView);
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.translate);
            floatingImageView.startAnimation(animation);

            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // The animation layer must be removed before the real button is added, or both
                    // would stay stacked on the decor view.
                    rootLayout.removeView(mAnimationlayout);
                    createButtonView();
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
        }
    }


    /**
     * 創建懸浮按鈕
     */
    private void createButtonView() {

        if (activityCheck()) {

            if (rootLayout != null) {

                // The drag backdrop is screen height tall. It is hidden until a move starts and is
                // hidden again on release.
                backgroundLayout = setBackInfoLayout(R.layout.suspension_background, mScreenHeight);
                backgroundLayout.setVisibility(View.GONE);

                informationLayout = setBackInfoLayout(R.layout.ctl_information, ViewGroup.LayoutParams.MATCH_PARENT);
                informationListLv = (ListView) informationLayout.findViewById(R.id.information_list);
                informationLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        cancelClick();
                    }
                });
                informationLayout.setVisibility(View.GONE);

                mlayout = (RelativeLayout) RelativeLayout.inflate(activity, R.layout.suspension_button, null);

                // 設定 notification 圖標
                right = (ImageView) mlayout.findViewById(R.id.inforright);
                // The badge icon is 4.5% of the screen width, e.g. 48px on a 1080-wide screen.
                int width = (int) Math.abs(mScreenWidth * 0.045);
                right.getLayoutParams().width = width;
                right.getLayoutParams().height = width;

                // 通知檢查
                int number = numbercheck(iBeaconMonitorService.Suspensionarray);
                // The badge shows only when at least one message is still "new".
                if (number != 0){

                    Bitmap bit = drawTextAtBitmap(activity, String.valueOf(number));
                    right.setImageBitmap(bit);
                    right.setVisibility(View.VISIBLE);
                }
                else
                    right.setVisibility(View.GONE);

                // 將懸浮按鈕加入至首頁 view
                rootLayout.addView(mlayout, createLayoutParams(log_Manager.getIntance(activity).getInt("beaconX"),  log_Manager.getIntance(activity).getInt("beaconY"), 0, 0));

                // 雙擊事件及點擊事件
                mGestureDetector = new GestureDetector(activity, new MyGestureListener());
                mlayout.setOnTouchListener(SuspensionButton.this);
            }
        }
    }


    /**
     * 產生自定義 view
     * @param layout layout Id
     * @param hight  hight value
     */
    private LinearLayout setBackInfoLayout(int layout, int hight){

        LinearLayout view = (LinearLayout) LinearLayout.inflate(activity, layout, null);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hight);
        param.gravity = Gravity.CENTER;
        rootLayout.addView(view, param);

        return view;
    }

    /**
     * 移除懸浮按鈕相關頁面
     * */
    public void clearView(){

        rootLayout.removeView(mlayout);
        rootLayout.removeView(backgroundLayout);
        rootLayout.removeView(informationLayout);
    }


    /**
     * 手動關閉 ctl 頁面
     */
    public void cancelClick(){

        suspensionbutton_check = false;
        iBeaconMonitorService.web_check = false;
        // Uses the same pairing as the tap handler: layout() repositions immediately, and
        // setLayoutParams keeps the position on later layout passes.
        mlayout.layout(temp_x, temp_y, 0, 0);
        mlayout.setLayoutParams(createLayoutParams(temp_x, temp_y, 0, 0));
        informationLayout.setVisibility(View.GONE);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // While the information panel is open, dragging is ignored, but events still reach the
        // gesture detector.
        if (suspensionbutton_check == false){

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each new touch resets isMove, so only the gesture that dragged suppresses
                    // its own tap.
                    isMove = false;
                    mLastX = (int) event.getRawX();
                    mLastY = (int) event.getRawY();
                    mStartX = (int) event.getRawX();
                    mStartY = (int) event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:

                    backgroundLayout.setVisibility(View.VISIBLE);
                    int dx = (int) event.getRawX() - mLastX;
                    int dy = (int) event.getRawY() - mLastY;

                    int left = v.getLeft() + dx;
                    int top = v.getTop() + dy;
                    int right = v.getRight() + dx;
                    int bottom = v.getBottom() + dy;

                    // 判斷是否越懸浮按鈕左邊界
                    if (left < 0) {
                        left = 0;
                        right = left + v.getWidth();
                    }

                    // 判斷是否越懸浮按鈕右邊界
                    if (right > mScreenWidth) {
                        right = mScreenWidth;
                        left = right - v.getWidth();
                    }

                    // 判斷是否越懸浮按鈕頂部邊界
                    if (top < mStatusBarHeight + 2) {
                        // The 2px gap keeps the button just below the status bar.
                        top = mStatusBarHeight + 2;
                        bottom = top + v.getHeight();
                    }

                    // 判斷是否越懸浮按鈕底部邊界
                    if (bottom > mScreenHeight) {

                        bottom = mScreenHeight;
                        top = bottom - v.getHeight();
                    }

                    // Only the view bounds change during a drag. LayoutParams are left alone, so
                    // moveNearEdge reads the dragged position from getLeft and getTop.
                    v.layout(left, top, right, bottom);
                    mLastX = (int) event.getRawX();
                    mLastY = (int) event.getRawY();
                    break;

                case MotionEvent.ACTION_UP:
                    backgroundLayout.setVisibility(View.GONE);

                    // 拖曳直向下超過螢幕高度 8/11 時移除懸浮按鈕
                    int moveDown_bound_x = Math.abs((mScreenHeight * 8) / 11);
                    if (v.getTop() >= moveDown_bound_x) {

                        iBeaconMonitorService.user_check = false;
                        clearView();
                        return true;
                    }
                    else {

                        float endX = event.getRawX();
                        float endY = event.getRawY();
                        // Movement of more than 5px from the touch start counts as a drag. It then
                        // snaps to an edge, and the tap is suppressed.
                        if (Math.abs(endX - mStartX) > 5 || Math.abs(endY - mStartY) > 5) {
                            // 偏移大於5的时候認為是拖動
                            moveNearEdge();
                            isMove = true;
                        }
                    }
                    break;
            }
        }

        // 雙點及點擊事件
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * 設置SinglTapConfirmed，區分單擊事件和雙擊事件
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

            // A tap that ends a drag opens nothing.
            if (!isMove) {

                try {
                    if (suspensionbutton_check == false && iBeaconMonitorService.Suspensionarray != null) {

                        // The panel opens only when there is at least one message.
                        if (iBeaconMonitorService.Suspensionarray.size() != 0) {

                            suspensionbutton_check = true;

                            // Saves the position before moving so cancelClick can put the button
                            // back where the user left it.
                            temp_x = mlayout.getLeft();
                            temp_y = mlayout.getTop();

                            // Moves the button to the horizontal centre above the information
                            // panel. At 1080x1920 with no navigation bar, x = 540 - 97.2 = 442 and
                            // y = 614.4 - 194.4 = 420. layout() moves it at once, and the matching
                            // LayoutParams keep it there after the next layout pass.
                            mlayout.layout((int) Math.abs(mScreenWidth / 2 - mScreenWidth * 0.09), (int) Math.abs((mScreenHeight + mNavigationBarHeight) * 0.32 - mScreenWidth * 0.18), 0, 0);
                            mlayout.setLayoutParams(createLayoutParams((int) Math.abs(mScreenWidth / 2 - mScreenWidth * 0.09), (int) Math.abs((mScreenHeight + mNavigationBarHeight) * 0.32 - mScreenWidth * 0.18), 0, 0));

                            informationLayout.setVisibility(View.VISIBLE);
                            iBeaconMonitorService.web_check = true;
                            ListSetting(iBeaconMonitorService.Suspensionarray.size());
                        }
                    }
                }
                catch (Exception e){

                    // On any failure the shared flags are reset, so the button can take taps
                    // again.
                    e.printStackTrace();
                    iBeaconMonitorService.user_check = false;
                    iBeaconMonitorService.web_check = false;
                    suspensionbutton_check = false;
                }
            }

            return super.onSingleTapConfirmed(event);
        }
    }


    /**
     * 根據資訊的多寡設定 list view
     * @param length list 的大小
     */
    private void ListSetting(int length){

        // The list weight grows with the message count and is capped at 4, so more than four items
        // scroll.
        switch (length){

            case 1:
                ((LinearLayout.LayoutParams) informationListLv.getLayoutParams()).weight = 1;
                informationListLv.setLayoutParams((LinearLayout.LayoutParams) informationListLv.getLayoutParams());
                break;

            case 2:
                ((LinearLayout.LayoutParams) informationListLv.getLayoutParams()).weight = 2;
                informationListLv.setLayoutParams((LinearLayout.LayoutParams) informationListLv.getLayoutParams());
                break;

            case 3:
                ((LinearLayout.LayoutParams) informationListLv.getLayoutParams()).weight = 3;
                informationListLv.setLayoutParams((LinearLayout.LayoutParams) informationListLv.getLayoutParams());
                break;

            default:
                ((LinearLayout.LayoutParams) informationListLv.getLayoutParams()).weight = 4;
                informationListLv.setLayoutParams((LinearLayout.LayoutParams) informationListLv.getLayoutParams());
                break;
        }

        informationAdapter = new InformationAdapter(activity);
        informationListLv.setAdapter(informationAdapter);
        informationListLv.setOnItemClickListener(informationAdapter);
    }


    public class InformationAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        Context ctx;

        public InformationAdapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            return iBeaconMonitorService.Suspensionarray.size();
        }

        @Override
        public Object getItem(int position) {
            return iBeaconMonitorService.Suspensionarray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LinearLayout linearLayout;
            if (convertView == null) { // if it's not recycled, initialize some
                linearLayout = (LinearLayout) LinearLayout.inflate(ctx, R.layout.item_infroamtion, null);
                // Row height is 7% of the screen height, e.g. 134px at 1920.
                linearLayout.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Math.abs(mScreenHeight * 0.07)));
            } else {
                linearLayout = (LinearLayout) convertView;
            }

            ImageView iv = (ImageView) linearLayout.findViewById(R.id.ReadIv);
            TextView txv = (TextView) linearLayout.findViewById(R.id.TitleTv);
            TextView banner = (TextView) linearLayout.findViewById(R.id.banner);
            txv.setText(iBeaconMonitorService.Suspensionarray.get(position).get("title").toString());

            // Every entry must have a "readstate" value. Only "new" gets the bold title and the
            // new icon.
            if (iBeaconMonitorService.Suspensionarray.get(position).get("readstate").equals("new")){

                iv.setImageResource(R.drawable.menu_icon_new);
                txv.setTypeface(txv.getTypeface(), Typeface.BOLD);
            }
            else {

                iv.setImageResource(R.drawable.menu_icon_old);
                txv.setTypeface(Typeface.create(txv.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            }

            // The divider banner is hidden on the last row only.
            if (position == iBeaconMonitorService.Suspensionarray.size()-1)
                banner.setVisibility(View.GONE);
            else
                banner.setVisibility(View.VISIBLE);

            return linearLayout;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The item is marked read first, so both the badge count and the row style reflect it
            // before the page opens.
            iBeaconMonitorService.Suspensionarray.get(position).put("readstate","old");

            // 設定infromation圖標
            int number = numbercheck(iBeaconMonitorService.Suspensionarray);
            if (number != 0){

                Bitmap bit = drawTextAtBitmap(activity, String.valueOf(number));
                right.setImageBitmap(bit);
                right.setVisibility(View.VISIBLE);
            }
            else
                right.setVisibility(View.GONE);

            notifyDataSetChanged();

            // 將所選資訊傳至 WebviewInformation 顯示
            Bundle bundle = new Bundle();
            bundle.putString("title",iBeaconMonitorService.Suspensionarray.get(position).get("title").toString());
            bundle.putString("url",iBeaconMonitorService.Suspensionarray.get(position).get("url").toString());
            bundle.putString("name",iBeaconMonitorService.Suspensionarray.get(position).get("name").toString());
            bundle.putString("page","Suspension");

            Intent intent = new Intent();
            intent.putExtras(bundle);
            // The intent carries FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(activity, WebviewInformation.class);

            activity.startActivity(intent);
        }
    }

    /**
     * 將懸浮按鈕移動至最近的左右邊緣
     * */
    private void moveNearEdge(){

        int start = mlayout.getLeft();
        int end;
        // Snaps to whichever side holds the button centre. With a 194-wide button at left 400, the
        // middle is 497, which is at most 540, so it goes to the left edge at 0.
        int middle = mlayout.getWidth() / 2 + start;
        if (middle <= mScreenWidth / 2)
            end = 0;
        else
            end = mScreenWidth - mlayout.getWidth();

        // 移動後儲存懸浮按鈕位置狀態
        log_Manager.getIntance(activity).setInt("beaconX", end);
        log_Manager.getIntance(activity).setInt("beaconY", mlayout.getTop());

        ValueAnimator va = ValueAnimator.ofInt(start, end);
        va.setDuration(500);
        va.setRepeatCount(0);

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int current = (Integer) animation.getAnimatedValue();
                // Only the left margin is animated. The top margin is taken from the current top,
                // so the vertical drag position is kept.
                mlayout.setLayoutParams(createLayoutParams(current, mlayout.getTop(), 0, 0));
            }
        });

        va.start();
    }


    /**
     * @Description 建立懸浮按鈕參數
     * @param x 懸浮按鈕 x 座標
     * @param y 懸浮按鈕 y 座標
     * @return 建立好的懸浮按鈕參數
     */
    private FrameLayout.LayoutParams createLayoutParams(int x, int y, int right, int bottom) {

        // The button is always a square of 18% of the screen width, e.g. 194px at 1080. The right
        // and bottom arguments only set margins.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int) Math.abs((mScreenWidth * 0.18)), (int) Math.abs((mScreenWidth * 0.18)));
        param.setMargins(x, y, right, bottom);

        return param;
    }

    /**
     * 計算用戶訊息中的新訊息數量
     * @param array 該用戶訊息資料
     */
    private int numbercheck(ArrayList<HashMap<String, Object>> array){

        int number = 0;

        // Counts entries whose "readstate" equals "new". An empty list gives 0, which hides the
        // badge.
        for (int i=0;i<array.size();i++)
            if (array.get(i).get("readstate").equals("new"))
                number +=1;

        return number;
    }

    /**
     * 利用Canvas繪圖取數字
     * @param activity 該頁面
     * @param count 數字字串
     */
    private Bitmap drawTextAtBitmap(Activity activity, String count) {

        Bitmap background = BitmapFactory.decodeResource(activity.getResources(), R.drawable.information_number);
        Bitmap textoverlayBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);

        // 在背景圖上繪製數字
        Canvas canvas = new Canvas(textoverlayBitmap);
        Paint mPaint = new Paint();
        canvas.drawBitmap(background, 0, 0, mPaint);

        // 使用 canvas.drawText 畫文字
        mPaint.setColor(Color.parseColor("#FFFFFF"));
        // Text size is two thirds of the background width, e.g. 32 for a 48px image.
        mPaint.setTextSize(((background.getWidth()) / 3) * 2);

        // Counts of three or more digits get only the background image with no number.
        switch (String.valueOf(count).length()){

            // 依位數粗略取文字置中的位置，三位數以上不繪製
            case 1:
                canvas.drawText(count, (background.getWidth() / 3) - 4 , background.getHeight() - (background.getHeight() / 3) + 10, mPaint);
                break;

            case 2:

                canvas.drawText(count, (background.getWidth() / 3) / 2 - 10 , background.getHeight() - (background.getHeight() / 3) + 10, mPaint);
                break;
        }

        return textoverlayBitmap;
    }
}
