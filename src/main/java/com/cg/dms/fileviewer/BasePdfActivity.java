/*
 * Displays a PDF in a PDFView and reacts to it as the view's load and page-change listener.
 * setupViewer points the viewer at the default file name and loads it by URI, and handleFilePicked
 * loads a URI returned from a picker. The page field is shared between loads and page changes, so
 * a reload opens at the last page seen. pdfView must be assigned before setupViewer or either load
 * method runs, because they use it directly.
 */
package com.cg.dms.fileviewer;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.util.List;

public class BasePdfActivity extends AppCompatActivity implements OnLoadCompleteListener, OnPageChangeListener {

  private static final String TAG = BasePdfActivity.class.getSimpleName();

  /**
   * Parsed as both the file path and the URI in setupViewer; being public and static, any code can
   * replace it before the viewer is set up.
   */
  public static String defaultFile = "sample.pdf";

  Uri uri;
  /**
   * Zero-based page index passed to defaultPage on each load and updated in onPageChanged, so
   * subclasses can restore it before loading.
   */
  Integer page = 0;

  String filePath;

  File file;

  PDFView pdfView;

  /**
   * Only a RESULT_OK result is loaded; any other result code leaves the current document in place.
   */
  public void handleFilePicked(int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      uri = data.getData();
      loadUri(uri);
    }
  }

  private void loadFile(File file) {
    this.file = file;
    pdfView.fromFile(this.file).
            defaultPage(page).
            onPageChange(this).
            enableAnnotationRendering(true).
            onLoad(this).
            scrollHandle(new DefaultScrollHandle(this)).
            load();
    // The title comes from the file's bare name parsed as a URI; with no content scheme,
    // getFileName returns its last path segment, so sample.pdf stays sample.pdf.
    setTitle(getFileName(Uri.parse(this.file.getName())));
  }

  private void loadUri(Uri uri) {
    pdfView.fromUri(uri).
            defaultPage(page).
            onPageChange(this).
            enableAnnotationRendering(true).
            onLoad(this).
            scrollHandle(new DefaultScrollHandle(this)).
            load();
  }

  public String getFileName(Uri uri) {
    String result = null;
    if ("content".equals(uri.getScheme())) {
      Cursor cursor = getContentResolver().query(uri, null, null, null, null);
      try {
        if (cursor != null && cursor.moveToFirst()) {
          result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
      } finally {
        // Closing in finally releases the cursor even when reading the name throws.
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    if (result == null) {
      result = uri.getLastPathSegment();
    }
    return result;
  }

  @Override
  public void loadComplete(int nbPages) {
    PdfDocument.Meta meta = pdfView.getDocumentMeta();
    Log.e(TAG, "title = " + meta.getTitle());
    Log.e(TAG, "author = " + meta.getAuthor());
    Log.e(TAG, "subject = " + meta.getSubject());
    Log.e(TAG, "keywords = " + meta.getKeywords());
    Log.e(TAG, "creator = " + meta.getCreator());
    Log.e(TAG, "producer = " + meta.getProducer());
    Log.e(TAG, "creationDate = " + meta.getCreationDate());
    Log.e(TAG, "modDate = " + meta.getModDate());

    printOutline(pdfView.getTableOfContents(), "-");
  }

  @Override
  public void onPageChanged(int page, int pageCount) {
    this.page = page;
    // The page is shown one-based, e.g. index 2 of 10 with the default path shows "sample.pdf 3 /
    // 10".
    setTitle(String.format("%s %s / %s", filePath, page + 1, pageCount));
  }

  /**
   * Walks the bookmarks depth-first and adds one dash per level, so a child of a top-level entry
   * is logged with "--".
   */
  public void printOutline(List<PdfDocument.Bookmark> tree, String sep) {
    for (PdfDocument.Bookmark node : tree) {
      Log.e(TAG, String.format("%s %s, p %d", sep, node.getTitle(), node.getPageIdx()));
      if (node.hasChildren()) {
        printOutline(node.getChildren(), sep + "-");
      }
    }
  }

  void shareFile() {
    Intent intent = new Intent(Intent.ACTION_SEND);
    if (new File(filePath).exists()) {
    intent.setType("application/pdf");
    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
    intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...");
    intent.putExtra(Intent.EXTRA_TEXT, "Sharing File...");
    startActivity(Intent.createChooser(intent, "Share File"));
    }
  }

  void setupViewer(){
    filePath = defaultFile;
    uri = Uri.parse(defaultFile);
    File file = new File(filePath);
    // Keeps the text after the last slash of the absolute path, i.e. just the file name.
    final String title = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);
    // getSupportActionBar is used without a check, so the activity's theme must provide an action
    // bar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(title);
    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#7BC240")));
    if (uri != null) {
      loadUri(uri);
    } else {
      // if there is a local file
      File localFile = new File(defaultFile);
      if (localFile != null){
        loadFile(localFile);
      } else {
        Toast.makeText(getApplicationContext(),"File Not Found", Toast.LENGTH_LONG);
      }
    }
  }
}
