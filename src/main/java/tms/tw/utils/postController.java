/*
 * Keeps per-route update markers as JSON strings in pDB under four keys and decides whether a
 * fresh server response is newer than the last one recorded. The init methods seed an empty array
 * for timetable, traffic-control and operation data; the check methods compare a response's
 * numeric id, or for the smart-waiting bulletin its whole text, against the stored entry for that
 * route and return 1, 0 or -1; the set methods record the response for the next check. Init must
 * precede check or set for those three keys, since parsing an empty stored string throws.
 */
package tms.tw.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class postController {

    // 初始化TimeTableArray
    public static void initTimeTable(){
        // Stays empty if building the JSON throws, and then an empty string is what gets saved.
        String data = "";
        String dataTimeTable = pDB.get("dataTimeTable", "");
        // 檢查資料是否存在
        if (TextUtils.isEmpty(dataTimeTable)) {
            JSONArray array = new JSONArray();

            try {
                JSONObject json = new JSONObject();
                json.put("timeTable", array);
                data = json.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            pDB.set("dataTimeTable", data);
            pLog.i(false, "TainanBus", " v init dataTimeTable ");
        }else pLog.i(false, "TainanBus", " v dataTimeTable ");
    }

    // 初始化ControlAreaArray
    public static void initControlArea(){
        String data = "";
        String dataControlArea = pDB.get("dataControlArea", "");
        // 檢查資料是否存在
        if (TextUtils.isEmpty(dataControlArea)) {
            JSONArray array = new JSONArray();

            try {
                JSONObject json = new JSONObject();
                json.put("controlArea", array);
                data = json.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            pDB.set("dataControlArea", data);
            pLog.i(false, "TainanBus", " v init dataControlArea ");
        }else pLog.i(false, "TainanBus", " v dataControlArea ");
    }

    // 初始化OperationArray
    public static void initOperation(){
        String data = "";
        String dataOperation = pDB.get("dataOperation", "");
        // 檢查資料是否存在
        if (TextUtils.isEmpty(dataOperation)) {
            JSONArray array = new JSONArray();

            try {
                JSONObject json = new JSONObject();
                json.put("operation", array);
                data = json.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            pDB.set("dataOperation", data);
            pLog.i(false, "TainanBus", " v init dataOperation ");
        }else pLog.i(false, "TainanBus", " v dataOperation ");
    }

    // 比較TimeTableArray(回傳結果 1:有更新 / 0:無更新)
    public static int checkTimeTable(String response) {
        // Returns 1 when the response id exceeds the stored id for the same path and the response
        // flags isUpdated, else 0; an unstored path gives 1 only if isUpdated is true. Example:
        // stored id 5, response id 7 with isUpdated true gives 1; the same with isUpdated false
        // gives 0.
        String dataTimeTable = pDB.get("dataTimeTable", "");
        boolean isUpdatedTimeTable = false;

        try {
            JSONObject json = new JSONObject(response);
            // Missing fields default to id 0, empty pathId and isUpdated false; Boolean.valueOf
            // treats any text other than "true" as false, and a non-numeric id throws, which the
            // catch turns into 0.
            long id = (json.has("id")) ? Long.valueOf(json.get("id").toString()) : 0;
            String pathId = (json.has("pathId")) ? json.get("pathId").toString() : "";
            boolean isUpdated = (json.has("isUpdated")) ? Boolean.valueOf(json.get("isUpdated").toString()) : false;

            JSONObject timeTableOBJ = new JSONObject(dataTimeTable);
            JSONArray timeTableArr = timeTableOBJ.getJSONArray("timeTable");
            boolean timeTableIsExist = false;

            // 如果已經存在相同路線，則比較更新狀態(以最後一筆相同路線為準)
            for (int i = 0; i < timeTableArr.length(); i++) {
                // Entries hold the path under the key routeId, as setTimeTable writes it, so the
                // response's pathId is matched against that key.
                String cPathId = timeTableArr.getJSONObject(i).get("routeId").toString();
                long cId = Long.valueOf(timeTableArr.getJSONObject(i).get("id").toString());

                // No break: each matching entry overwrites both flags, so the last match in array
                // order decides.
                if (pathId.equals(cPathId)) {
                    // 如果有更新，表示資料已過時，更新吧--
                    if (id > cId && isUpdated) {
                        pLog.e(false, "TainanBus", "[!] 有新班表異動 ");
                        isUpdatedTimeTable = true;
                        timeTableIsExist = true; // 表示存在
                    } else {
                        pLog.e(false, "TainanBus", "[ ] 無班表異動 ");
                        isUpdatedTimeTable = false;
                        timeTableIsExist = true; // 表示存在
                    }
                }
            }
            // 如果發現是重複位址，就別浪費時間，算了罷
            if (timeTableIsExist) return (isUpdatedTimeTable) ? 1 : 0;
            // 如果是新路線，依isUpdated回傳結果
            else if (isUpdated){
                pLog.e(false, "TainanBus", "[!] 新增班表異動 ");
                return 1;
            }else pLog.e(false, "TainanBus", "[ ] 無班表資料 ");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for a new path without isUpdated, or after an exception; a response or stored
        // string that fails to parse yields 0 here, not -1 as in the other checks, unless a match
        // had already set the flag.
        return (isUpdatedTimeTable) ? 1 : 0;
    }

    // 比較ControlAreArray(回傳結果 1:有更新 / 0:無更新 / -1:無資料或錯誤)
    public static int checkControlArea(String routeId, int backState, String response) {
        // Entries are matched on routeId and direction (goBack) together, and a pair not yet
        // stored always reports 1, with no update flag involved.
        String dataControlArea = pDB.get("dataControlArea", "");
        boolean isUpdatedControlArea = false; // 設定初值:無更新
        boolean controlAreaIsExist = false; // 設定初值:不存在

        try {
            JSONObject json = new JSONObject(response);
            long id = (json.has("id")) ? Long.valueOf(json.get("id").toString()) : 0;
            int total = (json.has("total")) ? Integer.valueOf(json.get("total").toString()) : 0;

            // A zero or absent total means the response carries no items, so it returns -1 before
            // storage is read.
            if (total == 0) return -1;

            JSONObject controlAreaOBJ = new JSONObject(dataControlArea);
            JSONArray controlAreaArr = controlAreaOBJ.getJSONArray("controlArea");

            // 如果已經存在相同路線，則比較更新狀態(以最後一筆相同路線為準)
            for (int i = 0; i < controlAreaArr.length(); i++) {
                String cRouteId = controlAreaArr.getJSONObject(i).get("routeId").toString();
                // goBack is saved as a string by setControlArea, hence parsing through toString; a
                // non-numeric value throws and falls to the final return.
                int cBackState = Integer.valueOf(controlAreaArr.getJSONObject(i).get("goBack").toString());
                long cId = Long.valueOf(controlAreaArr.getJSONObject(i).get("id").toString());
                if (routeId.equals(cRouteId) && backState == cBackState) {
                    // 如果有資料更新，更改內容
                    if (id > cId) {
                        pLog.e(false, "TainanBus", "[!] 有新交管資訊 ");
                        isUpdatedControlArea = true; // 設定:有更新
                        controlAreaIsExist = true; // 設定:存在
                    } else {
                        pLog.e(false, "TainanBus", "[ ] 無更新交管資訊 ");
                        isUpdatedControlArea = false; // 設定:無更新
                        controlAreaIsExist = true; // 設定:存在
                    }
                }
            }
            // 如果發現是重複位址，就別浪費時間，算了罷
            if (controlAreaIsExist) return (isUpdatedControlArea) ? 1 : 0;
            // 如果是新路線，回傳有更新
            else {
                pLog.e(false, "TainanBus", "[!] 新增交管資訊 ");
                return 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // After an exception, -1 unless a matching entry had been found first, in which case that
        // entry's flag decides.
        return (controlAreaIsExist) ? ((isUpdatedControlArea) ? 1 : 0) : -1;
    }

    // 比較OperationArray(回傳結果 1:有更新 / 0:無更新 / -1:無資料或錯誤)
    public static int checkOperation(String routeId, String response) {
        // Same scheme as checkControlArea, including the -1 for a zero total and the exception
        // handling, but keyed on routeId alone since operation entries carry no direction.
        String dataOperation = pDB.get("dataOperation", "");
        boolean isUpdatedOperation = false; // 設定:無更新
        boolean operationIsExist = false;  // 設定:無存在

        try {
            JSONObject json = new JSONObject(response);
            long id = (json.has("id")) ? Long.valueOf(json.get("id").toString()) : 0;
            int total = (json.has("total")) ? Integer.valueOf(json.get("total").toString()) : 0;

            if (total == 0) return -1;

            JSONObject operationOBJ = new JSONObject(dataOperation);
            JSONArray operationArr = operationOBJ.getJSONArray("operation");

            // 如果已經存在相同路線，則比較更新狀態(以最後一筆相同路線為準)
            for (int i = 0; i < operationArr.length(); i++) {
                String cRouteId = operationArr.getJSONObject(i).get("routeId").toString();
                long cId = Long.valueOf(operationArr.getJSONObject(i).get("id").toString());
                if (routeId.equals(cRouteId)) {
                    // 如果有更新，表示資料已過時，更新吧--
                    if (id > cId) {
                        pLog.e(false, "TainanBus", "[!] 有新營運調整 ");
                        isUpdatedOperation = true; // 設定:有更新
                        operationIsExist = true;  // 設定:存在
                    } else {
                        pLog.e(false, "TainanBus", "[ ] 無更新營運調整 ");
                        isUpdatedOperation = false; // 設定:無更新
                        operationIsExist = true;  // 設定:存在
                    }
                }
            }

            // 如果發現是重複位址，就算了罷
            if (operationIsExist) return (isUpdatedOperation) ? 1 : 0;
                // 如果是新路線，回傳有更新
            else {
                pLog.e(false, "TainanBus", "[!] 新增營運調整 ");
                return 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return (operationIsExist) ? ((isUpdatedOperation) ? 1 : 0) : -1;
    }

    // 比較SmartWaitingBulletin(回傳結果 1:有更新 / 0:無更新 / -1:無資料或錯誤)
    public static int checkSmartWaiting(String routeId, String response) {
        // This check builds its own storage shell when none exists, so it needs no init call.
        String dataSmartWaitingBulletin = pDB.get("dataSmartWaitingBulletin", "");
        // 檢查是否已有儲存資料
        if (TextUtils.isEmpty(dataSmartWaitingBulletin)) {
            // 建立資料
            JSONArray dataArray = new JSONArray();
            try {
                JSONObject dataOBJ = new JSONObject();
                dataOBJ.put("smartwaiting", dataArray);
                dataSmartWaitingBulletin = dataOBJ.toString();
                pDB.set("dataSmartWaitingBulletin", dataSmartWaitingBulletin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With a fresh shell there is nothing to compare: any response other than empty or
            // "{}" counts as new (1), otherwise -1; the shell is saved before either return.
            if (!TextUtils.isEmpty(response) && !response.equals("{}")) {
                pLog.e(false, "TainanBus", "[!] 偵測到新資料，初始化外殼並標記更新");
            } else {
                return -1;
            }
            return 1;
        }
        try {
            JSONObject json = new JSONObject(dataSmartWaitingBulletin);
            JSONArray jsonArray = json.getJSONArray("smartwaiting");
            // 初始化
            boolean isExist = false; // 判斷是否存在
            boolean isAutoUpdate = false; // 判斷是否有變動
            // 比較資料庫的路線資料
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // optString yields an empty string for a missing routeId instead of throwing.
                String tempUrl = jsonObject.optString("routeId");
                // 如果存在相同路線
                if (routeId.equals(tempUrl)) {
                    isExist = true;
                    // 比較資料是否有更新
                    if (response.equals(jsonObject.optString("response"))) {
                        isAutoUpdate = false; // 設定:無更新
                        pLog.e(false, "TainanBus", "[ ] 智慧等車公告 (無更新)");
                    } else {
                        isAutoUpdate = true; // 設定:有更新
                        pLog.e(false, "TainanBus", "[!] 智慧等車公告 (有新更新)");
                    }
                    // Stops at the first match, so the earliest entry for the route decides,
                    // unlike the id-based checks.
                    break;
                }
            }
            // 如果"沒"存在相同路線
            if (!isExist) {
                // A route seen for the first time needs a response other than empty or "{}";
                // otherwise -1, with storage unchanged.
                if (!TextUtils.isEmpty(response) && !response.equals("{}")) {
                    isAutoUpdate = true;
                    pLog.e(false, "TainanBus", "[!] 智慧等車公告 發現新路線資料 : " + routeId);
                } else {
                    pLog.e(false, "TainanBus", "[!] 輸入資料異常 : " + response);
                    return -1;
                }
            }

            // An already stored route with an empty response still compares normally and returns 1
            // or 0, not -1.
            return (isAutoUpdate) ? 1 : 0;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when parsing the stored bulletin throws.
        return -1;
    }

    // 1. 更新TimeTableArray
    public static void setTimeTable(String routeId, String response){
        // Rebuilds the stored timetable list: entries whose routeId equals the response's pathId
        // take the response id, others keep theirs, and an unseen path is appended last.
        String dataTimeTable = pDB.get("dataTimeTable", "");

        // Parallel lists: a route and its id sit at the same index, so they are always appended
        // together.
        List<String> tempRouteIdArray = new ArrayList<>();
        List<String> tempUpdateTimes = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(response);
            // Ids are kept as strings; missing fields become empty strings and are stored that
            // way.
            String id = (json.has("id")) ? json.get("id").toString() : "";
            String pathId = (json.has("pathId")) ? json.get("pathId").toString() : "";

            // 檢查陣列裡面是否有相同路線
            JSONObject timeTableOBJ = new JSONObject(dataTimeTable);
            JSONArray timeTableArr = timeTableOBJ.getJSONArray("timeTable");
            // 初始化
            boolean isExist = false; // 判斷是否存在

            // 如果已經存在相同路線，則替換為新資料
            for (int i = 0; i < timeTableArr.length(); i++) {
                String cPathId = timeTableArr.getJSONObject(i).get("routeId").toString();
                String cId = timeTableArr.getJSONObject(i).get("id").toString();

                // Every matching entry is replaced, not only the first, so duplicates all take the
                // new id.
                if (pathId.equals(cPathId)) {
                    tempRouteIdArray.add(pathId);
                    tempUpdateTimes.add(id);
                    isExist = true;
                } else{
                    tempRouteIdArray.add(cPathId);
                    tempUpdateTimes.add(cId);
                }
            }

            // 如果發現是非重複位址，就儲存到TimeTableArray
            if (!isExist){
                tempRouteIdArray.add(pathId);
                tempUpdateTimes.add(id);
            }

            JSONObject rootOBJ = new JSONObject();
            JSONArray newRootArr = new JSONArray();

            // The array is rebuilt from the lists rather than edited in place, keeping the old
            // order with any new path at the end.
            for (int i = 0; i < tempRouteIdArray.size(); i++) {
                // 建立物件
                JSONObject newEnrollmentOBJ = new JSONObject();
                // 存入資料
                newEnrollmentOBJ.put("routeId",tempRouteIdArray.get(i));
                newEnrollmentOBJ.put("id",tempUpdateTimes.get(i));
                // 加入陣列內部
                newRootArr.put(newEnrollmentOBJ);
            }
            rootOBJ.put("timeTable",newRootArr);
            dataTimeTable = rootOBJ.toString();

            // Nothing is written if any earlier step throws, so storage keeps its previous value.
            pDB.set("dataTimeTable", dataTimeTable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 1. 更新ControlAreArray
    public static int setControlArea(String routeId, int backState, String response){
        // Stores id and time for the (routeId, goBack) pair, replacing matching entries or
        // appending one. Returns -1 when total is 0 or the response fails to parse, with nothing
        // written, and 0 once the total check has passed, whether or not the save completes.
        String dataControlArea = pDB.get("dataControlArea", "");

        List<String> tempRouteIdArray = new ArrayList<>();
        List<String> tempUpdateTimes = new ArrayList<>();
        List<String> tempUpdateInfo = new ArrayList<>();
        List<String> tempBackState = new ArrayList<>();
        int result = -1;

        try {
            JSONObject json = new JSONObject(response);
            String id = (json.has("id")) ? json.get("id").toString() : "";
            int total = (json.has("total")) ? Integer.valueOf(json.get("total").toString()) : 0;
            String time = (json.has("time")) ? json.get("time").toString() : "";

            if (total == 0) return -1;
            // Set before storage is parsed, so an exception from here on returns 0 instead of -1.
            result = 0;

            // 檢查陣列裡面是否有相同路線
            JSONObject controlAreaOBJ = new JSONObject(dataControlArea);
            JSONArray controlAreaArr = controlAreaOBJ.getJSONArray("controlArea");
            // 初始化
            boolean isExist = false; // 判斷是否存在

            // 如果已經存在相同路線，則新增更新資料
            for (int i = 0; i < controlAreaArr.length(); i++) {
                String cRouteId = controlAreaArr.getJSONObject(i).get("routeId").toString();
                String cId = controlAreaArr.getJSONObject(i).get("id").toString();
                String cTime = controlAreaArr.getJSONObject(i).get("time").toString();
                // Each stored entry must hold routeId, id, time and goBack; a missing key makes
                // get throw and the whole update is skipped.
                int cBackState = Integer.valueOf(controlAreaArr.getJSONObject(i).get("goBack").toString());

                if (routeId.equals(cRouteId) && backState == cBackState) {
                    tempRouteIdArray.add(routeId);
                    tempUpdateTimes.add(id);
                    tempUpdateInfo.add(time);
                    // Direction is stored as a string, the same form the else branch re-saves for
                    // other entries.
                    tempBackState.add(String.valueOf(backState));
                    isExist = true;
                } else {
                    tempRouteIdArray.add(cRouteId);
                    tempUpdateTimes.add(cId);
                    tempUpdateInfo.add(cTime);
                    tempBackState.add(String.valueOf(cBackState));
                }
            }

            // 如果發現是非重複位址，就新增到ControlAreaArray
            if (!isExist) {
                tempRouteIdArray.add(routeId);
                tempUpdateTimes.add(id);
                tempUpdateInfo.add(time);
                tempBackState.add(String.valueOf(backState));
            }

            JSONObject rootOBJ = new JSONObject();
            JSONArray newRootArr = new JSONArray();

            for (int i = 0; i < tempRouteIdArray.size(); i++) {
                // 建立物件
                JSONObject newEnrollmentOBJ = new JSONObject();
                // 存入資料
                newEnrollmentOBJ.put("routeId", tempRouteIdArray.get(i));
                newEnrollmentOBJ.put("id", tempUpdateTimes.get(i));
                newEnrollmentOBJ.put("time", tempUpdateInfo.get(i));
                newEnrollmentOBJ.put("goBack", tempBackState.get(i));
                // 加入陣列內部
                newRootArr.put(newEnrollmentOBJ);
            }

            rootOBJ.put("controlArea", newRootArr);
            dataControlArea = rootOBJ.toString();

            pDB.set("dataControlArea", dataControlArea);

            return 0;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    // 1. 更新OperationArray
    public static int setOperation(String routeId, String response){
        // Same rebuild as setControlArea but keyed on routeId only and storing just the id, with
        // -1 for a zero total and 0 once past that check.
        String dataOperation = pDB.get("dataOperation", "");

        List<String> tempRouteIdArray = new ArrayList<>();
        List<String> tempUpdateTimes = new ArrayList<>();
        int result = -1;

        try {
            JSONObject json = new JSONObject(response);
            String id = (json.has("id")) ? json.get("id").toString() : "";
            int total = (json.has("total")) ? Integer.valueOf(json.get("total").toString()) : 0;

            if (total == 0) return -1;
            result = 0;

            // 檢查陣列裡面是否有相同路線
            JSONObject operationOBJ = new JSONObject(dataOperation);
            JSONArray operationArr = operationOBJ.getJSONArray("operation");
            // 初始化
            boolean isExist = false; // 判斷是否存在

            // 如果已經存在相同路線，則新增更新資料
            for (int i = 0; i < operationArr.length(); i++) {
                String cRouteId = operationArr.getJSONObject(i).get("routeId").toString();
                String cId = operationArr.getJSONObject(i).get("id").toString();

                // Every entry for routeId takes the new id.
                if (routeId.equals(cRouteId)) {
                    tempRouteIdArray.add(routeId);
                    tempUpdateTimes.add(id);
                    isExist = true;
                } else {
                    tempRouteIdArray.add(cRouteId);
                    tempUpdateTimes.add(cId);
                }
            }

            // 如果發現是非重複位址，就新增到OperationArray
            if (!isExist) {
                tempRouteIdArray.add(routeId);
                tempUpdateTimes.add(id);
            }

            JSONObject rootOBJ = new JSONObject();
            JSONArray newRootArr = new JSONArray();

            for (int i = 0; i < tempRouteIdArray.size(); i++) {
                // 建立物件
                JSONObject newEnrollmentOBJ = new JSONObject();
                // 存入資料
                newEnrollmentOBJ.put("routeId", tempRouteIdArray.get(i));
                newEnrollmentOBJ.put("id", tempUpdateTimes.get(i));
                // 加入陣列內部
                newRootArr.put(newEnrollmentOBJ);
            }

            rootOBJ.put("operation", newRootArr);
            dataOperation = rootOBJ.toString();

            pDB.set("dataOperation", dataOperation);

            return 0;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    // 1. 更新SmartWaitingBulletin
    public static int setSmartWaitingBulletin(String routeId, String response){
        // Records the full response text for routeId, overwriting the first matching entry or
        // appending one; returns 1 once saved, -1 on a JSON error.
        String dataSmartWaitingBulletin = pDB.get("dataSmartWaitingBulletin", "");

        JSONObject jsonObject;
        JSONArray jsonArray;

        try {
            // An empty store is built fresh here, so this works even before checkSmartWaiting has
            // run.
            if (dataSmartWaitingBulletin.isEmpty()) {
                jsonObject = new JSONObject();
                jsonArray = new JSONArray();
                jsonObject.put("smartwaiting", jsonArray);
            } else {
                jsonObject = new JSONObject(dataSmartWaitingBulletin);
                jsonArray = jsonObject.getJSONArray("smartwaiting");
            }

            boolean isExisted = false;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject IOobject = jsonArray.getJSONObject(i);
                String tempUrl = IOobject.optString("routeId");
                if (routeId.equals(tempUrl)) {
                    isExisted = true;
                    // jsonArray is the array held inside jsonObject, so editing this entry in
                    // place changes what jsonObject.toString() writes.
                    IOobject.put("response", response);
                    // Only the first match is updated, the same entry checkSmartWaiting reads.
                    break;
                }
            }
            if (!isExisted) {
                JSONObject IOobject = new JSONObject();
                IOobject.put("routeId", routeId);
                IOobject.put("response", response);
                jsonArray.put(IOobject);
            }

            pDB.put("dataSmartWaitingBulletin", jsonObject.toString());

            return 1;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;

    }

}
