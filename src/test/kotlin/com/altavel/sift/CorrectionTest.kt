package com.altavel.sift

import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModelProvider
import java.net.URL
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Tall enough that the setup list shows every task without scrolling.
@Config(qualifiers = "h800dp")
class CorrectionTest {
    @Test
    fun boxAndPointCorrectionsReachTheServerInTheProposalsUnits() {
        val who = "edit-${System.nanoTime()}"
        Ui.settings(who)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val store = ViewModelProvider(a)[Store::class.java]
        fun saved(task: String) = URL("${Ui.SIFT}/api/export?area=demo-cells&task=$task").readText().lines().firstOrNull { who in it }
        fun correct(task: String, title: String, taps: List<Offset>, expected: String) {
            Ui.click(a, title); Ui.click(a, "Start $title")
            Ui.until("first card") { store.card != null && store.image != null && !store.busy }
            Ui.click(a, "← Wrong")
            Ui.until("editor") { store.edit != null }
            // Taps given in the card's 128 × 96 pixels land on its image, which fills the card area's
            // width or height and sits in its middle, between the metadata line and the legend.
            val d = a.resources.displayMetrics.density
            val top = Ui.node(a, "stub · ").boundsInRoot.top - 8 * d
            val bottom = Ui.node(a, "→ ").boundsInRoot.top - 6 * d
            val w = Ui.view(a).width.toFloat()
            val s = minOf(w / 128, (bottom - top) / 96)
            taps.forEach { Ui.touch(a, (w - 128 * s) / 2 + it.x * s, (top + bottom) / 2 + (it.y - 48) * s) }
            Ui.click(a, "✓")
            Ui.until("saved") { saved(task) != null }
            assertTrue(saved(task)!!, "\"corrected\": $expected" in saved(task)!!)
            Ui.click(a, "Back")
        }
        Ui.click(a, "Demo cells")
        // The tap inside the unit box removes it; two corner taps add a box of the task's class.
        correct("fish-spot-detect", "FISH spot boxes", listOf(Offset(20f, 25f), Offset(40f, 30f), Offset(104f, 78f)),
            "{\"boxes\": [[0.31, 0.31, 0.5, 0.5, \"spot\"]]}")
        // A tap on a point removes it and a tap elsewhere adds one.
        correct("nucleus-points", "Nucleus points", listOf(Offset(32f, 48f), Offset(64f, 24f)),
            "{\"points\": [[0.75, 0.5], [0.5, 0.25]]}")
    }
}
