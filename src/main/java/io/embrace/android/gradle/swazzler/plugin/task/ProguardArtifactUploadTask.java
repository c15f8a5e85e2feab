/*
 * Uploads the variant's Proguard mapping file to a symbol store over HTTP. onInit fills the upload
 * URL, app ID, API token and build ID from the config store, the plugin extension and the
 * variant's BuildInfo, and rejects the setup when any of the last three is blank. onExecute uses
 * those fields, so it relies on onInit having run first. It finds the mapping file under the build
 * directory and posts it as a multipart form through the OkHttp client taken from the context,
 * turning any failure into a TaskException.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class ProguardArtifactUploadTask<Variant extends BaseVariant> extends GradleTask<Variant> {
  public static final String NAME = "proguardArtifactUpload";

  private static final Logger logger = Logger.newLogger(ProguardArtifactUploadTask.class);

  /**
   * Filename sent with the file part of the upload, whatever the name or path of the local file.
   */
  static final String FILE_NAME_MAPPING_TXT = "mapping.txt";
  /**
   * Form field names that uploadMappingFile uses for the app ID, token, build ID and file parts.
   */
  static final String KEY_APP_ID = "app";
  static final String KEY_API_TOKEN = "token";
  static final String KEY_BUILD_ID = "id";
  static final String KEY_MAPPING_FILE = "file";
  static final String VALUE_SYMBOL_TYPE_PROGUARD = "proguard";

  String urlSymbolUpload;
  String appId;
  String apiToken;
  String buildId;

  @Override
  public void onInit(Context context, Variant variant) throws ConfigStoreException {
    String errorMsg = null;
    SwazzlerExtension swazzlerExtension = context.getSwazzlerExtension();

    urlSymbolUpload = String.format("https://%s/v2/store/proguard",
        context.getConfigStore().get("embrace", "services", "symbol-store", "host"));
    appId = swazzlerExtension.getAppId().getOrNull();
    apiToken = swazzlerExtension.getApiToken().getOrNull();
    buildId = context.getBuildInfo(variant).getBuildId();

    // The checks run in the order app ID, token, build ID, so only the first missing value is
    // reported. The two user settings are logged as errors before throwing, while a blank build ID
    // throws straight away without logging.
    if (StringUtils.isBlank(appId)) {
      errorMsg = "The Acme App ID was not set. Go to docs.acme.example for instructions on how to set this value.";
    } else if (StringUtils.isBlank(apiToken)) {
      errorMsg = "The Acme API token was not set. Go to docs.acme.example for instructions on how to set this value.";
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
    // The catch wraps every exception, including the TaskException for a missing file or a failed
    // response, in a new TaskException with a generic message and the original as its cause.
    try {
      logger.info(String.format("Starting Proguard artifact upload task {app-id=%s, build-id=%s}.",
          appId, buildId));

      // Locate mapping.txt file
      File mappingFile = getMappingFileForBuild();
      if (mappingFile == null) {
        throw new TaskException("Failed to locate Proguard symbol mapping file.");
      }
      logger.info("Retrieved Proguard symbol mapping file: " + mappingFile);

      // Upload mapping.txt file
      uploadMappingFile(mappingFile);
      logger.info("Proguard symbol mapping file was successfully uploaded.");
    } catch (Exception e) {
      throw new TaskException("Failed uploading mapping artifact.", e);
    }
  }

  private void uploadMappingFile(File file) throws IOException {
    if (file == null) throw new IllegalArgumentException("File cannot be null.");

    // Build form data request
    RequestBody requestBody = new MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart(KEY_APP_ID, appId)
        .addFormDataPart(KEY_API_TOKEN, apiToken)
        .addFormDataPart(KEY_BUILD_ID, buildId)
        .addFormDataPart(KEY_MAPPING_FILE, FILE_NAME_MAPPING_TXT, RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, file))
        .build();

    // Build upload proguard artifact request
    Request request = new Request.Builder()
        .url(urlSymbolUpload)
        .post(requestBody)
        .build();

    // Send proguard artifact upload request
    try (Response response = context.getOkHttpClient().newCall(request).execute()) {
      // isSuccessful covers status codes 200 to 299, and any other code fails the task;
      // try-with-resources closes the response either way.
      if (!response.isSuccessful()) {
        throw new TaskException("Proguard symbol upload service did not return a successful response code: " + response.code());
      }
    }
  }

  /**
   * For flavor free and build type release, the path is
   * <buildDir>/outputs/mapping/free/release/mapping.txt; with no flavor it is
   * <buildDir>/outputs/mapping/release/mapping.txt. Returns null when the file is absent, so that
   * onExecute can report it.
   */
  private File getMappingFileForBuild() {
    String mappingFileFolder = StringUtils.isBlank(variant.getFlavorName())
        ? variant.getBuildType().getName()
        : String.format("%s/%s", variant.getFlavorName(), variant.getBuildType().getName());
    String fileRoute = String.format("%s/outputs/mapping/%s/mapping.txt", getProject().getBuildDir(), mappingFileFolder);
    return FileUtils.fileExistsAtPath(fileRoute) ? FileUtils.getFileAtPath(fileRoute) : null;
  }
}
