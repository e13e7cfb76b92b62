/*
 * Checks the launch flow. The splash shows its image and starts CacheService without an update
 * request, and after a delay it opens WebViewActivity on the installed index.html. A changed
 * stored version wipes the content. AsyncTasks go to a paused executor set in setUp, and settle
 * runs that work once, then idles the main looper, which runs only tasks already due. Services the
 * app starts are only recorded, so the tests create and start them themselves.
 */
package com.cg.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import com.cg.dms.update.CacheService;
import com.cg.dms.util.DeviceUtils;
import com.cg.dms.util.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  private final PausedExecutorService background = new PausedExecutorService();
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    ShadowPausedAsyncTask.overrideExecutor(background);
  }

  /** Runs the app's background tasks, then what they post to the main looper. */
  private void settle() {
    background.runAll();
    // idle does not move the clock, so delayed posts such as the splash timer need idleFor.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private SplashScreenImageActivity launch() {
    SplashScreenImageActivity splash =
        Robolectric.buildActivity(SplashScreenImageActivity.class).setup().get();
    settle();
    return splash;
  }

  @Test
  public void firstLaunchInstallsContentAndOpensTheContentScreen() throws InterruptedException {
    SplashScreenImageActivity splash = launch();
    // Glide decodes the splash image on its own threads.
    ImageView image = (ImageView) splash.findViewById(R.id.iv);
    // Polls up to 100 times at 50 ms each, about 5 seconds in all, and idles the looper each time
    // so the decoded image can be set.
    for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertNotNull(image.getDrawable());
    assertEquals(1.0f, DeviceUtils.getBuildVersionName(app), 0f);

    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(CacheService.class.getName(), service.getComponent().getClassName());
    // The default here is true, so the assertion fails when the extra is missing and not only when
    // it is true.
    assertFalse(service.getBooleanExtra("proceedupdate", true));
    Robolectric.buildService(CacheService.class, service).create().startCommand(0, 1);
    settle();

    // Advancing the clock 3 seconds runs the splash's delayed step, which starts the content
    // screen and finishes the splash.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    Intent next = shadowOf(app).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(splash.isFinishing());

    WebViewActivity content = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
    String index = StoragePaths.getBasePath(app) + File.separator + "index.html";
    assertTrue(new File(index).isFile());
    assertEquals("file://" + index,
        shadowOf((WebView) content.findViewById(R.id.webViewData)).getLastLoadedUrl());
  }

  @Test
  public void theSplashWaitsUntilTheContentIsInstalled() {
    SplashScreenImageActivity splash = launch();
    // The service never ran in this test, so the copied flag is still false and three seconds
    // bring no new activity.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertNull(shadowOf(app).getNextStartedActivity());

    // Setting the flag by hand is enough: one settle then starts the content screen.
    DeviceUtils.setAssetCopied(app, true);
    settle();
    assertEquals(WebViewActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }

  @Test
  public void aNewAppVersionWipesTheContentAndTheSameVersionAsksForTheUpdate() throws IOException {
    File stale = new File(StoragePaths.getBasePath(app), "stale.html");
    stale.getParentFile().mkdirs();
    assertTrue(stale.createNewFile());
    DeviceUtils.setAssetCopied(app, true);
    // The stored 0.9 differs from the 1.0 that the launch stores, so the launch deletes the base
    // folder's files, clears the copied flag and stores 1.0.
    app.getSharedPreferences("tabit", 0).edit().putFloat("Build Version Name", 0.9f).commit();
    launch();
    assertFalse(stale.exists());
    assertFalse(DeviceUtils.isAssetCopied(app));
    assertEquals(1.0f, DeviceUtils.getBuildVersionName(app), 0f);
    // getNextStartedService hands out intents in order, so this reads the first launch's start and
    // the later call reads the second launch's.
    assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("proceedupdate", true));

    // With the same version and the content marked as copied, the second launch asks the service
    // to proceed with the update.
    DeviceUtils.setAssetCopied(app, true);
    launch();
    assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("proceedupdate", false));
  }
}
