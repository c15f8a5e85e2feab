package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * The plugin's tasks, one of each per variant. onInit runs when the task is created, so a
 * missing setting stops the build before anything runs; onExecute is the task's action.
 */
public abstract class GradleTask<Variant extends BaseVariant> extends DefaultTask {

  Context context;
  Variant variant;

  /**
   * Creates the task as name + variant name, e.g. resourceInjectionFreeRelease.
   */
  @SuppressWarnings("unchecked")
  public static <T extends GradleTask> T createTask(Context context, String name, Class<T> type, BaseVariant variant) {
    T task = context.getProject().getTasks().create(name + StringUtils.capitalize(variant.getName()), type);
    task.context = context;
    task.variant = variant;
    try {
      task.onInit(context, variant);
    } catch (ConfigStoreException e) {
      throw new TaskException("Failed reading the plugin's config.", e);
    }
    return task;
  }

  public abstract void onInit(Context context, Variant variant) throws ConfigStoreException;

  @TaskAction
  public abstract void onExecute();
}
