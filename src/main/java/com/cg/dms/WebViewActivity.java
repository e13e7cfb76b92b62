/*
 * Hosts local HTML content in a WebView loaded from the external files directory and exposes a
 * JsBridge to its scripts as nativeJSObject. Page scripts store key-value pairs through
 * PrefsStore, open PDFs in PDFViewActivity_, and queue file contents through persist into the
 * static dataToSave map. onPause writes that map to files under the storage base path once
 * isWithinBasePath confirms each target stays inside it. A local contentDownloaded broadcast
 * reloads the page. The back key goes to the page while it has history, and to an exit dialog
 * otherwise.
 */
package com.cg.dms;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cg.dms.fileviewer.BasePdfActivity;
import com.cg.dms.fileviewer.PDFViewActivity_;
import com.cg.dms.update.CacheService;
import com.cg.dms.util.DeviceUtils;
import com.cg.dms.util.PrefsStore;
import com.cg.dms.util.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class WebViewActivity extends AppCompatActivity {
    /**
     * This holds pending file writes, keyed by a file name relative to the storage base path. It
     * is static and recreated in each onCreate, so entries queued by an earlier instance are
     * dropped once a new one is created.
     */
    private static Map<String, String> dataToSave;
    double screenDiagonal;
    private WebView webView;
    private TextView statusText;
    private Timer timer;
    private Gson eventBus;
    private Gson tracker;
    // Prevent flooding of touch events. Timestamp of last mouseMove event.
    private long lastTouchTime = -1;
    // min number of milliseconds between two consecutive touchMove events
    private int touchIntervalMs = 40;
    public JsBridge jsBridge = null;
    boolean isReady = false;
    private String startPage = "index.html";
    Integer counter = 0;

    private BroadcastReceiver zipCopiedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase("zipCopied")) {


            }

        }
    };

    /**
     * It is registered in onCreate and unregistered in onDestroy, so reloads happen only while
     * this activity exists.
     */
    private BroadcastReceiver contentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase("contentDownloaded")) {
                webView.reload();

            }

        }
    };

    /**
     * Canonical paths resolve ".." segments and links before the comparison. For example, with
     * base /x/files, a key of "../a" resolves to /x/a, which fails the prefix test. The trailing
     * separator keeps a sibling such as /x/files2 from matching /x/files. Any IOException counts
     * as outside.
     */
    private boolean isWithinBasePath(File file) {
        try {
            String base = new File(StoragePaths.getBasePath(this)).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Null, empty or whitespace-only values leave the file untouched. A FileOutputStream opened
     * this way truncates existing content, so each write replaces the whole file. Missing parent
     * directories are not created here.
     */
    private synchronized void writeFile(File fileToWrite, String valueToStore) throws IOException {
        if (fileToWrite != null && valueToStore != null && valueToStore.trim().length() >= 1) {

            if (!fileToWrite.exists()) {
                fileToWrite.createNewFile();
            }
            PrintWriter writer = new PrintWriter(new FileOutputStream(fileToWrite));
            writer.write(valueToStore);
            writer.flush();
            if (writer != null) writer.close();

        }
    }

    /**
     * This is the height taken by system bars, found as real display height minus usable height.
     * For example, 1920 real and 1794 usable gives 126 pixels. Below API 17 there is no
     * real-metrics call, and it returns 0.
     */
    @SuppressLint("NewApi")
    private int getButtonBarHeight() {
        int realHeight = 0, usableHeight = 0;

        Log.d(" height", "Inside getButtonBarHeight");
        if (Build.VERSION.SDK_INT >= 17) {
            //new pleasant way to get real metrics
            DisplayMetrics realMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(realMetrics);
            usableHeight = realMetrics.heightPixels;
            getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
            realHeight = realMetrics.heightPixels;

            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        } else {
            Log.d(" ELSE", "Inside getButtonBarHeight");

            return usableHeight;
        }
    }

    @Override
    public void onBackPressed() {

        // While the page has history, the back key is handed to the page's onKeyPressedFromNative
        // function rather than going back natively. The page decides how to navigate.
        if(webView.canGoBack()) {
            webView.loadUrl("javascript:onKeyPressedFromNative('KEYCODE_BACK')");
        }else{
            new AlertDialog.Builder(this)
                    .setMessage(R.string.exitConfirmation)
                    .setPositiveButton(R.string.exitYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.exitNo, null)
                    .show();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = new Gson();
        // The map is synchronized because persist adds entries from the JavaScript bridge thread
        // while onPause reads them on the UI thread.
        dataToSave = Collections.synchronizedMap(new HashMap<String, String>());
        tracker = new Gson();
        screenDiagonal = DeviceUtils.getScreenDiagonal(this);
        setContentView(R.layout.webview);
        statusText = (TextView) findViewById(R.id.txtStatus);
        webView = (WebView) findViewById(R.id.webViewData);
        this.webView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        RelativeLayout parent = (RelativeLayout) findViewById(R.id.outerLinearLayout);
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setFillAfter(true);
        anim.setDuration(1000);
        parent.startAnimation(anim);


        String databasePath = webView.getContext()
                .getDir("databases", Context.MODE_PRIVATE).getPath();
        this.webView.getSettings().setDatabasePath(databasePath);

        //Removing button bar size
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The WebView is sized to the full display metrics height minus a fixed 50 pixels, and to
        // the full width.
        int newHeight = displaymetrics.heightPixels - 50;
        params.height = newHeight;
        params.width = displaymetrics.widthPixels;
        webView.setLayoutParams(params);

        this.webView.setVerticalScrollBarEnabled(true);
        this.webView.setHorizontalScrollBarEnabled(true);

        this.webView.getSettings().setJavaScriptEnabled(true);

        this.webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        // The cache is used whenever an entry exists, even an expired one. The network is used
        // only for misses.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        this.webView.getSettings().setBuiltInZoomControls(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        //Hybrid support
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(false);


        // Capture touch events for sending mouse moves to content
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                int state = event.getAction();
                long eventTime = event.getEventTime();
                boolean consumed = false;

                switch (state) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Limit maximum number of events generated
                        if (eventTime - lastTouchTime > touchIntervalMs) {
                            lastTouchTime = eventTime;
                            // Pass the event on to the view
                            break;
                        }
                    default:
                        // Consume the event
                        consumed = true;
                }
                // Returning true stops the WebView from seeing the event. Down and up always
                // return false, and any action other than down, up or move is consumed.
                return consumed;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                statusText.setVisibility(View.GONE);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("onReceivedError", "Erro in URL" + description + failingUrl + "error code " + errorCode);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("file:///")) {

                    //handling hrefs
                    if (url.startsWith("inapp:")) {
                        // The text after the first colon becomes the Maps navigation query. For
                        // example, inapp:Main St becomes google.navigation:q=Main St, and the
                        // intent is restricted to the Google Maps package.
                        Uri naviUri = Uri.parse("google.navigation:q=" + url.substring(url.indexOf(":") + 1));
                        Log.e("mapuri", naviUri.toString());
                        Intent navi = new Intent(Intent.ACTION_VIEW, naviUri);
                        navi.setPackage("com.google.android.apps.maps");
                        try {
                            startActivity(navi);
                        } catch (ActivityNotFoundException e) {
                            Log.e("mapuri", "No app opens " + naviUri, e);
                        }
                    } else {
                        Intent browse = new Intent(Intent.ACTION_VIEW);
                        browse.setData(Uri.parse(url));
                        try {
                            startActivity(browse);
                        } catch (ActivityNotFoundException e) {
                            Log.e("browse", "No app opens " + url, e);
                        }
                    }

                    return true;
                }
                return false;
            }
        });


        Intent intentCache = new Intent(WebViewActivity.this, CacheService.class);
        intentCache.putExtra("proceedupdate", false);
        jsBridge = new JsBridge(this);
        // The bridge is added before the first load, so the page's scripts can call nativeJSObject
        // from the start.
        webView.addJavascriptInterface(jsBridge, "nativeJSObject");
        // The start page is read from the app's external files directory, where the copied content
        // lives.
        webView.loadUrl("file://" + getExternalFilesDir(null) + File.separator + startPage);


        // Both receivers listen only on the local broadcast manager, so only broadcasts sent
        // within this app reach them.
        LocalBroadcastManager.getInstance(this).registerReceiver(zipCopiedReceiver,
                new IntentFilter("zipCopied"));
        LocalBroadcastManager.getInstance(this).registerReceiver(contentReceiver,
                new IntentFilter("contentDownloaded"));

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel any current timer

        if (timer != null)
            timer.cancel();
        timer = null;

        if (zipCopiedReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(zipCopiedReceiver);

        if (contentReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(contentReceiver);
        webView.loadUrl("");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if it is a key down event

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (keyCode) {
                // Returning true consumes the key, so super.onKeyDown never sees it. The same
                // page-or-dialog choice as onBackPressed applies here.
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.loadUrl("javascript:onKeyPressedFromNative('KEYCODE_BACK')");
                    }else{
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.exitConfirmation)
                                .setPositiveButton(R.string.exitYes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setNegativeButton(R.string.exitNo, null)
                                .show();
                    }
                    return true;

                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.e("writing", "data");
        Map<String, String> toWrite;
        // The map is copied under its own lock, so bridge calls to persist aren't blocked during
        // file I/O. Entries stay in the map and are written again at each pause.
        synchronized (dataToSave) {
            toWrite = new HashMap<>(dataToSave);
        }
        for (String key : toWrite.keySet()) {
            String value = toWrite.get(key);

            File fileSource = new File(StoragePaths.getBasePath(this) + File.separator + key);
            // File names come from the page, so each target is checked again before writing. Keys
            // that escape the base path are skipped silently.
            if (!isWithinBasePath(fileSource)) {
                continue;
            }
            try {
                writeFile(fileSource, value);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.slide3, R.anim.slide3);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Page scripts reach these methods as nativeJSObject. WebView calls them on its own background
     * thread, not the UI thread.
     */
    private class JsBridge {

        Context context;

        public JsBridge(Activity context) {

            this.context = context;
        }

        @JavascriptInterface
        public void downloadPDF(String fileName) {
            // The name only has to contain ".pdf" or ".PDF" somewhere. Mixed case such as ".Pdf"
            // is rejected with the error toast.
            if (fileName.contains(".PDF") || fileName.contains(".pdf")) {
                String uri = StoragePaths.getBasePath(context) + "/" + fileName;
                File file = new File(uri);
                if (!isWithinBasePath(file)) {
                    Toast.makeText(context, R.string.brochure_file_error, Toast.LENGTH_LONG).show();
                    return;
                }

                Bundle mBundle = new Bundle();
                mBundle.putString("filePath", uri);
                // The path goes to the viewer two ways: through the static
                // BasePdfActivity.defaultFile field and through the filePath entry in the
                // fileBundle extra.
                BasePdfActivity.defaultFile = uri;
                Intent intent = new Intent(getApplicationContext(), PDFViewActivity_.class);
                intent.putExtra("fileBundle", mBundle);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Shating " + fileName);
                startActivity(intent);
            } else {
                Toast.makeText(context, R.string.brochure_file_error, Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void shareMultipleFiles(ArrayList items) {
            Intent intentShareFile = new Intent();
            intentShareFile.setAction(Intent.ACTION_SEND_MULTIPLE);
            intentShareFile.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
            intentShareFile.setType("image/jpeg");
            ArrayList<Uri> uris = new ArrayList<>();
            intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            startActivity(intentShareFile);
        }

        @JavascriptInterface
        public void setItem(String key, String value) {
            // Keys and values go to PrefsStore with the activity context. They persist outside the
            // page's own storage.
            PrefsStore.putPref(context, key, value);
        }

        @JavascriptInterface
        public String getItem(String key) {
            return PrefsStore.getPref(context, key);
        }

        @JavascriptInterface
        public void removeItem(String key) {
            PrefsStore.removePref(context, key);
        }

        /**
         * The map comes from PrefsStore.getAllPrefs and is handed back to the page through the
         * bridge as it is.
         */
        @JavascriptInterface
        public Map<String, String> getAllItems() {
            return PrefsStore.getAllPrefs(context);
        }

        @JavascriptInterface
        public void persist(String fileName, String fileContentsString, String fileContentsObject) {
            Log.e("changeobject", fileContentsObject.toString());
            // Nothing is written here. The name is validated against the base path, and the
            // content is queued in dataToSave until the next onPause.
            File fileSource = new File(StoragePaths.getBasePath(WebViewActivity.this) + File.separator + fileName);
            if (!isWithinBasePath(fileSource))
                return;
            // A fileContentsObject equal to "\"{}\"" (compared ignoring case) means the page sent
            // no object form, so the string form is queued instead.
            if (fileContentsObject.equalsIgnoreCase("\"{}\""))
                dataToSave.put(fileName, fileContentsString);
            else
                dataToSave.put(fileName, fileContentsObject);
        }

        @JavascriptInterface
        public int getHeight() {
            // This runs on the bridge thread and returns the system bar height in pixels, or 0
            // below API 17.
            return getButtonBarHeight();
        }

        @JavascriptInterface
        public HashMap<String, String> returnSomething(String input) {
            // It ignores its input and always returns the same two fixed entries.
            HashMap<String, String> hashmap = new HashMap<>();
            hashmap.put("some", "data");
            hashmap.put("some1", "data1");
            return hashmap;
        }
    }

}
