// Stand-in for the PDF viewer library (not served here): the listener told of a page change.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
  void onPageChanged(int page, int pageCount);
}
