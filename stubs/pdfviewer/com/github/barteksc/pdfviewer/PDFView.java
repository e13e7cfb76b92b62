// Stand-in for the PDF viewer library's view (the library is not served here, and its pdfium
// renderer is native code). It reads the document with Apache PDFBox and reports its page count,
// metadata and outline to the listeners; it draws no pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.b.c;
import com.github.barteksc.pdfviewer.b.d;
import com.shockwave.pdfium.a_2;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PDFView extends View {

  private a_2.b documentMeta;
  private List<a_2.a_3> tableOfContents = new ArrayList<>();

  public PDFView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public Configurator a(File file) {
    return new Configurator(file, null);
  }

  public Configurator a(Uri uri) {
    return new Configurator(null, uri);
  }

  public a_2.b getDocumentMeta() {
    return documentMeta;
  }

  public List<a_2.a_3> getTableOfContents() {
    return tableOfContents;
  }

  private PDDocument open(File file, Uri uri) throws IOException {
    if (file == null && uri.getScheme() == null) {
      file = new File(uri.getPath());
    }
    if (file != null) {
      return Loader.loadPDF(file);
    }
    try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
      return Loader.loadPDF(in.readAllBytes());
    }
  }

  private static List<a_2.a_3> outline(PDDocument doc, PDOutlineNode node) throws IOException {
    List<a_2.a_3> entries = new ArrayList<>();
    if (node != null) {
      for (PDOutlineItem item : node.children()) {
        entries.add(new a_2.a_3(outline(doc, item), item.getTitle(),
            doc.getPages().indexOf(item.findDestinationPage(doc))));
      }
    }
    return entries;
  }

  public class Configurator {
    private final File file;
    private final Uri uri;
    private int defaultPage;
    private d onPageChange;
    private c onLoad;

    Configurator(File file, Uri uri) {
      this.file = file;
      this.uri = uri;
    }

    public Configurator a(int page) {
      defaultPage = page;
      return this;
    }

    public Configurator a(d listener) {
      onPageChange = listener;
      return this;
    }

    public Configurator a(boolean enableAnnotationRendering) {
      return this;
    }

    public Configurator a(c listener) {
      onLoad = listener;
      return this;
    }

    public Configurator a(com.github.barteksc.pdfviewer.d.a_2 scrollHandle) {
      return this;
    }

    public void a() {
      int pageCount;
      try (PDDocument doc = open(file, uri)) {
        PDDocumentInformation info = doc.getDocumentInformation();
        documentMeta = new a_2.b(info.getTitle(), info.getAuthor(), info.getSubject(),
            info.getKeywords(), info.getCreator(), info.getProducer(),
            info.getCustomMetadataValue("CreationDate"), info.getCustomMetadataValue("ModDate"));
        tableOfContents = outline(doc, doc.getDocumentCatalog().getDocumentOutline());
        pageCount = doc.getNumberOfPages();
      } catch (IOException | RuntimeException e) {
        Log.e("PDFView", "Cannot load " + (file != null ? file : uri), e);
        return;
      }
      if (onLoad != null) {
        onLoad.a(pageCount);
      }
      if (onPageChange != null) {
        onPageChange.a(defaultPage, pageCount);
      }
    }
  }
}
