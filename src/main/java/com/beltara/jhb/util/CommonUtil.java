/*
 * Static helpers shared across the app. Typed values go in and out of one private
 * SharedPreferences file, which is opened on first use and cached. Fields of Jackson JsonNode
 * trees are read and written with type checks that fall back to a caller default. Objects are
 * turned into JSON with Jackson and back with Gson, and the class also builds a user-agent string,
 * reads the app version, checks whether the app is in front and converts between dp and pixels
 * using a static density that callers set.
 */
package com.beltara.jhb.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.beltara.jhb.JHBApplication;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

@SuppressLint("SimpleDateFormat")
public class CommonUtil {
    private static final String TAG = CommonUtil.class.getSimpleName();
    private static final String CONFIG_PREFERENCES = "beltara_jinhuobao";
    /**
     * With DEBUG fixed to true, every debug() call below writes at warning level, including the
     * JSON text passed to jsonToNode and objToString.
     */
    public static final boolean DEBUG = true;

    /**
     * Holds the preference file for the rest of the process once getSharedPref has opened it, so
     * the Context passed on later calls is not used to open it again.
     */
    private static SharedPreferences pref = null;
    /**
     * Used for tree parsing in jsonToNode and for serializing in objToString, while Gson below is
     * used only for parsing in stringToObj.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static Gson gson = new Gson();

    /**
     * At the default of 1, dp and pixels are equal. Once a caller sets, say, 2, dp2Pixels(1.5f)
     * gives ceil(3.0) = 3.
     */
    public static float density = 1;  // screen density factor

	public static synchronized void debug(String tag, String msg){
        if (DEBUG) Log.w(tag, msg);
    }

    /**
     * Opens the preference file named by CONFIG_PREFERENCES in private mode on the first call and
     * returns the cached instance afterwards.
     */
    private static SharedPreferences getSharedPref(Context context) {
        debug(TAG, "getSharedPref");
        if(pref == null)
            pref = context.getSharedPreferences(CONFIG_PREFERENCES, Context.MODE_PRIVATE);

        return pref;
    }

    public static void putPrefInt(Context context, String key, int value) {
        debug(TAG, "putPrefInt key = " + key + " value = " + value);
        SharedPreferences p = getSharedPref(context);
        SharedPreferences.Editor editor = p.edit();
        editor.putInt(key, value);
        // commit writes synchronously, so the value is on storage when this method returns.
        editor.commit();
    }

