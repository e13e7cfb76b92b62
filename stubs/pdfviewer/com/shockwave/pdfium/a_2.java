// Stand-in for the pdfium renderer's document types (native code that can't load on the JVM):
// the document's metadata and its outline, filled by the PDFView stand-in through Apache PDFBox.
package com.shockwave.pdfium;

import java.util.List;

public class a_2 {

  /** Title, author, subject, keywords, creator, producer, creation and modification date. */
  public static class b {
    private final String[] values;

    public b(String... values) {
      this.values = values;
    }

    public String a() { return values[0]; }
    public String b() { return values[1]; }
    public String c() { return values[2]; }
    public String d() { return values[3]; }
    public String e() { return values[4]; }
    public String f() { return values[5]; }
    public String g() { return values[6]; }
    public String h() { return values[7]; }
  }

  /** An outline entry: its children, title and 0-based page index. */
  public static class a_3 {
    private final List<a_3> children;
    private final String title;
    private final long pageIdx;

    public a_3(List<a_3> children, String title, long pageIdx) {
      this.children = children;
      this.title = title;
      this.pageIdx = pageIdx;
    }

    public List<a_3> a() { return children; }
    public boolean b() { return !children.isEmpty(); }
    public String c() { return title; }
    public long d() { return pageIdx; }
  }
}
