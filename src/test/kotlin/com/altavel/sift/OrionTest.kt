package com.altavel.sift

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrionTest {
    /**
     * The link reaches MainActivity as the data of its launching VIEW intent, so each call builds
     * a fresh activity.
     */
    private fun open(link: String) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    @Test
    fun aLinkRatesThePapersFactorsAndGoesBackToTheGame() {
        val who = "orion-${System.nanoTime()}"
        Ui.settings(who)
        // A link without a paper leaves the app on setup.
        Ui.see(open("sift://orion?return=game://done"), "AREAS")
        val a = open("sift://orion?paper=p42&return=game://done")
        val store = ViewModelProvider(a)[Store::class.java]
        Ui.see(a, "Cheap tests for soil carbon")
        Ui.click(a, "Reproducibility")
        Ui.click(a, "Start round")
        val chosen = Orion.CODES - "rep"
        // Each answer flies the card out, then settles 20 ms later before the next one is taken.
        chosen.indices.forEach { i ->
            Ui.click(a, "→")
            Ui.until("answer ${i + 1}") { store.orionIndex == i + 1 }
            repeat(5) { Thread.sleep(10); Ui.idle(20) }
        }
        val back = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, back.action)
        assertEquals("game://done?paper=p42", back.dataString)
        // Counts the export lines for one factor's task that hold this run's reviewer name. The
        // name includes nanoTime, so earlier runs never match.
        fun answers(code: String) = URL("${Ui.SIFT}/api/export?area=orion&task=orion-$code").readText().lines().count { who in it }
        Ui.until("answers at the server") { chosen.all { answers(it) == 1 } }
        assertEquals(0, answers("rep"))
    }
}
