// Stand-in for the PDF viewer library (not served here): the listener told of a page change.
package com.github.barteksc.pdfviewer.b;

public interface d {
  void a(int page, int pageCount);
}
