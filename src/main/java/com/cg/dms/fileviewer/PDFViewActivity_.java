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
import com.github.barteksc.pdfviewer.PDFView;

public final class PDFViewActivity_ extends BasePdfActivity
    implements HasViews, OnViewChangedListener
{
  private final OnViewChangedNotifier stateHelper_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousStateWasRestored = OnViewChangedNotifier.replaceNotifier(stateHelper_);
    // Runs before super.onCreate, so the saved page is in place before setupViewer loads the
    // document.
    restoreState(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousStateWasRestored);
    setContentView(R.layout.activity_pdfview);
  }

  private void restoreState(Bundle savedInstanceState_) {
    OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    // Calls the parent's getLastCustomNonConfigurationInstance() directly to get the whole
    // SavedState. This class's own override hands out only the wrapped instance.
    SavedState SavedState_ = ((SavedState) (super.getLastCustomNonConfigurationInstance()));
    if (SavedState_!= null) {
      uri = SavedState_.uri;
      page = SavedState_.page;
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
      // This item shares the current file.
      case R.id.pickFile:
        shareFile();
        return true;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    return getSavedState();
  }

  @Override
  public Object getLastCustomNonConfigurationInstance() {
    SavedState state = ((SavedState) (super.getLastCustomNonConfigurationInstance()));
    return state == null ? null: state.instance;
  }

  /**
   * Wraps the parent's retained object together with uri and page. restoreState and
   * getLastCustomNonConfigurationInstance() unwrap it.
   */
  public PDFViewActivity_.SavedState getSavedState() {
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
    return (T) findViewById(id);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Runs after every setContentView, so each layout set here must contain R.id.pdfView. Finding
    // it immediately loads the document.
    pdfView = ((PDFView) (hasViews.internalFindViewById(R.id.pdfView)));
    this.setupViewer();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    stateHelper_.notifyViewChanged((HasViews) this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    stateHelper_.notifyViewChanged((HasViews) this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    stateHelper_.notifyViewChanged((HasViews) this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // Only request 42 is handled here. Other results go no further than super.
      case 42:
        handleFilePicked(resultCode, data);
        break;
      default:
        break;
    }
  }
}
