/*
 * Works as a runner rather than a check. It starts MainActivity, waits while the progress bar
 * stays visible, then prints the title, the visible view tree as indented lines, the latest toast
 * and the toolbar menu titles. No assertion is made, so it passes whatever the screen shows.
 */
package com.valbelix.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The README's start: MainActivity under Robolectric, handed -Dlaunch.url as an ACTION_VIEW link
 * when given; it lets the work finish and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        // If the property is absent it becomes empty, and the activity starts with a plain MAIN
        // intent.
        val url = System.getProperty("launch.url").orEmpty()
        val intent = Intent(Intent.ACTION_MAIN)
        // setAction returns the same intent, so the data is set on the intent that is launched.
        if (url.isNotEmpty()) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(url)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 15000
        // do-while runs at least one sleep and idle even when the bar is already hidden. The loop
        // ends after 15 s at most.
        do {
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
        } while (activity.binding.progressBar.visibility == View.VISIBLE && System.currentTimeMillis() < deadline)
        println("=== ${activity.title} ===")
        printViews(activity.window.decorView, "")
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        println("menu: " + (0 until activity.binding.toolbar.menu.size()).map { activity.binding.toolbar.menu.getItem(it).title })
    }

    private fun printViews(view: View, indent: String) {
        // A hidden view is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Ids from the app's own package carry 0x7f in the top byte. Other ids, such as framework
        // or generated ones, are printed without a name.
        val name = if (view.id != View.NO_ID && view.id ushr 24 == 0x7f) view.resources.getResourceEntryName(view.id) else null
        // A text view prints its text, or its hint when the text is empty. Other leaf views print
        // only when named. Groups print nothing themselves and just recurse.
        if (view is TextView && (view.text.isNotEmpty() || view.hint != null)) {
            println("$indent${view.javaClass.simpleName}${name?.let { " #$it" } ?: ""}: \"${view.text.ifEmpty { view.hint }}\"")
        } else if (name != null && view !is ViewGroup) {
            println("$indent${view.javaClass.simpleName} #$name")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }
}
