/*
 * Static path helpers: one checks whether anything exists at a path, the other wraps the path in a
 * File without checking.
 */
package io.embrace.android.gradle.swazzler.util;

import java.io.File;

public final class FileUtils {

  private FileUtils() {
  }

  public static boolean fileExistsAtPath(String path) {
    return new File(path).exists();
  }

  public static File getFileAtPath(String path) {
    return new File(path);
  }
}
