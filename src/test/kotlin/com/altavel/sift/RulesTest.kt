/*
 * Checks plain helpers with no activity: dirFor turning a drag into a direction, and the Titles
 * names for tasks and areas.
 */
package com.altavel.sift

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    @Test
    fun aDragBecomesADirectionPast20dpAlongItsLargerAxis() {
        // 19 on both axes stays under the 20 threshold, so there is no direction. In (10, -25) the
        // vertical axis is larger, giving up.
        assertNull(dirFor(19f, -19f))
        assertEquals("right", dirFor(30f, -30f))
        assertEquals("up", dirFor(10f, -25f))
        assertEquals("left", dirFor(-40f, 5f))
        assertEquals("down", dirFor(0f, 21f))
    }

    @Test
    fun titlesComeFromTheTableTheKindWordOrOrion() {
        assertEquals("FISH spot boxes", Titles.task("fish-spot-detect"))
        assertEquals("Fly wing boxes", Titles.task("fly-wing-detect"))
        assertEquals("Reproducibility", Titles.task("orion-rep"))
        assertEquals("A b", Titles.area("a__b"))
    }
}
