/*
 * Checks that a fresh start with a reachable server lands on setup. The title and the AREAS
 * heading must show once the Demo cells area has loaded.
 */
package com.altavel.sift

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsOnTheSetupScreenWithTheServersAreas() {
        Ui.settings("start")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.see(a, "Demo cells")
        val t = Ui.texts(a)
        assertTrue(t.toString(), "Examplecorp Sift" in t && "AREAS" in t)
    }
}
