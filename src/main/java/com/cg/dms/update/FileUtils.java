/*
 * Provides file helpers for the update code: extracting a zip while skipping entries that resolve
 * outside the target directory, saving a downloaded stream to a path derived from a destination
 * string, copying an app asset to a file, and deleting files. Every copy loop uses the same buffer
 * size. Most helpers report failure as false, while saveStream lets its IOException propagate.
 */
package com.cg.dms.update;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.cg.dms.util.StoragePaths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

  /**
   * The same buffer size is used for unzip, saveStream and asset copy reads.
   */
  private static int bufferSize = 1024;

  /**
   * A missing path is a no-op; the result of delete is not checked.
   */
  public static void deleteFile(Context context, String filePath) {
    File fileToBeDeleted = new File(filePath);
    if (fileToBeDeleted.exists()) {
      fileToBeDeleted.delete();
    }
  }

  /**
   * Delete given File recursively
   */
  public static void deleteRecursively(File file) {
    // Directories are emptied first because File.delete only removes an empty directory; a plain
    // file goes straight to the final delete.
    if (file.isDirectory()) {
      for (File child : file.listFiles()) {
        child.delete();
        deleteRecursively(child);
      }
    }
    file.delete();
  }

  /**
   * Errors are only logged and return false, so any files written before the failure stay on disk.
   */
  public static boolean unzip(String source, String destinationPath) {
    byte[] buffer = new byte[bufferSize];

    try {
      // make sure it have a trailing "/"
      if (!destinationPath.endsWith("/")) {
        destinationPath += "/";
      }

      // create output directory is not exists
      File folder = new File(destinationPath);
      if (!folder.isDirectory()) {
        folder.mkdirs();
      }

      // get the zip file content
      ZipInputStream zin =
          new ZipInputStream(new BufferedInputStream(new FileInputStream(source), bufferSize));
      try {
        // get the zipped file list entry
        ZipEntry ze = null;

        while ((ze = zin.getNextEntry()) != null) {
          String path = destinationPath + ze.getName();
          // An entry such as "../a.txt" resolves outside the destination and is skipped without
          // writing; closeEntry advances to the next entry.
          if (!isInsideBase(destinationPath, path)) {
            zin.closeEntry();
            continue;
          }

          if (ze.isDirectory()) {
            File unzipFile = new File(path);
            if (!unzipFile.isDirectory()) {
              unzipFile.mkdirs();
            }
          } else {

            // check for and create parent directories if they don't exist
            File parentDir = new File(path).getParentFile();
            if (parentDir != null) {
              if (!parentDir.isDirectory()) {
                parentDir.mkdirs();
              }
            }

            // unzip the file
            FileOutputStream out = new FileOutputStream(path);
            BufferedOutputStream bout = new BufferedOutputStream(out, bufferSize);
            try {
              int read = 0;
              // read returns -1 at the end of the current entry, not the whole archive, so each
              // file gets only its own bytes.
              while ((read = zin.read(buffer, 0, bufferSize)) != -1) {
                bout.write(buffer, 0, read);
              }
              zin.closeEntry();
            } finally {
              // The output is flushed and closed even when a read throws; the exception then
              // reaches the outer catch and the method returns false.
              bout.flush();
              bout.close();
            }
          }
        }
      } finally {
        zin.close();
      }
    } catch (Exception e) {
      Log.e("FileUtils", "Unzip exception", e);
      return false;
    }
    return true;
  }

  /**
   * Saves the downloaded data into the given path, given the base directory and local parent directory to save the file
   */
  public static boolean saveStream(Context context, InputStream inputStream, String filePath,
      String destPath, String basePath) throws IOException {
    int len;
    String path;
    int offset = 0;
    File topDir, localFile;
    String[] pathSegments;
    String[] tokens;
    byte buffer[] = new byte[bufferSize];
    path = StoragePaths.getBasePath(context);

    Uri uri = Uri.parse(destPath);
    String filePathUrl = uri.getPath();

    pathSegments = filePathUrl.split("/");

    /*Tokenize the string with the output file name*/
    tokens = destPath.split(Pattern.quote(uri.getLastPathSegment()));
    String parentPath;
    if (tokens.length != 0) {
      parentPath = tokens[0];
    } else {
      parentPath = path;
    }
    topDir = new File(parentPath);
    if (!topDir.exists()) {
      topDir.mkdirs();
    }
    localFile = new File(topDir, pathSegments[pathSegments.length - 1]);
    // An existing file at this location is overwritten.
    OutputStream fileOutputStream = new FileOutputStream(localFile);
    try {
      while ((len = inputStream.read(buffer)) != -1) {
        fileOutputStream.write(buffer, offset, len);
      }
      fileOutputStream.flush();
    } finally {
      // The caller's input stream is closed here as well, so it cannot be reused after this call.
      inputStream.close();
      fileOutputStream.close();
    }

    // Reaching this point means no exception occurred; any failure arrives as an IOException
    // instead of false.
    return true;
  }

  public static boolean copyAsset(Context context, String src, String dst) {
    return copyAssetFile(context, src, dst);
  }

  /**
   * Canonical paths resolve ".." and symlinks. The added separator stops a sibling such as
   * "/base2/x" from matching the base "/base".
   */
  private static boolean isInsideBase(String basePath, String path) {
    try {
      String base = new File(basePath).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  private static void ensureDirectory(File file) {
    if (!file.exists()) {
      file.mkdirs();
    }
  }

  private static boolean copyAssetFile(Context context, String src, String dst) {
    InputStream in = null;
    OutputStream out = null;
    File outFile = new File(dst);
    AssetManager assets = context.getAssets();
    // The parent directory must exist before FileOutputStream can create the file.
    ensureDirectory(outFile.getParentFile());
    try {
      byte[] buffer = new byte[bufferSize];
      int read = 0;
      in = new BufferedInputStream(assets.open(src));
      out = new BufferedOutputStream(new FileOutputStream(outFile));

      while (read != -1) {
        read = in.read(buffer);
        // The last read returns -1, and this check skips writing on that pass.
        if (read > 0) {
          out.write(buffer, 0, read);
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      // Returning from finally overrides the earlier true path, so an error while closing also
      // makes the copy report failure.
      try {
        if (in != null) in.close();
        if (out != null) out.close();
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        return false;
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
    }
    return true;
  }
}
