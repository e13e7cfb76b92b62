/*
 * Fetches the JSON update manifest with HttpFetcher, parses it with Gson, and walks its entries in
 * order, comparing each entry's version with the stored build version. For a newer entry with
 * proceed set, it deletes the listed files and downloads the listed ones in parallel, then stores
 * the entry's version and broadcasts "contentDownloaded". Without proceed, it only broadcasts
 * "zipCopied". On success, onPostExecute deletes the zip and stops CacheService.
 */
package com.cg.dms.update;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.cg.dms.network.HttpFetcher;
import com.cg.dms.util.DeviceUtils;
import com.cg.dms.util.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class UpdateTask extends AsyncTask {

  private Context context;
  /**
   * Allows up to five downloads at once; the pool belongs to this task and is shut down at the end
   * of runUpdate.
   */
  private ExecutorService executor = Executors.newFixedThreadPool(5);
  /**
   * Futures from every downloadFiles call on this task gather here, and each wait loop walks the
   * whole list.
   */
  List<Future<Boolean>> futures = new ArrayList<>();
  boolean proceed;

  public UpdateTask(Context context, boolean proceed) {
    this.context = context;
    this.proceed = proceed;
  }

  private void deleteFiles(List<UpdateFile> filesToDelete) {
    List<String> filesToDeleteNames = new ArrayList<>();
    for (int i = 0; i < filesToDelete.size(); i++) {
      filesToDeleteNames.add(filesToDelete.get(i).name);
    }

    for (int i = 0; i < filesToDeleteNames.size(); i++) {
      String name = filesToDeleteNames.get(i);
      String basePath = StoragePaths.getBasePath(context);
      String filePath = basePath + "/" + name;
      // Names that resolve outside app storage, such as "../x", are skipped rather than deleted.
      if (!isInsideBase(basePath, filePath)) {
        continue;
      }
      FileUtils.deleteFile(context, filePath);
    }
  }

  private static boolean isInsideBase(String basePath, String path) {
    try {
      String base = new File(basePath).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  private boolean applyEntry(UpdateEntry entry) {
    if (entry.filesToDelete != null) {
      deleteFiles(entry.filesToDelete);
    }
    // Deletions run first, and only the download result decides whether the entry succeeded. A
    // null filesToDownload throws, and runUpdate's generic catch turns that into a failed update.
    return downloadFiles(entry.filesToDownload);
  }

  private boolean downloadFiles(List<UpdateFile> filesToDownload) {
    boolean downloadDone = true;
    List<String> filesToDownloadName = new ArrayList<>();
    for (int i = 0; i < filesToDownload.size(); i++) {
      filesToDownloadName.add(filesToDownload.get(i).name);
    }

    /*tasks */
    for (int i = 0; i < filesToDownloadName.size(); i++) {
      String name = filesToDownloadName.get(i);
      String basePath = StoragePaths.getBasePath(context);
      String destPath = basePath + File.separator + name;
      if (!isInsideBase(basePath, destPath)) {
        continue;
      }
      // The remote URL is built from the same relative name as the local destination.
      Callable<Boolean> downloadTask =
          new DownloadCallable(context, "https://content.example/files" + File.separator + name,
              destPath, "/Tabit");
      futures.add(executor.submit(downloadTask));
    }

    /* Wait for every download; a download that reports failure fails the batch */
    for (int i = 0; i < futures.size(); i++) {
      try {
        boolean downloaded = futures.get(i).get();
        if (!downloaded) {
          downloadDone = false;
          break;
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
        downloadDone = false;
      } catch (ExecutionException e) {
        e.printStackTrace();
        downloadDone = false;
      }
    }
    return downloadDone;
  }

  protected Boolean runUpdate(Object... contents) {
    HttpFetcher dataFetcher = new HttpFetcher(context);
    boolean updated = true;

    try {
      UpdateManifest updateManifest =
          new com.google.gson.Gson().fromJson(dataFetcher.fetchText(StoragePaths.getUpdateUrl(context)),
              UpdateManifest.class);
      // A manifest with no entries list throws here, and the catch below reports the update as
      // failed.
      int count = updateManifest.entries.size();
      // The stored version is read once before the loop, so every entry newer than the starting
      // version is handled in manifest order, even after the stored version has been raised.
      float buildversion = DeviceUtils.getBuildVersion(context);
      for (int i = 0; i < count; i++) {
        UpdateEntry entry = updateManifest.entries.get(i);
        // Versions are compared as floats; for example, an entry at 1.1 against a stored 1.0
        // counts as newer.
        float currentVersion = (float) entry.version;
        if (buildversion < currentVersion) {
          /* Actual Level Update */
          Log.i("FileDownloaderTask", "Server version greater");

          /*Update file selection*/
          if (proceed) {
            Log.i("FileDownloaderTask", "Process Further");
            if (applyEntry(entry)) {
              Log.i("FileDownloaderTask", "Uppdate version....");
              // The version is stored per entry, so earlier successful entries stay recorded even
              // if a later one fails.
              DeviceUtils.setBuildVersion(context, currentVersion);
              Intent local = new Intent("contentDownloaded");
              android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(local);
            } else {
              // A failed entry does not stop the loop; later newer entries are still attempted.
              updated = false;
            }
          } else {
            // Without proceed, one broadcast is sent for each newer entry and nothing is
            // downloaded.
            Intent local = new Intent("zipCopied");
            android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(local);
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      updated = false;
    } catch (Exception e) {
      e.printStackTrace();
      updated = false;
    }
    // Every entry has been applied, so the pool finishes what is queued and accepts no more.
    executor.shutdown();

    return updated;
  }

  protected void finishUpdate(Boolean updated) {
    super.onPostExecute(updated);
    // On failure the zip is kept and the service keeps running.
    if (updated) {
      String zipPath = StoragePaths.getZipPath(context);
      /*Delete the zip file*/
      FileUtils.deleteFile(context, zipPath);
      Intent intent = new Intent(context, CacheService.class);
      /*set the proceed option*/
      intent.putExtra("proceedupdate", proceed);
      // Stopping CacheService also unregisters its connectivity receiver in onDestroy.
      context.stopService(intent);
    }
  }

  @Override protected Object doInBackground(Object[] contents) {
    return runUpdate(contents);
  }

  @Override protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override protected void onPostExecute(Object updated) {
    finishUpdate((Boolean) updated);
  }
}
