/*
 * Holds the app ID and API token as lazy Gradle properties that stay unset until the build file
 * sets them.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;

/**
 * The swazzler { } block of an app's build file.
 */
public class SwazzlerExtension {

  private final Property<String> appId;
  private final Property<String> apiToken;

  /**
   * Gradle passes in the ObjectFactory that SwazzlerPlugin gives when it creates the extension.
   */
  public SwazzlerExtension(ObjectFactory objects) {
    appId = objects.property(String.class);
    apiToken = objects.property(String.class);
  }

  public Property<String> getAppId() {
    return appId;
  }

  public Property<String> getApiToken() {
    return apiToken;
  }
}
