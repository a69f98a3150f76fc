/*
 * Starts the app for a person to look at (see README): not part of the test run, asserts nothing.
 * Points the app's server setting at the stand-in (or -Dserver), starts MainActivity, waits for
 * the first screen to load, prints its texts and saves target/screen.png.
 */
package com.altavel.sift

import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Context
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        val server = System.getProperty("server") ?: Ui.SIFT
        RuntimeEnvironment.getApplication().getSharedPreferences("sift", Context.MODE_PRIVATE).edit()
            .putString("sift.server", server).commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(150) { Ui.idle(); Thread.sleep(20) }
        println(Ui.texts(a).joinToString("\n"))
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/screen.png")
    }
}
