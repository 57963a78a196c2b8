/*
 * Keeps saved trip-planning places, with Japanese and English addresses, in a private SQLite table
 * whose rows get an auto-numbered DataId, and mirrors them in the static StoreDatasNew list.
 * ReadDb creates the table and reloads the list. AddData loads the list once, checks for a place
 * with the same coordinates and then inserts. DelData deletes by coordinates. Every method is
 * static and shares these fields.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class _Favorite_Plan_New extends Activity {
    /**
     * Keys: "type", "FavName", "Address", "Lat", "Lon", "Address_jp" and "Address_en"; DataId is
     * not kept.
     */
    public static ArrayList<HashMap<String, String>> StoreDatasNew = new ArrayList<>();
    private static boolean dbread = false;
    /**
     * On an IsAvile result, holds the FavName of the place that is already saved.
     */
    public static String name = "";

    /**
     * Rebuilds the list from the table and sets dbread only if nothing threw; errors are
     * swallowed.
     */
    public static void ReadDb(Context context) {
        StoreDatasNew = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            //取得SQLite資料庫物件
            db = context.openOrCreateDatabase("FavoritePlanNew.db", Context.MODE_PRIVATE, null);
            //建立PlanFavDatasNew資料表
            String createSqlstr = "CREATE TABLE IF NOT EXISTS PlanFavDatasNew(PlanFavType TEXT, PlanFavName TEXT, PlanFavAddress TEXT, PlanFavlat TEXT, PlanFavlon TEXT, PlanAddress_jp TEXT, PlanAddress_en TEXT,DataId INTEGER PRIMARY KEY AUTOINCREMENT);";
            // DataId is an INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite numbers each row and does
            // not reuse the numbers of deleted rows.
            db.execSQL(createSqlstr);
            c = db.query("PlanFavDatasNew",
                    new String[]{"PlanFavType", "PlanFavName", "PlanFavAddress", "PlanFavlat", "PlanFavlon", "PlanAddress_jp", "PlanAddress_en", "DataId"},
                    null,
                    null,
                    null,
                    null,
                    null);
            // DataId is queried as column 7 but not copied into the map.
            HashMap<String, String> hashMap;
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                hashMap = new HashMap<>();
                hashMap.put("type", c.getString(0));
                hashMap.put("FavName", c.getString(1));
                hashMap.put("Address", c.getString(2));
                hashMap.put("Lat", c.getString(3));
                hashMap.put("Lon", c.getString(4));
                hashMap.put("Address_jp", c.getString(5));
                hashMap.put("Address_en", c.getString(6));
                StoreDatasNew.add(hashMap);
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
     * Loads the list on first use, so the duplicate check sees rows saved in earlier sessions.
     */
    public static ReturnCode AddData(Context context, HashMap<String, String> hashMap) {
        boolean bresult = false;
        if (!dbread)
            ReadDb(context);
        for (HashMap<String, String> storeData : StoreDatasNew) {
            String Lat = hashMap.get("Lat");
            String Lon = hashMap.get("Lon");
            // Coordinates are compared as exact strings; the first match wins and stops the
            // insert.
            if (storeData.get("Lat").equals(Lat) && storeData.get("Lon").equals(Lon)) {
                name = storeData.get("FavName");
                return ReturnCode.IsAvile;
            }
        }
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("FavoritePlanNew.db", Context.MODE_PRIVATE, null);
            // DataId is left out of the insert, so SQLite assigns the next number.
            String SqlStr = "insert into PlanFavDatasNew(PlanFavType, PlanFavName, PlanFavAddress, PlanFavlat, PlanFavlon, PlanAddress_jp, PlanAddress_en) Values(?,?,?,?,?,?,?);";
            // null values are stored as the text "null"
            db.execSQL(SqlStr, new Object[]{String.valueOf(hashMap.get("type")), String.valueOf(hashMap.get("FavName")), String.valueOf(hashMap.get("Address")), String.valueOf(hashMap.get("Lat")), String.valueOf(hashMap.get("Lon")), String.valueOf(hashMap.get("Address_jp")), String.valueOf(hashMap.get("Address_en"))});
            HashMap<String, String> tmphashMap = new HashMap<>();
            tmphashMap.put("type", hashMap.get("type"));
            tmphashMap.put("FavName", hashMap.get("FavName"));
            tmphashMap.put("Address", hashMap.get("Address"));
            tmphashMap.put("Lat", hashMap.get("Lat"));
            tmphashMap.put("Lon", hashMap.get("Lon"));
            tmphashMap.put("Address_jp", hashMap.get("Address_jp"));
            tmphashMap.put("Address_en", hashMap.get("Address_en"));
            // Added only after the insert succeeds, which keeps the list and the table in step.
            StoreDatasNew.add(tmphashMap);
            bresult = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
        return bresult ? ReturnCode.Success : ReturnCode.Failed;
    }

    /**
     * Works without loading the list; a list that was never read is simply scanned as it is.
     */
    public static ReturnCode DelData(Context context, HashMap<String, String> hashMap) {
        boolean bresult = false;
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("FavoritePlanNew.db", Context.MODE_PRIVATE, null);
            // Deletes all rows with the given latitude and longitude text.
            String SqlStr = "delete from PlanFavDatasNew where PlanFavlat = ? And PlanFavlon=?;";
            db.execSQL(SqlStr, new Object[]{String.valueOf(hashMap.get("Lat")), String.valueOf(hashMap.get("Lon"))});
            // Removes only the first list entry with matching coordinates.
            for (int i = 0; i < StoreDatasNew.size(); i++) {
                if (StoreDatasNew.get(i).get("Lat").equals(hashMap.get("Lat")) && StoreDatasNew.get(i).get("Lon").equals(hashMap.get("Lon"))) {
                    StoreDatasNew.remove(i);
                    break;
                }
            }
            // Success means the delete did not throw, not that a row was removed.
            bresult = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
        return bresult ? ReturnCode.Success : ReturnCode.Failed;
    }

    /**
     * NotAvile is not returned by the methods here.
     */
    public enum ReturnCode {Success, Failed, IsAvile, NotAvile}
}
