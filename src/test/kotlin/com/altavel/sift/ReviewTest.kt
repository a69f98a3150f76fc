package com.altavel.sift

import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReviewTest {
    @Test
    fun picksAreaAndTaskStartsAnswersAndUndoes() {
        Ui.settings("review-${System.nanoTime()}")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val store = ViewModelProvider(a)[Store::class.java]
        Ui.click(a, "Demo cells")
        Ui.click(a, "Micronucleus type")
        Ui.click(a, "Start Micronucleus type")
        Ui.see(a, "Is this the right class?")
        Ui.until("first card") { store.card?.id == "c1" && !store.busy }
        Ui.click(a, "Correct →")
        Ui.until("second card") { store.card?.id == "c2" }
        assertEquals(1, store.progress.mine)
        Ui.click(a, "Undo")
        Ui.until("first card again") { store.card?.id == "c1" && store.progress.mine == 0 }
        // A wrong class is corrected from the sheet and the next card comes.
        Ui.click(a, "← Wrong")
        Ui.click(a, "apoptotic")
        Ui.until("corrected and moved on") { store.card?.id == "c2" }
        // A swiped card is saved. When a later one can't be, it comes back and the next swipe
        // still counts. The first touch only starts the card's gesture handler.
        val q = "Is this the right class?"
        Ui.swipe(a, q, 0f)
        Ui.swipe(a, q, 300f)
        Ui.until("third card") { store.card?.id == "c3" }
        store.updateServer("http://127.0.0.1:9")
        Ui.swipe(a, q, 300f)
        Ui.until("not saved") { store.offline && !store.busy }
        store.updateServer(Ui.SIFT)
        Ui.swipe(a, q, 300f)
        Ui.until("saved on the second swipe") { store.done }
    }
}
