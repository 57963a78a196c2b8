/*
 * Sends HTTP requests to the bus backend through Volley and turns each reply into a single shared
 * ApiResponseData, which is handed back through ApiConnectInterFace. Each Connect method builds a
 * string, JSON-object or JSON-array request for GET or POST, adds a Cookie header if one is given,
 * and decodes the body with the reply's charset; it can also attach the reply headers. The plain
 * methods queue their requests on mQuery, and the methods ending in C use mQueryC, which is built
 * on a HurlStack. Both queues are created on first use. Volley then calls ResponseSuccessString,
 * ResponseSuccessJson or ResponseError, which reset and refill apiResponseData and route it by the
 * sign of requestId. cancelQuery drops both queues so that later calls build new ones, while conn
 * logs and posts through HttpRestful without touching apiResponseData.
 */
package tms.tw.governmentcase.TainanBus;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tms.tw.utils.HttpRestful;
import tms.tw.utils.pLog;

/**
 * One instance owns its two queues and one apiResponseData, so replies to overlapping requests on
 * the same instance are written into the same object. A listener should take what it needs inside
 * its callback, because the next reply resets and refills that object.
 */
public class ApiConnectModule {

    // 不帶cookie
    public static final String Not_Cookie="";


    // 連線成功及資料部分成功狀態
    public static final String Msg_SUCCESS="Success";
    // 逾時狀態
    public static final String Msg_TIME_ERROR="TimeOut";
    // 資料錯誤
    public static final String Msg_ERROR="error";
    // 連線成功但JSON有誤
    public static final String Msg_JSONERROR="JSON_error";
    // 連線成功及資料錯誤狀態 <param_err>
    public static final String Msg_ParameterERROR="Parameter_ERROR";

    // 路線查詢
    public static final int Msg_AllRouteSelect=1;
    // 公車抵達查詢
    public static final int Msg_EstimatedToArrive=2;
    // 設定到站提醒
    public static final int Msg_SetUpAlert=3;
    // 取得到站提醒
    public static final int Msg_GetUpAlert=4;
    // 最愛API
    public static final int Msg_GetFavorite=5;
    // gcm token API
    public static final int Msg_GcmRequest=6;
    // 路線站序
    public static final int Msg_RouteStop=7;
    // 取得票價資訊
    public static final int Msg_FareRequest=8;
    // 轉乘資訊
    public static final int Msg_CrossRoutesForStopId=9;
    // 行車計算 Get
    public static final int Msg_GetTravelPlan=10;
    // 附近站牌
    public static final int Msg_NearByStop=11;
    // 跑馬燈
    public static final int Msg_Marquee=12;
    // 路線歷史軌跡
    public static final int Msg_GetHistorical=13;
    // 為你推薦
    public static final int Msg_KeyWord=14;
    // 蒞台品質
    public static final int Msg_SetKPI=15;
    // Google Keyword Request
    public static final int Msg_GoogleKeywordRequest=16;
    // 版本
    public static final int Msg_VERSION=17;
    // 廣播資料
    public static final int Msg_BILLBOARD=18;
    // 取得流水號
    public static final int Msg_GetIdentityCode=19;
    // 設定使用者軟體註冊碼
    public static final int Msg_SettingUser=20;
    // 約攜車
    public static final int Msg_OrderTaxi=21;
    // 區域定義圍籬查詢
    public static final int Msg_ControlAreaQuery=22;
    // 下單歷史
    public static final int Msg_GetOrderHistory=23;
    // 從我的最愛路線 "直接" 約車
    public static final int Msg_GetOrderFromMyFavorite=24;
    // 從我的最愛路線 "設定" 直接約車
    public static final int Msg_SetOrderFromMyFavorite=25;
    // 取得該站牌對應路線列表的時序資料
    public static final int Msg_GetPathTimeTableStatus=26;
    // 取得智慧型待車區資料
    public static final int Msg_GetSmartWaitingInfo=27;
    // 設定智慧型待車區
    public static final int Msg_SetSmartWaitingInfo=28;
    // 輸入路線代碼後，回傳該路線之所有經過站點資訊
    public static final int Msg_GetBusRouteForMAP=29;
    // 路線所有車輛資訊
    public static final int Msg_GetOperationsStatus =39;
    // 取得單一路線車輛目前位置資訊
    public static final int Msg_GetBusLocationNow=40;
    // 取得Ubike站點
    public static final int Msg_GetUbikeStation =41;
    // 根據路線唯一ID，回傳該路線所有「短租站」之資訊
    public static final int Msg_GetUbikeInfoByStationID =42;
    // 根據youbikeID,回傳該youbike站之資訊
    public static final int Msg_GetUbikeInfoByYoubikeID =43;

