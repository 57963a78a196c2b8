package tms.tw.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/*************************************************************************************************
     The class is to store the value into the local DB (= sharedPref)
 ************************************************************************************************/

public class pDB {

    /**
     * State is static, so every caller shares one preferences file: the one named by the last init
     * call.
     */
    private static Context context;
    private static String name;
    private static String Tag = "pDB";
    private static boolean isDebug;

    // initial
    public static boolean init(final Context ctx, final String p, final boolean t) {
        context = ctx;
        name = p;
        isDebug = t;
        return true;
    }

    // store different value for type of String
    public static boolean put(final String key, final String value) {
        return set(key, value);
    }

    // store different value for type of int
    public static boolean put(final String key, final int value) {
        return set(key, value);
    }

    // store value for type of String
    public static boolean set(final String key, final String value) {
        if (context == null) {
            return false;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, so the value is on disk when this
        // returns true.
        editor.commit();
        return true;
    }

    // store value for type of int
    public static boolean set(final String key, final int value) {
        // An int is stored as text, so it is read back with get as a string, for example 5 comes
        // back as "5".
        return set(key, String.valueOf(value));
    }

    // get the value
    public static String get(final String key, final String default_value) {
        String result = "";
        // Returns an empty string, not default_value, when init has not run yet.
        if (context == null) {
            pLog.e(isDebug, Tag, "************* context == null : " + key + " ************* ");
            return result;
        }
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        result = preferences.getString(key, default_value);
        // A null result only occurs when default_value itself is null, because a stored value is
        // returned as it is; the null is turned into an empty string.
        if (result == null) {
            pLog.e(isDebug, Tag, "************* get null value : " + key + " ************* ");
            result = "";
        }
        return result;
    }

    // store the value for type of List<String>
    public static boolean setList(final String key, final List<String> values) {
        if (context == null) {
            return false;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        //put list size to editor.
        editor.putInt(key + "_size", values.size());
        //put items to editor.
        for (int i = 0; i < values.size(); i++) {
            // Entries beyond the new size are left in the file. Reads stop at key_size, so the
            // leftover entries are never returned.
            editor.remove(key + i);
            editor.putString(key + i, values.get(i));
        }
        editor.commit();
        return true;
    }

    // get the value for type of List<String>
    public static List<String> getList(final String key, final String default_value) {
        List<String> result = new ArrayList<String>();
        // getList does not check context, unlike get and set, so init must have run before calling
        // it.
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        int size = preferences.getInt(key+"_size", 0 /*default size, empty list*/);
        for (int i = 0; i < size; i++) {
            result.add(preferences.getString(key + i, default_value));
        }
        return result;
    }
}
