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
        val clip = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(3_000_000) { (it % 251).toByte() }) }
        Ui.click(a, "Pick a video from your phone")
        val asked = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(clip)))
        Ui.until({ "upload: ${store.video.uploadError}" }) { store.video.onServer }
        assertEquals(clip.length(), store.video.sent)
        Ui.see(a, "Uploaded to the server")
    }
}