    // 根據路線唯一ID，回傳該路線同場格列表。 用Route_UID
    public static final int Msg_GetAttachRouteList =44;
    // 取得該路線附屬站資料，回傳該路線所有站資訊
    public static final int Msg_GetAttachRouteStationInfo =45;
    // 取得該路線路徑資料，回傳該路線所有站的路徑資訊
    public static final int Msg_GetAttachRoutePath =46;
    // 路線youbike,路線有cid的情況
    public static final int Msg_GetAttachRouteUbikeInfo =47;
    // 智慧待車區公告
    public static final int Msg_GetSmartWaitingBulletin =48;
    /**
     * Like every id declared here, 402 is non-negative, so a request made with it is answered
     * through ApiConnectFinish; only a negative requestId is answered through ApiConnectMain.
     */
    public static final int Msg_GetAttachBusLocationNow=402;

    //上傳型態
    public static String POST="POST",GET="GET",PUT="PUT",DELETE="DELETE";

    /**
     * ErrorCode compares a string reply's whole body against these backend error replies. On a
     * match, that text becomes Response_Status in place of Msg_SUCCESS and nothing is parsed. A
     * body that merely contains one of them, or has extra text around it, does not match.
     */
    private static final String Msg_ERROR_MESSAGE[]={
            "err04",
            "err03",
            "err02",
            "err06",
            "err01",
            "err"};

    //接收型態
    public static final int ArrayList=10001;
    /**
     * These receive-type constants share their names with imported classes. Where a bare name such
     * as JSONArray is used as a value, as a switch case or an argument, Java resolves it to this
     * int field; in new JSONArray(...) it still means the class.
     */
    public static final int JSONArray=10002;
    /**
     * When a string request passes this value as ResponseDataType, the decoded body is kept
     * unparsed in Response_S.
     */
    public static final int String=10003;
    /**
     * The JSON-object requests pass this value (10004) to ResponseSuccessJson internally; a string
     * request can also ask for it to have its body parsed into Response_O.
     */
    public static final int JSONObject=10004;


    // 預設逾時 10 秒、不重試
    public static final DefaultRetryPolicy Default_Timeout=new DefaultRetryPolicy(10000, 0, 1.0f);

    /**
     * Queue for the plain Connect methods, created lazily; it is null until the first such request
     * and becomes null again after cancelQuery.
     */
    private RequestQueue mQuery=null;
    /**
     * Queue for the methods ending in C, built on a HurlStack. It is kept separate from mQuery,
     * and cancelQuery empties and stops both.
     */
    private RequestQueue mQueryC=null;

    /**
     * Matches every request, so cancelAll empties a whole queue whatever tags the requests carry.
     */
    private static final RequestQueue.RequestFilter ALL_REQUESTS = new RequestQueue.RequestFilter() {
        @Override
        public boolean apply(Request<?> request) {
            return true;
        }
    };

    /**
     * Used only when a queue is created; conn replaces it, which affects queues built later but
     * not a queue that already exists.
     */
    private Context context;

    /**
     * Reused for every reply on this instance: each handler resets it, fills it and passes this
     * same object to the listener.
     */
    public ApiResponseData apiResponseData=new ApiResponseData();

    public ApiConnectModule(Context context){
        this.context=context;
    }
    /**
     * Returns true only before any request has built a queue, or after cancelQuery has cleared
     * both; a single live queue makes it return false.
     */
    public boolean isQueryCanceled(){
        return mQuery == null && mQueryC==null;
    }
    /**
     * Each queue is used only by this module, so every request in it is cancelled and the queue
     * is stopped. Dropping the reference makes the next request build a new queue.
     */
    public void cancelQuery(){
        if(mQuery!=null){
            mQuery.cancelAll(ALL_REQUESTS);
            mQuery.stop();
            mQuery = null;
        }

        if(mQueryC!=null){
            mQueryC.cancelAll(ALL_REQUESTS);
            mQueryC.stop();
            mQueryC = null;
        }
    }

