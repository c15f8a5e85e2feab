package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import java.util.UUID;

/**
 * One build of one variant. Its build ID ties the build-info.json in the APK to the mapping that
 * is uploaded for it.
 */
public class BuildInfo {

  final String variantName;
  private final String buildId = UUID.randomUUID().toString();

  public BuildInfo(BaseVariant variant) {
    this.variantName = variant.getName();
  }

  public String getBuildId() {
    return buildId;
  }
}
