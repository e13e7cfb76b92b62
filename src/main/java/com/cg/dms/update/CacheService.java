/*
 * Runs as a start-only service that, on each start, either unpacks the bundled zip asset into app
 * storage the first time or launches an UpdateTask against the remote manifest. onCreate registers
 * a receiver for connectivity changes, and onDestroy unregisters it. The first-run copy records
 * build version 1.0 and the copied flag, then stops the service. Later starts pass the
 * "proceedupdate" extra to UpdateTask, which decides whether files are actually downloaded.
 */
package com.cg.dms.update;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.IBinder;

import com.cg.dms.util.DeviceUtils;
import com.cg.dms.util.StoragePaths;

import java.io.File;
import java.lang.ref.WeakReference;

public class CacheService extends Service {

  /**
   * Only assigned on the update branch of onStartCommand, so the receiver sees null until an
   * update has started and skips cancelling.
   */
  private AsyncTask<Object, Object, Boolean> updateTask;
  private ConnectivityReceiver receiver;

  public CacheService() {
  }

  /**
   * Acts only on connectivity broadcasts where the device now reports no network. It cancels the
   * current update with interruption, so the thread running the update stops blocking on its
   * downloads.
   */
  private static class ConnectivityReceiver extends BroadcastReceiver {

    private CacheService service;

    /**
     * The weak reference is dereferenced once here, and the resulting service is kept for every
     * later broadcast.
     */
    public ConnectivityReceiver(WeakReference<CacheService> weakService) {
      service = weakService.get();
    }

    @Override public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION) &&
          !DeviceUtils.isNetworkConnected(service.getApplicationContext())) {
        if (service.updateTask != null) {
          service.updateTask.cancel(true);
        }
      }
    }
  }

  /**
   * Returning null means the service can only be started, never bound.
   */
  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public void onCreate() {
    super.onCreate();
    /*Register the broadcast receiver*/
    receiver = new ConnectivityReceiver(new WeakReference<>(this));
    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(receiver, filter);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(receiver);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (!DeviceUtils.isAssetCopied(getApplicationContext())) {
      // The three nulls become doInBackground's arguments, which copyArchive does not read.
      new CopyArchiveTask(new WeakReference<>(this)).execute(null, null, null);
    } else {
      boolean proceed = false;
      // A null intent or a missing extra leaves proceed false, so UpdateTask only announces newer
      // entries without downloading them.
      if (intent != null && intent.hasExtra("proceedupdate")) {
        proceed = intent.getBooleanExtra("proceedupdate", false);
      }
      updateTask = new UpdateTask(this, proceed).execute(null, null, null);
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private static class CopyArchiveTask extends AsyncTask {
    private CacheService service;

    public CopyArchiveTask(WeakReference<CacheService> weakService) {
      this.service = weakService.get();
    }

    protected Boolean copyArchive(Object... contents) {
      boolean copied = false;
      /* Copy the file and unzip into the destination */
      if (FileUtils.copyAsset(service, "tabit" + File.separator + "Tabit.zip",
          StoragePaths.getBasePath(service) + File.separator + "Tabit.zip")) {
        copied = FileUtils.unzip(StoragePaths.getBasePath(service) + File.separator + "Tabit.zip",
            StoragePaths.getBasePath(service));
      }
      return copied;
    }

    protected void handleResult(Boolean copied) {
      super.onPostExecute(copied);
      // On a failed copy the copied flag stays unset and the service keeps running, so the next
      // start tries the copy again.
      if (copied) {
        // A baseline of 1.0 means later manifest entries with versions above 1.0 count as newer.
        DeviceUtils.setBuildVersion(service.getApplicationContext(), 1.0f);
        DeviceUtils.setAssetCopied(service.getApplicationContext(), copied);
        /*Register the broadcast receiver for updating*/
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        service.registerReceiver(service.receiver, filter);
        service.stopSelf();
      }
    }

    @Override protected Object doInBackground(Object[] contents) {
      return copyArchive(contents);
    }

    @Override protected void onPostExecute(Object copied) {
      handleResult((Boolean) copied);
    }

    @Override protected void onPreExecute() {
      super.onPreExecute();
    }
  }
}
