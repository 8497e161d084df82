/*
 * Drives the player controls of the tracks page. It covers the track list, play and pause,
 * previous and next, and the segment jumps. It also covers both sliders and the check that refuses
 * to play while airplane mode is off or Wi-Fi is on. Positions come from the shadow MediaPlayer,
 * whose time advances only with idle, so times reached by playing are compared with a margin.
 */
package de.galvevel.topics8LITE

import android.content.Context
import android.media.AudioManager
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    /**
     * Allows 250 ms either way: assertNear(3000, 3180) passes, while 3300 fails.
     */
    private fun assertNear(expected: Int, actual: Int) = assertEquals(expected.toDouble(), actual.toDouble(), 250.0)

    /**
     * Builds the TRACKCOUNT JSON for 20 tracks: counts(1 to 4) gives 4 at index 1 and 0 everywhere
     * else.
     */
    private fun counts(vararg pairs: Pair<Int, Int>) =
        Gson().toJson(MutableList(20) { 0 }.apply { pairs.forEach { (i, n) -> this[i] = n } })

    @Test
    fun listShowsCountsAndHighlightsTheSavedTrack() {
        prefs().edit().putInt("selectedPosition", 2).putString("TRACKCOUNT", counts(1 to 4)).commit()
        val app = startApp()
        val list = app.findViewById<RecyclerView>(R.id.recycler_view)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView

        assertEquals("02 | Matthew's dad", row(1).findViewById<android.widget.TextView>(R.id.tv_cell_track_name).text)
        assertEquals("4", row(1).findViewById<android.widget.TextView>(R.id.tv_cell_track_count).text)
        // A zero count shows as an empty cell, not "0".
        assertEquals("", row(0).findViewById<android.widget.TextView>(R.id.tv_cell_track_count).text)
        assertTrue(row(2).isSelected)
        assertFalse(row(1).isSelected)
        // The header shows the saved position 2 as track "03".
        assertEquals("03 | The helicopter flight", app.text(R.id.track_name_tv))
    }

    @Test
    fun playingIsRefusedWhileDistractionsAreOn() {
        val app = startApp()
        // Changing the device after start still takes effect, because the check is made when play
        // is tapped.
        device(airplaneMode = false)
        app.tap(R.id.play_button)
        assertFalse(app.playing())
        assertEquals("Before you start...", dialogTitle())

        device(wifi = true)
        // Reset so the second title read comes from a new dialog.
        ShadowDialog.reset()
        app.tap(R.id.play_button)
        assertFalse(app.playing())
        assertEquals("Before you start...", dialogTitle())

        device()
        app.tap(R.id.play_button)
        assertTrue(app.playing())
        device(airplaneMode = false)
        // Turning airplane mode off while playing stops the player within 400 ms.
        idle(400)
        assertFalse(app.playing())
    }

    @Test
    fun tappingARowSelectsSavesAndPlaysIt() {
        val app = startApp()
        app.tapRow(5)
        idle(3500)

        assertTrue(app.playing())
        // List position 5 plays resource a6.
        assertEquals(track(6), app.playingTrack())
        assertEquals(5, prefs().getInt("selectedPosition", -1))
        assertEquals("06 | At a diner", app.text(R.id.track_name_tv))
        assertEquals("0:03", app.text(R.id.current_time_tv))
        // 3.5 s into a 20 s track, elapsed shows 0:03 and the remaining 16.5 s shows 0:16; both
        // are cut to whole seconds.
        assertEquals("0:16", app.text(R.id.time_left_tv))
        assertNear(app.position(), app.findViewById<SeekBar>(R.id.track_slider).progress)
        assertTrue(app.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(5)!!.itemView.isSelected)
    }

    @Test
    fun playButtonPausesAndResumesWherePaused() {
        val app = startApp()
        app.tap(R.id.play_button)
        assertTrue(app.playing())
        assertEquals(track(1), app.playingTrack())
        idle(3000)
        app.tap(R.id.play_button)
        assertFalse(app.playing())
        idle(2000)
        app.tap(R.id.play_button)
        assertTrue(app.playing())
        assertNear(3000, app.position())
    }

    @Test
    fun previousGoesBackWithinTwoSecondsAndOtherwiseRestarts() {
        val app = startApp()
        // Back at position 0 of the first track leaves it there.
        app.tap(R.id.back_button)
        assertEquals(0, app.selected())
        assertEquals(0, app.position())

        // Forward while paused selects the next track without starting it.
        app.tap(R.id.forward_button)
        assertEquals(1, app.selected())
        assertFalse(app.playing())
        app.tap(R.id.play_button)
        assertEquals(track(2), app.playingTrack())

        idle(3000)
        // Three seconds in, back restarts the same track.
        app.tap(R.id.back_button)
        assertEquals(1, app.selected())
        assertEquals(0, app.position())
        assertTrue(app.playing())

        idle(1000)
        // One second in, back goes to the previous track and keeps playing.
        app.tap(R.id.back_button)
        assertEquals(0, app.selected())
        assertEquals(track(1), app.playingTrack())
        assertTrue(app.playing())
    }

    @Test
    fun nextWrapsFromTheLastTrackToTheFirst() {
        prefs().edit().putInt("selectedPosition", 19).commit()
        val app = startApp()
        app.tap(R.id.play_button)
        // From the last position, 19, next wraps round to 0 and goes on playing.
        app.tap(R.id.forward_button)
        assertEquals(0, app.selected())
        assertEquals(track(1), app.playingTrack())
        assertTrue(app.playing())
    }

    @Test
    fun segmentButtonsJumpBetweenDividersAndPastTheEndsToOtherTracks() {
        val app = startApp(trackMs = 70_000)
        app.tap(R.id.play_button)
        // On this 70 s track, the first segment jump lands on 8500.
        app.tap(R.id.rhyme_forward_button)
        assertEquals(8500, app.position())
        app.tap(R.id.rhyme_forward_button)
        idle(600)
        // 600 ms into the next segment, back returns to 8500. The following back goes to 0, and a
        // back at the first track's start leaves position 0 selected.
        app.tap(R.id.rhyme_back_button)
        assertEquals(8500, app.position())
        app.tap(R.id.rhyme_back_button)
        assertEquals(0, app.position())
        app.tap(R.id.rhyme_back_button)
        assertEquals(0, app.selected())

        // Seventeen jumps from 0 reach 55000; one more goes past the end to position 1 and its
        // track.
        repeat(17) { app.tap(R.id.rhyme_forward_button) }
        assertEquals(55000, app.position())
        app.tap(R.id.rhyme_forward_button)
        assertEquals(1, app.selected())
        assertEquals(track(2), app.playingTrack())
    }

    @Test
    fun segmentBackStepsTwoInEnglishOnlyMode() {
        prefs().edit().putBoolean("englishOnly", true).commit()
        val app = startApp(trackMs = 70_000)
        app.tap(R.id.play_button)
        repeat(3) { app.tap(R.id.rhyme_forward_button) }
        idle(600)
        // In English-only mode, three jumps, 600 ms of playing and one back land on 8500, and the
        // next back lands on 0.
        app.tap(R.id.rhyme_back_button)
        assertEquals(8500, app.position())

        app.tap(R.id.rhyme_back_button)
        assertEquals(0, app.position())
    }

    @Test
    fun segmentButtonsJumpFiveSecondsOnBasistextTracks() {
        // Position 10 with a 20 s track, where the segment buttons move by 5 s.
        prefs().edit().putInt("selectedPosition", 10).commit()
        val app = startApp()
        app.tap(R.id.play_button)
        idle(7000)
        // 7 s minus 5 gives about 2 s, and forward adds 5 back to about 7 s.
        app.tap(R.id.rhyme_back_button)
        assertNear(2000, app.position())
        app.tap(R.id.rhyme_forward_button)
        assertNear(7000, app.position())
        // Two backs from 7 s reach 2 s and then the start of the same track; the third back goes
        // to position 9.
        app.tap(R.id.rhyme_back_button)
        app.tap(R.id.rhyme_back_button)
        assertEquals(10, app.selected())
        app.tap(R.id.rhyme_back_button)
        assertEquals(9, app.selected())

        app.tap(R.id.forward_button)
        // Forward goes from 9 to 10. At 16 s, a 5 s jump would pass the 20 s end, so it moves on
        // to position 11.
        idle(16000)
        app.tap(R.id.rhyme_forward_button)
        assertEquals(11, app.selected())
    }

    @Test
    fun draggingTheTrackSliderSeeks() {
        val app = startApp()
        app.tap(R.id.play_button)
        app.findViewById<SeekBar>(R.id.track_slider).touch(0.5f)
        assertNear(10000, app.position())
        idle(200)
        assertEquals("0:10", app.text(R.id.current_time_tv))
    }

    @Test
    fun englishOnlySkipsGermanSegmentsFromTheThirdCount() {
        // Track 0 has 2 counts and track 1 has 3.
        prefs().edit().putBoolean("englishOnly", true).putString("TRACKCOUNT", counts(0 to 2, 1 to 3)).commit()
        val app = startApp(trackMs = 70_000)
        app.tap(R.id.play_button)
        app.tap(R.id.rhyme_forward_button)
        idle(1000)
        // With 2 counts, the player just runs on from 8500 to about 9500.
        assertNear(9500, app.position())

        app.tap(R.id.forward_button)
        app.tap(R.id.rhyme_forward_button)
        idle(500)
        // With 3 counts, 8500 plus 500 ms of plain playing would give 9000, which lies outside
        // 8000..8600. So the range shows that playback did not simply run on from the divider.
        assertTrue(app.position() in 8000..8600)
    }

    @Test
    fun volumeSliderSetsTheMusicVolume() {
        val app = startApp()
        val volume = app.findViewById<SeekBar>(R.id.volume_slider)
        // The middle of the slider sets the music stream to the slider's progress, within one step
        // of half the maximum.
        volume.touch(0.5f)
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertEquals(volume.progress, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2.0, volume.progress.toDouble(), 1.0)
    }
}
