package com.dalverix.typerks

import org.junit.Test

/** The start (not a test): taps the launcher icon, then prints which screen the app opened and with what. */
class Launch : AppTest() {
    @Test
    @Suppress("DEPRECATION")
    fun start() {
        val opened = launch()
        println("Opened ${opened.component?.className}")
        opened.extras?.keySet()?.sorted()?.forEach { key ->
            when (val value = opened.extras?.get(key)) {
                is Array<*> -> value.forEachIndexed { index, page -> println("  $key[$index] = $page") }
                else -> println("  $key = $value")
            }
        }
    }
}
