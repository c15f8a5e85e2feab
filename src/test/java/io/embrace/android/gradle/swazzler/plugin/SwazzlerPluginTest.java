/*
 * Checks, on an evaluated two-flavor app, where the plugin places its tasks in each variant's task
 * graph, and that a blank app ID makes evaluation fail. Release variants get resource injection,
 * rules injection and the mapping upload. Debug variants get resource injection only.
 */
package io.embrace.android.gradle.swazzler.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.embrace.android.gradle.swazzler.TestProjects;

import java.util.Arrays;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.TaskContainer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwazzlerPluginTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void wiresTheThreeTasksAroundEachVariant() throws Exception {
    TaskContainer tasks = TestProjects.evaluatedApp(temp.getRoot(), "app1", "token1").getTasks();

    // Only the release variants minify, so only they have the ProGuard transform and the two tasks
    // around it.
    for (String variant : new String[]{"FreeRelease", "PaidRelease"}) {
      // Names join the Android plugin's task patterns with the variant name, and createTask builds
      // names as the base name plus the capitalized variant.
      Task processJavaRes = tasks.getByName("process" + variant + "JavaRes");
      Task proguard = tasks.getByName("transformClassesAndResourcesWithProguardFor" + variant);
      Task resourceInjection = tasks.getByName("resourceInjection" + variant);
      Task rulesInjection = tasks.getByName("proguardRulesInjection" + variant);
      Task upload = tasks.getByName("proguardArtifactUpload" + variant);

      // getDependsOn holds the declared objects unresolved, so these checks pass only when the
      // wiring added the Task objects themselves.
      assertTrue(resourceInjection.getDependsOn().containsAll(Arrays.asList(processJavaRes,
          tasks.getByName("compile" + variant + "JavaWithJavac"), tasks.getByName("merge" + variant + "Assets"))));
      // getFinalizedBy is a TaskDependency; getDependencies resolves it into the tasks it holds
      // for the given task.
      assertTrue(processJavaRes.getFinalizedBy().getDependencies(processJavaRes).contains(resourceInjection));
      // Rules must be in place before ProGuard reads its files, and the upload follows ProGuard
      // both as a dependency and as a finalizer, so requesting ProGuard alone still uploads.
      assertTrue(proguard.getDependsOn().contains(rulesInjection));
      assertTrue(upload.getDependsOn().contains(proguard));
      assertTrue(proguard.getFinalizedBy().getDependencies(proguard).contains(upload));
    }

    // Debug variants have no ProGuard transform: only resource injection is wired.
    Task processJavaRes = tasks.getByName("processFreeDebugJavaRes");
    assertTrue(processJavaRes.getFinalizedBy().getDependencies(processJavaRes)
        .contains(tasks.getByName("resourceInjectionFreeDebug")));
    assertNull(tasks.findByName("transformClassesAndResourcesWithProguardForFreeDebug"));
  }

  @Test
  public void blankAppIdStopsTheEvaluation() throws Exception {
    try {
      // A single space counts as unset, so the check is for blank values and not just empty ones.
      TestProjects.evaluatedApp(temp.getRoot(), " ", "token1");
      fail("Evaluation went on without an app ID.");
    } catch (RuntimeException e) {
      // Gradle wraps failures that happen during evaluation, so the message is read from the root
      // cause.
      assertEquals("The Acme App ID was not set. Go to docs.acme.example for instructions on how to set this value.",
          ExceptionUtils.getRootCause(e).getMessage());
    }
  }
}
