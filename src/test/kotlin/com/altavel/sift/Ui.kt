/*
 * Test helpers: start the stand-in servers when they are not up, point the app's server setting at
 * them, run the main looper until a condition holds, and read or click the texts Compose shows.
 */
package com.altavel.sift

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
object Ui {
    const val SIFT = "http://127.0.0.1:8740"

    private fun up(u: String) = try {
        (URL(u).openConnection() as HttpURLConnection).run { connectTimeout = 500; responseCode == 200 }
    } catch (_: Exception) { false }

    /** Starts stubs/start.sh unless both servers already answer. */
    fun servers() {
        if (up("$SIFT/api/health") && up("http://127.0.0.1:8741/video/api/health")) return
        val p = ProcessBuilder("sh", File("stubs/start.sh").absolutePath).inheritIO().start()
        check(p.waitFor() == 0) { "stub servers did not start" }
    }

    /** Points the app at the stand-ins (or [server]), as a reviewer of its own so tests don't share swipes. */
    fun settings(reviewer: String, server: String = SIFT) {
        servers()
        RuntimeEnvironment.getApplication().getSharedPreferences("sift", Context.MODE_PRIVATE).edit()
            .clear().putString("sift.server", server).putString("sift.reviewer", reviewer).commit()
    }

    private fun root(a: Activity): ViewRootForTest {
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(a.window.decorView) ?: error("no compose view")
    }

    private fun nodes(a: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out.add(n); n.children.forEach(::walk) }
        val r = root(a)
        r.measureAndLayoutForTest()
        walk(r.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun textOf(n: SemanticsNode) =
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
            ?: n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("")

    fun dump(a: Activity) = nodes(a).joinToString("\n") { "${it.id} ${it.boundsInRoot} ${it.config}" }

    /** Every text on screen, top to bottom. */
    fun texts(a: Activity): List<String> { idle(); return nodes(a).mapNotNull { textOf(it) } }

    fun idle(ms: Long = 16) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the looper until [cond] holds, failing after 10 s. */
    fun until(what: String, cond: () -> Boolean) = until({ what }, cond)

    fun until(what: () -> String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for ${what()}" }
            idle(); Thread.sleep(10)
        }
        idle()
    }

    /** Waits for a text that contains [s]. */
    fun see(a: Activity, s: String) = until({ "\"$s\" in ${texts(a)}" }) { texts(a).any { s in it } }

    /** The first node whose text starts with [s]. */
    fun node(a: Activity, s: String) = run { see(a, s); nodes(a).first { textOf(it)?.startsWith(s) == true } }

    /** The compose view, whose pixels node bounds are given in. */
    fun view(a: Activity): View = root(a).view

    /** Drags a finger [dx] pixels sideways, starting 60 px below the text [below]; [dx] 0 is a tap. */
    fun swipe(a: Activity, below: String, dx: Float) = touch(a, view(a).width / 2f, node(a, below).boundsInRoot.bottom + 60, dx)

    /** Puts a finger down at [x], [y] and drags it [dx] pixels sideways before lifting it. */
    fun touch(a: Activity, x: Float, y: Float, dx: Float = 0f) {
        val v = view(a)
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, i: Int) {
            val e = MotionEvent.obtain(t, t + 16L * i, action, x + dx * i / 10, y, 0)
            v.dispatchTouchEvent(e); e.recycle(); idle()
        }
        send(MotionEvent.ACTION_DOWN, 0)
        if (dx != 0f) for (i in 1..10) send(MotionEvent.ACTION_MOVE, i)
        send(MotionEvent.ACTION_UP, 10)
    }

    /** Replaces the text of the editable field that now holds [old]. */
    fun type(a: Activity, old: String, new: String) {
        see(a, old)
        val n = nodes(a).first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == old }
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(new)); idle()
    }

    /** Clicks the nearest clickable node at or above the first text equal to [s]. */
    fun click(a: Activity, s: String) {
        see(a, s)
        fun clickable(n: SemanticsNode): SemanticsNode? {
            var c: SemanticsNode? = n
            while (c != null && c.config.getOrNull(SemanticsActions.OnClick) == null) c = c.parent
            return c
        }
        val n = nodes(a).filter { textOf(it)?.contains(s) == true }.firstNotNullOfOrNull { clickable(it) }
        checkNotNull(n?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "\"$s\" is not clickable" }.invoke()
        idle()
    }
}
