/*
 * Keeps saved trip-planning places in a private SQLite table and mirrors them in the static
 * StoreDatas list. ReadDb creates the table and reloads the list. AddData loads it once, then
 * treats an entry with the same latitude and longitude text as already saved. DelData removes by
 * latitude and longitude. Every method is static and works on shared static state, even though the
 * class extends Activity.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class _Favorite_Plan extends Activity {
    /**
     * Keys: "type", "FavName", "Address", "Lat" and "Lon", one map per row.
     */
    public static ArrayList<HashMap<String, String>> StoreDatas = new ArrayList<>();
    private static boolean dbread = false;
    /**
     * Set by AddData to the saved name of the existing place when it returns IsAvile.
     */
    public static String name = "";
    /**
     * Exceptions are swallowed and dbread stays false, so the next AddData reads again.
     */
    public static void ReadDb(Context context) {
        StoreDatas = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            //取得SQLite資料庫物件
            db = context.openOrCreateDatabase("FavoritePlan.db", Context.MODE_PRIVATE, null);
            //建立PlanFavDatas資料表
            String createSqlstr = "CREATE TABLE IF NOT EXISTS PlanFavDatas(PlanFavType TEXT, PlanFavName TEXT, PlanFavAddress TEXT, PlanFavlat TEXT, PlanFavlon TEXT);";
            db.execSQL(createSqlstr);
            // No ordering is requested, so the list follows whatever order SQLite returns.
            c = db.query("PlanFavDatas",
                    new String[]{"PlanFavType", "PlanFavName", "PlanFavAddress", "PlanFavlat", "PlanFavlon"},
                    null,
                    null,
                    null,
                    null,
                    null);
            HashMap<String, String> hashMap;
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                hashMap = new HashMap<>();
                hashMap.put("type", c.getString(0));
                hashMap.put("FavName", c.getString(1));
                hashMap.put("Address", c.getString(2));
                hashMap.put("Lat", c.getString(3));
                hashMap.put("Lon", c.getString(4));
                StoreDatas.add(hashMap);
            }
            dbread = true;
        } catch (Exception e) {
        } finally {
            //關閉資料庫物件
            if (c != null) c.close();
            if (db != null) db.close();
        }
    }


    /**
     * There is no size limit, unlike stop favourites. Success needs the insert to finish without
     * throwing.
     */
    public static ReturnCode AddData(Context context, HashMap<String, String> hashMap) {
        boolean bresult = false;
        if (!dbread)
            ReadDb(context);
        for (HashMap<String, String> storeData : StoreDatas) {
            String Lat = hashMap.get("Lat");
            String Lon = hashMap.get("Lon");
            // Exact string match, so "22.99" and "22.990" count as different places.
            if (storeData.get("Lat").equals(Lat) && storeData.get("Lon").equals(Lon)) {
                name = storeData.get("FavName");
                return ReturnCode.IsAvile;
            }
        }
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("FavoritePlan.db", Context.MODE_PRIVATE, null);
            String SqlStr = "insert into PlanFavDatas(PlanFavType, PlanFavName, PlanFavAddress, PlanFavlat, PlanFavlon) Values(?,?,?,?,?);";
            // null values are stored as the text "null"
            db.execSQL(SqlStr, new Object[]{String.valueOf(hashMap.get("type")), String.valueOf(hashMap.get("FavName")), String.valueOf(hashMap.get("Address")), String.valueOf(hashMap.get("Lat")), String.valueOf(hashMap.get("Lon"))});
            // Stores a copy of the five fields, so later edits to the caller's map do not reach
            // the list.
            HashMap<String, String> tmphashMap = new HashMap<>();
            tmphashMap.put("type", hashMap.get("type"));
            tmphashMap.put("FavName", hashMap.get("FavName"));
            tmphashMap.put("Address", hashMap.get("Address"));
            tmphashMap.put("Lat", hashMap.get("Lat"));
            tmphashMap.put("Lon", hashMap.get("Lon"));
            StoreDatas.add(tmphashMap);
            bresult = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
        return bresult ? ReturnCode.Success : ReturnCode.Failed;
    }

    /**
     * Does not load the list first; the database delete runs either way.
     */
    public static ReturnCode DelData(Context context, HashMap<String, String> hashMap) {
        boolean bresult = false;
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("FavoritePlan.db", Context.MODE_PRIVATE, null);
            // Deletes every row with these coordinates, while the loop below removes only the
            // first matching list entry.
            String SqlStr = "delete from PlanFavDatas where PlanFavlat = ? And PlanFavlon=?;";
            db.execSQL(SqlStr, new Object[]{String.valueOf(hashMap.get("Lat")), String.valueOf(hashMap.get("Lon"))});
            for (int i = 0; i < StoreDatas.size(); i++) {
                if (StoreDatas.get(i).get("Lat").equals(hashMap.get("Lat")) && StoreDatas.get(i).get("Lon").equals(hashMap.get("Lon"))) {
                    StoreDatas.remove(i);
                    break;
                }
            }
            // Success is reported even when nothing matched.
            bresult = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
        return bresult ? ReturnCode.Success : ReturnCode.Failed;
    }

    /**
     * Only Success, Failed and IsAvile are returned by the methods here.
     */
    public enum ReturnCode {Success, Failed, IsAvile, NotAvile}
}
