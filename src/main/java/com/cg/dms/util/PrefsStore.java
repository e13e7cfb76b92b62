/*
 * Reads, writes and removes string values by key in one private shared preferences file,
 * committing each change synchronously.
 */
package com.cg.dms.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class PrefsStore {
  public static String getPref(Context context, String key) {
    // Returns null when the key is absent.
    return context.getSharedPreferences("cgf_prefs", Context.MODE_PRIVATE).getString(key, null);
  }

  public static Map<String, String> getAllPrefs(Context context) {
    // The cast is unchecked; a value stored under some key by other code keeps its own type inside
    // the returned map.
    return (Map<String, String>) context.getSharedPreferences("cgf_prefs", Context.MODE_PRIVATE).getAll();
  }

  public static void putPref(Context context, String key, String value) {
    SharedPreferences sharedPref = context.getSharedPreferences("cgf_prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString(key, value);
    editor.commit();
  }

  public static void removePref(Context context, String key) {
    SharedPreferences sharedPref = context.getSharedPreferences("cgf_prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.remove(key);
    editor.commit();
  }
}
