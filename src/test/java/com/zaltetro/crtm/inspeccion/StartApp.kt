/*
 * Walks the app's start with every requested permission granted until `HomeActivity` shows its
 * login screen. It then prints the visible texts of the window and saves a PNG of it. NATIVE
 * graphics mode makes `draw` paint real pixels into the bitmap.
 */
package com.zaltetro.crtm.inspeccion

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zaltetro.crtm.inspeccion.activities.HomeActivity
import com.zaltetro.crtm.inspeccion.activities.SplashActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the app under Robolectric, its host here, with the stand-in servers up; the user
 * accepts the six permissions, the splash opens HomeActivity and the visible screen is printed (and drawn to
 * target/start-screen.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val request = shadowOf(splash).lastRequestedPermission
        // It grants exactly what the splash asked for, so it keeps working if that list changes.
        shadowOf(CrtmApplication.instance).grantPermissions(*request.requestedPermissions)
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        // Idling 2 seconds lets the splash's pending start of `HomeActivity` run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        controller = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        settle { shown("login") }

        val root = home.window.decorView
        println("== ${home.javaClass.simpleName}: ${home.title}")
        printTexts(root)
        // `createBitmap` throws on a zero width or height, which a view not yet laid out can have,
        // hence `coerceAtLeast(1)`.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        // The path is relative to the working directory. The target folder must already exist, or
        // opening the stream throws `FileNotFoundException`.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: target/start-screen.png")
    }

    /**
     * Walks the tree depth-first and skips hidden views along with their children. The `EditText`
     * branch must come before the `TextView` branch, because an `EditText` is also a `TextView`.
     * Blank texts print nothing.
     */
    private fun printTexts(view: View) {
        if (!view.isShown) return
        when {
            view is EditText -> println("[${view.hint ?: ""}] ${view.text}")
            view is TextView && view.text.isNotBlank() -> println(view.text)
            view is ViewGroup -> (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
        }
    }
}
