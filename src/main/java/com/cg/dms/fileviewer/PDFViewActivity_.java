/*
 * Concrete PDF viewer built on BasePdfActivity with AndroidAnnotations view injection. onCreate
 * installs its own notifier, registers this activity as a listener and restores uri and page from
 * the retained non-configuration object; setContentView then notifies, and onViewChanged binds
 * pdfView and calls setupViewer. Across configuration changes uri and page travel in a SavedState
 * that also wraps the parent's retained object. The options menu shares the file, and results with
 * request code 42 go to handleFilePicked.
 */
package com.cg.dms.fileviewer;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cg.dms.R;

public final class PDFViewActivity_ extends BasePdfActivity
    implements HasViews, OnViewChangedListener
{
  private final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The swap surrounds restoreState so the registration made there lands on this activity's
    // notifier, and the previous notifier is put back afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
    restoreState(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Setting the layout fires onViewChanged, which binds pdfView and loads the document; pdfView
    // is null until then.
    setContentView(R.layout.activity_pdfview);
  }

  private void restoreState(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // Calls the parent's getLastCustomNonConfigurationInstance() directly to get the whole
    // SavedState. This class's own override hands out only the wrapped instance.
    SavedState savedState = (SavedState) super.getLastCustomNonConfigurationInstance();
    // Null on a fresh start, which leaves the base defaults in place, e.g. page 0.
    if (savedState != null) {
      uri = savedState.uri;
      page = savedState.page;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.options, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case R.id.pickFile:
        // The pickFile item runs shareFile on the current file.
        shareFile();
        return true;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Returned here so restoreState can read uri and page back after a configuration change.
    return getSavedState();
  }

  @Override
  public Object getLastCustomNonConfigurationInstance() {
    SavedState state = (SavedState) super.getLastCustomNonConfigurationInstance();
    // Callers get only the parent's wrapped object, or null when nothing was retained.
    return state == null ? null: state.instance;
  }

  /**
   * Wraps the parent's retained object together with uri and page. restoreState and
   * getLastCustomNonConfigurationInstance() unwrap it.
   */
  public SavedState getSavedState() {
    SavedState state = new SavedState();
    state.instance = super.onRetainCustomNonConfigurationInstance();
    state.uri = uri;
    state.page = page;
    return state;
  }

  private static class SavedState {
    public Uri uri;
    public Integer page;
    public Object instance;
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast: the type the caller expects must match the view with that id.
    return (T) findViewById(id);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    pdfView = hasViews.internalFindViewById(R.id.pdfView);
    this.setupViewer();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Each setContentView overload notifies only after the layout is set, so listeners can find
    // views in it.
    viewChangedNotifier.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    viewChangedNotifier.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    viewChangedNotifier.notifyViewChanged(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // Results with request code 42 are handled as a picked file; other codes are ignored here.
      case 42:
        handleFilePicked(resultCode, data);
        break;
      default:
        break;
    }
  }
}
