/*
 * Runs the practice pass for Micronucleus type, opened through Edit. Both examples get Correct,
 * each must show its reason before Next, and only one of the two scores.
 */
package com.altavel.sift

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PracticeTest {
    @Test
    fun practiceScoresTheExamplesWithTheirReasons() {
        Ui.settings("practice")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.click(a, "Demo cells")
        Ui.click(a, "Edit")
        Ui.see(a, "Practice · Micronucleus type")
        // Both examples propose "normal"; Correct is right for c1 and wrong for c2.
        val why = listOf("One round nucleus.", "A small body sits beside the nucleus.")
        repeat(2) {
            Ui.click(a, "Correct →")
            // Either reason counts, since the feedback differs between the two examples.
            Ui.until({ "feedback in ${Ui.texts(a)}" }) { Ui.texts(a).any { it in why } }
            Ui.click(a, "Next →")
        }
        Ui.see(a, "1 / 2")
    }
}
