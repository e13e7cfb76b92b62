/*
 * One file name, resolved against app storage by UpdateTask.
 */
package com.cg.dms.update;

public class UpdateFile {
  public String name;

  public UpdateFile() {
  }
}
