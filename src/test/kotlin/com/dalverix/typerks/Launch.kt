package com.dalverix.typerks

import android.os.Looper
import com.dalverix.typerks.activities.MainActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.time.Duration

/**
 * The start (not a test): does the host's part, the server and the launcher icon, then prints
 * which screen the app opened and with what.
 */
class Launch : AppTest() {
    @Test
    @Suppress("DEPRECATION")
    fun start() {
        val server = StubServer().start()
        try {
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val main = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val opened = awaitValue("the next screen") { shadowOf(main).nextStartedActivity }
            println("Opened ${opened.component?.className}")
            opened.extras?.keySet()?.sorted()?.forEach { key ->
                when (val value = opened.extras?.get(key)) {
                    is Array<*> -> value.forEachIndexed { index, page -> println("  $key[$index] = $page") }
                    else -> println("  $key = $value")
                }
            }
        } finally {
            server.stop()
        }
    }
}
