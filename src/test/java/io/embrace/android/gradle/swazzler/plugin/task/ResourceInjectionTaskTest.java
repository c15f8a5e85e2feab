/*
 * Checks that the FreeRelease resource injection writes build-info.json into the variant's assets
 * folder. The file holds the app ID, the registered build ID, the project package and selected
 * BuildConfig fields. A second test checks that the task fails when no compiled BuildConfig
 * exists.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static org.junit.Assert.assertEquals;

import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.TestProjects;

import java.io.File;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.gradle.api.Project;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceInjectionTaskTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void writesBuildInfoIntoTheVariantAssets() throws Exception {
    Project project = TestProjects.evaluatedApp(temp.getRoot(), "app1", "token1");
    File source = temp.newFile("BuildConfig.java");
    // FLAVOR and VERSION_CODE are expected in the output, while OTHER must be left out.
    TestProjects.write(source, "package com.example.app; public final class BuildConfig {"
        + " public static final String FLAVOR = \"free\"; public static final int VERSION_CODE = 3;"
        + " public static final String OTHER = \"left out\"; }");
    // The class is compiled into the free/release intermediate classes folder, where the test
    // expects the task to find BuildConfig.
    File classes = new File(temp.getRoot(), "build/intermediates/classes/free/release");
    classes.mkdirs();
    // javac returns 0 on success, so a failed compile stops the test here instead of at the task.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), source.getPath()));
    // The assets folder is created first because build-info.json is written into it.
    File assets = new File(temp.getRoot(), "build/intermediates/assets/free/release");
    assets.mkdirs();

    ResourceInjectionTask task = (ResourceInjectionTask) project.getTasks().getByName("resourceInjectionFreeRelease");
    TestProjects.run(task);

    JSONObject buildInfo = (JSONObject) new JSONParser().parse(
        new String(Files.readAllBytes(new File(assets, "build-info.json").toPath()), "UTF-8"));
    assertEquals("app1", buildInfo.get("app-id"));
    // This is the same build ID the upload sends as id, which ties this APK to its mapping.
    assertEquals(task.context.getBuildInfo(task.variant).getBuildId(), buildInfo.get("build-id"));
    assertEquals(TestProjects.PACKAGE, buildInfo.get("project-package"));
    JSONObject buildConfig = (JSONObject) buildInfo.get("build-config");
    // Only FLAVOR and VERSION_CODE are copied, under lower-case dashed keys.
    assertEquals(2, buildConfig.size());
    assertEquals("free", buildConfig.get("flavor"));
    // json-simple parses JSON integers as Long, hence 3L.
    assertEquals(3L, buildConfig.get("version-code"));
  }

  @Test(expected = SwazzlerException.class)
  public void missingBuildConfigFails() throws Exception {
    Project project = TestProjects.evaluatedApp(temp.getRoot(), "app1", "token1");
    // The assets folder exists, so the only missing input is the compiled BuildConfig.
    new File(temp.getRoot(), "build/intermediates/assets/free/release").mkdirs();
    TestProjects.run(project.getTasks().getByName("resourceInjectionFreeRelease"));
  }
}
