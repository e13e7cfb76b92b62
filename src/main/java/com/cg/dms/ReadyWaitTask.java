/*
 * Spins on a background thread until DeviceUtils reports the content assets as copied, then, on
 * the UI thread, finishes the given activity and opens WebViewActivity. SplashScreenImageActivity
 * starts it when the copy is still pending.
 */
package com.cg.dms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.cg.dms.util.DeviceUtils;

public class ReadyWaitTask extends AsyncTask<Void, Void, Void> {

    Context context;

    public ReadyWaitTask(Context context) {
        super();
        this.context = context;
    }

    // Waits until the content assets have been copied
    @Override
    protected Void doInBackground(Void... params) {
        while (!DeviceUtils.isAssetCopied(context)) {
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected void onPostExecute(Void result) {
        // The constructor accepts any Context, but this cast needs an Activity, so a plain Context
        // fails here.
        Activity activity = (Activity) context;
        activity.finish();
        activity.startActivity(new Intent(context, WebViewActivity.class));

    }
}
