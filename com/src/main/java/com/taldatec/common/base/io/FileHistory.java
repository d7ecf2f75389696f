package com.taldatec.common.base.io;

import java.io.File;
import java.text.DecimalFormat;

/**
 * The <code>FileHistory</code> manages a history of files
 * against a given original one.
 */
public class FileHistory {
  private DecimalFormat df = new DecimalFormat("000");
  public FileHistory() {
  }
  /**
   * Adds a file to a file history by renaming it to a file with a three digit
   * extension. E.g. if 3 files are managed than the files will be named
   * file, file.001, file.002, and file.003. In that case file.002 will be
   * renamed to file.003 and file.001 to file.002 before file is renamed to
   * file.001.
   * @param file the original file
   * @param maxHistoryFiles the number of files to manage
   */
  public final void addFile2History(File file, int maxHistoryFiles) {
    // Zero or a negative limit keeps no history, and the file is left untouched.
    if (maxHistoryFiles <= 0) {
      return;
    }
    // Older copies must move up first, so the rename into .001 does not hit an existing file.
    moveAway(file, 1, maxHistoryFiles);
    File d = getHistoryFileName(file, 1);
    file.renameTo(d);
  }
  private boolean moveAway(File file, int index, int maxIndex) {
    File f = getHistoryFileName(file, index);
    if (f.exists()) {
      // The copy at the highest index is deleted, which keeps at most maxIndex history files.
      if (index >= maxIndex) {
        f.delete();
      } else {
        moveAway(file, index + 1, maxIndex);
        File d = getHistoryFileName(file, index + 1);
        f.renameTo(d);
      }
      return true;
    }
    return false;
  }
  private File getHistoryFileName(File file, int index) {
    // Index 1 formats as "001", so the names stay three digits up to 999.
    String suffix = df.format(index);
    return new File(file.getParentFile(), file.getName() +
                    "." + suffix);
  }
}
