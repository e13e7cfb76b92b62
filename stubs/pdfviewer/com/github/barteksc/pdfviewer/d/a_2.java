// Stand-in for the PDF viewer library (not served here): the scroll handle, which draws nothing.
package com.github.barteksc.pdfviewer.d;

import android.content.Context;

public class a_2 {
  public a_2(Context context) {
  }
}
