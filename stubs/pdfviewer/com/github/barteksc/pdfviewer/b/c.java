// Stand-in for the PDF viewer library (not served here): the listener told when a document has loaded.
package com.github.barteksc.pdfviewer.b;

public interface c {
  void a(int nbPages);
}
