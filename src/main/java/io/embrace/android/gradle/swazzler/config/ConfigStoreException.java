/*
 * Checked error for a config.json that can't be read or parsed, or that lacks a requested key.
 */
package io.embrace.android.gradle.swazzler.config;

public class ConfigStoreException extends Exception {

  public ConfigStoreException(String message) {
    super(message);
  }

  public ConfigStoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
