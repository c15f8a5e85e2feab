package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Adds the plugin's ProGuard rules to the variant's ProGuard configuration just before ProGuard
 * runs. They keep the source file names and line numbers that the uploaded mapping decodes.
 */
public class ProguardRulesInjectionTask<Variant extends BaseVariant> extends GradleTask<Variant> {

  static final String PROGUARD_RULES = "-keepattributes SourceFile,LineNumberTable\n";

  private static final Logger logger = Logger.newLogger(ProguardRulesInjectionTask.class);

  @Override
  public void onInit(Context context, Variant variant) {
  }

  @Override
  public void onExecute() {
    File rulesFile = new File(getProject().getBuildDir(),
        String.format("intermediates/swazzler/%s/proguard-rules.pro", variant.getName()));
    try {
      rulesFile.getParentFile().mkdirs();
      Files.write(rulesFile.toPath(), PROGUARD_RULES.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new SwazzlerException("Failed writing Proguard rules file.", e);
    }

    // variant.getBuildType() is read-only; the DSL build type takes the file, and ProGuard reads
    // its files when it runs.
    getProject().getExtensions().getByType(BaseExtension.class).getBuildTypes()
        .getByName(variant.getBuildType().getName()).proguardFile(rulesFile);
    logger.info("Successfully injected Proguard rules: " + rulesFile);
  }
}
