package com.altavel.sift

import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @Test
    fun aWrongServerShowsTheProblemAndRetryConnects() {
        Ui.settings("setup")
        val nowhere = "http://127.0.0.1:9"
        RuntimeEnvironment.getApplication().getSharedPreferences("sift", Context.MODE_PRIVATE).edit()
            .putString("sift.server", nowhere).commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.see(a, "Can't reach the Sift server")
        Ui.type(a, nowhere, Ui.SIFT)
        Ui.click(a, "Retry")
        Ui.see(a, "Demo cells")
    }
}
