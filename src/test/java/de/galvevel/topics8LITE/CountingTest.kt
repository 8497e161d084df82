/*
 * Drives MainActivity through Robolectric to check when a track counts as listened to. Each test
 * plays, pauses or seeks, lets the looper clock run, and then reads three things from shared
 * preferences: the per-track counts, and the daily and overall totals. Every tap or seek is
 * followed by idle so the app's posted work has run before anything is asserted. The per-track
 * counts are stored as a JSON int array indexed by list position.
 */
package de.galvevel.topics8LITE

import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CountingTest {

    /**
     * Returns 0 when nothing has been counted yet, and otherwise the entry at that list position,
     * so count(12) belongs to the thirteenth track.
     */
    private fun count(position: Int = 0) = prefs().getString("TRACKCOUNT", null)?.let {
        com.google.gson.Gson().fromJson(it, Array<Int>::class.java)[position]
    } ?: 0

    private fun MainActivity.seek(fraction: Float) = findViewById<SeekBar>(R.id.track_slider).touch(fraction)

    /**
     * Opens the speed dialog through the fragment and clicks item which. As MenuTest shows, 0, 1
     * and 2 mean 0.75, 1 and 1.25 times speed. The first idle lets the dialog show before its list
     * is read.
     */
    private fun MainActivity.chooseSpeed(which: Int) {
        tracks().speedButtonTapped()
        idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.getChildAt(which), which, which.toLong())
        idle()
    }

    @Test
    fun aTrackListenedToTheEndCountsOnce() {
        val app = startApp()
        app.tap(R.id.play_button)
        // The extra second past the 20 s track lets the app handle the track's end before the
        // totals, toast and cells are read.
        idle(TRACK_MS + 1000L)

        assertEquals(1, prefs().getInt("heuteGehoert", 0))
        assertEquals(1, prefs().getInt("insgesamtGehoert", 0))
        assertEquals(1, count())
        assertEquals("1/5 deines Tagesziels erreicht", ShadowToast.getTextOfLatestToast())
        val row = app.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("1", row.findViewById<TextView>(R.id.tv_cell_track_count).text)
        assertEquals("1 / 5", app.statsPage().findViewById<TextView>(R.id.heute_anzahl_tv).text)
        assertEquals("1", app.statsPage().findViewById<TextView>(R.id.gesamt_anzahl_tv).text)
    }

    @Test
    fun theThresholdFollowsTheSpeed() {
        // Clears preferences, starts a fresh app and finishes it each round, so each return value
        // is that round's count alone. Seeking to 0.8 lands near 16 s of the 20 s track and 5 s
        // more runs it out, so only the listening time before the seek decides.
        fun listenThenSeekToTheEnd(speed: Int, listenMs: Long): Int {
            prefs().edit().clear().commit()
            val app = startApp()
            app.chooseSpeed(speed)
            app.tap(R.id.play_button)
            idle(listenMs)
            app.seek(0.8f)
            idle(5000)
            app.finish()
            return count()
        }
        // At 1.25 speed, 9 s of listening suffice. At normal speed 9 s do not but 13 s do, and at
        // 0.75 speed even 16 s do not.
        assertEquals(1, listenThenSeekToTheEnd(2, 9000))
        assertEquals(0, listenThenSeekToTheEnd(1, 9000))
        assertEquals(1, listenThenSeekToTheEnd(1, 13000))
        assertEquals(0, listenThenSeekToTheEnd(0, 16000))
    }

    @Test
    fun seekingToTheEndAloneNeverCounts() {
        val app = startApp()
        app.tap(R.id.play_button)
        idle(1000)
        // 0.85 of 20 s is about 17 s, so the track ends after little more than one second of real
        // listening.
        app.seek(0.85f)
        idle(5000)
        assertEquals(0, count())
    }

    @Test
    fun englishOnlyCountsTheEnglishSegmentsOnTracksWithDividers() {
        // Position 12 is selected, and with englishOnly on, a full 70 s play counts it.
        prefs().edit().putBoolean("englishOnly", true).putInt("selectedPosition", 12).commit()
        val app = startApp(trackMs = 70_000)
        app.tap(R.id.play_button)
        idle(70_000)
        assertEquals(1, count(12))

        // Track 0 gets 29 s of listening, then a seek to about 66.5 s, and four seconds run it
        // out; that is enough to count it.
        app.tapRow(0)
        idle(29_000)
        app.seek(0.95f)
        idle(4000)
        assertEquals(1, count(0))
    }

    @Test
    fun pausesAreNotCountedAsListening() {
        val app = startApp()
        app.tap(R.id.play_button)
        idle(5000)
        // The 60 s pause must add nothing, because only 5 s were played before the seek to about
        // 16.4 s.
        app.tap(R.id.play_button)
        idle(60_000)
        app.tap(R.id.play_button)
        app.seek(0.82f)
        idle(4000)
        assertEquals(0, count())

        // In the second round the track plays 5 s, pauses 5 s and plays 16 s more, 21 s of playing
        // on a 20 s track, and counts once.
        app.tap(R.id.play_button)
        idle(5000)
        app.tap(R.id.play_button)
        idle(5000)
        app.tap(R.id.play_button)
        idle(16_000)
        assertEquals(1, count())
    }

    @Test
    fun aTrackStartedWithTheForwardButtonCounts() {
        val app = startApp()
        app.tap(R.id.play_button)
        // Forward while playing moves to position 1 and keeps playing, so count(1) is the one that
        // rises.
        app.tap(R.id.forward_button)
        idle(TRACK_MS.toLong())
        assertEquals(1, count(1))
    }

    @Test
    fun automaticRepetitionsNeverCount() {
        prefs().edit().putBoolean("repeatTrack", true).commit()
        val app = startApp()
        app.tap(R.id.play_button)
        // After three track lengths with repeatTrack on, the player still runs, but only the first
        // pass adds to the counts.
        idle(TRACK_MS * 3L)
        assertEquals(true, app.playing())
        assertEquals(1, count())
        assertEquals(1, prefs().getInt("insgesamtGehoert", 0))
    }

    @Test
    fun aNewDayStartsTodaysCountAtZero() {
        // The app's clock is the looper's.
        val yesterday = java.sql.Date(ShadowSystem.currentTimeMillis() - 86_400_000).toString()
        // A stored date of yesterday with 4 tracks today and 10 overall. Starting the app sets
        // today's count to 0, while the overall total goes on to 11.
        prefs().edit().putString("lastDateListened", yesterday).putInt("heuteGehoert", 4).putInt("insgesamtGehoert", 10).commit()
        val app = startApp()
        assertEquals(0, prefs().getInt("heuteGehoert", -1))
        app.tap(R.id.play_button)
        idle(TRACK_MS.toLong())
        assertEquals(1, prefs().getInt("heuteGehoert", 0))
        assertEquals(11, prefs().getInt("insgesamtGehoert", 0))
        // The stored date becomes today's, in the yyyy-mm-dd form that java.sql.Date prints.
        assertEquals(java.sql.Date(ShadowSystem.currentTimeMillis()).toString(), prefs().getString("lastDateListened", null))
    }

    @Test
    fun theToastTellsHowFarTheDailyGoalIs() {
        // With a goal of 2, the three toasts go from a fraction, to goal reached, to a plain count
        // of today's tracks once the goal has been passed.
        prefs().edit().putInt("tagesZiel", 2).commit()
        val app = startApp()
        val toasts = (1..3).map {
            app.tap(R.id.play_button)
            idle(TRACK_MS.toLong())
            ShadowToast.getTextOfLatestToast()
        }
        assertEquals(listOf("1/2 deines Tagesziels erreicht", "Tagesziel erreicht", "Heute gehört: 3"), toasts)
    }
}
