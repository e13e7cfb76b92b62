/*
 * One manifest version step, with its files to delete and download.
 */
package com.cg.dms.update;

import java.util.List;

public class UpdateEntry {
  public double version;
  public List<UpdateFile> filesToDelete;
  public List<UpdateFile> filesToDownload;

  public UpdateEntry() {
  }
}
