/*
 * Launches the content server in a child JVM and blocks until it prints its first line; the
 * process is returned only if that line starts with Serving, and is otherwise destroyed before
 * start throws.
 */
package com.cg.dms.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the content server stand-in (stubs/contentserver) as its own process, serving a folder;
 * the build passes its source, key store and password as system properties.
 */
public final class StandInServer {
  private StandInServer() {
  }

  public static Process start(File folder) throws IOException {
    // Merging error output into standard output makes a startup exception's first line the one
    // read below.
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        System.getProperty("contentServer.source"), folder.getPath(),
        System.getProperty("contentServer.keyStore"), System.getProperty("contentServer.password"))
        .redirectErrorStream(true).start();
    String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    if (line == null || !line.startsWith("Serving")) {
      process.destroy();
      throw new IOException("The content server did not start: " + line);
    }
    return process;
  }
}
