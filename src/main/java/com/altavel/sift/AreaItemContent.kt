/*
 * Renders one setup row for an area. The lazy list passes an index, and the AreaInfo at that index
 * supplies the label and count. The row is marked active when its area equals the store's current
 * area.
 */
package com.altavel.sift

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Content lambda for a setup area row. Captures items/store.
 */
class AreaItemContent(
  private val items: List<AreaInfo>,
  private val store: Store,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val areaInfo = items[i]
    // Remembered per store and area so recomposition keeps the same select callback.
    val onAreaSelect: () -> Unit = remember(store, areaInfo) { AreaSelectAction(store, areaInfo) }
    SetupRow(
      label = Titles.area(areaInfo.area),
      count = areaInfo.count,
      selected = areaInfo.area == store.area,
      onClick = onAreaSelect,
    )
  }
}
