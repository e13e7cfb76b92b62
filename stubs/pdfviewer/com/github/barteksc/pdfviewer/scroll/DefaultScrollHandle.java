// Stand-in for the PDF viewer library (not served here): the scroll handle, which draws nothing.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

/**
 * This stub extends nothing, unlike the library's handle, which is an Android view.
 */
public class DefaultScrollHandle {
  public DefaultScrollHandle(Context context) {
  }
}
