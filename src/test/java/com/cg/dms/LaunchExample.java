/*
 * Runs two full launches of the app against the process from StandInServer.start and prints, for
 * each, the screen reached, the WebView's URL, the index.html heading and which files changed.
 * AsyncTask work is held on a paused executor. settle drains that work together with the main
 * looper and every service and activity the app starts, until one pass finds nothing left. settle
 * leaves the last activity it built in screen, and launch reads its WebView from there.
 */
package com.cg.dms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.cg.dms.update.StandInServer;
import com.cg.dms.util.DeviceUtils;
import com.cg.dms.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app here, as a user would: launches it twice with the content server stand-in
 * serving stubs/contentserver/sample, and prints what the user would see. It does Android's part
 * only: it creates the services and activities that the app starts, and runs the app's
 * background tasks and main looper until the app settles. Run: mvn -q test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
  private final Application app = RuntimeEnvironment.getApplication();
  private final PausedExecutorService background = new PausedExecutorService();
  private final File base = new File(StoragePaths.getBasePath(app));
  /**
   * Set only by settle, and it stays null until the app starts some activity.
   */
  private Activity screen;

  @Test
  public void run() throws Exception {
    // Must come before any launch, so that the app's AsyncTasks land on the paused executor that
    // settle drains.
    ShadowPausedAsyncTask.overrideExecutor(background);
    Process server = StandInServer.start(new File("stubs/contentserver/sample"));
    try {
      System.out.println("First launch");
      launch();
      Map<String, String> installed = files();

      System.out.println("Second launch");
      launch();
      Map<String, String> updated = files();
      // Only files present after the first launch are compared, so a file that first appears in
      // the second launch is not printed.
      for (Map.Entry<String, String> file : installed.entrySet()) {
        String now = updated.get(file.getKey());
        if (now == null) {
          System.out.println("  deleted: " + file.getKey());
        } else if (!now.equals(file.getValue())) {
          System.out.println("  replaced: " + file.getKey());
        }
      }
      System.out.println("  stored version: " + DeviceUtils.getBuildVersion(app));
    } finally {
      server.destroy();
    }
  }

  private void launch() throws Exception {
    Robolectric.buildActivity(SplashScreenImageActivity.class).setup();
    settle();
    System.out.println("  screen: " + screen.getClass().getSimpleName());
    WebView webView = (WebView) screen.findViewById(R.id.webViewData);
    System.out.println("  url: " + shadowOf(webView).getLastLoadedUrl());
    // The dot stops at line breaks, so only a heading on one line is found, and the first match
    // wins.
    Matcher heading = Pattern.compile("<h1>(.*)</h1>")
        .matcher(Files.readString(new File(base, "index.html").toPath()));
    System.out.println("  heading: " + (heading.find() ? heading.group(1) : "(none)"));
  }

  @SuppressWarnings("unchecked")
  private void settle() throws ClassNotFoundException {
    boolean busy = true;
    while (busy) {
      // runAll returns the number of tasks it ran, and zero means this pass found no background
      // work.
      busy = background.runAll() > 0;
      // Runs the queued main-looper tasks, delayed ones included, by advancing the clock, so
      // background results and timed steps are posted before the starts are collected.
      shadowOf(Looper.getMainLooper()).runToEndOfTasks();
      Intent intent;
      // Robolectric only records started services, so each one is created and started here. busy
      // stays true because the service may queue more work. Each intent must name a component.
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        Class<?> service = Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService((Class<? extends Service>) service, intent).create()
            .startCommand(0, 1);
        busy = true;
      }
      while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        screen = Robolectric.buildActivity((Class<? extends Activity>) activity, intent).setup()
            .get();
        busy = true;
      }
    }
  }

  /** The files under the base path and their contents. */
  private Map<String, String> files() throws IOException {
    Map<String, String> files = new TreeMap<>();
    for (File file : base.listFiles()) {
      // ISO-8859-1 maps each byte to one char, so two snapshots compare equal exactly when their
      // bytes match. Only the direct entries of the base folder are read.
      files.put(file.getName(), new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
    }
    return files;
  }
}
