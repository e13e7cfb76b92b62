/*
 * Static helpers for device facts: screen diagonal in inches, whether a network is active, and
 * values kept in one private shared preferences file, namely a stored build version, an
 * asset-copied flag and the app's version name saved as a float. Each setter writes with commit,
 * which saves synchronously before returning.
 */
package com.cg.dms.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceUtils {

  public static Double getScreenDiagonal(Context mContext) {
    DisplayMetrics dm = new DisplayMetrics();
    WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    //noinspection deprecation
    display.getMetrics(dm);
    int x = dm.widthPixels;
    int y = dm.heightPixels;
    // Diagonal pixels over dots per inch gives inches, e.g. 1080 by 1920 at 480 dpi: sqrt(1080² +
    // 1920²) ≈ 2203 pixels, divided by 480 ≈ 4.59.
    return Math.sqrt(x * x + y * y) / dm.densityDpi;
  }

  public static void setBuildVersion(Context mContext, float version) {
    SharedPreferences pref = mContext.getSharedPreferences("tabit", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putFloat("buildversion", version);
    editor.commit();
  }

  public static void setAssetCopied(Context mContext, boolean copied) {
    SharedPreferences pref = mContext.getSharedPreferences("tabit", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putBoolean("is_asset_copied", copied);
    editor.commit();
  }

  public static float getBuildVersion(Context mContext) {
    SharedPreferences pref = mContext.getSharedPreferences("tabit", Context.MODE_PRIVATE);
    // Defaults to 1 when never set.
    return pref.getFloat("buildversion", 1);
  }

  public static boolean isNetworkConnected(Context mContext) {
    boolean isConnected = false;
    ConnectivityManager cm =
            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    if (activeNetwork != null) {
      State state = activeNetwork.getState();
      // CONNECTING also counts, so this can be true before traffic can flow.
      isConnected = (state == State.CONNECTED || state == State.CONNECTING);
    }
    return isConnected;
  }

  public static boolean isAssetCopied(Context mContext) {
    SharedPreferences pref = mContext.getSharedPreferences("tabit", Context.MODE_PRIVATE);
    return pref.getBoolean("is_asset_copied", false);
  }

  public static Float getBuildVersionName(Context mContext) {
    SharedPreferences pref = mContext.getSharedPreferences("tabit", Context.MODE_PRIVATE);
    // Returns -1 when the version name was never saved.
    return pref.getFloat("Build Version Name", -1);
  }

  public static void saveBuildVersionName(Context mContext) {
    PackageInfo pInfo = null;
    String versionName = "";
    try {
      pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
      // versionName stays empty if the package lookup fails.
      versionName = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // Float.valueOf throws NumberFormatException for an empty name or one like 1.2.3, so only
    // plain decimal names such as 2.5 get stored.
    Float currVersionName = Float.valueOf(versionName);
    SharedPreferences pref = mContext.getSharedPreferences("tabit", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putFloat("Build Version Name", currVersionName);
    editor.commit();
  }

}
