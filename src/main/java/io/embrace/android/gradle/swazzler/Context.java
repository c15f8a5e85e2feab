package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;

/**
 * What the plugin's tasks share within one project: the project, its swazzler settings, the
 * plugin's config and the BuildInfo of each variant.
 */
public class Context {

  private final Project project;
  private final SwazzlerExtension swazzlerExtension;
  private final ConfigStore configStore = new ConfigStore();
  private final Map<String, BuildInfo> buildInfos = new HashMap<>();
  private OkHttpClient okHttpClient;

  public Context(Project project, SwazzlerExtension swazzlerExtension) {
    Validate.notNull(project, "Project is null.");
    Validate.notNull(swazzlerExtension, "Extension is null.");

    this.project = project;
    this.swazzlerExtension = swazzlerExtension;
  }

  public Project getProject() {
    return project;
  }

  public SwazzlerExtension getSwazzlerExtension() {
    return swazzlerExtension;
  }

  public ConfigStore getConfigStore() {
    return configStore;
  }

  /**
   * Built on first use, so it takes the JVM's trust settings of the build that uploads.
   */
  public synchronized OkHttpClient getOkHttpClient() {
    if (okHttpClient == null) {
      okHttpClient = new OkHttpClient();
    }
    return okHttpClient;
  }

  public void registerBuildInfo(BuildInfo buildInfo) {
    buildInfos.put(buildInfo.variantName, buildInfo);
  }

  public BuildInfo getBuildInfo(BaseVariant variant) {
    return buildInfos.get(variant.getName());
  }
}
