/*
 * Unchecked error that ends a task, such as a config read failure in createTask or a failed
 * upload.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

public class TaskException extends RuntimeException {

  public TaskException(String message) {
    super(message);
  }

  public TaskException(String message, Throwable cause) {
    super(message, cause);
  }
}
