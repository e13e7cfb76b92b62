/*
 * Root of the parsed update JSON, holding version entries in order.
 */
package com.cg.dms.update;

import java.util.List;

public class UpdateManifest {
  public List<UpdateEntry> entries;

  public UpdateManifest() {
  }
}
