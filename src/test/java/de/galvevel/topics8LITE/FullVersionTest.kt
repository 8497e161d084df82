/*
 * Runs TracksFragment in an activity that reports the full version's package name, and checks that
 * the tracks are then read from the main expansion file. The test writes that file as a zip and
 * installs a matching package version. It also lets Robolectric's media player identify a track by
 * the bytes found at the offset it is handed. It then checks which track the fragment loads first
 * and which one forward switches to.
 */
package de.galvevel.topics8LITE

import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Environment
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

const val FULL = "de.galvevel.topics8"

/** The full version's tracks page: the same fragment in an app whose package has no LITE. */
class FullVersionActivity : AppCompatActivity(), TracksFragment.TracksFragmentListener {
    override fun getPackageName() = FULL

    override fun sendFromTracksFragment(input: Int) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that the AppCompat views are built with it.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        // commitNow, so the fragment already exists when setup returns.
        supportFragmentManager.beginTransaction().add(android.R.id.content, TracksFragment()).commitNow()
    }
}

@RunWith(RobolectricTestRunner::class)
class FullVersionTest {

    @Test
    fun playsTheTracksFromTheMainExpansionFile() {
        val context = device()
        // MainActivity is never created in this test, so its static context is set by hand.
        MainActivity.contextOfApplication = context
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = FULL; longVersionCode = 7 })
        // The name main.<versionCode>.<package>.obb uses the version code 7 installed just above.
        val obb = File(Environment.getExternalStorageDirectory(), "Android/obb/$FULL/main.7.$FULL.obb")
        obb.parentFile!!.mkdirs()
        // A deflated entry comes first, so the stored tracks begin past it rather than at the
        // start of the file.
        ZipOutputStream(obb.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("readme.txt"))
            zip.write("a deflated entry".toByteArray())
            for (n in 1..3) {
                val bytes = "track $n".toByteArray()
                zip.putNextEntry(ZipEntry("$n.mp3").apply {
                    // STORED entries need their size and CRC set before writing, or
                    // ZipOutputStream rejects them.
                    method = ZipEntry.STORED
                    size = bytes.size.toLong()
                    crc = CRC32().apply { update(bytes) }.value
                })
                zip.write(bytes)
            }
        }
        // The decoder sees what the descriptor holds at the offset it is given.
        DataSource.setFileDescriptorTransform { fd, offset ->
            ByteBuffer.allocate(7).also { FileInputStream(fd).channel.read(it, offset) }.array().decodeToString()
        }
        // Seven bytes is the length of "track n", so a registered duration is found only when the
        // app hands the player the right offset into the file.
        for (n in 1..3) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("track $n"), ShadowMediaPlayer.MediaInfo(TRACK_MS, 0))

        val app = Robolectric.buildActivity(FullVersionActivity::class.java).setup().get()
        val page = app.supportFragmentManager.fragments.filterIsInstance<TracksFragment>().first()
        idle()
        // idle first lets the fragment finish loading before the first track is checked.
        assertEquals(DataSource.toDataSource("track 1"), shadowOf(page.player()).dataSource)

        app.tap(R.id.play_button)
        assertTrue(page.player().isPlaying)
        // Forward keeps the player running and moves it on to the second stored entry.
        app.tap(R.id.forward_button)
        assertEquals(DataSource.toDataSource("track 2"), shadowOf(page.player()).dataSource)
        assertTrue(page.player().isPlaying)
    }
}
