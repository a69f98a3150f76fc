/*
 * A no-argument callback that passes a review spec and two amounts to the store.
 */
package com.altavel.sift

private class VideoScreenAction(val store: VideoStore, val spec: VSpec, val amountX: Double, val amountY: Double) : () -> Unit {
    override fun invoke() { store.runReviewAction(spec, amountX, amountY) }
}
