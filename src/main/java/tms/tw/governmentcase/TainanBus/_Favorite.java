/*
 * Keeps the user's saved bus stops in a private SQLite table and mirrors them in the static
 * StoreDatas list that other screens read. ReadDb creates the table if needed and reloads the
 * whole list. AddData loads it once, rejects duplicates and caps the list at 20 before it writes.
 * DelData removes matching rows from both the table and the list. The database is written before
 * the list, so when a write throws, the list is left unchanged.
 */
package tms.tw.governmentcase.TainanBus;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class _Favorite extends MainModule {
    /**
     * Each entry maps 0 route name, 1 route ID, 2 stop ID, 3 stop name, 4 coordinates and 5
     * direction. Rows read from the database also get 6, a loading placeholder.
     */
    public static ArrayList<HashMap<Integer, Object>> StoreDatas = new ArrayList<>();
    /**
     * True only after a ReadDb that did not throw; AddData uses it to load the list once.
     */
    private static boolean dbread = false;

    /**
     * Replaces StoreDatas with a new list first, so when a query fails, the list may be left empty
     * or partly filled, and the exception is swallowed.
     */
    public static void ReadDb(Context context) {
        StoreDatas = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            //取得SQLite資料庫物件
            db = context.openOrCreateDatabase("Favorite.db", Context.MODE_PRIVATE, null);
            //建立FavDatas資料表
            String createSqlstr = "CREATE TABLE IF NOT EXISTS FavDatas(FavRouteName TEXT,FavRouteID TEXT, FavStopID TEXT, FavStopName TEXT, FavStopCoor TEXT, FavGoBack TEXT);";
            db.execSQL(createSqlstr);
            // Rows are sorted by FavRouteID as text, so "10" comes before "9".
            c = db.query("FavDatas",
                    new String[]{"FavRouteName", "FavRouteID", "FavStopID", "FavStopName", "FavStopCoor", "FavGoBack"},
                    null,
                    null,
                    null,
                    null,
                    "FavRouteID");
            HashMap<Integer, Object> hashMap;
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                hashMap = new HashMap<>();
                hashMap.put(0, c.getString(0));
                hashMap.put(1, c.getString(1));
                hashMap.put(2, c.getString(2));
                hashMap.put(3, c.getString(3));
                hashMap.put(4, c.getString(4));
                hashMap.put(5, c.getString(5));
                // Key 6 holds placeholder text in the current language; for any other language
                // value the key is not set.
                switch (language) {
                    case "cht":
                        hashMap.put(6, "載入中");
                        break;
                    case "en":
                        hashMap.put(6, "Loading");
                        break;
                    case "jp":
                        hashMap.put(6, "ダウンロード中");
                        break;
                }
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
     * Loads the table on first use. A stop already saved on the same route and direction gives
     * IsAvile, and 20 saved
     * entries give Full. Duplicates are checked before the limit, so a saved stop reports IsAvile
     * even when the list is full.
     */
    public static ReturnCode AddData(Context context, HashMap<Integer, Object> hashMap) {
        if (!dbread)
            ReadDb(context);
        for (HashMap<Integer, Object> storeData : StoreDatas) {
            String str = (String) hashMap.get(2);
            // The duplicate check uses key 2, the stop ID, with key 1, the route ID, and key 5, the
            // direction. A null stop ID in the new entry throws here.
            if (((String) storeData.get(2)).compareTo(str) == 0 && sameKeys(storeData, hashMap, 1, 5))
                return ReturnCode.IsAvile;
        }
        boolean bresult = false;
        boolean bfull = false;
        // With 19 entries this insert makes 20, and the next call, at 20, gets Full.
        if (StoreDatas.size() < 20) {
            SQLiteDatabase db = null;
            try {
                db = context.openOrCreateDatabase("Favorite.db", Context.MODE_PRIVATE, null);
                String SqlStr = "insert into FavDatas(FavRouteName, FavRouteID, FavStopID, FavStopName, FavStopCoor,FavGoBack) Values(?,?,?,?,?,?);";
                // null values are stored as the text "null"
                db.execSQL(SqlStr, new Object[]{String.valueOf((String) hashMap.get(0)), String.valueOf((String) hashMap.get(1)), String.valueOf((String) hashMap.get(2)), String.valueOf((String) hashMap.get(3)), String.valueOf((String) hashMap.get(4)), String.valueOf((String) hashMap.get(5))});
                // A new map is stored, so later changes to the caller's map do not reach the list.
                // It has no key 6.
                HashMap<Integer, Object> tmphashMap = new HashMap<>();
                tmphashMap.put(0, (String) hashMap.get(0));
                tmphashMap.put(1, (String) hashMap.get(1));
                tmphashMap.put(2, (String) hashMap.get(2));
                tmphashMap.put(3, (String) hashMap.get(3));
                tmphashMap.put(4, (String) hashMap.get(4));
                tmphashMap.put(5, (String) hashMap.get(5));
                StoreDatas.add(tmphashMap);
                bresult = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) db.close();
            }
        } else
            bfull = true;

        if (bfull)
            return ReturnCode.Full;

        // Failed means the insert threw; the list is only changed after the insert succeeds.
        return bresult ? ReturnCode.Success : ReturnCode.Failed;
    }


    /**
     * Does not call ReadDb, so when the list was never loaded, only the database rows are removed.
     */
    public static ReturnCode DelData(Context context, HashMap<Integer, Object> hashMap) {
        boolean bresult = false;
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("Favorite.db", Context.MODE_PRIVATE, null);
            String SqlStr = "delete from FavDatas where FavRouteName = ? And FavRouteID = ? And FavStopID=? And FavStopName=? And FavStopCoor= ? And FavGoBack= ?;";

            // Every column must be equal, so a null field in the map matches only rows that stored
            // the text "null".
            db.execSQL(SqlStr, new Object[]{
                    String.valueOf((String) hashMap.get(0)),
                    String.valueOf((String) hashMap.get(1)),
                    String.valueOf((String) hashMap.get(2)),
                    String.valueOf((String) hashMap.get(3)),
                    String.valueOf((String) hashMap.get(4)),
                    String.valueOf((String) hashMap.get(5))});
            // The list match uses all six keys, as the database delete does, and removes the
            // first matching entry.
            for (int i = 0; i < StoreDatas.size(); i++) {
                if (sameKeys(StoreDatas.get(i), hashMap, 0, 1, 2, 3, 4, 5)) {
                    StoreDatas.remove(i);
                    break;
                }
            }
            // Success is reported even when no row or entry matched.
            bresult = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
        return bresult ? ReturnCode.Success : ReturnCode.Failed;
    }

    /**
     * Compares through String.valueOf, so a missing key and the text "null" count as equal.
     */
    private static boolean sameKeys(HashMap<Integer, Object> a, HashMap<Integer, Object> b, int... keys) {
        for (int k : keys)
            if (!String.valueOf(a.get(k)).equals(String.valueOf(b.get(k)))) return false;
        return true;
    }

    /**
     * AddData returns Success, Failed, IsAvile or Full; DelData returns Success or Failed.
     */
    public enum ReturnCode {Success, Failed, IsAvile, NotAvile, Full}
}
