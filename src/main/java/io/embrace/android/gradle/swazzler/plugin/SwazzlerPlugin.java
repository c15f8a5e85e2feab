/*
 * Creates the swazzler settings block and one Context shared by the tasks of every variant, then
 * waits for the Android application plugin before wiring any variant.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Gradle calls this when an app applies the plugin. Once com.android.application is applied, every
 * application variant goes through TaskRegistrationAction.
 */
public class SwazzlerPlugin implements Plugin<Project> {

  @Override
  public void apply(Project project) {
    SwazzlerExtension swazzlerExtension = project.getExtensions().create("swazzler", SwazzlerExtension.class,
        project.getObjects());
    Context context = new Context(project, swazzlerExtension);

    // withPlugin runs the action at once if the Android plugin is already applied, otherwise when
    // it is applied, so the order of plugins in a build file doesn't matter.
    project.getPluginManager().withPlugin("com.android.application", plugin -> {
      AppExtension androidExtension = project.getExtensions().getByType(AppExtension.class);
      // all covers the variants that exist now and any added later.
      androidExtension.getApplicationVariants().all(new TaskRegistrationAction<>(context, androidExtension));
    });
  }
}
