/*
 * Builds a real, evaluated Android app project in a given folder, so plugin tests can look up its
 * per-variant tasks and run them. evaluatedApp does all setup before evaluation, run executes the
 * actions of a single task, and write is the file helper that both the setup and the tests use.
 */
package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * An app project as a user has it: com.android.application with two flavors, a minified release
 * and the plugin, built against the SDK stand-in that the README's test command assembles.
 */
public final class TestProjects {

  public static final String PACKAGE = "com.example.app";

  public static Project evaluatedApp(File dir, String appId, String apiToken) throws IOException {
    // The SDK path is made absolute because the project lives in a temp folder, while
    // build/android-sdk is relative to the test's working directory.
    write(new File(dir, "local.properties"), "sdk.dir=" + new File("build/android-sdk").getAbsolutePath());
    write(new File(dir, "src/main/AndroidManifest.xml"), "<manifest package=\"" + PACKAGE + "\"/>");

    Project project = ProjectBuilder.builder().withProjectDir(dir).build();
    // The Android plugin is applied first, so SwazzlerPlugin's withPlugin callback fires as soon
    // as swazzler is applied.
    project.getPluginManager().apply("com.android.application");
    project.getPluginManager().apply("swazzler");
    AppExtension android = project.getExtensions().getByType(AppExtension.class);
    android.compileSdkVersion(27);
    android.setBuildToolsVersion("27.0.3");
    android.getDefaultConfig().setApplicationId(PACKAGE);
    // One dimension with two flavors, times debug and release, gives four variants: FreeDebug,
    // FreeRelease, PaidDebug and PaidRelease.
    android.flavorDimensions("tier");
    android.getProductFlavors().create("free").setDimension("tier");
    android.getProductFlavors().create("paid").setDimension("tier");
    // Only release minifies, so only the release variants get a ProGuard transform for the plugin
    // to wire around.
    android.getBuildTypes().getByName("release").setMinifyEnabled(true);
    SwazzlerExtension swazzler = project.getExtensions().getByType(SwazzlerExtension.class);
    // The settings are filled in before evaluate, because the tasks read them in onInit while the
    // variants are created during evaluation.
    swazzler.getAppId().set(appId);
    swazzler.getApiToken().set(apiToken);
    ((ProjectInternal) project).evaluate();
    return project;
  }

  /** Runs a task's actions, as Gradle does when it executes the task. */
  public static void run(Task task) {
    // Only the actions run, with no dependencies and no up-to-date check, so each test must create
    // the task's inputs itself.
    for (Action<? super Task> action : task.getActions()) {
      action.execute(task);
    }
  }

  public static void write(File file, String text) throws IOException {
    // Creates any missing parent folders; Files.write then creates or overwrites the file.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
