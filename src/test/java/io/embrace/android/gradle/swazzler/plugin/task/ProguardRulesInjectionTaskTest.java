/*
 * Runs the FreeRelease rules injection and checks that an existing file among the release build
 * type's ProGuard files contains the keepattributes rule.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static org.junit.Assert.assertTrue;

import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.TestProjects;

import java.io.File;
import java.nio.file.Files;

import org.gradle.api.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProguardRulesInjectionTaskTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void addsTheRulesToTheBuildTypesProguardFiles() throws Exception {
    Project project = TestProjects.evaluatedApp(temp.getRoot(), "app1", "token1");
    // Running the task of one variant changes the shared release build type, so the file is looked
    // for there.
    TestProjects.run(project.getTasks().getByName("proguardRulesInjectionFreeRelease"));

    boolean injected = false;
    for (File file : project.getExtensions().getByType(AppExtension.class).getBuildTypes().getByName("release").getProguardFiles()) {
      // isFile skips listed ProGuard files that are not on disk, and |= keeps any single match.
      injected |= file.isFile() && new String(Files.readAllBytes(file.toPath()), "UTF-8")
          .contains("-keepattributes SourceFile,LineNumberTable");
    }
    assertTrue(injected);
  }
}
