package com.cg.dms.fileviewer;

import a.a.a.a.c;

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
    implements a.a.a.a.a_2, a.a.a.a.b
{
  private final c stateHelper_ = new c();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    c previousStateWasRestored = c.a(stateHelper_);
    // Runs before super.onCreate, so the saved page is in place before setupViewer loads the
    // document.
    restoreState(savedInstanceState);
    super.onCreate(savedInstanceState);
    c.a(previousStateWasRestored);
    setContentView(R.layout.activity_pdfview);
  }

  private void restoreState(Bundle savedInstanceState_) {
    c.a((a.a.a.a.b) this);
    // Calls the parent's d() directly to get the whole SavedState. This class's own d() hands out
    // only the wrapped instance.
    SavedState SavedState_ = ((SavedState) (super.d()));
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
  public Object c() {
    return getSavedState();
  }

  @Override
  public Object d() {
    SavedState state = ((SavedState) (super.d()));
    return state == null ? null: state.instance;
  }

  /**
   * Wraps the parent's c() object together with uri and page. restoreState and d() unwrap it.
   */
  public PDFViewActivity_.SavedState getSavedState() {
    SavedState state = new SavedState();
    state.instance = super.c();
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
  public void a(a.a.a.a.a_2 hasViews) {
    // Runs after every setContentView, so each layout set here must contain R.id.pdfView. Finding
    // it immediately loads the document.
    pdfView = ((PDFView) (hasViews.findViewById(R.id.pdfView)));
    this.setupViewer();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    stateHelper_.a((a.a.a.a.a_2) this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    stateHelper_.a((a.a.a.a.a_2) this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    stateHelper_.a((a.a.a.a.a_2) this);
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
