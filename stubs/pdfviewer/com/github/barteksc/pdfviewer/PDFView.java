// Stand-in for the PDF viewer library's view (the library is not served here, and its pdfium
// renderer is native code that doesn't load on the JVM). It reads the document with Apache PDFBox,
// fills pdfium's document types (served) with its metadata and outline, and reports its page count
// to the listeners; it draws no pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PDFView extends View {

  private PdfDocument.Meta documentMeta;
  private List<PdfDocument.Bookmark> tableOfContents = new ArrayList<>();

  public PDFView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public Configurator fromFile(File file) {
    return new Configurator(file, null);
  }

  public Configurator fromUri(Uri uri) {
    return new Configurator(null, uri);
  }

  public PdfDocument.Meta getDocumentMeta() {
    return documentMeta;
  }

  public List<PdfDocument.Bookmark> getTableOfContents() {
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

  /** Sets a field of pdfium's document types, which its native code fills on a device. */
  private static void set(Object target, String name, Object value)
      throws ReflectiveOperationException {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }

  private static List<PdfDocument.Bookmark> outline(PDDocument doc, PDOutlineNode node)
      throws IOException, ReflectiveOperationException {
    List<PdfDocument.Bookmark> entries = new ArrayList<>();
    if (node != null) {
      for (PDOutlineItem item : node.children()) {
        PdfDocument.Bookmark entry = new PdfDocument.Bookmark();
        entry.getChildren().addAll(outline(doc, item));
        set(entry, "title", item.getTitle());
        set(entry, "pageIdx", (long) doc.getPages().indexOf(item.findDestinationPage(doc)));
        entries.add(entry);
      }
    }
    return entries;
  }

  public class Configurator {
    private final File file;
    private final Uri uri;
    private int defaultPage;
    private OnPageChangeListener onPageChange;
    private OnLoadCompleteListener onLoad;

    Configurator(File file, Uri uri) {
      this.file = file;
      this.uri = uri;
    }

    public Configurator defaultPage(int page) {
      defaultPage = page;
      return this;
    }

    public Configurator onPageChange(OnPageChangeListener listener) {
      onPageChange = listener;
      return this;
    }

    /**
     * The flag is ignored in this stub, unlike the library, where it makes the view draw a
     * document's annotations along with its pages.
     */
    public Configurator enableAnnotationRendering(boolean enableAnnotationRendering) {
      return this;
    }

    public Configurator onLoad(OnLoadCompleteListener listener) {
      onLoad = listener;
      return this;
    }

    /**
     * The handle is ignored in this stub, unlike the library, which attaches it to the view.
     */
    public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
      return this;
    }

    /**
     * This stub loads on the calling thread and calls the listeners before returning, unlike the
     * library, which decodes the document in the background and calls them later.
     */
    public void load() {
      int pageCount;
      try (PDDocument doc = open(file, uri)) {
        PDDocumentInformation info = doc.getDocumentInformation();
        String[] names = {"title", "author", "subject", "keywords", "creator", "producer",
            "creationDate", "modDate"};
        String[] values = {info.getTitle(), info.getAuthor(), info.getSubject(),
            info.getKeywords(), info.getCreator(), info.getProducer(),
            info.getCustomMetadataValue("CreationDate"), info.getCustomMetadataValue("ModDate")};
        documentMeta = new PdfDocument.Meta();
        for (int i = 0; i < names.length; i++) {
          set(documentMeta, names[i], values[i]);
        }
        tableOfContents = outline(doc, doc.getDocumentCatalog().getDocumentOutline());
        pageCount = doc.getNumberOfPages();
      } catch (IOException | ReflectiveOperationException | RuntimeException e) {
        Log.e("PDFView", "Cannot load " + (file != null ? file : uri), e);
        return;
      }
      if (onLoad != null) {
        onLoad.loadComplete(pageCount);
      }
      if (onPageChange != null) {
        onPageChange.onPageChanged(defaultPage, pageCount);
      }
    }
  }
}
