/*
 * Tests ImageViewActivity's display and touch handling on a 40 by 30 red PNG that is written into
 * the base folder and passed by path in the data extra. touch builds multi-pointer MotionEvents
 * and hands them straight to onTouch. assertMatrix reads the image matrix back and expects a pure
 * scale plus translation. Drag and pinch state carries over between events, so each test's calls
 * must come in gesture order.
 */
package com.cg.dms.fileviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cg.dms.R;
import com.cg.dms.util.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ImageViewActivity activity;
  private ImageView image;

  @Before
  public void setUp() throws IOException {
    File png = new File(StoragePaths.getBasePath(app), "photo.png");
    png.getParentFile().mkdirs();
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    try (OutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    Intent intent = new Intent(app, ImageViewActivity.class).putExtra("data", png.getPath());
    activity = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
    image = (ImageView) activity.findViewById(R.id.image);
  }

  /** Sends a touch event with one pointer per pair of coordinates. */
  private void touch(int action, float... xy) {
    // Each pair becomes one pointer, with ids counting from 0. An odd last value is dropped by the
    // integer division.
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    long now = SystemClock.uptimeMillis();
    activity.onTouch(image, MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0,
        1f, 1f, 0, 0, 0, 0));
  }

  private void assertMatrix(float scale, float dx, float dy) {
    float[] got = new float[9];
    image.getImageMatrix().getValues(got);
    // Matrix values run scaleX, skewX, transX, skewY, scaleY, transY and then the perspective row,
    // compared to within 0.001.
    assertArrayEquals(new float[] {scale, 0, dx, 0, scale, dy, 0, 0, 1}, got, 0.001f);
  }

  @Test
  public void showsTheImageUnderItsTitle() {
    assertNotNull(image.getDrawable());
    assertEquals(app.getString(R.string.activity_image_viw), activity.getActionBar().getTitle());
  }

  @Test
  public void aDragFollowsTheFingerInEveryDirection() {
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    touch(MotionEvent.ACTION_MOVE, 130, 140);
    assertMatrix(1, 30, 40);
    touch(MotionEvent.ACTION_UP, 130, 140);

    touch(MotionEvent.ACTION_DOWN, 100, 100);
    touch(MotionEvent.ACTION_MOVE, 50, 60);
    // The second drag moves by (-50, -40), which is added to the kept (30, 40) to give (-20, 0),
    // so the position survives the finger lifting.
    assertMatrix(1, -20, 0);
  }

  @Test
  public void aPinchScalesAboutTheFingersMidpoint() {
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    // Index 1 goes into the action's pointer-index bits, marking the second finger as the one that
    // went down.
    touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
        100, 100, 200, 100);
    // The spacing grows from 100 to 150, a factor of 1.5. Keeping (150, 100) fixed gives 150 - 1.5
    // × 150 = -75 and 100 - 1.5 × 100 = -50.
    touch(MotionEvent.ACTION_MOVE, 75, 100, 225, 100);
    // 1.5x about (150, 100).
    assertMatrix(1.5f, -75, -50);
  }

  @Test
  public void fingersUnderFivePixelsApartStartNoZoom() {
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
        100, 100, 103, 100);
    // The fingers are only 3 pixels apart, so no zoom starts. The first finger stays put, so the
    // matrix stays the identity.
    touch(MotionEvent.ACTION_MOVE, 100, 100, 203, 100);
    assertMatrix(1, 0, 0);
  }
}
