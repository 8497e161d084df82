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
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The device's part that Robolectric leaves out: a player keeps the playback params it gets. */
@Implements(MediaPlayer::class)
class PlaybackParamsShadow : ShadowMediaPlayer() {
    private var params = PlaybackParams().setSpeed(1f)

    @Implementation
    protected fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    protected fun setPlaybackParams(playbackParams: PlaybackParams) {
        params = playbackParams
    }
}

const val TRACK_MS = 20_000

/** The device: the tracks a1 … a20 decode to TRACK_MS; airplane mode on and Wi-Fi off unless told. */
fun device(airplaneMode: Boolean = true, wifi: Boolean = false): Context {
    val context = RuntimeEnvironment.getApplication()
    for (n in 1..20) {
        val uri = Uri.parse("android.resource://de.galvevel.topics8LITE/raw/a$n")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), ShadowMediaPlayer.MediaInfo(TRACK_MS, 0))
    }
    Settings.Global.putInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, if (airplaneMode) 1 else 0)
    (context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setWifiEnabled(wifi)
    return context
}

fun prefs(): android.content.SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE)

/** Starts the app as its launcher does and lets the pages come up. */
fun startApp(): MainActivity {
    val context = device()
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    idle(1000)
    return activity
}

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun MainActivity.tracks() = supportFragmentManager.fragments[1] as TracksFragment

fun MainActivity.tap(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/** Taps a row of the track list the way a finger does: down and up on the same spot. */
fun MainActivity.tapRow(position: Int) {
    val list = findViewById<RecyclerView>(R.id.recycler_view)
    list.scrollToPosition(position)
    idle()
    val row = list.findViewHolderForAdapterPosition(position)!!.itemView
    val x = row.left + row.width / 2f
    val y = row.top + row.height / 2f
    val now = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }
    idle()
}

fun MainActivity.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()
