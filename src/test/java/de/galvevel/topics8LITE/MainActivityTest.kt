/*
 * Checks the screen MainActivity builds on start, and that leaving while playing releases the
 * player. Native graphics mode lets the first test draw the laid-out window into a PNG. It also
 * prints the window's visible texts, which makes the screen readable from the test output.
 */
package de.galvevel.topics8LITE

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    @Test
    fun startShowsTabsTracksAndStatsAndAsksForStorage() {
        // Position 3 shows as track "04", since the names count from 1.
        prefs().edit().putInt("selectedPosition", 3).commit()
        val app = startApp()

        val tabs = app.findViewById<TabLayout>(R.id.tabs)
        assertEquals(2, tabs.tabCount)
        // The drawer frame holds a StatsFragment of its own, separate from the pager's page.
        assertTrue(app.supportFragmentManager.findFragmentById(R.id.drawerFrameLayout) is StatsFragment)
        assertArrayEquals(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(app).lastRequestedPermission.requestedPermissions
        )
        assertEquals(20, app.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        assertEquals("04 | Matthew's mom", app.text(R.id.track_name_tv))
        assertEquals(3, app.tracks().tta!!.selectedPosition)

        // Tabs and pager stay in step both ways: selecting a tab moves the pager, and moving the
        // pager selects the tab.
        tabs.getTabAt(1)!!.select()
        idle()
        assertEquals(1, app.findViewById<ViewPager>(R.id.view_pager).currentItem)
        app.findViewById<ViewPager>(R.id.view_pager).currentItem = 0
        idle()
        assertEquals(0, tabs.selectedTabPosition)

        // Needs a window that has been laid out, which startApp's setup and idle provide;
        // otherwise its width and height would be zero.
        screenshot(app.window.decorView, File("target/screenshot.png"))
    }

    @Test
    fun leavingWhilePlayingReleasesThePlayerAndStopsItsTicks() {
        device()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val app = controller.get()
        app.tap(R.id.play_button)
        val player = app.player()
        assertTrue(player.isPlaying)

        // Two seconds of posted work run after destroy, so any tick still scheduled would run
        // here. END is the state a MediaPlayer reaches once released.
        controller.pause().stop().destroy()
        idle(2000)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    /** Saves what the screen shows and prints its texts. */
    private fun screenshot(root: View, file: File) {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Walks the view tree depth first. getGlobalVisibleRect is false for views that are not on
        // screen, so only visible TextViews, buttons and edit fields among them, add text.
        fun texts(v: View): List<String> = when (v) {
            is TextView -> if (v.getGlobalVisibleRect(Rect())) listOf(v.text.toString()) else emptyList()
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        println("Screen (" + file.path + "): " + texts(root).filter { it.isNotBlank() }.joinToString(" | "))
    }
}
