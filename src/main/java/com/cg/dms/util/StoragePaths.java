/*
 * Builds storage locations: a base directory chosen by the useExternal flag and a zip file path
 * inside it. The update URL is a fixed string that ignores the context.
 */
package com.cg.dms.util;

import android.content.Context;

import java.io.File;

public class StoragePaths {
  private static boolean useExternal = true;

  public static String getBasePath(Context context) {
    // String concatenation turns a null directory into the text "null", which getExternalFilesDir
    // returns when storage is unavailable.
    return useExternal ? "" + context.getExternalFilesDir(null) : "" + context.getFilesDir();
  }

  public static String getUpdateUrl(Context context) {
    return "https://updates.example/data/json/update.json";
  }

  public static String getZipPath(Context context) {
    return getBasePath(context) + File.separator + "Tabit.zip";
  }
}
