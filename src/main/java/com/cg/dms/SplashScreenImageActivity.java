/*
 * Shows the splash image and, in a background LoadTask, clears the copied content under the
 * storage base path on first run or when the installed version is newer than the saved one.
 * LoadTask then starts CacheService, and tells it to proceed with an update only when the assets
 * are already copied. After a fixed delay it opens WebViewActivity. If the copy is still pending
 * at that point, ReadyWaitTask waits for it first.
 */
package com.cg.dms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cg.dms.update.CacheService;
import com.cg.dms.update.FileUtils;
import com.cg.dms.util.DeviceUtils;
import com.cg.dms.util.StoragePaths;

import java.io.File;
import java.util.ArrayList;

public class SplashScreenImageActivity extends AppCompatActivity {

    /**
     * This is the delay in milliseconds between LoadTask finishing and the next screen opening, so
     * the splash lasts at least this long after the version check.
     */
    private static int splashDelayMillis = 3000;
    double screenDiagonal;
    ArrayList<String> pendingFiles = new ArrayList<String>();


    private void setupViews() {


    }

    /**
     * The copied flag is read again here, because the version check may have just reset it to
     * false. When it is false, ReadyWaitTask does both the finish and the launch later.
     */
    protected void openNextScreen() {
        if (DeviceUtils.isAssetCopied(this)) {
            Intent intent = new Intent(SplashScreenImageActivity.this, WebViewActivity.class);
            startActivity(intent);
            finish();
        } else {
            new ReadyWaitTask(this).execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenDiagonal = DeviceUtils.getScreenDiagonal(this);
        setContentView(R.layout.splashimage);
        ImageView iv = (ImageView) findViewById(R.id.iv);

        Glide.with(iv.getContext()).load(R.drawable.splash)
                .crossFade()
                .into(iv);
        setupViews();

        try {

            // The application context goes in as args[0]. The version check and the flag updates
            // use it, so they don't hold on to this activity.
            new LoadTask(SplashScreenImageActivity.this)
                    .execute(getApplicationContext(), null, null);
        } catch (Exception ex) {
        }

    }

    private class LoadTask extends AsyncTask<Object, Object, Object> {
        private Activity activity = null;

        public LoadTask(Activity activity) {
            this.activity = activity;
        }

        // Clears previously copied content on first run or when the app version has changed
        @Override
        protected Object doInBackground(Object... args) {
            Context context = (Context) args[0];
            // A saved value of -1 means no version has been saved yet, so the first-run branch
            // wipes everything and records the current version.
            Float savedVersionName = DeviceUtils.getBuildVersionName(context);
            Float currentVersionName = -1f;
            if (savedVersionName == -1) {
                StoragePaths.getBasePath(SplashScreenImageActivity.this);
                FileUtils.deleteRecursively(new File(StoragePaths.getBasePath(SplashScreenImageActivity.this)));
                DeviceUtils.setAssetCopied(context, false);
                DeviceUtils.saveBuildVersionName(context);
            } else {
                String versionName = "";
                try {
                    versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                currentVersionName = Float.valueOf(versionName);
                // Only an increase triggers a wipe. For example, saved 1.0 and installed "1.1"
                // parse to 1.0 < 1.1, so the content is deleted, the copied flag is cleared and
                // 1.1 is saved. An equal or lower installed version keeps the content.
                if (savedVersionName.compareTo(currentVersionName) < 0) {
                    FileUtils.deleteRecursively(new File(StoragePaths.getBasePath(SplashScreenImageActivity.this)));
                    DeviceUtils.setAssetCopied(context, false);
                    DeviceUtils.saveBuildVersionName(context);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            Intent intent = new Intent(SplashScreenImageActivity.this, CacheService.class);

            // Any wipe in doInBackground has already cleared this flag, so CacheService gets false
            // after a first run or an upgrade.
            if (DeviceUtils.isAssetCopied(getApplicationContext())) {
                intent.putExtra("proceedupdate", true);
            } else {
                intent.putExtra("proceedupdate", false);
            }
            startService(intent);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Back on the splash screen finishes it; then no next screen opens.
                    if (!isFinishing()) {
                        openNextScreen();
                    }
                }
            }, splashDelayMillis);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
