/*
 * Helpers shared by the Robolectric tests. device sets up the media files and radio settings,
 * startApp launches MainActivity, and the rest tap views, advance the looper clock and reach the
 * tracks page's private player by reflection. Each helper that acts on the UI ends with idle, so
 * posted work has run before the caller asserts. A shadow class also keeps the playback params,
 * which the speed tests read back.
 */
package de.galvevel.topics8LITE

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The device's part that Robolectric leaves out: a player keeps the playback params it gets. */
@Implements(MediaPlayer::class)
class PlaybackParamsShadow : ShadowMediaPlayer() {
    /**
     * Starts at speed 1, so reading the params before any speed change reports normal speed.
     */
    private var params = PlaybackParams().setSpeed(1f)

    @Implementation
    protected fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    protected fun setPlaybackParams(playbackParams: PlaybackParams) {
        params = playbackParams
    }
}

/**
 * Length of every track, 20 s, unless a test asks for another.
 */
const val TRACK_MS = 20_000

/** The device: the tracks a1 … a20 decode to TRACK_MS; airplane mode on and Wi-Fi off unless told. */
fun device(airplaneMode: Boolean = true, wifi: Boolean = false, trackMs: Int = TRACK_MS): Context {
    val context = RuntimeEnvironment.getApplication()
    for (n in 1..20) {
        // Registers a duration for each of a1 to a20, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(track(n), ShadowMediaPlayer.MediaInfo(trackMs, 0))
    }
    // Tests also call device while the app is running, to switch airplane mode or Wi-Fi.
    Settings.Global.putInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, if (airplaneMode) 1 else 0)
    (context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setWifiEnabled(wifi)
    return context
}

/**
 * The resources are numbered from 1, so list position p plays track(p + 1).
 */
fun track(n: Int): DataSource =
    DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("android.resource://de.galvevel.topics8LITE/raw/a$n"))

/**
 * The preferences file from which the tests read the app's counts and settings.
 */
fun prefs(): android.content.SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE)

/** Starts the app as its launcher does and lets the pages come up. */
fun startApp(trackMs: Int = TRACK_MS): MainActivity {
    val context = device(trackMs = trackMs)
    // The !! requires the manifest to declare a launcher activity.
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    // One second lets the pager's pages and the track list come up.
    idle(1000)
    return activity
}

/**
 * Runs every task due within ms of looper time and moves the clock on; with 0, only the tasks
 * already due run.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun MainActivity.tracks() = supportFragmentManager.fragments.filterIsInstance<TracksFragment>().first()

fun android.app.Activity.tap(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/** Taps a row of the track list the way a finger does: down and up on the same spot. */
fun MainActivity.tapRow(position: Int) {
    val list = findViewById<RecyclerView>(R.id.recycler_view)
    // Scrolls first so the row has a view holder; otherwise the lookup below would return null.
    list.scrollToPosition(position)
    idle()
    val row = list.findViewHolderForAdapterPosition(position)!!.itemView
    val x = row.left + row.width / 2f
    val y = row.top + row.height / 2f
    val now = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        // Down and up at the same time and spot make a tap, not a drag or a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }
    idle()
}

fun MainActivity.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()

fun MainActivity.player(): MediaPlayer = tracks().player()

/**
 * Reads the fragment's private mediaPlayer field; the cast fails if it holds anything else.
 */
fun TracksFragment.player(): MediaPlayer =
    TracksFragment::class.java.getDeclaredField("mediaPlayer").let { it.isAccessible = true; it.get(this) as MediaPlayer }

fun MainActivity.playing() = player().isPlaying

fun MainActivity.position() = player().currentPosition

fun MainActivity.playingTrack() = shadowOf(player()).dataSource

/**
 * Reads selectedPosition from the fragment's tta, which must not be null.
 */
fun MainActivity.selected() = tracks().tta!!.selectedPosition

/**
 * The title of the latest dialog, read from AppCompat's alertTitle view.
 */
fun dialogTitle(): String =
    ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle).text.toString()

/** Taps a slider where a finger would, at the given fraction of its track. */
fun SeekBar.touch(fraction: Float) {
    // x stays inside the padding: with width 200, padding 10 on each side and fraction 0.5, x = 10
    // + 180 × 0.5 = 100.
    val x = paddingLeft + (width - paddingLeft - paddingRight) * fraction
    val now = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, height / 2f, 0))
    }
    idle()
}

/** The stats page of the pager (not the one in the drawer). */
fun MainActivity.statsPage(): View =
    supportFragmentManager.fragments.filterIsInstance<StatsFragment>().first { it.id == R.id.view_pager }.view!!
