package com.velvevo.src.feature.tasks;

/**
 * Champs des tâches qui visent les sources.
 */
public class SrcFeatureTasks {

  /** TRUE si une tâche en cours vise la source. */
  public static final String DATAKEY_PENDING = "pendingTasks";

}
