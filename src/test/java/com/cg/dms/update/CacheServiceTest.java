/*
 * Tests CacheService's first install, the failures that leave the content unmarked, the bounds of
 * zip extraction, and updates from a versioned manifest. A class-wide temporary folder is served
 * by the process from StandInServer.start for all tests. It holds the files the service downloads,
 * and each test writes its own manifest there. setUp holds AsyncTasks on a paused executor and
 * records, in order, the actions of the local zipCopied and contentDownloaded broadcasts. start
 * creates and starts the service with the proceedupdate extra, and settle runs the queued
 * background work, then idles the main looper.
 */
package com.cg.dms.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cg.dms.util.DeviceUtils;
import com.cg.dms.util.StoragePaths;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
  /**
   * The class rule wraps the static setup and teardown, so the folder exists before the server
   * starts and is removed after it stops. Files one test writes there stay for later tests.
   */
  @ClassRule public static final TemporaryFolder served = new TemporaryFolder();
  private static Process server;

  private final Application app = RuntimeEnvironment.getApplication();
  private final PausedExecutorService background = new PausedExecutorService();
  private final List<String> broadcasts = new ArrayList<>();
  private File base;

  @BeforeClass
  public static void startServer() throws IOException {
    server = StandInServer.start(served.getRoot());
    write(new File(served.getRoot(), "files/c.html"), "C");
    write(new File(served.getRoot(), "files/d.html"), "D");
  }

  @AfterClass
  public static void stopServer() {
    server.destroy();
  }

  @Before
  public void setUp() {
    ShadowPausedAsyncTask.overrideExecutor(background);
    base = new File(StoragePaths.getBasePath(app));
    // One receiver serves both actions, so broadcasts keeps their combined order.
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent.getAction());
      }
    };
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("zipCopied"));
    LocalBroadcastManager.getInstance(app)
        .registerReceiver(receiver, new IntentFilter("contentDownloaded"));
  }

  private static void write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /** The state a first start leaves: content copied, build version 1.0, the zip in place. */
  private void installed(String manifest) throws IOException {
    // Each test writes its own manifest to data/json/update.json under the served root.
    write(new File(served.getRoot(), "data/json/update.json"), manifest);
    // The zip's content is only a marker, and the update tests check whether the file is kept or
    // removed.
    write(new File(base, "Tabit.zip"), "zip");
    DeviceUtils.setAssetCopied(app, true);
    DeviceUtils.setBuildVersion(app, 1.0f);
  }

  private ServiceController<CacheService> start(boolean proceed) {
    Intent intent = new Intent(app, CacheService.class).putExtra("proceedupdate", proceed);
    return Robolectric.buildService(CacheService.class, intent).create().startCommand(0, 1);
  }

  private void settle() {
    background.runAll();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void firstStartInstallsTheBundledContent() throws IOException {
    ServiceController<CacheService> service = start(false);
    settle();

    assertTrue(read(new File(base, "index.html")).contains("onKeyPressedFromNative"));
    assertEquals(1.0f, DeviceUtils.getBuildVersion(app), 0f);
    assertTrue(DeviceUtils.isAssetCopied(app));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void aFailedCopyOrUnzipIsNotMarkedAsCopied() {
    // A folder at the zip's name makes the copy fail. The second run puts a folder where
    // index.html must go, so the unzip fails instead.
    new File(base, "Tabit.zip").mkdirs();
    start(false);
    settle();
    assertFalse(DeviceUtils.isAssetCopied(app));

    new File(base, "Tabit.zip").delete();
    new File(base, "index.html").mkdirs();
    start(false);
    settle();
    assertFalse(DeviceUtils.isAssetCopied(app));
  }

  @Test
  public void unzipSkipsEntriesThatEscapeTheFolder() throws IOException {
    File zip = new File(base, "test.zip");
    zip.getParentFile().mkdirs();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // Each entry holds its own name as content. Extracted into dest, ../x would land at base/x.
      for (String name : new String[] {"../x", "in/y.txt"}) {
        out.putNextEntry(new ZipEntry(name));
        out.write(name.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
    }
    FileUtils.unzip(zip.getPath(), base + "/dest");

    assertFalse(new File(base, "x").exists());
    assertEquals("in/y.txt", read(new File(base, "dest/in/y.txt")));
  }

  @Test
  public void updateAppliesEveryNewerEntryInOrder() throws IOException {
    // The installed version is 1.0, so 0.5 is skipped while 1.1 and 1.2 apply in that order.
    // keep.html survives, old.html goes and names that leave the folder are ignored. a.html is
    // downloaded by 1.1 and then deleted by 1.2, and d.html comes from 1.2.
    installed("""
        {"entries": [
          {"version": 0.5, "filesToDelete": [{"name": "keep.html"}],
           "filesToDownload": [{"name": "d.html"}]},
          {"version": 1.1, "filesToDelete": [{"name": "old.html"}, {"name": "../outside.txt"}],
           "filesToDownload": [{"name": "c.html"}, {"name": "a.html"}, {"name": "../c.html"}]},
          {"version": 1.2, "filesToDelete": [{"name": "a.html"}],
           "filesToDownload": [{"name": "d.html"}]}]}
        """);
    // a.html is on the server only from this test on.
    write(new File(served.getRoot(), "files/a.html"), "A");
    write(new File(base, "keep.html"), "keep");
    write(new File(base, "old.html"), "old");
    File outside = new File(base.getParentFile(), "outside.txt");
    write(outside, "outside");

    start(true);
    settle();

    assertTrue(new File(base, "keep.html").exists());
    assertFalse(new File(base, "old.html").exists());
    assertTrue(outside.exists());
    assertEquals("C", read(new File(base, "c.html")));
    assertFalse(new File(base, "a.html").exists());
    assertEquals("D", read(new File(base, "d.html")));
    assertFalse(new File(base.getParentFile(), "c.html").exists());
    // The stored version becomes that of the last applied entry, and one contentDownloaded is sent
    // per applied entry.
    assertEquals(1.2f, DeviceUtils.getBuildVersion(app), 0f);
    assertEquals(List.of("contentDownloaded", "contentDownloaded"), broadcasts);
    assertFalse(new File(base, "Tabit.zip").exists());
    // A stop of CacheService is recorded after a successful update, while the failed-download test
    // expects none.
    assertEquals(CacheService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void withoutProceedNewerEntriesAreOnlyAnnounced() throws IOException {
    installed("""
        {"entries": [{"version": 1.1, "filesToDownload": [{"name": "c.html"}]},
                     {"version": 1.2, "filesToDownload": [{"name": "d.html"}]}]}
        """);
    // Without proceed, the service announces each of the two newer entries with zipCopied and
    // leaves the files and the version alone.
    start(false);
    settle();

    assertEquals(List.of("zipCopied", "zipCopied"), broadcasts);
    assertFalse(new File(base, "c.html").exists());
    assertEquals(1.0f, DeviceUtils.getBuildVersion(app), 0f);
  }

  @Test
  public void aFailedDownloadKeepsTheVersionAndTheService() throws IOException {
    installed("""
        {"entries": [{"version": 1.1, "filesToDownload": [{"name": "missing.html"}]}]}
        """);
    // missing.html is not on the served root, so the download fails.
    start(true);
    settle();

    assertEquals(1.0f, DeviceUtils.getBuildVersion(app), 0f);
    assertTrue(broadcasts.isEmpty());
    assertTrue(new File(base, "Tabit.zip").exists());
    assertNull(shadowOf(app).getNextStoppedService());
  }

  @Test
  public void losingConnectivityCancelsTheUpdate() throws IOException {
    installed("""
        {"entries": [{"version": 1.1, "filesToDownload": [{"name": "c.html"}]}]}
        """);
    // The service's background work is queued on the paused executor but has not run yet.
    start(true);
    // Connectivity is lost before that work runs. Idling the main looper delivers the system
    // broadcast, and settle then runs the queued work, which downloads nothing.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    settle();

    assertFalse(new File(base, "c.html").exists());
    assertEquals(1.0f, DeviceUtils.getBuildVersion(app), 0f);
    assertTrue(broadcasts.isEmpty());
  }
}
