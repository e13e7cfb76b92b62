/*
 * Wraps a single file download as a Callable so UpdateTask can run several at once in its thread
 * pool. call opens an HTTP stream for the remote URL through HttpFetcher and hands it to
 * FileUtils.saveStream, which writes it under a location taken from destPath and closes the
 * stream. An IOException thrown here reaches the waiting caller as an ExecutionException from
 * Future.get.
 */
package com.cg.dms.update;

import android.content.Context;

import com.cg.dms.network.HttpFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Downloads Individual File from the specified URL
 */
public class DownloadCallable implements Callable {

  private Context context;

  private String remoteName;
  private String dirPath;
  private String destPath;

  public DownloadCallable(Context context, String remoteName, String destPath, String dirPath) {
    this.context = context;
    this.remoteName = remoteName;
    this.destPath = destPath;
    this.dirPath = dirPath;

  }

  public Boolean downloadFile() throws IOException {
    HttpFetcher dataFetcher = new HttpFetcher(context);
    InputStream inputStream = dataFetcher.openStream(remoteName);
    return FileUtils.saveStream(context, inputStream, remoteName, destPath, dirPath);
  }

  @Override public Object call() throws IOException {
    return downloadFile();
  }
}
