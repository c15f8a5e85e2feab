/*
 * Unchecked error with a cause, thrown when a plugin step such as writing a file fails.
 */
package io.embrace.android.gradle.swazzler;

public class SwazzlerException extends RuntimeException {

  public SwazzlerException(String message, Throwable cause) {
    super(message, cause);
  }
}
