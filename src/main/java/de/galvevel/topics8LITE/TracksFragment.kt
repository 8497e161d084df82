/*
 * Plays a list of audio tracks in a fragment, lets the user move between tracks and between
 * divider-marked segments inside a track, and counts completed listens per day, in total and per
 * track. onActivityCreated binds the views, restores the selected row from SharedPreferences,
 * prepares the MediaPlayer and attaches the listeners. playTrack starts playback and two Handler
 * loops: currentTimeRunnable refreshes the labels and slider every 200 ms and rechecks airplane
 * mode and Wi-Fi, and countPlayTimeRunnable adds up wall-clock listening time every 1000 ms. Once
 * that time passes a speed-scaled threshold near the end of the track, checkIfFinished stores the
 * counts and reports heuteGehoert to the host through TracksFragmentListener. The shared state is
 * tta.selectedPosition, the mediaPlayer field (which preparePlayer may replace), dividerPosition
 * and the single SharedPreferences editor.
 */
package de.galvevel.topics8LITE

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.android.vending.expansion.zipfile.ZipResourceFile
import com.google.gson.Gson

import java.io.File

/**
 * The host activity must implement TracksFragmentListener, or onAttach throws. The player is
 * released in onDetach.
 */
class TracksFragment: Fragment() {

    private var trackNameTV: TextView? = null
    private var currentTimeTV: TextView? = null
    private var timeLeftTV: TextView? = null
    private var playButton: ImageButton? = null
    private var trackSlider: SeekBar? = null
    private var trackTable: RecyclerView? = null
    /**
     * The adapter's selectedPosition is the single source of the current track index. Every method
     * here reads it through tta, so it has to be set before any track is prepared.
     */
    var tta: TrackTableAdapter? = null
    private var pager: ViewPager? = null

    private var sharedPreferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    private var mediaPlayer: MediaPlayer? = null
    private var audioManager: AudioManager? = null

    private var currentTime = "?:??"
    private var timeLeft = "?:??"

    /**
     * Listening time in milliseconds, counted from System.currentTimeMillis laps rather than from
     * the player position. It therefore grows with real time whatever the speed or seeks.
     */
    private var trackTimeCounted = 0
    private var oldTrackTimeCounted: Int = 0
    private var beginToPlayTimeStamp: Long = 0
    private var lapTimeStamp: Long = 0
    private var oldLapTimeStamp: Long = 0
    private var pausedTimeCounted: Int = 0
    private var pauseTimeStamp: Long = 0
    private var hasFinishedTrack: Boolean = false
    private var oldTrackTimeAdded: Boolean = false
    private var isThisAnAutomaticRepetition: Boolean = false
    /**
     * Set to 1 by playTrack and raised by 1 on each menu update. Any value above 1 makes
     * calculateDurationEnglishOnly average the shortened duration with the full one.
     */
    private var switchedEnglishOnlyWhilePlaying: Int = 0
    /**
     * The target duration that checkIfFinished compares against. It is the full track length, or
     * only the kept segments when English-only mode is on.
     */
    private var durationWithoutSkippedParts: Int = 0
    /**
     * Holds only 0.75, 1 or 1.25 as set by setSpeed. checkIfFinished compares it with exact float
     * equality.
     */
    private var speed = 1f
    private var neverShowRepeatAlertAgain: Boolean = false
    private var neverShowEnglishAlertAgain: Boolean = false

    private var lastDateListened = ""

    private var tracksFragmentListener: TracksFragmentListener? = null

    private var repeatTrack: Boolean? = null
    private var englishOnly: Boolean? = null

    /**
     * Read from preferences with a default of 5 both here and in playTrack, so an edit made
     * elsewhere takes effect at the next track start.
     */
    private var tagesZiel: Int? = null
    private var heuteGehoert: Int? = null
    private var insgesamtGehoert: Int? = null

    private val SHARED_PREFS = "sharedPrefs"
    private val SELECTEDPOSITION = "selectedPosition"
    private val TAGESZIEL = "tagesZiel"
    private val HEUTEGEHOERT = "heuteGehoert"
    private val INSGESAMTGEHOERT = "insgesamtGehoert"
    private val LASTDATELISTENED = "lastDateListened"
    private val NEVERSHOWREPEATALERTAGAIN = "neverShowRepeatAlertAgain"
    private val NEVERSHOWENGLISHALERTAGAIN = "neverShowEnglishAlertAgain"
    private val REPEATTRACK = "repeatTrack"
    private val ENGLISHONLY = "englishOnly"
    private val SPEEDICON = "speedIcon"

    private var speedIcon: ImageView? = null

    var trackData = TrackData()

    var currentTimeHandler: Handler = Handler()

