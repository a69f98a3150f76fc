/*
 * Starts with the server setting on an address where nothing answers and expects the connection
 * error. It then replaces that address in the field with SIFT, presses Retry and expects the area
 * list.
 */
package com.altavel.sift

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @Test
    fun aWrongServerShowsTheProblemAndRetryConnects() {
        val nowhere = "http://127.0.0.1:9"
        Ui.settings("setup", nowhere)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.see(a, "Can't reach the Sift server")
        // Finds the field by its exact text, so it must show the saved server unchanged.
        Ui.type(a, nowhere, Ui.SIFT)
        Ui.click(a, "Retry")
        Ui.see(a, "Demo cells")
    }
}