    public static void putPrefLong(Context context, String key, long value) {
        debug(TAG, "putPrefLong key = " + key + " value = " + value);
        SharedPreferences p = getSharedPref(context);
        SharedPreferences.Editor editor = p.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static synchronized void putPrefBoolean(Context context, String key, boolean value) {
        debug(TAG, "putPrefBoolean key = " + key + " value = " + value);
        SharedPreferences p = getSharedPref(context);
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static synchronized void putPrefString(Context context, String key, String value) {
        // the value is not logged, it may be a session cookie
        debug(TAG, "putPrefString key = " + key);
        SharedPreferences p = getSharedPref(context);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static synchronized int getPrefInt(Context context, String key, int defValue) {
        debug(TAG, "getPrefInt key = " + key + " defValue = " + defValue);
        SharedPreferences p = getSharedPref(context);

        return p.getInt(key, defValue);
    }

    public static synchronized long getPrefLong(Context context, String key, long defValue) {
        debug(TAG, "getPrefLong key = " + key + " defValue = " + defValue);
        SharedPreferences p = getSharedPref(context);

        return p.getLong(key, defValue);
    }

    public static synchronized boolean getPrefBoolean(Context context, String key, boolean defValue) {
        debug(TAG, "getPrefBoolean key = " + key + " defValue = " + defValue);
        SharedPreferences p = getSharedPref(context);

        return p.getBoolean(key, defValue);
    }

    public static synchronized String getPrefString(Context context, String key, String defValue) {
        debug(TAG, "getPrefString key = " + key + " defValue = " + defValue);
        SharedPreferences p = getSharedPref(context);

        return p.getString(key, defValue);
    }

    /**
     * A null string gives null rather than an exception. Text that is not valid JSON makes
     * readTree throw, which surfaces as the declared IOException.
     */
    public static JsonNode jsonToNode(String jsonString) throws IOException {
        debug(TAG, "jsonToNode jsonString = " + jsonString);
        return jsonString == null ? null : mapper.readTree(jsonString);
    }

    /**
     * Falls back to defaultValue when the node is null, the field is absent or the field is not an
     * int node. For example 5.0, "5" and a long such as 5000000000 all return the default.
     */
    public static int getIntFieldValue(JsonNode node, String fieldName, int defaultValue) {
        debug(TAG, "getIntFieldValue node = " + node + " fieldName = " + fieldName + ", defaultValue = " + defaultValue);
        if (node != null) {
            JsonNode field = node.get(fieldName);
            if (field != null && field.isInt())
                defaultValue = field.getIntValue();
        }
        return defaultValue;
    }

    public static String getStringFieldValue(JsonNode node, String fieldName, String defaultValue) {
        debug(TAG, "getStringFieldValue node = " + node + " fieldName = " + fieldName + ", defaultValue = " + defaultValue);
        if (node != null) {
            JsonNode field = node.get(fieldName);
            // Only text nodes count: a field sent as the number 12 yields defaultValue, not "12".
            if (field != null && field.isTextual())
                defaultValue = field.getTextValue();
        }
        return defaultValue;
    }

  public static boolean getBooleanFieldValue(JsonNode node, String fieldName, boolean defaultValue) {
      debug(TAG, "getBooleanFieldValue node = " + node + " fieldName = " + fieldName + ", defaultValue = " + defaultValue);
      if (node != null) {
          JsonNode field = node.get(fieldName);
          // Only JSON true/false qualify; the string "true" returns defaultValue.
          if (field != null && field.isBoolean())
              defaultValue = field.getBooleanValue();
      }
      return defaultValue;
  }

    public static double getDoubleFieldValue(JsonNode node, String fieldName, double defaultValue) {
        debug(TAG, "getDoubleFieldValue node = " + node + " fieldName = " + fieldName + ", defaultValue = " + defaultValue);
        if (node != null) {
            JsonNode field = node.get(fieldName);
            // Any numeric node counts, so a field sent as 3 instead of 3.0 is read too.
            if (field != null && field.isNumber())
                defaultValue = field.getDoubleValue();
        }
        return defaultValue;
    }

    /**
     * Reads the value as a double and then narrows it to float. An int field 3 becomes 3.0f, while
     * 0.1 loses precision in the cast.
     */
    public static float getFloatFieldValue(JsonNode node, String fieldName, float defaultValue) {
        debug(TAG, "getFloatFieldValue node = " + node + " fieldName = " + fieldName + ", defaultValue = " + defaultValue);
        if (node != null) {
            JsonNode field = node.get(fieldName);
            if (field != null) {
                // isFloatingPointNumber and isInt each imply isNumber, so any numeric node passes
                // this test.
                if(field.isFloatingPointNumber() || field.isInt() || field.isNumber())
                    defaultValue = (float)field.getDoubleValue();
            }
        }
        return defaultValue;
    }

    /**
     * Only ObjectNode targets change, and put replaces a field of the same name. A null node, an
     * array or a value node is left as it is without any error.
     */
    public static void setIntFieldValue(JsonNode node, String fieldName, int value) {
        debug(TAG, "setIntFieldValue node = " + node + " fieldName = " + fieldName + ", value = " + value);
        if (node instanceof ObjectNode) {
            ObjectNode onode = (ObjectNode)node;
            onode.put(fieldName, value);
        }
    }

    public static void setStringFieldValue(JsonNode node, String fieldName, String value) {
        debug(TAG, "setStringFieldValue node = " + node + " fieldName = " + fieldName + ", value = " + value);
        if (node instanceof ObjectNode) {
            ObjectNode onode = (ObjectNode)node;
            onode.put(fieldName, value);
        }
    }

    public static void setBooleanFieldValue(JsonNode node, String fieldName, boolean value) {
        debug(TAG, "setStringFieldValue node = " + node + " fieldName = " + fieldName + ", value = " + value);
        if (node instanceof ObjectNode) {
            ObjectNode onode = (ObjectNode)node;
            onode.put(fieldName, value);
        }
    }

    /**
     * Builds "JHB/<versionName> (Android;<model>,<api level>,<release>)". For example, version 1.2
     * on API 19 with release 4.4 gives "JHB/1.2 (Android;<model>,19,4.4)".
     */
    public static String getCustomUserAgent() {
        String version = getVersion();

        String phoneInfo = Build.MODEL;
        phoneInfo += "," + Build.VERSION.SDK; // API Level
        phoneInfo += "," + Build.VERSION.RELEASE;

        return "JHB/" + version + " (Android;" + phoneInfo + ")";
    }

    /**
     * Looks up this app's own package through the JHBApplication instance, so callers need no
     * Context. getVersion(Context) below does the same lookup for a given Context.
     */
    public static String getVersion() {
        PackageManager packageManager = JHBApplication.getInstance().getPackageManager();
        String packageName = JHBApplication.getInstance().getPackageName();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo.versionName;
    }

    /**
     * Only the top task is fetched. The method returns false only when that task's top activity
     * belongs to another package, and an empty task list counts as foreground.
     */
    public static boolean isAppForground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return false;
            }
        }
        return true;
    }


    /**
     * A null object gives null. Anything else is serialized with Jackson's default rules.
     */
    public static String objToString(Object obj) throws IOException {
        debug(TAG, "objToJson obj = " +obj);

        return obj == null ? null : mapper.writeValueAsString(obj);
    }

     /**
      * Parses with Gson, so Gson's field mapping applies here while Jackson's applies in
      * objToString. A null string gives null.
      */
     public static <T> T stringToObj(String jsonString, Class<T> javaClass) throws IOException {
         debug(TAG, "jsonToObj jsonString = " + jsonString);

         return jsonString == null ? null : gson.fromJson(jsonString, javaClass);
    }
    /**
     * dp to Pixels
     */
    public static int dp2Pixels(float dp) {
        // Rounds up, never down. At density 1.5, 3dp gives 4.5 and so 5 pixels, and at 0.75, 1dp
        // still gives 1 pixel.
        return (int) Math.ceil(density * dp);
    }

    /**
     * Pixels to dp
     */
    public static float pixels2Dp(float px) {
        // Not rounded, so pixels2Dp(dp2Pixels(x)) can exceed x because of the ceil above.
        return px / density;
    }

    public static String getVersion(Context context) {
        // Stays as returned when any exception is thrown during the lookup.
        String versionName = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