    /**
     * 這個函式是一般的POST連線。
     * @param requestId (請填入本函式用到的MSG編號。)
     * @param url (填入連線網址)
     * @param retry (填入再試連次數、毫秒數、倍增量)
     * @param ResponseDataType (填入接收格式)
     * @param apiConnectInterFace (填入接口)
     * @param PostData (填入參數的Map)
     */
    public synchronized void ConnectPost(final int requestId, String url, final String Cookies, final DefaultRetryPolicy retry,
                                         final int ResponseDataType, final ApiConnectInterFace apiConnectInterFace, final HashMap<String,String> PostData,final Boolean HeadersResult){

        // Cookies must be non-null: an empty string such as Not_Cookie sends no Cookie header, and
        // any other value is sent as it is. HeadersResult is unboxed inside the request, so it
        // must be non-null as well.
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // By default Volley delivers callbacks on the main thread, so
                        // ResponseSuccessString and the listener it calls run there.
                        ResponseSuccessString(response, requestId, ResponseDataType, apiConnectInterFace, HeadersResult);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ResponseError(error, requestId, apiConnectInterFace);
                    }
                }
        ) {
            @Override
            protected HashMap<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();

                // A null PostData produces an empty form body instead of failing; otherwise
                // StringRequest form-encodes every entry into the POST body.
                if (PostData != null) {
                    params.putAll(PostData);
                }

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();

                if (!Cookies.equals("")) {
                    params.put("Cookie", Cookies);
                }

                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String parsed;
                try {
                    // The charset comes from the Content-Type header and falls back to UTF-8 when
                    // the header names none, so a reply without a charset is read as UTF-8.
                    String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
                    parsed = new String(response.data, charset);
                    if (HeadersResult) {
                        // The headers travel inside the string result as the body, then the
                        // ",_&_," marker, then the header map as JSON text, for example
                        // [..],_&_,{"Content-Type":"..."}. ResponseSuccessString splits the two
                        // parts again.
                        parsed = parsed + ",_&_," + new JSONObject(response.headers).toString();
                    }

                } catch (UnsupportedEncodingException e) {
                    // If Java cannot decode the charset, a ParseError is raised; Volley passes it
                    // to the error listener, and ResponseError reports it as Msg_ERROR.
                    return Response.error(new ParseError(e));
                }

                // Cache metadata is taken from the reply headers, so Volley's cache follows what
                // the server states.
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        // The caller's policy sets the socket timeout, retry count and backoff multiplier;
        // Default_Timeout gives 10000 ms, no retries and a multiplier of 1.0.
        stringRequest.setRetryPolicy(retry);

        // The queue is created inside a synchronized method, so concurrent calls on one instance
        // cannot build two queues.
        if (mQuery == null) {
            mQuery = Volley.newRequestQueue(context);
        }
        mQuery.add(stringRequest);
    }
    /**
     * Sends postdata as a JSON body and expects a JSON object back. Unlike the string requests, a
     * body that does not parse as an object fails inside parseNetworkResponse and reaches the
     * listener through ResponseError as Msg_ERROR, not Msg_JSONERROR.
     */
    public synchronized void ConnectPostJsonObject(final int requestId, String url, final String Cookies, final DefaultRetryPolicy retry,
                                                   final ApiConnectInterFace apiConnectInterFace, JSONObject postdata,final Boolean HeadersResult){
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, url, postdata,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ResponseSuccessJson(response,requestId,JSONObject,apiConnectInterFace,HeadersResult);
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ResponseError(error,requestId,apiConnectInterFace);
            }
        })
        {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String,String>();

                if (!Cookies.equals("")) {
                    headers.put("Cookie",Cookies);
                }

                return headers;
            }


            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // The reply is decoded and parsed here rather than by JsonObjectRequest's own
                // parser, so that the header map can be added to the result before it is
                // delivered.
                try {
                    String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
                    String parsed = new String(response.data,charset);
                    JSONObject ret=new JSONObject(parsed);
                    if(HeadersResult) {
                        // The headers are stored under the key "headers"; ResponseSuccessJson
                        // moves them out again, so the listener finds them only in
                        // apiResponseData.Headers.
                        ret.put("headers", new JSONObject(response.headers));
                    }
                    return Response.success(ret,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException e){
                    return Response.error(new ParseError(e));
                }
            }
        };
        stringRequest.setRetryPolicy(retry);
        if (mQuery == null) {
            mQuery = Volley.newRequestQueue(context);
        }
        mQuery.add(stringRequest);
    }
    /**
     * Follows the same steps as ConnectPostJsonObject, but the reply must be a JSON array, and it
     * is delivered in Response_J.
     */
    public synchronized void ConnectPostJsonArray(final int requestId, String url, final String Cookies, final DefaultRetryPolicy retry,
                                                  final ApiConnectInterFace apiConnectInterFace, JSONObject postdata,final Boolean HeadersResult){
        JsonArrayRequest stringRequest = new JsonArrayRequest(Request.Method.POST, url, postdata,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ResponseSuccessJson(response,requestId,JSONArray,apiConnectInterFace,HeadersResult);
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ResponseError(error,requestId,apiConnectInterFace);
            }
        })
        {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String,String>();

                if (!Cookies.equals("")) {
                    headers.put("Cookie",Cookies);
                }

                return headers;
            }

            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
                    String parsed = new String(response.data,charset);
                    JSONArray ret=new JSONArray(parsed);
                    if(HeadersResult) {
                        // An array has no keys, so the header object is appended as one extra last
                        // element. ResponseSuccessJson reads and removes that element: a reply of
                        // 3 items has 4 here and 3 again in Response_J.
                        ret.put( new JSONObject(response.headers));
                    }
                    return Response.success(ret,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException e){
                    return Response.error(new ParseError(e));
                }
            }
        };
        stringRequest.setRetryPolicy(retry);
        if (mQuery == null) {
            mQuery = Volley.newRequestQueue(context);
        }
        mQuery.add(stringRequest);
    }

    /**
     * GET counterpart of ConnectPost: it sends no form parameters, so any query must already be in
     * url, and ResponseDataType chooses how ResponseSuccessString parses the text.
     */
    public synchronized void ConnectGet(final int requestId, String url, final String Cookies, final DefaultRetryPolicy retry,
                                        final int ResponseDataType, final ApiConnectInterFace apiConnectInterFace,final Boolean HeadersResult){


        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ResponseSuccessString(response,requestId,ResponseDataType,apiConnectInterFace,HeadersResult);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ResponseError(error,requestId,apiConnectInterFace);
                    }
                }
        ){
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String,String>();
                if (!Cookies.equals("")) {
                    headers.put("Cookie",Cookies);
                }
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String parsed;
                try {
                    String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
                    parsed = new String(response.data, charset);
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }

                // The marker is appended after decoding has succeeded; the combined text has the
                // same shape as the text built in ConnectPost.
                if(HeadersResult) {
                    parsed = parsed + ",_&_," + new JSONObject(response.headers).toString();
                }

                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        stringRequest.setRetryPolicy(retry);
        if (mQuery == null) {
            mQuery = Volley.newRequestQueue(context);
        }
        mQuery.add(stringRequest);
    }
    /**
     * Fetches a JSON object with no request body; the reply and header handling match
     * ConnectPostJsonObject.
     */
    public synchronized void ConnectGetJsonObject(final int requestId, String url, final String Cookies, final DefaultRetryPolicy retry,
                                                  final ApiConnectInterFace apiConnectInterFace,final Boolean HeadersResult){

        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ResponseSuccessJson(response,requestId,JSONObject,apiConnectInterFace,HeadersResult);
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ResponseError(error,requestId,apiConnectInterFace);
            }
        })
        {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String,String>();
                if (!Cookies.equals("")) {
                    headers.put("Cookie",Cookies);
                }
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
                    String parsed = new String(response.data,charset);
                    JSONObject ret=new JSONObject(parsed);
                    if(HeadersResult) {
                        ret.put("headers", new JSONObject(response.headers));
                    }
                    return Response.success(ret,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException e){
                    return Response.error(new ParseError(e));
                }
            }
        };
        stringRequest.setRetryPolicy(retry);
        if (mQuery == null) {
            mQuery = Volley.newRequestQueue(context);
        }
        mQuery.add(stringRequest);


    }
    /**
     * Fetches a JSON array with no request body; the header object is appended as the last
     * element, as in ConnectPostJsonArray.
     */
    public synchronized void ConnectGetJsonArray(final int requestId, String url, final String Cookies, final DefaultRetryPolicy retry,
                                                 final ApiConnectInterFace apiConnectInterFace,final Boolean HeadersResult){

        JsonArrayRequest stringRequest = new JsonArrayRequest(Request.Method.GET, url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ResponseSuccessJson(response,requestId,JSONArray,apiConnectInterFace,HeadersResult);
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ResponseError(error,requestId,apiConnectInterFace);
            }
        })
        {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String,String>();
                if (!Cookies.equals("")) {
                    headers.put("Cookie",Cookies);
                }
                return headers;
            }

            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
                    String parsed = new String(response.data,charset);
                    JSONArray ret=new JSONArray(parsed);
                    if(HeadersResult) {
                        ret.put( new JSONObject(response.headers));
                    }
                    return Response.success(ret,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException e){
                    return Response.error(new ParseError(e));
                }
            }
        };
        stringRequest.setRetryPolicy(retry);
        if (mQuery == null) {
            mQuery = Volley.newRequestQueue(context);
        }
        mQuery.add(stringRequest);

    }


    /**
     * With HeadersResult, the "headers" entry is first moved into Headers; then the status is set
     * to Msg_SUCCESS and the rest of the body is stored in Response_O. A DataType other than
     * JSONObject gives Msg_ParameterERROR, a null response gives Msg_ERROR, and in each case the
     * listener is called once.
     */
    private void ResponseSuccessJson(JSONObject response, int requestId, int DataType, ApiConnectInterFace apiConnectInterFace,boolean HeadersResult){
        apiResponseData.ClearData();
        if (response != null) {
            if (DataType == JSONObject) {
                if(HeadersResult){
                    try {
                        apiResponseData.Headers = response.getJSONObject("headers");
                        response.remove("headers");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                apiResponseData.Response_Status=Msg_SUCCESS;
                apiResponseData.Response_O = response;

            } else {
                apiResponseData.Response_Status=Msg_ParameterERROR;
            }
        } else {
            apiResponseData.Response_Status=Msg_ERROR;
        }
        // A non-negative requestId, such as Msg_RouteStop = 7, calls ApiConnectFinish; a negative
        // one, such as -1, calls ApiConnectMain. Both receive the same shared apiResponseData.
        if (requestId >= 0) {
            apiConnectInterFace.ApiConnectFinish(requestId, apiResponseData);
        } else {
            apiConnectInterFace.ApiConnectMain(requestId, apiResponseData);
        }
    }
    /**
     * The array version: with HeadersResult, the last element is taken as the header object and
     * removed before the array is stored in Response_J.
     */
    private void ResponseSuccessJson(JSONArray response, int requestId, int DataType, ApiConnectInterFace apiConnectInterFace,boolean HeadersResult){
        apiResponseData.ClearData();
        if (response != null) {
            if (DataType == JSONArray) {
                if(HeadersResult){
                    try {
                        // For an array of length 4 this reads index 3. If that element is not a
                        // JSON object, the exception is thrown before the remove, so it is only
                        // logged and the array is stored whole.
                        apiResponseData.Headers=response.getJSONObject(response.length()-1);
                        response.remove(response.length()-1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                apiResponseData.Response_Status=Msg_SUCCESS;
                apiResponseData.Response_J = response;

            } else {
                apiResponseData.Response_Status=Msg_ParameterERROR;
            }
        } else {
            apiResponseData.Response_Status=Msg_ERROR;
        }
        if (requestId >= 0) {
            apiConnectInterFace.ApiConnectFinish(requestId, apiResponseData);
        } else {
            apiConnectInterFace.ApiConnectMain(requestId, apiResponseData);
        }
    }
    /**
     * The body before the header marker is checked against the error codes first, and on a match
     * that text becomes the status. Otherwise the status starts as Msg_SUCCESS, the headers are
     * split off, and DataType selects the parse. A parse failure changes the status to
     * Msg_JSONERROR.
     */
    private void ResponseSuccessString(String response,int requestId,int DataType,ApiConnectInterFace apiConnectInterFace,boolean HeadersResult) {

        apiResponseData.ClearData();
        if (response != null) {

            // The error check must see only the body: with headers attached, the full text
            // err03,_&_,{...} would never equal err03.
            String body = HeadersResult ? response.split(",_&_,")[0] : response;
            if(!ErrorCode(body)) {
                apiResponseData.Response_Status = Msg_SUCCESS;

                if(HeadersResult) {
                    // split treats the marker as a regular expression, but it has no special
                    // characters, so it matches literally. Results[1] exists only when
                    // parseNetworkResponse appended the header part.
                    String[] Results = response.split(",_&_,");
                    response = Results[0];
                    if (Results.length > 1) {
                        try {
                            // A header part that is not valid JSON is only logged, and Headers
                            // stays as ClearData left it; the body is still parsed below.
                            apiResponseData.Headers=new JSONObject(Results[1]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }


                // If DataType matches no case, the status stays Msg_SUCCESS and no payload field
                // is set.
                switch (DataType) {
                    case ArrayList:
                        try {
                            // Each element must be a JSON object. Its keys become map keys, and
                            // each value is read with getString, which turns numbers and booleans
                            // into text; for example, [{"id":5}] gives one map {id="5"}.
                            JSONArray responseJSONA = new JSONArray(response);
                            for (int i = 0; i < responseJSONA.length(); i++) {
                                JSONObject jobj = responseJSONA.getJSONObject(i);
                                HashMap<String,String> TempHash=new HashMap<>();
                                JSONArray names=jobj.names();
                                if(names!=null) {
                                    for (int ia = 0; ia < names.length(); ia++) {
                                        String name = names.getString(ia);
                                        TempHash.put(name, jobj.getString(name));
                                    }
                                }
                                // The list is created at the first element if it does not exist,
                                // or emptied at index 0 if it does, so older rows are dropped
                                // before new ones are added. An empty array adds nothing to it.
                                if(apiResponseData.Response_A==null){
                                    apiResponseData.Response_A = new ArrayList<HashMap<String, String>>();
                                }else if(i==0) {
                                    apiResponseData.Response_A.clear();
                                }
                                apiResponseData.Response_A.add(TempHash);
                            }
                        } catch (JSONException e) {
                            // Rows parsed before the failing element stay in Response_A, while the
                            // status reports Msg_JSONERROR.
                            e.printStackTrace();
                            apiResponseData.Response_Status=Msg_JSONERROR;
                        }
                        break;
                    case JSONArray:
                        try {
                            JSONArray responseJSON = new JSONArray(response);
                            apiResponseData.Response_J = responseJSON;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            apiResponseData.Response_Status=Msg_JSONERROR;
                        }
                        break;
                    case JSONObject:
                        try {
                            JSONObject responseJSON = new JSONObject(response);
                            apiResponseData.Response_O = responseJSON;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            apiResponseData.Response_Status=Msg_JSONERROR;
                        }
                        break;
                    case String:
                        // The text is stored without parsing, after any header part was removed
                        // above.
                        apiResponseData.Response_S = response;
                        break;
                }
            }else{
                // 連線成功，但後台顯示錯誤狀態
                apiResponseData.Response_Status=body;
            }
        } else {
            apiResponseData.Response_Status=Msg_ERROR;
        }
        if (requestId >= 0) {
            apiConnectInterFace.ApiConnectFinish(requestId, apiResponseData);
        } else {
            apiConnectInterFace.ApiConnectMain(requestId, apiResponseData);
        }
    }
    /**
     * Every Volley failure lands here, including ParseErrors raised in parseNetworkResponse. A
     * TimeoutError becomes Msg_TIME_ERROR and any other error becomes Msg_ERROR; the listener is
     * then chosen by the same requestId sign rule.
     */
    private void ResponseError(VolleyError error,int requestId,ApiConnectInterFace apiConnectInterFace){
        apiResponseData.ClearData();
        if (error instanceof TimeoutError) {
            apiResponseData.Response_Status=Msg_TIME_ERROR;
            if (requestId >= 0) {
                apiConnectInterFace.ApiConnectFinish(requestId, apiResponseData);
            } else {
                apiConnectInterFace.ApiConnectMain(requestId, apiResponseData);
            }
        }else {
            apiResponseData.Response_Status=Msg_ERROR;
            if (requestId >= 0) {
                apiConnectInterFace.ApiConnectFinish(requestId, apiResponseData);
            } else {
                apiConnectInterFace.ApiConnectMain(requestId, apiResponseData);
            }
        }
    }
    /**
     * Makes an exact, case-sensitive comparison against each entry of Msg_ERROR_MESSAGE. Response
     * must be non-null, which ResponseSuccessString checks before calling.
     */
    private boolean ErrorCode(String Response){
        for(String temp:Msg_ERROR_MESSAGE){
            if(Response.equals(temp)){
                return true;
            }
        }
        return false;
    }


    /**
     * 這個函式是給serverCA憑證用的POST連線。
     * @param requestId (請填入本函式用到的MSG編號。)
     * @param url (填入連線網址)
     * @param retry (填入再試連次數、毫秒數、倍增量)
     * @param ResponseDataType (填入接收格式)
     * @param apiConnectInterFace (填入接口)
     * @param PostData (填入參數的Map)
     */
    public synchronized void ConnectPostC(final int requestId, String url, final String Cookies, DefaultRetryPolicy retry,
                                          final int ResponseDataType, final ApiConnectInterFace apiConnectInterFace, final HashMap<String,String> PostData,final Boolean HeadersResult){

        // This is the same request as ConnectPost, but it goes on mQueryC. PostData is copied here
        // without a null check, so callers must pass a non-null map, which may be empty.
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ResponseSuccessString(response,requestId,ResponseDataType,apiConnectInterFace,HeadersResult);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ResponseError(error,requestId,apiConnectInterFace);
                    }
                }
        ){
            @Override
            protected HashMap<String,String> getParams() throws AuthFailureError {
                HashMap<String,String> params = new HashMap<String,String>();

                params.putAll(PostData);

                return params;
            }

            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String,String> params = new HashMap<String,String>();

                if (!Cookies.equals("")) {
                    params.put("Cookie",Cookies);
                }

                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
                    parsed = new String(response.data, charset);
                    if(HeadersResult) {
                        parsed = parsed+",_&_,"+new JSONObject(response.headers).toString();
                    }
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }

                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        stringRequest.setRetryPolicy(retry);
        if (mQueryC == null) {
            // 以自訂SSLSocketFactory建立佇列
            SSLSocketFactory sslSocketFactory = initSSLSocketFactory();
            // The first HurlStack argument is the URL rewriter; it is null, so URLs are used
            // unchanged. The second argument is the factory from initSSLSocketFactory.
            HurlStack hurlStack = new HurlStack(null, sslSocketFactory);
            mQueryC =  Volley.newRequestQueue(context,hurlStack);
        }
        mQueryC.add(stringRequest);
    }
    /**
     * Follows ConnectPostJsonObject: postdata is sent as a JSON object and the reply is parsed as
     * one, but the request is queued on mQueryC.
     */
    public synchronized void ConnectPostJsonObjectC(final int requestId, String url, final String Cookies, DefaultRetryPolicy retry,
                                                    final ApiConnectInterFace apiConnectInterFace, JSONObject postdata,final Boolean HeadersResult){
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, url, postdata,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ResponseSuccessJson(response,requestId,JSONObject,apiConnectInterFace,HeadersResult);
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ResponseError(error,requestId,apiConnectInterFace);
            }
        })
        {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String,String>();

                if (!Cookies.equals("")) {
                    headers.put("Cookie",Cookies);
                }

                return headers;
            }


            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
                    String parsed = new String(response.data,charset);
                    JSONObject ret=new JSONObject(parsed);
                    if(HeadersResult) {
                        ret.put("headers", new JSONObject(response.headers));
                    }
                    return Response.success(ret,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException e){
                    return Response.error(new ParseError(e));
                }
            }
        };
        stringRequest.setRetryPolicy(retry);
        if (mQueryC == null) {
            // 以自訂SSLSocketFactory建立佇列
            SSLSocketFactory sslSocketFactory = initSSLSocketFactory();
            HurlStack hurlStack = new HurlStack(null, sslSocketFactory);
            mQueryC =  Volley.newRequestQueue(context,hurlStack);
        }
        mQueryC.add(stringRequest);
    }
    /**
     * Follows ConnectPostJsonArray, with the header object added as the last array element, but
     * the request is queued on mQueryC.
     */
    public synchronized void ConnectPostJsonArrayC(final int requestId, String url, final String Cookies, DefaultRetryPolicy retry,
                                                   final ApiConnectInterFace apiConnectInterFace, JSONObject postdata,final Boolean HeadersResult){
        JsonArrayRequest stringRequest = new JsonArrayRequest(Request.Method.POST, url, postdata,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ResponseSuccessJson(response,requestId,JSONArray,apiConnectInterFace,HeadersResult);
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ResponseError(error,requestId,apiConnectInterFace);
            }
        })
        {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String,String>();

                if (!Cookies.equals("")) {
                    headers.put("Cookie",Cookies);
                }

                return headers;
            }

            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
                    String parsed = new String(response.data,charset);
                    JSONArray ret=new JSONArray(parsed);
                    if(HeadersResult) {
                        ret.put( new JSONObject(response.headers));
                    }
                    return Response.success(ret,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException e){
                    return Response.error(new ParseError(e));
                }
            }
        };
        stringRequest.setRetryPolicy(retry);
        if (mQueryC == null) {
            // 以自訂SSLSocketFactory建立佇列
            SSLSocketFactory sslSocketFactory = initSSLSocketFactory();
            HurlStack hurlStack = new HurlStack(null, sslSocketFactory);
            mQueryC =  Volley.newRequestQueue(context,hurlStack);
        }
        mQueryC.add(stringRequest);
    }
    /**
     * Follows ConnectGet, with ResponseDataType choosing the parse in ResponseSuccessString, but
     * the request goes on mQueryC. Here the header marker is appended inside the try, which gives
     * the same text.
     */
    public synchronized void ConnectGetC(final int requestId, String url, final String Cookies, DefaultRetryPolicy retry,
                                         final int ResponseDataType, final ApiConnectInterFace apiConnectInterFace,final Boolean HeadersResult){

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ResponseSuccessString(response,requestId,ResponseDataType,apiConnectInterFace,HeadersResult);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ResponseError(error,requestId,apiConnectInterFace);
                    }
                }
        ){
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String,String>();
                if (!Cookies.equals("")) {
                    headers.put("Cookie",Cookies);
                }
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
                    String parsed = new String(response.data,charset);

                    if(HeadersResult) {
                        parsed = parsed+",_&_,"+new JSONObject(response.headers).toString();
                    }

                    return Response.success(parsed,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };
        stringRequest.setRetryPolicy(retry);
        if (mQueryC == null) {
            // 以自訂SSLSocketFactory建立佇列
            SSLSocketFactory sslSocketFactory = initSSLSocketFactory();
            HurlStack hurlStack = new HurlStack(null, sslSocketFactory);
            mQueryC =  Volley.newRequestQueue(context,hurlStack);
        }
        mQueryC.add(stringRequest);
    }
    /**
     * Follows ConnectGetJsonObject on mQueryC; the headers go under the "headers" key when
     * HeadersResult is true.
     */
    public synchronized void ConnectGetJsonObjectC(final int requestId, String url, final String Cookies, DefaultRetryPolicy retry,
                                                   final ApiConnectInterFace apiConnectInterFace,final Boolean HeadersResult){

        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ResponseSuccessJson(response,requestId,JSONObject,apiConnectInterFace,HeadersResult);
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ResponseError(error,requestId,apiConnectInterFace);
            }
        })
        {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String,String>();
                if (!Cookies.equals("")) {
                    headers.put("Cookie",Cookies);
                }
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
                    String parsed = new String(response.data,charset);
                    JSONObject ret=new JSONObject(parsed);
                    if(HeadersResult) {
                        ret.put("headers", new JSONObject(response.headers));
                    }
                    return Response.success(ret,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException e){
                    return Response.error(new ParseError(e));
                }
            }
        };
        stringRequest.setRetryPolicy(retry);
        if (mQueryC == null) {
            // 以自訂SSLSocketFactory建立佇列
            SSLSocketFactory sslSocketFactory = initSSLSocketFactory();
            HurlStack hurlStack = new HurlStack(null, sslSocketFactory);
            mQueryC =  Volley.newRequestQueue(context,hurlStack);
        }
        mQueryC.add(stringRequest);
    }
    /**
     * Follows ConnectGetJsonArray on mQueryC; the header object becomes the last array element and
     * is removed again by ResponseSuccessJson.
     */
    public synchronized void ConnectGetJsonArrayC(final int requestId, String url, final String Cookies, DefaultRetryPolicy retry,
                                                  final ApiConnectInterFace apiConnectInterFace,final Boolean HeadersResult){

        JsonArrayRequest stringRequest = new JsonArrayRequest(Request.Method.GET, url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ResponseSuccessJson(response,requestId,JSONArray,apiConnectInterFace,HeadersResult);
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ResponseError(error,requestId,apiConnectInterFace);
            }
        })
        {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = new HashMap<String,String>();
                if (!Cookies.equals("")) {
                    headers.put("Cookie",Cookies);
                }
                return headers;
            }

            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
                    String parsed = new String(response.data,charset);
                    JSONArray ret=new JSONArray(parsed);
                    if(HeadersResult) {
                        ret.put( new JSONObject(response.headers));
                    }
                    return Response.success(ret,
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException e){
                    return Response.error(new ParseError(e));
                }
            }
        };
        stringRequest.setRetryPolicy(retry);
        if (mQueryC == null) {
            // 以自訂SSLSocketFactory建立佇列
            SSLSocketFactory sslSocketFactory = initSSLSocketFactory();
            HurlStack hurlStack = new HurlStack(null, sslSocketFactory);
            mQueryC =  Volley.newRequestQueue(context,hurlStack);
        }
        mQueryC.add(stringRequest);
    }



    //----------------------------------------------------------
    private SSLSocketFactory initSSLSocketFactory() {
        return null;
    }


	/**
	 * Replaces context, logs the action, url, method and values through pLog, and then passes the
	 * call to sendDataToInternet. This class does not fill apiResponseData or call
	 * ApiConnectInterFace for this path.
	 */
	public void conn(Context c, String method, String action, String url, ContentValues values, String cType, boolean isSSL) {
		this.context = c;
		pLog.w(false, "TainanBus", "--- Action - "+action+" ---");
        pLog.w(false, "TainanBus", "URI      : " + url);
        pLog.w(false, "TainanBus", "METHOD   : " + method);
        pLog.w(false, "TainanBus", "PARAMS   : " + values);
        sendDataToInternet(c, method, action, url, values, cType);
	}

    /**
     * Builds a new HttpRestful for each call from the action and content type, then matches method
     * against the POST, GET, PUT and DELETE strings.
     */
    private void sendDataToInternet(Context context, String method, String action, String url, ContentValues values, String contentType) {
        HttpRestful mHttpRestful = new HttpRestful(context, action, contentType);
        pLog.i(false, "TainanBus", "sendDataToInternet "+action+" : " + method);
        // The constant is on the left of equals, so a null method matches nothing instead of
        // throwing; a POST passes url and values to HttpRestful.Post.
        if ( POST.equals(method)) {
            mHttpRestful.Post(url, values);
        } else
        if ( GET.equals(method) ) {

        } else
        if ( PUT.equals(method) ) {

        } else
        if ( DELETE.equals(method) ) {

        }
    }
}