    /**
     * Index of the current segment within trackData.dividersForTrack for the selected track.
     * Segment i runs from divider i to divider i+1. Every track change resets it to 0.
     */
    private var dividerPosition = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tracks, container, false)
    }


    /**
     * The order below matters. tta must exist before loadCurrentTrackNumber writes
     * selectedPosition, and that must happen before preparePlayer, because the LITE branch picks
     * its resource from selectedPosition.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onActivityCreated(savedInstanceState: Bundle?) {

        pager = view?.findViewById(R.id.view_pager)

        trackNameTV = view?.findViewById(R.id.track_name_tv)
        currentTimeTV = view?.findViewById(R.id.current_time_tv)
        timeLeftTV = view?.findViewById(R.id.time_left_tv)
        trackTable = view?.findViewById(R.id.recycler_view)

        val volumeSlider = view?.findViewById<SeekBar>(R.id.volume_slider)

        trackSlider = view?.findViewById(R.id.track_slider)

        playButton = view?.findViewById(R.id.play_button)
        val backButton = view?.findViewById<ImageButton>(R.id.back_button)
        val forwardButton = view?.findViewById<ImageButton>(R.id.forward_button)
        val rhymeBackButton = view?.findViewById<ImageButton>(R.id.rhyme_back_button)
        val rhymeForwardButton = view?.findViewById<ImageButton>(R.id.rhyme_forward_button)

        // These defaults apply only until loadSettings runs at the end of this method. Listeners
        // attached before that point will see the stored values once they fire.
        englishOnly = false
        repeatTrack = false

        sharedPreferences = activity!!.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)
        editor = sharedPreferences?.edit()

        tagesZiel = sharedPreferences?.getInt(TAGESZIEL, 5)
        neverShowRepeatAlertAgain = sharedPreferences?.getBoolean(NEVERSHOWREPEATALERTAGAIN, false)!!
        neverShowEnglishAlertAgain = sharedPreferences?.getBoolean(NEVERSHOWENGLISHALERTAGAIN, false)!!

        val lightGrey = ContextCompat.getColor(activity as Context, R.color.lightGrey)

        volumeSlider?.getThumb()?.setColorFilter(lightGrey, PorterDuff.Mode.SRC_ATOP)

        trackTable = view!!.findViewById(R.id.recycler_view)
        tta = TrackTableAdapter(context!!, trackData)
        trackTable!!.adapter = tta
        trackTable!!.layoutManager = SpeedyLinearLayoutManager(context!!)

        val dividerDrawable = ContextCompat.getDrawable(view!!.context, R.drawable.divider)

        val dividerItemDecoration = DividerItemDecoration(activity as Context, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(dividerDrawable!!)

        trackTable!!.addItemDecoration(dividerItemDecoration)

        mediaPlayer = MediaPlayer()

        // Restores the saved row, which defaults to 0. The first track is prepared but not
        // started.
        loadCurrentTrackNumber()
        // In the LITE build, preparePlayer releases this freshly built MediaPlayer and assigns a
        // new prepared one to the field. From here on, only the field may be used.
        preparePlayer(mediaPlayer!!, tta?.selectedPosition!!)

        if (trackTable != null) {
            trackTable!!.smoothScrollToPosition(tta?.selectedPosition!! + scrollingOffset())
        }
        updateTrackNameTV()

        // A tap selects the row, saves it, refreshes the views and starts that track immediately,
        // whether or not something was playing.
        trackTable!!.addOnItemTouchListener(RecyclerTouchListener(context!!, trackTable!!, object : ClickListener {
            override fun onClick(view: View, position: Int) {

                tta?.unselectedPosition = tta?.selectedPosition
                tta?.selectedPosition = position
                if (trackTable != null) {
                    trackTable!!.smoothScrollToPosition(tta?.selectedPosition!! + scrollingOffset())
                }
                trackSelection()
                updateViews()
                playTrack(mediaPlayer!!, position)

            }
            override fun onLongClick(view: View?, position: Int) {
            }
        }))



        updateTimeTVs()

        backButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                previousTrackButtonTapped()
            }
        })

        forwardButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                nextTrackButtonTapped()
            }
        })

        rhymeBackButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View) {
                previousRhymeButtonTapped()
            }
        })

        rhymeForwardButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View) {
                nextRhymeButtonTapped()
            }
        })

        playButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                playButtonTapped(mediaPlayer!!)
            }
        })

        try {
            // Initialize the instance of AudioManager
            audioManager = activity!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

            // Get the current device volume
            volumeSlider?.max = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)!!
            // The slider spans the device's STREAM_MUSIC range, for example 0 to 15, and starts at
            // the current level.
            volumeSlider?.progress = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)!!

            volumeSlider?.setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        arg0: SeekBar,
                        progress: Int,
                        arg2: Boolean
                    ) {
                        // Each progress change, including programmatic ones, sets the music stream
                        // volume directly. Flag 0 asks for no system volume UI.
                        audioManager?.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            progress,
                            0
                        )
                    }

                    override fun onStartTrackingTouch(arg0: SeekBar) {}

                    override fun onStopTrackingTouch(arg0: SeekBar) {}
                })

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // The duration is known only after preparation, so the max is set here and again in
        // playTrack for each new track.
        if (trackSlider != null) {
            trackSlider!!.setMax(mediaPlayer!!.duration)
        }

        // onProgressChanged also fires when updateTrackSlider sets the progress every 200 ms. That
        // is why the English-only skip check below runs continuously during playback, not only on
        // user drags.
        trackSlider?.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                didUserInteract: Boolean
            ) {
                // Only user drags seek; programmatic progress updates must not seek back into the
                // player.
                if (mediaPlayer != null && didUserInteract) {
                    mediaPlayer!!.seekTo(progress)
                    updateTimeTVs()
                }
                // Tracks without a divider list have no segments to skip.
                if (!(trackData.dividersForTrack.size > tta?.selectedPosition!!)) {
                    return
                }
                // Skipping starts only after the track has been counted at least 3 times, which
                // matches the threshold in showEnglishAlert. It only skips while the current
                // segment is odd. Example with dividers [0, 5000, 12000, 20000]: at
                // dividerPosition 1 and 5000 ms, the player jumps to 12000 and dividerPosition
                // becomes 2.
                if (englishOnly == true) {
                    if (trackData.trackCount[tta?.selectedPosition!!] >= 3 && dividerPosition % 2 == 1) {
                        if (dividerPosition < trackData.dividersForTrack[tta?.selectedPosition!!].size) {
                            if (mediaPlayer!!.currentPosition >= trackData.dividersForTrack[tta?.selectedPosition!!][dividerPosition]) {
                                if (mediaPlayer != null) {
                                    mediaPlayer!!.seekTo(trackData.dividersForTrack[tta?.selectedPosition!!][dividerPosition + 1])
                                }
                                dividerPosition++
                            }
                        }
                    }
                }
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {

            }

            override fun onStopTrackingTouch(p0: SeekBar?) {

            }

        })

        // Settings and stats are loaded last. loadStats may reset heuteGehoert to 0 when the
        // stored date is not today.
        loadSettings()
        loadStats()

        super.onActivityCreated(savedInstanceState)

    }


    /**
     * Called from the completion listener set in playTrack. The count loop stops in both cases, so
     * a repeated run adds no further listening time.
     */
    private fun trackEnded() {

        countPlayTimeHandler.removeCallbacks(countPlayTimeRunnable)

        mediaPlayer?.seekTo(0)

        if (repeatTrack == true) {
            mediaPlayer?.start()
        } else {
            setPlayButtonImage()
            Run.after(200) {
                currentTimeHandler.removeCallbacks(currentTimeRunnable)
            }
        }

    }


    /**
     * In the LITE package the raw resource "a<n>" is used, numbered 1-based from
     * tta.selectedPosition rather than from position. mp is released and the field mediaPlayer is
     * replaced by a new, already prepared player. Otherwise "<n>.mp3" is read from the main
     * expansion file and prepared on mp.
     */
    private fun preparePlayer(mp: MediaPlayer, position: Int) {

        // The LITE check is a substring test on the running package name. The raw resource index
        // is 1-based, so selectedPosition 0 maps to "a1".
        if (context?.packageName!!.contains("LITE")) {
            val trackPath =
                Uri.parse("android.resource://de.galvevel.topics8LITE/raw/a" + (tta?.selectedPosition!! + 1).toString())
            Log.i("trackPath", trackPath.toString())
            mp.release()
            mediaPlayer = MediaPlayer.create(context, trackPath)
        } else {

            val obbPath = Environment.getExternalStorageDirectory()

            // The version code becomes part of the expansion file name, so the file must have been
            // shipped under the currently installed version.
            val version = PackageInfoCompat.getLongVersionCode(context!!.packageManager
                .getPackageInfo(context!!.packageName, 0)).toInt()
            val obbFile = File(obbPath.absolutePath + "/Android/obb/de.galvevel.topics8/main." + version + ".de.galvevel.topics8.obb")

            val expansionFile = ZipResourceFile(obbFile.absolutePath)
            val assetFileDescriptor = expansionFile.getAssetFileDescriptor((position + 1).toString() + ".mp3")

            mp.setDataSource(assetFileDescriptor.fileDescriptor, assetFileDescriptor.startOffset,
                assetFileDescriptor.length)
            // The descriptor is closed once setDataSource has taken the offset and length. prepare
            // then runs synchronously on the calling thread.
            assetFileDescriptor.close()

            mp.prepare()

        }
    }


    private fun updateTrackNameTV () {
        if (trackNameTV != null) {
            // Setting the view selected lets a marquee-style TextView scroll a long name.
            trackNameTV!!.setText(trackData.trackNames[tta?.selectedPosition!!])
        }
        trackNameTV?.setSelected(true)
    }


    /**
     * Recomputes both labels from the player and then moves the track slider. This runs every 200
     * ms from currentTimeRunnable and after every navigation step.
     */
    private fun updateTimeTVs() {

        var currentPosition: Int = 0
        var timeRemaining: Int = 0

        if (mediaPlayer != null) {
            currentPosition = mediaPlayer!!.currentPosition
            timeRemaining = mediaPlayer!!.duration - currentPosition
        } else {
            currentTimeTV?.setText("-:--")
            timeLeftTV?.setText("-:--")
        }
        currentTime = formatTime(currentPosition)
        timeLeft = formatTime(timeRemaining)

        currentTimeTV?.setText(currentTime)
        timeLeftTV?.setText(timeLeft)

        updateTrackSlider()

    }


    /**
     * Integer division drops milliseconds and minutes are not wrapped into hours. For example,
     * 125400 ms gives 125 s, which prints as "2:05", and 3725000 ms prints as "62:05".
     */
    private fun formatTime(milliseconds: Int): String {

        val seconds = (milliseconds/1000)
        val minutes = seconds/60
        val remainingSeconds = seconds % 60
        return String.format("%d:%02d", minutes, remainingSeconds)

    }


    /**
     * Starts the selected track from the beginning, with the counters reset. If a distraction is
     * detected, it returns before touching the player.
     */
    private fun playTrack(mp: MediaPlayer, position: Int) {

        if (checkDistractions()) {
            return
        }

        tagesZiel = sharedPreferences?.getInt(TAGESZIEL, 5)

        // reset returns mp to the idle state so the non-LITE branch of preparePlayer can call
        // setDataSource on it again.
        mp.reset()

        preparePlayer(mp, position)

        // The field, not mp, is started, because preparePlayer may have replaced the player in the
        // LITE build.
        mediaPlayer!!.start()

        // Starting a track clears earlier mid-track mode switches, so the first calculation uses
        // the unaveraged duration.
        switchedEnglishOnlyWhilePlaying = 1

        calculateDurationEnglishOnly()

        isThisAnAutomaticRepetition = false


        if (trackSlider != null) {
            trackSlider!!.setMax(mediaPlayer!!.duration)
        }

        // Playback speed can only be set on API 23 and up. Older devices play at normal speed even
        // when another speed is selected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var mediaPlayer = mediaPlayer
            if (mediaPlayer != null) {
                mediaPlayer.playbackParams =
                    mediaPlayer.playbackParams.setSpeed(speed)

            }
        }

        setPlayButtonImage()
        // Reset must come before start. startTimeCounter copies trackTimeCounted into
        // oldTrackTimeCounted, and beginToPlayTimeStamp must be the only timestamp left when the
        // first tick runs.
        resetTimeCounter()
        startTimeCounter()
        currentTimeHandler.postDelayed(currentTimeRunnable, 0)

        // The listener is attached after preparation so that it lands on the player instance now
        // held in the field.
        mediaPlayer?.setOnCompletionListener(object: MediaPlayer.OnCompletionListener {
            override fun onCompletion(current: MediaPlayer?) {
                this@TracksFragment.trackEnded()
            }

        })

    }


    /**
     * Zeroes every counter and timestamp and stops the count loop. lapTimeStamp at 0 tells
     * updateTrackTimeCounted to measure its first lap from beginToPlayTimeStamp.
     */
    private fun resetTimeCounter() {
        countPlayTimeHandler.removeCallbacks(countPlayTimeRunnable)

        hasFinishedTrack = false
        trackTimeCounted = 0
        beginToPlayTimeStamp = 0
        lapTimeStamp = 0
        pausedTimeCounted = 0
        pauseTimeStamp = 0
        Log.i("systemTimerReset", System.currentTimeMillis().toString())
    }


    /**
     * Used both for a fresh start and for resuming. On resume, lapTimeStamp is still the pause
     * moment, so the next tick relies on pauseTimeStamp to take out the gap.
     */
    private fun startTimeCounter() {

        oldTrackTimeCounted = trackTimeCounted
        beginToPlayTimeStamp = System.currentTimeMillis()

        countPlayTimeHandler.postDelayed(countPlayTimeRunnable, 0)

        Log.i("systemTimerStart", System.currentTimeMillis().toString())
    }


    /**
     * Counts the time up to the pause first, then records the pause moment. That order keeps the
     * paused interval out of the current lap.
     */
    private fun pauseTimeCounter() {

        countPlayTimeHandler.removeCallbacks(countPlayTimeRunnable)

        updateTrackTimeCounted()
        oldTrackTimeAdded = false
        pauseTimeStamp = System.currentTimeMillis()
        Log.i("pauseTimeStamp", pauseTimeStamp.toString())

    }


    /**
     * Runs on every selection change, so the row survives a restart. apply writes asynchronously.
     */
    private fun saveCurrentTrack() {
        if (editor != null) {
            editor!!.putInt(SELECTEDPOSITION, tta?.selectedPosition!!)
        }
        editor?.apply()
    }


    private fun loadCurrentTrackNumber() {
        if (tta != null) {
            tta?.selectedPosition = sharedPreferences!!.getInt(SELECTEDPOSITION, 0)
        }
    }


    /**
     * UI loop with a 200 ms period. It updates the labels and slider, tracks the segment index,
     * and stops itself (without reposting) when a distraction is found.
     */
    private var currentTimeRunnable = object: Runnable {
        override fun run() {
            updateTimeTVs()

            if (trackData.dividersForTrack.size > tta?.selectedPosition!!) {
                getDividerPosition()
            }

            // The player is already paused by checkDistractions. Setting pauseTimeStamp here makes
            // the next updateTrackTimeCounted subtract the interval until playback resumes.
            if (checkDistractions()) {
                countPlayTimeHandler.removeCallbacks(countPlayTimeRunnable)
                pauseTimeStamp = System.currentTimeMillis()
                return
            }

            currentTimeHandler.postDelayed(this, 200)
        }
    }


    var countPlayTimeHandler: Handler = Handler()

    /**
     * Counting loop with a 1000 ms period. It is started by startTimeCounter and stopped by reset,
     * pause, track end and distraction checks.
     */
    private var countPlayTimeRunnable = object: Runnable {
        override fun run() {

            updateTrackTimeCounted()

            countPlayTimeHandler.postDelayed(this, 1000)
        }
    }



    private fun updateTrackSlider () {

        var position = mediaPlayer!!.currentPosition
        Log.i("position", position.toString())

        // The progress is set through runOnUiThread. activity is dereferenced without a check, so
        // this must not run once the fragment is detached.
        activity!!.runOnUiThread(object: Runnable {
            override fun run() {
                if (mediaPlayer!= null) {
                    if (trackSlider != null) {
                        trackSlider!!.progress = mediaPlayer!!.currentPosition
                    }
                }
            }
        })
    }


    /**
     * Picks the icon from the player's actual state, so it is safe to call after any play, pause
     * or seek.
     */
    private fun setPlayButtonImage() {
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            playButton?.setImageResource(R.drawable.pause)
        } else {
            playButton?.setImageResource(R.drawable.play)
        }
    }


    /**
     * There are three cases: playing pauses; stopped at 0 ms prepares and starts the selected
     * track afresh; otherwise playback resumes where it stopped. The position-0 case is how a row
     * chosen while stopped gets loaded, because next and previous only seek to 0 when not playing.
     */
    private fun playButtonTapped(mp: MediaPlayer) {

        // Case: Media Player is playing
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer!!.pause()
            currentTimeHandler.removeCallbacks(currentTimeRunnable)
            pauseTimeCounter()

            // Case: Media Player is not playing at the beginning
        } else if (mediaPlayer != null && mediaPlayer!!.currentPosition == 0) {
            // updateViews runs before the distraction check, so the labels refresh even if
            // playback is then refused.
            updateViews()
            // Start playing
            if (!checkDistractions()) {
                playTrack(mediaPlayer!!, tta?.selectedPosition!!)
            }

            // Case: Media Player is not playing and not at the beginning
        } else {
            // Resuming keeps the accumulated trackTimeCounted; only the count loop and the UI loop
            // are restarted.
            if (!checkDistractions()) {
                mediaPlayer?.start()
                startTimeCounter()
                currentTimeHandler.postDelayed(currentTimeRunnable, 0)
            }
        }

        setPlayButtonImage()

    }

    /**
     * Within the first 2000 ms it selects the previous track, or rewinds when already on the
     * first. Later it restarts the current track. The new track is started only if something was
     * playing; otherwise the row changes and the play button loads it from position 0.
     */
    private fun previousTrackButtonTapped() {

        tta?.unselectedPosition = tta?.selectedPosition

        if (mediaPlayer!!.currentPosition < 2000) {

            if (tta?.selectedPosition!! > 0) {
                tta?.selectedPosition = tta?.selectedPosition!!-1

                if (mediaPlayer!!.isPlaying) {
                    playTrack(mediaPlayer!!, tta?.selectedPosition!!)
                }
            } else {
                mediaPlayer?.seekTo(0)
            }

        } else {
            mediaPlayer?.seekTo(0)
        }

        if (trackTable != null) {
            // The offset is subtracted here, unlike the forward moves, so the target lies above
            // the selected row when scrolling upwards.
            trackTable!!.smoothScrollToPosition(tta?.selectedPosition!! - scrollingOffset())
        }

        trackSelection()

        updateViews()

        dividerPosition = 0

        updateTrackSlider()

        if (mediaPlayer != null && !mediaPlayer!!.isPlaying) {
            updateViews()
            mediaPlayer?.pause()
            setPlayButtonImage()
        } else {
            updateViews()
        }

    }

    /**
     * The selection wraps from the last track back to 0. If playing, the new track starts at once;
     * if stopped, the player rewinds to 0 so the next play tap takes the fresh-start path.
     */
    private fun nextTrackButtonTapped() {

        tta?.unselectedPosition = tta?.selectedPosition

        if (tta?.selectedPosition!! < trackData.trackNames.size-1) {
            tta?.selectedPosition = tta?.selectedPosition!! + 1
        } else {
            tta?.selectedPosition = 0
        }

        if (trackTable != null) {
            trackTable!!.smoothScrollToPosition(tta?.selectedPosition!! + scrollingOffset())
        }

        trackSelection()

        updateViews()

        dividerPosition = 0

        // The counters are cleared even when stopped, so time heard on the previous track is never
        // credited to the new one.
        resetTimeCounter()

        if (mediaPlayer != null && !mediaPlayer!!.isPlaying) {
            mediaPlayer?.seekTo(0)
            updateTrackSlider()
            setPlayButtonImage()
        } else {
            updateViews()
            playTrack(mediaPlayer!!, tta?.selectedPosition!!)
        }

    }

    /**
     * Name label, play icon, then time labels and slider. All three are read from the current
     * player and selection.
     */
    private fun updateViews() {
        updateTrackNameTV()
        setPlayButtonImage()
        updateTimeTVs()
    }

    /**
     * With dividers, it steps back one segment, or two in English-only mode. At segment 0 it falls
     * through to previousTrackButtonTapped, which applies the 2000 ms rule. Without dividers, it
     * jumps back 5000 ms, or changes track when 5000 ms or less have played.
     */
    private fun previousRhymeButtonTapped() {
        if (trackData.dividersForTrack.size > tta?.selectedPosition!!) {
            if (dividerPosition > 0) {
                if (englishOnly == true) {
                    // In English-only mode odd segments are skipped, so stepping back by two keeps
                    // the segment parity. From segment 1 it goes back to segment 0.
                    dividerPosition = maxOf(dividerPosition - 2, 0)
                } else if (englishOnly == false) {
                    dividerPosition--
                }
                if (mediaPlayer != null) {
                    mediaPlayer!!.seekTo(trackData.dividersForTrack[tta?.selectedPosition!!][dividerPosition])
                }
            } else {
                previousTrackButtonTapped()
            }
        } else if (mediaPlayer!!.currentPosition > 5000) {
            // For example, at 12300 ms this seeks to 7300.
            if (mediaPlayer != null) {
                mediaPlayer!!.seekTo(mediaPlayer!!.currentPosition - 5000)
            }
        } else {
            previousTrackButtonTapped()

        }

        updateTrackSlider()

    }

    /**
     * The last segment that can be stepped into is size minus 2, since segment i needs divider i+1
     * as its end. With 5 dividers, indexes 0 to 3 are reachable and a step from 3 moves to the
     * next track. Without dividers, it jumps 5000 ms ahead while that stays inside the duration.
     */
    private fun nextRhymeButtonTapped() {
        if (trackData.dividersForTrack.size > tta?.selectedPosition!!) {
            if (dividerPosition < trackData.dividersForTrack[tta?.selectedPosition!!].size - 2) {
                dividerPosition++
                if (mediaPlayer != null) {
                    mediaPlayer!!.seekTo(trackData.dividersForTrack[tta?.selectedPosition!!][dividerPosition])
                }
            } else {
                nextTrackButtonTapped()
            }
        } else if (mediaPlayer!!.duration > mediaPlayer!!.currentPosition + 5000) {
            if (mediaPlayer != null) {
                mediaPlayer!!.seekTo(mediaPlayer!!.currentPosition + 5000)
            }
        } else {
            nextTrackButtonTapped()
        }

        updateTrackSlider()

    }

    /**
     * Updates the highlight on the rows that are currently bound. findViewHolderForAdapterPosition
     * returns null for off-screen rows, so notifyDataSetChanged is what lets the adapter redraw
     * the rest from selectedPosition.
     */
    private fun trackSelection() {

        saveCurrentTrack()

        Log.i("Unselected: ", tta?.unselectedPosition!!.toString())

        if (trackTable?.findViewHolderForAdapterPosition(tta!!.unselectedPosition!!) != null) {
            var holder = trackTable?.findViewHolderForAdapterPosition(tta!!.unselectedPosition!!)
            holder!!.itemView.setSelected(false)
        } else Log.i("Unselected", "Unselected viewGroup is off screen")

        if (trackTable?.findViewHolderForAdapterPosition(tta!!.selectedPosition!!) != null) {
            var holder = trackTable?.findViewHolderForAdapterPosition(tta!!.selectedPosition!!)
            holder!!.itemView.setSelected(true)
        } else Log.i("Selected", "Selected viewGroup is off screen")

        tta?.notifyDataSetChanged()

    }


    /**
     * Finds the segment whose bounds strictly contain the current position and stores its index.
     * With [0, 5000, 12000] and position 7000 this gives 1. A position exactly on a divider, or
     * past the last one, leaves dividerPosition unchanged.
     */
    private fun getDividerPosition() {
        var i = 0
        for (dividerTime in trackData.dividersForTrack[tta?.selectedPosition!!]) {
            // Stops at the last divider, because it has no following bound to test against.
            if (i == trackData.dividersForTrack[tta?.selectedPosition!!].size-1) {
                return
            } else {
                if (dividerTime < mediaPlayer!!.currentPosition) {
                    if (mediaPlayer!!.currentPosition < trackData.dividersForTrack[tta?.selectedPosition!!][i+1]) {
                        dividerPosition = i
                        return
                    }
                }
            }
            i++
        }
    }

   /**
    * Adds the real time elapsed since the last lap to trackTimeCounted. Example after a pause:
    * lapTimeStamp 10000 at the pause, resume with beginToPlayTimeStamp 15000, next tick at 16000.
    * That adds 6000, then subtracts 15000 minus 10000, leaving a net 1000 ms.
    */
   private fun updateTrackTimeCounted() {

       oldTrackTimeCounted = trackTimeCounted

       if (!oldTrackTimeAdded) {
           oldTrackTimeCounted = trackTimeCounted
           oldTrackTimeAdded = true
       }

       // Measure from the previous lap, or from the start of playback on the first tick
       if (lapTimeStamp != 0L) {
           oldLapTimeStamp = lapTimeStamp
       } else {
           oldLapTimeStamp = beginToPlayTimeStamp
       }

       lapTimeStamp = System.currentTimeMillis()

       // The lap difference fits an Int here because laps are about one second apart, or as long
       // as the longest pause.
       trackTimeCounted = oldTrackTimeCounted + (lapTimeStamp - oldLapTimeStamp).toInt()

       if (pauseTimeStamp != 0L) {
           trackTimeCounted -= (beginToPlayTimeStamp - pauseTimeStamp ).toInt()
           pauseTimeStamp = 0
       }

       if (!hasFinishedTrack) {
           checkIfFinished()
       }
   }


    /**
     * In English-only mode with dividers, it sums only the even segments, the ones the slider
     * listener does not skip. For [0, 5000, 12000, 20000, 26000] the odd indexes give (5000 - 0) +
     * (20000 - 12000) = 13000.
     */
    private fun calculateDurationEnglishOnly() {
        if (!englishOnly!! || trackData.dividersForTrack.size <= tta?.selectedPosition!!) {
            durationWithoutSkippedParts = mediaPlayer!!.duration
        } else {
            durationWithoutSkippedParts = 0

            var i = 0
            for (dividerTime in trackData.dividersForTrack[tta?.selectedPosition!!]) {
                if (i % 2 == 1) {
                    durationWithoutSkippedParts += trackData.dividersForTrack[tta?.selectedPosition!!][i] - trackData.dividersForTrack[tta?.selectedPosition!!][i-1]
                }
                i++
            }

        }

        Log.i("switchedEnglishO...", switchedEnglishOnlyWhilePlaying.toString())
        Log.i("DUR.WITHOUT1", durationWithoutSkippedParts.toString())

        // After a mode switch mid-track, the target is the midpoint between the two lengths. With
        // 13000 and a full 26000 this gives 19500.
        if (switchedEnglishOnlyWhilePlaying > 1) {
            durationWithoutSkippedParts = (durationWithoutSkippedParts + mediaPlayer!!.duration)/2
        }

        Log.i("DUR.WITHOUT2", durationWithoutSkippedParts.toString())
        Log.i("DUR.", mediaPlayer!!.duration.toString())
        Log.i("trackTimeCounted", trackTimeCounted.toString())
    }


   /**
    * A listen counts only when both conditions hold: the counted time has reached the threshold
    * and the player is within 4000 ms of the end. hasFinishedTrack then stops further checks until
    * resetTimeCounter.
    */
   private fun checkIfFinished() {

       Log.i("DUR.WITHOUT2", durationWithoutSkippedParts.toString())
       Log.i("DUR.", mediaPlayer!!.duration.toString())
       Log.i("trackTimeCounted", trackTimeCounted.toString())

       var threshold: Double

       // Slower playback needs more wall-clock time. At 0.75 with 60000 ms the threshold is 60000
       // * 4 / 3 - 4000 = 76000. At 1.25 it is 60000 * 0.8 - 4000 = 44000. Any other speed uses
       // the unscaled value.
       if (speed == 0.75f) {
           threshold = (durationWithoutSkippedParts * 4 / 3 - 4000).toDouble()
       } else if (speed == 1f) {
           threshold = (durationWithoutSkippedParts - 4000).toDouble()
       } else if (speed == 1.25f) {
           threshold = (durationWithoutSkippedParts * 0.8 - 4000)
       } else {
           threshold = (durationWithoutSkippedParts - 4000).toDouble()
       }

       Log.i("THRESHOLD", threshold.toString())

       if (trackTimeCounted >= threshold && mediaPlayer!!.currentPosition >= mediaPlayer!!.duration - 4000) {

           hasFinishedTrack = true

           Log.i("DONE", "YES")

           val dateNow = java.sql.Date(System.currentTimeMillis())

           // The date is written only on the first recorded listen. saveLastDateListened below
           // always overwrites it afterwards.
           if (sharedPreferences!!.getString(LASTDATELISTENED, null) == null) {
               editor?.putString(LASTDATELISTENED, dateNow.toString())
               editor?.apply()
           }

           // checkDate compares the stored string with today's, so the first listen on a new day
           // restarts heuteGehoert at 1.
           if (checkDate(dateNow)) {
               heuteGehoert = heuteGehoert!! + 1
           } else {
               lastDateListened = dateNow.toString()
               heuteGehoert = 1
           }

           insgesamtGehoert = insgesamtGehoert!! + 1

           updateStats()

           // The per-track count is stored in preferences as a Gson JSON array under "TRACKCOUNT".
           // The adapter is refreshed so every row shows its count.
           trackData.trackCount[tta?.selectedPosition!!] = trackData.trackCount[tta?.selectedPosition!!] +1

           Log.i("COUNT:", trackData.trackCount.toString())

           view?.findViewById<TextView>(R.id.tv_cell_track_count)?.text = trackData.trackCount[tta?.selectedPosition!!].toString()

           tta?.notifyDataSetChanged()

           val gson = Gson()
           val json = gson.toJson(trackData.trackCount)
           Log.i("JSON:", json.toString())

           editor?.putString("TRACKCOUNT", json.toString())
           editor?.apply()

           // The toast has three cases: below the goal it shows progress such as "2/5", exactly at
           // the goal a completion message, and above it the plain count.
           if (heuteGehoert!! < tagesZiel!!) {
               Toast.makeText(activity, heuteGehoert.toString() + "/" + tagesZiel + " deines Tagesziels erreicht", Toast.LENGTH_LONG).show()
           } else if (heuteGehoert == tagesZiel) {
               Toast.makeText(activity, "Tagesziel erreicht", Toast.LENGTH_LONG).show()
           } else {
               Toast.makeText(activity, "Heute gehört: " + heuteGehoert, Toast.LENGTH_LONG).show()
           }

           saveLastDateListened(dateNow)

           if (repeatTrack == true) {
               isThisAnAutomaticRepetition = true
           }

       }
    }

    /**
     * Persists today's date and mirrors it in lastDateListened.
     */
    private fun saveLastDateListened(dateNow: java.sql.Date) {
        editor?.putString(LASTDATELISTENED, dateNow.toString())
        editor?.apply()
        Log.i("date", lastDateListened)
        lastDateListened = dateNow.toString()
        Log.i("date", lastDateListened)
    }


    /**
     * java.sql.Date.toString yields the yyyy-mm-dd form, so this is a same-calendar-day test in
     * the device's time zone. A missing value reads as "" and never matches.
     */
    private fun checkDate(dateNow: java.sql.Date): Boolean {
        lastDateListened = sharedPreferences!!.getString(LASTDATELISTENED, "")!!

        return lastDateListened == dateNow.toString()
    }


    /**
     * Saves first, then pushes the new heuteGehoert to the host through the listener, which may be
     * null after onDetach.
     */
    private fun updateStats () {
        saveStats()
        tracksFragmentListener?.sendFromTracksFragment(heuteGehoert!!)
    }


    /**
     * The values are read back right after apply. SharedPreferences serves them from memory, so
     * the logs show the new values.
     */
    private fun saveStats() {
        if (editor != null) {
            editor!!.putInt(HEUTEGEHOERT, heuteGehoert!!)
        }
        if (editor != null) {
            editor!!.putInt(INSGESAMTGEHOERT, insgesamtGehoert!!)
        }
        editor?.apply()
        Log.i("sharedPrefs: heuteGeh", sharedPreferences!!.getInt(HEUTEGEHOERT, 0).toString())
        Log.i("sharedPrefs: insges", sharedPreferences!!.getInt(INSGESAMTGEHOERT, 0).toString())

    }


    /**
     * Implemented by the host activity, which receives the updated day count after each counted
     * listen.
     */
    interface TracksFragmentListener {
        fun sendFromTracksFragment(input: Int)
    }


    /**
     * Fails fast when the host does not implement the listener, so updateStats can rely on it
     * while the fragment is attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is TracksFragment.TracksFragmentListener) {
            tracksFragmentListener = context
        } else {
            throw RuntimeException("$context must implement TracksFragmentListener")
        }
    }


    /**
     * Stops both loops before releasing the player, so no pending tick touches a released
     * MediaPlayer.
     */
    override fun onDetach() {
        super.onDetach()
        tracksFragmentListener = null
        currentTimeHandler.removeCallbacks(currentTimeRunnable)
        countPlayTimeHandler.removeCallbacks(countPlayTimeRunnable)
        mediaPlayer?.release()
    }


    /**
     * Restores the repeat and English-only flags that updateValuesFromMenu persisted.
     */
    private fun loadSettings() {
        repeatTrack = sharedPreferences?.getBoolean(REPEATTRACK, false)!!
        englishOnly = sharedPreferences?.getBoolean(ENGLISHONLY, false)!!
    }


    /**
     * On the first load of a new day, heuteGehoert is reset to 0 in memory and in preferences.
     * Otherwise the stored value is kept. insgesamtGehoert is never reset.
     */
    private fun loadStats() {
        val dateNow = java.sql.Date(System.currentTimeMillis())
        if (!checkDate(dateNow)) {
            lastDateListened = dateNow.toString()
            heuteGehoert = 0
            if (editor != null) {
                editor!!.putInt(HEUTEGEHOERT, heuteGehoert!!)
            }
            editor?.apply()
            Log.i("sharedPrefs: heuteGeh", sharedPreferences!!.getInt(HEUTEGEHOERT, 0).toString())
        } else {
            heuteGehoert = sharedPreferences!!.getInt(HEUTEGEHOERT, 0)
            Log.i("dateCheck", "that " + sharedPreferences!!.getInt(HEUTEGEHOERT, 0))
        }

        insgesamtGehoert = sharedPreferences!!.getInt(INSGESAMTGEHOERT, 0)

    }


    /**
     * Turns raw touches into row taps and long presses without consuming them. Returning false
     * from onInterceptTouchEvent leaves scrolling to the RecyclerView.
     */
    class RecyclerTouchListener(context: Context, recyclerView: RecyclerView, private val clickListener: TracksFragment.ClickListener?) : RecyclerView.OnItemTouchListener {

        private val gestureDetector: GestureDetector

        init {
            gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                // Returning true here makes gestureDetector.onTouchEvent report true on the
                // finger-up of a single tap, which is the moment onClick fires.
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    return true
                }

                override fun onLongPress(e: MotionEvent) {
                    val child = recyclerView.findChildViewUnder(e.x, e.y)
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child))
                    }
                }
            })
        }

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {

            val child = rv.findChildViewUnder(e.x, e.y)
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildAdapterPosition(child))
            }

            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }


    /**
     * Callback pair used by RecyclerTouchListener. The fragment acts only on onClick.
     */
    interface ClickListener {
        fun onClick(view: View, position: Int)

        fun onLongClick(view: View?, position: Int)
    }


    /**
     * Half the number of visible rows, added to or subtracted from the scroll target so the
     * selected row lands nearer the middle. With rows 3 to 12 visible the offset is 4. The result
     * is 0 while selectedPosition is smaller than that, so the list is not pushed past its top.
     */
    private fun scrollingOffset(): Int {
        var height = (((trackTable?.layoutManager as SpeedyLinearLayoutManager).findLastVisibleItemPosition()) - (trackTable?.layoutManager as SpeedyLinearLayoutManager).findFirstVisibleItemPosition()) / 2
        if (height > tta?.selectedPosition!!) {
            return 0
        } else {
            return height
        }
    }


    /**
     * Entries 0, 1 and 2 of the dialog map in order to the three speed keys of setSpeed.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun speedButtonTapped() {

        val items = arrayOf<CharSequence>(
            "Langsam",
            "Normal",
            "Schnell"
        )

        // Creating and Building the Dialog
        val builder = AlertDialog.Builder(context!!)
        builder.setItems(items, object: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                when (which) {
                    0 -> {
                        setSpeed("langsam")
                    }
                    1 -> {
                        setSpeed("normal")
                    }
                    2 -> {
                        setSpeed("schnell")
                    }
                }
            }
        })

        builder.create().show()
    }

    /**
     * Each case stores a drawable id under SPEEDICON and sets this.speed. Only a playing player is
     * changed here; playTrack applies this.speed whenever a track starts.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun setSpeed(speed: String) {

        when (speed) {
            "langsam" -> {
                editor?.putInt(SPEEDICON, R.drawable.snail)
                editor?.apply()
                this.speed = 0.75f
                if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                    var mediaPlayer = mediaPlayer
                    if (mediaPlayer != null) {
                        mediaPlayer.playbackParams =
                            mediaPlayer.playbackParams.setSpeed(this.speed)
                    }
                }
            }
            "normal" -> {
                editor?.putInt(SPEEDICON, R.drawable.turtle)
                editor?.apply()
                this.speed = 1f
                if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                    var mediaPlayer = mediaPlayer
                    if (mediaPlayer != null) {
                        mediaPlayer.playbackParams =
                            mediaPlayer.playbackParams.setSpeed(this.speed)
                    }
                }
            }
            "schnell" -> {
                editor?.putInt(SPEEDICON, R.drawable.horse)
                editor?.apply()
                this.speed = 1.25f
                if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                    var mediaPlayer = mediaPlayer
                    if (mediaPlayer != null) {
                        mediaPlayer.playbackParams =
                            mediaPlayer.playbackParams.setSpeed(this.speed)
                    }
                }
            }
        }

    }


    /**
     * Missing keys read as false from the Bundle. The duration target is recomputed immediately,
     * so a switch made mid-track affects the current finish check.
     */
    fun updateValuesFromMenu(args: Bundle) {
        repeatTrack = args.getBoolean(REPEATTRACK)
        if (editor != null) {
            editor!!.putBoolean(REPEATTRACK, repeatTrack!!)
        }
        englishOnly = args.getBoolean(ENGLISHONLY)
        if (editor != null) {
            editor!!.putBoolean(ENGLISHONLY, englishOnly!!)
        }

        editor?.apply()

        // Marks a mid-track switch, which makes calculateDurationEnglishOnly use the averaged
        // target.
        switchedEnglishOnlyWhilePlaying += 1

        calculateDurationEnglishOnly()
    }

    /**
     * Shown only with repeat on and until the user chooses the negative button, which persists the
     * opt-out.
     */
    fun showRepeatAlert() {
        if (repeatTrack == true && !neverShowRepeatAlertAgain) {
            AlertDialog.Builder(context!!)
                .setTitle("Hinweis")
                .setMessage("Automatische Wiederholungen werden in der Statistik nicht gewertet.")
                .setPositiveButton("OK", null)
                .setNegativeButton("Nie mehr zeigen", DialogInterface.OnClickListener {dialog, which ->
                    neverShowRepeatAlertAgain = true
                    if (editor != null) {
                        editor!!.putBoolean(NEVERSHOWREPEATALERTAGAIN, neverShowRepeatAlertAgain)
                    }
                    editor?.apply()
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        }
    }

    /**
     * The 3-listen condition matches the slider listener, which skips segments only from the third
     * count on. The alert thus appears exactly while English-only mode has no effect on this track
     * yet.
     */
    fun showEnglishAlert() {
        if (englishOnly == true && trackData.trackCount[tta?.selectedPosition!!] < 3 && !neverShowEnglishAlertAgain) {
            AlertDialog.Builder(context!!)
                .setTitle("Hinweis")
                .setMessage("Hör dir den Track mindestens 3x mit der Übersetzung an. Wenn du die deutsche Bedeutung dann gut kennst, kannst du sie ausschalten.")
                .setPositiveButton("OK", null)
                .setNegativeButton("Nie mehr zeigen", DialogInterface.OnClickListener {dialog, which ->
                    neverShowEnglishAlertAgain = true
                    if (editor != null) {
                        editor!!.putBoolean(NEVERSHOWENGLISHALERTAGAIN, neverShowEnglishAlertAgain)
                    }
                    editor?.apply()
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        }
    }

    fun showUpdateAlert() {
        AlertDialog.Builder(context!!)
            .setTitle("Hinweis")
            .setMessage("Das Betriebssystem deines Gerätes ist nicht aktuell genug für diese Funktion. Bitte mach ein Update und probiere es erneut.")
            .setPositiveButton("OK", null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()

    }

    fun showAirplaneModeAlert() {
        AlertDialog.Builder(context!!)
            .setTitle("Before you start...")
            .setMessage("Lass dich nicht ablenken. Schalte den Flugmodus deines Gerätes ein." )
            .setPositiveButton("Verstanden", null)
            .setIcon(R.drawable.airplane_mode)
            .show()

    }

    /**
     * Returns true when learning must not proceed: airplane mode off or Wi-Fi on. It also stops
     * the UI loop, pauses a playing player and shows the alert. Every call that finds a
     * distraction shows a new dialog.
     */
    private fun checkDistractions(): Boolean {

        var freeToLearn = true

        // Wi-Fi can be enabled while airplane mode is on, so both settings are tested.
        if (!(isAirplaneModeOn(context!!)) || isWifiOn()) {

            currentTimeHandler.removeCallbacks(currentTimeRunnable)

            if (mediaPlayer?.isPlaying!!) {
                mediaPlayer!!.pause()
                setPlayButtonImage()
            }

            showAirplaneModeAlert()

            freeToLearn = false

        }

        return !freeToLearn
    }

    /**
     * Reads the global setting, where 0 means off and any other value on.
     */
    private fun isAirplaneModeOn(context: Context): Boolean {
        return Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
    }

    private fun isWifiOn(): Boolean {
        val wifi = context!!.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifi.isWifiEnabled
    }

}
