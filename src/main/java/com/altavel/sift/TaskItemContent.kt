/*
 * Renders one setup row for a task, using the TaskInfo at the given index. That TaskInfo supplies
 * the row's label and item count, and whether it is the store's current task.
 */
package com.altavel.sift

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Content lambda for a setup task row. Captures items/store.
 */
class TaskItemContent(
  private val items: List<TaskInfo>,
  private val store: Store,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val taskInfo = items[i]
    // The examples lookup runs on every invocation, and an empty result leaves the row without an
    // Edit button.
    val hasExamples = store.examplesFor(taskInfo.task).isNotEmpty()
    // The examples action is only offered when the task has examples
    val onTaskExamples: (() -> Unit)? = if (hasExamples) remember(store, taskInfo) { TaskExamplesAction(store, taskInfo) } else null
    // The select action is always provided and picks the task. Like the examples action, it
    // is remembered per store and task.
    val onTaskSelect: () -> Unit = remember(store, taskInfo) { TaskSelectAction(store, taskInfo) }
    SetupRow(
      label = Titles.task(taskInfo.task),
      count = taskInfo.items,
      selected = taskInfo.task == store.task,
      onButton = onTaskExamples,
      onClick = onTaskSelect,
    )
  }
}
