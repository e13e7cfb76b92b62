/*
 * Opens HTTP or HTTPS connections to a URL string and returns either the raw response stream or
 * the whole body as text. Both public methods go through openConnection, which turns on caching
 * and redirect following and sets zero timeouts, which means waiting without limit.
 */
package com.cg.dms.network;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpFetcher {
  private final int retries;
  private final int flags;
  private Context context;
  
  public HttpFetcher(Context context) {
    this.context = context;
    this.retries = 0;
    this.flags = 0;
  }
  
  private String readStream(InputStream is) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String line = null;
    try {
      while ((line = reader.readLine()) != null) {
        // readLine strips line endings, so each line gets "\n" back; non-empty text always ends
        // with a newline and CRLF becomes LF.
        sb.append(line + "\n");
      }
    } catch (IOException e) {
      // On a read error the trace is printed and the text read so far is returned.
      e.printStackTrace();
    } finally {
      try {
        // The stream is closed here in every case, so callers of fetchText need not close it.
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    return sb.toString();
  }
  
  private HttpURLConnection openConnection(String src) throws IOException {
    URL url = new URL(src);
    String userInfo = "USERNAME:PASSWORD";
    String auth = Base64.encodeToString(userInfo.getBytes(), Base64.DEFAULT);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setDoInput(true);
    conn.setUseCaches(true);
    conn.setDefaultUseCaches(true);
    conn.setConnectTimeout(0);
    conn.setInstanceFollowRedirects(true);
    // This static setter changes the redirect default for every connection created afterwards in
    // the process.
    HttpsURLConnection.setFollowRedirects(true);
    conn.setReadTimeout(0);
    return conn;
  }
  
  public InputStream openStream(String src) throws IOException {
    // The caller owns the returned stream and must close it.
    return openConnection(src).getInputStream();
  }
  
  public String fetchText(String src) throws IOException {
    return readStream(openConnection(src).getInputStream());
  }

}
