/*
 * Tests WebViewActivity through the parts that the page and the system reach: the object
 * registered as nativeJSObject, the WebViewClient's link handling, the back key, the status view
 * and the contentDownloaded broadcast. setUp builds the activity to the resumed state and keeps
 * its WebView, that WebView's shadow and the base path. Each test acts on those and checks the
 * recorded activity starts, toasts, dialogs or files. bridge calls the bridge's methods
 * reflectively by name, the way the page's script calls them.
 */
package com.cg.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cg.dms.fileviewer.PDFViewActivity_;
import com.cg.dms.util.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<WebViewActivity> controller;
  private WebView webView;
  private ShadowWebView shadowWebView;
  private String base;

  @Before
  public void setUp() {
    controller = Robolectric.buildActivity(WebViewActivity.class).setup();
    webView = (WebView) controller.get().findViewById(R.id.webViewData);
    shadowWebView = shadowOf(webView);
    base = StoragePaths.getBasePath(app);
  }

  /** Calls a method of the object registered as "nativeJSObject", as the page does. */
  private Object bridge(String name, Object... args) throws Exception {
    Object bridge = shadowWebView.getJavascriptInterface("nativeJSObject");
    // The first declared method with the name is taken. getDeclaredMethods has no fixed order, so
    // an overloaded name could pick either overload. Inherited methods are not searched.
    for (Method method : bridge.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        // The bridge object's class need not be public, so access checks are turned off before the
        // call.
        method.setAccessible(true);
        return method.invoke(bridge, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  @Test
  public void pageStorage() throws Exception {
    bridge("setItem", "a", "1");
    bridge("setItem", "b", "2");
    assertEquals("1", bridge("getItem", "a"));
    assertEquals(Map.of("a", "1", "b", "2"), bridge("getAllItems"));
    bridge("removeItem", "a");
    assertNull(bridge("getItem", "a"));
    assertEquals(Map.of("b", "2"), bridge("getAllItems"));
  }

  @Test
  public void persistedFilesAreWrittenWhenTheScreenPauses() throws Exception {
    // The third argument decides what is written. For "{}" the file gets the text, and for a JSON
    // object it gets the JSON itself, as the assertions below show.
    bridge("persist", "text.json", "the text", "\"{}\"");
    bridge("persist", "object.json", "the text", "{\"k\":1}");
    // A name that steps out of the base folder must write nothing outside it.
    bridge("persist", "../x", "the text", "\"{}\"");
    // The files are checked only after pause, which is when the screen writes them.
    controller.pause();

    assertEquals("the text", Files.readString(new File(base, "text.json").toPath()));
    assertEquals("{\"k\":1}", Files.readString(new File(base, "object.json").toPath()));
    assertFalse(new File(new File(base).getParentFile(), "x").exists());
  }

  @Test
  public void filesPersistedWhileTheScreenPausesAreSafe() throws Exception {
    // Calls persist 5000 times from a second thread while the test thread keeps pausing and
    // resuming the screen, so adding and writing run at the same time. The test passes when the
    // test thread gets no exception before the page thread ends.
    Thread page = new Thread(() -> {
      try {
        for (int i = 0; i < 5000; i++) {
          bridge("persist", i + ".json", " ", "\"{}\"");
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    page.start();
    while (page.isAlive()) {
      controller.pause().resume();
    }
  }

  @Test
  public void downloadPdfOpensThePdfViewerOnlyForPdfsUnderTheBasePath() throws Exception {
    bridge("downloadPDF", "doc.pdf");
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(PDFViewActivity_.class.getName(), intent.getComponent().getClassName());
    // The viewer gets the full path inside a bundle stored under fileBundle.
    assertEquals(base + "/doc.pdf", intent.getBundleExtra("fileBundle").getString("filePath"));

    // A name that is not a PDF and a PDF name outside the base folder both get the error toast and
    // start nothing.
    for (String name : new String[] {"notes.txt", "../x.pdf"}) {
      // Clearing the toasts makes the latest toast come from this call.
      ShadowToast.reset();
      bridge("downloadPDF", name);
      assertEquals(app.getString(R.string.brochure_file_error), ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(app).getNextStartedActivity());
    }
  }

  @Test
  public void sharingAndTheBridgesAnswers() throws Exception {
    bridge("shareMultipleFiles", new ArrayList<>());
    assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(app).getNextStartedActivity().getAction());
    assertTrue((Integer) bridge("getHeight") >= 0);
    // The answer is the same fixed map whatever the argument is.
    assertEquals(Map.of("some", "data", "some1", "data1"), bridge("returnSomething", "x"));
  }

  @Test
  public void linksOpenOutsideTheViewButFileLinksStay() {
    WebViewClient client = shadowWebView.getWebViewClient();

    // true means the client handled the link itself, here by starting a view activity with the
    // same data.
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/a"));
    Intent browse = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browse.getAction());
    assertEquals("https://example.com/a", browse.getDataString());

    // The part after the inapp prefix becomes the navigation query, and the intent is bound to the
    // maps app's package.
    assertTrue(client.shouldOverrideUrlLoading(webView, "inapp:Berlin"));
    Intent navigation = shadowOf(app).getNextStartedActivity();
    assertEquals("google.navigation:q=Berlin", navigation.getDataString());
    assertEquals("com.google.android.apps.maps", navigation.getPackage());

    // false lets the WebView load the file itself, and nothing is started.
    assertFalse(client.shouldOverrideUrlLoading(webView, "file:///" + base + "/index.html"));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void aLinkThatNoAppOpensLeavesTheScreenAsItIs() {
    // With activity checks on, Robolectric throws ActivityNotFoundException for an intent that
    // nothing resolves, so the client must catch it for these calls to return true.
    shadowOf(app).checkActivities(true);
    WebViewClient client = shadowWebView.getWebViewClient();
    assertTrue(client.shouldOverrideUrlLoading(webView, "inapp:Berlin"));
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/a"));
    assertFalse(controller.get().isFinishing());
  }

  @Test
  public void backGoesBackInThePageOrAsksToExit() {
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    shadowWebView.setCanGoBack(true);
    controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
    // When the page can go back, the key goes to the page's script instead of leaving the screen.
    assertEquals("javascript:onKeyPressedFromNative('KEYCODE_BACK')",
        shadowWebView.getLastLoadedUrl());

    shadowWebView.setCanGoBack(false);
    controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs what the click posted to the main looper before finishing is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void theStatusGoesWhenThePageHasLoadedAndNewContentReloadsIt() {
    shadowWebView.getWebViewClient().onPageFinished(webView, shadowWebView.getLastLoadedUrl());
    assertEquals(View.GONE, controller.get().findViewById(R.id.txtStatus).getVisibility());

    // LocalBroadcastManager delivers on the main looper, hence the idle before the reloads are
    // counted.
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("contentDownloaded"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, shadowWebView.getReloadInvocations());
    assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
  }
}
