/*
 * Writes a build-info.json asset into the variant's intermediate assets folder, holding the app
 * ID, build ID, application package and selected BuildConfig values. onInit fills the app ID from
 * the plugin extension, the build ID from the variant's BuildInfo and the package from the merged
 * flavor, and onExecute relies on those fields. To get the BuildConfig values, it loads the
 * compiled BuildConfig class from the variant's intermediate classes directory with a
 * URLClassLoader and reads its fields by reflection. That class must therefore already be compiled
 * when the task runs.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class ResourceInjectionTask<Variant extends BaseVariant> extends GradleTask<Variant> {

  public static final String NAME = "resourceInjection";

  static final String BUILD_INFO_APP_ID = "app-id";
  static final String BUILD_INFO_BUILD_ID = "build-id";
  static final String BUILD_INFO_PROJECT_PACKAGE = "project-package";
  static final String BUILD_INFO_BUILD_CONFIG = "build-config";

  private static final Logger logger = Logger.newLogger(ResourceInjectionTask.class);

  String appId;
  String buildId;
  String projectPackage;

  /**
   * Whitelist of BuildConfig field names copied into the JSON, each mapped to a hyphenated key;
   * for example, VERSION_CODE becomes version-code.
   */
  enum BuildConfigField {
    APPLICATION_ID, BUILD_TYPE, DEBUG, FLAVOR, VERSION_CODE, VERSION_NAME;

    private static final Map<String, String> buildConfigFields = new HashMap<>();

    static {
      buildConfigFields.put(APPLICATION_ID.name(), "application-id");
      buildConfigFields.put(BUILD_TYPE.name(), "build-type");
      buildConfigFields.put(DEBUG.name(), "debug");
      buildConfigFields.put(FLAVOR.name(), "flavor");
      buildConfigFields.put(VERSION_CODE.name(), "version-code");
      buildConfigFields.put(VERSION_NAME.name(), "version-name");
    }

    /**
     * Looks up the raw Java field name; any name outside the six constants yields null, which
     * getBuildConfigFields uses to skip that field.
     */
    static String parseFromString(String buildConfigFieldName) {
      return buildConfigFields.get(buildConfigFieldName);
    }
  }

  @Override
  public void onInit(Context context, Variant variant) {
    String errorMsg = null;
    SwazzlerExtension swazzlerExtension = context.getSwazzlerExtension();

    appId = swazzlerExtension.getAppId().getOrNull();
    buildId = context.getBuildInfo(variant).getBuildId();
    projectPackage = variant.getMergedFlavor().getApplicationId();

    // Only a missing app ID gets a logged, user-facing error; a blank build ID throws without
    // logging, and the package is not checked here but in onExecute.
    if (StringUtils.isBlank(appId)) {
      errorMsg = "The Acme App ID was not set. Go to docs.acme.example for instructions on how to set this value.";
    } else if (StringUtils.isBlank(buildId)) {
      throw new TaskException("Build ID is null or blank.");
    }

    if (errorMsg != null) {
      logger.error(errorMsg);
      throw new TaskException(errorMsg);
    }
  }

  @Override
  public void onExecute() {
    try {
      // Both checks throw IllegalStateException, which is not among the caught types and so
      // reaches the caller unwrapped; only the writer's file and encoding errors become a
      // SwazzlerException.
      if (StringUtils.isBlank(buildId)) throw new IllegalStateException("Build Id has not been defined.");
      if (StringUtils.isBlank(projectPackage)) throw new IllegalStateException("Project Package has not been defined.");
      writeBuildInfoFile();
    } catch (FileNotFoundException | UnsupportedEncodingException e) {
      throw new SwazzlerException("Failed injecting build-info file.", e);
    }
  }

  void writeBuildInfoFile() throws FileNotFoundException, UnsupportedEncodingException {
    // For project dir /p, flavor free and build type debug, the path is
    // /p/build/intermediates/assets/free/debug/build-info.json. The PrintWriter constructor throws
    // FileNotFoundException when the folder does not exist, and otherwise creates or truncates the
    // file.
    String buildInfoFilePath = String.format("%s/build/intermediates/assets/%s/build-info.json",
        getProject().getProjectDir().getPath(), getBuildTypeRoute());

    try (PrintWriter writer = new PrintWriter(buildInfoFilePath, StandardCharsets.UTF_8.toString())) {
      writer.println(generateBuildInfoContent());
    }

    logger.info("Successfully wrote Acme build info file into project.");
  }

  String generateBuildInfoContent() {
    // json-simple's JSONObject is a HashMap, so key order in the written text follows hashing
    // rather than insertion; the nested build-config object is written as a JSON object.
    JSONObject buildInfoJson = new JSONObject();
    buildInfoJson.put(BUILD_INFO_APP_ID, appId);
    buildInfoJson.put(BUILD_INFO_BUILD_ID, buildId);
    buildInfoJson.put(BUILD_INFO_PROJECT_PACKAGE, projectPackage);
    buildInfoJson.put(BUILD_INFO_BUILD_CONFIG, getBuildConfigFields());
    return buildInfoJson.toString();
  }

  @SuppressWarnings("unchecked")
  JSONObject getBuildConfigFields() {
    JSONObject buildConfigJsonObject = new JSONObject();
    try {
      // The trailing slash makes URLClassLoader treat the URL as a directory of class files; for
      // package a.b, the class is then read from a/b/BuildConfig.class beneath it.
      String buildConfigFilePath = String.format("file://%s/build/intermediates/classes/%s/",
          getProject().getProjectDir().getPath(), getBuildTypeRoute());
      URL[] sourcePath = new URL[]{new URL(buildConfigFilePath)};
      try (URLClassLoader classLoader = new URLClassLoader(sourcePath)) {
        Class buildConfigClass = classLoader.loadClass(projectPackage + ".BuildConfig");

        // getDeclaredFields returns every field of the class, public or not; only whitelisted
        // names are kept, and each value is read with a null receiver, as for a static field.
        for (Field field : buildConfigClass.getDeclaredFields()) {
          String buildConfigField = BuildConfigField.parseFromString(field.getName());
          if (buildConfigField != null) {
            buildConfigJsonObject.put(buildConfigField, field.get(null));
          }
        }
      }
    } catch (IllegalAccessException e) {
      throw new SwazzlerException("Failed loading BuildConfig fields", e);
    } catch (IOException | ClassNotFoundException e) {
      throw new SwazzlerException("Failed while locating BuildConfig file", e);
    }

    return buildConfigJsonObject;
  }

  /**
   * Folder segment shared by both paths above: the build type alone, or flavor/buildType such as
   * free/debug when a flavor name is set.
   */
  String getBuildTypeRoute() {
    if (StringUtils.isBlank(variant.getFlavorName())) {
      return variant.getBuildType().getName();
    } else {
      return String.format("%s/%s", variant.getFlavorName(), variant.getBuildType().getName());
    }
  }
}
