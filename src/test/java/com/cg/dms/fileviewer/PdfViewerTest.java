/*
 * Tests PDFViewActivity_ on PDFs that PDFBox writes into the base folder. The title shows the path
 * and the 1-based page over the page count. The document's metadata and outline are logged. The
 * menu shares the file, a picked file loads only for request 42, and the uri and page survive
 * recreation. setUp writes a three-page file with an outline, sets it as
 * BasePdfActivity.defaultFile and starts the activity from a bundle holding its path.
 */
package com.cg.dms.fileviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cg.dms.R;
import com.cg.dms.util.StoragePaths;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private File file;
  private ActivityController<PDFViewActivity_> controller;

  /** A PDF of the given pages, titled and with a two-level outline when it has three pages. */
  private static File pdf(File file, int pages) throws IOException {
    file.getParentFile().mkdirs();
    try (PDDocument doc = new PDDocument()) {
      for (int i = 0; i < pages; i++) {
        doc.addPage(new PDPage());
      }
      doc.getDocumentInformation().setTitle("Brochure");
      doc.getDocumentInformation().setAuthor("Sales");
      // Only a three-page file gets the outline. Chapter points to page 0 and holds Section, which
      // points to page 2.
      if (pages == 3) {
        PDDocumentOutline outline = new PDDocumentOutline();
        PDOutlineItem chapter = new PDOutlineItem();
        chapter.setTitle("Chapter");
        chapter.setDestination(doc.getPage(0));
        PDOutlineItem section = new PDOutlineItem();
        section.setTitle("Section");
        section.setDestination(doc.getPage(2));
        chapter.addLast(section);
        outline.addLast(chapter);
        doc.getDocumentCatalog().setDocumentOutline(outline);
      }
      doc.save(file);
    }
    return file;
  }

  @Before
  public void setUp() throws IOException {
    // Opened the way the content screen's downloadPDF opens it.
    file = pdf(new File(StoragePaths.getBasePath(app), "brochure.pdf"), 3);
    // defaultFile is static, so each test sets it again before the activity is built.
    BasePdfActivity.defaultFile = file.getPath();
    Bundle bundle = new Bundle();
    bundle.putString("filePath", file.getPath());
    Intent intent = new Intent(app, PDFViewActivity_.class).putExtra("fileBundle", bundle);
    controller = Robolectric.buildActivity(PDFViewActivity_.class, intent).setup();
  }

  @Test
  public void opensTheDocumentAndLogsItsMetadataAndOutline() {
    assertEquals(file.getPath() + " 1 / 3", controller.get().getTitle().toString());
    List<String> logs = ShadowLog.getLogsForTag("BasePdfActivity").stream()
        .map(log -> log.msg).collect(Collectors.toList());
    // Outline lines carry one dash per level and the 0-based page, matching the destinations on
    // pages 0 and 2. The log list serves as the failure message.
    assertTrue(logs.toString(), logs.containsAll(
        List.of("title = Brochure", "author = Sales", "- Chapter, p 0", "-- Section, p 2")));
  }

  @Test
  public void theMenuItemSharesTheFile() {
    shadowOf(controller.get()).clickMenuItem(R.id.pickFile);
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The share is wrapped in a chooser, and the send intent itself is the chooser's EXTRA_INTENT.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("application/pdf", send.getType());
    assertEquals(Uri.parse("file://" + file.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void aPickedFileLoadsForRequest42Only() throws IOException {
    Uri other = Uri.fromFile(pdf(new File(file.getParentFile(), "other.pdf"), 2));
    // Request code 7 is ignored, so the title still shows 1 / 3.
    controller.get().onActivityResult(7, Activity.RESULT_OK, new Intent().setData(other));
    assertEquals(file.getPath() + " 1 / 3", controller.get().getTitle().toString());

    controller.get().onActivityResult(42, Activity.RESULT_OK, new Intent().setData(other));
    // For request 42 the two-page file loads. The title keeps the first file's path while the
    // count follows the picked document.
    assertEquals(file.getPath() + " 1 / 2", controller.get().getTitle().toString());
  }

  @Test
  public void uriAndPageComeBackAfterAConfigurationChange() {
    // Page index 2 of 3, counted from 0, which shows as 3 / 3 after recreation.
    controller.get().onPageChanged(2, 3);
    controller.recreate();

    PDFViewActivity_ recreated = controller.get();
    // The restored uri is parsed from the bare path, with no file scheme.
    assertEquals(Uri.parse(file.getPath()), recreated.uri);
    assertEquals(Integer.valueOf(2), recreated.page);
    assertEquals(file.getPath() + " 3 / 3", recreated.getTitle().toString());
  }
}
