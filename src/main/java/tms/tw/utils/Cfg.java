/*
 * Holds app-wide constants: timeouts and delays, server base addresses, action strings, feature
 * switches, the cipher transformation name, permission request codes and input length caps. Every
 * field is a static final primitive or String set from a literal, so Java copies its value into
 * each class that reads it at compile time. After changing one, those classes must be rebuilt for
 * the change to reach them.
 */
package tms.tw.utils;

// Config class

public class Cfg {

    /**
     * TIMEOUT_60 and TIMEOUT_5 hold 60000 and 5000, a thousand times their suffixes. That is the
     * same scale as TimeDelay, whose note gives 30000 as 30 seconds.
     */
    final public static int TIMEOUT = 30000;
    final public static int TIMEOUT_60 = 60000;
    final public static int TIMEOUT_5 = 5000;
    final public static int TIMEOUT_test = 1000;

    public static final String LogTag = "TainanBus";
    public static final String AppName = "TainanBus";
    public static final String SERVER_NewTNBusWeb = "https://transit.example/NewTNBusWeb/APIs/";

    /**
     * SERVER_IMP and SERVER_97 hold the same address, so using one in place of the other changes
     * nothing while their values stay equal.
     */
    public static final String SERVER_IMP = "https://transit.example/IMP/jsp/";//imp
    public static final String SERVER_97 = "https://transit.example/IMP/jsp/";//97

    /**
     * Receivers match action strings exactly. HttpRestful uses the action tag it is given as the
     * broadcast Intent action, so a request and its listener must use the same constant. Unlike
     * the others, actSmartWaitingBulletin's value keeps the act prefix.
     */
    public static final String actGetBusRouteForMAP = "tainanBus.GetBusRouteForMAP";
    public static final String actCallDriver = "tainanBus.CallDriver";
    public static final String actGetBusLocationNow = "tainanBus.GetBusLocationNow";
    public static final String actGetAttachBusLocationNow = "tainanBus.GetAttachBusLocationNow";
    public static final String actGetIdentityCode = "tainanBus.GetIdentityCode";
    public static final String actGetPathTimeTableStatus = "tainanBus.GetPathTimeTableStatus";
    public static final String actGetOperationsStatus = "tainanBus.GetOperationsStatus";
    public static final String actEstimatedToArrive = "tainanBus.EstimatedToArrive";
    public static final String actGetSmartWaitingInfo = "tainanBus.GetSmartWaitingInfo";
    public static final String actSetSmartWaitingInfo = "tainanBus.SetSmartWaitingInfo";
    public static final String actShowDialogSmartWaitingComing = "tainanBus.ShowDialogSmartWaitingComing";
    public static final String actSettingUser = "tainanBus.SettingUser";
    public static final String actOrderTaxi = "tainanBus.OrderTaxi";
    public static final String actCallAPI_OrderTaxi = "tainanBus.CallAPI_OrderTaxi";
    public static final String actToSettingPage = "tainanBus.ToSettingPage";
    public static final String actToMainPage = "tainanBus.ToMainPage";
    public static final String actSmartWaitingBulletin = "tainanBus.actSmartWaitingBulletin";
    public static final String actSetOrderFromMyFavorite = "tainanBus.SetOrderFromMyFavorite";
    public static final String actSetFCMToken = "tainanBus.SetFCMToken";
    public static final String actGetOrderHistory = "tainanBus.GetOrderHistory";
    public static final String actGetOrderFromMyFavorite = "tainanBus.GetOrderFromMyFavorite";
    public static final String actCallAPI_AddOrderFromMyHistory = "tainanBus.CallAPI_AddOrderFromMyHistory";
    public static final String actCallAPI_RemoveOrderFromMyFavorite = "tainanBus.CallAPI_RemoveOrderFromMyFavorite";

    public static final int ToastDuration = 5000;
    public static final int TimeDelay = 30000;  // 30 sec.

    public static final String packageName = "tms.tw.governmentcase.TainanBus";

    public static final String taxiInfoURL = "https://transit.example/DRTS/jsp/drts/DrtsReservationHelp.html";
    public static final String feedbackURL = "feedback@transit.example";
    public static final String feedbackTitle = "大台南公車意見反映";

    public static final boolean testSmartWaiting = false;
    public static final boolean testSmartWaitingBulletin = false;
    public static final boolean isDebugMode = false;
    public static final boolean supportMayDay = false;

    public static final boolean isSendLog = true;
    public static final String KEY_FCM_TOKEN = "KEY_FCM_TOKEN";

    /**
     * Fits the tf argument of pAES. CBC needs a 16-byte IV, which pAES's decrypt checks as at
     * least 16 bytes. PKCS5Padding pads the last block, so plaintext of any length can be
     * encrypted.
     */
    final public static String aes_transformation = "AES/CBC/PKCS5Padding";

    /**
     * The two request codes must stay distinct so that a permission result can be matched to the
     * request that asked for it.
     */
    public static final int permissionLocation = 6600;
    public static final int permissionCallPhone = 6601;

    public static final int LengthLimitation_normal = 50;
    public static final int LengthLimitation_Email = 70;

    public static final int connectTimeout = 30;     //連線網址的timeout時間
    public static final int readTimeout = 30;        //連線後讀取回傳資料的timeout時間

}
