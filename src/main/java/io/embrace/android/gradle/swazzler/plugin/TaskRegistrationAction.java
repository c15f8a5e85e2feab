/*
 * Wires three extra tasks into the build graph for the Android variant it is handed. It first
 * records a BuildInfo for the variant in the shared Context. It then creates a resource injection
 * task, a rules injection task that runs before the variant's Proguard transform, and an upload
 * task that runs after that transform. Each registration looks up an existing task by a name built
 * from the variant name. If that task is absent, the Gradle lookup throws UnknownTaskException,
 * which is logged and skips only that one task, so the other registrations still run.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.BuildInfo;
import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;
import io.embrace.android.gradle.swazzler.plugin.task.ProguardArtifactUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.ProguardRulesInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;

/**
 * A Gradle Action whose argument is a variant; the type bounds let one class serve any BaseVariant
 * and BaseExtension subtype.
 */
final class TaskRegistrationAction<Variant extends BaseVariant, AndroidExtension extends BaseExtension>
    implements Action<Variant> {

  private static final Logger logger = Logger.newLogger(TaskRegistrationAction.class);

  final Context context;
  final AndroidExtension androidExtension;

  /**
   * Both arguments are required, and Validate.notNull throws NullPointerException with the given
   * message, so a bad setup fails here rather than once per variant.
   */
  TaskRegistrationAction(Context context, AndroidExtension androidExtension) {
    Validate.notNull(context, "Context is null.");
    Validate.notNull(androidExtension, "Extension is null.");

    this.context = context;
    this.androidExtension = androidExtension;
  }

  @Override
  public void execute(Variant variant) {
    // A null variant is rejected before anything is recorded in the context, so no partial
    // BuildInfo or task is left behind.
    if (variant == null) throw new IllegalArgumentException("Variant is null.");

    // Register new build info
    context.registerBuildInfo(new BuildInfo(variant));

    // Create Resource Injector task:
    // Runs after processJavaRes
    registerResourceInjectionTask(variant);

    // Create Proguard Rules Injector task:
    // Runs before the proguard transform task
    registerProguardRulesInjectionTask(variant);

    // Create proguard upload task:
    // Runs after the proguard transform task
    registerProguardArtifactUploadTask(variant);
  }

  /**
   * Task names are built from the variant name: for variant freeDebug, StringUtils.capitalize
   * gives FreeDebug and the lookup is processFreeDebugJavaRes. createTask is called before the
   * lookup, so the skip path is reached after that call has already run.
   */
  void registerResourceInjectionTask(Variant variant) {
    try {
      // Create new resource injector task (it runs after the processJavaRes task)
      ResourceInjectionTask resourceInjectionTask = GradleTask.createTask(context, ResourceInjectionTask.NAME,
          ResourceInjectionTask.class, variant);

      // Locate task: processJavaRes
      Task processJavaResTask = context.getProject().getTasks().getByName(
          String.format("process%sJavaRes", StringUtils.capitalize(variant.getName())));

      // Configure resource injector task execution order: it also reads the compiled BuildConfig
      // and writes into the merged assets, so both must exist first
      resourceInjectionTask.dependsOn(processJavaResTask, variant.getJavaCompiler(), variant.getMergeAssets());
      // dependsOn only orders the injector when it is requested; finalizedBy also makes it run
      // whenever processJavaRes runs, which hooks it into any build that processes this variant's
      // Java resources.
      processJavaResTask.finalizedBy(resourceInjectionTask);
      logger.info("Successfully registered Gradle task: " + resourceInjectionTask.getName());
    } catch (UnknownTaskException e) {
      // getByName throws UnknownTaskException when no task has that name; the catch logs at info
      // level and lets execute go on to the next registration.
      logger.info(String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
          ResourceInjectionTask.NAME, variant.getName()));
    }
  }

  void registerProguardRulesInjectionTask(Variant variant) {
    try {
      // Create new proguard rules injection task
      ProguardRulesInjectionTask proguardRulesInjectionTask = GradleTask.createTask(context, "proguardRulesInjection",
          ProguardRulesInjectionTask.class, variant);

      // Locate task: transformClassesAndResourcesWithProguardFor<BUILD_VARIANT>
      Task proguardTask = context.getProject().getTasks().getByName(
          String.format("transformClassesAndResourcesWithProguardFor%s", StringUtils.capitalize(variant.getName())));

      // The two links point in opposite directions: dependsOn makes the Proguard transform wait
      // for rule injection, and finalizedBy makes rule injection pull the transform in after it,
      // so requesting either task runs both in that order.
      proguardTask.dependsOn(proguardRulesInjectionTask);
      proguardRulesInjectionTask.finalizedBy(proguardTask);
      logger.info("Successfully registered Gradle task: " + proguardRulesInjectionTask.getName());
    } catch (UnknownTaskException e) {
      logger.info(String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
          "proguardRulesInjection", variant.getName()));
    }
  }

  void registerProguardArtifactUploadTask(Variant variant) {
    try {
      // Create new proguard artifact upload task
      ProguardArtifactUploadTask proguardArtifactUploadTask = GradleTask.createTask(context, ProguardArtifactUploadTask.NAME,
          ProguardArtifactUploadTask.class, variant);

      // Locate task: transformClassesAndResourcesWithProguardFor<BUILD_VARIANT>
      Task proguardTask = context.getProject().getTasks().getByName(
          String.format("transformClassesAndResourcesWithProguardFor%s", StringUtils.capitalize(variant.getName())));

      // Configure proguard artifact upload task execution order
      proguardArtifactUploadTask.dependsOn(proguardTask);
      // Mirror of the rules wiring: the upload waits for the transform, and finalizedBy schedules
      // the upload whenever the transform runs.
      proguardTask.finalizedBy(proguardArtifactUploadTask);
      logger.info("Successfully registered Gradle task: " + proguardArtifactUploadTask.getName());
    } catch (UnknownTaskException e) {
      logger.info(String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
          ProguardArtifactUploadTask.NAME, variant.getName()));
    }
  }
}
