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
class VideoTest {
    @Test
    fun videoModeUploadsAPhoneVideo() {
        Ui.settings("video")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val store = ViewModelProvider(a)[Store::class.java]
        Ui.click(a, "⚙")
        Ui.click(a, "Video mode")
        Ui.see(a, "Pick a video from your phone")
        val clip = File.createTempFile("clip", ".mp4").apply { writeBytes(kotlin.random.Random.nextBytes(3_000_000)) }
        Ui.click(a, "Pick a video from your phone")
        val asked = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(clip)))
        Ui.until({ "upload: ${store.video.uploadError}" }) { store.video.onServer }
        assertEquals(clip.length(), store.video.sent)
        Ui.see(a, "Uploaded to the server")
        // Touch the subject, confirm what the server found, and wait for the scan's best frames.
        Ui.swipe(a, "Video", 0f)
        Ui.until({ "identify: ${store.video.error}" }) { store.video.ident != null && !store.video.identifying }
        Ui.click(a, "Correct →")
        Ui.until({ "scan: ${store.video.jobInfo}" }) { store.video.phase == VPhase.Review && store.video.image != null }
        val n = store.video.results.size
        // A swipe right keeps the first frame, a swipe left rejects the second, Undo takes that back.
        Ui.swipe(a, "Best frame 1 of $n", 200f)
        Ui.until("kept by a swipe") { store.video.current == 1 && store.video.kept.size == 1 && !store.video.busy }
        Ui.swipe(a, "Best frame 2 of $n", -200f)
        Ui.until("rejected by a swipe") { store.video.current == 2 && store.video.kept.size == 1 && !store.video.busy }
        Ui.click(a, "↶ Undo")
        Ui.until("undone") { store.video.current == 1 && !store.video.busy }
        while (store.video.phase == VPhase.Review) { Ui.click(a, "Keep →"); Ui.until("kept") { !store.video.busy } }
        Ui.see(a, "Kept $n of $n")
        // The video settings scroll down to Reset.
        Ui.click(a, "Adjust settings / skip a span")
        assertTrue(Ui.node(a, "Reset all to defaults").size.height > 0)
        // Back on the pick pane after leaving video mode, the upload is listed without a Refresh.
        Ui.click(a, "Close video"); Ui.click(a, "Close"); Ui.click(a, "‹ Back")
        Ui.click(a, "⚙"); Ui.click(a, "Video mode")
        Ui.see(a, clip.name)
    }
}
