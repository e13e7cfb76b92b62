/*
 * Shows one image from a file path passed in the "data" extra and lets the user pan it with one
 * finger and pinch-zoom it with two. onTouch runs a small state machine in mode: 0 for none, 1 for
 * drag, 2 for zoom. When a gesture starts it copies matrix into savedMatrix, and each move
 * rebuilds matrix from that copy plus the offset or scale since the start, so changes do not pile
 * up per event. The screen size read in onCreate bounds drag offsets.
 */
package com.cg.dms.fileviewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cg.dms.R;

import java.io.File;

public class ImageViewActivity extends Activity implements View.OnTouchListener {
  /**
   * Current image transform, applied to the view after every touch event.
   */
  Matrix matrix = new Matrix();
  /**
   * Snapshot of matrix taken when a drag or zoom begins; moves are measured against it.
   */
  Matrix savedMatrix = new Matrix();
  int mode = 0;
  PointF startPoint = new PointF();
  int viewWidth;
  int viewHeight;
  PointF midPoint = new PointF();
  /**
   * Finger spacing when the pinch began, used as the divisor for the scale ratio.
   */
  float oldDist = 1f;
  private ImageView imageView;
  private Bitmap bitmap;

  /**
   * Determine the space between the first two fingers
   */
  private float spacing(MotionEvent event) {
    // Reads pointers 0 and 1, so the event must carry at least two pointers; fingers at (0,0) and
    // (3,4) give 5.
    float x = event.getX(0) - event.getX(1);
    float y = event.getY(0) - event.getY(1);
    return (float) Math.sqrt(x * x + y * y);
  }

  /**
   * Calculate the mid point of the first two fingers
   */
  private void calcMidPoint(PointF point, MotionEvent event) {
    float x = event.getX(0) + event.getX(1);
    float y = event.getY(0) + event.getY(1);
    point.set(x / 2, y / 2);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image_view);
    imageView = findViewById(R.id.image);
    // The extra is treated as a local file path by both the bitmap decode and Glide.
    String imageUrl = getIntent().getStringExtra("data");
    Log.d("IMAGE_VIEW_ACTIVITY", "" + imageUrl);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    viewHeight = displayMetrics.heightPixels;
    viewWidth = displayMetrics.widthPixels;
    try {
      // decodeFile returns null for a file it cannot decode, so bitmap may be null here.
      bitmap = BitmapFactory.decodeFile(imageUrl);
    } catch (Exception e) {
      Log.e("Bitmap Exception", e.getMessage());
    }
    // Touch handling is attached only when a path was supplied.
    if (imageUrl != null) {
      Glide.with(this).load(new File(imageUrl)).centerCrop().crossFade().placeholder(R.drawable.tabit_icon)
              .into(imageView);
      imageView.setOnTouchListener(this);
      imageView.setImageBitmap(bitmap);
    }

    // getActionBar is used without a check, so the theme must provide an action bar.
    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setTitle(R.string.activity_image_viw);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    ImageView view = (ImageView) v;
    // MATRIX scale type makes the view honour setImageMatrix from the first touch on.
    view.setScaleType(ImageView.ScaleType.MATRIX);
    // Masking drops the pointer-index bits so multi-touch events match these cases.
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        savedMatrix.set(matrix);
        startPoint.set(event.getX(), event.getY());
        Log.d("IMAGE_VIEW_ACTIVITY", "mode=DRAG");
        mode = 1;
        break;
      case MotionEvent.ACTION_UP:
      // Lifting any finger ends the gesture; lifting one of two fingers does not return to
      // dragging.
      case MotionEvent.ACTION_POINTER_UP:
        mode = 0;
        Log.d("IMAGE_VIEW_ACTIVITY", "mode=NONE");
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        oldDist = spacing(event);
        Log.d("IMAGE_VIEW_ACTIVITY", "oldDist=" + oldDist);
        // A pinch starts only when the fingers are more than 5 pixels apart, which also keeps
        // oldDist away from zero as a divisor.
        if (oldDist > 5f) {
          savedMatrix.set(matrix);
          calcMidPoint(midPoint, event);
          mode = 2;
          Log.d("IMAGE_VIEW_ACTIVITY", "mode=ZOOM");
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (mode == 1) // movement of finger
        {
          float dx = event.getX() - startPoint.x;
          float dy = event.getY() - startPoint.y;
          // A drag follows the finger in any direction while each offset is smaller than the
          // screen size.
          if (Math.abs(dx) < viewWidth && Math.abs(dy) < viewHeight) {
            matrix.set(savedMatrix);
            matrix.postTranslate(dx, dy);
          }
        } else if (mode == 2) {
          float newDist = spacing(event);
          Log.d("IMAGE_VIEW_ACTIVITY", "newDist=" + newDist);
          if (newDist > 5f) {
            matrix.set(savedMatrix);
            // Scale is relative to the start of the pinch, e.g. fingers going from 100 to 150
            // pixels apart scale the saved matrix by 1.5 around the midpoint.
            float scale = newDist / oldDist;
            matrix.postScale(scale, scale, midPoint.x, midPoint.y);
          }

        }
        break;
    }

    view.setImageMatrix(matrix);
    // Consuming every event keeps later move and up events coming to this listener.
    return true;
  }
}
