/*
 * Saves one swipe, then checks that Stats credits it to this run's reviewer. It also checks that
 * Export writes that verdict to a file the test hands back as the picked document.
 */
package com.altavel.sift

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SheetsTest {
    @Test
    fun statsShowTheSwipeAndExportWritesIt() {
        val who = "stats-${System.nanoTime()}"
        Ui.settings(who)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val store = ViewModelProvider(a)[Store::class.java]
        Ui.click(a, "Demo cells"); Ui.click(a, "Micronucleus type"); Ui.click(a, "Start Micronucleus type")
        Ui.until("first card") { store.card != null && !store.busy }
        Ui.click(a, "Correct →")
        Ui.until("swipe saved") { store.progress.mine == 1 }
        Ui.click(a, "Stats")
        Ui.see(a, "Stats · Demo cells")
        Ui.see(a, "$who: 1 swipes · 1 correct")
        Ui.click(a, "Export")
        val out = File.createTempFile("export", ".jsonl")
        // Export asks for a destination through an activity result. The test replies RESULT_OK
        // with a temp file's uri, as if the user had picked it.
        val asked = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        // Writing happens after the result arrives, so the file stays empty until then.
        Ui.until("export written") { out.length() > 0 }
        assertTrue(out.readText().lines().any { who in it && "\"verdict\": \"correct\"" in it })
    }
}
