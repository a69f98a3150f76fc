/*
 * The no-argument callbacks behind the setup rows: choose an area, choose a task, or open a
 * task's practice examples. Each is remembered per store and row, so recomposition keeps it.
 */
package com.altavel.sift

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class AreaSelectAction(val store: Store, val area: AreaInfo) : () -> Unit {
    override fun invoke() { store.selectArea(area.area) }
}

class TaskSelectAction(val store: Store, val task: TaskInfo) : () -> Unit {
    override fun invoke() { store.updateTask(task.task) }
}

class TaskExamplesAction(val store: Store, val task: TaskInfo) : () -> Unit {
    override fun invoke() { store.openPractice(task.task) }
}

/** A full-width filled button. */
@Composable
fun PrimaryButton(enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Button(onClick = onClick, enabled = enabled, modifier = modifier.fillMaxWidth().height(52.dp), content = content)
}
